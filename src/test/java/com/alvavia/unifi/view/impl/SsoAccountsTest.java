package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavia.stubs.sso.SsoStandIn;
import com.alvavia.unifi.AppStart;
import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.IAccountsPresenter;
import com.alvavia.unifi.presenter.service.AccountManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 42 on the SSO stand-in: signing in to accounts on the accounts screen (one with a 2FA token), switching the
 * current account and deleting one; a wrong password signs no one in.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoAccountsTest {
    /**
     * Each account is username, password, token (null when none is asked), first name and last
     * name. Bob must give 246810.
     */
    private final SsoStandIn mSso = new SsoStandIn(
            new SsoStandIn.Account("alice", "Alice-pass-1", null, "Alice", "Smith"),
            new SsoStandIn.Account("bob", "Bob-pass-2", "246810", "Bob", "Jones"));
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();
    private MainService mService;
    private ListView mList;

    @After
    public void stop() {
        // Destroys the screens in reverse order of opening, top first.
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            mScreens.get(i).pause().stop().destroy();
        }
        AppStart.stopMainService();
        mSso.stop();
    }

    /**
     * Starts the app and opens the accounts screen. AboutActivity's account entry (:243) shows only when the flavor,
     * a literal there, is "internal"; this build is "official", so the account screen is started as that entry does.
     */
    private AccountsActivity openAccounts() throws Exception {
        mSso.start();
        mService = AppStart.bindMainService();
        mScreens.add(AppStart.launch());
        // AccountActivity is built from an Intent on the launched screen. Its account button then
        // starts AccountsActivity, whose Intent is taken from Robolectric's queue and built.
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class,
                new Intent(mScreens.get(0).get(), AccountActivity.class)).setup();
        mScreens.add(account);
        account.get().findViewById(R.id.account).performClick();
        ActivityController<AccountsActivity> accounts = Robolectric.buildActivity(AccountsActivity.class,
                shadowOf(account.get()).getNextStartedActivity()).setup();
        mScreens.add(accounts);
        // Runs what the accounts screen posted while being set up before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        mList = (ListView) accounts.get().findViewById(R.id.listView);
        return accounts.get();
    }

    /** The add button's dialog, filled in and confirmed. **/
    private static void signIn(AccountsActivity screen, String username, String password) {
        screen.findViewById(R.id.addButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add button's dialog is the latest one shown. The positive button submits the two
        // fields.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.usernameTextView)).setText(username);
        ((EditText) dialog.findViewById(R.id.passwordTextView)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int position(String name) {
        // Matches each adapter item's first and last name joined by one space, and returns -1 when
        // none matches. Callers use the position as a child index too, which holds only while the
        // list's first row is laid out at child 0.
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            IAccountsPresenter.AccountInfo info = (IAccountsPresenter.AccountInfo) mList.getAdapter().getItem(i);
            if (name.equals(info.mAccountFirstName + " " + info.mAccountLastName)) {
                return i;
            }
        }
        return -1;
    }

    /** The names the list shows, the current account's first. **/
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // The current account's row goes in at index 0 and the others are appended. Rows Alice
        // (not current) then Bob (current) give [Bob, Alice].
        AppStart.rows(mList).forEach((name, row) -> names.add(
                row.findViewById(R.id.currentImageView).getVisibility() == View.VISIBLE ? 0 : names.size(), name));
        return names;
    }

    @Test(timeout = 90000)
    public void signInWithAndWithoutATokenSwitchAndDeleteAnAccount() throws Exception {
        AccountsActivity screen = openAccounts();
        signIn(screen, "alice", "Alice-pass-1");
        assertTrue("alice is not signed in", AppStart.until(() -> listed().equals(Arrays.asList("Alice Smith")), 20000));

        signIn(screen, "bob", "Bob-pass-2");
        // Bob's account has a token, so signing in must open the token dialog within 20 s.
        assertTrue("no 2FA token asked", AppStart.until(() -> AppStart.tokenDialog(screen) != null, 20000));
        AlertDialog token = AppStart.tokenDialog(screen);
        ((EditText) token.findViewById(R.id.name)).setText("246810");
        token.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("bob is not the current account: " + listed(),
                AppStart.until(() -> listed().equals(Arrays.asList("Bob Jones", "Alice Smith")), 20000));

        int alice = position("Alice Smith");
        mList.performItemClick(mList.getChildAt(alice), alice, alice);
        assertTrue("alice is not the current account: " + listed(),
                AppStart.until(() -> listed().equals(Arrays.asList("Alice Smith", "Bob Jones")), 5000));
        assertTrue("alice's session is not read again", AppStart.until(
                () -> mSso.getRequests().contains("GET /api/sso/v1/user/self alice 200"), 20000));

        int bob = position("Bob Jones");
        // A long click shows the row's delete button. The row is looked up again after the looper
        // runs, then its button is clicked.
        mList.getOnItemLongClickListener().onItemLongClick(mList, mList.getChildAt(bob), bob, bob);
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.rows(mList).get("Bob Jones").findViewById(R.id.deleteImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alice Smith"), listed());
        // Deleting removes the account from the account manager as well as from the list.
        assertEquals(Arrays.asList("alice"), ids(mService.getAccountManager().getAccounts()));
    }

    private static List<String> ids(List<Account> accounts) {
        List<String> ids = new ArrayList<>();
        accounts.forEach(account -> ids.add(account.getId()));
        return ids;
    }

    /** AccountManager reports the failed sign-in to its listeners; the accounts screen answers none of it. **/
    @Test(timeout = 90000)
    public void aWrongPasswordSignsNoOneIn() throws Exception {
        AccountsActivity screen = openAccounts();
        // A thread-safe list, because the listener may be called on a thread other than the one
        // polling it.
        List<AccountManager.Operation> failures = new CopyOnWriteArrayList<>();
        mService.getAccountManager().addIAccountListener(new AccountManager.IAccountListener() {
            @Override
            public void onResponse(Account account, AccountManager.Operation operation) {
            }

            @Override
            public void onFailure(Account account, AccountManager.Operation operation) {
                failures.add(operation);
            }
        });
        signIn(screen, "bob", "Bob-pass-3");
        assertTrue("the failure is not reported",
                AppStart.until(() -> failures.contains(AccountManager.Operation.SSOLogin), 20000));
        assertEquals(Arrays.asList("POST /api/sso/v1/login - 401"), mSso.getRequests());
        // the screen's progress goes at its timeout, with no account and no token asked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(listed().isEmpty());
        assertTrue(AppStart.tokenDialog(screen) == null);
        assertTrue(mService.getAccountManager().getAccounts().isEmpty());
    }
}
