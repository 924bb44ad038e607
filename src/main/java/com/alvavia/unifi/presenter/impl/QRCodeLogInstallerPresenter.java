/*
 * Controls a skippable QR-code log installer screen. Its "do not show" choice is kept in the
 * private SharedPreferences file "ConfigurationSharedPreferences" under
 * QR_CODE_LOG_INSTALLER_DO_NOT_SHOW. If the flag is set, the constructor closes the view and goes
 * to the next one without binding to MainService. Otherwise it binds to reach DeviceManager. Each
 * resume closes the view while a quick-setup process is flagged. setAction DonNotShow stores the
 * preference for later screens.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IQRCodeLogInstallerPresenter;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.view.interfaces.IQRCodeLogInstallerView;

public class QRCodeLogInstallerPresenter implements IQRCodeLogInstallerPresenter {
    private Context mContext;
    private MainService mMainService;
    private DeviceManager mDeviceManager;
    private IQRCodeLogInstallerView mIQRCodeLogInstallerView;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mMainService.getDeviceManager();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };

    public QRCodeLogInstallerPresenter(IQRCodeLogInstallerView iQRCodeLogInstallerView, Context context) {
        mIQRCodeLogInstallerView = iQRCodeLogInstallerView;
        mContext = context;

        // The preference is read only at construction, so a later DonNotShow affects the next
        // presenter instance.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
        boolean doNotShow = sharedPreferences.getBoolean("QR_CODE_LOG_INSTALLER_DO_NOT_SHOW", false);
        // On the skip path nothing is bound, so mDeviceManager stays null and onResume and
        // onDestroy do nothing.
        if (doNotShow) {
            mIQRCodeLogInstallerView.destroy();
            mIQRCodeLogInstallerView.goNextView();
        } else {
            mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Until the bind connects, or on the skip path, resuming does nothing.
        if (mDeviceManager == null || mIQRCodeLogInstallerView == null) {
            return;
        }

        // The quick-setup flag is read but not reset here, so every later resume closes the view
        // again until something else clears it.
        if (mDeviceManager.getQuickSetupProcess()) {
            mIQRCodeLogInstallerView.destroy();
        }
    }

    @Override
    public void onDestroy() {
        // mMainService is set only in onServiceConnected, so an instance that took the skip path
        // never unbinds.
        if (mMainService != null) {
            mContext.unbindService(mServiceConnection);
        }
    }

    @Override
    public void setAction(Action action) {
        switch (action.actionType) {
            case DonNotShow:
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("QR_CODE_LOG_INSTALLER_DO_NOT_SHOW", true);
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                editor.apply();
                break;
        }
    }
}
