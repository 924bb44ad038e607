package com.alvavia.unifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alvavia.android.ble.manager.BleStateManager;
import com.alvavia.stubs.ble.BleLedDevice;
import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.stubs.lan.LanDevice;
import com.alvavia.unifi.model.storage.AccountStorage;
import com.alvavia.unifi.model.storage.ControllerStorage;
import com.alvavia.unifi.model.storage.DatabaseStorage;
import com.alvavia.unifi.model.storage.SharedPreferencesStorage;
import com.alvavia.unifi.model.storage.StatisticsStorage;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.service.AccountManager;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.HttpClient;
import com.alvavia.unifi.view.impl.ControllerInfoActivity;
import com.alvavia.unifi.view.impl.GroupEditorActivity;
import com.alvavia.unifi.view.impl.LogInActivity;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.Dispatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: plays Android's part of binding MainService (Robolectric's bindService hands out
 * no binder by itself) and of announcing the network, then launches the activity that the manifest declares as the launcher.
 */
public final class AppStart {

    private AppStart() {
    }

    private static ServiceController<MainService> sService;
    /** the screens that open() opened, in order **/
    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();
    /** the screens that openOver() stopped under another **/
    private static final Set<Activity> sCovered = new HashSet<>();

    public static MainService bindMainService() {
        Application application = RuntimeEnvironment.getApplication();
        // Anything left from an earlier start is cleared before the new service is created, so it
        // cannot fill the new service's lists.
        endProcess();
        sService = Robolectric.buildService(MainService.class).create();
        MainService service = sService.get();
        // Android tells each new connectivity receiver the network's state, after the registering call has returned
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Subsequent bindService calls for MainService get this binder. Without it, a presenter's
        // bind gets no service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MainService.class), service.onBind(new Intent(application, MainService.class)));
        return service;
    }

