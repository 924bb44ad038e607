package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.ble.BleLedDevice;
import com.alvavia.stubs.ble.BleStandIn;
import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

/**
 * The BLE jobs of new LED devices, from the app's start, with the devices as peripherals on the BLE stand-in:
 * 3 (the "Nearby" tab), 23 (the scanner blinks a new device), 24 (its pass code).
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    private LanStandIn mLan;
    private BleStandIn mBle;
    private ActivityController<? extends Activity> mMain;

    @After
    public void stop() {
        AppStart.closeScreens();
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        AppStart.stopMainService();
        if (mBle != null) {
            mBle.stop();
        }
        if (mLan != null) {
            mLan.stop();
        }
    }

    private ListView list() {
        return mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView);
    }

    /** Job 3: of the LAN's devices, the "Nearby" tab lists the one whose advertisement the phone hears. **/
    @Test(timeout = 90000)
    public void nearbyTabListsTheLanDeviceHeardOverBle() throws Exception {
        mLan = new LanStandIn().start();
        mBle = new BleStandIn().start(RuntimeEnvironment.getApplication(), new BleLedDevice(mLan.light.getHostname(), "F0:9F:C2:00:00:11"));
        mMain = AppStart.startPastSplash();
        assertTrue("the LAN's devices are not listed", AppStart.until(
                () -> AppStart.rows(list()).keySet().contains(mLan.dimmer.getHostname()), 20000));

        shadowOf(mMain.get()).clickMenuItem(R.id.menu_devices_nearby);
        AppStart.until(() -> AppStart.rows(list()).keySet().equals(Collections.singleton(mLan.light.getHostname())), 20000);
        assertEquals(Collections.singleton(mLan.light.getHostname()), AppStart.rows(list()).keySet());
    }

    /** Opens the scanner of new devices from the device list's menu and waits for the device in its list. **/
    private DevicesScannerActivity scannerListing(String name) throws Exception {
        mMain = AppStart.startPastSplash();
        shadowOf(mMain.get()).clickMenuItem(R.id.menu_devices);
        DevicesScannerActivity scanner = AppStart.open(DevicesScannerActivity.class, AppStart.nextScreen(mMain.get())).get();
        ListView list = (ListView) scanner.findViewById(R.id.listView);
        assertTrue("the scanner does not list " + name, AppStart.until(() -> AppStart.rows(list).containsKey(name), 20000));
        return scanner;
    }

    /** Job 23: the scanner lists a new device heard over BLE, and its locate button makes the device blink. **/
    @Test(timeout = 90000)
    public void scannerListsTheNewDeviceAndBlinksIt() throws Exception {
        BleLedDevice device = new BleLedDevice("ULED-AC-1A2B", "F0:9F:C2:00:1A:2B");
        mBle = new BleStandIn().start(RuntimeEnvironment.getApplication(), device);
        DevicesScannerActivity scanner = scannerListing(device.getName());

        assertTrue(AppStart.settled(device));
        AppStart.rows((ListView) scanner.findViewById(R.id.listView)).get(device.getName()).findViewById(R.id.locateImageButton).performClick();
        assertTrue("the device does not blink", AppStart.until(() -> device.getLocates() == 1, 20000));
        assertTrue("the app stays connected to the device", AppStart.until(() -> !device.isConnected(), 10000));
        assertEquals(Collections.singletonList("light/locate/short"), device.getRequests());
    }

    private static String status(Activity passCodeSetter) {
        return ((TextView) passCodeSetter.findViewById(R.id.statusTextView)).getText().toString();
    }

    /**
     * Job 24: adding a new device from the scanner checks whether it has a pass code; the device refuses a wrong one,
     * and once it verifies the right one the app goes on to choose the device's Wi-Fi.
     */
    @Test(timeout = 90000)
    public void passCodeIsCheckedAndVerifiedByTheDevice() throws Exception {
        BleLedDevice device = new BleLedDevice("ULED-AC-3C4D", "F0:9F:C2:00:3C:4D").setPassCode("4321");
        mBle = new BleStandIn().start(RuntimeEnvironment.getApplication(), device);
        DevicesScannerActivity scanner = scannerListing(device.getName());
        AppStart.rows((ListView) scanner.findViewById(R.id.listView)).get(device.getName()).findViewById(R.id.powerImageButton).performClick();
        Activity setter = AppStart.open(PassCodeSetterActivity.class, AppStart.nextScreen(scanner)).get();

        String enter = setter.getString(R.string.devices_dialog_enter_pass_code_title);
        assertTrue("the device's pass code is not asked for: " + status(setter),
                AppStart.until(() -> enter.equals(status(setter)), 20000));
        assertTrue(device.getRequests().containsAll(Arrays.asList("sys/info/fwversion", "sys/psc/exist")));

        assertTrue(AppStart.settled(device));
        ((EditText) setter.findViewById(R.id.passCodeEditText)).setText("1111");
        setter.findViewById(R.id.nextButton).performClick();
        String failed = setter.getString(R.string.devices_dialog_pass_code_failed_title);
        assertTrue("a wrong pass code is not refused: " + status(setter),
                AppStart.until(() -> failed.equals(status(setter)), 20000));

        assertTrue(AppStart.settled(device));
        setter.findViewById(R.id.retryButton).performClick();
        assertTrue(AppStart.until(() -> enter.equals(status(setter)), 5000));
        ((EditText) setter.findViewById(R.id.passCodeEditText)).setText("4321");
        setter.findViewById(R.id.nextButton).performClick();
        assertTrue("the right pass code is not taken " + device.getRequests(), AppStart.until(setter::isFinishing, 20000));
        assertEquals(NetworkSelectorActivity.class.getName(), AppStart.nextScreen(setter).getComponent().getClassName());
        assertEquals(2, Collections.frequency(device.getRequests(), "sys/psc/verify"));
    }
}
