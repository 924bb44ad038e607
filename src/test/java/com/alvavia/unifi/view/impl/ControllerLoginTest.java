package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerLoginTest {
    private static final long DEADLINE_MS = 20000;

    private ControllerStandIn mStandIn;
    private ActivityController<? extends Activity> mMain;
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    @Before
    public void startController() throws Exception {
        mStandIn = new ControllerStandIn().start();
    }

    @After
    public void stopController() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            if (!mScreens.get(i).get().isDestroyed()) {
                mScreens.get(i).pause().stop().destroy();
            }
        }
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        AppStart.stopMainService();
        if (mStandIn != null) {
            mStandIn.stop();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertNotNull(screen.getSimpleName() + " is not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        // the screen's presenter binds MainService
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts the app and lets its splash pass; returns the device list's screen. **/
    private Activity startApp() throws Exception {
        AppStart.bindMainService();
        mMain = AppStart.launch();
        Activity main = mMain.get();
        assertTrue("the splash does not go", AppStart.until(
                () -> main.findViewById(R.id.activity_splash).getVisibility() == View.GONE, DEADLINE_MS));
        return main;
    }

    /** Logs in on the address and log-in screens that the intent opens; returns the log-in screen. **/
    private ActivityController<LogInActivity> logIn(Intent controllerInfo, String username, String password) {
        ActivityController<LogInActivity> logIn = AppStart.logInToController(mMain, controllerInfo, username, password);
        mScreens.add(logIn);
        return logIn;
    }

    /** Starts the app, adds the controller and logs in; returns the rows of the controller's devices. **/
    private Map<String, View> logInFromTheStart() throws Exception {
        ActivityController<LogInActivity> logIn =
                logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD);
        return AppStart.backToControllerDevices(mMain, logIn, mStandIn);
    }

    /** The row that the device list shows now for the device's name, or null. **/
    private View row(String name) {
        return AppStart.rows(mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView)).get(name);
    }

    /** The log-in-failed dialog that is showing, or null (a progress dialog may have come after it). **/
    private static AlertDialog shownLogInFailedDialog(String title) {
        AlertDialog found = null;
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
        AlertDialog dialog = shownLogInFailedDialog(title);
        assertEquals(activity.getString(R.string.log_in_dialog_log_in_failed_content), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test(timeout = 90000)
    public void loggingInToTheControllerListsItsDevices() throws Exception {
        Map<String, View> rows = logInFromTheStart();
        assertEquals(Collections.singletonList(ControllerStandIn.USERNAME), mStandIn.getLogInUsernames());
        // the light is adopted: its row has its power button, and no adopt button
        View light = rows.get(mStandIn.light.getName());
        assertEquals(View.VISIBLE, light.findViewById(R.id.powerImageButton).getVisibility());
        assertEquals(View.GONE, light.findViewById(R.id.adoptButton).getVisibility());
        assertTrue("the stand-in was not asked for its devices: " + mStandIn.getRequests(),
                mStandIn.getRequests().contains("GET /v1/devices"));
        assertTrue("the stand-in was not asked for its groups: " + mStandIn.getRequests(),
                mStandIn.getRequests().contains("GET /v1/groups"));
    }

    @Test(timeout = 90000)
    public void aWrongPasswordShowsTheLogInFailedDialog() throws Exception {
        LogInActivity logIn = logIn(AppStart.addController(startApp()), ControllerStandIn.USERNAME,
                "not-" + ControllerStandIn.PASSWORD).get();
        logInFailedDialog(logIn);
        assertFalse("the log-in screen went away", logIn.isFinishing());
        assertEquals(Collections.singletonList(ControllerStandIn.USERNAME), mStandIn.getLogInUsernames());
        assertFalse("the app asked for devices without logging in", mStandIn.getRequests().contains("GET /v1/devices"));
    }

    /**
     * The controller's password changed since the app saved it: at the next start the saved log-in fails, and the
     * dialog's Modify leads to the address and log-in screens, where the new password logs in.
     */
    @Test(timeout = 90000)
    public void aFailedSavedLogInIsModifiedWithTheNewPassword() throws Exception {
        logInFromTheStart();
        String newPassword = "new-" + ControllerStandIn.PASSWORD;
        mStandIn.setPassword(newPassword);
        mMain.pause().stop().destroy();
        AppStart.stopMainService();

        Activity main = startApp();
        logInFailedDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent controllerInfo = AppStart.nextScreen(main);
        AppStart.backToControllerDevices(mMain, logIn(controllerInfo, ControllerStandIn.USERNAME, newPassword), mStandIn);
    }

    @Test(timeout = 90000)
    public void adoptingADeviceFromTheListAdoptsItOnTheController() throws Exception {
        mStandIn.light.unadopt();
        String name = mStandIn.light.getName();
        logInFromTheStart();
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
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
        assertTrue("the light does not show adopted", AppStart.until(() -> AppStart.rows(list).get(name) != null
                && AppStart.rows(list).get(name).findViewById(R.id.adoptButton).getVisibility() == View.GONE
                && AppStart.rows(list).get(name).findViewById(R.id.powerImageButton).getVisibility() == View.VISIBLE, DEADLINE_MS));
    }

    @Test(timeout = 90000)
    public void theListsPowerButtonSwitchesTheControllersLight() throws Exception {
        String name = mStandIn.light.getName();
        logInFromTheStart();
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        row(name).findViewById(R.id.powerImageButton).performClick();
        assertTrue("the light was not switched on", AppStart.until(() -> mStandIn.light.getOutput() == 1, DEADLINE_MS));

        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        row(name).findViewById(R.id.powerImageButton).performClick();
        assertTrue("the light was not switched off", AppStart.until(() -> mStandIn.light.getOutput() == 0, DEADLINE_MS));
    }

    /** Job 7: the light's row opens LightControllerActivity, whose dim bar dims the controller's light (and switches it on). */
    @Test(timeout = 90000)
    public void lightControllerDimsTheControllersLight() throws Exception {
        String name = mStandIn.light.getName();
        logInFromTheStart();
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        ListView list = mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView);
        int position = AppStart.position(list, R.id.nameTextView, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        LightControllerActivity screen = open(LightControllerActivity.class, AppStart.nextScreen(mMain.get()));
        View settings = screen.findViewById(R.id.settingsButton);
        assertTrue("the screen does not show the light online", AppStart.until(settings::isEnabled, DEADLINE_MS));

        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        assertTrue("the dim bar takes no touch", AppStart.touchBottomOfDimBar(screen.findViewById(R.id.dimSeekBar)));
        assertTrue("the light's LED level is " + mStandIn.light.getLed() + ", not 10",
                AppStart.until(() -> mStandIn.light.getLed() == 10, DEADLINE_MS));
        assertTrue("dimming did not switch the light on", AppStart.until(() -> mStandIn.light.getOutput() == 1, DEADLINE_MS));
    }
}
