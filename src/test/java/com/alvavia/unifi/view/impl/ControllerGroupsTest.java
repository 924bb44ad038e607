package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 20, 21 and 22 through the controller stand-in, from the app's start and log-in (job 32): the group list, opened
 * from the drawer, opens the controller's group, whose screen switches, dims and renames it; the group editor creates a
 * group and sets its members; the group's settings delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerGroupsTest {
    private static final long DEADLINE_MS = 20000;

    private ControllerStandIn mStandIn;
    /** the screens open, the top one last **/
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    @Before
    public void startController() throws Exception {
        mStandIn = new ControllerStandIn().start();
    }

    @After
    public void stopController() {
        // Destroyed from the top down, skipping any screen already destroyed.
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            if (!mScreens.get(i).get().isDestroyed()) {
                mScreens.get(i).pause().stop().destroy();
            }
        }
        AppStart.closeScreens();
        AppStart.stopMainService();
        if (mStandIn != null) {
            mStandIn.stop();
        }
    }

    /** Opens the screen over the top one, which stops under it. **/
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The top screen pauses and stops before the new one opens, as on a device.
        mScreens.get(mScreens.size() - 1).pause().stop();
        ActivityController<T> controller = AppStart.open(screen, intent);
        mScreens.add(controller);
        return controller.get();
    }

    /** Closes the top screen (it finished, or the user went back) and shows the one under it again. **/
    private void back() {
        // Throws if only one screen is open, since there is none under it to show.
        mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
        mScreens.get(mScreens.size() - 1).restart().resume();
    }

    /** Starts the app, logs in to the controller and opens the group list from the drawer; returns the list. **/
    private ListView logInAndOpenGroups() throws Exception {
        ActivityController<? extends Activity> main = AppStart.startPastSplash();
        mScreens.add(main);
        Intent controllerInfo = AppStart.addController(main.get());
        main.pause().stop();
        LogInActivity logIn = AppStart.logIn(controllerInfo, ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD);
        AppStart.backToTheControllersDevices(main, logIn, mStandIn);
        // The log-in and first device reads must be over before the drawer is used.
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        // a top screen: the group list replaces the device list
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_groups, 0);
        GroupsActivity groups = open(GroupsActivity.class, AppStart.nextScreen(main.get()));
        // The main screen is dropped and destroyed, since the group list replaces it; the list is
        // now the only screen.
        mScreens.remove(0).destroy();
        return (ListView) groups.findViewById(R.id.listView);
    }

    /** Taps the group's row in the group list; returns the group's screen. **/
    private GroupControllerActivity openGroup(ListView list, String name) throws Exception {
        assertTrue("the group list does not show " + name,
                AppStart.until(() -> AppStart.position(list, R.id.nameTextView, name) >= 0, DEADLINE_MS));
        int position = AppStart.position(list, R.id.nameTextView, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // The group's screen is started by the top screen, the group list.
        return open(GroupControllerActivity.class, AppStart.nextScreen(mScreens.get(mScreens.size() - 1).get()));
    }

    @Test(timeout = 90000)
    public void job20GroupScreenSwitchesDimsAndRenamesTheGroup() throws Exception {
        ControllerStandIn.Group group = mStandIn.group;
        GroupControllerActivity screen = openGroup(logInAndOpenGroups(), group.getName());
        View power = screen.findViewById(R.id.powerImageButton);
        // The power button shows only once the group is known to be online.
        assertTrue("the group's screen does not show it online",
                AppStart.until(() -> power.getVisibility() == View.VISIBLE, DEADLINE_MS));

        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        power.performClick();
        assertTrue("the group was not switched on", AppStart.until(() -> group.getOutput() == 1, DEADLINE_MS));
        // Switching the group switches its member light as well.
        assertEquals("the group's light was not switched on", 1, mStandIn.light.getOutput());

        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        assertTrue("the dim bar takes no touch",
                AppStart.touchBottomOfDimBar(screen.findViewById(R.id.dimSeekBar), () -> group.getLed() == 10));
        assertTrue("the group's LED level is " + group.getLed() + ", not 10",
                AppStart.until(() -> group.getLed() == 10, DEADLINE_MS));
        assertEquals("the group's light was not dimmed", 10, mStandIn.light.getLed());

        AppStart.rename(screen, (EditText) screen.findViewById(R.id.nameTextView), "Upstairs");
        assertTrue("the group is named " + group.getName(), AppStart.until(() -> "Upstairs".equals(group.getName()), DEADLINE_MS));
    }

    /**
     * The group editor, on the controller, saves when the user goes back: a new group, opened from the group list's menu,
     * then the group's members and name, opened from the group's screen, which shows the new name once back and leaves
     * it to the group.
     */
    @Test(timeout = 90000)
    public void job21EditorCreatesAGroupAndSetsItsMembersAndName() throws Exception {
        String name = "Kitchen group";
        String light = mStandIn.light.getName();
        ListView list = logInAndOpenGroups();
        // the group list's menu opens the editor for a new group
        Activity groups = mScreens.get(mScreens.size() - 1).get();
        shadowOf(groups).clickMenuItem(R.id.menu_groups_add);
        GroupEditorActivity editor = open(GroupEditorActivity.class, AppStart.nextScreen(groups));
        ListView lights = (ListView) editor.findViewById(R.id.groupsListView);
        assertTrue("the light is not offered", AppStart.until(() -> AppStart.rows(lights).containsKey(light), DEADLINE_MS));
        AppStart.rename(editor, (EditText) editor.findViewById(R.id.nameTextView), name);
        // The editor saves to the controller only when the user goes back.
        editor.onBackPressed();
        assertTrue("the controller has no group " + name, AppStart.until(() -> mStandIn.getGroup(name) != null, DEADLINE_MS));
        ControllerStandIn.Group group = mStandIn.getGroup(name);
        // A new group starts with no devices.
        assertEquals(Collections.emptyList(), group.getDevices());
        back();

        GroupControllerActivity screen = openGroup(list, name);
        screen.findViewById(R.id.editorButton).performClick();
        GroupEditorActivity members = open(GroupEditorActivity.class, AppStart.nextScreen(screen));
        ListView offered = (ListView) members.findViewById(R.id.groupsListView);
        assertTrue("the light is not offered", AppStart.until(() -> AppStart.rows(offered).containsKey(light), DEADLINE_MS));
        ((CheckBox) AppStart.rows(offered).get(light).findViewById(R.id.powerCheckBox)).setChecked(true);
        AppStart.rename(members, (EditText) members.findViewById(R.id.nameTextView), "Living Room");
        members.onBackPressed();
        assertTrue("the light was not added to the group", AppStart.until(
                () -> Collections.singletonList(mStandIn.light).equals(group.getDevices()), DEADLINE_MS));
        assertTrue("the group is named " + group.getName(), AppStart.until(() -> "Living Room".equals(group.getName()), DEADLINE_MS));
        back();
        EditText shown = (EditText) screen.findViewById(R.id.nameTextView);
        // Once back, the group's screen must show the name set in the editor.
        assertTrue("the group's screen shows " + shown.getText() + ", not the new name",
                AppStart.until(() -> "Living Room".contentEquals(shown.getText()), DEADLINE_MS));
        back();
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        // Checked after the app settles, so a rename sent on leaving the group's screen would have
        // arrived.
        assertEquals("leaving the group's screen renamed the group", "Living Room", group.getName());
    }

    @Test(timeout = 90000)
    public void job22GroupSettingsDeleteTheGroup() throws Exception {
        String name = mStandIn.group.getName();
        ListView list = logInAndOpenGroups();
        GroupControllerActivity screen = openGroup(list, name);
        screen.findViewById(R.id.settingsButton).performClick();
        GroupSettingsActivity settings = open(GroupSettingsActivity.class, AppStart.nextScreen(screen));
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));

        settings.findViewById(R.id.deleteButton).performClick();
        // Deleting the group finishes the settings screen, and the group's screen under it too.
        assertTrue("the group is still on the controller", AppStart.until(() -> mStandIn.getGroup(name) == null, DEADLINE_MS));
        assertTrue("the settings stay", settings.isFinishing());
        back();
        assertTrue("the deleted group's screen stays", screen.isFinishing());
        back();
        // The list drops the group without being reopened.
        assertTrue("the group list still shows the group",
                AppStart.until(() -> AppStart.position(list, R.id.nameTextView, name) < 0, DEADLINE_MS));
    }
}
