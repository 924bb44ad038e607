/*
 * Opens the About screen through the device list's drawer and checks the version text. It also
 * checks that turning the sync switch off stores false under sync_from_controller in
 * ConfigurationSharedPreferences, and that the feedback button offers the app's log as the text of
 * an ACTION_SEND wrapped in a chooser. The main service is bound before launch and stopped after
 * the test. Loopers are advanced by hand, so delayed and posted work runs only when the test
 * drains them.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Switch;
import android.widget.TextView;

import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.service.MainService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 43: the About screen, opened from the drawer of the device list. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void stopApp() {
        AppStart.stopMainService();
    }

    @Test
    public void aboutShowsVersionSavesSyncSwitchAndSendsLogAsFeedback() throws Exception {
        MainService service = AppStart.bindMainService();
        Activity devices = AppStart.launch().get();
        // Advancing the main looper's clock by six seconds lets delayed start-up tasks run before
        // the drawer is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        NavigationView navigation = (NavigationView) devices.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        // Under Robolectric the menu action only records the intent it starts, so the test builds
        // AboutActivity from that intent itself.
        Intent next = shadowOf(devices).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3.9.8(50)", ((TextView) about.findViewById(R.id.version)).getText().toString());

        Switch sync = (Switch) about.findViewById(R.id.syncFromControllerSwitcher);
        assertTrue(sync.isChecked());
        sync.performClick();
        // The default of true means a missing key also fails this check, so only a stored false
        // passes.
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("sync_from_controller", true));

        about.findViewById(R.id.feedback).performClick();
        // The feedback work is posted to the service's worker looper, which is drained before the
        // main looper, so the chooser has been started when it is read.
        shadowOf(service.getWorkerThreadHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text must contain a line the devices presenter logged during this launch, which ties
        // the sent log to this run.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("D/DevicesPresenter: reloadDevices()"));
    }
}
