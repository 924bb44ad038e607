/*
 * Lists every stored account in a ListView through a GenericAdapter, marks the current one, and
 * drives switching, deleting, logging in and two-factor token entry. setAdapter must run before
 * the service binds, because the list rebuild on connect calls mGenericAdapter without a null
 * check. The same rebuild turns the AccountManager's accounts into fresh AccountInfo rows in
 * mAccountInfoList on connect, after an SSO login, after a tap that switches accounts and after a
 * delete. Login replies come back through mIAccountListener, which moves the view to the SSOLogin
 * or SSOLoginTwoFA state.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.interfaces.IAccountsPresenter;
import com.alvavia.unifi.presenter.service.AccountManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Account;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IAccountsView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.ArrayList;
import java.util.List;

public class AccountsPresenter implements IAccountsPresenter {

    private IAccountsView mIAccountsView;
    private GenericAdapter mGenericAdapter;
    private AccountsData mAccountsData;
    private AccountManager mAccountManager;
    private Context mContext;
    private MainService mMainService;
    /**
     * The account the last rebuild treated as current, or the one the Login action looked up;
     * TokenInput sends the two-factor token to it.
     */
    private Account mAccount;
    /**
     * Rows shown by the adapter; they are cleared and refilled in place on each rebuild, so the
     * adapter is re-notified with the same list object.
     */
    private List<AccountInfo> mAccountInfoList = new ArrayList<>();

    /**
     * Binding starts here; AccountManager and the rows are available only after
     * onServiceConnected.
     */
    public AccountsPresenter (IAccountsView iAccountsView, Context context) {

        mIAccountsView = iAccountsView;
        mContext = context;

        mAccountsData = new AccountsData();

        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mMainService = ((MainService.MainBinder) service).getService();
            if (mMainService == null) {
                return;
            }
            // for register a account callback
            mAccountManager = mMainService.getAccountManager();
            mAccountManager.addIAccountListener(mIAccountListener);
            mAccount = mAccountManager.getCurrentAccount();
            List<Account> accounts = mAccountManager.getAccounts();
            mAccountInfoList.clear();
            // One row per stored account; only the row whose id equals the current account's id
            // gets mCurrent, so accounts A, B, C with B current mark only B. A null current
            // account leaves every row unmarked.
            for (Account account : accounts) {
                AccountInfo accountInfo = new AccountInfo(account.getId());
                accountInfo.mAccount = true;
                accountInfo.mAccountPhoto = account.getPictureBitmap();
                accountInfo.mAccountFirstName = account.getFirstName();
                accountInfo.mAccountLastName = account.getLastName();
                accountInfo.mAccountUserName = account.getUsername();
                if (mAccount != null) {
                    if (account.getId().equals(mAccount.getId())) {
                        accountInfo.mCurrent = true;
                    }
                }
                mAccountInfoList.add(accountInfo);
            }
            mGenericAdapter.notifyDataSetChanged(mAccountInfoList);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };

    private AccountManager.IAccountListener mIAccountListener = new AccountManager.IAccountListener() {
        @Override
        public void onFailure(Account account, AccountManager.Operation operation) {
        }

        @Override
        public void onResponse(Account account, AccountManager.Operation operation) {

            // Only login outcomes are handled; other operations are ignored.
            switch (operation) {
                case SSOLogin: {
                    // A completed SSO login may change the current account, so the list is rebuilt
                    // before the view changes state.
                    mAccount = mAccountManager.getCurrentAccount();
                    List<Account> accounts = mAccountManager.getAccounts();
                    mAccountInfoList.clear();
                    for (Account account1 : accounts) {
                        AccountInfo accountInfo = new AccountInfo(account1.getId());
                        accountInfo.mAccount = true;
                        accountInfo.mAccountPhoto = account1.getPictureBitmap();
                        accountInfo.mAccountFirstName = account1.getFirstName();
                        accountInfo.mAccountLastName = account1.getLastName();
                        accountInfo.mAccountUserName = account1.getUsername();
                        if (mAccount != null) {
                            if (account1.getId().equals(mAccount.getId())) {
                                accountInfo.mCurrent = true;
                            }
                        }
                        mAccountInfoList.add(accountInfo);
                    }
                    mGenericAdapter.notifyDataSetChanged(mAccountInfoList);
                    if (mIAccountsView != null) {
                        mIAccountsView.onStateChange(IAccountsView.State.SSOLogin);
                    }
                } break;
                case SSOLoginTwoFA: {
                    // The token supplied later through the TokenInput action is sent to mAccount.
                    mIAccountsView.onStateChange(IAccountsView.State.SSOLoginTwoFA);
                } break;
                default: break;
            }
        }
    };

    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Object o = mGenericAdapter.getItem(position);
            boolean isAccountInfo = o instanceof AccountInfo;
            if (isAccountInfo && mIAccountsView != null) {
                AccountInfo accountInfo = (AccountInfo) o;
                // A tap that arrives right after a long press finds mIsDeletingCycle set and only
                // clears it, so entering delete mode does not also switch accounts.
                if (!accountInfo.mIsDeletingCycle) {
                    // Switches by the tapped row's id, then re-reads the current account so the
                    // rebuilt rows move the mCurrent mark.
                    mAccountManager.setCurrentAccount(mAccountManager.getAccount(accountInfo.mAccountId));
                    mAccount = mAccountManager.getCurrentAccount();
                    List<Account> accounts = mAccountManager.getAccounts();
                    mAccountInfoList.clear();
                    for (Account account : accounts) {
                        AccountInfo accountInfo1 = new AccountInfo(account.getId());
                        accountInfo1.mAccount = true;
                        accountInfo1.mAccountPhoto = account.getPictureBitmap();
                        accountInfo1.mAccountFirstName = account.getFirstName();
                        accountInfo1.mAccountLastName = account.getLastName();
                        accountInfo1.mAccountUserName = account.getUsername();
                        if (mAccount != null) {
                            if (account.getId().equals(mAccount.getId())) {
                                accountInfo1.mCurrent = true;
                            }
                        }
                        mAccountInfoList.add(accountInfo1);
                    }
                    mGenericAdapter.notifyDataSetChanged(mAccountInfoList);
                } else {
                    accountInfo.mIsDeletingCycle = false;
                }
            } else {
                // Logs whichever of the two conditions failed; the tap is otherwise ignored.
                if (!isAccountInfo) {
                    Log.e(TAG, "mListItemClickListener, onItemClick(), object is not instanceof AccountInfo");
                }
                if (mIAccountsView == null) {
                    Log.e(TAG, "mListItemClickListener, onItemClick(), mIAccountsView is null");
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener mListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            Object o = mGenericAdapter.getItem(position);
            if (o instanceof AccountInfo) {
                if (mIAccountsView != null) {
                    AccountInfo accountInfo = (AccountInfo) o;
                    // Marks the row for deletion and flags the click that follows this long press
                    // so that it is swallowed.
                    accountInfo.mDeleted = true;
                    accountInfo.mIsDeletingCycle = true;
                    mGenericAdapter.notifyDataSetChanged(mAccountInfoList);

                    mIAccountsView.onStateChange(IAccountsView.State.DeleteMode);
                }
            }
            // Returning false leaves the long press unconsumed, which is why the follow-up tap is
            // filtered through mIsDeletingCycle.
            return false;
        }
    };

    @Override
    public void onDestroy() {

        // The listener is registered only after the service connects, hence the guard;
        // unbindService pairs with the constructor's bindService.
        if (mAccountManager != null) {
            mAccountManager.removeIAccountListener(mIAccountListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setAction(Action action) {

        switch (action.mActionType) {
            case Login: {
                // Before the service connects, the login request is dropped. The account returned
                // by getAccount receives login() and becomes mAccount, the target of a later
                // TokenInput.
                if (mAccountManager != null) {
                    mAccount = mAccountManager.getAccount(action.mUsername, action.mPassword);
                    mAccount.login();
                }
            } break;
            case DeleteAccount: {
                if (mAccountManager != null) {
                    // Deletes by the action's id, then rebuilds the rows so the removed account no
                    // longer appears.
                    mAccountManager.deleteAccount(mAccountManager.getAccount(action.mId));
                    getAccountData();
                    mGenericAdapter.notifyDataSetChanged(mAccountInfoList);
                }
            } break;
            case TokenInput: {
                // The token goes to whichever account mAccount holds: the one from the last Login,
                // or the current one from the last rebuild.
                if (mAccount != null) {
                    mAccount.twoFALogin(action.mToken);
                }
            } break;
            default: break;
        }
    }

    @Override
    public AccountsData getData() {

        return mAccountsData;
    }

    @Override
    public void setAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {

        // If either argument is null, this returns before the adapter and the click listeners are
        // installed.
        if (iGenericAdapterView == null || listView == null) {
            return;
        }
        mGenericAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mGenericAdapter);
        listView.setOnItemClickListener(mListItemClickListener);
        listView.setOnItemLongClickListener(mListItemLongClickListener);
    }

    /**
     * The same rebuild as the listeners above, but without notifying the adapter; it needs
     * mAccountManager set, which the DeleteAccount branch checks before calling.
     */
    private void getAccountData () {
        mAccount = mAccountManager.getCurrentAccount();
        List<Account> accounts = mAccountManager.getAccounts();

        mAccountInfoList.clear();

        for (Account account : accounts) {

            AccountInfo accountInfo = new AccountInfo(account.getId());
            accountInfo.mAccount = true;
            accountInfo.mAccountPhoto = account.getPictureBitmap();
            accountInfo.mAccountFirstName = account.getFirstName();
            accountInfo.mAccountLastName = account.getLastName();
            accountInfo.mAccountUserName = account.getUsername();
            if (mAccount != null) {
                if (account.getId().equals(mAccount.getId())) {
                    accountInfo.mCurrent = true;
                }
            }
            mAccountInfoList.add(accountInfo);
        }
    }

    private static final String TAG = "AccountsPresenter";

}
