/*
 * Checks the firmware updater against a LanStandIn. Newer firmware is offered to the light and the
 * dimmer but not to the sensor. The app is started past its splash, and the About screen opened
 * from the drawer must count two updates. Its upgrade button opens FirmwareUpdaterActivity, whose
 * Update all button must leave the light and the dimmer on the offered firmware and the sensor on
 * its own. Screens registered through open or the launcher are destroyed newest first, skipping
 * any already destroyed, before the main service and the LAN stop.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.lan.LanDevice;
import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 18 of the LAN: the firmware updater, opened from the About screen, updates every device that has a newer
 * firmware on offer.
 */
@RunWith(RobolectricTestRunner.class)
public class LanFirmwareTest {
    private LanStandIn mLan;
    /**
     * Controllers in creation order; open and the test body append to it.
     */
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    @Before
    public void startLan() throws Exception {
        mLan = new LanStandIn().start();
    }

    @After
    public void stopLan() {
        // Walks backwards so later screens are destroyed before the ones that opened them; the
        // isDestroyed check skips screens that were already closed.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mControllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        AppStart.stopMainService();
        if (mLan != null) {
            mLan.stop();
        }
    }

    /**
     * Fails early when no screen was started or the wrong one was, then builds, sets up and
     * registers the activity.
     */
    private <T extends Activity> T open(Class<T> activity, Intent intent) {
        assertNotNull("no screen was started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /**
     * A device counts as connected when a row is listed under its hostname and the row's
     * background is enabled; a missing row gives false rather than an exception.
     */
    private static boolean connected(ListView list, LanDevice device) {
        View row = AppStart.rows(list).get(device.getHostname());
        return row != null && row.findViewById(R.id.backgroundLinearLayout).isEnabled();
    }

    @Test(timeout = 90000)
    public void job18UpdateAllInstallsTheOfferedFirmware() throws Exception {
        // Kept so the end of the test can show that the sensor, which is offered nothing, is left
        // unchanged.
        String sensorFirmware = mLan.sensor.getFirmware();
        // The offered firmware is the current string with its version part replaced;
        // String.replace returns the string unchanged if that part does not occur.
        String lightNew = mLan.light.getFirmware().replace("v1.4.7", "v1.4.8");
        String dimmerNew = mLan.dimmer.getFirmware().replace("v1.4.7", "v1.4.8");
        // Only the light and the dimmer get an offer, which is why About must count 2.
        mLan.light.offerFirmware(lightNew);
        mLan.dimmer.offerFirmware(dimmerNew);

        ActivityController<? extends Activity> launcher = AppStart.startPastSplash();
        mControllers.add(launcher);
        Activity devices = launcher.get();
        ListView deviceList = devices.findViewById(R.id.frameLayout).findViewById(R.id.listView);
        assertTrue("the light and the dimmer are not listed", AppStart.until(
                () -> connected(deviceList, mLan.light) && connected(deviceList, mLan.dimmer), 20000));

        NavigationView navigation = devices.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        AboutActivity about = open(AboutActivity.class, shadowOf(devices).getNextStartedActivity());
        // About counts the devices with a newer firmware, as their info replies announce it
        TextView count = (TextView) about.findViewById(R.id.firmwareUpgradeCount);
        // The count view must be visible and read exactly "2".
        assertTrue("About does not count 2 firmware updates", AppStart.until(
                () -> count.getVisibility() == View.VISIBLE && "2".contentEquals(count.getText()), 15000));

        // Opens the updater; the next started activity is read from About's shadow.
        about.findViewById(R.id.firmwareUpgrade).performClick();
        FirmwareUpdaterActivity updater = open(FirmwareUpdaterActivity.class, shadowOf(about).getNextStartedActivity());
        ListView needUpdate = (ListView) updater.findViewById(R.id.needUpdateListView);
        View updateAll = updater.findViewById(R.id.updateAllButton);
        // Both hostnames must be among the updater's rows and Update all must be enabled; rows for
        // other devices do not fail this check.
        assertTrue("the updater does not offer the light's and the dimmer's update", AppStart.until(
                () -> AppStart.rows(needUpdate).keySet().containsAll(Arrays.asList(mLan.light.getHostname(), mLan.dimmer.getHostname()))
                        && updateAll.isEnabled(), 10000));

        // "Update all" sends to the devices that the app is connected to: it is tapped once the list shows the light and
        // the dimmer connected, each has heard the app's requests, and neither hears any more
        assertTrue("the app is not connected to the light and the dimmer", AppStart.until(
                () -> connected(deviceList, mLan.light) && connected(deviceList, mLan.dimmer)
                        && mLan.light.getLastRequestMillis() > 0 && mLan.dimmer.getLastRequestMillis() > 0, 20000));
        // Both devices must report settled right before the tap.
        assertTrue(AppStart.settled(mLan.light) && AppStart.settled(mLan.dimmer));
        updateAll.performClick();
        // Waits up to 10 seconds for both devices to run the offered firmware; the assertions
        // below then name whichever device did not.
        AppStart.until(() -> lightNew.equals(mLan.light.getFirmware()) && dimmerNew.equals(mLan.dimmer.getFirmware()), 10000);
        assertEquals("the light runs the old firmware", lightNew, mLan.light.getFirmware());
        assertEquals("the dimmer runs the old firmware", dimmerNew, mLan.dimmer.getFirmware());
        assertEquals("the up-to-date sensor was changed", sensorFirmware, mLan.sensor.getFirmware());
    }
}
