/*
 * Binds to MainService only to reach its BleManager, so that onResume can close the password
 * editor view while the manager reports a network connection process.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IPasswordEditorPresenter;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.IPasswordEditorView;

public class PasswordEditorPresenter implements IPasswordEditorPresenter {
    private Context mContext;
    private MainService mMainService;
    private BleManager mBleManager;
    private WifiInfo mWifiInfo;
    private IPasswordEditorView mIPasswordEditorView;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            mBleManager = mMainService.getBleManager();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };

    /**
     * The bind completes asynchronously, so mBleManager stays null until onServiceConnected runs.
     */
    public PasswordEditorPresenter(IPasswordEditorView iPasswordEditorView, Context context, WifiInfo wifiInfo) {
        mIPasswordEditorView = iPasswordEditorView;
        mContext = context;
        mWifiInfo = wifiInfo;
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Before binding completes, or without a view, resuming does nothing.
        if (mBleManager == null || mIPasswordEditorView == null) {
            return;
        }
        // The view is closed on each resume for as long as the manager reports the process; the
        // flag is not cleared here.
        if (mBleManager.getNetworkConnectionProcess()) {
            mIPasswordEditorView.destroy();
        }
    }

    @Override
    public void onDestroy() {
        // The unbind is unconditional, matching the unconditional bind in the constructor.
        mContext.unbindService(mServiceConnection);
    }
}
