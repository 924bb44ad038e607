/*
 * Runs the passcode step for one BLE device chosen by name. Once MainService is bound, the
 * presenter finds the matching BleUtility in the service's BleManager, queues connect, "fwversion"
 * info and passcode-check commands on it, and calls execute. Results come back through a listener
 * registered on the manager. Command successes move the view through Checking, PassCode and the
 * next screen. Every error is stored in mCommandError, and the listed kinds also show a Message
 * status. setAction then queues further commands from that state: verification when the device
 * already has a passcode, a disconnect, or a retry chosen by the last stored error.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.command.ConnectCommand;
import com.alvavia.unifi.presenter.command.DisconnectCommand;
import com.alvavia.unifi.presenter.command.GetInfoCommand;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.command.PassCodeCommand;
import com.alvavia.unifi.presenter.interfaces.IPassCodeSetterPresenter;
import com.alvavia.unifi.presenter.listener.IConnectToDeviceListener;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.IPassCodeSetterView;

import java.util.List;

public class PassCodeSetterPresenter implements IPassCodeSetterPresenter {
    private Context mContext;
    private MainService mMainService;
    private BleManager mBleManager;
    private BleUtility mBleUtility;
    private IPassCodeSetterView mIPassCodeSetterView;
    /**
     * Holds the last error from onCommandError, of any kind. Retry reads it to decide what to
     * re-queue. Retry relies on it being set, because switching on a null enum throws
     * NullPointerException.
     */
    private IBleCommand.CommandError mCommandError;
    /**
     * Matched with equals against each utility's getName() in onServiceConnected to pick the
     * device.
     */
    private String mBluetoothDeviceName;
    /**
     * Holds the passcode last submitted for verification. Retry passes it to the re-queued
     * PassCodeCheck command, and it is null until a verification has been attempted.
     */
    private String mPassCode;

    /**
     * These callbacks run only after the bind started in the constructor completes, so mBleManager
     * and mBleUtility are null before that.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            mBleManager = mMainService.getBleManager();
            // Without a BleManager, no listener is registered and nothing is queued, so
            // mBleUtility stays null and setAction and disconnectBleDevice do nothing.
            if (mBleManager == null) {
                return;
            }

            // The listener is registered before execute so that the results of the queued commands
            // reach this presenter. onDestroy removes it again.
            mBleManager.addConnectToDeviceListener(mIConnectToDeviceListener);
            // Each utility whose name matches gets the three commands and its own execute call.
            // With duplicate names, mBleUtility ends up as the last match. A null utility name is
            // skipped, and a null mBluetoothDeviceName matches nothing.
            for (BleUtility bleUtility : mBleManager.getBleUtilities()) {
                if (bleUtility.getName() != null && bleUtility.getName().equals(mBluetoothDeviceName)) {
                    mBleUtility = bleUtility;
                    // The order matters: connect first, then read "fwversion", then run a passcode
                    // check with no passcode. The check's success is what leads the view to ask
                    // isPassCodeExist().
                    mBleUtility.addBleCommand(new ConnectCommand(mBleUtility));
                    mBleUtility.addBleCommand(new GetInfoCommand(mBleUtility, "fwversion"));
                    mBleUtility.addBleCommand(new PassCodeCommand(mBleUtility, IBleCommand.Command.PassCodeCheck, null));
                    mBleManager.execute();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; mBleManager and mBleUtility keep their
            // previous values.
            mMainService = null;
        }
    };

    /**
     * Only onCommandSuccess and onCommandError act; the other callbacks are empty.
     */
    private IConnectToDeviceListener mIConnectToDeviceListener = new IConnectToDeviceListener() {
        @Override
        public void onWifiScanned(List<WifiInfo> wifiInfoList) {

        }

        @Override
        public void onWifiScannedFailed() {

        }

        @Override
        public void onDeviceConnected() {

        }

        @Override
        public void onDeviceDisconnected() {

        }

        @Override
        public void onDeviceConnectedFailed(BleUtility bleUtility) {

        }

        @Override
        public void onCommandSuccess(BleUtility bleUtility, IBleCommand.Command command) {
            // Command kinds not listed here, such as the info read, cause no view change.
            switch (command) {
                case Connection:
                    // The bleUtility argument is not consulted; the status always comes from the
                    // stored mBleUtility.
                    if (mBleUtility != null && mIPassCodeSetterView != null) {
                        mIPassCodeSetterView.updateStatus(IPassCodeSetterView.ViewType.Checking, false, null);
                    }
                    break;
                case PassCodeCheck:
                    if (mBleUtility != null && mIPassCodeSetterView != null) {
                        mIPassCodeSetterView.updateStatus(
                                IPassCodeSetterView.ViewType.PassCode,
                                mBleUtility.isPassCodeExist(), null);
                    }
                    break;
                case PassCodeVerification:
                    if (mIPassCodeSetterView != null) {
                        mIPassCodeSetterView.goNext();
                    }
                    break;
            }
        }

        @Override
        public void onCommandError(BleUtility bleUtility, IBleCommand.CommandError commandError) {
            // The six connection, check and verification errors show a Message status carrying the
            // error. Any other error changes nothing on screen.
            switch (commandError) {
                case ConnectionTimeout:
                case ConnectionFailed:
                case PassCodeCheckTimeout:
                case PassCodeCheckFailed:
                case PassCodeVerificationTimeout:
                case PassCodeVerificationFailed:
                    if (mIPassCodeSetterView != null) {
                        mIPassCodeSetterView.updateStatus(IPassCodeSetterView.ViewType.Message, false, commandError);
                    }
                    break;
            }
            // Every error is stored, including unlisted ones, so a later Retry acts on the most
            // recent error.
            mCommandError = commandError;
        }

        @Override
        public void onCommandExecuted(BleUtility bleUtility) {

        }
    };

    /**
     * BIND_AUTO_CREATE creates MainService if it is not running. The device search waits for
     * onServiceConnected, after this constructor has returned.
     */
    public PassCodeSetterPresenter(IPassCodeSetterView iPassCodeSetterView, Context context, String bluetoothDeviceName) {
        mIPassCodeSetterView = iPassCodeSetterView;
        mContext = context;
        mBluetoothDeviceName = bluetoothDeviceName;
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Until binding completes mBleManager is null, so resuming then checks nothing.
        if (mBleManager == null || mIPassCodeSetterView == null) {
            return;
        }
        // While the manager reports a network connection process, this screen closes itself.
        if (mBleManager.getNetworkConnectionProcess()) {
            mIPassCodeSetterView.destroy();
        }
    }

    @Override
    public void onDestroy() {
        // The listener is removed before unbinding so that command results stop reaching a
        // destroyed view. The unbind is unconditional, matching the constructor's unconditional
        // bind.
        if (mBleManager != null) {
            mBleManager.removeConnectToDeviceListener(mIConnectToDeviceListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAction(Action action) {
        // Until a matching device has been found, every action is ignored rather than deferred.
        if (mBleUtility == null) {
            return;
        }

        switch (action.mActionType) {
            case SetPassCode:
                // If the device already has a passcode, it is verified over BLE, reconnecting
                // first if the link dropped. The outcome arrives as a PassCodeVerification
                // success, which advances the view, or as a verification error.
                if (mBleUtility.isPassCodeExist()) {
                    if (!mBleUtility.isConnected()) {
                        mBleUtility.addBleCommand(new ConnectCommand(mBleUtility));
                    }
                    // The passcode is kept so that a later Retry can pass it to the check command.
                    mPassCode = action.mPassCode;
                    mBleUtility.addBleCommand(new PassCodeCommand(mBleUtility, IBleCommand.Command.PassCodeVerification, action.mPassCode));
                    mBleManager.execute();
                    if (mIPassCodeSetterView != null) {
                        mIPassCodeSetterView.updateStatus(IPassCodeSetterView.ViewType.Verifying, false, null);
                    }
                    return;
                }

                // With no passcode on the device, the value is only stored on the utility and the
                // view advances at once, without any BLE command.
                mBleUtility.setPassCode(action.mPassCode);
                if (mIPassCodeSetterView != null) {
                    mIPassCodeSetterView.goNext();
                }
                break;
            case Disconnect:
                if (mBleUtility.isConnected()) {
                    mBleUtility.addBleCommand(new DisconnectCommand(mBleUtility));
                    mBleManager.execute();
                }
                break;
            case Retry:
                // Connection errors and check errors re-queue the same connect, info and check
                // sequence, differing only in the status shown (Connecting versus Checking).
                // Verification errors queue nothing and return the view to passcode entry. Any
                // other stored error does nothing.
                switch (mCommandError) {
                    case ConnectionTimeout:
                    case ConnectionFailed:
                        if (!mBleUtility.isConnected()) {
                            mBleUtility.addBleCommand(new ConnectCommand(mBleUtility));
                        }
                        mBleUtility.addBleCommand(new GetInfoCommand(mBleUtility, "fwversion"));
                        // mPassCode is still null here unless a verification was attempted
                        // earlier.
                        mBleUtility.addBleCommand(new PassCodeCommand(mBleUtility, IBleCommand.Command.PassCodeCheck, mPassCode));
                        mBleManager.execute();
                        if (mIPassCodeSetterView != null) {
                            mIPassCodeSetterView.updateStatus(IPassCodeSetterView.ViewType.Connecting, false, null);
                        }
                        break;
                    case PassCodeCheckTimeout:
                    case PassCodeCheckFailed:
                        if (!mBleUtility.isConnected()) {
                            mBleUtility.addBleCommand(new ConnectCommand(mBleUtility));
                        }
                        mBleUtility.addBleCommand(new GetInfoCommand(mBleUtility, "fwversion"));
                        mBleUtility.addBleCommand(new PassCodeCommand(mBleUtility, IBleCommand.Command.PassCodeCheck, mPassCode));
                        mBleManager.execute();
                        if (mIPassCodeSetterView != null) {
                            mIPassCodeSetterView.updateStatus(IPassCodeSetterView.ViewType.Checking, false, null);
                        }
                        break;
                    case PassCodeVerificationTimeout:
                    case PassCodeVerificationFailed:
                        if (mIPassCodeSetterView != null) {
                            mIPassCodeSetterView.updateStatus(IPassCodeSetterView.ViewType.PassCode, mBleUtility.isPassCodeExist(), null);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void disconnectBleDevice() {
        // Does the same as the Disconnect action. Nothing is queued when there is no device or the
        // link is already down.
        if(mBleUtility != null && mBleUtility.isConnected()){
            mBleUtility.addBleCommand(new DisconnectCommand(mBleUtility));
            mBleManager.execute();
        }
    }
}
