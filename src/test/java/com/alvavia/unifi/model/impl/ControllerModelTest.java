/*
 * Checks that ControllerModel writes a controller so that neither its password nor its access
 * token appears as plain text in any column of the controller table, and that reading the list
 * back through a listener returns both in plain text. A single Handler on the main looper serves
 * as every thread handler of the service, so any work the model posts to them waits on the main
 * looper. The test drains that looper with idle() after each call before checking. The order
 * matters: add, idle, inspect the database directly, register the listener, request the list,
 * idle, assert.
 */
package com.alvavia.unifi.model.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.alvavia.unifi.model.listener.IControllerModelListener;
import com.alvavia.unifi.model.utility.ModelController;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.service.IMainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A controller the app saves keeps its password and access token encrypted in the database,
 * and reads back with them in plain text.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerModelTest {

    @Test
    public void savedControllerReadsBackDecryptedAndIsStoredEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        // One handler is shared by all six getters, so storage and worker tasks run on the test
        // thread in the order they were posted.
        final Handler handler = new Handler(Looper.getMainLooper());
        IMainService mainService = new IMainService() {
            @Override public Handler getWorkerThreadHandler() { return handler; }
            @Override public Handler getStorageThreadHandler() { return handler; }
            @Override public Handler getScanThreadHandler() { return handler; }
            @Override public Handler getConnectionReceiverHandler() { return handler; }
            @Override public Handler getConnectionSenderHandler() { return handler; }
            @Override public Handler getDiscoverThreadHandler() { return handler; }
        };
        // The test expects the model to write to the ControllerStorage database of this same
        // context, which it opens read-only below.
        ControllerModel model = new ControllerModel(context, mainService);

        // "controller-1" comes back later as the id, and "s3cret-password" is the plain text
        // searched for in every column.
        Controller controller = new Controller("controller-1", "192.168.1.20", "Office", Controller.DEFAULT_PORT,
                "admin", "s3cret-password", context, null, null, null, null, null, mainService);
        controller.setAccessToken("access-token-123");
        controller.setExpiredTime(1700000000L);
        model.addController(controller);
        // Without this idle the queued insert may not have run yet, and the count below would be
        // 0.
        shadowOf(Looper.getMainLooper()).idle();

        // What the database holds is not the plain text
        SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("ControllerStorage").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Selecting every column makes a plain copy in any column fail, not only in the password
        // or token columns.
        Cursor cursor = database.rawQuery("SELECT * FROM controller", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Null columns are skipped, and contains() fails a column that holds the secret even
            // as part of a longer value.
            String value = cursor.isNull(i) ? null : cursor.getString(i);
            if (value != null) {
                assertFalse(value.contains("s3cret-password"));
                assertFalse(value.contains("access-token-123"));
            }
        }
        cursor.close();
        database.close();

        // The app reads it back decrypted
        final List<ModelController> read = new ArrayList<>();
        // The listener is registered before getControllerList(), so a result delivered during the
        // idle below is not missed.
        model.addControllerModelListener(new IControllerModelListener() {
            @Override
            public void onModelControllerGotten(List<ModelController> modelControllerList) {
                read.addAll(modelControllerList);
            }
        });
        model.getControllerList();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, read.size());
        ModelController modelController = read.get(0);
        assertNotNull(modelController);
        assertEquals("controller-1", modelController.getId());
        assertEquals("admin", modelController.getUsername());
        assertEquals("s3cret-password", modelController.getPassword());
        assertEquals("access-token-123", modelController.getAccessToken());
        // The expiry time must come back unchanged, as a number.
        assertEquals(1700000000L, modelController.getExpiredTime());
    }
}
