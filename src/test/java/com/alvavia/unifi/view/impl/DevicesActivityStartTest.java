/*
 * Checks the app's first screen under Robolectric. After the main service is bound and the
 * launcher activity is started, the screen is a DevicesActivity with its splash view visible. Six
 * seconds of main-looper time later, the splash is gone and the device list is shown. The drawer
 * is closed, with its lights item checked and its groups item visible. The @After method stops the
 * main service so the next test starts without it.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityStartTest {

    @After
    public void stopApp() {
        AppStart.stopMainService();
    }

    @Test
    public void launcherShowsSplashThenDeviceListWithDrawer() throws Exception {
        AppStart.bindMainService();
        Activity activity = AppStart.launch().get();

        // Before any looper time passes, the splash view covers the device list.
        assertTrue(activity instanceof DevicesActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_splash).getVisibility());

        // Runs the main looper's queued tasks across six seconds of simulated clock time, with no
        // real waiting; the splash is expected to be hidden by the end of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(View.GONE, activity.findViewById(R.id.activity_splash).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.frameLayout).findViewById(R.id.listView);
        assertTrue(list.isShown());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        assertTrue(navigation.getMenu().findItem(R.id.nav_lights).isChecked());
        assertTrue(navigation.getMenu().findItem(R.id.nav_groups).isVisible());
        // The drawer must start closed even though its menu is already set up.
        assertTrue(!drawer.isDrawerOpen(navigation));
    }
}
