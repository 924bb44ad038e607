package com.alvavia.unifi.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.lan.LanDevice;
import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Jobs 2 and 5 of the LAN: the app started from its launcher finds the simulated devices by UDP discovery, connects to
 * each one's own MQTT broker and lists them as connected; the power button of a row switches the device itself; a device
 * that stops answering is shown as disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public class LanDevicesListTest {
    private static final long DEADLINE_MS = 20000;

    private LanStandIn mLan;
    private ActivityController<? extends Activity> mController;

    @Before
    public void startLan() throws Exception {
        mLan = new LanStandIn().start();
    }

    @After
    public void stopLan() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        if (mLan != null) {
            mLan.stop();
        }
    }

    /** The rows the list shows: name -> the row's view. */
    private static Map<String, View> rows(ListView list) {
        Map<String, View> rows = new HashMap<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) return rows;
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = list.getChildAt(i - list.getFirstVisiblePosition());
            View row = child != null ? child : adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.nameTextView);
            if (name != null) rows.put(name.getText().toString(), row);
        }
        return rows;
    }

    private static boolean connected(View row) {
        return row.findViewById(R.id.backgroundLinearLayout).isEnabled();
    }

    private ListView startAppAndWaitForDevices() throws Exception {
        AppStart.bindMainService();
        mController = AppStart.launch();
        Activity activity = mController.get();
        ListView list = activity.findViewById(R.id.frameLayout).findViewById(R.id.listView);

        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Map<String, View> rows = rows(list);
            boolean all = true;
            for (LanDevice device : mLan.getDevices()) {
                View row = rows.get(device.getHostname());
                all &= row != null && connected(row);
            }
            if (all) break;
            Thread.sleep(100);
        }
        return list;
    }

    @Test(timeout = 60000)
    public void listShowsTheDiscoveredDevicesAsConnected() throws Exception {
        ListView list = startAppAndWaitForDevices();

        Map<String, View> rows = rows(list);
        for (LanDevice device : mLan.getDevices()) {
            View row = rows.get(device.getHostname());
            assertTrue(device.getHostname() + " not in the list " + rows.keySet(), row != null);
            assertTrue(device.getHostname() + " not shown as connected", connected(row));
        }
        assertEquals(View.VISIBLE, rows.get(mLan.light.getHostname()).findViewById(R.id.powerImageButton).getVisibility());
    }

    private static int powerImage(View row) {
        ImageButton power = row.findViewById(R.id.powerImageButton);
        return shadowOf(power.getDrawable()).getCreatedFromResId();
    }

    @Test(timeout = 60000)
    public void listShowsALightThatIsOnAsOnAndItsButtonSwitchesItOff() throws Exception {
        mLan.light.setOutput(true);
        ListView list = startAppAndWaitForDevices();

        long deadline = System.currentTimeMillis() + 10000;
        while (powerImage(rows(list).get(mLan.light.getHostname())) != R.drawable.btn_pwr_on
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("the light's power button does not show it on",
                R.drawable.btn_pwr_on, powerImage(rows(list).get(mLan.light.getHostname())));
        assertEquals(R.drawable.btn_pwr_off, powerImage(rows(list).get(mLan.dimmer.getHostname())));

        rows(list).get(mLan.light.getHostname()).findViewById(R.id.powerImageButton).performClick();
        deadline = System.currentTimeMillis() + 10000;
        while (mLan.light.getOutput() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertFalse("the light is still on", mLan.light.getOutput());
    }

    @Test(timeout = 60000)
    public void aDeviceThatStopsAnsweringIsShownDisconnected() throws Exception {
        ListView list = startAppAndWaitForDevices();
        assertTrue("dimmer not listed as connected", connected(rows(list).get(mLan.dimmer.getHostname())));

        mLan.dimmer.stop();

        long deadline = System.currentTimeMillis() + 15000;
        while (connected(rows(list).get(mLan.dimmer.getHostname())) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View dimmer = rows(list).get(mLan.dimmer.getHostname());
        assertFalse("the stopped dimmer is still shown as connected", connected(dimmer));
        assertEquals(View.GONE, dimmer.findViewById(R.id.powerImageButton).getVisibility());
        assertTrue("the light went with it", connected(rows(list).get(mLan.light.getHostname())));
    }

    @Test(timeout = 60000)
    public void powerButtonsSwitchTheLightAndTheDimmerThemselves() throws Exception {
        ListView list = startAppAndWaitForDevices();
        assertFalse(mLan.light.getOutput());

        View row = rows(list).get(mLan.light.getHostname());
        assertTrue("light not listed as connected", row != null && connected(row));
        row.findViewById(R.id.powerImageButton).performClick();

        long deadline = System.currentTimeMillis() + 10000;
        while (!mLan.light.getOutput() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("the light is still off", mLan.light.getOutput());
        assertFalse("the dimmer was switched too", mLan.dimmer.getOutput());

        row = rows(list).get(mLan.light.getHostname());
        row.findViewById(R.id.powerImageButton).performClick();
        deadline = System.currentTimeMillis() + 10000;
        while (mLan.light.getOutput() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertFalse("the light is still on", mLan.light.getOutput());

        rows(list).get(mLan.dimmer.getHostname()).findViewById(R.id.powerImageButton).performClick();
        deadline = System.currentTimeMillis() + 10000;
        while (!mLan.dimmer.getOutput() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("the dimmer is still off", mLan.dimmer.getOutput());
        assertFalse("the light was switched with it", mLan.light.getOutput());
    }
}
