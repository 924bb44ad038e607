/*
 * Tracks whether Bluetooth is available for the Cloud Key radar screen and asks the view to
 * refresh whenever that changes. After the constructor binds MainService, onServiceConnected seeds
 * the flag from BleManager and subscribes to status changes. Both paths write into the
 * CloudKeyRadarData returned by getData and then call updateStatus, and onDestroy unsubscribes and
 * unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.ICloudKeyRadarPresenter;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.view.interfaces.ICloudKeyRadarView;

public class CloudKeyRadarPresenter implements ICloudKeyRadarPresenter {
    private static final String TAG = CloudKeyRadarPresenter.class.getSimpleName();

    private ICloudKeyRadarView mICloudKeyRadarView;
    private Context mContext;
    /**
     * Created in the constructor before binding, so getData returns a non-null object even before
     * the service connects.
     */
    private CloudKeyRadarData mCloudKeyRadarData;

    private MainService mMainService;
    private BleManager mBleManager;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            // The manager is used here without a null check, so this path requires getBleManager
            // to return non-null.
            mBleManager = mMainService.getBleManager();
            // Reads the current state directly, so the view has a value even if no status change
            // is ever delivered.
            mCloudKeyRadarData.mBluetoothAvailable = mBleManager.isBluetoothEnabled();
            mBleManager.addBluetoothStatusListener(mIBluetoothStatusListener);

            if (null != mICloudKeyRadarView)
                mICloudKeyRadarView.updateStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };

    private BleManager.IBluetoothStatusListener mIBluetoothStatusListener = new BleManager.IBluetoothStatusListener() {
        @Override
        public void onBluetoothStatusChanged(boolean available) {
            // The same data object is updated in place, so any reference the view got from getData
            // sees the new value.
            mCloudKeyRadarData.mBluetoothAvailable = available;

            if (null != mICloudKeyRadarView) {
                mICloudKeyRadarView.updateStatus();
            }
        }
    };

    public CloudKeyRadarPresenter(ICloudKeyRadarView view, Context context) {
        mICloudKeyRadarView = view;
        mContext = context;
        mCloudKeyRadarData = new CloudKeyRadarData();
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (null != mBleManager)
            mBleManager.removeBluetoothStatusListener(mIBluetoothStatusListener);

        mContext.unbindService(mServiceConnection);
        // Cleared so that no later code path in this presenter reaches the service after
        // unbinding.
        mMainService = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public CloudKeyRadarData getData() {
        return mCloudKeyRadarData;
    }

    @Override
    public void setAction(Action action) {
        switch (action.actionType) {
            default:
                break;
        }
    }
}
