/*
 * Drives one Bluetooth LE peripheral for a BleManager. It opens a GATT connection, chooses a
 * security scheme from the service it finds, and exchanges JSON commands for Wi-Fi scan, Wi-Fi
 * connect and status, locate, pass code check and verify, and info. Commands wait in
 * mIBleCommands, and only the head runs, with a 30 s timeout. Each parsed reply reports to the
 * manager and calls execute(false), which removes the head and starts the next command 500 ms
 * later. Outgoing text goes through IBleSecurity.encryptMessage and returns in onMessageEncrypted
 * for writing. Notifications come back through onMessageDecrypted, which either parses them
 * directly or triggers a characteristic read, depending on the MTU result. Every failure path
 * closes GATT, clears the queue and reports onCommandExecuted, then onCommandError.
 */
package com.alvavia.unifi.presenter.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.alvavia.unifi.presenter.ble.BleAuthenticationSecurity;
import com.alvavia.unifi.presenter.ble.BleBaseSecurity;
import com.alvavia.unifi.presenter.ble.IBleSecurity;
import com.alvavia.unifi.presenter.ble.IBleSecurityUser;
import com.alvavia.unifi.presenter.command.ConnectCommand;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.service.BleManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Receives onTimeUp as a timer registration, and the authentication, encryption and decryption
 * results as the security object's user; all of these callbacks act on the same command queue and
 * GATT handle held below.
 */
public class BleUtility implements Cloneable, TimerRunnable.ITimerRegistration, IBleSecurityUser {
    /**
     * Encrypted with the key from getKey and sent as the pass code when connectToWifi gets no pass
     * code, or when passCodeVerification is called with fromUser false.
     */
    public static final String DEFAULT_PASS_CODE = "^@ubnttw";
    private static final String TAG = "BleUtility";
    private static final long SECOND_TO_MILLISECOND = 1000L;
    /**
     * Characteristic that sendMessageToDeviceAsync writes each encrypted command into;
     * prepareDevice matches it case-insensitively against the discovered characteristics.
     */
    private static final String WRITE_CHARACTERISTIC_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic read by onTimeUp when the MTU request did not succeed, to fetch reply text
     * after notifications.
     */
    private static final String READ_CHARACTERISTIC_UUID = "00002a25-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic whose notifications carry the encrypted replies handled in
     * onCharacteristicChanged.
     */
    private static final String NOTIFICATION_CHARACTERISTIC_UUID = "00002a05-0000-1000-8000-00805f9b34fb";
    /**
     * Descriptor of the notification characteristic that enableNotification writes
     * ENABLE_NOTIFICATION_VALUE into, so the peripheral starts sending notifications.
     */
    private static final String NOTIFICATION_CHARACTERISTIC_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * 500 ms: the delay before execute runs the head command, and the quiet time after the last
     * notification before the characteristic is read.
     */
    private static final int SEND_COMMAND_TIME_INTERVAL = 500;
    /**
     * 60 * 100 = 6000 ms between a failing Wi-Fi status reply and the next status query sent by
     * getWifiStatus.
     */
    private static final int WIFI_STATUS_COMMAND_TIME_INTERVAL = 60 * 100;
    private static final String SIGNAL = "sgnl";
    private static final String ENCRYPTION = "encryption";
    private static final String SSID = "ssid";
    private static final String SCAN_WIFI_MESSAGE = "WSCANRSP";
    /**
     * CIPHER_YES and CIPHER_NO fill the "ci" field of the connect command; CIPHER_NO also marks
     * the last part of a Wi-Fi list reply in its "re" field.
     */
    private static final String CIPHER_YES = "y";
    private static final String CIPHER_NO = "n";
    /**
     * Fixed prefix of every key built by getKey.
     */
    private static final String ULED_KEY = "UleD";
    /**
     * Number of disconnects with a failure status that are retried before the queue is dropped
     * with ConnectionFailed.
     */
    private static final int MAXIMAL_RETRY_COUNT = 10;
    /**
     * Command templates are JSON text whose %s slots are filled by String.format, usually ending
     * with getCurrentTime as the "ts" value; LOCATE_COMMAND has no slots and a fixed ts.
     */
    private static final String GET_INFO_COMMAND = "{\"cat\":\"sys\", \"act\":\"info\", \"arg\":\"%s\", \"ts\":\"%s\"}";
    private static final String LOCATE_COMMAND = "{\"cat\":\"light\", \"act\":\"locate\", \"arg\":\"short\", \"ts\":\"0102\"}";
    private static final String SCAN_WIFI_COMMAND = "{\"cat\":\"wifi\", \"act\":\"list\", \"arg\":\"all\", \"ts\":\"%s\"}";
    private static final String CONNECT_TO_WIFI_COMMAND = "{\"cat\":\"wifi\", \"act\":\"connect\", \"arg\":\"%s\", \"ssid\":\"%s\", \"pswd\":\"%s\", \"ts\":\"%s\", \"ci\":\"y\"}";
    private static final String CONNECT_TO_WIFI_COMMAND_WITH_PASS_CODE = "{\"cat\":\"wifi\", \"act\":\"connect\", \"arg\":\"%s\", \"ssid\":\"%s\", \"pswd\":\"%s\", \"ts\":\"%s\", \"ci\":\"%s\", \"pc\":\"%s\"}";
    private static final String PASS_CODE_VERIFICATION_COMMAND = "{\"cat\":\"sys\", \"act\":\"psc\", \"arg\":\"verify\", \"pc\":\"%s\", \"ts\":\"%s\"}";
    private static final String PASS_CODE_CHECK_COMMAND = "{\"cat\":\"sys\", \"act\":\"psc\", \"arg\":\"exist\", \"ts\":\"%s\"}";
    /**
     * 30 000 ms after the head command starts, its CommandTimeoutRunnable fires unless the command
     * was removed first.
     */
    private static final int COMMAND_TIMEOUT = 30 * 1000;
    private static final String WIFI_STATUS_COMMAND = "{\"cat\":\"wifi\", \"act\":\"status\", \"arg\":\"all\", \"ts\":\"%s\"}";
    /**
     * getWifiStatus sends another status query only while mWifiStatusCount is below this, so one
     * connect gets at most three follow-up queries before its error is reported.
     */
    private static final int WIFI_STATUS_QUERY_COUNTS = 3;
    private static final String CONNECT_TO_WIFI_MESSAGE = "connect_ap";

