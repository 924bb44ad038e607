package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.service.MainService;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 7, 7b, 9 and 6 of the LAN, from the app's start: the light's row opens its screen, whose power button and dim bar
 * switch and dim the light itself; its settings screen switches the light's BLE, renames the light and makes it locate.
 * The screen shows the light offline once it stops answering, and keeps the names it gives unique and not empty.
 */
@RunWith(RobolectricTestRunner.class)
public class LanLightTest {
    private static final long DEADLINE_MS = 20000;

    private LanStandIn mLan;
    private MainService mService;
    private ActivityController<? extends Activity> mMain;

    @Before
    public void startLan() throws Exception {
        mLan = new LanStandIn().start();
    }

    @After
    public void stopLan() {
        AppStart.closeScreens();
        // mMain stays null when a test fails before the app is launched.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        AppStart.stopMainService();
        // mLan is null when start() threw, so there is nothing to stop.
        if (mLan != null) {
            mLan.stop();
        }
    }

    /** Starts the app, waits for the light to be listed as connected and clicks its row; returns the Intent it starts. */
    private Intent clickLightRow() throws Exception {
        // The service handle is kept so tests can read the DeviceManager directly, as job 9 does.
        mService = AppStart.bindMainService();
        mMain = AppStart.launchPastSplash();
        Activity activity = mMain.get();
        ListView list = activity.findViewById(R.id.frameLayout).findViewById(R.id.listView);
        String light = mLan.light.getHostname();
        // A row that is listed but not enabled means the light is not connected yet. The wait
        // needs both the row and its enabled state.
        assertTrue("the light is not listed as connected", AppStart.until(() -> {
            View row = AppStart.rows(list).get(light);
            return row != null && row.findViewById(R.id.backgroundLinearLayout).isEnabled();
        }, DEADLINE_MS));

        // The row is rebuilt through the adapter because performItemClick needs its position and
        // item id, which rows() does not give.
        View row = null;
        int position = -1;
        // The loop stops at the first row with the light's name. If none matches, row stays null
        // and the assert below fails.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View view = list.getAdapter().getView(i, null, list);
            TextView name = view.findViewById(R.id.nameTextView);
            // Rows without a name view are skipped. contentEquals compares the CharSequence
            // without converting it to a String.
            if (name != null && light.contentEquals(name.getText())) {
                row = view;
                position = i;
            }
        }
        assertTrue("the light's row is not in the list", row != null);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));

        // Robolectric only records the started Intent. The caller opens the screen itself with
        // open().
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the light's row opens no screen", intent);
        // The screen learns which device it shows only from the "device_name" extra, which holds
        // the light's hostname.
        assertEquals(light, intent.getStringExtra("device_name"));
        return intent;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        return AppStart.open(screen, intent).get();
    }

    /** Switches the light on, dims it to the lowest level and switches it off, from the screen's own views. */
    private void switchAndDim(Activity screen) throws Exception {
        View power = screen.findViewById(R.id.powerImageButton);
        View settings = screen.findViewById(R.id.settingsButton);
        // The settings button becomes enabled once the screen shows the light online. Clicks made
        // before then are not what this test measures.
        assertTrue("the screen does not show the light online", AppStart.until(settings::isEnabled, DEADLINE_MS));
        assertFalse(mLan.light.getOutput());
        assertEquals(100, mLan.light.getLed());

        // Each click waits for the light to settle first, so the change that follows is the one
        // this click causes.
        assertTrue(AppStart.settled(mLan.light));
        power.performClick();
        assertTrue("the light is still off", AppStart.until(mLan.light::getOutput, 10000));

        assertTrue(AppStart.settled(mLan.light));
        // A touch at the bottom of the bar must give LED level 10, the lowest the screen sets, and
        // not 0.
        assertTrue("the dim bar takes no touch", AppStart.touchBottomOfDimBar(screen.findViewById(R.id.dimSeekBar)));
        assertTrue("the light's LED level is " + mLan.light.getLed() + ", not 10",
                AppStart.until(() -> mLan.light.getLed() == 10, 10000));
        // Dimming must leave the power state as it was.
        assertTrue("dimming switched the light off", mLan.light.getOutput());

        assertTrue(AppStart.settled(mLan.light));
        power.performClick();
        assertTrue("the light is still on", AppStart.until(() -> !mLan.light.getOutput(), 10000));
        // Switching off must keep the LED level that dimming set.
        assertEquals(10, mLan.light.getLed());
    }

    /** Job 7: the light's row opens LightControllerActivity, which switches and dims the light. */
    @Test(timeout = 90000)
    public void lightControllerSwitchesAndDimsTheLight() throws Exception {
        LightControllerActivity screen = open(LightControllerActivity.class, clickLightRow());
        switchAndDim(screen);
    }

    /** Job 7 on a phone whose language writes its own digits (Persian): the light's screen still switches and dims it. */
    @Test(timeout = 90000)
    public void lightControllerSwitchesAndDimsTheLightInPersian() throws Exception {
        // The default locale is JVM-wide, so it is restored in finally. Otherwise later tests in
        // the same JVM would run in Persian.
        Locale locale = Locale.getDefault();
        // Persian formats numbers with its own digits, so any level the screen writes and reads
        // back goes through those digits.
        Locale.setDefault(new Locale("fa"));
        try {
            switchAndDim(open(LightControllerActivity.class, clickLightRow()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Job 7b: the older LightActivity, opened by the same Intent the list builds, switches and dims the light. */
    @Test(timeout = 90000)
    public void lightActivitySwitchesAndDimsTheLight() throws Exception {
        Intent intent = clickLightRow();
        // The extras the list put in stay the same; only the target class changes.
        intent.setClass(mMain.get(), LightActivity.class);
        LightActivity screen = open(LightActivity.class, intent);
        switchAndDim(screen);
    }

    /**
     * Opens the light settings over the light's screen. It first waits for the settings button,
     * which is enabled only while the light is shown online.
     */
    private LightSettingsActivity openSettings() throws Exception {
        LightControllerActivity controller = open(LightControllerActivity.class, clickLightRow());
        View settings = controller.findViewById(R.id.settingsButton);
        assertTrue("the settings button is not enabled", AppStart.until(settings::isEnabled, DEADLINE_MS));
        settings.performClick();
        LightSettingsActivity screen = AppStart.openOver(controller, LightSettingsActivity.class).get();
        // The settings screen identifies the light by the same "device_name" extra.
        assertEquals(mLan.light.getHostname(), screen.getIntent().getStringExtra("device_name"));
        return screen;
    }

    /**
     * Depth-first search that returns the first view of the type, the view itself included. It
     * returns null when there is none.
     */
    private static <T extends View> T findChild(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findChild(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Job 9: LightSettingsActivity, from the light's screen, switches the light's BLE off and renames the light; the
     * light's screen, back under it, shows the new name and leaves it to the light.
     */
    @Test(timeout = 90000)
    public void lightSettingsSwitchTheLightsBleAndRenameTheLight() throws Exception {
        LightSettingsActivity settings = openSettings();
        assertTrue(mLan.light.isBleEnabled());
        // The BLE switch sits somewhere inside the bluetooth item, so it is found by type rather
        // than by id.
        CompoundButton ble = findChild(settings.findViewById(R.id.bluetooth), CompoundButton.class);
        assertNotNull(ble);
        // The switch is expected to show, and to be checked, only once the settings have read the
        // light's BLE state.
        assertTrue("the BLE switch does not show the light's BLE on",
                AppStart.until(() -> ble.getVisibility() == View.VISIBLE && ble.isChecked(), DEADLINE_MS));

        ble.performClick();
        assertTrue("the light's BLE is still on", AppStart.until(() -> !mLan.light.isBleEnabled(), 10000));

        // the name's row makes its field editable
        ViewGroup name = (ViewGroup) settings.findViewById(R.id.name);
        EditText field = findChild(name, EditText.class);
        // The field must not have focus when the settings open, so the focus checked below comes
        // from the row's click.
        assertFalse("the name field has the focus as the settings open", field.hasFocus());
        // The row's first child is the part that takes the click.
        name.getChildAt(0).performClick();
        assertTrue("the name's row does not focus its field", field.hasFocus());
        field.setText("Attic Light");
        // Clearing the focus commits the name. The assert right after expects the device manager
        // to hold it at once, without any wait.
        field.clearFocus();
        String light = mLan.light.getHostname();
        assertEquals("Attic Light", mService.getDeviceManager().getDevice(light).getShowingName());

        // Back must finish the settings. AppStart.back then brings back the light's screen
        // underneath.
        settings.onBackPressed();
        assertTrue("the settings stay", AppStart.until(settings::isFinishing, DEADLINE_MS));
        Activity controller = AppStart.back();
        // The light's screen shows the name in an EditText whose id is nameTextView.
        EditText shown = (EditText) controller.findViewById(R.id.nameTextView);
        assertTrue("the light's screen shows " + shown.getText() + ", not the new name",
                AppStart.until(() -> "Attic Light".contentEquals(shown.getText()), 10000));
        // Leaving the light's screen must not write its older name back over the new one.
        controller.onBackPressed();
        AppStart.back();
        assertEquals("leaving the light's screen renamed the light",
                "Attic Light", mService.getDeviceManager().getDevice(light).getShowingName());
    }

    /** Job 6: the locate button of the light's settings makes the light itself blink, and stops it. */
    @Test(timeout = 90000)
    public void lightSettingsLocateTheLight() throws Exception {
        LightSettingsActivity settings = openSettings();
        View locate = settings.findViewById(R.id.locateButton);
        assertTrue("the locate button is not enabled", AppStart.until(locate::isEnabled, DEADLINE_MS));
        assertFalse(mLan.light.isLocating());

        locate.performClick();
        assertTrue("the light is not locating", AppStart.until(mLan.light::isLocating, 10000));
        // The dimmer is a second device on the same LAN. Locate must reach only the light.
        assertFalse("the dimmer locates too", mLan.dimmer.isLocating());

        // A second click switches locate off again.
        locate.performClick();
        assertTrue("the light is still locating", AppStart.until(() -> !mLan.light.isLocating(), 10000));
    }

    /** Job 7: the light's screen shows the light offline (its settings button disabled) once the light stops answering. */
    @Test(timeout = 90000)
    public void lightControllerShowsTheLightOfflineWhenItStopsAnswering() throws Exception {
        LightControllerActivity screen = open(LightControllerActivity.class, clickLightRow());
        View settings = screen.findViewById(R.id.settingsButton);
        assertTrue("the screen does not show the light online", AppStart.until(settings::isEnabled, DEADLINE_MS));

        mLan.light.stop();
        assertTrue("the screen still shows the stopped light online", AppStart.until(() -> !settings.isEnabled(), DEADLINE_MS));
    }

    /**
     * Job 7: renaming the light to the name another device shows gives it that name with a number, and an empty name
     * gives the light its own name back (Device.setShowingName, DeviceManager.validateShowingName).
     */
    @Test(timeout = 90000)
    public void lightControllerKeepsTheLightsNameUniqueAndNotEmpty() throws Exception {
        LightControllerActivity screen = open(LightControllerActivity.class, clickLightRow());
        EditText name = (EditText) screen.findViewById(R.id.nameTextView);
        String light = mLan.light.getHostname();
        String dimmer = mLan.dimmer.getHostname();
        assertTrue("the screen does not show the light's name", AppStart.until(() -> light.contentEquals(name.getText()), DEADLINE_MS));

        // Worked example: with the dimmer named D, the light ends up as "D-1".
        AppStart.rename(screen, name, dimmer);
        assertTrue("the light took the dimmer's name: " + name.getText(),
                AppStart.until(() -> (dimmer + "-1").contentEquals(name.getText()), 10000));

        // An empty name gives the light back its hostname.
        AppStart.rename(screen, name, "");
        assertTrue("the light's name is '" + name.getText() + "', not its own",
                AppStart.until(() -> light.contentEquals(name.getText()), 10000));
    }

    /** Job 7: a name with an apostrophe is saved as the user typed it (DatabaseStorage.updateDevice). */
    @Test(timeout = 90000)
    public void lightControllerSavesANameWithAnApostrophe() throws Exception {
        LightControllerActivity screen = open(LightControllerActivity.class, clickLightRow());
        EditText name = (EditText) screen.findViewById(R.id.nameTextView);
        String light = mLan.light.getHostname();
        assertTrue("the screen does not show the light's name", AppStart.until(() -> light.contentEquals(name.getText()), DEADLINE_MS));

        // The name is read back from the database, so the apostrophe must reach the stored row
        // exactly as typed.
        AppStart.rename(screen, name, "Bob's Light");
        assertTrue("the light's new name is not saved", AppStart.until(() -> "Bob's Light".equals(savedName(light)), 10000));
    }

    private static String savedName(String hostname) {
        // Opens the app's database file read-only on a separate connection and closes it on every
        // call. It returns null while the device has no row, so until() keeps polling.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("DatabaseStorage").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery("SELECT showing_name FROM device WHERE name = ?", new String[]{hostname})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            database.close();
        }
    }
}