    /** Stops MainService and its threads, as Android does when the app's process ends. **/
    public static void stopMainService() {
        // The null check lets stopMainService run twice, or before any bind.
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        // the REST calls still under way answer into the stopped service and make its (static) threads anew: they end
        // before the next start, as they would with the process
        Dispatcher calls = HttpClient.getInstance().build().dispatcher();
        // This polls every 50 ms for at most 10 s. On interrupt it keeps the interrupt flag and
        // stops waiting.
        for (long deadline = System.currentTimeMillis() + 10000; calls.runningCallsCount() > 0 && System.currentTimeMillis() < deadline; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // This runs only after the calls have ended, so whatever their answers loaded is cleared
        // too.
        endProcess();
    }

    /**
     * Forgets what the app's process holds in memory: its open databases, the controllers it logged in to, the devices
     * and groups it knew and discovered, the BLE devices it heard (and its BLE client), the accounts it signed in to and
     * the listeners its storages and managers call (a service left running would go on loading into the new one's
     * lists), so that the next start opens and reads them anew, as a new process does.
     */
    private static void endProcess() {
        for (Class<?> storage : new Class<?>[]{DatabaseStorage.class, StatisticsStorage.class, ControllerStorage.class,
                AccountStorage.class, SharedPreferencesStorage.class}) {
            // Each storage class must have a static field named "instance", or ReflectionHelpers
            // throws.
            ReflectionHelpers.setStaticField(storage, "instance", null);
        }
        for (Class<?> holder : new Class<?>[]{DatabaseStorage.class, StatisticsStorage.class, ControllerStorage.class,
                AccountStorage.class, DeviceManager.class, ControllerManager.class, AccountManager.class, BleManager.class,
                ConnectionManager.class, NetworkDiscoveryManager.class}) {
            for (Field field : holder.getDeclaredFields()) {
                // Static collections and maps are emptied in place, so final fields work here.
                // Each such field must hold an object, since clear() on null throws.
                if (Modifier.isStatic(field.getModifiers()) && Collection.class.isAssignableFrom(field.getType())) {
                    ReflectionHelpers.<Collection<?>>getStaticField(field).clear();
                } else if (Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
                    ReflectionHelpers.<Map<?, ?>>getStaticField(field).clear();
                }
            }
        }
        // Being neither a collection nor a map, this static is not reached by the loop above and
        // is reset on its own.
        ConnectionManager.mConnectionPoint = ConnectionPoint.Lan;
        // its BLE client, bound to the Bluetooth adapter of the process
        ReflectionHelpers.setStaticField(BleStateManager.class, "INSTANCE", null);
    }

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity. With no launch intent, the next line
        // throws.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Starts the app from its launcher and lets its splash pass; returns the device list's screen. **/
    public static ActivityController<? extends Activity> startPastSplash() throws Exception {
        bindMainService();
        return launchPastSplash();
    }

    /**
     * Launches the launcher activity and lets its splash pass; returns the device list's screen. The splash's end shows
     * the list anew, with a new list view and adapter, so a test looks the list up once it is past.
     */
    public static ActivityController<? extends Activity> launchPastSplash() throws Exception {
        ActivityController<? extends Activity> main = launch();
        View splash = main.get().findViewById(R.id.activity_splash);
        // The splash view is looked up once and polled for up to 20 s.
        assertTrue("the splash does not go", until(() -> splash.getVisibility() == View.GONE, 20000));
        return main;
    }

    /** Ends a test on the controller: destroys its screens and the device list's, stops MainService, then the controller stand-in. **/
    public static void closeController(ActivityController<? extends Activity> main, ControllerStandIn standIn) {
        // the stand-in stops even after a failed start, or it holds its ports for the tests that follow
        try {
            // Screens opened over the device list go first, then the list itself.
            closeScreens();
            if (main != null) {
                main.pause().stop().destroy();
            }
            stopMainService();
        } finally {
            if (standIn != null) {
                standIn.stop();
            }
        }
    }

    /** Opens the screen that the Intent starts, and lets its presenter bind MainService. **/
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // nextScreen gives null when nothing was started, so this assert names the screen that is
        // missing.
        assertNotNull(screen.getSimpleName() + " is not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sScreens.add(controller);
        // Work that onCreate/onResume posted, such as binding MainService, runs before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the next screen that the activity started, over it: the activity under it pauses and stops, as on Android. **/
    public static <T extends Activity> ActivityController<T> openOver(Activity under, Class<T> screen) {
        Intent intent = nextScreen(under);
        // Only a screen that open() opened is paused and marked covered. Any other `under` is left
        // as it is.
        for (ActivityController<? extends Activity> controller : sScreens) {
            if (controller.get() == under) {
                controller.pause().stop();
                sCovered.add(under);
            }
        }
        return open(screen, intent);
    }

    /**
     * Goes back as Android does once the top screen finished: destroys the finishing screens that open() opened, from
     * the top, and brings back the one under each, until one stays; returns that screen.
     */
    public static Activity back() {
        for (int i = sScreens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = sScreens.get(i);
            // The covered mark is dropped either way. `stopped` records whether the screen still
            // needs pause/stop before destroy.
            boolean stopped = sCovered.remove(controller.get());
            if (stopped && !controller.get().isFinishing()) {
                // A covered screen that is not finishing comes back through restart and resume,
                // and is then returned below.
                controller.restart().resume();
                shadowOf(Looper.getMainLooper()).idle();
                stopped = false;
            }
            if (!controller.get().isFinishing()) {
                return controller.get();
            }
            sScreens.remove(i);
            (stopped ? controller : controller.pause().stop()).destroy();
        }
        return null;
    }

    /** Destroys the screen that open() opened. **/
    public static void close(Activity screen) {
        for (ActivityController<? extends Activity> controller : sScreens) {
            if (controller.get() == screen) {
                // Removing inside the for-each is only sound because the method returns right
                // after.
                sScreens.remove(controller);
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    /** Destroys the screens that open() opened and that are still there, the last first. **/
    public static void closeScreens() {
        for (int i = sScreens.size() - 1; i >= 0; i--) {
            // Already destroyed screens are skipped. Covered screens are already stopped, so they
            // go straight to destroy.
            if (!sScreens.get(i).get().isDestroyed()) {
                (sCovered.contains(sScreens.get(i).get()) ? sScreens.get(i) : sScreens.get(i).pause().stop()).destroy();
            }
        }
        sScreens.clear();
        sCovered.clear();
    }

    /** The next screen that the activity started (the permission requests of a new start aside). **/
    public static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            // Intents without a component, such as permission requests, are consumed and skipped.
            // The result is null once the queue is empty.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** The position of the row of a list whose text view shows the text, or -1. **/
    public static int position(ListView list, int textViewId, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built anew with no convertView. contentEquals compares the text
            // regardless of its CharSequence type.
            TextView view = adapter.getView(i, null, list).findViewById(textViewId);
            if (view != null && text.contentEquals(view.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the device list's site switcher and waits for the site in its drop-down; returns the drop-down. **/
    public static ListView openSites(Activity main, String site) throws InterruptedException {
        View switcher = main.findViewById(R.id.connectionPointSwitcher);
        switcher.findViewById(R.id.siteBackgroundLinearLayout).performClick();
        ListView sites = switcher.findViewById(R.id.listView);
        assertTrue("the site list has no \"" + site + "\"", until(
                () -> sites.getVisibility() == View.VISIBLE && position(sites, R.id.siteTextView, site) >= 0, 20000));
        return sites;
    }

    /** Picks the site in the device list's site switcher. **/
    public static void pickSite(Activity main, String site) throws InterruptedException {
        ListView sites = openSites(main, site);
        int position = position(sites, R.id.siteTextView, site);
        // The click passes the row's view, position and id, as a tap on that row does.
        sites.performItemClick(sites.getAdapter().getView(position, null, sites), position, sites.getAdapter().getItemId(position));
    }

    /** Picks "Add Controller" in the device list's site switcher; returns the Intent that it starts. **/
    public static Intent addController(Activity main) throws InterruptedException {
        pickSite(main, main.getString(R.string.site_selector_add_eot_controller));
        return nextScreen(main);
    }

    /** On the controller's address screen that the Intent starts, types the stand-in's address and port and goes on to the log-in screen. **/
    public static LogInActivity logInScreen(Intent controllerInfo) {
        ControllerInfoActivity info = open(ControllerInfoActivity.class, controllerInfo).get();
        ((EditText) info.findViewById(R.id.ipEditText)).setText(ControllerStandIn.IP);
        ((EditText) info.findViewById(R.id.portEditText)).setText(String.valueOf(ControllerStandIn.PORT));
        info.findViewById(R.id.nextButton).performClick();
        // If the screen does not finish on Next, the address was not taken and the test stops
        // here.
        assertTrue("the address screen stays", info.isFinishing());
        Intent next = nextScreen(info);
        // The address screen is destroyed before the log-in screen opens, as it finished.
        close(info);
        return open(LogInActivity.class, next).get();
    }

    /** Goes on to the log-in screen (logInScreen) and logs in with the user name and password typed there; returns that screen. **/
    public static LogInActivity logIn(Intent controllerInfo, String username, String password) {
        LogInActivity logIn = logInScreen(controllerInfo);
        ((EditText) logIn.findViewById(R.id.usernameTextView)).setText(username);
        ((EditText) logIn.findViewById(R.id.passwordTextView)).setText(password);
        assertTrue("the log-in button is not enabled", logIn.findViewById(R.id.logInButton).isEnabled());
        logIn.findViewById(R.id.logInButton).performClick();
        return logIn;
    }

    /** Waits for the log-in screen to go, and for the device list under it to show the controller's devices; returns its rows. **/
    public static Map<String, View> backToTheControllersDevices(ActivityController<? extends Activity> main,
            Activity logIn, ControllerStandIn standIn) throws InterruptedException {
        assertTrue("the log-in screen stays", until(logIn::isFinishing, 20000));
        close(logIn);
        // With the log-in screen gone, the device list comes back to the front.
        main.restart().resume();
        return theControllersDevices(main.get(), standIn);
    }

    /** The page of the device list's screen that shows now (each site has its own; the controller's is 3). **/
    public static int page(Activity main) {
        // This throws if frameLayout holds no fragment or the fragment has no arguments.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.frameLayout)
                .getArguments().getInt("page_index");
    }

    /** Waits for the device list to show the controller's page and devices; returns its rows. **/
    public static Map<String, View> theControllersDevices(Activity main, ControllerStandIn standIn) throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (ControllerStandIn.Device device : standIn.getDevices()) {
            names.add(device.getName());
        }
        // The result of until is not checked: the asserts below fail with the page and the rows
        // actually shown.
        until(() -> page(main) == 3 && rows(main.findViewById(R.id.frameLayout).findViewById(R.id.listView)).keySet().containsAll(names), 20000);
        assertEquals("the controller's page does not show", 3, page(main));
        Map<String, View> rows = rows(main.findViewById(R.id.frameLayout).findViewById(R.id.listView));
        assertTrue("the list " + rows.keySet() + " does not show the controller's devices " + names,
                rows.keySet().containsAll(names));
        return rows;
    }

    /** The 2FA token dialog that the screen shows, or null. **/
    public static AlertDialog tokenDialog(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog with the token title counts. A dismissed or other latest
        // dialog gives null.
        return dialog instanceof AlertDialog && dialog.isShowing() && screen.getString(R.string.dialog_sso_token_input_title)
                .contentEquals(shadowOf((AlertDialog) dialog).getTitle()) ? (AlertDialog) dialog : null;
    }

    /** Lets the app run (main looper and its threads, in real time) until the condition holds or the time is up. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // This advances the main looper's clock by 100 ms and runs what falls due. The
            // condition is checked after at least one pass, even when millis is 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still returns true.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Real time lets the app's background threads and the devices' sockets move on.
            Thread.sleep(50);
        }
    }

    /** Lets the app run until the device has heard no request for a second: the app holds the replies it asked for. **/
    public static boolean settled(LanDevice device) throws InterruptedException {
        // The device must be quiet for more than 1 s, within a 20 s limit.
        return until(() -> System.currentTimeMillis() - device.getLastRequestMillis() > 1000, 20000);
    }

    /** Lets the app run until the BLE device has heard no request for a second: the app is done with its answers. **/
    public static boolean settled(BleLedDevice device) throws InterruptedException {
        return until(() -> System.currentTimeMillis() - device.getLastRequestMillis() > 1000, 20000);
    }

    /** Lets the app run until the controller has heard no request for a second: the app holds the replies it asked for. **/
    public static boolean settled(ControllerStandIn controller) throws InterruptedException {
        return until(() -> System.currentTimeMillis() - controller.getLastRequestMillis() > 1000, 20000);
    }

    /** The rows a device or group list shows, by the name each row shows (R.id.nameTextView). */
    public static Map<String, View> rows(ListView list) {
        Map<String, View> rows = new HashMap<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return rows;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // A visible row is taken as shown, with the index made relative to the first visible
            // position. getChildAt gives null for others, which are then built from the adapter.
            View child = list.getChildAt(i - list.getFirstVisiblePosition());
            View row = child != null ? child : adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.nameTextView);
            if (name != null) {
                // Rows with the same name keep only the last one.
                rows.put(name.getText().toString(), row);
            }
        }
        return rows;
    }

    /** Types a name into the screen's name field, as the user does after tapping its edit button, and leaves the field. */
    public static void rename(Activity screen, EditText name, String text) {
        // Focus is checked before and after the tap, so the name field is proven to be reached
        // through the edit button.
        assertFalse("the name field has the focus before its edit button is tapped", name.hasFocus());
        screen.findViewById(R.id.editImageButton).performClick();
        assertTrue("the edit button does not focus the name field", name.hasFocus());
        name.setText(text);
        name.clearFocus();
    }

    /**
     * Makes a LAN group of the devices named, as the user does (job 21): the group list's menu opens the group editor
     * for a new group, which names it, ticks each device and saves the group when the user leaves it.
     */
    public static void createGroup(Activity groups, String name, String... hostnames) throws InterruptedException {
        shadowOf(groups).clickMenuItem(R.id.menu_groups_add);
        GroupEditorActivity editor = open(GroupEditorActivity.class, nextScreen(groups)).get();
        ListView list = (ListView) editor.findViewById(R.id.groupsListView);
        // The wait's result is not checked. A hostname that never shows fails below, since
        // rows(list).get gives null.
        until(() -> rows(list).keySet().containsAll(Arrays.asList(hostnames)), 10000);
        rename(editor, (EditText) editor.findViewById(R.id.nameTextView), name);
        for (String hostname : hostnames) {
            ((CheckBox) rows(list).get(hostname).findViewById(R.id.powerCheckBox)).setChecked(true);
        }
        TextView number = (TextView) editor.findViewById(R.id.numberTextView);
        // The editor's count must match the number of devices ticked, within 5 s, before leaving
        // saves the group.
        until(() -> String.valueOf(hostnames.length).equals(number.getText().toString()), 5000);
        // Leaving the editor is what saves the group.
        close(editor);
    }

    /** A finger put on a screen's dim bar at its bottom, the lowest level, and lifted there. */
    public static boolean touchBottomOfDimBar(View dimBar) throws InterruptedException {
        return touchBottomOfDimBar(dimBar, () -> true);
    }

    /** A finger put on a screen's dim bar at its bottom, held there until the condition holds (10 s at most), and lifted. */
    public static boolean touchBottomOfDimBar(View dimBar, BooleanSupplier held) throws InterruptedException {
        // The point is the last pixel inside the bar, at its bottom-right corner.
        float x = dimBar.getWidth() - 1;
        float y = dimBar.getHeight() - 1;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // The lift comes 50 ms after the touch, at the same point.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // A bar with no size yet gets no down event, and `taken` is false.
        boolean taken = dimBar.getWidth() > 0 && dimBar.getHeight() > 0 && dimBar.dispatchTouchEvent(down);
        until(held, 10000);
        dimBar.dispatchTouchEvent(up);
        // Both events go back to MotionEvent's pool only after they were dispatched.
        down.recycle();
        up.recycle();
        return taken;
    }
}
