/*
 * Fills a single AccountData with the current account's photo, first, last and user names plus the
 * number of stored accounts, for the account screen. Data is loaded when MainService binds and
 * again on each resume, and the view is told to update after each load. onDestroy removes the
 * account listener and unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IAccountPresenter;
import com.alvavia.unifi.presenter.service.AccountManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Account;
import com.alvavia.unifi.view.interfaces.IAccountView;

public class AccountPresenter implements IAccountPresenter {

    private IAccountView mIAccountView;
    private AccountData mAccountData;
    private AccountManager mAccountManager;
    private Context mContext;
    private MainService mMainService;

    public AccountPresenter (IAccountView iAccountView, Context context) {

        mIAccountView = iAccountView;
        mContext = context;

        mAccountData = new AccountData();

        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // getAccountData returns without doing anything before this point, so the first real
            // load happens here.
            mMainService = ((MainService.MainBinder) service).getService();
            getAccountData();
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

        }
    };

    @Override
    public void onDestroy() {

        // Guarded because mAccountManager is set only by getAccountData after the service
        // connects.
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

        getAccountData();
    }

    @Override
    public void setAction(Action action) {

        // No action type is handled, so every action is ignored.
        switch (action.actionType) {
            default: break;
        }
    }



    @Override
    public AccountData getData() {

        return mAccountData;
    }

    /**
     * Returns early when the service is not yet bound, for example on onResume before
     * onServiceConnected. Each run that gets past this check calls addIAccountListener again.
     */
    private void getAccountData () {

        if (mMainService == null) {
            return;
        }
        // for register a account callback
        mAccountManager = mMainService.getAccountManager();
        mAccountManager.addIAccountListener(mIAccountListener);
        Account account = mAccountManager.getCurrentAccount();
        // The size counts all stored accounts whether or not one is current: two stored with none
        // current gives mAccount false and mAccountsSize 2.
        mAccountData.mAccountsSize = mAccountManager.getAccounts().size();
        if (account != null ) {
            mAccountData.mAccount = true;
            mAccountData.mAccountPhoto = account.getPictureBitmap();
            mAccountData.mAccountFirstName = account.getFirstName();
            mAccountData.mAccountLastName = account.getLastName();
            mAccountData.mAccountUserName = account.getUsername();
        } else {
            // Photo and names are left over from any earlier load when no account is current.
            mAccountData.mAccount = false;
        }
        if (mIAccountView != null ) {
            mIAccountView.updateStatus();
        }
    }

}
