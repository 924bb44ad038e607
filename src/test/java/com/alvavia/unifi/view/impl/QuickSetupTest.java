package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.TextureView;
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
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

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
        DeviceGroup group = mService.getDeviceManager().getGroup(name);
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
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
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

        // Android's part: the preview's surface becomes available once the camera (opened on its own thread) is sized
        BarcodeView barcodeView = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcodeView)).getBarcodeView();
        waitFor(() -> ReflectionHelpers.getField(barcodeView, "previewSize") != null);
        TextureView textureView = ReflectionHelpers.getField(barcodeView, "textureView");
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surfaceTexture);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, textureView.getWidth(), textureView.getHeight());
        waitFor(barcodeView::isPreviewActive);

        // the camera sees the label of a light: its MAC, its model name, one more line
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(barcodeView, "cameraInstance"), "cameraManager"), "camera");
        byte[] frame = drawPreviewFrame("F09FC2A1B2C3\nULED-AT-A1B2C3\nSN0001", camera.getParameters().getPreviewSize());
        TextView result = (TextView) scanner.findViewById(R.id.resultTextView);
        waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            idleWorker();
            return "ULED-AT-A1B2C3".equals(result.getText().toString());
        });

        assertTrue(((CheckBox) scanner.findViewById(R.id.selectedCheckBox)).isChecked());
        assertEquals("Lights: 1", ((TextView) scanner.findViewById(R.id.lightCountTextView)).getText().toString());

        scanner.findViewById(R.id.doneButton).performClick();
        idleWorker();
        assertTrue(scanner.isFinishing());
        assertEquals(1, kitchen.getDevices().size());
        assertEquals("F0:9F:C2:A1:B2:C3", kitchen.getDevices().get(0).getMacAddress());
    }

    /** Polls the condition for up to 5 s, letting the main looper run between tries (the camera has its own thread). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /** A camera preview frame (NV21) showing the QR code drawn by zxing's writer, 3 pixels a module, in its middle. */
    private static byte[] drawPreviewFrame(String text, Camera.Size size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int side = matrix.getWidth() * 3;
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean inside = x >= left && y >= top && x < left + side && y < top + side;
                frame[y * size.width + x] = (byte) (inside && matrix.get((x - left) / 3, (y - top) / 3) ? 0 : 255);
            }
        }
        return frame;
    }
}
