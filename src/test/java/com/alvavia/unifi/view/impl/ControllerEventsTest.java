/*
 * Checks that controller events alone update the device list. Before each test a ControllerStandIn
 * starts, and after it the app and the controller close. The test logs in through the app's own
 * screens and waits until the app subscribes to the controller's events. It then records how many
 * requests the controller has heard, and pushes three events: adopt, output and name. Each one
 * must show in the light's row, and no "GET /v1/devices" may follow the mark.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Jobs 32 and 35, the controller's MQTT events: while the app shows the controller's devices, another user of the
 * controller adopts a device, switches it on and renames it; the app's list shows each change as the controller's events
 * tell it, without asking the controller for its devices again.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerEventsTest {
    /**
     * Each AppStart.until poll gives up after 20000 ms and returns false, so the assertion fails
     * with its message.
     */
    private static final long DEADLINE_MS = 20000;

    private ControllerStandIn mStandIn;
    private ActivityController<? extends Activity> mMain;

    @Before
    public void startController() throws Exception {
        mStandIn = new ControllerStandIn().start();
    }

    @After
    public void stopController() {
        AppStart.closeController(mMain, mStandIn);
    }

    /** The row that the device list shows now for the name, or null. **/
    private View row(String name) {
        // The lookup is by the name shown now, so after a rename the old name finds nothing; the
        // waits check for null first.
        return AppStart.rows(mMain.get().findViewById(R.id.frameLayout).findViewById(R.id.listView)).get(name);
    }

    @Test(timeout = 90000)
    public void anotherUsersChangesShowInTheListAsTheControllerTellsThem() throws Exception {
        ControllerStandIn.Device light = mStandIn.light;
        // Unadopted before the app starts, so the first device list shows the light's adopt
        // button, which the check below relies on.
        light.unadopt();
        mMain = AppStart.startPastSplash();
        Intent controllerInfo = AppStart.addController(mMain.get());
        // The address screen that addController started covers the list, so the list pauses and
        // stops under it.
        mMain.pause().stop();
        AppStart.backToTheControllersDevices(mMain,
                AppStart.logIn(controllerInfo, ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD), mStandIn);
        // An event pushed before the app subscribes would reach nobody, so the changes wait for
        // this.
        assertTrue("the app does not listen to the controller's events", AppStart.until(mStandIn::hasEventSubscriber, DEADLINE_MS));
        assertTrue("the app is still busy with the controller", AppStart.settled(mStandIn));
        assertEquals(View.VISIBLE, row(light.getName()).findViewById(R.id.adoptButton).getVisibility());
        List<String> requests = mStandIn.getRequests();
        // Marks how many requests came before the events; the final check looks only past this
        // mark.
        int asked = requests.size();

        // The adopt event carries no value, hence null.
        mStandIn.change(light, "adopt", null);
        assertTrue("the light does not show adopted", AppStart.until(() -> row(light.getName()) != null
                && row(light.getName()).findViewById(R.id.adoptButton).getVisibility() == View.GONE
                && row(light.getName()).findViewById(R.id.powerImageButton).getVisibility() == View.VISIBLE, DEADLINE_MS));

        mStandIn.change(light, "config-output", 1);
        // The ImageView's drawable is compared by the resource it was created from, read through
        // Robolectric's shadow.
        assertTrue("the light does not show on", AppStart.until(() -> shadowOf(((ImageView) row(light.getName())
                .findViewById(R.id.powerImageButton)).getDrawable()).getCreatedFromResId() == R.drawable.btn_pwr_on, DEADLINE_MS));

        mStandIn.change(light, "config-name", "Kitchen island");
        // The row is found under the new name only once the list has taken the name event.
        assertTrue("the light does not show its new name", AppStart.until(() -> row("Kitchen island") != null, DEADLINE_MS));
        assertTrue("the app asked the controller for its devices again: " + requests.subList(asked, requests.size()),
                !requests.subList(asked, requests.size()).contains("GET /v1/devices"));
    }
}
