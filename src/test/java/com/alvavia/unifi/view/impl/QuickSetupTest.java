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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Jobs 28 to 31: the QR-code quick setup, the QR-code scanner that fills a group, the quick setup of lights and dimmers
 * by list, and the review of the scanned selection; the last two with the LAN stand-in's devices.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickSetupTest {
    private static final long DEADLINE_MS = 20000;

    /**
     * Set by launchAndIdle. The camera and review tests read the device manager through it.
     */
    private MainService mService;
    private LanStandIn mLan;
    /** The app's screens, the top one first, as Android stacks them. **/
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    @After
    public void stopApp() {
        // Popping from the top destroys each screen before the screen it covered, in the order
        // Android would.
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> top = mStack.pop();
            top.pause().stop().destroy();
        }
        AppStart.stopMainService();
        if (mLan != null) {
            mLan.stop();
        }
    }

    private Activity launchAndIdle() throws Exception {
        // The service is bound before the app is launched, so mService is ready for the steps that
        // follow.
        mService = AppStart.bindMainService();
        mStack.push(AppStart.launch());
        // idleFor advances the main looper's clock by six seconds, so work the start screen posted
        // with a delay up to that long runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return mStack.peek().get();
    }

    /** Starts the LAN stand-in, then the app, and waits until its list shows the light and the dimmer connected. */
    private void launchOnLan() throws Exception {
        mLan = new LanStandIn().start();
        ListView list = launchAndIdle().findViewById(R.id.frameLayout).findViewById(R.id.listView);
        // AppStart.rows is indexed by the shown hostname. A device counts as connected when its
        // row's background layout is enabled, and both devices must reach that state within
        // DEADLINE_MS.
        assertTrue("the light and the dimmer are not listed as connected", AppStart.until(() -> {
            View light = AppStart.rows(list).get(mLan.light.getHostname());
            View dimmer = AppStart.rows(list).get(mLan.dimmer.getHostname());
            return light != null && light.findViewById(R.id.backgroundLinearLayout).isEnabled()
                    && dimmer != null && dimmer.findViewById(R.id.backgroundLinearLayout).isEnabled();
        }, DEADLINE_MS));
    }

    /** Opens the screen that the top screen started. */
    private <T extends Activity> T next(Class<T> expected) {
        // Robolectric removes the Intent from its queue here, so a second call sees only a later
        // start.
        Intent intent = shadowOf(mStack.peek().get()).getNextStartedActivity();
        // Comparing the component's class name fails the test at once if the top screen started a
        // different screen than the step expects.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    /** Opens a screen over the top one as Android does: the top one pauses and stops, the ones that finished go. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The screen below is paused before the new one is created and stopped only after it is
        // set up, which is Android's order when one activity covers another.
        ActivityController<? extends Activity> below = mStack.peek();
        below.pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        below.stop();
        // The loop walks a copy because removing from the deque while iterating it would throw
        // ConcurrentModificationException. Finished screens anywhere in the stack are destroyed,
        // such as the purpose descriptor, which finishes when it starts the scanner.
        for (ActivityController<? extends Activity> finished : new ArrayList<>(mStack)) {
            if (finished.get().isFinishing()) {
                finished.destroy();
                mStack.remove(finished);
            }
        }
        // The new screen is pushed only after the sweep, so it is never checked for finishing in
        // the same call.
        mStack.push(controller);
        // Runs what the new screen posted during setup before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Closes the top screens that finished, as Android does: the screen below comes back, and may finish in turn. */
    private void closeFinished() {
        // Each screen that comes back may finish in turn and is popped on the next pass. The loop
        // needs an unfinished screen somewhere below, since peek on an empty deque returns null.
        while (mStack.peek().get().isFinishing()) {
            mStack.pop().pause().stop().destroy();
            // restart then resume is the lifecycle path of a stopped activity that comes back to
            // the front.
            mStack.peek().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idleWorker() {
        // The worker looper runs first and the main looper after, so anything the worker's tasks
        // posted to the main thread runs within the same call.
        shadowOf(mService.getWorkerThreadHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The steps of the QR-code quick setup from the drawer's About screen up to the scanner of the group it creates. */
    private QRCodeScannerActivity quickSetupToScanner() {
        ((NavigationView) mStack.peek().get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // Each next checks which screen the click started and opens it over the stack. The chain
        // must follow the setup's real order: About, log generator, log installer, purpose
        // descriptor, scanner.
        next(AboutActivity.class).findViewById(R.id.quickSetup).performClick();
        next(QRCodeLogGeneratorActivity.class).findViewById(R.id.nextButton).performClick();
        next(QRCodeLogInstallerActivity.class).findViewById(R.id.nextButton).performClick();
        Activity descriptor = next(QRCodePurposeDescriptorActivity.class);
        descriptor.findViewById(R.id.nextButton).performClick();
        // The descriptor must finish as it starts the scanner, so the next open drops it and going
        // back skips it.
        assertTrue(descriptor.isFinishing());
        QRCodeScannerActivity scanner = next(QRCodeScannerActivity.class);
        // Runs the service's pending work, so callers see the group the steps made.
        idleWorker();
        return scanner;
    }

    @Test
    public void quickSetupStepsCreateGroupAndOpenScannerOnIt() throws Exception {
        launchAndIdle();
        QRCodeScannerActivity scanner = quickSetupToScanner();

        String name = scanner.getIntent().getStringExtra("group_name");
        // The generated name is "Group-" and four digits, for example Group-0427.
        assertTrue(name.matches("Group-\\d{4}"));
        DeviceGroup group = mService.getDeviceManager().getGroup(name);
        assertTrue(group.getDevices().isEmpty());
        assertEquals(name, ((EditText) scanner.findViewById(R.id.nameEditText)).getText().toString());
        assertTrue(scanner.findViewById(R.id.nameEditText).isEnabled());
        // Reads the app's SQLite file read-only to check that the new group is saved with a
        // showing_name equal to its name. Cursor and database are closed so the file is not left
        // open.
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
        // The camera has to be registered and allowed before the scanner opens, because the
        // scanner starts its preview when it is set up.
        allowCamera();
        launchAndIdle();
        DeviceManager deviceManager = mService.getDeviceManager();
        // Makes a fresh group named Kitchen with no devices. idleWorker then lets the service
        // finish its part before the scanner asks for the group.
        DeviceGroup kitchen = deviceManager.createGroup(deviceManager.createGroupId(), "Kitchen", new ArrayList<String>(), true);
        idleWorker();

        // the Intent as GroupEditorActivity's scanner entry builds it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeScannerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("group_name", kitchen.getName());
        // The product list holds only the light's product value, so the scanner is set for lights
        // in its generic mode.
        bundle.putIntegerArrayList("product_list", new ArrayList<>(Collections.singletonList(Device.Product.Light.value())));
        bundle.putInt("mode", IQRCodeScannerView.Mode.Generic.value());
        intent.putExtras(bundle);
        // Opened over the launch screen, as if from the group editor.
        QRCodeScannerActivity scanner = open(QRCodeScannerActivity.class, intent);
        idleWorker();
        assertEquals("Kitchen", ((EditText) scanner.findViewById(R.id.nameEditText)).getText().toString());

        // the camera sees the label of a light: its MAC, its model name, one more line
        Camera camera = startPreview(scanner);
        // The code's text has three lines: MAC, model name, serial. The scan counts as done once
        // the result view shows the model name.
        scan(scanner, camera, "F09FC2A1B2C3\nULED-AT-A1B2C3\nSN0001", "ULED-AT-A1B2C3");

        assertTrue(((CheckBox) scanner.findViewById(R.id.selectedCheckBox)).isChecked());
        assertEquals("Lights: 1", ((TextView) scanner.findViewById(R.id.lightCountTextView)).getText().toString());

        scanner.findViewById(R.id.doneButton).performClick();
        idleWorker();
        assertTrue(scanner.isFinishing());
        // Done adds the scanned light to the group, with its MAC stored in colon form:
        // F09FC2A1B2C3 becomes F0:9F:C2:A1:B2:C3.
        assertEquals(1, kitchen.getDevices().size());
        assertEquals("F0:9F:C2:A1:B2:C3", kitchen.getDevices().get(0).getMacAddress());
    }

    /** What a list row shows: its name (a device's row) or its text (a header's row). */
    private static String shown(View row) {
        TextView name = row.findViewById(R.id.nameTextView);
        // Device rows have a nameTextView and header rows do not, so those use their content view.
        // A row with neither makes getText throw a NullPointerException.
        return (name != null ? name : (TextView) row.findViewById(R.id.content)).getText().toString();
    }

    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        // A null adapter yields an empty list. getView with no view to reuse builds a fresh row,
        // so the result matches the adapter's current data whatever the ListView has laid out.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(shown(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The list's row that shows the name, as the list's adapter makes it now. */
    private static View row(ListView list, String name) {
        // The first row whose shown text matches wins. fail throws, so the return after it is
        // never reached.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(shown(row))) {
                return row;
            }
        }
        fail(name + " not in the list " + shown(list));
        return null;
    }

    /** Clicks the list's row that shows the name, as a finger on it does. */
    private static void clickRow(ListView list, String name) {
        // The position comes from the adapter's order, and performItemClick gets that position and
        // the adapter's id for it, just as a tap on that row would.
        List<String> rows = shown(list);
        int i = rows.indexOf(name);
        assertTrue(name + " not in the list " + rows, i >= 0);
        list.performItemClick(row(list, name), i, list.getAdapter().getItemId(i));
    }

    @Test(timeout = 90000)
    public void quickSetupByListAssignsTheLightToTheGroupAndLinksTheDimmerToIt() throws Exception {
        launchOnLan();
        // the QR-code quick setup makes the room's group; done with nothing scanned, its steps close and keep it
        QRCodeScannerActivity scanner = quickSetupToScanner();
        String group = scanner.getIntent().getStringExtra("group_name");
        // Done with nothing scanned finishes the scanner. closeFinished unwinds the finished steps
        // down to About, and the group they made stays.
        scanner.findViewById(R.id.doneButton).performClick();
        closeFinished();
        assertEquals(AboutActivity.class, mStack.peek().get().getClass());

        // nothing in the app starts the assigner of lights: the Intent its own menu builds, without "product"
        DevicesAssignerActivity lights = open(DevicesAssignerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DevicesAssignerActivity.class));
        ListView lightList = (ListView) lights.findViewById(R.id.listView);
        String light = mLan.light.getHostname();
        assertTrue(light + " is not offered", AppStart.until(() -> shown(lightList).contains(light), DEADLINE_MS));
        // A light in no group shows this text before it is assigned.
        assertEquals("Not assigned to a group", ((TextView) row(lightList, light).findViewById(R.id.contentTextView)).getText().toString());

        clickRow(lightList, light);
        GroupsQuickSetupActivity groups = next(GroupsQuickSetupActivity.class);
        ListView groupList = (ListView) groups.findViewById(R.id.listView);
        assertTrue(group + " is not offered", AppStart.until(() -> shown(groupList).contains(group), DEADLINE_MS));
        // Ticking the group's box assigns the light. After going back, closeFinished returns to
        // the assigner, whose row must now show the group's name.
        row(groupList, group).findViewById(R.id.powerCheckBox).performClick();
        groups.onBackPressed();
        closeFinished();
        assertEquals("the light's groups", group, ((TextView) row(lightList, light).findViewById(R.id.contentTextView)).getText().toString());

        // This menu item starts a second DevicesAssignerActivity, and the test expects the dimmer
        // in that one's list.
        shadowOf(lights).clickMenuItem(R.id.menu_lights_assigner);
        DevicesAssignerActivity dimmers = next(DevicesAssignerActivity.class);
        ListView dimmerList = (ListView) dimmers.findViewById(R.id.listView);
        String dimmer = mLan.dimmer.getHostname();
        assertTrue(dimmer + " is not offered", AppStart.until(() -> shown(dimmerList).contains(dimmer), DEADLINE_MS));

        clickRow(dimmerList, dimmer);
        DimmerQuickSetupActivity dimmerSetup = next(DimmerQuickSetupActivity.class);
        ListView dimmerGroups = (ListView) dimmerSetup.findViewById(R.id.listView);
        assertTrue(group + " is not offered", AppStart.until(() -> shown(dimmerGroups).contains(group), DEADLINE_MS));
        row(dimmerGroups, group).findViewById(R.id.powerCheckBox).performClick();
        // The count comes from the ticked group, which holds the one light.
        assertEquals("1 lights", ((TextView) dimmerSetup.findViewById(R.id.numberTextView)).getText().toString());
        assertTrue(mLan.dimmer.getLinkedDevices().isEmpty());

        // leaving the dimmer's setup links it to the group's lights
        assertTrue(AppStart.settled(mLan.dimmer));
        assertTrue(AppStart.settled(mLan.light));
        dimmerSetup.onBackPressed();
        closeFinished();
        assertTrue("the dimmer links no light", AppStart.until(() -> mLan.dimmer.getLinkedDevices().size() == 1, 10000));
        // The linked MAC is compared with colons removed. F09FC2000011 is the same MAC the review
        // test scans as the light.
        assertEquals("the dimmer's lights " + mLan.dimmer.getLinkedDevices(), "F09FC2000011", mLan.dimmer.getLinkedDevices().get(0).replace(":", ""));
        assertTrue("the light's dimmer groups " + mLan.light.getGroups(),
                AppStart.until(() -> mLan.light.getGroups().containsKey(mLan.dimmer.getGroupId()), 10000));
        assertEquals("Assigned", ((TextView) row(dimmerList, dimmer).findViewById(R.id.contentTextView)).getText().toString());

        // done: both assigners close
        shadowOf(dimmers).clickMenuItem(R.id.menu_devices_assigner_dimmer);
        closeFinished();
        assertEquals(AboutActivity.class, mStack.peek().get().getClass());
    }

    /** A phone of today's height: the scanner's buttons of the quick setup leave the camera's view room for a code. */
    @Config(qualifiers = "h780dp")
    @Test(timeout = 90000)
    public void reviewShowsTheScannedDevicesAndKeepsWhatTheUserLeaves() throws Exception {
        // The camera is allowed before the app starts so the scanner reached through the quick
        // setup can open it.
        allowCamera();
        launchOnLan();
        QRCodeScannerActivity scanner = quickSetupToScanner();
        String group = scanner.getIntent().getStringExtra("group_name");
        Camera camera = startPreview(scanner);
        CheckBox selected = (CheckBox) scanner.findViewById(R.id.selectedCheckBox);
        scan(scanner, camera, "F09FC2000011\nULED-AT\nSN0011", mLan.light.getHostname());
        // The selection box is enabled only when the scanned device is connected.
        assertTrue("the light is not shown connected", selected.isEnabled());
        selected.performClick();
        scan(scanner, camera, "F09FC2000012\nUDIM-AT\nSN0012", mLan.dimmer.getHostname());
        selected.performClick();
        // The counts track the scanned selection by product: one dimmer after the second code.
        assertEquals("Dimmers: 1", ((TextView) scanner.findViewById(R.id.dimmerCountTextView)).getText().toString());

        scanner.findViewById(R.id.reviewButton).performClick();
        QuickSetupCheckerActivity review = next(QuickSetupCheckerActivity.class);
        ListView list = (ListView) review.findViewById(R.id.listView);
        // The review groups devices under count headers, dimmers first: each header such as "1
        // dimmers" is followed by that product's hostnames.
        List<String> expected = Arrays.asList("1 dimmers", mLan.dimmer.getHostname(), "1 lights", mLan.light.getHostname());
        // The wait's result is ignored. The assertEquals after it reports both lists if the review
        // never matched.
        AppStart.until(() -> shown(list).equals(expected), DEADLINE_MS);
        assertEquals(expected, shown(list));

        // the user takes the dimmer out and goes back: the review keeps the light in the group, and no dimmer
        row(list, mLan.dimmer.getHostname()).findViewById(R.id.powerImageButton).performClick();
        // The row is fetched again because row builds a fresh view from the adapter, and only a
        // new view shows the state after the click.
        ImageButton removed = row(list, mLan.dimmer.getHostname()).findViewById(R.id.powerImageButton);
        assertEquals(R.drawable.btn_removed, shadowOf(removed.getDrawable()).getCreatedFromResId());
        review.onBackPressed();
        closeFinished();

        // Going back from the review must land on the same scanner instance, with the removed
        // dimmer gone from its counts and from the device manager's quick setup dimmers.
        assertEquals(scanner, mStack.peek().get());
        assertEquals("Lights: 1", ((TextView) scanner.findViewById(R.id.lightCountTextView)).getText().toString());
        assertEquals("Dimmers: 0", ((TextView) scanner.findViewById(R.id.dimmerCountTextView)).getText().toString());
        DeviceManager deviceManager = mService.getDeviceManager();
        assertTrue(deviceManager.getQuickSetupDimmers().isEmpty());
        List<Device> lights = deviceManager.getGroup(group).getDevices();
        assertEquals(1, lights.size());
        assertEquals(mLan.light.getHostname(), lights.get(0).getShowingName());
    }

    private static void allowCamera() {
        // Registers camera 0 as back-facing with Robolectric's camera shadow and grants the camera
        // permission, so the scanner finds and may open a camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Android's part: the preview's surface becomes available once the camera (opened on its own thread) is sized. */
    private static Camera startPreview(QRCodeScannerActivity scanner) throws Exception {
        // previewSize, textureView, cameraInstance, cameraManager and camera are private fields of
        // the barcode library read by reflection, so a rename in the library breaks these lines.
        BarcodeView barcodeView = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcodeView)).getBarcodeView();
        // The preview size is set once the camera has opened and been sized on the camera's
        // thread, and only then can the surface be handed over.
        waitFor(() -> ReflectionHelpers.getField(barcodeView, "previewSize") != null);
        TextureView textureView = ReflectionHelpers.getField(barcodeView, "textureView");
        // Robolectric's TextureView makes no surface of its own, so a SurfaceTexture is set and
        // the listener is called by hand with the view's current size.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surfaceTexture);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, textureView.getWidth(), textureView.getHeight());
        waitFor(barcodeView::isPreviewActive);
        // The camera is reached through cameraInstance, then cameraManager, then camera, so the
        // test can push frames to its preview callback.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(barcodeView, "cameraInstance"), "cameraManager"), "camera");
    }

    /** Shows the camera a device's QR code until the scanner shows the device's name. */
    private void scan(QRCodeScannerActivity scanner, Camera camera, String code, String name) throws Exception {
        // The frame is drawn once at the camera's preview size and reused for every try.
        byte[] frame = drawPreviewFrame(code, camera.getParameters().getPreviewSize());
        TextView result = (TextView) scanner.findViewById(R.id.resultTextView);
        // Each try hands the frame to the preview callback, runs the service's and the main
        // looper's work, then checks the result text. Decoding runs off the test's thread, so
        // several frames may be needed.
        waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            idleWorker();
            return name.equals(result.getText().toString());
        });
    }

    /** Polls the condition for up to 5 s, letting the main looper run between tries (the camera has its own thread). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 50 tries with a 100 ms sleep between them give about 5 s before fail.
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
        // Sizes of 0 let the writer return its smallest matrix for the text, one cell a module,
        // with its quiet zone around it.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        // Each module becomes a 3×3 block of pixels. A 33-cell matrix gives side 99, and on a
        // 640×480 preview left = (640 − 99) / 2 = 270 and top = (480 − 99) / 2 = 190.
        int side = matrix.getWidth() * 3;
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        // NV21 is width × height luma bytes followed by half as many interleaved chroma bytes, so
        // 640×480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame has no color. The loop below overwrites every luma
        // byte.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean inside = x >= left && y >= top && x < left + side && y < top + side;
                // A dark module sets luma 0. Everything else, inside or outside the code, is 255,
                // which is white.
                frame[y * size.width + x] = (byte) (inside && matrix.get((x - left) / 3, (y - top) / 3) ? 0 : 255);
            }
        }
        return frame;
    }
}
