package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.view.utility.AbstractChartView;
import com.alvavia.unifi.view.utility.LineGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 16 and 17 of the LAN: the energy screens, opened from the drawer, list the simulated light and a group of it,
 * and their energy info shows the power use that the light itself reports.
 */
@RunWith(RobolectricTestRunner.class)
public class LanEnergyTest {
    private static final String GROUP = "Kitchen group";

    private LanStandIn mLan;
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    @Before
    public void startLan() throws Exception {
        mLan = new LanStandIn().start();
    }

    @After
    public void stopLan() {
        // Screens are torn down newest first, so each goes before the one that started it; screens
        // a test already destroyed are skipped.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mControllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        AppStart.stopMainService();
        // JUnit makes a new instance per test, so mLan is still null here if start() threw in
        // startLan.
        if (mLan != null) {
            mLan.stop();
        }
    }

    private <T extends Activity> T open(Class<T> activity, Intent intent) {
        assertNotNull("no screen was started", intent);
        // The intent's component is the only record of which screen the app asked for, so it must
        // name exactly the expected class.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        // Kept in mControllers so stopLan tears the screen down.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Starts the app from its launcher and waits until the device list shows the light connected. */
    private Activity startWithTheLightListed() throws Exception {
        ActivityController<? extends Activity> launcher = AppStart.startPastSplash();
        mControllers.add(launcher);
        Activity devices = launcher.get();
        ListView deviceList = devices.findViewById(R.id.frameLayout).findViewById(R.id.listView);
        assertTrue("the light is not listed", AppStart.until(() -> {
            View row = AppStart.rows(deviceList).get(mLan.light.getHostname());
            // A row can be listed before the light connects; only its enabled background counts as
            // connected.
            return row != null && row.findViewById(R.id.backgroundLinearLayout).isEnabled();
        }, 20000));
        return devices;
    }

    /** Waits for the row showing the name in the list, then taps it as the user does. */
    private static void tapRow(ListView list, String name) throws InterruptedException {
        assertTrue("the list does not show " + name, AppStart.until(() -> AppStart.rows(list).containsKey(name), 20000));
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(R.id.nameTextView);
            // If several rows show the name, the last one is tapped.
            if (name.equals(text.getText().toString())) {
                position = i;
            }
        }
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Asserts that the energy info shows the current use of 10.0 / 1000 and draws hours of energy. */
    private static void assertShowsTheLightsUse(EnergyInfoActivity info) throws InterruptedException {
        // the light on at LED level 100 reports a power of 10.0 in its status, which the screen shows divided by 1000
        TextView usage = (TextView) info.findViewById(R.id.currentUsageTextView);
        // Worked example: 10.0 / 1000 is 0.01, which String.valueOf turns into "0.01" for the unit
        // string.
        String expected = info.getString(R.string.energy_info_current_usage_unit, String.valueOf(10.0 / 1000));
        // The wait's result is not checked; the assertEquals below reports the text actually
        // shown.
        AppStart.until(() -> expected.contentEquals(usage.getText()), 15000);
        assertEquals("the current use is not the light's", expected, usage.getText().toString());

        // the hours before now that the light's statistics cover are drawn each with its own use: 10.0 for the light on
        // at LED level 100 all hour
        assertTrue("the graph shows none of the light's statistics",
                AppStart.until(() -> !hourlyEnergy(info.getWindow().getDecorView()).isEmpty(), 15000));
        List<Double> hours = hourlyEnergy(info.getWindow().getDecorView());
        for (double energy : hours) {
            // Every drawn hour must be 10.0 within 0.001, so an hour with only part of its time at
            // full use fails.
            assertEquals("the hours drawn " + hours, 10.0, energy, 0.001);
        }
    }

    @Test(timeout = 90000)
    public void job16EnergyInfoShowsTheLightsReportedUse() throws Exception {
        mLan.light.setOutput(true);
        Activity devices = startWithTheLightListed();

        NavigationView navigation = devices.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_energy, 0);
        // The drawer's action starts the screen on the device list, so its intent is read from
        // that list's shadow.
        EnergyActivity energy = open(EnergyActivity.class, shadowOf(devices).getNextStartedActivity());

        tapRow((ListView) energy.findViewById(R.id.listView), mLan.light.getHostname());
        EnergyInfoActivity info = open(EnergyInfoActivity.class, shadowOf(energy).getNextStartedActivity());

        assertShowsTheLightsUse(info);
        assertEquals(mLan.light.getHostname(), info.getTitle().toString());
    }

    /**
     * Job 17: the group energy screen, opened from the drawer, lists a group of the light, and the group's energy info
     * shows the use its member reports; the dimmer, on too but not in the group, adds nothing.
     */
    @Test(timeout = 90000)
    public void job17GroupEnergyInfoShowsItsLightsReportedUse() throws Exception {
        mLan.light.setOutput(true);
        // The dimmer is on too, so a group figure that counted it would not match the light's 10.0
        // per hour.
        mLan.dimmer.setOutput(true);
        Activity devices = startWithTheLightListed();
        NavigationView navigation = devices.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_groups, 0);
        GroupsActivity groupList = open(GroupsActivity.class, shadowOf(devices).getNextStartedActivity());
        AppStart.createGroup(groupList, GROUP, mLan.light.getHostname());

        // The drawer belongs to the device list, so this intent also comes from that list's
        // shadow.
        navigation.getMenu().performIdentifierAction(R.id.nav_energy_group, 0);
        EnergyGroupActivity groups = open(EnergyGroupActivity.class, shadowOf(devices).getNextStartedActivity());

        tapRow((ListView) groups.findViewById(R.id.listView), GROUP);
        EnergyInfoActivity info = open(EnergyInfoActivity.class, shadowOf(groups).getNextStartedActivity());

        assertShowsTheLightsUse(info);
        assertEquals(GROUP, info.getTitle().toString());
    }

    /** The energy of the hours, other than "Now", that the first energy graph found draws with an energy above 0. */
    private static List<Double> hourlyEnergy(View view) {
        List<Double> hours = new ArrayList<>();
        if (view instanceof LineGraph) {
            // Read by reflection, so the field name must match the graph's private field
            // "chartItems".
            List<AbstractChartView.ChartItem> items = ReflectionHelpers.getField(view, "chartItems");
            // The bound size() - 1 leaves out the last item, the "Now" one; an empty item list
            // gives a bound of -1 and adds nothing.
            for (int i = 0; i < items.size() - 1; i++) {
                // Hours without data or with zero use are left out, so only hours the light
                // reported count.
                if (items.get(i).mHasData && items.get(i).value > 0) {
                    hours.add(items.get(i).value);
                }
            }
        }
        // Depth-first search that stops at the first subtree giving a non-empty list, so a graph
        // with no positive hours lets the search go on to later children.
        for (int i = 0; view instanceof ViewGroup && hours.isEmpty() && i < ((ViewGroup) view).getChildCount(); i++) {
            hours = hourlyEnergy(((ViewGroup) view).getChildAt(i));
        }
        return hours;
    }
}
