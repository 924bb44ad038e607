package com.alvavia.unifi.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.discovery.net.lib.DeviceDiscoveryLibrary;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.channels.Selector;
import java.util.Collections;
import java.util.Map;

/**
 * Jobs 2, 4 and 5 of the LAN: the app started from its launcher finds the simulated devices by UDP discovery, connects to
 * each one's own MQTT broker and lists them as connected; the filter shows one product; the power button of a row
 * switches the device itself. The list holds the connected devices only: a device that stops answering leaves it, and
 * comes back once it answers again.
 */
@RunWith(RobolectricTestRunner.class)
public class LanDevicesListTest {
    /**
     * Upper bound for discovering and connecting to all devices; it is reused for the filter
     * restored after a relaunch and for a stopped device leaving the list.
     */
    private static final long DEADLINE_MS = 20000;

    private LanStandIn mLan;
    private ActivityController<? extends Activity> mController;

    @Before
    public void startLan() throws Exception {
        mLan = new LanStandIn().start();
    }

    @After
    public void stopLan() {
        // Null when the test has already destroyed the activity itself, as the selector check
        // does.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        AppStart.stopMainService();
        if (mLan != null) {
            mLan.stop();
        }
    }

    private static boolean connected(View row) {
        // An enabled background is what marks a row as connected, so a device must both have a row
        // and pass this check.
        return row.findViewById(R.id.backgroundLinearLayout).isEnabled();
    }

    private ListView startAppAndWaitForDevices() throws Exception {
        mController = AppStart.startPastSplash();
        Activity activity = mController.get();
        ListView list = activity.findViewById(R.id.frameLayout).findViewById(R.id.listView);

        // The rows are fetched again on each poll, so rows added since the last poll are seen. The
        // result of until is not checked here, so a timeout surfaces in the caller's own
        // assertions.
        AppStart.until(() -> {
            Map<String, View> rows = AppStart.rows(list);
            for (LanDevice device : mLan.getDevices()) {
                View row = rows.get(device.getHostname());
                if (row == null || !connected(row)) {
                    return false;
                }
            }
            return true;
        }, DEADLINE_MS);
        return list;
    }

    @Test(timeout = 60000)
    public void listShowsTheDiscoveredDevicesAsConnected() throws Exception {
        ListView list = startAppAndWaitForDevices();

        Map<String, View> rows = AppStart.rows(list);
        for (LanDevice device : mLan.getDevices()) {
            View row = rows.get(device.getHostname());
            assertTrue(device.getHostname() + " not in the list " + rows.keySet(), row != null);
            assertTrue(device.getHostname() + " not shown as connected", connected(row));
        }
        // Only the light's power button is required to be visible.
        assertEquals(View.VISIBLE, rows.get(mLan.light.getHostname()).findViewById(R.id.powerImageButton).getVisibility());

        // the app's end stops the discovery and closes its sockets
        Selector selector = ReflectionHelpers.getField(DeviceDiscoveryLibrary.getQueryServers()[0], "selector");
        mController.pause().stop().destroy();
        mController = null;
        AppStart.stopMainService();
        // The activity's end and the main service's stop both come before this check, which polls
        // isOpen for up to 5 s.
        assertTrue("the discovery still listens", AppStart.until(() -> !selector.isOpen(), 5000));
    }

    private static int powerImage(View row) {
        ImageButton power = row.findViewById(R.id.powerImageButton);
        // Robolectric's shadow records which resource the drawable was built from, so the
        // comparison is between btn_pwr_on and btn_pwr_off ids, not pixels.
        return shadowOf(power.getDrawable()).getCreatedFromResId();
    }

    @Test(timeout = 60000)
    public void listShowsALightThatIsOnAsOnAndItsButtonSwitchesItOff() throws Exception {
        // The light is switched on before the app starts, so the on image can only come from the
        // state the app reads after connecting.
        mLan.light.setOutput(true);
        ListView list = startAppAndWaitForDevices();

        // Waits up to 10 s for the image, then asserts again so a timeout fails with a message.
        AppStart.until(() -> powerImage(AppStart.rows(list).get(mLan.light.getHostname())) == R.drawable.btn_pwr_on, 10000);
        assertEquals("the light's power button does not show it on",
                R.drawable.btn_pwr_on, powerImage(AppStart.rows(list).get(mLan.light.getHostname())));
        // The dimmer is never switched on in this test, so its button must show off.
        assertEquals(R.drawable.btn_pwr_off, powerImage(AppStart.rows(list).get(mLan.dimmer.getHostname())));

        assertTrue(AppStart.settled(mLan.light));
        AppStart.rows(list).get(mLan.light.getHostname()).findViewById(R.id.powerImageButton).performClick();
        AppStart.until(() -> !mLan.light.getOutput(), 10000);
        assertFalse("the light is still on", mLan.light.getOutput());
    }

