package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.alvavia.stubs.store.StorePage;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 45: each time the user comes back to the device list, the app reads its store page; a newer "Current Version"
 * there shows the new-version dialog, the app's own version shows none.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * The store page starts at "3.9.8", and the first check must show no dialog for it.
     */
    private final StorePage mStore = new StorePage("3.9.8");
    private ActivityController<? extends Activity> mController;

    @After
    public void stop() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        AppStart.stopMainService();
        mStore.stop();
    }

    private long newVersionDialogs() {
        String message = mController.get().getString(R.string.devices_dialog_new_version_available_message);
        // This counts every dialog shown since the start that carries the new-version message, so
        // a dialog from an earlier check still counts.
        return ShadowDialog.getShownDialogs().stream().filter((Dialog dialog) -> dialog instanceof AlertDialog
                && message.contentEquals(shadowOf((AlertDialog) dialog).getMessage())).count();
    }

    @Test(timeout = 90000)
    public void aNewerVersionOnTheStorePageShowsTheDialogAndTheSameVersionNone() throws Exception {
        mStore.start();
        AppStart.bindMainService();
        mController = AppStart.launch();
        // the list's presenter gets MainService, then the user leaves the list and comes back
        shadowOf(Looper.getMainLooper()).idle();

        // The pause and resume stand for leaving the device list and coming back; each return
        // reads the store page once.
        mController.pause().resume();
        assertTrue("the store page is not read", AppStart.until(() -> mStore.getReads() == 1, 30000));

        // "3.10.0" is newer only when compared part by part (10 > 9). As plain strings it sorts
        // before "3.9.8".
        mStore.setCurrentVersion("3.10.0");
        mController.pause().resume();
        assertTrue("no new-version dialog", AppStart.until(() -> newVersionDialogs() > 0, 30000));
        // the first check's answer came before this one: had it shown a dialog, there would be two
        assertEquals("the same version showed the dialog too", 1, newVersionDialogs());
    }
}
