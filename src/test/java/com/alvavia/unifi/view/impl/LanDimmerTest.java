/*
 * Drives the dimmer's screens against a LanStandIn that is started fresh before each test and
 * stopped after it. openDimmerFromTheList launches the app, waits for the dimmer's row to be
 * enabled, clicks it and returns the Intent it started. The tests open that Intent, or a copy
 * aimed at DimmerActivity, and act through the power button, the dim ring, the settings switch or
 * the assigner. Each then waits for mLan.dimmer's own state to change. Before every command the
 * test asserts that AppStart.settled holds for the device, and every controller that open or
 * openDimmerFromTheList registers is torn down newest first.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.stubs.lan.LanStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.view.utility.DimSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 8, 8b, 10 and 11 of the LAN: the dimmer's screens, opened from the app's start, act on the simulated dimmer.
 */
@RunWith(RobolectricTestRunner.class)
public class LanDimmerTest {
    /**
     * Milliseconds to wait for the app to show a device as listed or online; waits for the
     * dimmer's own state changes use 10000 instead.
     */
    private static final long DEADLINE_MS = 20000;

    /**
     * Its dimmer and light fields are the devices whose state the assertions read.
     */
    private LanStandIn mLan;
    /**
     * Controllers in creation order, so the launcher comes first.
     */
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    @Before
    public void startLan() throws Exception {
        mLan = new LanStandIn().start();
    }

    @After
    public void stopLan() {
        // A reversed copy, so later screens are destroyed before the launcher. Each listed
        // controller is paused, stopped and destroyed without a check, so a screen the test
        // destroys itself must not be listed here.
        List<ActivityController<? extends Activity>> controllers = new ArrayList<>(mControllers);
        Collections.reverse(controllers);
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        AppStart.stopMainService();
        // mLan stays null if start() threw in startLan, since the field is assigned only after
        // start returns.
        if (mLan != null) {
            mLan.stop();
        }
    }

