package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.device.Sensor;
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
 * the light to the dimmer, and the sensor's settings set its motion sensitivity, on the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerLinksTest {
    private static final long DEADLINE_MS = 20000;

    private ControllerStandIn mStandIn;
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
        mMain.pause().stop();
        LogInActivity logIn = AppStart.logIn(controllerInfo, ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD);
        AppStart.backToTheControllersDevices(mMain, logIn, mStandIn);
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        ListView list = mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView);
        int position = AppStart.position(list, R.id.nameTextView, device.getName());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return AppStart.nextScreen(mMain.get());
    }

    @Test(timeout = 90000)
    public void job11DimmerAssignerLinksTheLightToTheDimmer() throws Exception {
        DimmerControllerActivity dimmer = AppStart.open(DimmerControllerActivity.class, logInAndOpen(mStandIn.dimmer)).get();
        View assign = dimmer.findViewById(R.id.assignButton);
        assertTrue("the dimmer's screen does not show it online", AppStart.until(assign::isEnabled, DEADLINE_MS));
        assign.performClick();
        DimmerAssignerActivity assigner = AppStart.open(DimmerAssignerActivity.class, AppStart.nextScreen(dimmer)).get();
        ListView lights = (ListView) assigner.findViewById(R.id.listView);
        String light = mStandIn.light.getName();
        assertTrue("the assigner does not offer the light", AppStart.until(() -> AppStart.rows(lights).get(light) != null
                && AppStart.rows(lights).get(light).findViewById(R.id.powerCheckBox).isEnabled(), DEADLINE_MS));
        assertTrue(mStandIn.dimmer.getLinkedDevices().isEmpty());

        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        AppStart.rows(lights).get(light).findViewById(R.id.powerCheckBox).performClick();
        // leaving the screen saves the selection
        AppStart.close(assigner);
        assertTrue("the dimmer's linked lights: " + mStandIn.dimmer.getLinkedDevices(), AppStart.until(
                () -> Collections.singletonList(mStandIn.light).equals(mStandIn.dimmer.getLinkedDevices()), DEADLINE_MS));
    }

    @Test(timeout = 90000)
    public void job13SensorSettingsSetTheSensorsSensitivity() throws Exception {
        assertEquals(Sensor.PirSensitivity.Medium.value(), mStandIn.sensor.getPirSense());
        SensorActivity sensor = AppStart.open(SensorActivity.class, logInAndOpen(mStandIn.sensor)).get();
        sensor.findViewById(R.id.motionDetection).performClick();
        SensorSettingsActivity settings = AppStart.open(SensorSettingsActivity.class, AppStart.nextScreen(sensor)).get();
        SettingsItem sensitivity = (SettingsItem) settings.findViewById(R.id.motionSensitivity);
        assertTrue("the screen shows the sensitivity " + sensitivity.getContent(), AppStart.until(
                () -> Sensor.PirSensitivity.Medium.toString().equals(sensitivity.getContent()), DEADLINE_MS));

        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        ((ViewGroup) sensitivity).getChildAt(0).performClick();
        assertTrue("no sensitivity choice shown", AppStart.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null, DEADLINE_MS));
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        int high = AppStart.position(choices, R.id.countryTextView, Sensor.PirSensitivity.High.toString());
        assertTrue("no High choice", high >= 0);
        choices.getAdapter().getView(high, null, choices).findViewById(R.id.checkBox).performClick();
        assertTrue("the sensor's sensitivity is " + mStandIn.sensor.getPirSense(), AppStart.until(
                () -> mStandIn.sensor.getPirSense() == Sensor.PirSensitivity.High.value(), DEADLINE_MS));
    }
}
