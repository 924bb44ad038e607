package com.alvavia.unifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.stubs.lan.LanDevice;
import com.alvavia.unifi.model.storage.AccountStorage;
import com.alvavia.unifi.model.storage.ControllerStorage;
import com.alvavia.unifi.model.storage.DatabaseStorage;
import com.alvavia.unifi.model.storage.SharedPreferencesStorage;
import com.alvavia.unifi.model.storage.StatisticsStorage;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.view.impl.ControllerInfoActivity;
import com.alvavia.unifi.view.impl.GroupEditorActivity;
import com.alvavia.unifi.view.impl.LogInActivity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: plays Android's part of binding MainService (Robolectric's bindService hands out
 * no binder by itself) and of announcing the network, then launches the activity that the manifest declares as the launcher.
 */
public final class AppStart {

    private AppStart() {
    }

    private static ServiceController<MainService> sService;

    public static MainService bindMainService() {
        Application application = RuntimeEnvironment.getApplication();
        endProcess();
        sService = Robolectric.buildService(MainService.class).create();
        MainService service = sService.get();
        // Android tells each new connectivity receiver the network's state, after the registering call has returned
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MainService.class), service.onBind(new Intent(application, MainService.class)));
        return service;
    }

    /** Stops MainService and its threads, as Android does when the app's process ends. **/
    public static void stopMainService() {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        endProcess();
    }

    /**
     * Forgets what the app's process holds in memory: its open databases, the controllers it logged in to and the devices
     * and groups it knew, so that the next start opens and reads them anew, as a new process does.
     */
    private static void endProcess() {
        for (Class<?> storage : new Class<?>[]{DatabaseStorage.class, StatisticsStorage.class, ControllerStorage.class,
                AccountStorage.class, SharedPreferencesStorage.class}) {
            ReflectionHelpers.setStaticField(storage, "instance", null);
        }
        ReflectionHelpers.<List<?>>getStaticField(ControllerManager.class, "mControllers").clear();
        for (String list : new String[]{"mDevices", "mGroups", "mControllerDevices", "mControllerGroups",
                "mIDeviceGroupUpdateListeners", "mIDeviceModelListeners"}) {
            ReflectionHelpers.<List<?>>getStaticField(DeviceManager.class, list).clear();
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(DeviceManager.class, "mControllerDevicesHashMap").clear();
        ConnectionManager.mConnectionPoint = ConnectionPoint.Lan;
    }

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Lets the app run (main looper and its threads, in real time) until the condition holds or the time is up. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Lets the app run until the device has heard no request for a second: the app holds the replies it asked for. **/
    public static boolean settled(LanDevice device) throws InterruptedException {
        return until(() -> System.currentTimeMillis() - device.getLastRequestMillis() > 1000, 20000);
    }

    /** Lets the app run until the controller has heard no request for a second: the app holds the replies it asked for. **/
    public static boolean settled(ControllerStandIn controller) throws InterruptedException {
        return until(() -> System.currentTimeMillis() - controller.getLastRequestMillis() > 1000, 20000);
    }

    /** The position of the row of a list whose text view shows the text, or -1. **/
    public static int position(ListView list, int textViewId, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView view = adapter.getView(i, null, list).findViewById(textViewId);
            if (view != null && text.contentEquals(view.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** The next screen that the activity started (the permission requests of a new start aside). **/
    public static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Picks "Add Controller" in the device list's site switcher; returns the Intent that it starts. **/
    public static Intent addController(Activity main) throws InterruptedException {
        View switcher = main.findViewById(R.id.connectionPointSwitcher);
        switcher.findViewById(R.id.siteBackgroundLinearLayout).performClick();
        ListView sites = switcher.findViewById(R.id.listView);
        String add = main.getString(R.string.site_selector_add_eot_controller);
        assertTrue("the site list has no \"" + add + "\"", until(
                () -> sites.getVisibility() == View.VISIBLE && position(sites, R.id.siteTextView, add) >= 0, 20000));
        int position = position(sites, R.id.siteTextView, add);
        sites.performItemClick(sites.getAdapter().getView(position, null, sites), position, sites.getAdapter().getItemId(position));
        return nextScreen(main);
    }

    /**
     * Stops the device list and, on the controller's address screen that it started, types the controller stand-in's
     * address and port, goes on to the log-in screen and logs in with the user name and password typed there; returns
     * the log-in screen.
     */
    public static ActivityController<LogInActivity> logInToController(ActivityController<? extends Activity> main,
            Intent controllerInfo, String username, String password) {
        main.pause().stop();
        assertNotNull("the address screen is not started", controllerInfo);
        assertEquals(ControllerInfoActivity.class.getName(), controllerInfo.getComponent().getClassName());
        ActivityController<ControllerInfoActivity> infoController =
                Robolectric.buildActivity(ControllerInfoActivity.class, controllerInfo).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ControllerInfoActivity info = infoController.get();
        ((EditText) info.findViewById(R.id.ipEditText)).setText(ControllerStandIn.IP);
        ((EditText) info.findViewById(R.id.portEditText)).setText(String.valueOf(ControllerStandIn.PORT));
        info.findViewById(R.id.nextButton).performClick();
        assertTrue("the address screen stays", info.isFinishing());
        Intent next = nextScreen(info);
        infoController.pause().stop().destroy();

        assertNotNull("the log-in screen is not started", next);
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LogInActivity> logInController = Robolectric.buildActivity(LogInActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LogInActivity logIn = logInController.get();
        ((EditText) logIn.findViewById(R.id.usernameTextView)).setText(username);
        ((EditText) logIn.findViewById(R.id.passwordTextView)).setText(password);
        assertTrue("the log-in button is not enabled", logIn.findViewById(R.id.logInButton).isEnabled());
        logIn.findViewById(R.id.logInButton).performClick();
        return logInController;
    }

    /**
     * Waits for the log-in screen to go and closes it, brings back the device list under it and waits for it to show the
     * controller's devices; returns its rows.
     */
    public static Map<String, View> backToControllerDevices(ActivityController<? extends Activity> main,
            ActivityController<LogInActivity> logIn, ControllerStandIn controller) throws InterruptedException {
        assertTrue("the log-in screen stays", until(logIn.get()::isFinishing, 20000));
        logIn.pause().stop().destroy();
        main.restart().resume();
        ListView list = main.get().findViewById(R.id.frameLayout).findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (ControllerStandIn.Device device : controller.getDevices()) {
            names.add(device.getName());
        }
        until(() -> rows(list).keySet().containsAll(names), 20000);
        Map<String, View> rows = rows(list);
        assertTrue("the list " + rows.keySet() + " does not show the controller's devices " + names,
                rows.keySet().containsAll(names));
        return rows;
    }

    /** The rows a device or group list shows, by the name each row shows (R.id.nameTextView). */
    public static Map<String, View> rows(ListView list) {
        Map<String, View> rows = new HashMap<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return rows;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = list.getChildAt(i - list.getFirstVisiblePosition());
            View row = child != null ? child : adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.nameTextView);
            if (name != null) {
                rows.put(name.getText().toString(), row);
            }
        }
        return rows;
    }

    /**
     * Makes a LAN group of the devices named, as the user does (job 21): the group editor, opened for a new group,
     * names it, ticks each device and saves the group when the user leaves it.
     */
    public static void createGroup(String name, String... hostnames) throws InterruptedException {
        ActivityController<GroupEditorActivity> controller =
                Robolectric.buildActivity(GroupEditorActivity.class, new Intent()).setup();
        GroupEditorActivity editor = controller.get();
        ListView list = (ListView) editor.findViewById(R.id.groupsListView);
        until(() -> rows(list).keySet().containsAll(Arrays.asList(hostnames)), 10000);
        editor.findViewById(R.id.editImageButton).performClick();
        EditText text = (EditText) editor.findViewById(R.id.nameTextView);
        text.setText(name);
        text.clearFocus();
        for (String hostname : hostnames) {
            ((CheckBox) rows(list).get(hostname).findViewById(R.id.powerCheckBox)).setChecked(true);
        }
        TextView number = (TextView) editor.findViewById(R.id.numberTextView);
        until(() -> String.valueOf(hostnames.length).equals(number.getText().toString()), 5000);
        controller.pause().stop().destroy();
    }

    /** A finger put on a screen's dim bar at its bottom, the lowest level, and lifted there. */
    public static boolean touchBottomOfDimBar(View dimBar) {
        float x = dimBar.getWidth() - 1;
        float y = dimBar.getHeight() - 1;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        boolean taken = dimBar.getWidth() > 0 && dimBar.getHeight() > 0 && dimBar.dispatchTouchEvent(down);
        dimBar.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        return taken;
    }
}
