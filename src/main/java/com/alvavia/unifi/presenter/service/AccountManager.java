/*
 * Keeps accounts in a static id-keyed map and tracks the current one. The constructor creates an
 * AccountModel and requests its stored accounts. The callback turns each stored account into an
 * Account; if the model's current id matches one, it calls userSelf on it, else it signals
 * readiness at once. Otherwise readiness is signalled only when onResponse sees ControllerList.
 * onResponse and onFailure update state and then notify every IAccountListener in a static list.
 */
package com.alvavia.unifi.presenter.service;

import android.content.Context;

import com.alvavia.unifi.model.impl.AccountModel;
import com.alvavia.unifi.model.interfaces.IAccountModel;
import com.alvavia.unifi.model.listener.IAccountModelListener;
import com.alvavia.unifi.model.utility.ModelAccount;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.controller.ControllerType;
import com.alvavia.unifi.presenter.utility.Account;
import com.alvavia.unifi.presenter.utility.Setup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountManager {

    //fields
    private static final String TAG = "AccountManager";

    //service
    private Context mContext;
    private MainService mMainService;

    //account
    private Account mAccount;
    /**
     * Static, so it is shared by every instance; check-then-put steps hold its lock so they act as
     * one step.
     */
    private static final Map<String, Account> mAccounts = Collections.synchronizedMap(new HashMap<String, Account>());
    private boolean mAccountDataPrepared = false;

    //model
    private static IAccountModel mIAccountModel;
    private IAccountModelListener mIAccountModelListener = new IAccountModelListener() {
        @Override
        public void onModelAccountGotten(List<ModelAccount> modelAccounts) {
            // A loaded account replaces any entry with the same id, and loadAccount skips any
            // entry whose id is null.
            for (ModelAccount modelAccount : modelAccounts) loadAccount(modelAccount);
            // This is null when the stored current id is absent or unknown, which sends control to
            // setDataReady.
            mAccount = getAccount(mIAccountModel.getCurrentAccountId());
            if (mAccount != null) mAccount.userSelf();
            else setDataReady();
        }
    };

    //listener
    private static final List<IAccountListener> mIAccountListeners = Collections.synchronizedList(new ArrayList<IAccountListener>());

    // Constructor ---------------------------------------------------------------------------------

    protected AccountManager(Context context, MainService mainService) {
        mContext = context;
        mMainService = mainService;
        mIAccountModel = new AccountModel(mContext, mMainService);
        // The listener is registered before the list is requested, so the result can reach
        // onModelAccountGotten.
        mIAccountModel.addAccountModelListener(mIAccountModelListener);
        mIAccountModel.getAccountList();
    }

    /**
     * Only the model listener is detached; the static accounts and listeners remain.
     */
    public void destroy() {
        if (mIAccountModel != null) mIAccountModel.removeAccountModelListener(mIAccountModelListener);
    }

    // Account Tools ---------------------------------------------------------------------------------

    public synchronized void addAccount(Account account) {
        if (account == null) return;
        synchronized (mAccounts) {
            // An existing id keeps its earlier object, yet the model is still asked to add the one
            // passed in.
            if (!mAccounts.containsKey(account.getId())) mAccounts.put(account.getId(), account);
        }
        mIAccountModel.addAccount(account);
    }

    public synchronized void deleteAccount(Account account) {
        if (account == null) return;
        // Clearing the current account through setCurrentAccount(null) triggers no logout and
        // leaves the model's stored current id unchanged.
        if (account == getCurrentAccount()) setCurrentAccount(null);
        synchronized (mAccounts) {
            if (mAccounts.containsKey(account.getId())) mAccounts.remove(account.getId());
        }
        mIAccountModel.removeAccount(account);
    }

    public synchronized void updateAccount(Account account) {
        mIAccountModel.updateAccount(account);
    }

    public List<Account> getAccounts() {
        return new ArrayList<>(mAccounts.values());
    }

    /**
     * An unknown id yields a fresh Account that is not put in the map; call addAccount to keep it.
     */
    public Account getAccount(String id, String mail) {
        synchronized (mAccounts) {
            if (mAccounts.containsKey(id)) return mAccounts.get(id);
            else return new Account(id, id, mail, this, mContext, mMainService);
        }
    }

    public Account getAccount(String id) {
        synchronized (mAccounts) {
            return mAccounts.containsKey(id) ? mAccounts.get(id) : null;
        }
    }

    /**
     * Logout and userSelf run only when switching between two non-null accounts with different
     * ids. For example, with current id 1 and new id 2, account 1 logs out, 2 becomes current,
     * userSelf runs on it and id 2 is stored in the model. The same id or a null previous account
     * just stores the id.
     */
    public void setCurrentAccount(Account account) {
        boolean isNewAccount = false;
        if (mAccount != null && account != null && mAccount.getId() != null &&
                !mAccount.getId().equals(account.getId())) {
            mAccount.logout();
            isNewAccount = true;
        }
        mAccount = account;
        if (mAccount != null && mAccount.getId() != null) {
            if (isNewAccount) mAccount.userSelf();
            mIAccountModel.setCurrentAccountId(mAccount.getId());
        }
    }

    public Account getCurrentAccount() {
        return mAccount;
    }

    // Account Listener -----------------------------------------------------------------------------

    public void addIAccountListener(IAccountListener listener) {
        synchronized (mIAccountListeners) {
            // Adding the same listener twice has no effect.
            if (!mIAccountListeners.contains(listener)) mIAccountListeners.add(listener);
        }
    }

    public void removeIAccountListener(IAccountListener listener) {
        synchronized (mIAccountListeners) {
            mIAccountListeners.remove(listener);
        }
    }

    // Tools ---------------------------------------------------------------------------------------

    private synchronized void loadAccount(ModelAccount modelAccount) {
        if (modelAccount.getId() == null) return;
        Account account = new Account(
                modelAccount.getId(), modelAccount.getUsername(),
                modelAccount.getMail(), modelAccount.getPassword(),
                modelAccount.getPicture(), modelAccount.getFirstName(),
                modelAccount.getLastName(), modelAccount.getAccessToken(),
                modelAccount.getExpiredTime(), this, mContext, mMainService);
        synchronized (mAccounts) {
            mAccounts.put(account.getId(), account);
        }
    }

    /**
     * Local state changes before listeners hear of it: on SSOLogin the account is already in the
     * map, and on ControllerList the ControllerManager has already been told data is ready. Other
     * operations are only forwarded.
     */
    public void onResponse(Account account, Operation operation) {
        switch (operation) {
            case ControllerList:
                setDataReady();
                break;
            case SSOLogin:
                addAccount(account);
                break;
        }
        // Iterating a copy lets a listener add or remove listeners during its callback without
        // breaking the loop.
        for (IAccountListener listener : new ArrayList<>(mIAccountListeners)) {
            listener.onResponse(account, operation);
        }
    }

    public void onFailure(Account account, Operation operation) {
        for (IAccountListener listener : new ArrayList<>(mIAccountListeners)) {
            listener.onFailure(account, operation);
        }
    }

    public ControllerManager getControllerManager() {
        if (mMainService != null) return mMainService.getControllerManager();
        return null;
    }

    protected void deleteController(Controller controller) {
        // Each known account is asked to drop the controller.
        for (Account account : mAccounts.values()) {
            account.deleteController(controller);
        }
    }

    public void setupController(Setup setup) {
        ControllerManager controllerManager = mMainService.getControllerManager();
        // With a current account and SSO enabled, the account performs the setup. Otherwise a
        // Local controller is fetched from the ControllerManager and logged in, using the SSO
        // credentials when SSO is on but no account is current and the local ones otherwise.
        if (mAccount != null && setup.getSSOEnabled()) mAccount.setupController(setup);
        else controllerManager.getController(
                null, setup.getIp(), setup.getControllerName(), setup.getPort(),
                (setup.getSSOEnabled() ? setup.getSSOUsername() : setup.getLocalUsername()),
                (setup.getSSOEnabled() ? setup.getSSOPassword() : setup.getLocalPassword()),
                ControllerType.Local).mController.logIn();
    }

    private void setDataReady() {
        // Each call notifies the ControllerManager again, whether it comes from the stored-account
        // callback or from a ControllerList response.
        mAccountDataPrepared = true;
        mMainService.getControllerManager().onAccountManagerReady();
    }

    // Interface -----------------------------------------------------------------------------------

    public interface IAccountListener {
        void onResponse(Account account, Operation operation);
        void onFailure(Account account, Operation operation);
    }

    /**
     * Kinds of account request whose outcome is passed to onResponse and onFailure.
     */
    public enum Operation {
        SSOLogin,
        SSOLoginTwoFA,
        Picture,
        SSOUserSelf,
        ControllerList
    }
}
