/*
 * Shows nearby Bluetooth LE lights that are not yet on the network, and drives a scanner view from
 * two managers obtained by binding to MainService. Once the binding arrives, it registers
 * listeners on the network discovery manager and the BLE manager. Each discovery or scan event
 * schedules a single rebuild on the service's worker thread, which filters BLE devices by name,
 * merges them into a shared sorted list and pushes that list to the adapter. A ten-second
 * main-thread timer decides when an empty scan becomes a no-device state. Locate actions queue
 * connect, locate and disconnect commands, and onDestroy removes the listeners and timers and
 * unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import com.alvavia.discovery.net.Device;
import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.command.ConnectCommand;
import com.alvavia.unifi.presenter.command.DisconnectCommand;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.command.LocateCommand;
import com.alvavia.unifi.presenter.interfaces.IDevicesScannerPresenter;
import com.alvavia.unifi.presenter.listener.IConnectToDeviceListener;
import com.alvavia.unifi.presenter.listener.IConnectToWifiListener;
import com.alvavia.unifi.presenter.listener.IDiscoverDeviceListener;
import com.alvavia.unifi.presenter.listener.IScannedDeviceListener;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.BleInfo;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.IDevicesScannerView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Also acts as the timer registration handed to each entry's LocateController, so locate timeouts
 * come back through onTimeUp.
 */
public class DevicesScannerPresenter implements IDevicesScannerPresenter, LocateController.ITimerRegistration {

    private static final String TAG = "DevicesScannerPresenter";

    /**
     * Milliseconds after a scan starts during which an empty list still shows Progressing rather
     * than NoDevice.
     */
    private static final int SCANNING_TIMER = 10 * 1000;
    private static final int UPDATE_UI_TIMER = 1 * 1000;
    /**
     * Milliseconds passed to an entry's LocateController once its locate commands have been
     * queued.
     */
    private static final int LOCATE_TIMER = 30 * 1000;

    /**
     * Static and bound to the main looper, so the scanning timer fires on the UI thread while
     * rebuilds run on the service's worker handler.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private IDevicesScannerView     mIDevicesScannerView;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;
    private BleManager              mBleManager;
    private List<Device>            mDiscoveredDevices;
    private List<BleUtility>        mBleUtilities;
    /**
     * Entries currently listed, sorted by name; each rebuild replaces the contents under the
     * list's own lock, and the list is handed to the adapter as is.
     */
    private final List<BleInfo>     mScannedDevices = Collections.synchronizedList(new ArrayList<BleInfo>());
    private GenericAdapter          mAdapter;
    /**
     * Non-null while a scan timeout is pending; stateChange treats null as the scan window having
     * ended.
     */
    private ScanningTimerRunnable   mScanningTimerRunnable;
    /**
     * Non-null while a rebuild is queued on the worker thread; it lets a burst of events collapse
     * into one rebuild.
     */
    private TimerRunnable           mTimerRunnable;
    /**
     * Status this presenter last chose itself; only Progressing and BluetoothDisabled are
     * assigned, and stateChange reads it to pick the next view state.
     */
    private IDevicesScannerView.ViewType mViewType;
    /**
     * Becomes true after the first rebuild resets SSID and command error on every known BLE
     * device, so that reset happens once per presenter.
     */
    private boolean                 mClearBleInfo = false;

    private Context                 mContext;
    private MainService             mMainService;

