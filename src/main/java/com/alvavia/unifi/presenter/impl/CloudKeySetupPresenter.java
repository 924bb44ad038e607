/*
 * Drives the Cloud Key setup form by gathering controller name, SSO and local account fields into
 * one CloudKeySetupData object that the view reads through getData. The constructor seeds that
 * object from the chosen CloudKeyInfo and binds MainService. On connection it looks up the
 * device's BLE utility by MAC to build a list of selectable aggregated devices, then registers for
 * account events and copies the current account into the data. View actions arrive through
 * setAction, which updates fields, starts SSO logins or queues a BLE disconnect. Account callbacks
 * report login results back to the view as status changes.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListView;

import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.command.DisconnectCommand;
import com.alvavia.unifi.presenter.interfaces.ICloudKeySetupPresenter;
import com.alvavia.unifi.presenter.service.AccountManager;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Account;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.CloudKeyBleUtility;
import com.alvavia.unifi.view.interfaces.ICloudKeySetupView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudKeySetupPresenter implements ICloudKeySetupPresenter {

    private static final String TAG = "CloudKeySetupPresenter";
    private Context mContext;
    private MainService mMainService;
    private ICloudKeySetupView mICloudKeySetupView;
    private CloudKeyInfo mCloudKeyInfo;
    private BleManager mBleManager;
    private CloudKeyBleUtility mBleUtility;
    private GenericAdapter mAdapter;
    private AccountManager mAccountManager;
    private Account mAccount;
    /**
     * One entry per aggregated device reported by the Cloud Key's BLE utility; each starts
     * unselected, and this same list object is handed to the adapter.
     */
    private final List<DeviceSelector> mDeviceSelectors = Collections.synchronizedList(new ArrayList<DeviceSelector>());
    /**
     * Created in the constructor, so it exists before any callback writes to it; getData returns
     * this same instance, so the view sees later updates without asking again.
     */
    private CloudKeySetupData mCloudKeySetupData;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            mBleManager = mMainService.getBleManager();
            if (mBleManager == null) {
                return;
            }
            // The device is matched by the MAC from the CloudKeyInfo given to the constructor; if
            // no CloudKeyBleUtility is found, no device list is built and mBleUtility stays null,
            // which later makes the Disconnect action do nothing.
            BleUtility bleUtility = mBleManager.getBleUtility(mCloudKeyInfo.getMac());
            if (bleUtility != null && bleUtility instanceof CloudKeyBleUtility) {
                mBleUtility = (CloudKeyBleUtility) bleUtility;
                for (CloudKeyBleUtility.DeviceInfo deviceInfo : mBleUtility.getAggregatedDevices()) {
                    DeviceSelector deviceSelector = new DeviceSelector();
                    deviceSelector.mDevice = deviceInfo;
                    deviceSelector.mSelected = false;
                    mDeviceSelectors.add(deviceSelector);
                }
                // setAdapter also calls notifyDataSetChanged, so the list reaches the adapter
                // whichever of the two happens first.
                notifyDataSetChanged();
            }
            mAccountManager = mMainService.getAccountManager();
            if (mAccountManager == null) {
                return;
            }
            // The listener is registered before the current account is read, and onDestroy removes
            // it.
            mAccountManager.addIAccountListener(mIAccountListener);
            mAccount = mAccountManager.getCurrentAccount();
            // With no signed-in account, the SSO fields keep whatever the view has set through
            // setAction.
            if (mAccount != null) {
                mCloudKeySetupData.mAccount = mAccount;
                mCloudKeySetupData.mSsoUsername = mAccount.getUsername();
                mCloudKeySetupData.mSsoMail = mAccount.getMail();
                mCloudKeySetupData.mSsoPassword = mAccount.getPassword();
                mCloudKeySetupData.mPictureBitmap = mAccount.getPictureBitmap();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };
    private AccountManager.IAccountListener mIAccountListener = new AccountManager.IAccountListener() {

        @Override
        public void onResponse(Account account, AccountManager.Operation operation) {
            // Events for any account other than the held one are ignored; with no held account, or
            // one without an id, every event is dropped. Because an SSOLogin action replaces
            // mAccount, responses are matched against the account most recently logged in.
            if (mAccount == null || mAccount.getId() == null || !mAccount.getId().equals(account.getId())) {
                return;
            }

            switch (operation) {
                case SSOLogin:
                    // The response's account object replaces the held one, since it carries the
                    // logged-in username and mail.
                    mAccount = account;
                    mCloudKeySetupData.mAccount = account;
                    mCloudKeySetupData.mSsoUsername = mAccount.getUsername();
                    mCloudKeySetupData.mSsoMail = mAccount.getMail();
                    if (mICloudKeySetupView != null) {
                        mCloudKeySetupData.mSsoEnabled = true;
                        mICloudKeySetupView.onStatusChange(ICloudKeySetupView.Status.SSOLoginSuccess);
                    }
                    break;
                case SSOLoginTwoFA:
                    mAccount = account;
                    if (mICloudKeySetupView != null) {
                        mICloudKeySetupView.onStatusChange(ICloudKeySetupView.Status.SSOLoginTwoFARequired);
                    }
                    break;
                case Picture:
                    // The bitmap is read from the held account, which matched the event's account
                    // by id above.
                    mCloudKeySetupData.mPictureBitmap = mAccount.getPictureBitmap();
                    if (mICloudKeySetupView != null) {
                        mICloudKeySetupView.onStatusChange(ICloudKeySetupView.Status.PictureGotten);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailure(Account account, AccountManager.Operation operation) {
            if (mAccount == null || mAccount.getId() == null || !mAccount.getId().equals(account.getId())) {
                return;
            }

            switch (operation) {
                // Only SSO login failures reach the view; failures of other operations are
                // ignored.
                case SSOLogin:
                    if (mICloudKeySetupView != null) {
                        mICloudKeySetupView.onStatusChange(ICloudKeySetupView.Status.SSOLoginFailed);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public CloudKeySetupPresenter(ICloudKeySetupView setupView, Context c, CloudKeyInfo cloudKeyInfo) {
        mICloudKeySetupView = setupView;
        mContext = c;
        mCloudKeyInfo = cloudKeyInfo;
        mCloudKeySetupData = new CloudKeySetupData();
        mCloudKeySetupData.mName = mCloudKeyInfo.getName();
        mCloudKeySetupData.mMac = mCloudKeyInfo.getMac();
        mCloudKeySetupData.mIp = mCloudKeyInfo.getIp();
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        // Before the service connects there is no ControllerManager to check, so an early onResume
        // does nothing.
        if (mMainService != null) {
            ControllerManager controllerManager = mMainService.getControllerManager();
            // A set setup-process flag closes this screen; the flag is then cleared so a later
            // onResume won't close it again.
            if (controllerManager != null && controllerManager.getCloudKeySetupProcess()) {
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.destroy();
                }
                controllerManager.setCloudKeySetupProcess(false);
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        if (mAccountManager != null) {
            mAccountManager.removeIAccountListener(mIAccountListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAction(Action action) {
        switch (action.mActionType) {
            case SetControllerName:
                mCloudKeySetupData.mControllerName = action.mControllerName;
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.updateStatus();
                }
                break;
            case SetSsoMail:
                mCloudKeySetupData.mSsoMail = action.mSsoMail;
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.updateStatus();
                }
                break;
            case SetSsoPassword:
                mCloudKeySetupData.mSsoPassword = action.mSsoPassword;
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.updateStatus();
                }
                break;
            case SetLocalName:
                mCloudKeySetupData.mLocalName = action.mLocalName;
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.updateStatus();
                }
                break;
            case SetLocalPassword:
                mCloudKeySetupData.mLocalPassword = action.mLocalPassword;
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.updateStatus();
                }
                break;
            case SetLocalMail:
                mCloudKeySetupData.mMail = action.mMail;
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.updateStatus();
                }
                break;
            case SSOLogin:
                if (mAccountManager != null) {
                    // A new account object is fetched for the typed credentials and becomes the
                    // held account before login starts, so the listener's id check matches this
                    // login's replies; without an account manager the action does nothing.
                    mAccount = mAccountManager.getAccount(action.mSsoMail, action.mSsoPassword);
                    mAccount.login();
                }
                break;
            case SSOLoginTwoFA:
                // Relies on mAccount having been set by an earlier SSOLogin action or by the
                // current account read at connection.
                mAccount.twoFALogin(action.mToken);
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.onStatusChange(ICloudKeySetupView.Status.SSOLoginTwoFAInputed);
                }
                break;
            case SSOEnabled:
                mCloudKeySetupData.mSsoEnabled = action.mSSOEnabled;
                // Turning SSO off while the SSO account is in use copies the SSO username,
                // password and mail into the local fields, so a signed-in user's name and mail
                // become the local login.
                if (mCloudKeySetupData.mSsoEnabled == false && mCloudKeySetupData.mUseSsoAccount) {
                    mCloudKeySetupData.mLocalName = mCloudKeySetupData.mSsoUsername;
                    mCloudKeySetupData.mLocalPassword = mCloudKeySetupData.mSsoPassword;
                    mCloudKeySetupData.mMail = mCloudKeySetupData.mSsoMail;
                }
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.updateStatus();
                }
                break;
            case UseSSOAccount:
                mCloudKeySetupData.mUseSsoAccount = action.mUseSSOAccount;
                if (mICloudKeySetupView != null) {
                    mICloudKeySetupView.updateStatus();
                }
                break;
            case Disconnect:
                if (mBleUtility != null) {
                    // The disconnect is queued on the device's utility and the manager is then
                    // asked to run queued commands; this is skipped when no Cloud Key utility was
                    // found at connection.
                    mBleUtility.addBleCommand(new DisconnectCommand(mBleUtility));
                    mBleManager.execute();
                }
                break;
        }
    }

    @Override
    public void setAdapter(IGenericAdapterView view, ListView listView) {
        if (view == null || listView == null) {
            return;
        }
        // A new adapter is built on each call and filled at once with the current device list,
        // which is still empty if the service hasn't connected yet.
        mAdapter = new GenericAdapter(view);
        listView.setAdapter(mAdapter);
        notifyDataSetChanged();
    }

    @Override
    public List<String> getSelectedDevices() {
        List<String> devices = new ArrayList<>();
        for (DeviceSelector deviceSelector : mDeviceSelectors) {
            // Only entries whose flag has been set true are reported; all start false in
            // onServiceConnected, so with no selection the result is an empty list.
            if (deviceSelector.mSelected) {
                CloudKeyBleUtility.DeviceInfo deviceInfo = deviceSelector.mDevice;
                devices.add(deviceInfo.deviceId);
            }
        }

        return devices;
    }

    @Override
    public CloudKeySetupData getData() {
        return mCloudKeySetupData;
    }

    private void notifyDataSetChanged() {
        // Before setAdapter has run there is no adapter, and the call is skipped.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged(mDeviceSelectors);
        }
    }
}
