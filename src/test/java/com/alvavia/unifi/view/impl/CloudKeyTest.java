package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.ble.BleCloudKey;
import com.alvavia.stubs.ble.BleStandIn;
import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The Cloud Key jobs, from the app's start, with a Cloud Key as a peripheral on the BLE stand-in whose controller is
 * the controller stand-in: 36 (the radar, from the group energy screen's site switcher), 37 (the scanner picks it),
 * 38 (the app connects to it over BLE and reads its LED devices).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudKeyTest {
    private ControllerStandIn mController;
    private BleCloudKey mCloudKey;
    private BleStandIn mBle;
    private ActivityController<? extends Activity> mMain;

    @Before
    public void start() throws Exception {
        mController = new ControllerStandIn();
        mCloudKey = new BleCloudKey("UCK-G2-5C3F", "F0:9F:C2:5C:3F:01", mController);
        mBle = new BleStandIn().start(RuntimeEnvironment.getApplication(), mCloudKey);
    }

    @After
    public void stop() {
        AppStart.closeController(mMain, null);
        mBle.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * From the launcher, the drawer's group energy screen and its site switcher's "Add Controller": the radar. The
     * screen's switcher does not open its list (setDisableClick(true)), so its "Add Controller" row is picked unseen.
     **/
    private CloudKeyRadarActivity radar() throws Exception {
        mMain = AppStart.startPastSplash();
        ((NavigationView) mMain.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_energy_group, 0);
        Activity energy = AppStart.open(EnergyGroupActivity.class, AppStart.nextScreen(mMain.get())).get();
        ListView sites = energy.findViewById(R.id.connectionPointSwitcher).findViewById(R.id.listView);
        String add = energy.getString(R.string.site_selector_add_eot_controller);
        assertTrue(AppStart.until(() -> AppStart.position(sites, R.id.siteTextView, add) >= 0, 20000));
        int position = AppStart.position(sites, R.id.siteTextView, add);
        sites.performItemClick(sites.getAdapter().getView(position, null, sites), position, sites.getAdapter().getItemId(position));
        return AppStart.open(CloudKeyRadarActivity.class, AppStart.nextScreen(energy)).get();
    }

    /** The radar, and when it ends the scanner, which shows the Cloud Keys heard. **/
    private CloudKeyScannerActivity scanner() throws Exception {
        CloudKeyRadarActivity radar = radar();
        assertTrue("the radar does not end", AppStart.until(radar::isFinishing, 20000));
        return AppStart.open(CloudKeyScannerActivity.class, AppStart.nextScreen(radar)).get();
    }

    /** Job 36: with Bluetooth on, the radar searches, and when it ends the Cloud Key heard meanwhile is shown. **/
    @Test(timeout = 90000)
    public void job36RadarFindsTheCloudKey() throws Exception {
        CloudKeyRadarActivity radar = radar();
        assertTrue(AppStart.until(() -> radar.getString(R.string.cloud_key_radar_title).equals(text(radar, R.id.title)), 5000));
        assertTrue("the radar does not end", AppStart.until(radar::isFinishing, 20000));
        CloudKeyScannerActivity scanner = AppStart.open(CloudKeyScannerActivity.class, AppStart.nextScreen(radar)).get();
        assertEquals(scanner.getString(R.string.cloud_key_scanner_one_device_found), text(scanner, R.id.title));
    }

    /** Job 37: the scanner shows the one Cloud Key heard, and "next" goes on to connect to it. **/
    @Test(timeout = 90000)
    public void job37ScannerPicksTheCloudKey() throws Exception {
        CloudKeyScannerActivity scanner = scanner();
        assertTrue(AppStart.until(() -> scanner.getString(R.string.cloud_key_scanner_one_device_found).equals(text(scanner, R.id.title)), 5000));
        scanner.findViewById(R.id.nextButton).performClick();
        Intent processor = AppStart.nextScreen(scanner);
        assertEquals(CloudKeyProcessorActivity.class.getName(), processor.getComponent().getClassName());
        CloudKeyInfo info = (CloudKeyInfo) processor.getSerializableExtra("cloud_key_info");
        assertEquals(mCloudKey.getName(), info.getName());
        assertEquals(mCloudKey.getAddress(), info.getMac());
        assertEquals(ControllerStandIn.IP, info.getIp());
    }

    /** The scanner's "next" on the one Cloud Key heard: the screen that connects to it. **/
    private CloudKeyProcessorActivity processor() throws Exception {
        CloudKeyScannerActivity scanner = scanner();
        scanner.findViewById(R.id.nextButton).performClick();
        return AppStart.open(CloudKeyProcessorActivity.class, AppStart.nextScreen(scanner)).get();
    }

    /** Job 38: the app connects to the Cloud Key over BLE, logs in, reads its services, its info and its LED devices. **/
    @Test(timeout = 90000)
    public void job38ProcessorConnectsAndListsTheDevices() throws Exception {
        CloudKeyProcessorActivity processor = processor();
        assertTrue("the app does not go on to the setup", AppStart.until(processor::isFinishing, 30000));
        assertEquals(CloudKeySetupActivity.class.getName(), AppStart.nextScreen(processor).getComponent().getClassName());
        String proxy = "POST /api/v1/services/%s/proxy/ GET %s";
        assertEquals(Arrays.asList("POST /api/v1/login", "GET /api/v1/services/",
                String.format(proxy, BleCloudKey.CLOUD_KEY_SERVICE, "/info.php"),
                String.format(proxy, BleCloudKey.LED_SERVICE, "/v1/devices")), mCloudKey.getRequests());
    }
}