    /**
     * 30 * 60 * 100 = 180 000 ms, three minutes, without a new scan result before RefreshRunnable
     * calls scanTimeout.
     */
    private static final int REFRESH_DURATION = 30 * 60 * 100;

    private static final int MESSAGE_HEADER_LENGTH = 4;
    private static final int MESSAGE_BYTE = 20;
    /**
     * Requested by setMtuSize; only a successful onMtuChanged lets decrypted notifications be
     * parsed directly.
     */
    private static final int MTU_SIZE = 512;
    private BluetoothDevice mBluetoothDevice;
    private BleManager mBleManager;
    private Context mContext;
    /**
     * Chosen in getUserDataService from the service UUID. While it is null, encryptMessage sends
     * nothing and notifications are dropped.
     */
    private IBleSecurity mIBleSecurity;
    private BluetoothGattCharacteristic mWritableCharacteristic;
    private BluetoothGattCharacteristic mReadableCharacteristic;
    private BluetoothGattCharacteristic mNotificationCharacteristic;
    /**
     * Collects the "rsp" parts of a multi-part Wi-Fi list reply; every handled reply resets it to
     * empty.
     */
    private String mTotalMessage = "";
    /**
     * Set true only by onAuthenticated, not when GATT reports a connection, so isConnected means
     * authenticated; each teardown path sets it false.
     */
    private boolean mConnected = false;
    /**
     * Counts retries after disconnects with a non-success status; it goes back to zero only in the
     * give-up branch of the disconnect handler.
     */
    private int mRetryCount = 0;
    /**
     * Encrypted bytes of the last command, written in one characteristic write; mSendMessageIndex
     * is set to 0 before each write, so only an empty message skips it.
     */
    private byte[] mSendMessage;
    private int mSendMessageIndex;
    public boolean mInOperation = false;
    /**
     * Lets prepareDevice run once per connectToDevice call even if onServicesDiscovered arrives
     * more than once.
     */
    private boolean mServiceDiscovered = false;
    /**
     * True after a successful MTU change; decides whether onMessageDecrypted parses the decrypted
     * bytes or counts them and reads the characteristic instead.
     */
    private boolean mMtuSizeChanged = false;
    /**
     * Notifications not yet answered by a characteristic read; a read result is parsed only while
     * this is above zero.
     */
    private int mNotificationCounts = 0;
    /**
     * Network name the last connect request targeted; a status reply must report this name to
     * count as success.
     */
    private String mSsid;
    /**
     * Scan results keyed by network name, keeping the strongest signal per name; cleared after
     * authentication and after a connect request is sent.
     */
    private HashMap<String, WifiInfo> mWifiInfoHashMap = new HashMap<>();
    /**
     * Pass code the user gave last, stored when it is sent in a connect or verify command; the
     * default pass code is never stored here.
     */
    private String mPassCode;
    private boolean mPassCodeExist = false;
    /**
     * Command queue whose first entry is the command running now; the list itself is synchronized,
     * and loops and multi-step changes also lock it.
     */
    public final List<IBleCommand> mIBleCommands = Collections.synchronizedList(new ArrayList<IBleCommand>());
    private IBleCommand.CommandError mCommandError = IBleCommand.CommandError.NoError;
    public boolean mNetworkNotConnected = true;
    /**
     * Status queries sent since the last connect result; reset on success, on the final failure
     * and in onCommandError.
     */
    private int mWifiStatusCount = 0;
    private String mName;
    private String mMac;

    // Expires the device when no further signal is scanned in time
    private RefreshRunnable mRefreshRunnable;

    // Delays reading the characteristic after a notification arrives
    private TimerRunnable mNotificationTimerRunnable;

