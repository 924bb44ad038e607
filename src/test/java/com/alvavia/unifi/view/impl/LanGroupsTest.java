/*
 * Exercises device groups against a LanStandIn. startAppAndOpenGroups binds the main service,
 * launches the app past the splash, waits for the light and opens GroupsActivity from the drawer.
 * createGroupOfTheLight then makes GROUP holding the light through the editor. The tests look the
 * group up in the service's device manager, switch and locate it from its list row, dim it by
 * touch on its controller and delete it from its settings, while checking the light's and the
 * dimmer's state. mService and mGroups are set only by startAppAndOpenGroups and are read by
 * findGroup, createGroupOfTheLight and openGroupController, so that method must run first.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.view.utility.DimSeekBar;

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
 * Jobs 21, 19, 20 and 22 of the LAN: a group of the simulated light is made in the group editor, the group list
 * switches and locates it, its controller dims it, and its settings delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanGroupsTest {
    /**
     * The name the editor gives the group; findGroup, the list rows and the assertions all look
     * the group up by it.
     */
    private static final String GROUP = "Kitchen group";

    private LanStandIn mLan;
    /**
     * Set by startAppAndOpenGroups; findGroup reads the groups through it, so calling findGroup
     * before then throws a NullPointerException.
     */
    private MainService mService;
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    @Before
    public void startLan() throws Exception {
        mLan = new LanStandIn().start();
    }

    @After
    public void stopLan() {
        // Walks backwards so later screens close before the ones that opened them, skipping any
        // already destroyed.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mControllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        AppStart.stopMainService();
        if (mLan != null) {
            mLan.stop();
        }
    }

    /**
     * The group list's controller, held directly so its pause, resume and shadow can be reached;
     * it is also listed in mControllers for teardown.
     */
    private ActivityController<GroupsActivity> mGroups;

    private <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Starts the app, waits for the light in the device list and opens the group list from the drawer. */
    private GroupsActivity startAppAndOpenGroups() throws Exception {
        mService = AppStart.bindMainService();
        ActivityController<? extends Activity> launcher = AppStart.launchPastSplash();
        mControllers.add(launcher);
        Activity devices = launcher.get();
        ListView list = devices.findViewById(R.id.frameLayout).findViewById(R.id.listView);
        // The row must exist with its background enabled before the drawer is used.
        assertTrue("the light is not listed", AppStart.until(() -> {
            View row = AppStart.rows(list).get(mLan.light.getHostname());
            return row != null && row.findViewById(R.id.backgroundLinearLayout).isEnabled();
        }, 20000));

        NavigationView navigation = devices.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_groups, 0);
        Intent intent = shadowOf(devices).getNextStartedActivity();
        assertEquals(GroupsActivity.class.getName(), intent.getComponent().getClassName());
        mGroups = Robolectric.buildActivity(GroupsActivity.class, intent).setup();
        mControllers.add(mGroups);
        return mGroups.get();
    }

    /**
     * Returns the first DeviceGroup whose showing name is GROUP, or null when there is none;
     * groups of other IGroup types are passed over.
     */
    private DeviceGroup findGroup() {
        for (IGroup group : mService.getDeviceManager().getGroups()) {
            if (group instanceof DeviceGroup && GROUP.equals(group.getShowingName())) {
                return (DeviceGroup) group;
            }
        }
        return null;
    }

    /**
     * Job 21: the group editor, started from the group list's menu for a new group (no "group_name"), names the group,
     * picks the light and saves the group when the user leaves it.
     */
    private void createGroupOfTheLight() throws Exception {
        // The add item of the group list's menu starts the editor for a new group.
        shadowOf(mGroups.get()).clickMenuItem(R.id.menu_groups_add);
        Intent intent = shadowOf(mGroups.get()).getNextStartedActivity();
        assertEquals(GroupEditorActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GroupEditorActivity> controller = Robolectric.buildActivity(GroupEditorActivity.class, intent).setup();
        mControllers.add(controller);
        GroupEditorActivity editor = controller.get();
        ListView list = (ListView) editor.findViewById(R.id.groupsListView);
        assertTrue("the light is not offered", AppStart.until(
                () -> AppStart.rows(list).containsKey(mLan.light.getHostname()), 10000));
        // Read once the light has appeared, so the editor's rows are already filled when the
        // dimmer's absence is checked.
        assertFalse("the dimmer is offered as a group member", AppStart.rows(list).containsKey(mLan.dimmer.getHostname()));

        AppStart.rename(editor, (EditText) editor.findViewById(R.id.nameTextView), GROUP);
        ((CheckBox) AppStart.rows(list).get(mLan.light.getHostname()).findViewById(R.id.powerCheckBox)).setChecked(true);
        // The member count reads "1" once the pick has been taken; the result of this wait is not
        // asserted.
        AppStart.until(() -> "1".equals(((android.widget.TextView) editor.findViewById(R.id.numberTextView)).getText().toString()), 5000);

        controller.pause().stop().destroy();
        // findGroup is polled for up to five seconds after the editor is destroyed, because the
        // save comes with leaving the editor.
        AppStart.until(() -> findGroup() != null, 5000);
    }

    /**
     * Matches the hostname against either the device's showing name or its name, so the check
     * holds whichever of the two carries it.
     */
    private static boolean hasLight(DeviceGroup group, String hostname) {
        for (Device device : group.getDevices()) {
            if (hostname.equals(device.getShowingName()) || hostname.equals(device.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test(timeout = 90000)
    public void job21EditorCreatesAGroupOfTheLight() throws Exception {
        GroupsActivity groups = startAppAndOpenGroups();
        createGroupOfTheLight();

        DeviceGroup group = findGroup();
        assertNotNull("no group named " + GROUP, group);
        // Exactly one member, so the group holds the light and nothing else.
        assertEquals(1, group.getDevices().size());
        assertTrue("the group does not hold the light", hasLight(group, mLan.light.getHostname()));

        // The group list is paused and resumed, as on return from the editor, before its rows are
        // read.
        mGroups.pause().resume();
        ListView list = (ListView) groups.findViewById(R.id.listView);
        assertTrue("the group list does not show the new group",
                AppStart.until(() -> AppStart.rows(list).containsKey(GROUP), 10000));
    }

    /** Starts the app, makes the group of the light and waits for the group list to show it as connected. */
    private ListView startWithTheGroupListed() throws Exception {
        GroupsActivity groups = startAppAndOpenGroups();
        createGroupOfTheLight();
        mGroups.pause().resume();
        ListView list = (ListView) groups.findViewById(R.id.listView);
        // A visible power button in the group's row is what this test takes as the group
        // connected.
        assertTrue("the group list does not show the group as connected", AppStart.until(() -> {
            View row = AppStart.rows(list).get(GROUP);
            return row != null && row.findViewById(R.id.powerImageButton).getVisibility() == View.VISIBLE;
        }, 10000));
        return list;
    }

    @Test(timeout = 90000)
    public void job19GroupListSwitchesAndLocatesTheLight() throws Exception {
        ListView list = startWithTheGroupListed();
        // The light starts off, so the power click must switch it on.
        assertFalse(mLan.light.getOutput());

        assertTrue(AppStart.settled(mLan.light));
        AppStart.rows(list).get(GROUP).findViewById(R.id.powerImageButton).performClick();
        AppStart.until(() -> mLan.light.getOutput(), 10000);
        assertTrue("the group's light is still off", mLan.light.getOutput());
        // The dimmer is not in the group and must stay off.
        assertFalse("the dimmer was switched too", mLan.dimmer.getOutput());

        assertTrue(AppStart.settled(mLan.light));
        AppStart.rows(list).get(GROUP).findViewById(R.id.locateImageButton).performClick();
        AppStart.until(() -> mLan.light.isLocating(), 10000);
        assertTrue("the group's light does not blink", mLan.light.isLocating());
    }

    /** Taps the group's row, as the user does, and opens the group's controller. */
    private GroupControllerActivity openGroupController(ListView list) {
        // The loop has no break, so if several rows show GROUP the last one is tapped; position
        // stays -1 when none do.
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.nameTextView);
            if (GROUP.equals(name.getText().toString())) {
                position = i;
            }
        }
        assertTrue("no row for the group", position >= 0);
        // The clicked view is a fresh row built by the adapter at that position, not a view taken
        // from the list.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        Intent intent = shadowOf(mGroups.get()).getNextStartedActivity();
        assertNotNull("the row opens no screen", intent);
        assertEquals(GroupControllerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GroupControllerActivity> controller = Robolectric.buildActivity(GroupControllerActivity.class, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    private static void touch(DimSeekBar bar, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event is recycled after dispatch,
        // returning it to the pool MotionEvent.obtain takes it from.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test(timeout = 90000)
    public void job20GroupControllerDimsTheLight() throws Exception {
        ListView list = startWithTheGroupListed();
        GroupControllerActivity controller = openGroupController(list);
        // The light starts at LED level 100, so reaching 10 shows that the drag dimmed it.
        assertEquals(100, mLan.light.getLed());

        DimSeekBar bar = (DimSeekBar) controller.findViewById(R.id.dimSeekBar);
        // The bar's geometry fields are read only once it has a height, that is, after layout.
        assertTrue("the dim bar has no size", AppStart.until(() -> bar.getHeight() > 0, 5000));
        float right = ReflectionHelpers.getField(bar, "mRight");
        float barWidth = ReflectionHelpers.getField(bar, "mBarWidth");
        float bottom = ReflectionHelpers.getField(bar, "mBottom");
        // x is the middle of the bar's column at its right edge; for example, mRight 300 and
        // mBarWidth 40 give x = 280.
        float x = right - barWidth / 2;
        assertTrue(AppStart.settled(mLan.light));
        // the user slides down to the bottom of the bar, its lowest level (10)
        touch(bar, MotionEvent.ACTION_DOWN, x, bottom / 2);
        touch(bar, MotionEvent.ACTION_MOVE, x, bottom - 1);
        // The level is awaited before the finger lifts, so it must reach the light while the
        // finger is still down.
        AppStart.until(() -> mLan.light.getLed() == 10, 10000);
        touch(bar, MotionEvent.ACTION_UP, x, bottom - 1);
        assertEquals("the light was not dimmed", 10, mLan.light.getLed());
        // The dimmer is outside the group, so its level must not follow.
        assertFalse("the dimmer was dimmed too", mLan.dimmer.getLed() == 10);
    }

    @Test(timeout = 90000)
    public void job22GroupSettingsDeletesTheGroup() throws Exception {
        ListView list = startWithTheGroupListed();
        GroupControllerActivity controller = openGroupController(list);

        controller.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(controller).getNextStartedActivity();
        assertNotNull("the settings button opens no screen", intent);
        assertEquals(GroupSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GroupSettingsActivity> settings = Robolectric.buildActivity(GroupSettingsActivity.class, intent).setup();
        mControllers.add(settings);
        // The condition never holds, so this waits the whole second before delete is tapped.
        AppStart.until(() -> false, 1000);

        settings.get().findViewById(R.id.deleteButton).performClick();
        // Deleting must remove the group from the service's device manager, not only from the
        // screen.
        AppStart.until(() -> findGroup() == null, 10000);
        assertTrue("the group is still there", findGroup() == null);

        // The list is paused and resumed again before its rows are checked for the deleted group.
        mGroups.pause().resume();
        AppStart.until(() -> !AppStart.rows(list).containsKey(GROUP), 10000);
        assertFalse("the group list still shows the group", AppStart.rows(list).containsKey(GROUP));
    }
}
