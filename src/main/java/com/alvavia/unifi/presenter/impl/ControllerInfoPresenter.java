/*
 * Answers whether the app is logged in to a controller at a given IP and port, using the
 * ControllerManager from the bound MainService. The constructor binds the service, the connection
 * callback caches the manager, and isControllerLogIn checks that manager's current controller.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.interfaces.IControllerInfoPresenter;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.view.interfaces.IControllerInfoView;

public class ControllerInfoPresenter implements IControllerInfoPresenter {
    private MainService mService;
    private ControllerManager mControllerManager;
    private Context mContext;
    private IControllerInfoView mIControllerInfoView;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MainService.MainBinder) service).getService();
            // The manager reference is kept after a disconnect; only mService is cleared.
            mControllerManager = mService.getControllerManager();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public ControllerInfoPresenter(IControllerInfoView icontrollerInfoView, Context c) {
        mIControllerInfoView = icontrollerInfoView;
        mContext = c;
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public boolean isControllerLogIn(String ip, String port) {
        // Until the service connects there is no manager, so the answer is false.
        if (mControllerManager != null) {
            Controller controller = mControllerManager.getCurrentController();
            // IP and port are compared as exact strings, so port "8443" does not match "08443";
            // the controller must also report itself logged in.
            return controller != null && controller.getIp().equals(ip) && controller.getPort().equals(port) && controller.isLogIn();
        }

        return false;
    }
}
