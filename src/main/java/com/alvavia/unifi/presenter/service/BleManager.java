/*
 * Tracks nearby BLE peripherals and runs their queued commands one device at a time. A low-latency
 * scan started on the worker thread hands results to the scan thread. There each named advertiser
 * is matched against the configured model-name patterns and wrapped in a BleUtility, or in a
 * CloudKeyBleUtility once BleStream has supplied its observable, and kept in the shared
 * mBleUtilities list by MAC address. execute() moves utilities with pending commands into
 * mOperationQueue, capped at one, and onCommandExecuted frees the slot and calls execute() again,
 * so commands drain device by device. A RefreshRunnable retries scanning every five minutes unless
 * a device is busy, and adapter on/off broadcasts force a rescan and notify status listeners.
 */
package com.alvavia.unifi.presenter.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import com.alvavia.android.ble.manager.BleDiscoveryManager;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.listener.IConnectToDeviceListener;
import com.alvavia.unifi.presenter.listener.IConnectToWifiListener;
import com.alvavia.unifi.presenter.listener.IScannedDeviceListener;
import com.alvavia.unifi.presenter.utility.BleStream;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.CloudKeyBleUtility;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;

import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BleManager {
    private static final String TAG = "BleManager";

    private static final String USER_DATA_GATT_SERVICE = "0000181c-0000-1000-8000-00805f9b34fb";
    private static final String PRODUCT_PREFIX_ORI = "";
    private static final String PRODUCT_PREFIX_NEW = "";

    private final static int SCAN_DURATION = 5000;
    /**
     * Delay before RefreshRunnable asks for a rescan: 5 * 60000 ms = 300000 ms, five minutes.
     */
    private final static int REFRESH_DURATION = 5 * 60000;
    /**
     * Cap on mOperationQueue; with 1, execute() stops pulling utilities as soon as one is running,
     * so only one device executes commands at a time.
     */
    private final static int MAXIMUM_CONNECTED_BLEUTILITY_COUNTS = 1;
    public static final int SEND_COMMAND_TIME_INTERVAL = 500;

    // list of interface
    private static final List<IBluetoothStatusListener> mIBluetoothStatusListeners = Collections.synchronizedList(new ArrayList<IBluetoothStatusListener>());
    /**
     * These listener lists are static, so they are shared by every BleManager instance; the add
     * methods check contains first, so a listener registered twice is still notified once per
     * event.
     */
    private static final List<IScannedDeviceListener> mIScannedDeviceListeners = new ArrayList<>();
    private static final List<IConnectToDeviceListener> mIConnectToDeviceListener = new ArrayList<>();
    private static final List<IConnectToWifiListener> mIConnectToWifiListener = new ArrayList<>();

    /**
     * Written only by the broadcast receiver, so it stays false until the first adapter state
     * change arrives.
     */
    private boolean mBluetoothStatus = false;

    private BleStream mBleStream;

    private Context mContext;
    private int mConnectionCount = 0;
    private int mConnectionIndicator = -1;
    /**
     * Utilities currently running commands: execute() fills it and onCommandExecuted empties it,
     * and its size against MAXIMUM_CONNECTED_BLEUTILITY_COUNTS decides whether another utility may
     * start.
     */
    private Queue<BleUtility> mOperationQueue = new LinkedList<>();
    /**
     * True during a Wi-Fi provisioning run; when the queue drains and mIsNetworkConnectionSuccess
     * is still false, execute() clears the saved Wi-Fi password.
     */
    private boolean mNetworkConnectionProcess = false;
    private boolean mIsNetworkConnectionSuccess = false;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Every known peripheral, with at most one entry per MAC as enforced in
     * onBluetoothDeviceScanned; compound reads and writes lock on the list itself, because the
     * synchronized wrapper guards only single calls.
     */
    private static final List<BleUtility> mBleUtilities = Collections.synchronizedList(new ArrayList<BleUtility>());
    private MainService mMainService;

    private RefreshRunnable mRefreshRunnable;

    /**
     * Set when a non-forced rescan was skipped because a device is busy; cleared whenever a scan
     * starts or is stopped.
     */
    public boolean mNeedScan = false;

    /**
     * Null until BleStream delivers it through onBleStreamObservableGotten; until then,
     * CloudKey-named advertisers are not added.
     */
    private Observable<BleDiscoveryManager.DiscoveredDevice> mBleStreamObservable;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results are reposted to the scan thread so that list updates happen there; they are
            // dropped when the service or its scan handler is gone.
            if (mMainService == null || mMainService.getScanThreadHandler() == null) {
                return;
            }
            mMainService.getScanThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) {
                        return;
                    }
                    // Advertisers that list no service UUIDs are skipped before their name is even
                    // read.
                    List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                    if (uuids == null) {
                        return;
                    }
                    for (int i = 0; i < uuids.size(); i++) {
                            // Type is decided by name alone, so a nameless advertiser ends
                            // processing of this result.
                            String name = result.getDevice().getName();
                            if (name == null || name.isEmpty()) {
                                return;
                            }
                            // Only names matching a configured Device or CloudKey pattern reach
                            // onBluetoothDeviceScanned; None is ignored.
                            switch (getBleType(name)) {
                                case Device:
                                case CloudKey:
                                    onBluetoothDeviceScanned(result);
                                    break;
                                default:
                                    break;
                            }
                    }
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The ERROR default means an intent without the extra matches neither case, and
                // the TURNING_ON and TURNING_OFF states are ignored as well.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        mBluetoothStatus = false;
                        Log.d(TAG, "BluetoothReceiver, onReceive(), BluetoothAdapter.STATE_OFF");
                        // The adapter is off here, so startScanDevice stops at its
                        // isBluetoothEnabled check and schedules nothing.
                        startScanDevice(true);
                        for (IBluetoothStatusListener listener : mIBluetoothStatusListeners) {
                            listener.onBluetoothStatusChanged(mBluetoothStatus);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mBluetoothStatus = true;
                        Log.d(TAG, "BluetoothReceiver, onReceive(), BluetoothAdapter.STATE_ON");
                        // force=true restarts scanning even if a device is connected or still has
                        // pending commands.
                        startScanDevice(true);
                        for (IBluetoothStatusListener listener : mIBluetoothStatusListeners) {
                            listener.onBluetoothStatusChanged(mBluetoothStatus);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Registers for adapter state broadcasts, tries an immediate forced scan, then starts the
     * BleStream scan; destroy() must be called to unregister the receiver.
     */
    public BleManager(Context context, MainService mainService) {
        mContext = context;
        mMainService = mainService;
        // Listen for bluetooth adapter state changes
        final IntentFilter bluetoothIf = new IntentFilter();
        bluetoothIf.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothReceiver, bluetoothIf);
        startScanDevice(true);

        mBleStream = new BleStream(mContext, this);

        mBleStream.scan();
    }

    /**
     * Releases only the broadcast receiver; scanning, the pending refresh and the utilities are
     * left as they are.
     */
    public void destroy() {
        if (mBluetoothReceiver != null) {
            mContext.unregisterReceiver(mBluetoothReceiver);
        }
    }

    // ---------------------------------------
    //       Interface for Scanned Device
    // ---------------------------------------
    public void addScannedDeviceListener(IScannedDeviceListener iScannedDeviceListener) {
        if (!mIScannedDeviceListeners.contains(iScannedDeviceListener)) {
            mIScannedDeviceListeners.add(iScannedDeviceListener);
        }
    }

    public void removeScannedDeviceListener(IScannedDeviceListener iScannedDeviceListener) {
        synchronized (mIScannedDeviceListeners) {
            mIScannedDeviceListeners.remove(iScannedDeviceListener);
        }

    }

    // -------------------------------------------
    //       Interface for Connect To Device
    // -------------------------------------------
    public void addConnectToDeviceListener(IConnectToDeviceListener iConnectToDeviceListener) {
        if (!mIConnectToDeviceListener.contains(iConnectToDeviceListener)) {
            mIConnectToDeviceListener.add(iConnectToDeviceListener);
        }
    }

    public void removeConnectToDeviceListener(IConnectToDeviceListener iConnectToDeviceListener) {
        synchronized (mIConnectToDeviceListener) {
            mIConnectToDeviceListener.remove(iConnectToDeviceListener);
        }
    }

    // ------------------------------------------
    //       Interface for Connect To Wifi
    // ------------------------------------------
    public void addConnectToWifiListener(IConnectToWifiListener iConnectToWifiListener) {
        if (!mIConnectToWifiListener.contains(iConnectToWifiListener)) {
            mIConnectToWifiListener.add(iConnectToWifiListener);
        }
    }

    public void removeConnectToWifiListener(IConnectToWifiListener iConnectToWifiListener) {
        synchronized (mIConnectToWifiListener) {
            mIConnectToWifiListener.remove(iConnectToWifiListener);
        }
    }

    // ------------------------------------------
    //       Interface for bluetooth status
    // ------------------------------------------
    public void addBluetoothStatusListener(IBluetoothStatusListener iBluetoothStatusListener) {
        if (!mIBluetoothStatusListeners.contains(iBluetoothStatusListener)) {
            mIBluetoothStatusListeners.add(iBluetoothStatusListener);
        }
    }

    public void removeBluetoothStatusListener(IBluetoothStatusListener iBluetoothStatusListener) {
        synchronized (mIBluetoothStatusListeners) {
            mIBluetoothStatusListeners.remove(iBluetoothStatusListener);
        }
    }

    /**
     * isBluetoothEnabled also fills mBluetoothLeScanner the first time it finds an adapter, so it
     * must run before the scanner null check below.
     */
    public void startScanDevice(final boolean force) {
        if (!isBluetoothEnabled()) {
            Log.e(TAG, "startScanDevice(), bluetooth is not enabled");
            return;
        }
        if (mBluetoothLeScanner == null) {
            Log.e(TAG, "startScanDevice(), BluetoothLeScanner is null");
            return;
        }

        // The busy check and the scan start run on the worker thread, in order with execute() and
        // RefreshRunnable.
        mMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // A non-forced call, as from RefreshRunnable, backs off while any device is busy
                // and records the skipped scan in mNeedScan.
                if (!force && !isScannable()) {
                    mNeedScan = true;
                    return;
                }

                // Stopping first means startScan is never called while the same callback is still
                // registered, and it discards stale scan-thread work.
                stopScanDevice();

                // Only one refresh is pending at a time: the previous one is cancelled before a
                // new one is posted five minutes out, so each call that gets this far pushes the
                // next refresh back.
                if (mRefreshRunnable != null) {
                    mMainService.getWorkerThreadHandler().removeCallbacks(mRefreshRunnable);
                    mRefreshRunnable = null;
                }

                mRefreshRunnable = new RefreshRunnable(BleManager.this);
                mMainService.getWorkerThreadHandler().postDelayed(mRefreshRunnable, REFRESH_DURATION);

                mNeedScan = false;

                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                try {
                    // null filters report every advertiser; the filtering is done in the callback
                    // by UUID presence and name.
                    mBluetoothLeScanner.startScan(null, settings, mScanCallback);
                    Log.d(TAG, "startScanDevice(), mBluetoothLeScanner.startScan");
                } catch (RuntimeException e) {
                    Log.e(TAG, "startScanDevice(), mBluetoothLeScanner.startScan got exception = " + e);
                }
            }
        });
    }

    /**
     * Does nothing when the adapter is off or no scanner has been obtained, and then leaves
     * mNeedScan and the scan-thread queue untouched.
     */
    public void stopScanDevice() {
        if (mBluetoothLeScanner != null && isBluetoothEnabled()) {
            mBluetoothLeScanner.stopScan(mScanCallback);
            // removeCallbacksAndMessages(null) drops everything pending on the scan thread,
            // including scan results that have been posted but not yet processed.
            mMainService.getScanThreadHandler().removeCallbacksAndMessages(null);
            mNeedScan = false;
        }
    }

    /**
     * Returns a copy taken under the list lock, so callers can iterate it while scanning adds or
     * removes entries.
     */
    public List<BleUtility> getBleUtilities() {
        List<BleUtility> bleUtilities = new ArrayList<>();
        synchronized (mBleUtilities) {
            for (BleUtility ble : mBleUtilities) {
                bleUtilities.add(ble);
            }
        }
        return bleUtilities;
    }

    /**
     * Starts idle utilities until the queue is full. Example with cap 1, list [A without commands,
     * B and C with commands] and an empty queue: index 0 skips A, index 1 queues B, marks it in
     * operation and runs it. The loop then ends because the queue size is 1, so C waits until B's
     * onCommandExecuted calls execute() again.
     */
    public void execute() {
        mMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (mBleUtilities) {
                    Log.d(TAG, "execute(), mOperationQueue.size() = " + mOperationQueue.size());
                    int index=0;
                    while (mOperationQueue.size() < MAXIMUM_CONNECTED_BLEUTILITY_COUNTS && index < mBleUtilities.size()) {
                        if (index < mBleUtilities.size() && !mBleUtilities.get(index).mIBleCommands.isEmpty() &&
                                !mBleUtilities.get(index).mInOperation) {
                            mOperationQueue.offer(mBleUtilities.get(index));
                            mBleUtilities.get(index).mInOperation = true;
                            // The index++ inside get moves past the started utility, which is why
                            // the next line reaches it as index - 1.
                            mBleUtilities.get(index++).execute(true);
                            mBleUtilities.get(index - 1).clearCommandError();
                        } else {
                            index++;
                        }
                    }

                    // An empty queue means no device is running commands, which ends any
                    // provisioning run; if no WifiConnection command succeeded during it, the
                    // stored password is cleared and written back through the device manager.
                    if (mOperationQueue.isEmpty()) {
                        if (mNetworkConnectionProcess && !mIsNetworkConnectionSuccess) {
                            WifiInfo info = mMainService.getDeviceManager().getWifiInfo();
                            info.setPassword(null);
                            mMainService.getDeviceManager().setWifiInfo(info, true);
                        }
                        // Both flags are reset so the next provisioning run starts unmarked.
                        mIsNetworkConnectionSuccess = false;
                        setNetworkConnectionProcess(false);
                    }
                }
            }
        });
    }

    /**
     * A WifiConnection success marks the current provisioning run as successful, which execute()
     * checks once the queue drains.
     */
    public void onCommandSuccess(BleUtility bleUtility, IBleCommand.Command command) {
        if (command == IBleCommand.Command.WifiConnection) {
            mIsNetworkConnectionSuccess = true;
        }
        Log.d(TAG, "onCommandSuccess(), device = " + bleUtility.getName() + ", command = " + command);
        for (IConnectToDeviceListener listener : mIConnectToDeviceListener) {
            listener.onCommandSuccess(bleUtility, command);
        }
    }

    public void onCommandError(BleUtility bleUtility, IBleCommand.CommandError commandError) {
        Log.d(TAG, "onCommandError(), device = " + bleUtility.getName() + ", command error = " + commandError);
        for (IConnectToDeviceListener listener : mIConnectToDeviceListener) {
            listener.onCommandError(bleUtility, commandError);
        }
    }

    /**
     * Listeners are told first; then the slot is freed and execute() runs again, which is what
     * chains commands from one device to the next.
     */
    public void onCommandExecuted(BleUtility bleUtility) {
        if (bleUtility.getBluetoothDevice() != null) {
            Log.d(TAG, "onCommandExecuted(), bleUtility = " + bleUtility.getName());
        }
        for (IConnectToDeviceListener listener : mIConnectToDeviceListener) {
            listener.onCommandExecuted(bleUtility);
        }
        bleUtility.mInOperation = false;
        mOperationQueue.remove(bleUtility);

        execute();
    }

    public Context getContext() {
        return mContext;
    }

    public Handler getWorkerThreadHandler() {
        return mMainService.getWorkerThreadHandler();
    }

    public Handler getScanThreadHandler() {
        return mMainService.getScanThreadHandler();
    }

    /**
     * Reuses the utility whose MAC matches, or else creates one for an unseen MAC whose name
     * matches a pattern. Listeners hear onDeviceScanned only for newly created utilities, while
     * signalScanned runs for every match, new or old. A CloudKey advertiser seen before the
     * observable arrives is not stored, so a later result for it is tried again.
     */
    private void onBluetoothDeviceScanned(ScanResult scanResult) {
        if (scanResult == null || scanResult.getDevice() == null) {
            return;
        }
        boolean device_has_found = false;
        BluetoothDevice device = scanResult.getDevice();
        String mac_address = device.getAddress();
        String device_name = device.getName();
        BleUtility bleUtility = null;
        synchronized (mBleUtilities) {
            for (BleUtility bleUtilityTmp : mBleUtilities) {
                if (mac_address != null && mac_address.equals(bleUtilityTmp.getMac())) {
                    bleUtility = bleUtilityTmp;
                    device_has_found = true;
                    break;
                }
            }
            if (!device_has_found && device_name != null) {
                switch (getBleType(device_name)) {
                    case Device:
                        bleUtility = new BleUtility(getContext(), this, device, device_name);
                        break;
                    case CloudKey:
                        if (mBleStreamObservable != null) {
                            bleUtility = new CloudKeyBleUtility(getContext(), this, scanResult, device, device_name, mBleStreamObservable);
                        }
                        break;
                }
                if (bleUtility != null) {
                    mBleUtilities.add(bleUtility);
                    for (IScannedDeviceListener listener : mIScannedDeviceListeners) {
                        Log.d(TAG, "onBluetoothDeviceScanned(), return devices, device = " + device_name);
                        listener.onDeviceScanned(bleUtility);
                    }
                }
            }
        }
        // signalScanned is called after the list lock is released.
        if (bleUtility != null) {
            bleUtility.signalScanned();
        }
    }

    /**
     * Posts a sweep to the scan thread that detaches, destroys and removes every utility that is
     * disconnected and has no queued commands.
     */
    private synchronized void rearrangeBleUtilities() {
        mMainService.getScanThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (mBleUtilities) {
                    List<BleUtility> bleUtilitiesToBeRemoved = new ArrayList<>();
                    for (BleUtility bleUtility : mBleUtilities) {
                        if (!bleUtility.isConnected() && bleUtility.mIBleCommands.isEmpty()) {
                            bleUtility.setBluetoothDevice(null);
                            bleUtility.destroy();
                            bleUtilitiesToBeRemoved.add(bleUtility);
                        }
                    }
                    Log.d(TAG, "mBleUtilities.removeAll");
                    // Matches are collected first and removed after the loop, because removing
                    // inside the for-each would throw ConcurrentModificationException.
                    mBleUtilities.removeAll(bleUtilitiesToBeRemoved);
                }
            }
        });
    }

    /**
     * False as soon as any utility is connected, has pending commands or holds a pass code; an
     * empty list counts as scannable.
     */
    private synchronized boolean isScannable() {
        synchronized (mBleUtilities) {
            for (BleUtility bleUtility : mBleUtilities) {
                if (bleUtility.isConnected() || !bleUtility.mIBleCommands.isEmpty() ||
                        bleUtility.getPassCode() != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks BLE hardware support, the system BluetoothManager and its adapter, and returns true
     * only when the adapter is enabled and in STATE_ON.
     */
    public boolean isBluetoothEnabled() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "isBluetoothEnabled(), device doesn't support BLE feature");
            return false;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "isBluetoothEnabled(), bluetoothManager is null");
            return false;
        }
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "isBluetoothEnabled(), bluetoothAdapter is null");
            return false;
        }
        // The field is filled only while it is null, so a null scanner is requested again on the
        // next call.
        if (mBluetoothLeScanner == null) {
            mBluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        Log.d(TAG, "isBluetoothEnabled(), bluetooth is enabled = " + bluetoothAdapter.isEnabled() +
                ", bluetoothAdapter.getState() = " + bluetoothAdapter.getState());
        return bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    public void setNetworkConnectionProcess(boolean networkConnectionProcess){
        mNetworkConnectionProcess = networkConnectionProcess;
    }
    public boolean getNetworkConnectionProcess(){
        return mNetworkConnectionProcess;
    }

    /**
     * Drops one utility on the scan thread: it is removed from the list, listeners get
     * onDeviceNotScanned, and then its device is detached and it is destroyed. The contains check
     * makes a second timeout for the same utility do nothing.
     */
    public void scanTimeout(final BleUtility bleUtility) {
        mMainService.getScanThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (mBleUtilities) {
                    if (mBleUtilities.contains(bleUtility)) {
                        Log.d(TAG, "mBleUtilities.remove " + bleUtility.getName());
                        mBleUtilities.remove(bleUtility);
                        for (IScannedDeviceListener listener : mIScannedDeviceListeners) {
                            listener.onDeviceNotScanned(bleUtility);
                        }
                        bleUtility.setBluetoothDevice(null);
                        bleUtility.destroy();
                    }
                }
            }
        });
    }

    /**
     * When the device reports Wi-Fi connected, scanning restarts by force; otherwise every utility
     * whose name exactly equals the device's name is dropped through scanTimeout.
     */
    public void setBleStatus(Device deviceInfo, boolean isConnectedWifi) {
        if (isConnectedWifi) {
            startScanDevice(true);
        } else {
            synchronized (mBleUtilities) {
                for (BleUtility bleUtility : mBleUtilities) {
                    if (bleUtility.getName().equals(deviceInfo.getName())) {
                        scanTimeout(bleUtility);
                    }
                }
            }
        }
    }

    private enum BleType {
        None,
        Device,
        CloudKey
    }

    /**
     * Map keys are compiled as regular expressions and matched with find(), so a key may match
     * anywhere in the name. Device patterns are tried before CloudKey ones, so a name matching
     * both is classed as Device, and no match gives None.
     */
    private BleType getBleType(String name) {
        BleType result = BleType.None;

        for (String modelName : Configuration.MODEL_NAME_MAP.keySet()) {
            Pattern pattern = Pattern.compile(modelName);
            Matcher matcher = pattern.matcher(name);

            if (matcher.find()) {
                return BleType.Device;
            }
        }

        for (String modelName : Configuration.CLOUD_KEY_NAME_MAP.keySet()) {
            Pattern pattern = Pattern.compile(modelName);
            Matcher matcher = pattern.matcher(name);

            if (matcher.find()) {
                return BleType.CloudKey;
            }
        }

        return result;
    }

    /**
     * Called from BleStream; from then on, CloudKey advertisers can be wrapped in
     * CloudKeyBleUtility.
     */
    public void onBleStreamObservableGotten(Observable<BleDiscoveryManager.DiscoveredDevice> observable) {
        mBleStreamObservable = observable;
    }

    public interface IBluetoothStatusListener {
        void onBluetoothStatusChanged(boolean state);
    }

    /**
     * Holds the manager weakly so a pending five-minute post does not keep it alive; when it fires
     * it asks for a non-forced rescan, which also schedules the next refresh if the scan goes
     * ahead.
     */
    private static final class RefreshRunnable implements Runnable {
        private final WeakReference<BleManager> mBleManager;

        private RefreshRunnable(BleManager bleManager) {
            mBleManager = new WeakReference<>(bleManager);
        }

        @Override
        public void run() {
            BleManager bleManager = mBleManager.get();
            if (bleManager != null) {
                bleManager.startScanDevice(false);
            }
        }
    }

    /**
     * Linear search by MAC; returns null for a null MAC or one that is not in the list.
     */
    public BleUtility getBleUtility(String bleMac) {
        if (bleMac != null) {
            for (BleUtility bleUtility : mBleUtilities) {
                if (bleMac.equals(bleUtility.getMac())) {
                    return bleUtility;
                }
            }
        }
        return null;
    }
}