    public DevicesScannerPresenter(IDevicesScannerView iDevicesScannerView, Context context) {
        mIDevicesScannerView = iDevicesScannerView;
        mContext = context;
        // The service and manager fields stay null until onServiceConnected runs, which is why
        // most methods check them before use.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Before the binding completes there is nothing to show; the first list is built from
        // onServiceConnected.
        if (mMainService != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Cancels a rebuild still queued on the worker thread so it cannot run after teardown.
        if (mTimerRunnable != null) {
            mMainService.getWorkerThreadHandler().removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        if (mScanningTimerRunnable != null) {
            mHandler.removeCallbacks(mScanningTimerRunnable);
            mScanningTimerRunnable = null;
        }

        if (null != mNetworkDiscoveryManager) {
            mNetworkDiscoveryManager.removeDiscoverDeviceListener(mIDiscoverDeviceListener);
        }
        if (mBleManager != null) {
            mBleManager.removeScannedDeviceListener(mIScannedDeviceListener);
            mBleManager.removeConnectToDeviceListener(mIConnectToDeviceListener);
            mBleManager.removeConnectToWifiListener(mIConnectToWifiListener);
            mBleManager.removeBluetoothStatusListener(mIBluetoothStatusListener);
        }
        // Pairs with the bindService call in the constructor.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        // With either argument null no adapter is set, and later refreshes only update the view
        // status.
        if (iGenericAdapterView == null || listView == null) {
            return;
        }
        mAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void refreshDevices() {
        // Scanning starts only once the service and BLE manager exist; the status and the timer
        // below are reset either way.
        if (null != mMainService) {
            if (mBleManager != null) {
                mBleManager.startScanDevice(true);
            }
        }

        mViewType = IDevicesScannerView.ViewType.Progressing;
        mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.Progressing);
        // The old timeout is removed rather than stacked, so one window is pending: calling this
        // at 0 s and again at 4 s ends the window at 14 s.
        if (mScanningTimerRunnable != null) {
            mHandler.removeCallbacks(mScanningTimerRunnable);
            mScanningTimerRunnable = null;
        }

        mScanningTimerRunnable = new ScanningTimerRunnable(this);
        mHandler.postDelayed(mScanningTimerRunnable, SCANNING_TIMER);
    }

    @Override
    public void setAction(final Action action) {
        switch (action.actionType) {
            case BleLocate:
                Log.d(TAG, "setAction(), BleLocate");
                // Locate needs a bound BLE manager and at least one finished rebuild; otherwise
                // the method returns without refreshing.
                if (mBleManager != null && mBleUtilities != null) {
                    // On the worker thread the commands are queued as connect, locate, disconnect
                    // and then executed, so the device is released after locating; the locate
                    // timer starts after execute, with this presenter receiving onTimeUp.
                    mMainService.getWorkerThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            action.bleInfo.mBleUtility.addBleCommand(new ConnectCommand(action.bleInfo.mBleUtility));
                            action.bleInfo.mBleUtility.addBleCommand(new LocateCommand(action.bleInfo.mBleUtility));
                            action.bleInfo.mBleUtility.addBleCommand(new DisconnectCommand(action.bleInfo.mBleUtility));
                            mBleManager.execute();
                            action.bleInfo.mLocateController.setTimer(DevicesScannerPresenter.this, LOCATE_TIMER);
                        }
                    });
                    break;
                }
                return;
            default:
        }

