package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.model.storage.DatabaseStorage;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.view.interfaces.IQRCodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Jobs 28 and 29: the QR-code quick setup and the QR-code scanner that fills a group. */
@RunWith(RobolectricTestRunner.class)
public class QuickSetupTest {

    private MainService mService;

    /** Each test is a new start of the app: its database singleton must not hold the previous test's file. */
    @Before
    public void forgetPreviousDatabase() {
        ReflectionHelpers.setStaticField(DatabaseStorage.class, "instance", null);
    }

    private Activity launchAndIdle() throws Exception {
        mService = AppStart.bindMainService();
        Activity devices = AppStart.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return devices;
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void idleWorker() {
        shadowOf(mService.getWorkerThreadHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickSetupStepsCreateGroupAndOpenScannerOnIt() throws Exception {
        Activity devices = launchAndIdle();
        ((NavigationView) devices.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        AboutActivity about = next(devices, AboutActivity.class);

        about.findViewById(R.id.quickSetup).performClick();
        QRCodeLogGeneratorActivity generator = next(about, QRCodeLogGeneratorActivity.class);
        generator.findViewById(R.id.nextButton).performClick();
        QRCodeLogInstallerActivity installer = next(generator, QRCodeLogInstallerActivity.class);
        installer.findViewById(R.id.nextButton).performClick();
        QRCodePurposeDescriptorActivity descriptor = next(installer, QRCodePurposeDescriptorActivity.class);
        descriptor.findViewById(R.id.nextButton).performClick();
        assertTrue(descriptor.isFinishing());
        Intent scannerIntent = shadowOf(descriptor).peekNextStartedActivity();
        QRCodeScannerActivity scanner = next(descriptor, QRCodeScannerActivity.class);
        idleWorker();

        String name = scannerIntent.getStringExtra("group_name");
        assertTrue(name.matches("Group-\\d{4}"));
        DeviceGroup group = (DeviceGroup) mService.getDeviceManager().getGroup(name);
        assertTrue(group.getDevices().isEmpty());
        assertEquals(name, ((EditText) scanner.findViewById(R.id.nameEditText)).getText().toString());
        assertTrue(scanner.findViewById(R.id.nameEditText).isEnabled());
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("DatabaseStorage").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = database.rawQuery("SELECT showing_name FROM device_group WHERE name = ?", new String[]{name});
        assertTrue(cursor.moveToFirst());
        assertEquals(name, cursor.getString(0));
        cursor.close();
        database.close();
    }

    @Test
    public void scannedLightCodeIsShownAndSavedIntoTheGroup() throws Exception {
        launchAndIdle();
        DeviceManager deviceManager = mService.getDeviceManager();
        DeviceGroup kitchen = deviceManager.createGroup(deviceManager.createGroupId(), "Kitchen", new ArrayList<String>(), true);
        idleWorker();

        // the Intent as GroupEditorActivity's scanner entry builds it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeScannerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("group_name", kitchen.getName());
        bundle.putIntegerArrayList("product_list", new ArrayList<>(Collections.singletonList(Device.Product.Light.value())));
        bundle.putInt("mode", IQRCodeScannerView.Mode.Generic.value());
        intent.putExtras(bundle);
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, intent).setup().get();
        idleWorker();
        assertEquals("Kitchen", ((EditText) scanner.findViewById(R.id.nameEditText)).getText().toString());

        // the label of a light: its MAC, its model name, one more line
        Result decoded = drawAndDecode("F09FC2A1B2C3\nULED-AT-A1B2C3\nSN0001");
        DecoratedBarcodeView barcodeView = (DecoratedBarcodeView) scanner.findViewById(R.id.barcodeView);
        BarcodeCallback callback = ReflectionHelpers.getField(barcodeView.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(decoded, null));
        idleWorker();

        assertEquals("ULED-AT-A1B2C3", ((TextView) scanner.findViewById(R.id.resultTextView)).getText().toString());
        assertTrue(((CheckBox) scanner.findViewById(R.id.selectedCheckBox)).isChecked());
        assertEquals("Lights: 1", ((TextView) scanner.findViewById(R.id.lightCountTextView)).getText().toString());

        scanner.findViewById(R.id.doneButton).performClick();
        idleWorker();
        assertTrue(scanner.isFinishing());
        assertEquals(1, kitchen.getDevices().size());
        assertEquals("F0:9F:C2:A1:B2:C3", kitchen.getDevices().get(0).getMacAddress());
    }

    /** Draws the QR code with zxing's writer, 4 pixels a module, and reads it back as the scanner's decoder would. */
    private static Result drawAndDecode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int size = matrix.getWidth() * 4;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x / 4, y / 4) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
    }
}