    /** Starts the app, waits until the dimmer is listed as connected and clicks its row: the Intent it starts. */
    private Intent openDimmerFromTheList() throws Exception {
        // Registered so that teardown destroys the launcher screen too.
        ActivityController<? extends Activity> main = AppStart.startPastSplash();
        mControllers.add(main);
        Activity activity = main.get();
        ListView list = activity.findViewById(R.id.frameLayout).findViewById(R.id.listView);
        String name = mLan.dimmer.getHostname();
        // The row must exist and its background be enabled, which these tests take as the dimmer
        // shown connected; the lambda reads the rows afresh on each check.
        AppStart.until(() -> {
            View row = AppStart.rows(list).get(name);
            return row != null && row.findViewById(R.id.backgroundLinearLayout).isEnabled();
        }, DEADLINE_MS);
        View row = AppStart.rows(list).get(name);
        assertNotNull(name + " not in the list", row);
        // the screens the start opened before (the permission requests) are not the ones the row opens
        shadowOf(activity).clearNextStartedActivities();
        // Finds the dimmer's adapter position by building each row anew and comparing its name
        // text. The loop stops at the first match, and rows without a nameTextView are skipped.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount() && position < 0; i++) {
            TextView shown = list.getAdapter().getView(i, null, list).findViewById(R.id.nameTextView);
            if (shown != null && name.equals(shown.getText().toString())) {
                position = i;
            }
        }
        assertTrue(name + " has no position in the list", position >= 0);
        // The clicked view is the row found by hostname and the position is the one found by name
        // text; the Intent it starts is read from the launcher's shadow.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("clicking the dimmer's row opened no screen", intent);
        // Checked here so that callers can call getComponent().getClassName() directly.
        assertNotNull("the screen the row opened: " + intent, intent.getComponent());
        return intent;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist on return; registering it hands its teardown to stopLan.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Drags the dim ring to the given level, as a finger on it does. */
    private static void dim(Activity activity, int level) {
        DimSeekBar bar = activity.findViewById(R.id.dimSeekBar);
        // Read from the private field by reflection, so the field name must stay in step with
        // DimSeekBar.
        DimSeekBar.OnCircularSeekBarChangeListener listener =
                ReflectionHelpers.getField(bar, "mOnCircularSeekBarChangeListener");
        // Calls the listener in the order a touch would (start, change with fromUser true, stop),
        // with no touch geometry involved; dim(screen, 40) reports progress 40, which the test
        // then expects as the dimmer's LED level 40.
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, level, true);
        listener.onStopTrackingTouch(bar);
    }

    @Test(timeout = 90000)
    public void dimmerControllerSwitchesAndDimsTheDimmer() throws Exception {
        Intent intent = openDimmerFromTheList();
        // The dimmer's row opens DimmerControllerActivity; the older-screen test reuses this
        // Intent with only its target class changed.
        assertEquals(DimmerControllerActivity.class.getName(), intent.getComponent().getClassName());
        DimmerControllerActivity screen = open(DimmerControllerActivity.class, intent);
        View power = screen.findViewById(R.id.powerImageButton);
        // An enabled settings button is the sign that the screen has the dimmer online.
        assertTrue("the dimmer is not shown online",
                AppStart.until(() -> screen.findViewById(R.id.settingsButton).isEnabled(), DEADLINE_MS));
        // The dimmer starts off, so the first power click must switch it on and the second must
        // switch it off again.
        assertFalse(mLan.dimmer.getOutput());

        assertTrue(AppStart.settled(mLan.dimmer));
        power.performClick();
        // Each wait's result is not asserted; the assertion that follows fails with its own
        // message if the 10000 ms pass first.
        AppStart.until(() -> mLan.dimmer.getOutput(), 10000);
        assertTrue("the dimmer is still off", mLan.dimmer.getOutput());

        assertTrue(AppStart.settled(mLan.dimmer));
        dim(screen, 40);
        AppStart.until(() -> mLan.dimmer.getLed() == 40, 10000);
        assertEquals("the dimmer's LED level", 40, mLan.dimmer.getLed());

        assertTrue(AppStart.settled(mLan.dimmer));
        power.performClick();
        AppStart.until(() -> !mLan.dimmer.getOutput(), 10000);
        assertFalse("the dimmer is still on", mLan.dimmer.getOutput());
    }

    @Test(timeout = 90000)
    public void olderDimmerScreenSwitchesAndDimsTheDimmer() throws Exception {
        // the Intent the neighbours build for a dimmer's screen: its name as "device_name"
        Intent intent = new Intent(openDimmerFromTheList()).setClass(RuntimeEnvironment.getApplication(), DimmerActivity.class);
        DimmerActivity screen = open(DimmerActivity.class, intent);
        assertTrue("the dimmer is not shown online",
                AppStart.until(() -> screen.findViewById(R.id.settingsButton).isEnabled(), DEADLINE_MS));

        assertTrue(AppStart.settled(mLan.dimmer));
        screen.findViewById(R.id.powerImageButton).performClick();
        AppStart.until(() -> mLan.dimmer.getOutput(), 10000);
        assertTrue("the dimmer is still off", mLan.dimmer.getOutput());

        assertTrue(AppStart.settled(mLan.dimmer));
        dim(screen, 60);
        AppStart.until(() -> mLan.dimmer.getLed() == 60, 10000);
        assertEquals("the dimmer's LED level", 60, mLan.dimmer.getLed());

        assertTrue(AppStart.settled(mLan.dimmer));
        screen.findViewById(R.id.powerImageButton).performClick();
        AppStart.until(() -> !mLan.dimmer.getOutput(), 10000);
        assertFalse("the dimmer is still on", mLan.dimmer.getOutput());
    }

    /** Opens the dimmer's controller screen from the list, then the screen its button opens. */
    private Intent nextFromTheController(int button) throws Exception {
        // The controller is registered through open, and its button is waited on until enabled,
        // the same online sign used above.
        DimmerControllerActivity controller = open(DimmerControllerActivity.class, openDimmerFromTheList());
        assertTrue("the dimmer is not shown online",
                AppStart.until(() -> controller.findViewById(button).isEnabled(), DEADLINE_MS));
        controller.findViewById(button).performClick();
        // This screen has started nothing earlier, so the next started activity is the one the
        // button opened.
        Intent intent = shadowOf(controller).getNextStartedActivity();
        assertNotNull("the button opened no screen", intent);
        return intent;
    }

    private static View switcher(Activity activity, int item) {
        // Returns the private mSwitcher field of the view with the given id; the settings test
        // casts it to CompoundButton to read and click the switch.
        return ReflectionHelpers.getField(activity.findViewById(item), "mSwitcher");
    }

    @Test(timeout = 90000)
    public void dimmerSettingsSwitchTheRimLedOff() throws Exception {
        Intent intent = nextFromTheController(R.id.settingsButton);
        assertEquals(DimmerSettingsActivity.class.getName(), intent.getComponent().getClassName());
        DimmerSettingsActivity settings = open(DimmerSettingsActivity.class, intent);
        // The rim LED starts on, so a single click must turn it off.
        assertTrue(mLan.dimmer.isRimState());
        // the switch shows off until the dimmer's status reply comes: a click before it would ask for on
        assertTrue("the rim LED's switch is not shown on", AppStart.until(
                () -> ((CompoundButton) switcher(settings, R.id.rimState)).isChecked(), DEADLINE_MS));

        assertTrue(AppStart.settled(mLan.dimmer));
        // Clicks the inner switch itself, not the row view that holds it.
        switcher(settings, R.id.rimState).performClick();
        AppStart.until(() -> !mLan.dimmer.isRimState(), 10000);
        assertFalse("the dimmer's rim LED is still on", mLan.dimmer.isRimState());
    }

    @Test(timeout = 90000)
    public void dimmerAssignerLinksTheLightToTheDimmer() throws Exception {
        Intent intent = nextFromTheController(R.id.assignButton);
        assertEquals(DimmerAssignerActivity.class.getName(), intent.getComponent().getClassName());
        // Not passed through open, because the test destroys this controller itself to trigger the
        // save; stopLan destroys every listed controller without checking, so listing it would
        // destroy it a second time.
        ActivityController<DimmerAssignerActivity> controller = Robolectric.buildActivity(DimmerAssignerActivity.class, intent).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.listView);
        String light = mLan.light.getHostname();
        assertTrue(light + " is not offered", AppStart.until(() -> {
            View row = AppStart.rows(list).get(light);
            // The light counts as offered only once its checkbox is enabled.
            return row != null && row.findViewById(R.id.powerCheckBox).isEnabled();
        }, DEADLINE_MS));
        // The dimmer has no links at the start, so a count of exactly 1 afterwards shows the saved
        // selection.
        assertTrue(mLan.dimmer.getLinkedDevices().isEmpty());

        AppStart.rows(list).get(light).findViewById(R.id.powerCheckBox).performClick();
        // leaving the screen saves the selection
        controller.pause().stop().destroy();

        AppStart.until(() -> mLan.dimmer.getLinkedDevices().size() == 1, 10000);
        assertEquals("the dimmer's linked lights " + mLan.dimmer.getLinkedDevices(), 1, mLan.dimmer.getLinkedDevices().size());

        // reopened, the assigner shows the light linked, as the dimmer reports it; left untouched, the link stays
        assertTrue(AppStart.settled(mLan.dimmer) && AppStart.settled(mLan.light));
        // Built from the same Intent as the first assigner, and also kept out of mControllers
        // because it is destroyed below.
        ActivityController<DimmerAssignerActivity> again = Robolectric.buildActivity(DimmerAssignerActivity.class, intent).setup();
        ListView linked = (ListView) again.get().findViewById(R.id.listView);
        TextView number = (TextView) again.get().findViewById(R.id.numberTextView);
        // All three conditions must hold together: the light's row exists, its checkbox is checked
        // and the count reads "1".
        assertTrue(light + " is not shown linked", AppStart.until(() -> AppStart.rows(linked).get(light) != null
                && ((CompoundButton) AppStart.rows(linked).get(light).findViewById(R.id.powerCheckBox)).isChecked()
                && "1".contentEquals(number.getText()), DEADLINE_MS));
        // Leaving without any change saves the same selection again, so the link count must still
        // be 1.
        again.pause().stop().destroy();
        assertTrue(AppStart.settled(mLan.dimmer));
        assertEquals("the link was lost", 1, mLan.dimmer.getLinkedDevices().size());
    }
}
