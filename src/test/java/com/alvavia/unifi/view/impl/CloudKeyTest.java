package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvavia.stubs.ble.BleCloudKey;
import com.alvavia.stubs.ble.BleStandIn;
import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.stubs.sso.SsoStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.view.interfaces.ICloudKeyProcessorView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;
import com.alvavia.unifi.view.utility.Country;
import com.alvavia.unifi.view.utility.Timezone;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/**
 * The Cloud Key jobs, from the app's start, with a Cloud Key as a peripheral on the BLE stand-in whose controller is
 * the controller stand-in: 36 (the radar, from the group energy screen's site switcher), 37 (the scanner picks it),
 * 38 (the app connects to it over BLE and reads its LED devices), 39 (the setup's name, SSO sign-in with a 2FA token on
 * the SSO stand-in, local log-in and devices), 40 (time zone and country), 41 (adopt, setup, log-in to the new
 * controller, with the local log-in or the SSO account); and a wrong Cloud Key password.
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
        AppStart.closeController(mMain, mController);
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
        AppStart.close(radar);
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
        // the system ends the app's process while the scanner is in the background, and makes the screen anew from
        // its saved state when the user comes back to it
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(scanner, state);
        ActivityController<CloudKeyScannerActivity> again = Robolectric.buildActivity(CloudKeyScannerActivity.class, scanner.getIntent()).setup(state);
        assertEquals(mCloudKey.getName(), text(again.get(), R.id.nameTextView));
        again.pause().stop().destroy();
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
        AppStart.close(scanner);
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

    /** The setup screen that the processor goes on to once connected. **/
    private CloudKeySetupActivity setupScreen() throws Exception {
        CloudKeyProcessorActivity processor = processor();
        assertTrue("the app does not go on to the setup", AppStart.until(processor::isFinishing, 30000));
        AppStart.close(processor);
        return AppStart.open(CloudKeySetupActivity.class, AppStart.nextScreen(processor)).get();
    }

    /** Types into the field of the setup's page, once that page shows. **/
    private static void type(Activity setup, int title, int field, String text) throws InterruptedException {
        assertTrue("the page " + setup.getString(title) + " does not show", AppStart.until(
                () -> setup.getString(title).equals(text(setup, R.id.title)) && setup.findViewById(field) != null, 10000));
        ((EditText) setup.findViewById(field)).setText(text);
    }

    /** The local log-in page: types the controller's user and goes on to the devices, ticks the light and goes on. **/
    private void localLogInAndTheLight(CloudKeySetupActivity setup) throws InterruptedException {
        type(setup, R.string.cloud_key_setup_local_title, R.id.nameEditText, "owner");
        type(setup, R.string.cloud_key_setup_local_title, R.id.passwordEditText, "Owner-pass-1");
        type(setup, R.string.cloud_key_setup_local_title, R.id.mailEditText, "owner@example.com");
        setup.findViewById(R.id.nextButton).performClick();
        theLight(setup);
    }

    /** The devices page: ticks the light and goes on. **/
    private void theLight(CloudKeySetupActivity setup) throws InterruptedException {
        String light = mController.light.id;
        assertTrue("the Cloud Key's devices are not listed", AppStart.until(() -> checkBox(setup, light) != null, 10000));
        checkBox(setup, light).setChecked(true);
        setup.findViewById(R.id.nextButton).performClick();
    }

    /** The row of the setup's device list that shows the text, or null. **/
    private static CheckBox checkBox(Activity setup, String text) {
        View page = setup.findViewById(R.id.frameLayout);
        ListView list = page == null ? null : page.findViewById(R.id.listView);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            CheckBox row = (CheckBox) list.getAdapter().getView(i, null, list);
            if (text.contentEquals(row.getText())) {
                return row;
            }
        }
        return null;
    }

    /** The setup's first pages: the controller's name "Home", then the SSO sign-in as bob. **/
    private static void nameAndSsoLogIn(CloudKeySetupActivity setup) throws InterruptedException {
        type(setup, R.string.cloud_key_setup_led_setup, R.id.nameEditText, "Home");
        setup.findViewById(R.id.nextButton).performClick();
        type(setup, R.string.cloud_key_setup_sso_login_title, R.id.mailEditText, "bob");
        type(setup, R.string.cloud_key_setup_sso_login_title, R.id.passwordEditText, "Bob-pass-2");
        setup.findViewById(R.id.nextButton).performClick();
    }

    /**
     * The SSO account's page is whole: its title, and the account's picture, which is read once the sign-in is done.
     * The app sets the page up on the sign-in's thread, so a tap before that is over is lost.
     **/
    private static boolean accountShows(Activity setup) {
        ImageView picture = setup.findViewById(R.id.pictureImageView);
        return setup.getString(R.string.cloud_key_setup_sso_account_title).equals(text(setup, R.id.title))
                && picture != null && picture.getDrawable() != null;
    }

    /** Job 39: the setup takes the controller's name, signs in to SSO with a 2FA token, the local log-in and a device. **/
    @Test(timeout = 120000)
    public void job39SetupTakesNameSsoWithTokenLocalLogInAndDevices() throws Exception {
        SsoStandIn sso = new SsoStandIn(new SsoStandIn.Account("bob", "Bob-pass-2", "246810", "Bob", "Jones")).start();
        try {
            CloudKeySetupActivity setup = setupScreen();
            nameAndSsoLogIn(setup);
            assertTrue("no 2FA token asked", AppStart.until(() -> AppStart.tokenDialog(setup) != null, 20000));
            AlertDialog token = AppStart.tokenDialog(setup);
            ((EditText) token.findViewById(R.id.name)).setText("246810");
            token.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue("the account is not signed in", AppStart.until(() -> accountShows(setup), 20000));

            setup.findViewById(R.id.operationButton).performClick();
            localLogInAndTheLight(setup);
            Intent configuration = AppStart.nextScreen(setup);
            assertEquals(CloudKeyConfigurationActivity.class.getName(), configuration.getComponent().getClassName());
            assertEquals(Collections.singletonList(mController.light.id), configuration.getStringArrayListExtra("mac_list"));
            CloudKeyInfo info = (CloudKeyInfo) configuration.getSerializableExtra("cloud_key_info");
            assertEquals(Arrays.asList("Home", "owner", "Owner-pass-1", "bob", false), Arrays.asList(info.getControllerName(),
                    info.getLocalUsername(), info.getLocalPassword(), info.getSSOUsername(), info.getSSOEnabled()));
        } finally {
            sso.stop();
        }
    }

    /** From the connection on, the setup with its name, without SSO ("advanced"), the local log-in and the light. **/
    private CloudKeyConfigurationActivity configuration() throws Exception {
        CloudKeySetupActivity setup = setupScreen();
        type(setup, R.string.cloud_key_setup_led_setup, R.id.nameEditText, "Home");
        setup.findViewById(R.id.nextButton).performClick();
        String ssoLogIn = setup.getString(R.string.cloud_key_setup_sso_login_title);
        assertTrue(AppStart.until(() -> ssoLogIn.equals(text(setup, R.id.title)), 10000));
        setup.findViewById(R.id.operationButton).performClick();
        localLogInAndTheLight(setup);
        AppStart.close(setup);
        return AppStart.open(CloudKeyConfigurationActivity.class, AppStart.nextScreen(setup)).get();
    }

    /** Opens the setting's wheel, turns it to the value as a user's finger does, and closes it. **/
    private static void pick(Activity configuration, int setting, int value) {
        configuration.findViewById(setting).performClick();
        NumberPicker picker = configuration.findViewById(R.id.numberPicker);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        configuration.findViewById(R.id.doneButton).performClick();
    }

    /** Job 40: the configuration screen sets the Cloud Key's time zone and country, and goes on to apply the setup. **/
    @Test(timeout = 120000)
    public void job40ConfigurationSetsTimeZoneAndCountry() throws Exception {
        CloudKeyConfigurationActivity configuration = configuration();
        int zone = 0;
        while (!"Europe/Berlin".equals(Timezone.getTimezones()[zone].getCode())) {
            zone++;
        }
        int country = 0;
        while (!"GERMANY".equals(Country.getCountries().get(country).getName())) {
            country++;
        }
        pick(configuration, R.id.timeZone, zone);
        pick(configuration, R.id.country, country);
        assertEquals("Europe/Berlin", text(configuration, R.id.timeZone));
        assertEquals("GERMANY", text(configuration, R.id.country));

        configuration.findViewById(R.id.nextButton).performClick();
        Intent processor = AppStart.nextScreen(configuration);
        assertEquals(CloudKeyProcessorActivity.class.getName(), processor.getComponent().getClassName());
        assertEquals(ICloudKeyProcessorView.ProcessorMode.Configuring.value(), processor.getIntExtra("processor_mode", -1));
        CloudKeyInfo info = (CloudKeyInfo) processor.getSerializableExtra("cloud_key_info");
        assertEquals("Europe/Berlin", info.getTimezone());
        assertEquals(Country.getCountries().get(country).getCode(), info.getCountry());
    }

    /**
     * Job 41: applying the setup adopts the chosen light on the Cloud Key, runs its setup with the name, time zone and
     * local log-in, and then logs in to its new controller with that log-in.
     */
    @Test(timeout = 120000)
    public void job41SetupIsAppliedAndTheAppLogsInToTheNewController() throws Exception {
        mController.start();
        CloudKeyConfigurationActivity configuration = configuration();
        String zone = text(configuration, R.id.timeZone);
        apply(configuration);

        assertEquals(Collections.singleton(mController.light.id), mCloudKey.getAdopted());
        assertEquals("Home", mCloudKey.getSetup().getString("name"));
        assertEquals(zone, mCloudKey.getSetup().getString("timezone"));
        assertEquals("owner", mCloudKey.getSetup().getString("localUsername"));
        assertEquals(Collections.singletonList("owner"), mController.getLogInUsernames());
    }

    /** The configuration's "next": the processor applies the setup, which is done once the app is logged in to the new controller. **/
    private static void apply(CloudKeyConfigurationActivity configuration) throws InterruptedException {
        configuration.findViewById(R.id.nextButton).performClick();
        AppStart.close(configuration);
        CloudKeyProcessorActivity processor = AppStart.open(CloudKeyProcessorActivity.class, AppStart.nextScreen(configuration)).get();
        String done = processor.getString(R.string.cloud_key_finisher_done);
        assertTrue("the setup is not done: " + text(processor, R.id.connectionStatusTextView),
                AppStart.until(() -> done.equals(text(processor, R.id.connectionStatusTextView)), 30000));
    }

    /**
     * Job 41 with SSO kept on: the account's page goes on to the devices, the Cloud Key is set up with SSO log-in and no
     * local user, and the app logs in to the new controller with the SSO account.
     */
    @Test(timeout = 120000)
    public void job41WithSsoTheAppLogsInToTheNewControllerWithTheSsoAccount() throws Exception {
        mController.start();
        SsoStandIn sso = new SsoStandIn(new SsoStandIn.Account("bob", "Bob-pass-2", null, "Bob", "Jones")).start();
        try {
            CloudKeySetupActivity setup = setupScreen();
            nameAndSsoLogIn(setup);
            assertTrue("the account is not signed in", AppStart.until(() -> accountShows(setup), 20000));
            setup.findViewById(R.id.nextButton).performClick();
            theLight(setup);
            AppStart.close(setup);
            apply(AppStart.open(CloudKeyConfigurationActivity.class, AppStart.nextScreen(setup)).get());

            assertEquals(Collections.singleton(mController.light.id), mCloudKey.getAdopted());
            assertEquals(Arrays.asList(true, "bob", ""), Arrays.asList(mCloudKey.getSetup().getBoolean("ssoLoginEnabled"),
                    mCloudKey.getSetup().getString("ssoUsername"), mCloudKey.getSetup().getString("localUsername")));
            assertEquals(Collections.singletonList("bob"), mController.getLogInUsernames());
        } finally {
            sso.stop();
        }
    }

    /**
     * A wrong password: the Cloud Key refuses the log-in, and the app asks for its user name and password; with the
     * right ones it connects.
     **/
    @Test(timeout = 90000)
    public void wrongPasswordIsRefusedAndAskedFor() throws Exception {
        mCloudKey.setLogIn("ubnt", "Key-pass-9");
        CloudKeyProcessorActivity processor = processor();
        String title = processor.getString(R.string.cloud_key_processor_dialog_username_password_input_title);
        assertTrue("the log-in is not asked for", AppStart.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()), 30000));
        String error = processor.getString(R.string.cloud_key_processor_connection_error);
        assertTrue(AppStart.until(() -> error.equals(text(processor, R.id.connectionStatusTextView)), 10000));
        assertEquals(Collections.singletonList("POST /api/v1/login"), mCloudKey.getRequests());

        AlertDialog logIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) logIn.findViewById(R.id.usernameTextView)).setText("ubnt");
        ((EditText) logIn.findViewById(R.id.passwordTextView)).setText("Key-pass-9");
        logIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the app does not go on to the setup", AppStart.until(processor::isFinishing, 30000));
        assertEquals(CloudKeySetupActivity.class.getName(), AppStart.nextScreen(processor).getComponent().getClassName());
    }
}
