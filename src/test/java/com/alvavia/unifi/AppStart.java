package com.alvavia.unifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alvavia.unifi.presenter.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: plays Android's part of binding MainService (Robolectric's bindService hands out
 * no binder by itself) and of announcing the network, then launches the activity that the manifest declares as the launcher.
 */
public final class AppStart {

    private AppStart() {
    }

    public static MainService bindMainService() {
        Application application = RuntimeEnvironment.getApplication();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // Android tells each new connectivity receiver the network's state, after the registering call has returned
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MainService.class), service.onBind(new Intent(application, MainService.class)));
        return service;
    }

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
    }
}
