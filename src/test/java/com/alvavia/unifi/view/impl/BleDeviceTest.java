package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.ble.BleLedDevice;
import com.alvavia.stubs.ble.BleStandIn;
import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.model.storage.SharedPreferencesStorage;
import com.alvavia.unifi.presenter.utility.WifiInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;

/**
 * The BLE jobs of new LED devices, from the app's start, with the devices as peripherals on the BLE stand-in:
 * 3 (the "Nearby" tab), 23 (the scanner blinks a new device), 24 (its pass code), 25 (the device's Wi-Fi list),
 * 26 (the device joins the Wi-Fi chosen for it).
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
        // The BLE peripheral advertises the light's hostname, so only the light is heard nearby.
        mBle = new BleStandIn().start(RuntimeEnvironment.getApplication(), new BleLedDevice(mLan.light.getHostname(), "F0:9F:C2:00:00:11"));
        mMain = AppStart.startPastSplash();
        // Only the LAN lists the dimmer, so this wait ensures LAN discovery has run before the tab
        // changes.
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
        // The scanner is built from the intent the main activity started for it.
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
        // Exactly one blink is expected for one click.
        assertTrue("the device does not blink", AppStart.until(() -> device.getLocates() == 1, 20000));
        // After the blink the app must release the BLE connection.
        assertTrue("the app stays connected to the device", AppStart.until(() -> !device.isConnected(), 10000));
        // The locate command must be the only request the device received.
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
        // The device accepts only "4321". The test first types "1111" to be refused.
        BleLedDevice device = new BleLedDevice("ULED-AC-3C4D", "F0:9F:C2:00:3C:4D").setPassCode("4321");
        mBle = new BleStandIn().start(RuntimeEnvironment.getApplication(), device);
        DevicesScannerActivity scanner = scannerListing(device.getName());
        AppStart.rows((ListView) scanner.findViewById(R.id.listView)).get(device.getName()).findViewById(R.id.powerImageButton).performClick();
        Activity setter = AppStart.open(PassCodeSetterActivity.class, AppStart.nextScreen(scanner)).get();

        String enter = setter.getString(R.string.devices_dialog_enter_pass_code_title);
        assertTrue("the device's pass code is not asked for: " + status(setter),
                AppStart.until(() -> enter.equals(status(setter)), 20000));
        // The app reads the firmware version and asks whether a pass code exists before asking the
        // user for one.
        assertTrue(device.getRequests().containsAll(Arrays.asList("sys/info/fwversion", "sys/psc/exist")));

        assertTrue(AppStart.settled(device));
        ((EditText) setter.findViewById(R.id.passCodeEditText)).setText("1111");
        setter.findViewById(R.id.nextButton).performClick();
        String failed = setter.getString(R.string.devices_dialog_pass_code_failed_title);
        assertTrue("a wrong pass code is not refused: " + status(setter),
                AppStart.until(() -> failed.equals(status(setter)), 20000));

        assertTrue(AppStart.settled(device));
        setter.findViewById(R.id.retryButton).performClick();
        // Retry must bring back the entry state before the right code is typed.
        assertTrue(AppStart.until(() -> enter.equals(status(setter)), 5000));
        ((EditText) setter.findViewById(R.id.passCodeEditText)).setText("4321");
        setter.findViewById(R.id.nextButton).performClick();
        assertTrue("the right pass code is not taken " + device.getRequests(), AppStart.until(setter::isFinishing, 20000));
        assertEquals(NetworkSelectorActivity.class.getName(), AppStart.nextScreen(setter).getComponent().getClassName());
        // One verify request for the wrong code and one for the right one.
        assertEquals(2, Collections.frequency(device.getRequests(), "sys/psc/verify"));
    }

    /** the Wi-Fi that the user's phone is on, and its password **/
    private static final String HOME = "Home";
    /**
     * The device accepts only this password for HOME.
     */
    private static final String HOME_PASSWORD = "sunflower42";

    /**
     * A new device with a pass code, hearing the user's home Wi-Fi, an open guest network and the office's; the phone
     * is on the home Wi-Fi.
     */
    private BleLedDevice newDeviceAtHome(String name, String address) {
        android.net.wifi.WifiInfo phone = ShadowWifiInfo.newInstance();
        // The phone is on HOME, which decides which network the selector puts first.
        shadowOf(phone).setSSID(HOME);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(phone);
        // The networks are added in an order unlike the one the selector must show. Guest is open
        // and has no password.
        BleLedDevice device = new BleLedDevice(name, address).setPassCode("4321")
                .addNetwork("Office", "wpa2", 40, "spreadsheet").addNetwork(HOME, "wpa2", 80, HOME_PASSWORD)
                .addNetwork("Guest", "none", 60, null);
        mBle = new BleStandIn().start(RuntimeEnvironment.getApplication(), device);
        return device;
    }

    /** Adds the device from the scanner with its pass code; returns the screen choosing its Wi-Fi once it lists the networks. **/
    private NetworkSelectorActivity networkSelector(BleLedDevice device) throws Exception {
        DevicesScannerActivity scanner = scannerListing(device.getName());
        AppStart.rows((ListView) scanner.findViewById(R.id.listView)).get(device.getName()).findViewById(R.id.powerImageButton).performClick();
        Activity setter = AppStart.openOver(scanner, PassCodeSetterActivity.class).get();
        String enter = setter.getString(R.string.devices_dialog_enter_pass_code_title);
        assertTrue("the device's pass code is not asked for", AppStart.until(() -> enter.equals(status(setter)), 20000));
        assertTrue(AppStart.settled(device));
        ((EditText) setter.findViewById(R.id.passCodeEditText)).setText("4321");
        setter.findViewById(R.id.nextButton).performClick();
        assertTrue("the pass code is not taken", AppStart.until(setter::isFinishing, 20000));
        NetworkSelectorActivity selector = AppStart.openOver(setter, NetworkSelectorActivity.class).get();
        ListView list = (ListView) selector.findViewById(R.id.networkListView);
        assertTrue("the device's networks are not listed " + device.getRequests(),
                AppStart.until(() -> list.getAdapter().getCount() == 3, 20000));
        return selector;
    }

    /** Picks the phone's Wi-Fi, the first of the list; returns the screen that asks for its password. **/
    private static Activity homePassword(NetworkSelectorActivity selector) {
        ListView list = (ListView) selector.findViewById(R.id.networkListView);
        // Position 0 is the phone's own network, as the selector test asserts.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        return AppStart.openOver(selector, PasswordEditorActivity.class).get();
    }

    /** Job 25: the device's Wi-Fi networks are listed, the phone's own first, the others by name; a secured one asks for its password. **/
    @Test(timeout = 90000)
    public void networkSelectorListsTheWifiNetworksTheDeviceHears() throws Exception {
        BleLedDevice device = newDeviceAtHome("ULED-AC-5E6F", "F0:9F:C2:00:5E:6F");
        NetworkSelectorActivity selector = networkSelector(device);
        ListView list = (ListView) selector.findViewById(R.id.networkListView);
        // The phone's own network uses the two-line row and the others the one-line row, so the
        // name is looked up in a different view.
        assertEquals(0, AppStart.position(list, R.id.twoLineNameTextView, HOME));
        assertEquals(1, AppStart.position(list, R.id.oneLineNameTextView, "Guest"));
        assertEquals(2, AppStart.position(list, R.id.oneLineNameTextView, "Office"));
        assertTrue(device.getRequests().contains("wifi/list/all"));

        Activity editor = homePassword(selector);
        assertEquals(HOME, ((TextView) editor.findViewById(R.id.nameTextView)).getText().toString());
    }

    /** Chooses the phone's Wi-Fi for the device with the password, and finishes its configuration; returns the screen that the user is back on. **/
    private Activity joinHome(BleLedDevice device, String password) throws Exception {
        NetworkSelectorActivity selector = networkSelector(device);
        Activity editor = homePassword(selector);
        ((EditText) editor.findViewById(R.id.passwordTextView)).setText(password);
        editor.findViewById(R.id.nextButton).performClick();
        Activity configuration = AppStart.openOver(editor, NetworkConfigurationActivity.class).get();
        assertTrue(AppStart.settled(device));
        configuration.findViewById(R.id.finishButton).performClick();
        // Callers check which screen this returns.
        return AppStart.back();
    }

    /** The scanner's Wi-Fi button of the device, once it shows; clicked, the title of the dialog it opens. **/
    private static String wifiDialog(Activity scanner, BleLedDevice device) throws InterruptedException {
        ListView list = (ListView) scanner.findViewById(R.id.listView);
        assertTrue("the scanner shows no Wi-Fi state of the device", AppStart.until(() -> AppStart.rows(list).containsKey(device.getName())
                && AppStart.rows(list).get(device.getName()).findViewById(R.id.wifiImageButton).getVisibility() == View.VISIBLE, 20000));
        AppStart.rows(list).get(device.getName()).findViewById(R.id.wifiImageButton).performClick();
        assertTrue(AppStart.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    /** Job 26: the device joins the network chosen for it with the password typed; the app keeps the network and its password. **/
    @Test(timeout = 90000)
    public void deviceJoinsTheWifiChosenForIt() throws Exception {
        BleLedDevice device = newDeviceAtHome("ULED-AC-7A8B", "F0:9F:C2:00:7A:8B");
        Activity scanner = joinHome(device, HOME_PASSWORD);
        assertTrue("the user is not back on the scanner", scanner instanceof DevicesScannerActivity);
        // The device's SSID is set only once it has joined.
        assertTrue("the device does not join " + HOME + " " + device.getRequests(), AppStart.until(() -> HOME.equals(device.getSsid()), 20000));
        // The success title includes the network's name.
        assertEquals(scanner.getString(R.string.devices_dialog_wifi_connection_connect_success_title, HOME), wifiDialog(scanner, device));
        assertTrue(device.getRequests().contains("wifi/status/all"));
        // After configuring the device, the app must drop the BLE connection.
        assertTrue("the app stays connected to the device", AppStart.until(() -> !device.isConnected(), 10000));
        WifiInfo saved = SharedPreferencesStorage.getInstance(scanner).getCurrentWifi();
        // Both the network name and its password are kept after a successful join.
        assertEquals(Arrays.asList(HOME, HOME_PASSWORD), Arrays.asList(saved.getName(), saved.getPassword()));
    }

    /** Job 26 with a wrong password: the device refuses the network, the scanner tells so, and the app forgets the password. **/
    @Test(timeout = 90000)
    public void deviceRefusesAWrongWifiPassword() throws Exception {
        BleLedDevice device = newDeviceAtHome("ULED-AC-9C0D", "F0:9F:C2:00:9C:0D");
        // A password that differs from HOME_PASSWORD, so the device refuses it.
        Activity scanner = joinHome(device, "sunflower24");
        assertEquals(scanner.getString(R.string.devices_dialog_wifi_connection_failed_title), wifiDialog(scanner, device));
        // The device joins no network at all.
        assertNull(device.getSsid());
        assertTrue(device.getRequests().contains("wifi/connect/wpa"));
        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance(scanner);
        // The password is cleared asynchronously, so the test waits for it. The network name is
        // kept.
        assertTrue("the app keeps the wrong password", AppStart.until(() -> storage.getCurrentWifi().getPassword() == null, 5000));
        assertEquals(HOME, storage.getCurrentWifi().getName());
    }
}
