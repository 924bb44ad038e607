/*
 * Runs the BLE command sequences that connect to one Cloud Key, adopt devices on it and configure
 * it, and reports each outcome to the processor view. The constructor binds MainService.
 * onServiceConnected registers the controller-connection and device listeners, resolves the BLE
 * utility from the key's MAC and calls setBleCommand, which queues commands for the current
 * processor mode and starts the manager. Command results come back through the device listener and
 * controller responses through the connection listener, and both are turned into view calls.
 * setAction lets the view retry, disconnect, switch modes or supply login details and a two-factor
 * token, and onDestroy removes the listeners and the binding.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.command.AdoptDevices;
import com.alvavia.unifi.presenter.command.ConnectCommand;
import com.alvavia.unifi.presenter.command.DisconnectCommand;
import com.alvavia.unifi.presenter.command.GetDevicesCommand;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.command.SetupCommand;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.interfaces.ICloudKeyProcessorPresenter;
import com.alvavia.unifi.presenter.listener.IConnectToDeviceListener;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.CloudKeyBleUtility;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.Setup;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.ICloudKeyProcessorView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

import java.util.ArrayList;
import java.util.List;

public class CloudKeyProcessorPresenter implements ICloudKeyProcessorPresenter {
    private static final String TAG = "Osprey";

    private ICloudKeyProcessorView mICloudKeyProcessorView;
    private Context mContext;

    private MainService mMainService;
    private BleManager mBleManager;
    private BleUtility mBleUtility;

    private CloudKeyInfo mCloudKeyInfo;
    private ArrayList<String> mDeviceIds;
    /**
     * Holds the data the view reads through getData. Its mProcessorMode decides which command
     * sequence setBleCommand queues.
     */
    private CloudKeyProcessorData mCloudKeyProcessorData;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            // This is registered before the BleManager check, so controller responses still reach
            // this presenter when no BLE manager is available.
            mMainService.getConnectionManager().addConnectionListener(mIConnectionListener);

            mBleManager = mMainService.getBleManager();
            if (null == mBleManager)
                return;

            mBleManager.addConnectToDeviceListener(mIConnectToDeviceListener);
            // This must come after the null check, because resolving the utility needs the
            // manager; setBleCommand below returns early if mBleUtility is still null.
            mBleUtility = mBleManager.getBleUtility(mCloudKeyInfo.getMac());

            // Starts the first sequence as soon as the service is available, using the mode passed
            // to the constructor.
            setBleCommand();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; mBleManager and mBleUtility keep their last
            // values.
            mMainService = null;
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String response) {
            switch (topic) {
                case LogIn:
                    // A successful login moves the class-level connection point to the controller.
                    ConnectionManager.setConnectionPoint(ConnectionPoint.Controller);
                    break;
                case GetDevices:
                    Log.d(TAG, "mIConnectionListener, onResponse(), GetDevices");
                    if (null != mICloudKeyProcessorView) {
                        // A GetDevices response from the controller is reported to the view as a
                        // completed setup.
                        mICloudKeyProcessorView.onCloudKeySetup(true);
                    }
                    break;
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String reason) {
            switch (topic) {
                case LogIn:
                case Registration:
                    // Login and registration failures are logged and reported to the view through
                    // onCloudKeySetup. Other topics are ignored.
                    Log.d(TAG, "mIConnectionListener, onFailure(), topic = " + topic);
                    if (null != mICloudKeyProcessorView) {
                        mICloudKeyProcessorView.onCloudKeySetup(true);
                    }
                    break;
            }
        }
    };

    private IConnectToDeviceListener mIConnectToDeviceListener = new IConnectToDeviceListener() {
        @Override
        public void onDeviceConnected() { }

        @Override
        public void onDeviceDisconnected() { }

        @Override
        public void onDeviceConnectedFailed(BleUtility bleUtility) { }

        @Override
        public void onWifiScanned(List<WifiInfo> wifiInfos) { }

        @Override
        public void onWifiScannedFailed() { }

        @Override
        public void onCommandSuccess(BleUtility bleUtility, IBleCommand.Command command) {
            switch (command) {
                case Connection:
                    // Connection success is only logged. The view is told the key is connected
                    // after the device list has also been read, which Connecting mode queues right
                    // after ConnectCommand.
                    Log.d(TAG, "onCommandSuccess(), Connection");
                    break;
                case GetDevices:
                    Log.d(TAG, "onCommandSuccess(), GetDevices");
                    if (null != mICloudKeyProcessorView) {
                        mICloudKeyProcessorView.onCloudKeyConnected(true);
                    }
                    break;
                case Setup:
                    // The controller setup call is posted to the service's worker thread, so it
                    // does not run on the callback thread. The cast reads the Setup stored on a
                    // CloudKeyBleUtility.
                    mMainService.getWorkerThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mMainService.getAccountManager().setupController(((CloudKeyBleUtility) bleUtility).getSetup());
                        }
                    });
                    break;
                case SetupTwoFARequired:
                    if (null != mICloudKeyProcessorView) {
                        // Hands control to the view. The token comes back through the
                        // SetTwoFAToken action, which stores it in the utility's Setup and runs
                        // setBleCommand again.
                        mICloudKeyProcessorView.onCloudKeySetupTwoFARequired();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCommandError(BleUtility bleUtility, IBleCommand.CommandError commandError) {
            // Errors are dropped entirely while the view is null or reports that it is not
            // visible.
            if (null != mICloudKeyProcessorView && mICloudKeyProcessorView.getVisibility()) {
                switch (commandError) {
                    case ConnectionTimeout:
                    // A timeout or failure in either the connection or the device-list read gives
                    // the same result: the view is told the key is not connected.
                    case ConnectionFailed:
                    case GetDevicesTimeout:
                    case GetDevicesFailed:
                        Log.d(TAG, "onCommandError(), error command = " + commandError.toString());
                        if (null != mICloudKeyProcessorView) {
                            mICloudKeyProcessorView.onCloudKeyConnected(false);
                        }
                        break;
                    case LoginFailed:
                        Log.d(TAG, "onCommandError(), error command = " + commandError.toString());
                        if (null != mICloudKeyProcessorView) {
                            mICloudKeyProcessorView.onCloudKeyLoginFailed();
                        }
                        break;
                    case SetupFailed:
                    // A setup failure or timeout is reported as setup false. Any other error value
                    // goes to default and is ignored.
                    case SetupTimeout:
                        if (null != mICloudKeyProcessorView) {
                            mICloudKeyProcessorView.onCloudKeySetup(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCommandExecuted(BleUtility bleUtility) { }
    };

    public CloudKeyProcessorPresenter(ICloudKeyProcessorView view, Context context, CloudKeyInfo cloudKeyInfo, ICloudKeyProcessorView.ProcessorMode cloudKeyProcessorMode, ArrayList<String> deviceIds) {
        mICloudKeyProcessorView = view;
        mContext = context;
        mCloudKeyInfo = cloudKeyInfo;
        mDeviceIds = deviceIds;
        // The mode given to the constructor is only the starting value; SetProcessorMode can
        // change it before the next setBleCommand.
        mCloudKeyProcessorData = new CloudKeyProcessorData();
        mCloudKeyProcessorData.mProcessorMode = cloudKeyProcessorMode;

        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The null checks cover onDestroy arriving before the service connected, when the
        // listeners were never registered.
        if (null != mMainService)
            mMainService.getConnectionManager().removeConnectionListener(mIConnectionListener);

        if (null != mBleManager)
            mBleManager.removeConnectToDeviceListener(mIConnectToDeviceListener);

        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void setAction(Action action) {
        switch (action.mActionType) {
            case Retry:
                // Queues the whole sequence again for the current mode. For example, Connecting
                // again queues ConnectCommand followed by GetDevicesCommand.
                setBleCommand();
            break;
            case Disconnect:
                if (null != mBleUtility) {
                    // mBleManager is non-null whenever mBleUtility is, since the utility is only
                    // ever obtained from the manager.
                    mBleUtility.addBleCommand(new DisconnectCommand(mBleUtility));
                    mBleManager.execute();
                }
                break;
            case SetSetupProcess:
                // This needs a bound service, because mMainService is null before
                // onServiceConnected and after onServiceDisconnected.
                mMainService.getControllerManager().setCloudKeySetupProcess(true);
                break;
            case SetProcessorMode:
                // Only records the mode. Nothing is queued until Retry, SetTwoFAToken or a new
                // service connection calls setBleCommand.
                mCloudKeyProcessorData.mProcessorMode = action.mProcessorMode;
                break;
            case SetLoginInfo:
                // The credentials are stored on the Cloud Key utility; for a utility of any other
                // type this action does nothing.
                if (null != mBleUtility && mBleUtility instanceof CloudKeyBleUtility) {
                    ((CloudKeyBleUtility) mBleUtility).setLoginInfo(action.mUsername, action.mPassword);
                }
                break;
            case SetTwoFAToken:
                if (null != mBleUtility && mBleUtility instanceof CloudKeyBleUtility) {
                    // The token is added to the Setup already stored on the utility, so the other
                    // fields from the earlier attempt are kept.
                    Setup setup = ((CloudKeyBleUtility) mBleUtility).getSetup();
                    setup.setTwoFAToken(action.mTwoFAToken);
                    ((CloudKeyBleUtility) mBleUtility).setSetup(setup);
                    // Runs setBleCommand again under the current mode. In
                    // ConfigurationTokenRequired that queues SetupCommand with the updated Setup,
                    // followed by DisconnectCommand.
                    setBleCommand();
                }
                break;
        }
    }

    @Override
    public ICloudKeyProcessorPresenter.CloudKeyProcessorData getData() {
        return mCloudKeyProcessorData;
    }

    private void setBleCommand() {
        // Without a resolved utility there is nothing to queue; this covers a Retry that arrives
        // before the service has connected.
        if (null == mBleUtility)
            return;

        switch (getData().mProcessorMode) {
            case Connecting:
                mBleUtility.addBleCommand(new ConnectCommand(mBleUtility));
                mBleUtility.addBleCommand(new GetDevicesCommand(mBleUtility));
                mBleManager.execute();
                break;
            case Configuring:
                // ConnectCommand is queued only when the link is down, for example it is skipped
                // when an earlier Connecting run left the connection open.
                if (!mBleUtility.isConnected())
                    mBleUtility.addBleCommand(new ConnectCommand(mBleUtility));

                // Precondition: mDeviceIds must be non-null. With ids [a, b] and a live
                // connection, the queue becomes AdoptDevices, Setup, Disconnect; with no ids and
                // no connection, it is Connect, Setup, Disconnect.
                if (!mDeviceIds.isEmpty())
                    mBleUtility.addBleCommand(new AdoptDevices(mBleUtility, mDeviceIds));

                // Setup is built fresh from the CloudKeyInfo fields, so a token stored on the
                // utility by an earlier attempt is not part of it.
                Setup setup = new Setup(mCloudKeyInfo.getControllerName(),
                        mCloudKeyInfo.getLocalUsername(),
                        mCloudKeyInfo.getLocalPassword(),
                        mCloudKeyInfo.getMail(),
                        mCloudKeyInfo.getTimezone(),
                        mCloudKeyInfo.getCountry(),
                        mCloudKeyInfo.getIp(),
                        mCloudKeyInfo.getSSOMail(),
                        mCloudKeyInfo.getSSOUsername(),
                        mCloudKeyInfo.getSSOPassword(),
                        mCloudKeyInfo.getSSOEnabled());

                mBleUtility.addBleCommand(new SetupCommand(mBleUtility, setup));
                // Disconnect is queued after Setup and ends each configuring batch.
                mBleUtility.addBleCommand(new DisconnectCommand(mBleUtility));
                mBleManager.execute();
                break;
            case ConfigurationTokenRequired:
                if (null != mBleUtility && mBleUtility instanceof CloudKeyBleUtility) {
                    // Reuses the utility's stored Setup rather than rebuilding it, which keeps the
                    // token set through SetTwoFAToken. No connect or adopt commands are queued in
                    // this mode.
                    mBleUtility.addBleCommand(new SetupCommand(mBleUtility, ((CloudKeyBleUtility) mBleUtility).getSetup()));
                    mBleUtility.addBleCommand(new DisconnectCommand(mBleUtility));
                    mBleManager.execute();
                }
                break;
        }
    }
}
