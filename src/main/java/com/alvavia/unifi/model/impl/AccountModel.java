/*
 * Gives access to accounts by passing every list, add, remove, update and listener call to the
 * AccountStorage instance from AccountStorage.getInstance. The id of the current account is kept
 * apart from that storage, in its own private SharedPreferences file. getAccountList returns no
 * value, and the listener methods register with that same storage.
 */
package com.alvavia.unifi.model.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavia.unifi.model.interfaces.IAccountModel;
import com.alvavia.unifi.model.listener.IAccountModelListener;
import com.alvavia.unifi.model.storage.AccountStorage;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.Account;

public class AccountModel implements IAccountModel {

    private static final String ACCOUNT_SHARED_PREFERENCES = "AccountSharedPreferences";

    private SharedPreferences mSharedPreferences;
    private AccountStorage mAccountStorage;

    public AccountModel(Context context, IMainService mainService) {
        // The storage is fetched through getInstance with the context and service, not created
        // here.
        mAccountStorage = AccountStorage.getInstance(context, mainService);

        mSharedPreferences = context.getSharedPreferences(ACCOUNT_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    @Override
    public void addAccount(Account account) {
        mAccountStorage.addAccount(account);
    }

    @Override
    public void removeAccount(Account account) {
        mAccountStorage.removeAccount(account);
    }

    @Override
    public void updateAccount(Account account) {
        mAccountStorage.updateAccount(account);
    }

    @Override
    public void getAccountList() {
        mAccountStorage.getAccountList();
    }

    @Override
    public void addAccountModelListener(IAccountModelListener listener) {
        mAccountStorage.addAccountModelListener(listener);
    }

    @Override
    public void removeAccountModelListener(IAccountModelListener listener) {
        mAccountStorage.removeAccountModelListener(listener);
    }

    @Override
    public void setCurrentAccountId(String id) {
        if (null != mSharedPreferences) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // apply writes to disk in the background, but getCurrentAccountId sees the new value
            // at once; a null id removes the key.
            editor.putString("current_account_id", id).apply();
        }
    }

    @Override
    public String getCurrentAccountId() {
        String result = null;
        if (null != mSharedPreferences) {
            // Returns null when no id has been stored yet or after a null id was set.
            result = mSharedPreferences.getString("current_account_id", null);
        }
        return result;
    }
}