        // Reached after posting a locate and for every other action type.
        notifyDataSetChanged();
    }

    @Override
    public void onTimeUp() {
        notifyDataSetChanged();
    }

    /**
     * Runs on the worker thread; the field is cleared first so events arriving during this rebuild
     * can queue another one.
     */
    private void onRedraw() {
        mTimerRunnable = null;
        modifyBleDevicesInner();
    }

    /**
     * Runs on the main thread when the window ends; nulling the field is what lets stateChange
     * choose NoDevice for an empty list.
     */
    private void onScanningTimeOut() {
        mScanningTimerRunnable = null;
        stateChange();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            mNetworkDiscoveryManager = mMainService.getNetworkDiscoveryManager();
            // Without a discovery manager no listeners are registered and the view status is never
            // set.
            if (mNetworkDiscoveryManager == null) {
                return;
            }

            mNetworkDiscoveryManager.addDiscoverDeviceListener(mIDiscoverDeviceListener);
            mBleManager = mMainService.getBleManager();
            // If only the BLE manager is missing, the discovery listener stays registered but
            // nothing else is set up.
            if (mBleManager == null) {
                return;
            }

            mBleManager.addScannedDeviceListener(mIScannedDeviceListener);
            mBleManager.addConnectToDeviceListener(mIConnectToDeviceListener);
            mBleManager.addConnectToWifiListener(mIConnectToWifiListener);
            mBleManager.addBluetoothStatusListener(mIBluetoothStatusListener);

            if (mBleManager.isBluetoothEnabled()) {
                mViewType = IDevicesScannerView.ViewType.Progressing;
                mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.Progressing);
            } else {
                mViewType = IDevicesScannerView.ViewType.BluetoothDisabled;
                mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.BluetoothDisabled);
            }

            // Queues the first rebuild; stateChange later refines the status chosen above.
            modifyBleDevices();

            if (mScanningTimerRunnable != null) {
                mHandler.removeCallbacks(mScanningTimerRunnable);
                mScanningTimerRunnable = null;
            }
            mScanningTimerRunnable = new ScanningTimerRunnable(DevicesScannerPresenter.this);
            mHandler.postDelayed(mScanningTimerRunnable, SCANNING_TIMER);
            stateChange();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; the manager fields and their listeners
            // remain.
            mMainService = null;
        }
    };

    private IDiscoverDeviceListener mIDiscoverDeviceListener = new IDiscoverDeviceListener() {
        @Override
        public void onDevicesDiscovered(List<Device> devices) {
            // The argument is not used; the rebuild reads current lists from both managers.
            modifyBleDevices();
        }
    };

    private IScannedDeviceListener mIScannedDeviceListener = new IScannedDeviceListener() {
        @Override
        public void onDeviceScanned(BleUtility bleUtility) {
            modifyBleDevices();
        }

        @Override
        public void onDeviceNotScanned(BleUtility bleUtility) {
            // A device that dropped out of the scan loses its locate timer before the rebuild
            // decides whether its entry stays.
            clearLocate(bleUtility);
            modifyBleDevices();
        }
    };

    private IConnectToDeviceListener mIConnectToDeviceListener = new IConnectToDeviceListener() {
        @Override
        public void onDeviceConnected() {

        }

        @Override
        public void onDeviceConnectedFailed(BleUtility bleUtility) {

        }

        @Override
        public void onDeviceDisconnected() {

        }

        @Override
        public void onCommandExecuted(BleUtility bleUtility) {

        }

        @Override
        public void onCommandSuccess(final BleUtility bleUtility, IBleCommand.Command command) {
            // Only a successful disconnection ends the locate state; connect and locate successes
            // change nothing here.
            switch (command) {
                case Disconnection:
                    clearLocate(bleUtility);
                    notifyDataSetChanged();
                    break;

                default:
            }
        }

        @Override
        public void onCommandError(final BleUtility bleUtility, IBleCommand.CommandError error) {
            // Errors are ignored while the view is hidden, so in that case a running locate keeps
            // its timer.
            if (mIDevicesScannerView == null || !mIDevicesScannerView.getVisibility()) {
                return;
            }

            // Connection, scan, disconnection and locate failures end that device's locate state;
            // other error kinds leave the list untouched.
            switch (error) {
                case ConnectionTimeout:
                case ConnectionFailed:
                case ScanTimeout:
                case ScanFailed:
                case DisconnectionTimeout:
                case DisconnectionFailed:
                case LocateTimeout:
                case LocateFailed:
                    clearLocate(bleUtility);
                    notifyDataSetChanged();
                    break;

                default:
            }
        }

        @Override
        public void onWifiScanned(List<WifiInfo> wifiInfos) {

        }

        @Override
        public void onWifiScannedFailed() {

        }
    };

    private IConnectToWifiListener mIConnectToWifiListener = new IConnectToWifiListener() {
        @Override
        public void onWifiConnected(BleUtility bleUtility) {

        }

        @Override
        public void onWifiConnectedFailed(BleUtility bleUtility) {

        }
    };

    private BleManager.IBluetoothStatusListener mIBluetoothStatusListener = new BleManager.IBluetoothStatusListener() {
        @Override
        public void onBluetoothStatusChanged(boolean bluetoothStatus) {
            // Only the displayed status changes; the list and the scan timer are left as they are.
            if (bluetoothStatus) {
                mViewType = IDevicesScannerView.ViewType.Progressing;
                mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.Progressing);
            } else {
                mViewType = IDevicesScannerView.ViewType.BluetoothDisabled;
                mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.BluetoothDisabled);
            }
        }
    };

    private void modifyBleDevices() {
        Log.d(TAG, "modifyBleDevices begin");
        // Rebuilds are skipped while the view is hidden, so the list can stay stale until an event
        // arrives after it becomes visible.
        if (mIDevicesScannerView == null || !mIDevicesScannerView.getVisibility()) {
            return;
        }

        if (mMainService == null || mMainService.getWorkerThreadHandler() == null) {
            return;
        }

        // If ten scan events arrive before the worker thread runs, only one TimerRunnable is
        // posted, and its rebuild picks up all of them.
        if (mTimerRunnable == null) {
            Log.d(TAG, "modifyBleDevices mTimerRunnable == null");
            mTimerRunnable = new TimerRunnable(this);
            mMainService.getWorkerThreadHandler().post(mTimerRunnable);
        }
    }

    /**
     * Synchronized on the presenter so two rebuilds never interleave; it reads both managers fresh
     * each time instead of using listener arguments.
     */
    private synchronized void modifyBleDevicesInner() {
        Log.d(TAG, "modifyBleDevicesInner(), , mScannedDevices begin");
        if (mNetworkDiscoveryManager == null || mBleManager == null) {
            return;
        }
        mDiscoveredDevices = mNetworkDiscoveryManager.getDiscoveredDevices();
        mBleUtilities = mBleManager.getBleUtilities();

        List<BleInfo> tempBleInfos = new ArrayList<>();
        if (!mClearBleInfo) {
            for (BleUtility bleUtility : mBleUtilities) {
                bleUtility.setSsid(null);
                bleUtility.clearCommandError();
            }
            mClearBleInfo = true;
        }

        if (mBleUtilities != null) {
            for (BleUtility bleUtility : mBleUtilities) {
                if (bleUtility.getName() == null) {
                    continue;
                }
                // Only names containing ULED-AC or UDIM-AC are listed; every other BLE device is
                // skipped.
                if (!bleUtility.getName().contains("ULED-AC") && !bleUtility.getName().contains("UDIM-AC")) {
                    continue;
                }

                // A device counts as on the network when its name equals a discovered hostname or
                // that hostname's default name. Listed entries end with the flag false, and
                // skipped matches keep it true. For example, a matching device with no SSID is
                // skipped, while the same device with an SSID is listed and marked
                // mSameConnectedSsid.
                bleUtility.mNetworkNotConnected = true;
                boolean is_connected = false;
                for (Device device : mDiscoveredDevices) {
                    if (com.alvavia.unifi.presenter.utility.Device.getDefaultName(device.getHostname()).equals(bleUtility.getName())
                            || device.getHostname().equals(bleUtility.getName())) {
                        is_connected = true;
                        break;
                    }
                }

                if (!is_connected) {
                    tempBleInfos.add(new BleInfo(bleUtility));
                    bleUtility.mNetworkNotConnected = false;
                } else if (bleUtility.getSsid() != null) {
                    BleInfo tempBleInfo = new BleInfo(bleUtility);
                    tempBleInfo.mSameConnectedSsid = true;
                    tempBleInfos.add(tempBleInfo);
                    bleUtility.mNetworkNotConnected = false;
                }
            }
        }

        List<BleInfo> bleInfos = new ArrayList<>();
        // An existing entry with the same name is reused so its LocateController survives
        // rebuilds, and only the two flags are copied onto it; names no longer present drop out.
        for (BleInfo tempBleInfo : tempBleInfos) {
            boolean updated = false;
            for (BleInfo bleInfo : mScannedDevices) {
                if (!tempBleInfo.mBleUtility.getName().equals(bleInfo.mBleUtility.getName())) {
                    continue;
                }

                bleInfo.mBleUtility.mNetworkNotConnected = tempBleInfo.mBleUtility.mNetworkNotConnected;
                bleInfo.mSameConnectedSsid = tempBleInfo.mSameConnectedSsid;
                bleInfos.add(bleInfo);
                updated = true;
                break;
            }

            if (!updated) {
                bleInfos.add(tempBleInfo);
            }
        }

        // String.compareTo is case-sensitive and character by character, so "UDIM-AC 1" sorts
        // before "ULED-AC 1" because 'D' precedes 'L'.
        Collections.sort(bleInfos, new Comparator<BleInfo>() {
            @Override
            public int compare(BleInfo lhs, BleInfo rhs) {
                return lhs.mBleUtility.getName().compareTo(rhs.mBleUtility.getName());
            }
        });

        // Clear and refill happen in one locked block, so code synchronizing on the list never
        // sees it half rebuilt.
        synchronized (mScannedDevices) {
            mScannedDevices.clear();
            mScannedDevices.addAll(bleInfos);
        }

        Log.d(TAG, "modifyBleDevicesInner(), , mScannedDevices = " + mScannedDevices.size());
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // stateChange runs first so the view status matches the new list size before the adapter
        // redraws.
        stateChange();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged(mScannedDevices);
        }
    }

    /**
     * Matches by name, so every listed entry with that name gets its locate timer set to null; a
     * null argument does nothing.
     */
    private void clearLocate(BleUtility bleUtility) {
        if (bleUtility == null) {
            return;
        }

        for (BleInfo bleInfo : mScannedDevices) {
            if (bleInfo.mBleUtility.getName().equals(bleUtility.getName())) {
                bleInfo.mLocateController.setTimer(null);
            }
        }
    }

    /**
     * Maps mViewType and list emptiness to the shown status; BluetoothDisabled and any other value
     * leave the view unchanged.
     */
    private void stateChange() {
        if (mIDevicesScannerView == null || mViewType == null) {
            return;
        }

        switch (mViewType) {
            case Progressing:
                // While the window is open, an empty list stays Progressing. The first non-empty
                // list cancels the window, so a later empty list under Progressing switches to
                // NoDevice at once.
                if (mScannedDevices.isEmpty() && mScanningTimerRunnable == null) {
                    mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.NoDevice);
                } else if (!mScannedDevices.isEmpty()) {
                    if (mScanningTimerRunnable != null) {
                        mHandler.removeCallbacks(mScanningTimerRunnable);
                        mScanningTimerRunnable = null;
                    }
                    mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.Devices);
                }
                break;

            case Devices:
                // Devices and NoDevice only flip when the list's emptiness no longer matches the
                // status.
                if (mScannedDevices.isEmpty()) {
                    mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.NoDevice);
                }
                break;

            case NoDevice:
                if (!mScannedDevices.isEmpty()) {
                    mIDevicesScannerView.updateStatus(IDevicesScannerView.ViewType.Devices);
                }
                break;

            default:
        }
    }

    /**
     * Holds the presenter weakly so a queued rebuild does not keep it alive; if it has been
     * collected, the run does nothing.
     */
    private static final class TimerRunnable implements Runnable {
        private final WeakReference<DevicesScannerPresenter> mDevicesScannerPresenter;

        private TimerRunnable(DevicesScannerPresenter devicesScannerPresenter) {
            mDevicesScannerPresenter = new WeakReference<>(devicesScannerPresenter);
        }

        @Override
        public void run() {
            DevicesScannerPresenter devicesScannerPresenter = mDevicesScannerPresenter.get();
            if (devicesScannerPresenter != null) {
                devicesScannerPresenter.onRedraw();
            }
        }
    }

    /**
     * Same weak hold for the scan timeout posted on the main handler.
     */
    private static final class ScanningTimerRunnable implements Runnable {
        private final WeakReference<DevicesScannerPresenter> mDevicesScannerPresenter;

        private ScanningTimerRunnable(DevicesScannerPresenter devicesScannerPresenter) {
            mDevicesScannerPresenter = new WeakReference<>(devicesScannerPresenter);
        }

        @Override
        public void run() {
            DevicesScannerPresenter devicesScannerPresenter = mDevicesScannerPresenter.get();
            if (devicesScannerPresenter != null) {
                devicesScannerPresenter.onScanningTimeOut();
            }
        }
    }
}