    @Test(timeout = 60000)
    public void powerButtonsSwitchTheLightAndTheDimmerThemselves() throws Exception {
        ListView list = startAppAndWaitForDevices();
        // A fresh LanStandIn starts with the light off, so the first click must turn it on.
        assertFalse(mLan.light.getOutput());

        View row = AppStart.rows(list).get(mLan.light.getHostname());
        assertTrue("light not listed as connected", row != null && connected(row));
        // As before every click in these tests, settled must hold for that device before its
        // button is pressed.
        assertTrue(AppStart.settled(mLan.light));
        row.findViewById(R.id.powerImageButton).performClick();

        AppStart.until(() -> mLan.light.getOutput(), 10000);
        assertTrue("the light is still off", mLan.light.getOutput());
        assertFalse("the dimmer was switched too", mLan.dimmer.getOutput());

        // The row is looked up again, because the view found earlier need not still be in the list
        // after the update.
        row = AppStart.rows(list).get(mLan.light.getHostname());
        assertTrue(AppStart.settled(mLan.light));
        row.findViewById(R.id.powerImageButton).performClick();
        AppStart.until(() -> !mLan.light.getOutput(), 10000);
        assertFalse("the light is still on", mLan.light.getOutput());

        assertTrue(AppStart.settled(mLan.dimmer));
        AppStart.rows(list).get(mLan.dimmer.getHostname()).findViewById(R.id.powerImageButton).performClick();
        AppStart.until(() -> mLan.dimmer.getOutput(), 10000);
        assertTrue("the dimmer is still off", mLan.dimmer.getOutput());
        // The light was just switched off, so it staying off shows that the dimmer's button
        // reached only the dimmer.
        assertFalse("the light was switched with it", mLan.light.getOutput());
    }

    private String shownFilter() {
        return ((TextView) mController.get().findViewById(R.id.filter)).getText().toString();
    }

    @Test(timeout = 90000)
    public void filterShowsOnlyTheDimmersAndIsKeptOnTheNextStart() throws Exception {
        ListView list = startAppAndWaitForDevices();

        mController.get().findViewById(R.id.filterLinearLayout).performClick();
        assertTrue("the filter opens no dialog", AppStart.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView products = dialog.findViewById(R.id.listView);
        // A value of -1 means no dimmer product was offered. The loop does not stop at a match, so
        // the last product whose name starts with DIMMER is the one picked.
        int dimmers = -1;
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row view only to read its text.
            TextView name = products.getAdapter().getView(i, null, products).findViewById(R.id.textView);
            if (name.getText().toString().startsWith("DIMMER")) {
                dimmers = i;
            }
        }
        assertTrue("the filter offers no dimmers", dimmers >= 0);
        // The position also serves as the item id.
        products.performItemClick(null, dimmers, dimmers);

        // Only the dimmer matches the filter, so the list must shrink to one row within 5 s.
        AppStart.until(() -> AppStart.rows(list).size() == 1, 5000);
        assertEquals("the filtered list", Collections.singleton(mLan.dimmer.getHostname()), AppStart.rows(list).keySet());
        assertFalse("the filter dialog stays open", dialog.isShowing());

        // the next start of the device list keeps the filter
        mController.pause().stop().destroy();
        // Opens the list again without stopping the main service or the LAN, so only what the app
        // kept can restore the filter.
        mController = AppStart.launchPastSplash();
        ListView relaunched = mController.get().findViewById(R.id.frameLayout).findViewById(R.id.listView);
        // Waits until both the filter text and the single filtered row are back.
        AppStart.until(() -> shownFilter().startsWith("DIMMER") && AppStart.rows(relaunched).size() == 1, DEADLINE_MS);
        assertTrue("the filter shown after a new start: " + shownFilter(), shownFilter().startsWith("DIMMER"));
        assertEquals(Collections.singleton(mLan.dimmer.getHostname()), AppStart.rows(relaunched).keySet());
    }

    /** The dimmer stops answering and leaves the list; when it answers again, rediscovery reconnects it. */
    @Test(timeout = 90000)
    public void aDeviceThatStopsAnsweringLeavesTheListAndIsReconnectedWhenItAnswersAgain() throws Exception {
        ListView list = startAppAndWaitForDevices();
        String dimmer = mLan.dimmer.getHostname();
        assertTrue(listedConnected(list, dimmer));

        // Only the dimmer is stopped; the light keeps answering and must stay listed as connected.
        mLan.dimmer.stop();
        assertTrue("the stopped dimmer is still listed",
                AppStart.until(() -> !AppStart.rows(list).containsKey(dimmer), DEADLINE_MS));
        assertTrue("the light left the list with it", listedConnected(list, mLan.light.getHostname()));

        // The reconnect gets up to 45 s: 20000 ms to start, 20000 ms to leave and 45000 ms here
        // add up to 85000 ms, within the 90000 ms test timeout.
        mLan.dimmer.start();
        assertTrue("the dimmer is not reconnected once it answers again",
                AppStart.until(() -> listedConnected(list, dimmer), 45000));
    }

    /**
     * Both conditions must hold; a missing row gives false rather than an exception.
     */
    private static boolean listedConnected(ListView list, String name) {
        View row = AppStart.rows(list).get(name);
        return row != null && connected(row);
    }
}
