/*
 * Supplies the about screen with version data, a count of connected devices that need a firmware
 * update, the controller-sync flag and the current account's photo and name. The constructor binds
 * MainService, and once it is bound, listeners go onto the ConnectionManager and AccountManager
 * and each device is asked for its info. Info replies arrive either as a GetInfo response or as a
 * "v2/rsp/get/device" message with target "info"; both recount the devices needing an update and
 * refresh the view. onDestroy removes the listeners and unbinds, pairing with the constructor.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.BuildConfig;
import com.alvavia.unifi.presenter.interfaces.IAboutPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.AccountManager;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Account;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IAboutView;

import java.util.List;

public class AboutPresenter implements IAboutPresenter {

    private IAboutView mIAboutView;
    /**
     * Single instance handed out by getAboutData; the view reads it after each updateStatus, so
     * its fields are changed in place rather than replaced.
     */
    private AboutData mAboutData;
    private Context mContext;
    private MainService mMainService;
    private ConnectionManager mConnectionManager;
    private DeviceManager mDeviceManager;
    private AccountManager mAccountManager;

    public AboutPresenter(IAboutView iAboutView, Context context) {

        mIAboutView = iAboutView;
        mContext = context;

        mAboutData = new AboutData();
        mAboutData.mVersion = BuildConfig.VERSION_NAME;
        mAboutData.mVersionCode = BuildConfig.VERSION_CODE;

        // BIND_AUTO_CREATE starts the service if needed; every manager field stays null until
        // onServiceConnected runs, so before then only the version data is filled.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mMainService = ((MainService.MainBinder) service).getService();

            List<Device> devices = mMainService.getDeviceManager().getDevices();
            mConnectionManager = mMainService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            // Asks every device for its info; the GetInfo response and the "info" message handled
            // below are where the firmware-update count is rebuilt.
            for (Device device : devices) {
                device.getInfo();
            }
            // for SyncFromController
            mDeviceManager = mMainService.getDeviceManager();
            mAboutData.mSyncFromController = mDeviceManager.getControllerSyncing();
            // for register a account callback
            mAccountManager = mMainService.getAccountManager();
            mAccountManager.addIAccountListener(mIAccountListener);
            Account account = mAccountManager.getCurrentAccount();
            if (account != null ) {
                mAboutData.mAccount = true;
                // A logged-in account supplies its photo and name now; otherwise login() is
                // started and those fields stay unset, since this presenter's account listener
                // ignores every reply.
                if (account.isLogin()) {
                    mAboutData.mAccountPhoto = account.getPictureBitmap();
                    mAboutData.mAccountName = account.getUsername();
                } else {
                    account.login();
                }
            }
            if (mIAboutView != null ) {
                mIAboutView.updateStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean isConnected) { }
        @Override
        public void onMessageGot(Device device, String topic, String message) {
            parseConnectionMessage (device, topic, message);
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onFailure(Device device, Topic topic, String response) {

        }

        @Override
        public void onResponse(Device device, Topic topic, String response) {

            // Replies are ignored while the view is absent or hidden; the count is rebuilt again
            // on the next onResume.
            if (mIAboutView == null || !mIAboutView.getVisibility()) return;

            switch (topic) {
                case GetInfo: {
                    // The count restarts at zero and counts only devices that are both connected
                    // and flagged NeedUpdate: two connected NeedUpdate devices plus one
                    // disconnected NeedUpdate device give 2.
                    mAboutData.mFirmwareUpgradeCount = 0;
                    List<Device> devices = mMainService.getDeviceManager().getDevices();
                    for (Device device1 : devices) {
                        if (device1.getConnected() &&
                                (device1.getFirmwareUpdateStatus() ==
                                        Device.FirmwareUpdateStatus.NeedUpdate)) {
                            mAboutData.mFirmwareUpgradeCount ++;
                        }
                    }
                }break;
                default:break;
            }
            if (mIAboutView == null) {
                return;
            }
            mIAboutView.updateStatus();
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

        // Guarded because the listeners exist only if the service connected; unbindService runs
        // regardless and matches the constructor's bindService.
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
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

        // Resetting to zero before requesting info means the count shows 0 until replies arrive
        // and recount it; without a bound service it stays 0.
        mAboutData.mFirmwareUpgradeCount = 0;
        if (mMainService != null) {
            List<Device> devices = mMainService.getDeviceManager().getDevices();
            for (Device device : devices) {
                device.getInfo();
            }
        }
        if (mIAboutView != null) {
            mIAboutView.updateStatus();
        }
    }

    @Override
    public void setAction(Action action, Context context) {

        switch (action.actionType) {
            case SendFeedback: {
                // Uses the service's worker-thread handler, so this branch relies on
                // onServiceConnected having set mMainService.
                Log.report(context, mMainService.getWorkerThreadHandler());
            }break;
            case SyncFromController: {
                // Before the service connects, mDeviceManager is null and the toggle is dropped,
                // leaving mAboutData unchanged.
                if (mDeviceManager != null) {
                    mDeviceManager.setControllerSyncing(action.mSyncFromController);
                    mAboutData.mSyncFromController = action.mSyncFromController;
                }
            }break;
            default:break;
        }
    }

    @Override
    public AboutData getAboutData() {

        return mAboutData;
    }

    /**
     * Handles raw topic/message pairs; once the view is visible it is refreshed for any topic, but
     * only a device response with target "info" changes the data.
     */
    private void parseConnectionMessage (Device device, String topic, String message) {

        if (mIAboutView == null || !mIAboutView.getVisibility()) {
            return;
        }

        switch (topic) {
            case "v2/rsp/get/device": {
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "info": {
                        mAboutData.mFirmwareUpgradeCount = 0;
                        // Unlike the GetInfo branch, this recount walks only the LAN device list.
                        List<Device> devices = mMainService.getDeviceManager().getLanDevices();
                        for (Device device1 : devices) {
                            if (device1.getConnected() &&
                                    (device1.getFirmwareUpdateStatus() ==
                                            Device.FirmwareUpdateStatus.NeedUpdate)) {
                                mAboutData.mFirmwareUpgradeCount ++;
                            }
                        }
                    }break;
                    default:break;
                }
            }
            default:break;
        }

        mIAboutView.updateStatus();
    }

}
