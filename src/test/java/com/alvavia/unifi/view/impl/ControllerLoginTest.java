package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Job 32, from the app's start: the site switcher's "Add Controller" entry opens the controller's address screen, which
 * goes on to the log-in screen; logging in to the controller stand-in shows the controller's devices in the list, a
 * wrong password shows the log-in-failed dialog, and a saved log-in that fails is modified there with the new password.
 * Then, logged in, the device commands reach the controller: adopting a device from the list (job 35) and switching a
 * light with the list's power button (job 5), and dimming it on the light's screen (job 7).
 * Job 34: the site switcher goes from the controller to the LAN and back (logging in again), and deletes the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerLoginTest {
    /**
     * Each wait gets up to 20 s; the 90 s test timeout caps the total.
     */
    private static final long DEADLINE_MS = 20000;

    private ControllerStandIn mStandIn;
    private LanStandIn mLan;
    private ActivityController<? extends Activity> mMain;

    @Before
    public void startController() throws Exception {
        mStandIn = new ControllerStandIn().start();
    }

    @After
    public void stopController() {
        AppStart.closeController(mMain, mStandIn);
        if (mLan != null) {
            mLan.stop();
        }
    }

    /** Starts the app and lets its splash pass; returns the device list's screen. **/
    private Activity startApp() throws Exception {
        mMain = AppStart.startPastSplash();
        return mMain.get();
    }

    /** From the controller's address screen that the device list started, logs in (AppStart.logIn); returns the log-in screen. **/
    private LogInActivity logIn(Intent controllerInfo, String username, String password) {
        // The device list goes to the background while the address and log-in screens run.
        mMain.pause().stop();
        return AppStart.logIn(controllerInfo, username, password);
    }

    /** Waits for the log-in screen to go, and for the device list under it to show the controller's devices. **/
    private Map<String, View> backToTheControllersDevices(LogInActivity logIn) throws Exception {
        return AppStart.backToTheControllersDevices(mMain, logIn, mStandIn);
    }

    /** The row that the device list shows now for the device's name, or null. **/
    private View row(String name) {
        // The rows are looked up anew on each call, because the list can rebuild them between
        // taps.
        return AppStart.rows(mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView)).get(name);
    }

    /** Lets the app run until the controller has heard no request for a second: the app holds the replies it asked for. **/
    private boolean settled() throws InterruptedException {
        return AppStart.settled(mStandIn);
    }

    /** The log-in-failed dialog that is showing, or null (a progress dialog may have come after it). **/
    private static AlertDialog shownLogInFailedDialog(String title) {
        AlertDialog found = null;
        // Shown dialogs include ones that were shown before, so isShowing filters out those
        // already dismissed. The loop keeps the last match, so the newest dialog with the title
        // wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    /** Waits for the log-in-failed dialog; returns it. **/
    private static AlertDialog logInFailedDialog(Activity activity) throws Exception {
        String title = activity.getString(R.string.log_in_dialog_log_in_failed_title);
        assertTrue("no log-in-failed dialog", AppStart.until(() -> shownLogInFailedDialog(title) != null, DEADLINE_MS));
        // The lookup runs again after the wait, because the wait's condition does not return the
        // dialog.
        AlertDialog dialog = shownLogInFailedDialog(title);
        assertEquals(activity.getString(R.string.log_in_dialog_log_in_failed_content), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test(timeout = 90000)
    public void loggingInToTheControllerListsItsDevices() throws Exception {
        LogInActivity logIn = logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD);
        Map<String, View> rows = backToTheControllersDevices(logIn);
        // Exactly one log-in, with this username: the app made no second attempt.
        assertEquals(Collections.singletonList(ControllerStandIn.USERNAME), mStandIn.getLogInUsernames());
        // the light is adopted: its row has its power button, and no adopt button
        View light = rows.get(mStandIn.light.getName());
        assertEquals(View.VISIBLE, light.findViewById(R.id.powerImageButton).getVisibility());
        assertEquals(View.GONE, light.findViewById(R.id.adoptButton).getVisibility());
        assertTrue("the stand-in was not asked for its devices: " + mStandIn.getRequests(),
                mStandIn.getRequests().contains("GET /v1/devices"));
        // the groups are asked for after the devices' updates
        assertTrue("the stand-in was not asked for its groups: " + mStandIn.getRequests(),
                AppStart.until(() -> mStandIn.getRequests().contains("GET /v1/groups"), DEADLINE_MS));
        // listing the devices sends the controller nothing back
        assertTrue(AppStart.settled(mStandIn));
        // Settling first lets any PUT that the listing might send arrive before the check.
        assertTrue("the app sent the devices back to the controller: " + mStandIn.getRequests(),
                mStandIn.getRequests().stream().noneMatch((String request) -> request.startsWith("PUT /v1/devices/")));
    }

    @Test(timeout = 90000)
    public void aWrongPasswordShowsTheLogInFailedDialog() throws Exception {
        LogInActivity logIn = logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME, "not-" + ControllerStandIn.PASSWORD);
        logInFailedDialog(logIn);
        // On failure the log-in screen must stay, so the user can try again.
        assertFalse("the log-in screen went away", logIn.isFinishing());
        assertEquals(Collections.singletonList(ControllerStandIn.USERNAME), mStandIn.getLogInUsernames());
        // A failed log-in must not be followed by any device request.
        assertFalse("the app asked for devices without logging in", mStandIn.getRequests().contains("GET /v1/devices"));
    }

    /**
     * The controller's password changed since the app saved it: at the next start the saved log-in fails, and the
     * dialog's Modify leads to the address and log-in screens, where the new password logs in and the list shows the
     * controller's devices.
     */
    @Test(timeout = 90000)
    public void aFailedSavedLogInIsModifiedWithTheNewPassword() throws Exception {
        // The first session saves the controller with the old password.
        backToTheControllersDevices(logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD));
        String newPassword = "new-" + ControllerStandIn.PASSWORD;
        mStandIn.setPassword(newPassword);
        // Destroying the screen and stopping the service makes the next start begin from the saved
        // log-in, which the new password makes fail.
        mMain.pause().stop().destroy();
        AppStart.stopMainService();

        Activity main = startApp();
        // The positive button is the dialog's Modify.
        logInFailedDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the Intent of the next screen
        // is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent controllerInfo = AppStart.nextScreen(main);
        backToTheControllersDevices(logIn(controllerInfo, ControllerStandIn.USERNAME, newPassword));
        // the saved controller logs in with the new password: once the app is done with the controller, the list stays
        assertTrue("the app is still busy with the controller", settled());
        AppStart.theControllersDevices(main, mStandIn);
    }

    @Test(timeout = 90000)
    public void adoptingADeviceFromTheListAdoptsItOnTheController() throws Exception {
        // Unadopted before the app starts, so the list first shows the light with the adopt
        // button.
        mStandIn.light.unadopt();
        String name = mStandIn.light.getName();
        backToTheControllersDevices(logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD));
        assertTrue("the app is still busy with the controller", settled());
        View adopt = row(name).findViewById(R.id.adoptButton);
        assertEquals(View.VISIBLE, adopt.getVisibility());
        assertEquals(View.GONE, row(name).findViewById(R.id.powerImageButton).getVisibility());
        adopt.performClick();
        assertTrue("the controller was not asked to adopt the light: " + mStandIn.getRequests(),
                AppStart.until(mStandIn.light::isAdopted, DEADLINE_MS));

        // the controller keeps the adoption: the light shows adopted at the app's next start (the controller's event that
        // tells the running app is ControllerEventsTest's)
        mMain.pause().stop().destroy();
        AppStart.stopMainService();
        Activity main = startApp();
        ListView list = main.findViewById(R.id.frameLayout).findViewById(R.id.listView);
        // After the new start the row may not exist yet, so it is checked for null before its
        // buttons.
        assertTrue("the light does not show adopted", AppStart.until(() -> AppStart.rows(list).get(name) != null
                && AppStart.rows(list).get(name).findViewById(R.id.adoptButton).getVisibility() == View.GONE
                && AppStart.rows(list).get(name).findViewById(R.id.powerImageButton).getVisibility() == View.VISIBLE, DEADLINE_MS));
    }

    @Test(timeout = 90000)
    public void theListsPowerButtonSwitchesTheControllersLight() throws Exception {
        String name = mStandIn.light.getName();
        backToTheControllersDevices(logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD));
        assertTrue("the app is still busy with the controller", settled());
        row(name).findViewById(R.id.powerImageButton).performClick();
        // An output of 1 means on and 0 means off; each tap of the same button toggles it.
        assertTrue("the light was not switched on", AppStart.until(() -> mStandIn.light.getOutput() == 1, DEADLINE_MS));

        assertTrue("the app is still busy with the controller", settled());
        row(name).findViewById(R.id.powerImageButton).performClick();
        assertTrue("the light was not switched off", AppStart.until(() -> mStandIn.light.getOutput() == 0, DEADLINE_MS));

        // job 6: the list's locate button blinks the light through the controller
        assertTrue("the app is still busy with the controller", settled());
        row(name).findViewById(R.id.locateImageButton).performClick();
        // Exactly one locate: the tap must send a single request.
        assertTrue("the light was not located", AppStart.until(() -> mStandIn.light.getLocates() == 1, DEADLINE_MS));
    }

    /** Job 7: the light's row opens LightControllerActivity, whose dim bar dims the controller's light (and switches it on). */
    @Test(timeout = 90000)
    public void lightControllerDimsTheControllersLight() throws Exception {
        String name = mStandIn.light.getName();
        backToTheControllersDevices(logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD));
        assertTrue("the app is still busy with the controller", settled());
        ListView list = mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView);
        int position = AppStart.position(list, R.id.nameTextView, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        LightControllerActivity screen = AppStart.open(LightControllerActivity.class, AppStart.nextScreen(mMain.get())).get();
        View settings = screen.findViewById(R.id.settingsButton);
        assertTrue("the screen does not show the light online", AppStart.until(settings::isEnabled, DEADLINE_MS));

        assertTrue("the app is still busy with the controller", settled());
        // A touch at the bar's bottom is expected to give the LED level 10, not 0, and to switch
        // the light on as well.
        assertTrue("the dim bar takes no touch", AppStart.touchBottomOfDimBar(screen.findViewById(R.id.dimSeekBar)));
        assertTrue("the light's LED level is " + mStandIn.light.getLed() + ", not 10",
                AppStart.until(() -> mStandIn.light.getLed() == 10, DEADLINE_MS));
        assertTrue("dimming did not switch the light on", AppStart.until(() -> mStandIn.light.getOutput() == 1, DEADLINE_MS));
    }

    /** The names of the sites that the switcher's drop-down lists. **/
    private static List<String> siteNames(ListView sites) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sites.getAdapter().getCount(); i++) {
            // Each row is built anew from the adapter, with no view to reuse, to read the site
            // name it shows.
            names.add(((TextView) sites.getAdapter().getView(i, null, sites).findViewById(R.id.siteTextView)).getText().toString());
        }
        return names;
    }

    /**
     * Waits for the LAN page to list the LAN stand-in's three devices as connected (they show the names the controller
     * gave them).
     */
    private void waitForTheLanDevices() throws Exception {
        assertTrue("the LAN page does not list the LAN's devices", AppStart.until(() -> {
            Map<String, View> rows = AppStart.rows(mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView));
            for (View row : rows.values()) {
                // An empty list passes this loop; the size check below then fails it until every
                // row has arrived.
                if (!row.findViewById(R.id.backgroundLinearLayout).isEnabled()) {
                    return false;
                }
            }
            // All rows must show connected, the main screen must be on page 0, and the row count
            // must equal the LAN's device count.
            return AppStart.page(mMain.get()) == 0 && rows.size() == mLan.getDevices().size();
        }, DEADLINE_MS));
    }

    @Test(timeout = 90000)
    public void theSiteSwitcherGoesToTheLanAndBackAndDeletesTheController() throws Exception {
        // Kept in the field so that stopController stops it.
        mLan = new LanStandIn().start();
        backToTheControllersDevices(logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD));
        Activity main = mMain.get();
        String lan = main.getString(R.string.devices_site);

        AppStart.pickSite(main, lan);
        waitForTheLanDevices();

        // back to the saved controller (named by its address): the app logged out of it, so it logs in again
        AppStart.pickSite(main, ControllerStandIn.IP);
        // A count of 2 is the first log-in plus the one after returning from the LAN.
        assertTrue("the app did not log in again: " + mStandIn.getLogInUsernames(),
                AppStart.until(() -> mStandIn.getLogInUsernames().size() == 2, DEADLINE_MS));
        AppStart.theControllersDevices(main, mStandIn);

        // a long click on the controller's site shows its delete button
        ListView sites = AppStart.openSites(main, ControllerStandIn.IP);
        int position = AppStart.position(sites, R.id.siteTextView, ControllerStandIn.IP);
        // (a refresh of the sites that the log-in started may still replace the rows: the user long-clicks again)
        assertTrue("no delete button", AppStart.until(() -> {
            // The long click is repeated on every poll, because a refresh can replace the row and
            // drop the delete button it showed.
            sites.getOnItemLongClickListener().onItemLongClick(sites, sites.getAdapter().getView(position, null, sites),
                    position, sites.getAdapter().getItemId(position));
            return sites.getAdapter().getView(position, null, sites).findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE;
        }, DEADLINE_MS));
        // A fresh view of the row, taken after the wait, holds the delete button that is now
        // shown.
        View site = sites.getAdapter().getView(position, null, sites);
        site.findViewById(R.id.deleteButton).performClick();
        // With the controller deleted, the app falls back to the LAN's devices.
        waitForTheLanDevices();
        String add = main.getString(R.string.site_selector_add_eot_controller);
        // The drop-down lists only the add entry, so no controller is left.
        assertEquals(Collections.singletonList(add), siteNames(AppStart.openSites(main, add)));

        // the next start of the app has no stored controller either
        mMain.pause().stop().destroy();
        AppStart.stopMainService();
        // A fresh start must read no stored controller either.
        assertEquals(Collections.singletonList(add), siteNames(AppStart.openSites(startApp(), add)));
    }
}
