/*
 * Drives the log-in screen. The constructor binds to MainService, and once the service connects, a
 * listener is registered with its ConnectionManager. setAction stores the typed credentials and
 * has a Controller from the ControllerManager log in or register. The answers come back through
 * the listener: a LogIn success switches the connection point to Controller and moves the view on,
 * while a LogIn or Registration failure tells the view. onDestroy removes the listener and unbinds
 * the service bound in the constructor.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.interfaces.ILogInPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.ILogInView;

public class LogInPresenter implements ILogInPresenter {

    private static final String TAG = "LogInPresenter";

    private ILogInView mILogInView;
    private Context mContext;
    private MainService mMainService;
    private ConnectionManager mConnectionManager;
    private LogInData mLogInData;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MainService.MainBinder, which only holds for the service in
            // this process. When getService() gives null, mConnectionManager stays unset and no
            // listener is registered.
            mMainService = ((MainService.MainBinder) service).getService();
            if (mMainService == null) {
                return;
            }
            mConnectionManager = mMainService.getConnectionManager();
            mConnectionManager.addConnectionListener(mIConnectionListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped. mConnectionManager and its listener
            // registration stay in place until onDestroy.
            mMainService = null;
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String response) {
            switch (topic) {
                case LogIn:
                    // The connection point is switched to Controller before the view is told to go
                    // on.
                    ConnectionManager.setConnectionPoint(ConnectionPoint.Controller);
                    if (mILogInView != null) {
                        mILogInView.goNext();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String error) {
            switch (topic) {
                case Registration:
                // Registration failures take the same path as log-in failures. A Registration
                // success falls to the default branch of onResponse and changes nothing.
                case LogIn:
                    Log.d(TAG, "mIConnectionListener, onFailure(), topic = " + topic + ", error = " + error);
                    if (mILogInView != null) {
                        mILogInView.logInFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public LogInPresenter(ILogInView logInView, Context context) {
        mILogInView = logInView;
        mContext = context;
        mLogInData = new LogInData();

        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        // Null when the service never connected, for example when the screen is destroyed before
        // onServiceConnected runs.
        if (mConnectionManager != null) {
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public LogInData getData() {
        return mLogInData;
    }

    @Override
    public void setAction(Action action) {
        switch (action.actionType) {
            // The credentials are kept in mLogInData even when no controller can be obtained, so
            // getData returns what was typed.
            case LogIn: {
                mLogInData.mUsername = action.username;
                mLogInData.mPassword = action.password;
                Controller controller = getController(action);
                if (controller != null) {
                    controller.logIn();
                }
            }
            break;
            // Unlike LogIn, the username and password are not copied into mLogInData here.
            case CreateAccount: {
                Controller controller = getController(action);
                if (controller != null) {
                    controller.register();
                }
            }
            break;
            default:
                break;
        }
    }

    private Controller getController(Action action) {
        if (mMainService == null) {
            Log.e(TAG, "getController(), mMainService is null");
            return null;
        }
        ControllerManager controllerManager = mMainService.getControllerManager();
        // A missing service, controller manager or ip makes setAction only log and do nothing.
        if (controllerManager == null || action.ip == null) {
            Log.e(TAG, "getController(), no controller manager or no ip");
            return null;
        }
        // An action without a port uses Controller.DEFAULT_PORT, so a null port never reaches the
        // ControllerManager.
        String port = (action.port != null) ? action.port : Controller.DEFAULT_PORT;
        Controller controller = controllerManager.getController(action.id, action.ip, action.name, port,
                action.username, action.password).mController;
        // a saved controller of this address and user logs in with the password typed now
        controller.setPassword(action.password);
        return controller;
    }
}
