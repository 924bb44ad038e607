/*
 * Binds to MainService to reach its DeviceManager and turns two view actions into DeviceManager
 * calls. CreateName asks the manager for a new group id, creates a group using that id for both
 * name arguments, an empty list and true, and then hands the id back to the view. Exit sets the
 * quick-setup process flag, which the QR-code log presenters check in onResume to close their
 * views.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IQRCodePurposeDescriptorPresenter;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.view.interfaces.IQRCodePurposeDescriptorView;

import java.util.ArrayList;

public class QRCodePurposeDescriptorPresenter implements IQRCodePurposeDescriptorPresenter {
    private Context mContext;
    private MainService mMainService;
    private DeviceManager mDeviceManager;
    private IQRCodePurposeDescriptorView mIQRCodePurposeDescriptorView;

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

    public QRCodePurposeDescriptorPresenter(IQRCodePurposeDescriptorView iQRCodePurposeDescriptorView, Context context) {
        mIQRCodePurposeDescriptorView = iQRCodePurposeDescriptorView;
        mContext = context;
        // The bind is asynchronous, so mDeviceManager is null until onServiceConnected runs.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // The unbind is unconditional, matching the unconditional bind in the constructor.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAction(Action action) {
        // Both actions are silently dropped if the service has not connected yet; nothing is
        // queued for later.
        switch (action.actionType) {
            case CreateName:
                if (mDeviceManager != null) {
                    String name = mDeviceManager.createGroupId();
                    // The same generated id is passed as both of the first two arguments, with a
                    // fresh empty list.
                    mDeviceManager.createGroup(name, name, new ArrayList<>(), true);
                    mIQRCodePurposeDescriptorView.onNameCreated(name);
                }
                break;
            case Exit:
                if (mDeviceManager != null) {
                    // Setting the flag makes QRCodeLogGeneratorPresenter and
                    // QRCodeLogInstallerPresenter close their views on their next resume.
                    mDeviceManager.setQuickSetupProcess(true);
                }
                break;
        }
    }
}
