package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alvavia.stubs.controller.ControllerStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

/**
 * Job 33, from the app's start: the log-in screen's "create account" leads to the account form, which creates the
 * account on the controller and logs in with it. And a token near its exp is renewed by logging in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerAccountTest {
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

    @Test(timeout = 90000)
    public void aNewAccountIsCreatedOnTheControllerAndLogsIn() throws Exception {
        mMain = AppStart.startPastSplash();
        Intent controllerInfo = AppStart.addController(mMain.get());
        // The main screen is paused and stopped before the log-in screen opens over it, in the
        // order Android uses for a covered screen.
        mMain.pause().stop();
        LogInActivity logIn = AppStart.logInScreen(controllerInfo);
        logIn.findViewById(R.id.createAccountButton).performClick();
        AccountInfoActivity account = AppStart.open(AccountInfoActivity.class, AppStart.nextScreen(logIn)).get();
        ((EditText) account.findViewById(R.id.ipEditText)).setText(ControllerStandIn.IP);
        ((EditText) account.findViewById(R.id.portEditText)).setText(String.valueOf(ControllerStandIn.PORT));
        ((EditText) account.findViewById(R.id.usernameTextView)).setText("night-owl");
        ((EditText) account.findViewById(R.id.passwordTextView)).setText("Dim-at-11pm");
        account.findViewById(R.id.createAccountButton).performClick();

        // The form finishing is the only sign that register and login both went through, so the
        // test waits for it for up to 20 s.
        assertTrue("the account screen stays", AppStart.until(account::isFinishing, 20000));
        AppStart.close(account);
        assertEquals("Dim-at-11pm", mStandIn.getPassword("night-owl"));
        assertEquals(Collections.singletonList("night-owl"), mStandIn.getLogInUsernames());
        // Only the first two requests are compared, so later calls the app makes once logged in do
        // not fail the test.
        assertEquals(Arrays.asList("POST /v1/register", "POST /v1/login"), mStandIn.getRequests().subList(0, 2));
        AppStart.backToTheControllersDevices(mMain, logIn, mStandIn);
    }

    @Test(timeout = 90000)
    public void aTokenNearItsExpIsRenewedByLoggingInAgain() throws Exception {
        mStandIn.setTokenLifetimeSeconds(4);
        mMain = AppStart.startPastSplash();
        Intent controllerInfo = AppStart.addController(mMain.get());
        mMain.pause().stop();
        // The first log-in counts as one of the three, so two renewals are needed: for example at
        // about 0 s, 3 s and 6 s, well inside the 25 s wait.
        AppStart.backToTheControllersDevices(mMain,
                AppStart.logIn(controllerInfo, ControllerStandIn.USERNAME, ControllerStandIn.PASSWORD), mStandIn);
        // each token's exp is 4 s after its log-in: the app logs in again a second before it, and again with the new token
        assertTrue("the app logged in " + mStandIn.getLogInUsernames().size() + " times, not 3",
                AppStart.until(() -> mStandIn.getLogInUsernames().size() >= 3, 25000));
    }
}
