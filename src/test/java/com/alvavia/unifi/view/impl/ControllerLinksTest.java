/*
 * Tests linking a light to a dimmer and setting a sensor through the app's screens, against a
 * ControllerStandIn. logInAndOpen logs in, taps the device's row and returns the Intent that the
 * tap started; each test opens that screen and the ones after it with AppStart.open. Before each
 * tap the test waits for AppStart.settled, so the app is not still handling earlier replies. Every
 * result is checked on the controller's own state, polled with AppStart.until.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.device.SensorMode;
import com.alvavia.unifi.view.utility.SettingsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Jobs 11 and 13 through the controller stand-in, from the app's start and log-in (job 32): the dimmer's assigner links
 * the light to the dimmer, and the sensor's switch and settings set its mode, motion sensitivity and motion policy, on
 * the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerLinksTest {
    /**
     * Limit for each polling wait; the test's own timeout is 90000 ms.
     */
    private static final long DEADLINE_MS = 20000;

    private ControllerStandIn mStandIn;
    /**
     * Set by logInAndOpen, and closed together with the controller after each test.
     */
    private ActivityController<? extends Activity> mMain;

    @Before
    public void startController() throws Exception {
        mStandIn = new ControllerStandIn().start();
    }

    @After
    public void stopController() {
        AppStart.closeController(mMain, mStandIn);
    }

    /** Starts the app, logs in to the controller and taps the device's row in its list; returns the Intent it starts. **/
    private Intent logInAndOpen(ControllerStandIn.Device device) throws Exception {
        mMain = AppStart.startPastSplash();
        Intent controllerInfo = AppStart.addController(mMain.get());
        // The address screen covers the list, so the list pauses and stops under it.
        mMain.pause().stop();
        LogInActivity logIn = AppStart.logIn(controllerInfo, ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD);
        AppStart.backToTheControllersDevices(mMain, logIn, mStandIn);
        // AppStart.settled waits until the controller has heard no request for a second.
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        ListView list = mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView);
        // The row's index in the list, found by the text in its nameTextView.
        int position = AppStart.position(list, R.id.nameTextView, device.getName());
        // performItemClick needs the row's view, position and id; the view is built fresh from the
        // adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // The Intent the tap started; the caller opens the matching screen with it.
        return AppStart.nextScreen(mMain.get());
    }

    @Test(timeout = 90000)
    public void job11DimmerAssignerLinksTheLightToTheDimmer() throws Exception {
        DimmerControllerActivity dimmer = AppStart.open(DimmerControllerActivity.class, logInAndOpen(mStandIn.dimmer)).get();
        View assign = dimmer.findViewById(R.id.assignButton);
        // The assign button turns enabled once the dimmer's screen shows it online.
        assertTrue("the dimmer's screen does not show it online", AppStart.until(assign::isEnabled, DEADLINE_MS));
        assign.performClick();
        DimmerAssignerActivity assigner = AppStart.open(DimmerAssignerActivity.class, AppStart.nextScreen(dimmer)).get();
        ListView lights = (ListView) assigner.findViewById(R.id.listView);
        String light = mStandIn.light.getName();
        // The assigner shows the light's row before its check box is enabled, so the wait needs
        // both.
        assertTrue("the assigner does not offer the light", AppStart.until(() -> AppStart.rows(lights).get(light) != null
                && AppStart.rows(lights).get(light).findViewById(R.id.powerCheckBox).isEnabled(), DEADLINE_MS));
        // Before the test, the dimmer links no devices.
        assertTrue(mStandIn.dimmer.getLinkedDevices().isEmpty());

        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        AppStart.rows(lights).get(light).findViewById(R.id.powerCheckBox).performClick();
        // leaving the screen saves the selection
        AppStart.close(assigner);
        // Comparing with a one-item list requires the light and nothing else.
        assertTrue("the dimmer's linked lights: " + mStandIn.dimmer.getLinkedDevices(), AppStart.until(
                () -> Collections.singletonList(mStandIn.light).equals(mStandIn.dimmer.getLinkedDevices()), DEADLINE_MS));
    }

    @Test(timeout = 90000)
    public void job13SensorSwitchAndSettingsSetTheSensorsModeSensitivityAndPolicy() throws Exception {
        // The sensor starts at Medium sensitivity, so a later change to High can be seen.
        assertEquals(Sensor.PirSensitivity.Medium.value(), mStandIn.sensor.getPirSense());
        SensorActivity sensor = AppStart.open(SensorActivity.class, logInAndOpen(mStandIn.sensor)).get();
        // the sensor's screen shows the mode the controller reports (motion), and its switch sets it on the controller
        ImageView motion = (ImageView) sensor.findViewById(R.id.motionImageView);
        assertTrue("the screen does not show the motion detection on", AppStart.until(
                () -> shadowOf(motion.getDrawable()).getCreatedFromResId() == R.drawable.btn_motion_on_l, DEADLINE_MS));
        // From motion mode, the first tap sets the mode to None; the second, after the app
        // settles, sets Pir again.
        motion.performClick();
        assertTrue("the sensor's mode is " + mStandIn.sensor.getTriggerMode(), AppStart.until(
                () -> mStandIn.sensor.getTriggerMode() == SensorMode.None.value(), DEADLINE_MS));
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        motion.performClick();
        assertTrue("the sensor's mode is " + mStandIn.sensor.getTriggerMode(), AppStart.until(
                () -> mStandIn.sensor.getTriggerMode() == SensorMode.Pir.value(), DEADLINE_MS));

        sensor.findViewById(R.id.motionDetection).performClick();
        SensorSettingsActivity settings = AppStart.open(SensorSettingsActivity.class, AppStart.nextScreen(sensor)).get();
        SettingsItem sensitivity = (SettingsItem) settings.findViewById(R.id.motionSensitivity);
        // The item shows the sensitivity's toString, here Medium's.
        assertTrue("the screen shows the sensitivity " + sensitivity.getContent(), AppStart.until(
                () -> Sensor.PirSensitivity.Medium.toString().equals(sensitivity.getContent()), DEADLINE_MS));

        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        ((ViewGroup) sensitivity).getChildAt(0).performClick();
        assertTrue("no sensitivity choice shown", AppStart.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null, DEADLINE_MS));
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The choices show their text in countryTextView; High's row is found by it.
        int high = AppStart.position(choices, R.id.countryTextView, Sensor.PirSensitivity.High.toString());
        assertTrue("no High choice", high >= 0);
        // The click goes to the row's check box, not the row.
        choices.getAdapter().getView(high, null, choices).findViewById(R.id.checkBox).performClick();
        assertTrue("the sensor's sensitivity is " + mStandIn.sensor.getPirSense(), AppStart.until(
                () -> mStandIn.sensor.getPirSense() == Sensor.PirSensitivity.High.value(), DEADLINE_MS));

        // in the motion mode the policy's bar shows the level on motion (100), and a tap at its start turns the light off
        SeekBar onMotion = (SeekBar) settings.findViewById(R.id.actionDimSeekBar);
        assertTrue("the motion policy's bar is not enabled at the sensor's level", AppStart.until(
                () -> onMotion.isEnabled() && onMotion.getProgress() == 100, DEADLINE_MS));
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        long now = SystemClock.uptimeMillis();
        // Down at x = 0, the start of the bar, and at half its height; up 50 ms later ends the
        // tap, so the bar goes to 0.
        onMotion.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, onMotion.getHeight() / 2f, 0));
        onMotion.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, onMotion.getHeight() / 2f, 0));
        // Both the controller's flag and the bar's progress must change, so the bar does not just
        // show 0 without the controller being told.
        assertTrue("the sensor still turns the light on on motion", AppStart.until(
                () -> !mStandIn.sensor.isPirOutput() && onMotion.getProgress() == 0, DEADLINE_MS));
    }
}
