/*
 * Robolectric tests that start a simulated LAN before each test, launch the app past its splash,
 * open the sensor's screen from the device list, drive the app's own views and then check the
 * simulated sensor's state. Every test goes through openSensor, and deeper screens are opened from
 * the Intent the previous screen started, via open. Each controller is recorded in mControllers so
 * teardown can destroy the screens before stopping the main service and the LAN. Most waits call
 * AppStart.until and ignore its result, then assert the same condition so that a timeout fails
 * with a readable message.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.device.SensorMode;
import com.alvavia.unifi.view.utility.SettingsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 12, 13, 14 and 15 of the LAN: the sensor's row in the device list opens its screen, whose detection buttons, settings,
 * daylight-policy wizard and device settings change the simulated sensor itself over its MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSensorTest {
    /**
     * Used only for the first waits, for the sensor to show as connected; the waits after a click
     * use literal deadlines of 10 or 5 seconds.
     */
    private static final long DEADLINE_MS = 20000;

    private LanStandIn mLan;
    /**
     * Holds controllers in the order the screens were opened; open and openSensor append to it.
     */
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    @Before
    public void startLan() throws Exception {
        mLan = new LanStandIn().start();
    }

    @After
    public void stopLan() {
        // Walks backwards so the screen opened last, which sits over the others, is paused and
        // destroyed first, down to the device list.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            mControllers.get(i).pause().stop().destroy();
        }
        AppStart.stopMainService();
        // JUnit still runs this teardown when startLan throws, in which case mLan is null.
        if (mLan != null) {
            mLan.stop();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Checks that the previous screen really started an Intent aimed at the expected class
        // before building it.
        assertNotNull(screen.getSimpleName() + " was not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume to a visible state, and
        // adding it to mControllers lets stopLan destroy it later.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Starts the app, waits for the sensor to be listed as connected and clicks its row. */
    private SensorActivity openSensor() throws Exception {
        // Recorded first, so teardown destroys the device list last.
        ActivityController<? extends Activity> start = AppStart.startPastSplash();
        mControllers.add(start);
        Activity devices = start.get();
        ListView list = devices.findViewById(R.id.frameLayout).findViewById(R.id.listView);
        String name = mLan.sensor.getHostname();

        // Waits until the sensor's row exists and its background is enabled, the list's sign of a
        // connected device.
        AppStart.until(() -> {
            View row = AppStart.rows(list).get(name);
            return row != null && row.findViewById(R.id.backgroundLinearLayout).isEnabled();
        }, DEADLINE_MS);
        // Repeats the wait's check so a timeout names the hostnames that were listed.
        View row = AppStart.rows(list).get(name);
        assertTrue(name + " not listed as connected: " + AppStart.rows(list).keySet(),
                row != null && row.findViewById(R.id.backgroundLinearLayout).isEnabled());

        // Finds the row's adapter position by comparing name texts; getView with a null
        // convertView builds a fresh row, used only for reading, and if two rows matched the last
        // one would win.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) view.findViewById(R.id.nameTextView)).getText().toString())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // The click starts SensorActivity through the list's item listener; its Intent is read
        // back from the shadow of the device list.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return open(SensorActivity.class, shadowOf(devices).getNextStartedActivity());
    }

    private static int image(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        // Uses the shadow of the drawable to return the resource id it was created from, so tests
        // compare it with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test(timeout = 90000)
    public void sensorScreenTogglesMotionAndDaylightDetectionOnTheSensor() throws Exception {
        // The sensor starts in Pir mode; adding daylight should turn it into All, and then
        // removing motion should leave Als.
        assertEquals(SensorMode.Pir.value(), mLan.sensor.getTriggerMode());
        SensorActivity sensor = openSensor();

        AppStart.until(() -> image(sensor, R.id.motionImageView) == R.drawable.btn_motion_on_l, 10000);
        assertEquals("the screen does not show the motion detection on",
                R.drawable.btn_motion_on_l, image(sensor, R.id.motionImageView));
        assertEquals(R.drawable.btn_daylight_off_l, image(sensor, R.id.daylightImageView));

        // Each click must reach the simulated sensor, and only then is the button's image checked
        // again.
        sensor.findViewById(R.id.daylightImageView).performClick();
        AppStart.until(() -> mLan.sensor.getTriggerMode() == SensorMode.All.value(), 10000);
        assertEquals("daylight detection was not added on the sensor", SensorMode.All.value(), mLan.sensor.getTriggerMode());
        assertEquals(R.drawable.btn_daylight_on_l, image(sensor, R.id.daylightImageView));

        sensor.findViewById(R.id.motionImageView).performClick();
        AppStart.until(() -> mLan.sensor.getTriggerMode() == SensorMode.Als.value(), 10000);
        assertEquals("motion detection was not switched off on the sensor", SensorMode.Als.value(), mLan.sensor.getTriggerMode());
        assertEquals(R.drawable.btn_motion_off_l, image(sensor, R.id.motionImageView));
    }

    private static String content(Activity activity, int id) {
        // The cast assumes the view with this id is a SettingsItem; its content is the text the
        // item shows.
        return ((SettingsItem) activity.findViewById(id)).getContent();
    }

    @Test(timeout = 90000)
    public void motionSettingsSetTheSensorsSensitivity() throws Exception {
        assertEquals(Sensor.PirSensitivity.Medium.value(), mLan.sensor.getPirSense());
        SensorActivity sensor = openSensor();

        sensor.findViewById(R.id.motionDetection).performClick();
        SensorSettingsActivity settings = open(SensorSettingsActivity.class, shadowOf(sensor).getNextStartedActivity());
        // The screen first shows Medium, read from the sensor, before any change is made.
        AppStart.until(() -> Sensor.PirSensitivity.Medium.toString().equals(content(settings, R.id.motionSensitivity)), 10000);
        assertEquals("the screen does not show the sensor's sensitivity",
                Sensor.PirSensitivity.Medium.toString(), content(settings, R.id.motionSensitivity));

        ((ViewGroup) settings.findViewById(R.id.motionSensitivity)).getChildAt(0).performClick();
        AppStart.until(() -> ShadowDialog.getLatestDialog() != null, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no sensitivity choice shown", dialog);
        ListView choices = dialog.findViewById(R.id.listView);
        CheckBox high = null;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            View item = choices.getAdapter().getView(i, null, choices);
            // Matches the choice by its label, the enum's toString, and keeps the checkbox of that
            // row to click.
            if (Sensor.PirSensitivity.High.toString().equals(((TextView) item.findViewById(R.id.countryTextView)).getText().toString())) {
                high = item.findViewById(R.id.checkBox);
            }
        }
        assertNotNull("no High choice", high);
        high.performClick();

        AppStart.until(() -> mLan.sensor.getPirSense() == Sensor.PirSensitivity.High.value(), 10000);
        assertEquals("the sensor's sensitivity was not set", Sensor.PirSensitivity.High.value(), mLan.sensor.getPirSense());
        // After the sensor takes the new value, the settings item must show it as well.
        assertEquals(Sensor.PirSensitivity.High.toString(), content(settings, R.id.motionSensitivity));
    }

    @Test(timeout = 90000)
    public void deviceSettingsSwitchTheSensorsIndicatorLedAndLocateIt() throws Exception {
        assertTrue(mLan.sensor.isLedIndicator());
        SensorActivity sensor = openSensor();

        // The motion settings button opens DeviceSettingsActivity, the screen for the indicator
        // LED and locating.
        sensor.findViewById(R.id.motionSetting).performClick();
        DeviceSettingsActivity settings = open(DeviceSettingsActivity.class, shadowOf(sensor).getNextStartedActivity());
        SettingsItem indicator = (SettingsItem) settings.findViewById(R.id.sensorIndicatorLed);
        // The method reference is the wait's condition: the indicator switch has to show on, read
        // from the sensor.
        AppStart.until(indicator::getSwitcher, 10000);
        assertTrue("the screen does not show the indicator LED on", indicator.getSwitcher());

        ((ViewGroup) indicator).getChildAt(0).performClick();
        AppStart.until(() -> !mLan.sensor.isLedIndicator(), 10000);
        assertFalse("the sensor's indicator LED is still on", mLan.sensor.isLedIndicator());
        assertFalse(indicator.getSwitcher());

        assertFalse(mLan.sensor.isLocating());
        settings.findViewById(R.id.locateButton).performClick();
        AppStart.until(() -> mLan.sensor.isLocating(), 10000);
        assertTrue("the sensor does not blink", mLan.sensor.isLocating());
        // Only the sensor may blink; the light staying still shows the command went to the right
        // device.
        assertFalse("the light blinks instead", mLan.light.isLocating());
    }

    @Test(timeout = 90000)
    public void daylightWizardCalibratesTheSensorAndSetsItsDimLevel() throws Exception {
        // A calibration time of 0 marks a sensor never calibrated; saving the wizard must make it
        // non-zero.
        assertEquals(0, mLan.sensor.getDaylightCalTime());
        SensorActivity sensor = openSensor();

        sensor.findViewById(R.id.daylightDetection).performClick();
        SensorSettingsActivity settings = open(SensorSettingsActivity.class, shadowOf(sensor).getNextStartedActivity());
        // Saving the daylight settings starts the daylight-policy wizard rather than closing the
        // screen.
        settings.findViewById(R.id.saveButton).performClick();
        SensorDaylightPolicyActivity wizard = open(SensorDaylightPolicyActivity.class, shadowOf(settings).getNextStartedActivity());

        // The wizard has three steps: an intro, the list of lights, then the calibration with its
        // dim bar; each wait is for the next step's views.
        AppStart.until(() -> wizard.findViewById(R.id.nextButton) != null, 5000);
        wizard.findViewById(R.id.nextButton).performClick();
        AppStart.until(() -> wizard.findViewById(R.id.selectAllTextView) != null, 5000);
        assertNotNull("the wizard does not show the lights", wizard.findViewById(R.id.selectAllTextView));
        wizard.findViewById(R.id.nextButton).performClick();
        AppStart.until(() -> wizard.findViewById(R.id.daylightDimSeekBar) != null, 5000);
        SeekBar dim = (SeekBar) wizard.findViewById(R.id.daylightDimSeekBar);
        assertNotNull("the wizard does not show the calibration", dim);

        // Wrapping setProgress in start and stop tracking calls plays a user's drag, so the
        // listener's stop-tracking handling runs; setProgress alone counts as a change not made by
        // the user.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(dim).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(dim);
        dim.setProgress(80);
        drag.onStopTrackingTouch(dim);
        AppStart.until(() -> mLan.sensor.getDaylightDim() == 80, 10000);
        assertEquals("the sensor's daylight dim level was not set", 80, mLan.sensor.getDaylightDim());

        // Saving the last step is what calibrates the sensor.
        wizard.findViewById(R.id.saveButton).performClick();
        AppStart.until(() -> mLan.sensor.getDaylightCalTime() != 0, 10000);
        assertTrue("the sensor was not calibrated", mLan.sensor.getDaylightCalTime() != 0);
    }
}