    // For command timeout
    private CommandTimeoutRunnable mCommandTimeoutRunnable;

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
    }

    protected void setConnected(boolean connected) {
        mConnected = connected;
    }

    /**
     * Returns before storing anything when the manager or device is null, so such an instance has
     * no manager, device, name or MAC.
     */
    public BleUtility(Context context, BleManager bleManager, BluetoothDevice bluetoothDevice, String name) {
        if (null == bleManager ||
                null == bluetoothDevice) {
            return;
        }

        mContext = context;
        mBleManager = bleManager;
        mBluetoothDevice = bluetoothDevice;
        mName = name;
        // The MAC is read once here; the name, not the MAC, supplies the four characters passed to
        // getKey.
        mMac = bluetoothDevice.getAddress();
    }

    /**
     * Starts the head of the queue. With ignore true the head runs again as it is; with ignore
     * false the head counts as finished, is removed with its timeout, and the next command starts.
     */
    public synchronized void execute(boolean ignore) {
        if (ignore) {
            // The run happens 500 ms later on the worker handler, not on the caller's thread.
            mBleManager.getWorkerThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An empty queue is reported to the manager as finished, and no timeout is
                    // armed.
                    if (mIBleCommands.isEmpty()) {
                        mBleManager.onCommandExecuted(BleUtility.this);
                        return;
                    }

                    synchronized (mIBleCommands) {
                        for (IBleCommand iBleCommand : mIBleCommands) {
                            Log.d(TAG, "execute() in execute, bleUtility = "
                                    + getName()
                                    + ", iBleCommand = "
                                    + iBleCommand.getBleCommandName());
                        }

                        // A timeout left from an earlier run of the head is removed first, so the
                        // one held in mCommandTimeoutRunnable is the only one this class tracks.
                        cancelTimer();
                        Log.d(TAG, "BleUtility, mIBleCommands.get(0).execute()");
                        // The timeout refers to this exact command object, so it acts only if that
                        // command is still at the head 30 s later.
                        mCommandTimeoutRunnable = new CommandTimeoutRunnable(
                                BleUtility.this,
                                mIBleCommands.get(0));
                        mBleManager.getWorkerThreadHandler().
                                postDelayed(mCommandTimeoutRunnable, COMMAND_TIMEOUT);
                        mIBleCommands.get(0).execute();
                    }
                }
            }, SEND_COMMAND_TIME_INTERVAL);
        } else {
            for (IBleCommand iBleCommand : mIBleCommands) {
                Log.d(TAG, "execute() in rearrange, bleUtility = " + getName() + ", iBleCommand = " + iBleCommand.getBleCommandName());
            }
            // Drops the finished head, then re-enters with ignore true on the same thread; the
            // method lock is reentrant.
            rearrangeCommands();
            execute(true);
        }
    }

    /**
     * Cancels the head's timeout and removes the head; on an empty queue nothing changes, so calls
     * after the queue was cleared have no effect.
     */
    private synchronized void rearrangeCommands() {
        synchronized (mIBleCommands) {
            if (!mIBleCommands.isEmpty()) {
                Log.d(TAG, "BleUtility, rearrangeCommands()" + ", bleUtility = " + getName()
                        + ", mIBleCommands size = " + mIBleCommands.size());
                if (null != mCommandTimeoutRunnable) {
                    mBleManager.getWorkerThreadHandler().removeCallbacks(mCommandTimeoutRunnable);
                    mCommandTimeoutRunnable = null;
                }
                mIBleCommands.remove(0);
            }
        }
    }

    public void addBleCommand(IBleCommand iBleCommand) {
        synchronized (mIBleCommands) {
            mIBleCommands.add(iBleCommand);
        }
    }

    /**
     * Reuses an existing GATT handle by reconnecting, otherwise opens one with autoConnect false;
     * either way the result arrives in mBluetoothGattCallback. Clearing mServiceDiscovered lets
     * prepareDevice run again for this connection.
     */
    public void connectToDevice() {
        Log.d(TAG, "connectToDevice(), mBluetoothDevice = " + mBluetoothDevice.getName());
        mServiceDiscovered = false;
        if (null != mBluetoothGatt) {
            mBluetoothGatt.connect();
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback);
        }
    }

    /**
     * Only requests the disconnect; the handle is closed and the queue advanced when
     * onConnectionStateChange reports the disconnected state.
     */
    public void disconnectToDevice() {
        Log.d(TAG, "disconnectToDevice(), mBluetoothDevice = " + mBluetoothDevice.getName());
        if (null != mBluetoothGatt) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * The reply arrives in parts, handled by the wifi/list branch of parseReceivedMessage.
     */
    public void sendScanWifiCommand() {
        encryptMessage(String.format(SCAN_WIFI_COMMAND, getCurrentTime()).getBytes());
    }

    /**
     * Builds and sends the connect request; the reply is handled by wifi/connect, and the result
     * is confirmed later by wifi/status in parseReceivedMessage. The device name needs at least
     * four characters, because the key comes from its last four.
     */
    public void connectToWifi(WifiInfo wifiInfo) {
        String encryptedPassword = null;
        String command = null;

        // Stored before sending so the status reply can be compared against it.
        mSsid = wifiInfo.getName();

        if (null != wifiInfo.getPassword()) {
            encryptedPassword = Cipher.encrypt(wifiInfo.getPassword(),
                    getKey(getName().substring(getName().length() - 4, getName().length())));
        }

        String securityType;
        String isEncrypted = CIPHER_NO;

        // Maps the security type to the "arg" value and the "ci" flag; any other type is sent as
        // "none" with ci "n".
        switch (wifiInfo.getSecurityType()) {
            case None:
                securityType = "none";
                isEncrypted = CIPHER_NO;
                break;
            case WPA:
                securityType = "wpa";
                isEncrypted = CIPHER_YES;
                break;
            case WEP:
                securityType = "wep";
                isEncrypted = CIPHER_YES;
                break;
            default:
                securityType = "none";
                break;
        }

        // The connect request always carries a pass code: the one in wifiInfo, which is also
        // remembered, or else the encrypted default.
        if (wifiInfo.getPassCode() != null) {
            String encryptedPassCode = Cipher.encrypt(wifiInfo.getPassCode(),
                    getKey(getName().substring(getName().length() - 4, getName().length())));
            command = String.format(
                    CONNECT_TO_WIFI_COMMAND_WITH_PASS_CODE,
                    securityType,
                    wifiInfo.getName(),
                    encryptedPassword,
                    getCurrentTime(),
                    isEncrypted,
                    encryptedPassCode);
            mPassCode = wifiInfo.getPassCode();
        } else {
            String encryptedPassCode = Cipher.encrypt(DEFAULT_PASS_CODE,
                    getKey(getName().substring(getName().length() - 4, getName().length())));
            command = String.format(
                    CONNECT_TO_WIFI_COMMAND_WITH_PASS_CODE,
                    securityType,
                    wifiInfo.getName(),
                    encryptedPassword,
                    getCurrentTime(),
                    isEncrypted,
                    encryptedPassCode);
        }

        encryptMessage(command.getBytes());

        // Scan results are dropped once a network has been chosen.
        mWifiInfoHashMap.clear();
    }

    /**
     * Schedules another status query 6000 ms later while fewer than three have been sent,
     * otherwise reports the given error, resets the counter and advances the queue. Example:
     * starting at 0, failing replies one to three each schedule a query (counter 1, 2, 3), and the
     * fourth failing reply reports the error.
     */
    public void getWifiStatus(final IBleCommand.CommandError connectToWifiError) {
        if (mWifiStatusCount < WIFI_STATUS_QUERY_COUNTS) {
            mBleManager.getWorkerThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWifiStatusCount++;
                    encryptMessage(
                            String.format(
                                    WIFI_STATUS_COMMAND, getCurrentTime()).getBytes());
                }
            }, WIFI_STATUS_COMMAND_TIME_INTERVAL);
        } else {
            connectToWifiError(connectToWifiError);
            mWifiStatusCount = 0;
            execute(false);
            mTotalMessage = "";
        }
    }

    public void locate() {
        encryptMessage(LOCATE_COMMAND.getBytes());
    }

    public void passCodeCheck() {
        encryptMessage(
                String.format(PASS_CODE_CHECK_COMMAND, getCurrentTime()).getBytes());
    }

    /**
     * With fromUser false the passCode argument is not used: the default pass code is sent and
     * mPassCode keeps its value.
     */
    public void passCodeVerification(String passCode, boolean fromUser) {
        String cipherPassCode;
        String command;

        if (fromUser) {
            cipherPassCode = Cipher.encrypt(passCode,
                    getKey(getName().substring(getName().length() - 4, getName().length())));
            command = String.format(PASS_CODE_VERIFICATION_COMMAND,
                    cipherPassCode, getCurrentTime());
            mPassCode = passCode;
        } else {
            cipherPassCode = Cipher.encrypt(DEFAULT_PASS_CODE,
                    getKey(getName().substring(getName().length() - 4, getName().length())));
            command = String.format(PASS_CODE_VERIFICATION_COMMAND,
                    cipherPassCode, getCurrentTime());
        }

        encryptMessage(command.getBytes());
    }

    public void getInfo(String arg) {
        encryptMessage(String.format(GET_INFO_COMMAND, arg, getCurrentTime()).getBytes());
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Clears the queue, stops the refresh timer and closes GATT without calling the manager; a
     * command timeout still pending then finds the queue empty and does nothing.
     */
    public void destroy() {
        synchronized (mIBleCommands) {
            mIBleCommands.clear();
        }
        if (null != mRefreshRunnable) {
            if (null != mBleManager.getScanThreadHandler()) {
                mBleManager.getScanThreadHandler().removeCallbacks(mRefreshRunnable);
            }
            mRefreshRunnable = null;
        }
        if (null != mBluetoothGatt) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public IBleCommand.CommandError getCommandError() {
        return mCommandError;
    }

    public void setCommandError(IBleCommand.CommandError commandError) {
        mCommandError = commandError;
    }

    /**
     * connectionError, scanWifiError, connectToWifiError and onCommandError share one teardown.
     * Each cancels the timeout, disconnects only if authenticated, and closes and drops the GATT
     * handle. It then clears the queue, stores the error and reports onCommandExecuted before
     * onCommandError.
     */
    private void connectionError() {
        cancelTimer();
        if (null != mBluetoothGatt) {
            if (mConnected) {
                mBluetoothGatt.disconnect();
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        synchronized (mIBleCommands) {
            mIBleCommands.clear();
        }
        mConnected = false;
        mCommandError = IBleCommand.CommandError.ConnectionFailed;
        mBleManager.onCommandExecuted(this);
        mBleManager.onCommandError(this, IBleCommand.CommandError.ConnectionFailed);
    }

    private void scanWifiError() {
        cancelTimer();
        if (null != mBluetoothGatt) {
            if (mConnected) {
                mBluetoothGatt.disconnect();
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        synchronized (mIBleCommands) {
            mIBleCommands.clear();
        }
        mConnected = false;
        mCommandError = IBleCommand.CommandError.ScanFailed;
        mBleManager.onCommandExecuted(this);
        mBleManager.onCommandError(this, IBleCommand.CommandError.ScanFailed);
    }

    private void connectToWifiError(IBleCommand.CommandError commandError) {
        cancelTimer();
        if (null != mBluetoothGatt) {
            if (mConnected) {
                mBluetoothGatt.disconnect();
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        synchronized (mIBleCommands) {
            mIBleCommands.clear();
        }
        mConnected = false;
        mCommandError = commandError;
        mBleManager.onCommandExecuted(this);
        mBleManager.onCommandError(this, commandError);
    }

    /**
     * Public form of the teardown, also used by the reply parser; unlike the private ones it also
     * resets the Wi-Fi status counter.
     */
    public void onCommandError(IBleCommand.CommandError commandError) {
        cancelTimer();
        if (null != mBluetoothGatt) {
            if (mConnected) {
                mBluetoothGatt.disconnect();
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        synchronized (mIBleCommands) {
            mIBleCommands.clear();
        }
        mConnected = false;
        mCommandError = commandError;
        mWifiStatusCount = 0;
        mBleManager.onCommandExecuted(this);
        mBleManager.onCommandError(this, commandError);
    }

    /**
     * Runs from onServicesDiscovered. It asks for the larger MTU, picks the service and security
     * scheme, and records the three characteristics, then enables notifications 500 ms later.
     * Without a known service the connection fails.
     */
    private void prepareDevice() {
        if (null == mBluetoothGatt) {
            return;
        }
        // The MTU result arrives later in onMtuChanged; the request's return value is only logged.
        setMtuSize();

        BluetoothGattService bluetoothGattService = getUserDataService();

        Log.d(TAG, "prepareDevice(), bluetoothGattService = " + bluetoothGattService
                + ", bleUtility = " + getName());
        if (null != bluetoothGattService) {
            List<BluetoothGattCharacteristic> bluetoothGattCharacteristics =
                    bluetoothGattService.getCharacteristics();

            // Characteristics with other UUIDs are ignored; a missing one leaves its field at its
            // earlier or null value.
            for (int i = 0; i < bluetoothGattCharacteristics.size(); i++) {
                if (bluetoothGattCharacteristics.get(i).getUuid().toString().equalsIgnoreCase(READ_CHARACTERISTIC_UUID)) {
                    mReadableCharacteristic = bluetoothGattCharacteristics.get(i);
                } else if (bluetoothGattCharacteristics.get(i).getUuid().toString().equalsIgnoreCase(NOTIFICATION_CHARACTERISTIC_UUID)) {
                    mNotificationCharacteristic = bluetoothGattCharacteristics.get(i);
                } else if (bluetoothGattCharacteristics.get(i).getUuid().toString().equalsIgnoreCase(WRITE_CHARACTERISTIC_UUID)) {
                    mWritableCharacteristic = bluetoothGattCharacteristics.get(i);
                }
            }

            mBleManager.getWorkerThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableNotification();
                }
            }, 500);
        } else {
            connectionError();
        }
    }

    private void setMtuSize() {
        boolean result = mBluetoothGatt.requestMtu(MTU_SIZE);
        Log.d(TAG, "setMtuSize(), result = " + result);
    }

    /**
     * Checks every service and keeps the last one with either known UUID, creating the matching
     * security object. The exact equals works because UUID.toString gives lowercase hex. Returns
     * null when neither UUID is present.
     */
    private BluetoothGattService getUserDataService() {
        BluetoothGattService bluetoothGattService = null;
        List<BluetoothGattService> bluetoothGattServices = mBluetoothGatt.getServices();

        for (int i = 0; i < bluetoothGattServices.size(); i++) {
            if (bluetoothGattServices.get(i).getUuid().toString().equals("00005546-0000-1000-8000-00805f9b34fb")) {
                bluetoothGattService = bluetoothGattServices.get(i);
                mIBleSecurity = new BleBaseSecurity(this);
                Log.d(TAG, "new BleBaseSecurity()");
            }

            if (bluetoothGattServices.get(i).getUuid().toString().equals("00005547-0000-1000-8000-00805f9b34fb")) {
                bluetoothGattService = bluetoothGattServices.get(i);
                mIBleSecurity = new BleAuthenticationSecurity(this);
                Log.d(TAG, "new BleAuthenticationSecurity()");
            }
        }

        return bluetoothGattService;
    }

    /**
     * Turns on local notification delivery and writes the descriptor, then after another 500 ms
     * starts authentication with the device name; the outcome comes back as onAuthenticated or
     * onAuthenticationFailed.
     */
    private void enableNotification() {
        if (null == mBluetoothGatt) {
            if (null != getBluetoothDevice()) {
                Log.e(TAG, "enableNotification(), mBluetoothGatt is null, name = " + getName());
            }
            connectionError();
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(mNotificationCharacteristic, true);
        BluetoothGattDescriptor descriptor = null;
        descriptor = mNotificationCharacteristic.getDescriptor(
                UUID.fromString(NOTIFICATION_CHARACTERISTIC_DESCRIPTOR));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean result = mBluetoothGatt.writeDescriptor(descriptor);
        Log.d(TAG, "enableNotification(), result = " + result);

        mBleManager.getWorkerThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mIBleSecurity) {
                    mIBleSecurity.authenticate(mName);
                }
            }
        }, 500);
    }

    /**
     * Reads "cat" and "act" from one reply and dispatches on them. Each handled reply reports to
     * the manager and calls execute(false). A reply missing cat, act or a needed arg, or with a
     * cat or act not listed, returns without advancing, so the command stays at the head until its
     * 30 s timeout.
     */
    private void parseReceivedMessage(String string) {
        if (null == string ||
                string.isEmpty()) {
            Log.e(TAG, "parseReceivedMessage(), message is empty");
            return;
        }

        String category = ConnectionMessageParser.getString(string, "cat");

        if (null == category) {
            Log.e(TAG, "parseReceivedMessage(), category is null");
            return;
        }

        String action = ConnectionMessageParser.getString(string, "act");

        if (null == action) {
            Log.e(TAG, "parseReceivedMessage(), act is null");
            return;
        }

        String argument;
        String errorCode;

        switch (category) {
            case "wifi":
                switch (action) {
                    case "list":
                        String remain = ConnectionMessageParser.getString(string, "rsp");
                        // Each part carries a slice of the list in "rsp"; "re" equal to "n" marks
                        // the last part, and only then is the collected text parsed and the queue
                        // advanced.
                        mTotalMessage += remain;
                        remain = ConnectionMessageParser.getString(string, "re");

                        if (CIPHER_NO.equals(remain)) {
                            if (!mTotalMessage.isEmpty()) {
                                getScannedWifi(mTotalMessage);
                            } else {
                                scanWifiError();
                            }

                            execute(false);
                            mTotalMessage = "";
                        }
                        break;
                    case "connect":
                        String errorMessage = ConnectionMessageParser.getString(string, "ack");

                        // Any ack other than "ok" fails the connect, and the exact "rsp" text for
                        // a wrong pass code selects the authentication error; on "ok" the queue
                        // just advances.
                        if (!"ok".equals(errorMessage)) {
                            if ("pass code verification failed".equals(
                                    ConnectionMessageParser.getString(string, "rsp"))) {
                                connectToWifiError(
                                        IBleCommand.CommandError.WifiConnectionAuthenticationFailed);
                            } else {
                                connectToWifiError(IBleCommand.CommandError.WifiConnectionDeviceReturnError);
                            }
                            Log.d(TAG, "parseReceivedMessage(), device return error when " +
                                    "connecting to wifi, device = " + mBluetoothDevice.getName() +
                                    ", error message = " + errorMessage);
                        }

                        execute(false);
                        mTotalMessage = "";
                        break;
                    case "status":
                        String ssid = ConnectionMessageParser.getString(string, "ssid");
                        String state = ConnectionMessageParser.getString(string, "state");
                        String ip = ConnectionMessageParser.getString(string, "ip");
                        String fbip = ConnectionMessageParser.getString(string, "fbip");

                        // Success needs all three: the reported SSID equals mSsid, the state
                        // contains RUNNING, and an IP is set that differs from "fbip". A reply
                        // with the right SSID and RUNNING state but an IP equal to fbip falls to
                        // the last branch.
                        if (null != ssid && !ssid.isEmpty() && ssid.equals(mSsid) &&
                                null != state && !state.isEmpty() && state.contains("RUNNING") &&
                                null != ip && !ip.isEmpty() && !ip.equals(fbip)) {
                            mBleManager.onCommandSuccess(this, IBleCommand.Command.WifiConnection);
                            Log.d(TAG, "parseReceivedMessage(), device connect to wifi successfully" +
                                    ", device = " + mBluetoothDevice.getName());
                            mWifiStatusCount = 0;
                            execute(false);
                            mTotalMessage = "";
                        } else if (null != ssid && !ssid.isEmpty() && !ssid.equals(mSsid) &&
                                null != state && !state.isEmpty() && state.contains("RUNNING") &&
                                null != ip && !ip.isEmpty() && !ip.equals(fbip)) {
                            mSsid = ssid;
                            Log.d(TAG, "parseReceivedMessage(), device connect to different wifi" +
                                    ", device = " + mBluetoothDevice.getName());
                            getWifiStatus(IBleCommand.CommandError.WifiConnectionDifferentWifi);
                        } else {
                            Log.d(TAG, "parseReceivedMessage(), device doesn't connect to wifi" +
                                    ", device = " + mBluetoothDevice.getName());
                            getWifiStatus(IBleCommand.CommandError.WifiConnectionNotConnectToWifi);
                        }

                        break;
                }
                break;

            case "light":
                switch (action) {
                    case "locate":
                        String errorMessage = ConnectionMessageParser.getString(string, "ack");
                        if ("ok".equals(errorMessage)) {
                            mBleManager.onCommandSuccess(this,
                                    IBleCommand.Command.Locate);
                        } else {
                            onCommandError(IBleCommand.CommandError.LocateFailed);
                            Log.d(TAG, "parseReceivedMessage(), device locate failed, device = " +
                                    mBluetoothDevice.getName() + ", error message = " + errorMessage);
                        }
                        execute(false);
                        mTotalMessage = "";
                        break;
                }
                break;

            case "sys":
                switch (action) {
                    case "psc"://Pass code check and verification
                        argument = ConnectionMessageParser.getString(string, "arg");
                        if (null == argument) {
                            Log.e(TAG, "parseReceivedMessage(), argument is null");
                            return;
                        }

                        errorCode = ConnectionMessageParser.getString(string, "ack");
                        switch (argument) {
                            case "verify":
                                if (!"ok".equals(errorCode)) {
                                    Log.d(TAG, "parseReceivedMessage(), pass code verification " +
                                            "failed");
                                    onCommandError(
                                            IBleCommand.CommandError.PassCodeVerificationFailed);
                                } else {
                                    Log.d(TAG, "parseReceivedMessage(), pass code verification " +
                                            "successfully");
                                    mBleManager.onCommandSuccess(this,
                                            IBleCommand.Command.PassCodeVerification);
                                }
                                break;
                            case "exist":
                                // An ack other than "ok" that contains "exist" means no pass code
                                // is set, which still counts as a successful check; any other or
                                // missing ack fails the check.
                                if (!"ok".equals(errorCode)) {
                                    if (null != errorCode) {
                                        if (errorCode.contains("exist")) {
                                            mPassCodeExist = false;
                                            Log.d(TAG, "parseReceivedMessage(), pass" +
                                                    " code does not exist");
                                            mBleManager.onCommandSuccess(this,
                                                    IBleCommand.Command.PassCodeCheck);
                                        } else {
                                            onCommandError(
                                                    IBleCommand.CommandError.PassCodeCheckFailed);
                                        }
                                    } else {
                                        onCommandError(
                                                IBleCommand.CommandError.PassCodeCheckFailed);
                                    }
                                } else {
                                    mPassCodeExist = true;
                                    Log.d(TAG, "parseReceivedMessage(), pass code exist");
                                    mBleManager.onCommandSuccess(this,
                                            IBleCommand.Command.PassCodeCheck);
                                }
                                break;
                        }
                        // Runs for every psc reply that has an arg, including arg values not
                        // matched above.
                        execute(false);
                        mTotalMessage = "";
                        break;

                    case "info":
                        argument = ConnectionMessageParser.getString(string, "arg");
                        if (null == argument) {
                            Log.e(TAG, "parseReceivedMessage(), argument is null");
                            return;
                        }

                        errorCode = ConnectionMessageParser.getString(string, "ack");

                        switch (argument) {
                            // The firmware version is only logged; GetInfo is reported as a
                            // success even when ack is not "ok".
                            case "fwversion":
                                if (!"ok".equals(errorCode)) {
                                    Log.e(TAG, "parseReceivedMessage(), get info failed");
                                } else {
                                    String version = ConnectionMessageParser.getString(string,
                                            "fwversion");
                                    Log.d(TAG, "BleUtility, get info, fw version = " + version);
                                }
                                mBleManager.onCommandSuccess(this, IBleCommand.Command.GetInfo);
                                break;
                        }
                        execute(false);
                        mTotalMessage = "";
                        break;
                }
                break;
        }
    }

    /**
     * Parses the collected list: one network per line, fields split by tabs as name, security and
     * signal. Lines without exactly three fields, or with an empty name, are skipped. "wpa2" maps
     * to WPA, and unmatched types stay None.
     */
    private void getScannedWifi(String totalMessage) {
        String[] scannedWifi = totalMessage.split("\\n");

        // split drops trailing empty strings, so text made only of newlines, for example "\n\n",
        // gives an empty array and fails the scan.
        if (scannedWifi.length == 0) {
            scanWifiError();
            execute(false);
            mTotalMessage = "";
            return;
        }

        String[] apInfoArray;
        String apName;
        String apType;
        String signal;

        for (String ssid : scannedWifi) {
            apInfoArray = ssid.split("\\t");

            if (apInfoArray.length != 3) {
                for (int i = 0; i < apInfoArray.length; i++) {
                    Log.d(TAG, "getScannedWifi(), apInfoArray.length != 3, apInfoArray[" + i + "] = " + apInfoArray[i]);
                }
            }

            if (apInfoArray.length != 3 ||
                    null == apInfoArray[0] ||
                    apInfoArray[0].isEmpty()) {
                continue;
            }

            apName = apInfoArray[0];
            signal = apInfoArray[2];

            Log.d(TAG, "getScannedWifi(), ssid = " + apName + ", signal = " + signal);

            WifiInfo.SecurityType securityType = WifiInfo.SecurityType.None;

            switch (apInfoArray[1]) {
                case "none":
                    securityType = WifiInfo.SecurityType.None;
                    break;
                case "wep":
                    securityType = WifiInfo.SecurityType.WEP;
                    break;
                case "wpa":
                    securityType = WifiInfo.SecurityType.WPA;
                    break;
                case "wpa2":
                    securityType = WifiInfo.SecurityType.WPA;
                    break;
            }

            // Integer.valueOf throws NumberFormatException if the signal field is not a decimal
            // integer.
            WifiInfo wifiInfo = new WifiInfo.WifiInfoBuilder(apName,
                    Integer.valueOf(signal),
                    securityType).build();

            // Example: the lines "Home\twpa2\t-40" then "Home\twpa\t-60" keep one Home entry with
            // WPA and -40, since -60 is not greater. Entries from earlier scans stay in the map.
            if (!mWifiInfoHashMap.containsKey(wifiInfo.getName())) {
                mWifiInfoHashMap.put(wifiInfo.getName(), wifiInfo);
            } else if (mWifiInfoHashMap.containsKey(wifiInfo.getName()) &&
                    wifiInfo.getSignal() > mWifiInfoHashMap.get(wifiInfo.getName()).getSignal()) {
                mWifiInfoHashMap.put(wifiInfo.getName(), wifiInfo);
            }
        }

        // Reported even when every line was skipped and no entry was added.
        mBleManager.onCommandSuccess(this, IBleCommand.Command.Scan);
    }

    /**
     * Resets the index, then writes the whole message in one characteristic write;
     * onCharacteristicWrite does nothing with the write result.
     */
    private void sendMessageToDevice() {
        mSendMessageIndex = 0;
        sendMessageToDeviceAsync();
    }

    private void sendMessageToDeviceAsync() {
        if (null == mBluetoothGatt) {
            Log.e(TAG, "sendMessageToDeviceAsync(), mBluetoothGatt is null, name = " + getName());
            connectionError();
            return;
        }

        if (mSendMessage.length == mSendMessageIndex) {
            return;
        }

        mWritableCharacteristic.setValue(mSendMessage);
        boolean result = mBluetoothGatt.writeCharacteristic(mWritableCharacteristic);

        // A write that cannot be started fails the whole connection through connectionError.
        if (!result) {
            connectionError();
        }

        Log.d(TAG, "sendMessageToDeviceAsync(), write characteristic result = " + result
                + ", device = " + mBluetoothDevice.getName());
    }

    /**
     * Milliseconds since the epoch as a decimal string, used as the "ts" field.
     */
    private String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        String currentTime = Long.toString(calendar.getTimeInMillis());
        return currentTime;
    }

    private String getCurrentTimeZone() {
        Calendar calendar = Calendar.getInstance();
        String currentTimeZone = calendar.getTimeZone().getDisplayName();
        return currentTimeZone;
    }

    /**
     * Null whenever no connection is open; every teardown closes and nulls it, and connectToDevice
     * reconnects through it while it is still present.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * GATT callbacks run on a Binder thread. The disconnect, read and notification handlers post
     * their work to the worker handler, while service discovery and MTU results are handled in
     * place.
     */
    private final BluetoothGattCallback mBluetoothGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState) {
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.d(TAG, "mBluetoothGattCallback, onConnectionStateChange(), " +
                                    "newState = STATE_CONNECTED, status = " + status + ", " +
                                    "name = " + getName());
                            // Service discovery starts here, but the link counts as connected only
                            // after authentication.
                            bluetoothGatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.d(TAG, "mBluetoothGattCallback, onConnectionStateChange(), " +
                                    "newState = STATE_DISCONNECTED, status = " + status + ", " +
                                    "name = " + getName());
                            // Runs on the worker handler, so teardown and queue changes happen on
                            // the same thread as command execution.
                            mBleManager.getWorkerThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mConnected = false;
                                    if (null != mBluetoothGatt) {
                                        mBluetoothGatt.close();
                                        mBluetoothGatt = null;
                                    }
                                    cancelTimer();
                                    // A success status is taken as a requested disconnect: the
                                    // finished head is removed, the next command starts, and
                                    // Disconnection is reported.
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        execute(false);
                                        if (null != mBleManager) {
                                            mBleManager.onCommandSuccess(BleUtility.this,
                                                    IBleCommand.Command.Disconnection);
                                        }
                                    } else {
                                        // Other statuses retry: a ConnectCommand goes in front
                                        // unless one is already at the head, and the head runs
                                        // again. After ten retries the queue is dropped with
                                        // ConnectionFailed.
                                        if (mRetryCount < MAXIMAL_RETRY_COUNT) {
                                            if (!mIBleCommands.isEmpty()) {
                                                if (!(mIBleCommands.get(0)
                                                        instanceof ConnectCommand)) {
                                                    mIBleCommands.add(0, new ConnectCommand(BleUtility.this));
                                                }
                                            }
                                            execute(true);
                                            mRetryCount++;
                                        } else {
                                            synchronized (mIBleCommands) {
                                                mIBleCommands.clear();
                                            }
                                            mConnected = false;
                                            mCommandError = IBleCommand.CommandError.ConnectionFailed;
                                            mBleManager.onCommandExecuted(BleUtility.this);
                                            mBleManager.onCommandError(BleUtility.this,
                                                    IBleCommand.CommandError.ConnectionFailed);
                                            mRetryCount = 0;
                                        }
                                    }
                                }
                            });
                            break;
                        // Connecting and disconnecting states are treated as connection failures.
                        default:
                            Log.d(TAG, "mBluetoothGattCallback, onConnectionStateChange(), " +
                                    "newState = other state");
                            mBleManager.getWorkerThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    connectionError();
                                }
                            });
                            break;
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d(TAG, "mBluetoothGattCallback, onServicesDiscovered(), " +
                                "services is discovered, this = " + getName());
                        // mServiceDiscovered stops a repeated discovery result from preparing the
                        // device twice.
                        if (!mServiceDiscovered) {
                            prepareDevice();
                            mServiceDiscovered = true;
                        }
                    } else {
                        Log.e(TAG, "mBluetoothGattCallback, onServicesDiscovered(), " +
                                "error status = " + status + ", this = " + getName());
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 final BluetoothGattCharacteristic characteristic, final int status) {
                    // Only reached when the MTU request failed; the value read is parsed as plain
                    // text, without going through mIBleSecurity.
                    if (status == BluetoothGatt.GATT_SUCCESS && null != characteristic.getValue()) {
                        final String value = new String(characteristic.getValue());
                        Log.d(TAG, "mBluetoothGattCallback, onCharacteristicRead() " +
                                "string = " + value + ", length = " + value.length() + ", bleUtility = " + getName());
                        mBleManager.getWorkerThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads beyond the counted notifications are ignored. Example: two
                                // notifications within 500 ms give count 2. The first read is
                                // parsed (count 1) and another read is issued; the second is
                                // parsed (count 0) and one more is issued, whose result is
                                // dropped.
                                if (mNotificationCounts > 0) {
                                    mNotificationCounts--;
                                    parseReceivedMessage(value);
                                    onTimeUp();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                    if (null == characteristic ||
                            null == characteristic.getValue()) {
                        return;
                    }

                    // Copies the bytes so the next notification on this characteristic cannot
                    // change them before the worker thread decrypts them.
                    final byte[] value = characteristic.getValue().clone();
                    mBleManager.getWorkerThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mIBleSecurity) {
                                mIBleSecurity.decryptMessage(value);
                            }
                        }
                    });
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    Log.d(TAG, "mBluetoothGattCallback, onMtuChanged() mtu = " + mtu + ", status = " + status + ", bleUtility = " + getName());
                    // Any non-success status leaves parsing on the read path.
                    mMtuSizeChanged = status == BluetoothGatt.GATT_SUCCESS;
                }
            };

    /**
     * Stops only the pending command timeout; the notification and refresh timers keep running.
     */
    protected void cancelTimer() {
        if (null != mCommandTimeoutRunnable) {
            mBleManager.getWorkerThreadHandler().removeCallbacks(mCommandTimeoutRunnable);
            mCommandTimeoutRunnable = null;
        }
    }

    private void handleTimeout(boolean needDisconnect) {
        mConnected = false;

        synchronized (mIBleCommands) {
            mIBleCommands.clear();
        }

        if (null != mBluetoothGatt) {
            if (needDisconnect) {
                mBluetoothGatt.disconnect();
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Issues one read of the reply characteristic; called when the notification timer ends and
     * again after each parsed read.
     */
    @Override
    public void onTimeUp() {
        if (null != mBluetoothGatt && null != mReadableCharacteristic) {
            Log.d(TAG, "onTimeUp() readCharacteristic , bleUtility = " + getName());
            mBluetoothGatt.readCharacteristic(mReadableCharacteristic);
        } else {
            Log.e(TAG, "onTimeUp() mBluetoothGatt == null || mReadableCharacteristic == null , bleUtility = " + getName());
        }
    }

    public HashMap<String, WifiInfo> getWifiInfoHashMap() {
        return mWifiInfoHashMap;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    /**
     * Resets the error and, when no refresh timer is pending, hands the device to the manager's
     * scanTimeout right away.
     */
    public void clearCommandError() {
        mCommandError = IBleCommand.CommandError.NoError;
        if (null != mBleManager) {
            if (null == mRefreshRunnable) {
                mBleManager.scanTimeout(this);
            }
        }
    }

    public String getPassCode() {
        return mPassCode;
    }

    public void setPassCode(String passCode) {
        this.mPassCode = passCode;
    }

    /**
     * Returns "UleD" followed by the four given characters, with the first and fourth upper-cased
     * and the middle two lower-cased. Example: "ab3C" gives "UleDAb3C". Callers pass the last four
     * characters of the device name, and fewer than four characters throw
     * StringIndexOutOfBoundsException.
     */
    private String getKey(String mac) {
        String originalWord = mac;
        String firstWord = originalWord.substring(0, 1);
        String secondWord = originalWord.substring(1, 2);
        String thirdWord = originalWord.substring(2, 3);
        String fourthWord = originalWord.substring(3, 4);
        firstWord = firstWord.toUpperCase();
        secondWord = secondWord.toLowerCase();
        thirdWord = thirdWord.toLowerCase();
        fourthWord = fourthWord.toUpperCase();
        String result = firstWord + secondWord + thirdWord + fourthWord;
        return ULED_KEY + result;
    }

    public boolean isPassCodeExist() {
        return mPassCodeExist;
    }

    // Every time the device's signal is scanned, the pending refresh runnable
    // is replaced by a new one on the scan thread. If no signal arrives again
    // within REFRESH_DURATION, the device is treated as out of range.
    public void signalScanned() {
        if (null != mRefreshRunnable) {
            if (null != mBleManager.getScanThreadHandler()) {
                mBleManager.getScanThreadHandler().removeCallbacks(mRefreshRunnable);
            }
            mRefreshRunnable = null;
        }
        mRefreshRunnable = new RefreshRunnable(this);
        if (null != mBleManager.getScanThreadHandler()) {
            mBleManager.getScanThreadHandler().postDelayed(mRefreshRunnable, REFRESH_DURATION);
        }
    }

    /**
     * Called by RefreshRunnable after three minutes without a scan result. A connected device is
     * kept. An unconnected one with pending commands fails them with ConnectionFailed; otherwise
     * the manager is told it timed out. Without a manager the instance is destroyed.
     */
    private void scanTimeout() {
        Log.d(TAG, "scanTimeout(), bleUtility = " + getName());
        if (null == mBleManager) {
            destroy();
            return;
        }
        if (!mConnected) {
            if (!mIBleCommands.isEmpty()) {
                mRefreshRunnable = null;
                connectionError();
            } else {
                mBleManager.scanTimeout(BleUtility.this);
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    @Override
    public void onAuthenticated() {
        mConnected = true;
        mBleManager.onCommandSuccess(BleUtility.this, IBleCommand.Command.Connection);
        Log.d(TAG, "enableNotification() bluetooth IDevice = " + mBluetoothDevice.getName());
        execute(false);
        mWifiInfoHashMap.clear();
    }

    @Override
    public void onAuthenticationFailed() {
        connectionError();
    }

    @Override
    public void onMessageEncrypted(byte[] result) {
        mSendMessage = result;
        sendMessageToDevice();
    }

    @Override
    public void onMessageEncryptionFailed() {
        synchronized (mIBleCommands) {
            if (!mIBleCommands.isEmpty()) {
                mIBleCommands.get(0).error();
            }
        }
    }

    @Override
    public void onMessageDecrypted(byte[] result) {
        // After a successful MTU change the decrypted bytes are parsed at once. Otherwise each
        // notification is counted and the 500 ms timer restarts, so reading begins only after
        // notifications stop.
        if (mMtuSizeChanged) {
            parseReceivedMessage(new String(result));
        } else {
            mNotificationCounts++;
            if (mNotificationTimerRunnable != null) {
                mBleManager.getWorkerThreadHandler().removeCallbacks(mNotificationTimerRunnable);
                mNotificationTimerRunnable = null;
            }
            mNotificationTimerRunnable = new TimerRunnable(this);
            mBleManager.getWorkerThreadHandler().postDelayed(
                    mNotificationTimerRunnable,
                    SEND_COMMAND_TIME_INTERVAL);
        }
    }

    @Override
    public void onMessageDecryptionFailed() {
        synchronized (mIBleCommands) {
            if (!mIBleCommands.isEmpty()) {
                mIBleCommands.get(0).error();
            }
        }
    }

    /**
     * With no security object chosen yet, the command is not sent, and a running command then ends
     * only through its timeout.
     */
    private void encryptMessage(byte[] message) {
        if (null != mIBleSecurity) {
            mIBleSecurity.encryptMessage(message);
        }
    }

    /**
     * Holds the instance weakly so a queued runnable does not keep it reachable; if the instance
     * was collected, run does nothing.
     */
    private static final class RefreshRunnable implements Runnable {
        private final WeakReference<BleUtility> mBleUtility;

        private RefreshRunnable(BleUtility bleUtility) {
            mBleUtility = new WeakReference<>(bleUtility);
        }

        @Override
        public void run() {
            BleUtility bleUtility = mBleUtility.get();
            if (null != bleUtility) {
                bleUtility.scanTimeout();
            }
        }
    }

    /**
     * Fires 30 s after execute started a command and acts only if that same object is still at the
     * head, so a finished and removed command cannot time out its successor. It then calls
     * timeout, clears the queue and calls startScanDevice(false) when the manager's mNeedScan is
     * set. It does not close GATT or call onCommandExecuted.
     */
    private static final class CommandTimeoutRunnable implements Runnable {
        private final WeakReference<BleUtility> mBleUtility;
        private final WeakReference<IBleCommand> mIBleCommand;

        private CommandTimeoutRunnable(BleUtility bleUtility, IBleCommand iBleCommand) {
            mBleUtility = new WeakReference<>(bleUtility);
            mIBleCommand = new WeakReference<>(iBleCommand);
        }

        @Override
        public void run() {
            BleUtility bleUtility = mBleUtility.get();
            IBleCommand iBleCommand = mIBleCommand.get();
            if (null != bleUtility &&
                    null != bleUtility.mIBleCommands) {
                synchronized (bleUtility.mIBleCommands) {
                    if (!bleUtility.mIBleCommands.isEmpty() &&
                            iBleCommand == bleUtility.mIBleCommands.get(0)) {
                        iBleCommand.timeout();
                        bleUtility.mIBleCommands.clear();
                        if (bleUtility.mBleManager.mNeedScan) {
                            bleUtility.mBleManager.startScanDevice(false);
                        }
                    }
                }
            }
        }
    }
}
