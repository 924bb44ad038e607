/*
 * Keeps the device lists of a devices screen in step with a bound background service and pushes
 * them into list adapters. Binding the service fetches its device, connection, network-discovery
 * and Bluetooth managers, registers listeners on each and restores saved filters and page index.
 * Almost every listener event calls modifyBleDevices, which coalesces bursts into at most one
 * queued worker-thread rebuild plus one follow-up. A rebuild recomputes the all, nearby and
 * controller lists from the managers, then buckets each by product. It swaps a list in only when
 * names differ by position, then repaints the visible page with its current filter. User actions
 * arrive through setAction. Refresh marks devices as pending until a status reply arrives; devices
 * still pending when refresh stops are disconnected.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavia.unifi.model.listener.IDeviceModelListener;
import com.alvavia.unifi.model.utility.ModelDevice;
import com.alvavia.unifi.model.utility.ModelGroup;
import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.command.ConnectCommand;
import com.alvavia.unifi.presenter.command.DisconnectCommand;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.command.LocateCommand;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.interfaces.IDevicesPresenter;
import com.alvavia.unifi.presenter.listener.IConnectToDeviceListener;
import com.alvavia.unifi.presenter.listener.IConnectToWifiListener;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.listener.IDiscoverDeviceListener;
import com.alvavia.unifi.presenter.listener.IScannedDeviceListener;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.BleDevice;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.VersionChecker;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.IDevicesView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesPresenter implements IDevicesPresenter, LocateController.ITimerRegistration, VersionChecker.IVersionChecker {

    private static final String TAG = "DevicesPresenter";

    /**
     * Devices shown on the LAN "all" page: connected devices whose name matches no entry of
     * mScannedDevices, sorted by product then showing name.
     */
    private final List<BleDevice> mAllDevices = Collections.synchronizedList(new ArrayList<BleDevice>());
    /**
     * Static per-product buckets of mAllDevices, indexed by Device.Product.value(); the
     * constructor appends one empty list per Product constant, and filterProduct refills them on
     * each change.
     */
    private final static List<List<BleDevice>> mAllProducts = Collections.synchronizedList(new ArrayList<List<BleDevice>>());
    /**
     * Devices shown on the LAN "nearby" page: connected devices whose default name matches a
     * network-discovered host that a BLE scan also reports.
     */
    private final List<BleDevice> mNearbyDevices = Collections.synchronizedList(new ArrayList<BleDevice>());
    private final static List<List<BleDevice>> mNearbyProducts = Collections.synchronizedList(new ArrayList<List<BleDevice>>());
    /**
     * Read to exclude names from the all list and cleared of locate timers, but no shown code adds
     * entries, so getScannedDevicesCount reflects only what is placed here elsewhere.
     */
    private final List<BleDevice> mScannedDevices = Collections.synchronizedList(new ArrayList<BleDevice>());
    /**
     * Devices shown when the connection point is a controller: every connected device from the
     * device manager, sorted like the LAN lists.
     */
    private final List<BleDevice> mControllerDevices = Collections.synchronizedList(new ArrayList<BleDevice>());
    private final static List<List<BleDevice>> mControllerProducts = Collections.synchronizedList(new ArrayList<List<BleDevice>>());

    private IDevicesView mIDevicesView = null;
    private ListView mAllListView = null;
    private ListView mNearbyListView = null;
    private ListView mControllerListView = null;
    private Context mContext = null;
    /**
     * Holds the filters, LAN page index and network/Bluetooth flags; the view reads the same
     * instance through getDevicesData, so changes here are what updateStatus and
     * updateDevicesCount display.
     */
    private DevicesData mDevicesData = null;
    private MainService mMainService = null;
    /**
     * Snapshots taken from the three managers at the start of each rebuild; mBleUtilities is also
     * read later by the BleLocate worker task.
     */
    private List<Device> mDevices = null;
    private List<com.alvavia.discovery.net.Device> mDiscoveredDevices = null;
    private List<BleUtility> mBleUtilities = null;
    private DeviceManager mDeviceManager = null;
    private ConnectionManager mConnectionManager = null;
    private NetworkDiscoveryManager mNetworkDiscoveryManager = null;
    private BleManager mBleManager = null;
    private GenericAdapter mAllDevicesAdapter = null;
    private GenericAdapter mNearbyDevicesAdapter = null;
    private GenericAdapter mScannedDevicesAdapter = null;
    private GenericAdapter mControllerDevicesAdapter = null;
    private SharedPreferences mSharedPreferences = null;
    /**
     * Non-null exactly while a rebuild is queued on the worker handler; modifyBleDevices uses it
     * to decide between posting and just flagging mNeedRedraw.
     */
    private TimerRunnable mTimerRunnable = null;
    /**
     * Set when a rebuild is requested while one is already queued, so onRedraw posts one more run
     * after the current one finishes.
     */
    private boolean mNeedRedraw = false;
    /**
     * MAC address to whether a status reply has arrived since the last refreshDevices;
     * stopRefreshDevices disconnects devices whose entry is still false.
     */
    private Map<String, Boolean> mRefreshingMap = new HashMap<>();

    /**
     * Posted to the worker handler to run one rebuild; the weak reference lets the presenter be
     * collected while a run is still queued, in which case run does nothing.
     */
    private static final class TimerRunnable implements Runnable {

        private final WeakReference<DevicesPresenter> mDevicesPresenter;

        private TimerRunnable(DevicesPresenter devicesPresenter) {
            mDevicesPresenter = new WeakReference<>(devicesPresenter);
        }

        @Override
        public void run() {
            DevicesPresenter devicesPresenter = mDevicesPresenter.get();
            if (devicesPresenter != null) {
                devicesPresenter.onRedraw();
            }
        }
    }

    /**
     * Wires the presenter to the service once bound: each manager is fetched, null-checked and
     * given its listeners, and the network and Bluetooth flags are seeded from the managers'
     * current state. Saved preferences are then restored, the view is asked to redraw its status,
     * and a first rebuild is queued. The stored filter ints are used as indexes into
     * Filter.values(), so they must lie within that enum's range.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder)service).getService();

            mDeviceManager = mMainService.getDeviceManager();
            if (mDeviceManager != null) {
                mDeviceManager.addDeviceModelListener(mIDeviceModelListener);
            }

            mConnectionManager = mMainService.getConnectionManager();
            if (mConnectionManager != null) {
                mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
                mConnectionManager.addConnectionListener(mIConnectionListener);
            }

            mNetworkDiscoveryManager = mMainService.getNetworkDiscoveryManager();
            if (mNetworkDiscoveryManager != null) {
                mNetworkDiscoveryManager.addDiscoverDeviceListener(mIDiscoverDeviceListener);
                mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);
                mDevicesData.mNetworkAvailable = mNetworkDiscoveryManager.isNetworkAvailable();
            }

            mBleManager = mMainService.getBleManager();
            if (mBleManager != null) {
                mBleManager.addScannedDeviceListener(mIScannedDeviceListener);
                mBleManager.addConnectToDeviceListener(mIConnectToDeviceListener);
                mBleManager.addConnectToWifiListener(mIConnectToWifiListener);
                mBleManager.addBluetoothStatusListener(mIBluetoothStatusListener);
                mDevicesData.mBluetoothAvailable = mBleManager.isBluetoothEnabled();
            }

            mSharedPreferences = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
            // Page index 0 is the LAN "all" page and 1 the "nearby" page; SetView toggles between
            // them and persists the new value under this key.
            mDevicesData.mLanIndex = mSharedPreferences.getInt("devices_lan_page_index", 0);
            mDevicesData.mAllFilter = IDevicesPresenter.Filter.values()[mSharedPreferences.getInt("devices_all_filter", 0)];
            mDevicesData.mNearbyFilter = IDevicesPresenter.Filter.values()[mSharedPreferences.getInt("devices_nearby_filter", 0)];
            mDevicesData.mControllerFilter = IDevicesPresenter.Filter.values()[mSharedPreferences.getInt("devices_controller_filter", 0)];

            if (mIDevicesView != null) {
                mIDevicesView.updateStatus();
            }

            modifyBleDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; manager fields and their registered listeners
            // are left as they were, and a later onResume rebinds because mMainService is null.
            mMainService = null;
        }
    };

    /**
     * Forwards a tap on the all list to the view when the row holds a BleDevice; otherwise logs
     * which of the two conditions failed, and both can be logged for one tap.
     */
    private AdapterView.OnItemClickListener mAllDevicesClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object object = mAllDevicesAdapter.getItem(position);

            if (object instanceof BleDevice && mIDevicesView != null) {
                mIDevicesView.clickItem((BleDevice)object);
            } else {
                if (!(object instanceof BleDevice)) {
                    Log.e(TAG, "mAllDevicesClickListener, onItemClick(), object is not instanceof BleDevice");
                }
                if (mIDevicesView == null) {
                    Log.e(TAG, "mAllDevicesClickListener, onItemClick(), mIDevicesView is null");
                }
            }
        }
    };

    /**
     * Same tap handling as the all list, resolving the row against the nearby adapter.
     */
    private AdapterView.OnItemClickListener mNearbyDevicesClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object object = mNearbyDevicesAdapter.getItem(position);

            if (object instanceof BleDevice && mIDevicesView != null) {
                mIDevicesView.clickItem((BleDevice)object);
            } else {
                if (!(object instanceof BleDevice)) {
                    Log.e(TAG, "mNearbyDevicesClickListener, onItemClick(), object is not instanceof BleDevice");
                }
                if (mIDevicesView == null) {
                    Log.e(TAG, "mNearbyDevicesClickListener, onItemClick(), mIDevicesView is null");
                }
            }
        }
    };

    /**
     * Same tap handling, resolving the row against the scanned adapter.
     */
    private AdapterView.OnItemClickListener mScannedDevicesClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object object = mScannedDevicesAdapter.getItem(position);

            if (object instanceof BleDevice && mIDevicesView != null) {
                mIDevicesView.clickItem((BleDevice)object);
            } else {
                if (!(object instanceof BleDevice)) {
                    Log.e(TAG, "mScannedDevicesClickListener, onItemClick(), object is not instanceof BleDevice");
                }
                if (mIDevicesView == null) {
                    Log.e(TAG, "mScannedDevicesClickListener, onItemClick(), mIDevicesView is null");
                }
            }
        }
    };

    /**
     * Same tap handling, resolving the row against the controller adapter.
     */
    private AdapterView.OnItemClickListener mControllerDevicesClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object object = mControllerDevicesAdapter.getItem(position);

            if (object instanceof BleDevice && mIDevicesView != null) {
                mIDevicesView.clickItem((BleDevice)object);
            } else {
                if (!(object instanceof BleDevice)) {
                    Log.e(TAG, "mControllerDevicesClickListener, onItemClick(), object is not instanceof BleDevice");
                }
                if (mIDevicesView == null) {
                    Log.e(TAG, "mControllerDevicesClickListener, onItemClick(), mIDevicesView is null");
                }
            }
        }
    };

    /**
     * Any change in network-discovered hosts can change which devices count as nearby, so it only
     * queues a rebuild.
     */
    private IDiscoverDeviceListener mIDiscoverDeviceListener = new IDiscoverDeviceListener() {
        @Override
        public void onDevicesDiscovered(List<com.alvavia.discovery.net.Device> devices) {
            modifyBleDevices();
        }
    };

    /**
     * Status messages are ignored while the view is hidden or absent; a later rebuild or reload
     * repaints from current data instead.
     */
    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onMessageGot(Device device, String topic, String json) {
            if (device == null || mIDevicesView == null || mIDevicesView.getVisibility() == false) {
                return;
            }

            parseDeviceMessage(device, topic, json);
        }

        // A device connecting or dropping changes membership of every list, since each list keeps
        // only connected devices, so a full rebuild is queued.
        @Override
        public void onConnectionChanged(Device device, boolean connected) {
            modifyBleDevices();
        }
    };

    private IDeviceModelListener mIDeviceModelListener = new IDeviceModelListener() {
        @Override
        public void onDataPrepared() {
            // Fires when the device manager has its data ready; the model device and group
            // callbacks below take no action here.
            modifyBleDevices();
        }

        @Override
        public void onModelDeviceGotten(List<ModelDevice> modelDeviceList) {

        }

        @Override
        public void onModelGroupGotten(List<ModelGroup> modelGroupList) {

        }
    };

    /**
     * Both a BLE sighting and its loss can change the nearby list, which depends on scanned names,
     * so both queue a rebuild.
     */
    private IScannedDeviceListener mIScannedDeviceListener = new IScannedDeviceListener() {
        @Override
        public void onDeviceScanned(BleUtility bleUtility) {
            modifyBleDevices();
        }

        @Override
        public void onDeviceNotScanned(BleUtility bleUtility) {
            modifyBleDevices();
        }
    };

    private IConnectToDeviceListener mIConnectToDeviceListener = new IConnectToDeviceListener() {
        @Override
        public void onWifiScanned(List<WifiInfo> wifiInfoList) {

        }

        @Override
        public void onWifiScannedFailed() {

        }

        @Override
        public void onCommandSuccess(BleUtility bleUtility, IBleCommand.Command command) {
            switch(command) {
                default:
                    break;
            }
        }

        @Override
        public void onCommandError(BleUtility bleUtility, IBleCommand.CommandError commandError) {
            switch(commandError) {
                default:
                    break;
            }
        }

        @Override
        public void onCommandExecuted(BleUtility bleUtility) {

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
    };

    private IConnectToWifiListener mIConnectToWifiListener = new IConnectToWifiListener() {
        @Override
        public void onWifiConnected(BleUtility bleUtility) {
        }

        @Override
        public void onWifiConnectedFailed(BleUtility bleUtility) {
        }
    };

    /**
     * Responses are ignored while the view is hidden. A login success is reported to the view,
     * device-list changes queue a full rebuild, and per-device results for adopt, rename and power
     * repaint only that device's row; those per-device topics with a null device are dropped.
     * Other topics take no action.
     */
    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String message) {
            if (mIDevicesView == null || mIDevicesView.getVisibility() == false) {
                return;
            }

            switch (topic) {
                case LogIn:
                    mIDevicesView.logInSuccess();
                    break;
                case GetDevices:
                case DeviceOnline:
                case DeviceOffline:
                    modifyBleDevices();
                    break;
                case Adopt:
                case SetName:
                case Power:
                    if (device == null) {
                        return;
                    }
                    notifyDataSetChanged(device);
                    break;
            }
        }
        // Only a failed login or device-list fetch is reported, and both map to logInFailed; other
        // failures take no action.
        @Override
        public void onFailure(Device device, Topic topic, String error) {
            if (mIDevicesView == null || mIDevicesView.getVisibility() == false) {
                return;
            }

            switch (topic) {
                case LogIn:
                case GetDevices:
                    Log.e(TAG, "mIConnectionListener, onFailure(), topic = LogIn");
                    mIDevicesView.logInFailed();
                    break;
            }
        }
    };

    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean isAvailable) {
            mDevicesData.mNetworkAvailable = isAvailable;
            if (mIDevicesView != null) {
                mIDevicesView.updateStatus();
            }
        }
    };

    private BleManager.IBluetoothStatusListener mIBluetoothStatusListener = new BleManager.IBluetoothStatusListener() {
        @Override
        public void onBluetoothStatusChanged(boolean isAvailable) {
            mDevicesData.mBluetoothAvailable = isAvailable;
            if (mIDevicesView != null) {
                mIDevicesView.updateStatus();
            }
        }
    };

    /**
     * Only records the view and context and creates the shared DevicesData; services are bound
     * later in onResume. The loops append one empty bucket per Product constant to each static
     * product list, so each list's index positions match Product.value() as used by filterProduct
     * and the count getters.
     */
    public DevicesPresenter(IDevicesView devicesView, Context context) {
        mIDevicesView = devicesView;
        mContext = context;
        mDevicesData = new DevicesData();

        for (int i = 0; i < Device.Product.values().length; i++) {
            mAllProducts.add(new ArrayList<BleDevice>());
        }
        for (int j = 0; j < Device.Product.values().length; j++) {
            mNearbyProducts.add(new ArrayList<BleDevice>());
        }
        for (int k = 0; k < Device.Product.values().length; k++) {
            mControllerProducts.add(new ArrayList<BleDevice>());
        }
    }

    /**
     * A null ListView leaves any earlier adapter in place. The ListView is kept so
     * notifyDataSetChanged(Device) can repaint one row of it.
     */
    @Override
    public void setAllAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        if (listView  == null) {
            return;
        }
        mAllDevicesAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mAllDevicesAdapter);
        listView.setOnItemClickListener(mAllDevicesClickListener);

        mAllListView = listView;
    }

    @Override
    public void setNearbyAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        if (listView  == null) {
            return;
        }
        mNearbyDevicesAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mNearbyDevicesAdapter);
        listView.setOnItemClickListener(mNearbyDevicesClickListener);

        mNearbyListView = listView;
    }

    /**
     * Unlike the other three setters, this one stores no ListView, so single-row refreshes never
     * target the scanned list.
     */
    @Override
    public void setScannedAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        if (listView  == null) {
            return;
        }
        mScannedDevicesAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mScannedDevicesAdapter);
        listView.setOnItemClickListener(mScannedDevicesClickListener);
    }

    @Override
    public void setControllerAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        if (listView  == null) {
            return;
        }
        mControllerDevicesAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mControllerDevicesAdapter);
        listView.setOnItemClickListener(mControllerDevicesClickListener);

        mControllerListView = listView;
    }

    /**
     * On first resume the service is started and bound; the rest of setup happens in
     * onServiceConnected. On later resumes with the service already bound, a VersionChecker is
     * created instead, and it reports back through onChecked. When the device manager says devices
     * need reconnecting, discovered hosts are handed back to it and the flag is cleared so this
     * runs once per request.
     */
    @Override
    public void onResume() {
        if (mMainService == null) {
            Intent intent = new Intent(mContext, MainService.class);
            mContext.startService(intent);
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            new VersionChecker(this, mMainService, mContext);
        }

        if (mNetworkDiscoveryManager != null && mDeviceManager != null && mDeviceManager.getNeedToReConnectDevices()) {
            mNetworkDiscoveryManager.setNetworkDiscoveredDevices();
            mDeviceManager.setNeedToReConnectDevices(false);
        }
    }

    /**
     * Removes any queued rebuild and clears the marker, so the next modifyBleDevices posts afresh
     * instead of only setting mNeedRedraw.
     */
    @Override
    public void onPause() {
        if (mTimerRunnable != null) {
            mMainService.getWorkerThreadHandler().removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    /**
     * Cancels locate timers, unregisters every listener added in onServiceConnected from the
     * managers that were obtained, and unbinds only when a binding is known to exist.
     */
    @Override
    public void onDestroy() {
        clearLocate();

        if (mNetworkDiscoveryManager != null) {
            mNetworkDiscoveryManager.removeDiscoverDeviceListener(mIDiscoverDeviceListener);
            mNetworkDiscoveryManager.removeNetworkStatusListener(mINetworkStatusListener);
        }

        if(mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }

        if (mDeviceManager != null) {
            mDeviceManager.removeDeviceModelListener(mIDeviceModelListener);
        }

        if (mBleManager != null) {
            mBleManager.removeScannedDeviceListener(mIScannedDeviceListener);
            mBleManager.removeConnectToDeviceListener(mIConnectToDeviceListener);
            mBleManager.removeConnectToWifiListener(mIConnectToWifiListener);
            mBleManager.removeBluetoothStatusListener(mIBluetoothStatusListener);
        }

        if (mMainService != null) {
            mContext.unbindService(mServiceConnection);
        }
    }

    /**
     * Dispatches one user action by type. Locate and Power go through the device object and
     * repaint one row. BleLocate queues a BLE command sequence on the worker thread. SaveState,
     * Adopt, Filter and SetView change devices or saved settings.
     */
    @Override
    public void setAction(Action action) {
        switch (action.actionType) {
            case Locate: {
                if (mConnectionManager == null) {
                    return;
                }

                // Toggles locating: a device already locating is told to stop, otherwise to start,
                // and in both cases the locate controller registers this presenter so onTimeUp can
                // repaint when its timer ends.
                if (action.bleDevice.mLocateController.getIsLocating()) {
                    action.bleDevice.mDevice.stopLocate();
                } else {
                    action.bleDevice.mDevice.locate();
                }
                action.bleDevice.mLocateController.setTimer(this);
                notifyDataSetChanged(action.bleDevice.mDevice);
                break;
            }

            case BleLocate: {
                if (mBleManager == null || mBleUtilities == null) {
                    return;
                }

                // The command queueing runs on the worker thread while holding the BLE utility
                // list's lock, so a concurrent rebuild cannot replace entries mid-iteration. Each
                // utility whose name equals the device's BLE name gets connect, locate and
                // disconnect queued in that order, and the manager is told to execute. The row
                // repaint below runs straight away, before this task runs.
                mMainService.getWorkerThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mBleUtilities) {
                            for (BleUtility bleUtility : mBleUtilities) {
                                if (bleUtility.getName() != null
                                        && bleUtility.getName().equals(action.bleDevice.mBleInfo.mName)) {
                                    bleUtility.addBleCommand(new ConnectCommand(bleUtility));
                                    bleUtility.addBleCommand(new LocateCommand(bleUtility));
                                    bleUtility.addBleCommand(new DisconnectCommand(bleUtility));
                                    mBleManager.execute();

                                    action.bleDevice.mLocateController.setTimer(DevicesPresenter.this);
                                }
                            }
                        }
                    }
                });
                notifyDataSetChanged(action.bleDevice.mDevice);
                break;
            }

            case Power: {
                // Only lights and dimmers accept a power value; other products fall through with
                // no call and no repaint.
                switch (action.bleDevice.mDevice.getProduct()) {
                    case Light:
                    case Dimmer: {
                        action.bleDevice.mDevice.power(action.power);
                        notifyDataSetChanged(action.bleDevice.mDevice);
                        break;
                    }
                }
                break;
            }

            case SaveState: {
                if (mConnectionManager == null) {
                    return;
                }

                // Iterates the LAN "all" list only, asking each connected device to save its
                // state; devices held only in the nearby or controller lists are not visited.
                for (BleDevice bleDevice : mAllDevices) {
                    if (bleDevice.mDevice != null && bleDevice.mDevice.getConnected()) {
                        bleDevice.mDevice.saveState();
                    }
                }
                break;
            }

            case Adopt: {
                // Adoption applies only to devices that are ControllerDevice instances; any other
                // device is ignored without a message.
                if (action.bleDevice.mDevice instanceof ControllerDevice) {
                    ControllerDevice controllerDevice = (ControllerDevice) action.bleDevice.mDevice;
                    controllerDevice.adopt();
                }
                break;
            }

            case Filter: {
                // Under LAN the filter applies to whichever page mLanIndex selects, 0 for all and
                // 1 for nearby; any other index changes no filter but still refreshes the count.
                // Under a controller connection the controller filter is set. Each branch repaints
                // its adapter with the full list or one product bucket and saves the filter's
                // value() so onServiceConnected restores it next time.
                if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
                    switch (mDevicesData.mLanIndex) {
                        case 0: { // all devices
                            mDevicesData.mAllFilter = action.mFilter;

                            switch (action.mFilter) {
                                case All: {
                                    mAllDevicesAdapter.notifyDataSetChanged(mAllDevices);
                                    break;
                                }
                                case Light: {
                                    mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Light.value()));
                                    break;
                                }
                                case Dimmer: {
                                    mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Dimmer.value()));
                                    break;
                                }
                                case Sensor: {
                                    mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Sensor.value()));
                                    break;
                                }
                            }

                            if (mSharedPreferences != null) {
                                mSharedPreferences.edit().putInt("devices_all_filter", mDevicesData.mAllFilter.value()).apply();
                            }
                            break;
                        }
                        case 1: { // nearby devices
                            mDevicesData.mNearbyFilter = action.mFilter;

                            switch (action.mFilter) {
                                case All: {
                                    mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyDevices);
                                    break;
                                }
                                case Light: {
                                    mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Light.value()));
                                    break;
                                }
                                case Dimmer: {
                                    mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Dimmer.value()));
                                    break;
                                }
                                case Sensor: {
                                    mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Sensor.value()));
                                    break;
                                }
                            }

                            if (mSharedPreferences != null) {
                                mSharedPreferences.edit().putInt("devices_nearby_filter", mDevicesData.mNearbyFilter.value()).apply();
                            }
                            break;
                        }
                    }
                } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
                    mDevicesData.mControllerFilter = action.mFilter;

                    switch (action.mFilter) {
                        case All: {
                            mControllerDevicesAdapter.notifyDataSetChanged(mControllerDevices);
                            break;
                        }
                        case Light: {
                            mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Light.value()));
                            break;
                        }
                        case Dimmer: {
                            mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Dimmer.value()));
                            break;
                        }
                        case Sensor: {
                            mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Sensor.value()));
                            break;
                        }
                    }

                    if (mSharedPreferences != null) {
                        mSharedPreferences.edit().putInt("devices_controller_filter", mDevicesData.mControllerFilter.value()).apply();
                    }
                }

                if (mIDevicesView != null) {
                    mIDevicesView.updateDevicesCount();
                }
                break;
            }

            case SetView: {
                // Flips the LAN page between 0 and 1; any other stored index is left unchanged but
                // is still written back.
                switch (mDevicesData.mLanIndex) {
                    case 0:
                        mDevicesData.mLanIndex = 1;
                        break;
                    case 1:
                        mDevicesData.mLanIndex = 0;
                        break;
                }

                if (mSharedPreferences != null) {
                    mSharedPreferences.edit().putInt("devices_lan_page_index", mDevicesData.mLanIndex).apply();
                }
                break;
            }
        }
    }

    /**
     * Reacts to raw status messages by topic and the message's "target" field. A lamp output set
     * is honoured only with status 200, and dimmer output sets and device status replies likewise
     * repaint the device's row. A status reply also marks the device as answered in
     * mRefreshingMap, but only when refreshDevices already put its MAC there, so untracked devices
     * are never added.
     */
    private void parseDeviceMessage(Device device, String topic, String json) {
        String target = ConnectionMessageParser.getString(json, "target");

        switch (topic) {
            case "v2/rsp/set/ledlamp": {
                int statusCode = ConnectionMessageParser.getInt(json, "status");
                if (statusCode != 200) {
                    return;
                }

                switch (target) {
                    case "output": {
                        notifyDataSetChanged(device);
                        break;
                    }
                }
                break;
            }
            case "v2/rsp/get/device": {
                switch (target) {
                    case "status": {
                        notifyDataSetChanged(device);

                        if (!mRefreshingMap.isEmpty() && mRefreshingMap.containsKey(device.getMacAddress())) {
                            mRefreshingMap.put(device.getMacAddress(), true);
                        }
                        break;
                    }
                }
                break;
            }
            case "v2/rsp/set/dimmer": {
                switch (target) {
                    case "dimmer_output": {
                        notifyDataSetChanged(device);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Coalesces rebuild requests. With nothing queued it posts a TimerRunnable and clears
     * mNeedRedraw; while one is queued it only sets mNeedRedraw. Example: five events arriving
     * while a rebuild is queued cause that rebuild plus exactly one follow-up in onRedraw. Nothing
     * is queued when the view or worker handler is missing.
     */
    private void modifyBleDevices() {
        if(mIDevicesView == null){
            return;
        }
        if (mMainService == null || mMainService.getWorkerThreadHandler() == null) {
            return;
        }

        if (mTimerRunnable == null) {
            mTimerRunnable = new TimerRunnable(this);
            mMainService.getWorkerThreadHandler().post(mTimerRunnable);
            mNeedRedraw = false;
        } else {
            mNeedRedraw = true;
        }
    }

    /**
     * Rebuilds the nearby, all and controller lists from fresh manager snapshots. Synchronized
     * because it runs from queued TimerRunnables and from the stopRefreshDevices task. Locate
     * timers of the old wrappers are cleared first, since each rebuild wraps devices in new
     * BleDevice objects.
     */
    private synchronized void modifyBleDevicesInner() {
        Log.d(TAG, "modifyBleDevicesInner(), begin");
        clearLocate();

        if (mDeviceManager == null || mNetworkDiscoveryManager == null || mBleManager == null) {
            return;
        }

        mDevices = mDeviceManager.getDevices();
        mDiscoveredDevices = mNetworkDiscoveryManager.getDiscoveredDevices();
        mBleUtilities = mBleManager.getBleUtilities();

        List<BleDevice> bleDevices = new ArrayList<>();
        List<BleDevice> discoveredDevices = new ArrayList<>();
        List<BleDevice> controllerDevices = new ArrayList<>();

        // Only the lists for the current connection point are filled; the others stay empty and so
        // replace any non-empty list from the other mode once compared below.
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            if (mDiscoveredDevices != null) {
                for (com.alvavia.discovery.net.Device discoveredDevice : mDiscoveredDevices) {
                    boolean isNearby = false;

                    // A host is nearby when some BLE utility's name equals either its hostname or
                    // Device.getDefaultName of that hostname.
                    if (mBleUtilities != null) {
                        for (BleUtility bleUtility : mBleUtilities) {
                            if (bleUtility == null) {
                                continue;
                            }

                            String bleName = bleUtility.getName();

                            if (discoveredDevice.getHostname().equals(bleName)
                                    || Device.getDefaultName(discoveredDevice.getHostname()).equals(bleName)) {
                                isNearby = true;
                                break;
                            }
                        }
                    }

                    if (isNearby) {
                        // Each nearby host adds every connected device whose name equals the
                        // host's default name, so two such devices would both be added.
                        for (Device tempSorterDevice : mDevices) {
                            if (tempSorterDevice.getName().equals(Device.getDefaultName(discoveredDevice.getHostname()))
                                    && tempSorterDevice.getConnected() && tempSorterDevice.getConnected()) {
                                discoveredDevices.add(new BleDevice(tempSorterDevice));
                            }
                        }
                    }
                }
            }

            if (mDevices != null) {
                for (Device tempSorterDevice : mDevices) {
                    boolean isNearby = false;
                    // A device is left out of the all list when its name equals the BLE name of
                    // any entry in mScannedDevices.
                    for (BleDevice bleDevice : mScannedDevices) {
                        if (tempSorterDevice.getName().equals(bleDevice.mBleInfo.mName)) {
                            isNearby = true;
                            break;
                        }
                    }

                    if (isNearby == false && tempSorterDevice.getConnected()) {
                        bleDevices.add(new BleDevice(tempSorterDevice));
                    }
                }
            }

            // Sorts by product in reverse enum order, then by showing name ascending. Example:
            // with products P0 and P1 declared in that order, devices "b"(P0), "a"(P1) and "c"(P0)
            // sort to a, b, c, because P1 sorts first. This keeps each product in one contiguous
            // run, which decideSeparator relies on.
            Collections.sort(discoveredDevices, new Comparator<BleDevice>() {
                @Override
                public int compare(BleDevice lhs, BleDevice rhs) {
                    if (lhs.mDevice.getProduct() != rhs.mDevice.getProduct()) {
                        return rhs.mDevice.getProduct().compareTo(lhs.mDevice.getProduct());
                    }
                    return lhs.mDevice.getShowingName().compareTo(rhs.mDevice.getShowingName());
                }
            });

            Collections.sort(bleDevices, new Comparator<BleDevice>() {
                @Override
                public int compare(BleDevice lhs, BleDevice rhs) {
                    if (lhs.mDevice.getProduct() != rhs.mDevice.getProduct()) {
                        return rhs.mDevice.getProduct().compareTo(lhs.mDevice.getProduct());
                    }
                    return lhs.mDevice.getShowingName().compareTo(rhs.mDevice.getShowingName());
                }
            });
        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            if (mDevices != null) {
                for (Device tempSorterDevice : mDevices) {
                    if (tempSorterDevice.getConnected()) {
                        controllerDevices.add(new BleDevice(tempSorterDevice));
                    }
                }
            }

            Collections.sort(controllerDevices, new Comparator<BleDevice>() {
                @Override
                public int compare(BleDevice lhs, BleDevice rhs) {
                    if (lhs.mDevice.getProduct() != rhs.mDevice.getProduct()) {
                        return rhs.mDevice.getProduct().compareTo(lhs.mDevice.getProduct());
                    }
                    return lhs.mDevice.getShowingName().compareTo(rhs.mDevice.getShowingName());
                }
            });
        }

        // Separators must be set on the new lists before they are compared and copied, since the
        // copied lists hold the same BleDevice objects.
        decideSeparator(bleDevices, discoveredDevices, controllerDevices);

        // Each shared list is replaced only when its names differ by position, which limits
        // repaints. Its product buckets are refilled and the visible adapter repainted inside the
        // list's lock.
        if (isDifferentForTwoLists(mNearbyDevices, discoveredDevices)) {
            synchronized (mNearbyDevices) {
                mNearbyDevices.clear();
                mNearbyDevices.addAll(discoveredDevices);

                filterProduct(discoveredDevices, mNearbyProducts);

                notifyDataSetChangedNearbyDevices();
            }
        }

        if (isDifferentForTwoLists(mAllDevices, bleDevices)) {
            synchronized (mAllDevices) {
                mAllDevices.clear();
                mAllDevices.addAll(bleDevices);

                filterProduct(bleDevices, mAllProducts);

                notifyDataSetChangedAllDevices();
            }
        }

        if (isDifferentForTwoLists(mControllerDevices, controllerDevices)) {
            synchronized (mControllerDevices) {
                mControllerDevices.clear();
                mControllerDevices.addAll(controllerDevices);

                filterProduct(controllerDevices, mControllerProducts);

                notifyDataSetChangedControllerDevices();
            }
        }

        Log.d(TAG, "modifyBleDevicesInner(), mNearbyDevices = " + mNearbyDevices.size()
                + ", mScannedDevices = " + mScannedDevices.size()
                + ", mAllDevices = " + mAllDevices.size()
                + ", mControllerDevices = " + mControllerDevices.size());
    }

    /**
     * Full repaint of the visible page with the list for that page's current filter. Fragment 0 is
     * all, 1 nearby and 3 controller; any other index, such as 2, only refreshes the count. The
     * count is refreshed before the adapter checks, so it updates even when an adapter is missing.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mIDevicesView != null) {
            mIDevicesView.updateDevicesCount();
        }

        if (mIDevicesView == null) {
            return;
        }

        int fragmentIndex = mIDevicesView.getVisibleFragment();

        switch (fragmentIndex) {
            case 0: // all devices
                if (mAllDevicesAdapter == null) {
                    return;
                }

                switch (mDevicesData.mAllFilter) {
                    case All: {
                        mAllDevicesAdapter.notifyDataSetChanged(mAllDevices);
                        break;
                    }
                    case Light: {
                        mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Light.value()));
                        break;
                    }
                    case Dimmer: {
                        mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Dimmer.value()));
                        break;
                    }
                    case Sensor: {
                        mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Sensor.value()));
                        break;
                    }
                }
                break;

            case 1: // nearby devices
                if (mNearbyDevicesAdapter == null) {
                    return;
                }

                switch (mDevicesData.mNearbyFilter) {
                    case All: {
                        mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyDevices);
                        break;
                    }
                    case Light: {
                        mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Light.value()));
                        break;
                    }
                    case Dimmer: {
                        mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Dimmer.value()));
                        break;
                    }
                    case Sensor: {
                        mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Sensor.value()));
                        break;
                    }
                }
                break;

            case 3: // controller devices
                if (mControllerDevicesAdapter == null) {
                    return;
                }

                switch (mDevicesData.mControllerFilter) {
                    case All: {
                        mControllerDevicesAdapter.notifyDataSetChanged(mControllerDevices);
                        break;
                    }
                    case Light: {
                        mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Light.value()));
                        break;
                    }
                    case Dimmer: {
                        mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Dimmer.value()));
                        break;
                    }
                    case Sensor: {
                        mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Sensor.value()));
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Repaints the all adapter only when fragment 0 is visible, picking the full list or one
     * product bucket by the saved filter; the count is refreshed in every case where a view
     * exists.
     */
    private void notifyDataSetChangedAllDevices() {
        Log.d(TAG, "notifyDataSetChangedAllDevices()");
        if (mIDevicesView != null) {
            mIDevicesView.updateDevicesCount();
        }

        if (mIDevicesView == null || mAllDevicesAdapter == null) {
            return;
        }

        if (mIDevicesView.getVisibleFragment() != 0) {
            return;
        }

        switch (mDevicesData.mAllFilter) {
            case All: {
                mAllDevicesAdapter.notifyDataSetChanged(mAllDevices);
                break;
            }
            case Light: {
                mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Light.value()));
                break;
            }
            case Dimmer: {
                mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Dimmer.value()));
                break;
            }
            case Sensor: {
                mAllDevicesAdapter.notifyDataSetChanged(mAllProducts.get(Device.Product.Sensor.value()));
                break;
            }
        }
    }

    /**
     * Same as the all-devices repaint, for the nearby adapter and fragment 1.
     */
    private void notifyDataSetChangedNearbyDevices() {
        Log.d(TAG, "notifyDataSetChangedNearbyDevices()");
        if (mIDevicesView != null) {
            mIDevicesView.updateDevicesCount();
        }

        if (mIDevicesView == null || mNearbyDevicesAdapter == null) {
            return;
        }

        if (mIDevicesView.getVisibleFragment() != 1) {
            return;
        }

        switch (mDevicesData.mNearbyFilter) {
            case All: {
                mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyDevices);
                break;
            }
            case Light: {
                mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Light.value()));
                break;
            }
            case Dimmer: {
                mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Dimmer.value()));
                break;
            }
            case Sensor: {
                mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyProducts.get(Device.Product.Sensor.value()));
                break;
            }
        }
    }

    /**
     * Same as the all-devices repaint, for the controller adapter and fragment 3.
     */
    private void notifyDataSetChangedControllerDevices() {
        Log.d(TAG, "notifyDataSetChangedControllerDevices()");
        if (mIDevicesView != null) {
            mIDevicesView.updateDevicesCount();
        }

        if (mIDevicesView == null || mControllerDevicesAdapter == null) {
            return;
        }

        if (mIDevicesView.getVisibleFragment() != 3) {
            return;
        }

        switch (mDevicesData.mControllerFilter) {
            case All: {
                mControllerDevicesAdapter.notifyDataSetChanged(mControllerDevices);
                break;
            }
            case Light: {
                mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Light.value()));
                break;
            }
            case Dimmer: {
                mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Dimmer.value()));
                break;
            }
            case Sensor: {
                mControllerDevicesAdapter.notifyDataSetChanged(mControllerProducts.get(Device.Product.Sensor.value()));
                break;
            }
        }
    }

    /**
     * Repaints only the row showing the given device. Its position is found by name in the list
     * the visible page shows under its current filter. When no row matches the index stays -1 and
     * nothing is redrawn. Fragment indices follow the same 0, 1, 3 mapping as the full repaint.
     */
    private void notifyDataSetChanged(Device device) {
        if (mIDevicesView != null) {
            mIDevicesView.updateDevicesCount();
        }

        if (mIDevicesView == null) {
            return;
        }

        int fragmentIndex = mIDevicesView.getVisibleFragment();

        int index = -1;

        switch (fragmentIndex) {
            case 0: // all devices
                switch (mDevicesData.mAllFilter) {
                    case All: {
                        index = getDevicesIndex(device, mAllDevices);
                        break;
                    }
                    case Light: {
                        index = getDevicesIndex(device, mAllProducts.get(Device.Product.Light.value()));
                        break;
                    }
                    case Dimmer: {
                        index = getDevicesIndex(device, mAllProducts.get(Device.Product.Dimmer.value()));
                        break;
                    }
                    case Sensor: {
                        index = getDevicesIndex(device, mAllProducts.get(Device.Product.Sensor.value()));
                        break;
                    }
                }

                Log.d(TAG, "notifyDataSetChanged(), all devices, index = " + index + ", device = " + device.getName() + ", filter = " + mDevicesData.mAllFilter);
                if (mAllDevicesAdapter != null && index >= 0) {
                    mAllDevicesAdapter.notifyDataSetChanged(mAllListView, index);
                }
                break;

            case 1: // nearby devices
                switch (mDevicesData.mNearbyFilter) {
                    case All: {
                        index = getDevicesIndex(device, mNearbyDevices);
                        break;
                    }
                    case Light: {
                        index = getDevicesIndex(device, mNearbyProducts.get(Device.Product.Light.value()));
                        break;
                    }
                    case Dimmer: {
                        index = getDevicesIndex(device, mNearbyProducts.get(Device.Product.Dimmer.value()));
                        break;
                    }
                    case Sensor: {
                        index = getDevicesIndex(device, mNearbyProducts.get(Device.Product.Sensor.value()));
                        break;
                    }
                }

                Log.d(TAG, "notifyDataSetChanged(), nearby devices, index = " + index + ", device = " + device.getName() + ", filter = " + mDevicesData.mNearbyFilter);
                if (mNearbyDevicesAdapter != null && index >= 0) {
                    mNearbyDevicesAdapter.notifyDataSetChanged(mNearbyListView, index);
                }
                break;

            case 3: // controller devices
                switch (mDevicesData.mControllerFilter) {
                    case All: {
                        index = getDevicesIndex(device, mControllerDevices);
                        break;
                    }
                    case Light: {
                        index = getDevicesIndex(device, mControllerProducts.get(Device.Product.Light.value()));
                        break;
                    }
                    case Dimmer: {
                        index = getDevicesIndex(device, mControllerProducts.get(Device.Product.Dimmer.value()));
                        break;
                    }
                    case Sensor: {
                        index = getDevicesIndex(device, mControllerProducts.get(Device.Product.Sensor.value()));
                        break;
                    }
                }

                Log.d(TAG, "notifyDataSetChanged(), controller devices, index = " + index + ", device = " + device.getName() + ", filter = " + mDevicesData.mControllerFilter);
                if (mControllerDevicesAdapter != null && index >= 0) {
                    mControllerDevicesAdapter.notifyDataSetChanged(mControllerListView, index);
                }
                break;
        }
    }

    @Override
    public int getAllDevicesCount() {
        return mAllDevices.size();
    }

    @Override
    public int getNearbyDevicesCount() {
        return mNearbyDevices.size();
    }

    @Override
    public int getScannedDevicesCount()  {
        return mScannedDevices.size();
    }

    @Override
    public int getControllerDevicesCount() {
        return mControllerDevices.size();
    }

    /**
     * Callback of the ITimerRegistration passed to LocateController.setTimer; it repaints the
     * whole visible page.
     */
    @Override
    public void onTimeUp() {
        notifyDataSetChanged();
    }

    /**
     * Under LAN it restarts network discovery and a BLE scan. Then, on the worker thread, it
     * resets mRefreshingMap so every device in the all list is pending, and requests each device's
     * status; replies flip entries to true in parseDeviceMessage. Under a controller connection it
     * asks the current controller for its device list instead, and tracks no replies.
     */
    @Override
    public void refreshDevices() {
        Log.d(TAG, "refreshDevices()");
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            if (mMainService != null && mNetworkDiscoveryManager != null) {
                mNetworkDiscoveryManager.discover();
            }

            if (mMainService != null && mBleManager != null) {
                mBleManager.startScanDevice(true);
            }

            if (mMainService == null || mMainService.getWorkerThreadHandler() == null) {
                return;
            }

            mMainService.getWorkerThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    mRefreshingMap.clear();

                    for (BleDevice bleDevice : mAllDevices) {
                        mRefreshingMap.put(bleDevice.mDevice.getMacAddress(), false);
                        bleDevice.mDevice.getStatus();
                    }
                }
            });
        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            if (mMainService != null) {
                ControllerManager controllerManager = mMainService.getControllerManager();
                if (controllerManager != null) {
                    Controller currentController = controllerManager.getCurrentController();
                    if (currentController != null) {
                        currentController.getDevices();
                    }
                }
            }
        }
    }

    /**
     * On the worker thread, each device in the all list still marked false has sent no status
     * reply since refreshDevices, so it is disconnected. Example: after refreshing A, B and C with
     * replies only from A and C, B is disconnected. When any device was disconnected the lists are
     * rebuilt directly, and the map is always emptied so later status replies mark nothing.
     */
    @Override
    public void stopRefreshDevices() {
        if (mMainService == null || mMainService.getWorkerThreadHandler() == null) {
            return;
        }

        mMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean needToRedraw = false;

                for (BleDevice bleDevice : mAllDevices) {
                    if (mRefreshingMap.containsKey(bleDevice.mDevice.getMacAddress())) {
                        if (mRefreshingMap.get(bleDevice.mDevice.getMacAddress()) == false) {
                            needToRedraw = true;
                            bleDevice.mDevice.disconnect();
                        }
                    }
                }

                if (needToRedraw) {
                    modifyBleDevicesInner();
                }

                mRefreshingMap.clear();
            }
        });
    }

    /**
     * Repaints at once from the current lists, then queues a rebuild that may change them.
     */
    @Override
    public void reloadDevices() {
        Log.d(TAG, "reloadDevices()");
        notifyDataSetChanged();
        modifyBleDevices();
    }

    /**
     * Runs on the worker thread via TimerRunnable. The marker is cleared after the rebuild, so
     * requests arriving during it only set mNeedRedraw and are served by the single run posted
     * here.
     */
    private void onRedraw() {
        modifyBleDevicesInner();

        mTimerRunnable = null;

        if (mNeedRedraw) {
            mTimerRunnable = new TimerRunnable(this);
            mMainService.getWorkerThreadHandler().post(mTimerRunnable);
            mNeedRedraw = false;
        }
    }

    /**
     * Detaches every locate timer from wrappers in the scanned, nearby and all lists; wrappers in
     * the controller list are not visited.
     */
    private void clearLocate() {
        for (BleDevice bleDevice : mScannedDevices) {
            bleDevice.mLocateController.setTimer(null);
        }
        for (BleDevice bleDevice : mNearbyDevices) {
            bleDevice.mLocateController.setTimer(null);
        }
        for (BleDevice bleDevice : mAllDevices) {
            bleDevice.mLocateController.setTimer(null);
        }
    }

    @Override
    public DevicesData getDevicesData() {
        return mDevicesData;
    }

    /**
     * Marks the last item of each product run in the sorted lists. Example: products X, X, Y, Y, Z
     * set separators on indexes 1 and 3; the final item never gets one, and empty or one-item
     * lists are skipped because the bound is size minus one.
     */
    private void decideSeparator(List<BleDevice> bleDevices, List<BleDevice> discoveredDevices, List<BleDevice> controllerDevices) {
        for (int i = 0; i < bleDevices.size() - 1; i++) {
            if (bleDevices.get(i).mDevice.getProduct() != bleDevices.get(i + 1).mDevice.getProduct()) {
                bleDevices.get(i).mSeparator = true;
            }
        }

        for (int j = 0; j < discoveredDevices.size() - 1; j++) {
            if (discoveredDevices.get(j).mDevice.getProduct() != discoveredDevices.get(j + 1).mDevice.getProduct()) {
                discoveredDevices.get(j).mSeparator = true;
            }
        }

        for (int i = 0; i < controllerDevices.size() - 1; i++) {
            if (controllerDevices.get(i).mDevice.getProduct() != controllerDevices.get(i + 1).mDevice.getProduct()) {
                controllerDevices.get(i).mSeparator = true;
            }
        }
    }

    /**
     * Cancels any queued rebuild, detaches locate timers, empties the three shown lists and their
     * product buckets, and repaints so the adapters show nothing.
     */
    @Override
    public void clearDevices() {
        if (mTimerRunnable != null) {
            mMainService.getWorkerThreadHandler().removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        clearLocate();

        mNearbyDevices.clear();
        for (List<BleDevice> bleDevices : mNearbyProducts) {
            bleDevices.clear();
        }
        mAllDevices.clear();
        for (List<BleDevice> bleDevices : mAllProducts) {
            bleDevices.clear();
        }
        mControllerDevices.clear();
        for (List<BleDevice> bleDevices : mControllerProducts) {
            bleDevices.clear();
        }

        notifyDataSetChanged();
        Log.d(TAG, "clearDevices() end");
    }

    /**
     * VersionChecker result from onResume; only a newer version is reported to the view, every
     * other result is just logged.
     */
    @Override
    public void onChecked(VersionCheckerResult versionCheckerResult) {
        Log.d(TAG, "onChecked(), versionCheckerResult = " + versionCheckerResult);
        if (versionCheckerResult == VersionCheckerResult.NewVersionAvailable && mIDevicesView != null) {
            mIDevicesView.onNewVersionAvailable();
        }
    }

    @Override
    public void scanDevices() {
        if (mBleManager != null) {
            mBleManager.startScanDevice(true);
        }
    }

    /**
     * Returns the position of the last entry whose device name equals the given device's name, or
     * -1 when none does or the list is empty.
     */
    private int getDevicesIndex(Device device, List<BleDevice> devices) {
        int result = -1;

        for (int i = 0; i < devices.size(); i++) {
            BleDevice bleDevice = devices.get(i);
            if (device.getName().equals(bleDevice.mDevice.getName())) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Two lists differ when their sizes differ or when names at the same position differ.
     * Positions where the first list's device or name is null, or the second list's device is
     * null, are skipped. Example: [A, B] against [A, C] differs, but [A, B] against [B, A] also
     * differs because order counts.
     */
    private boolean isDifferentForTwoLists(List<BleDevice> list1, List<BleDevice> list2) {
        boolean different = false;
        if (list1.size() != list2.size()) {
            different = true;
        } else {
            for (int i = 0; i < list1.size(); i++) {
                if (list1.get(i).mDevice == null || list1.get(i).mDevice.getName() == null
                        || list2.get(i).mDevice == null) {
                    continue;
                }
                if (!(list1.get(i).mDevice.getName().equals(list2.get(i).mDevice.getName()))) {
                    different = true;
                }
            }
        }

        return different;
    }

    /**
     * Clears every bucket, then adds each device to the bucket at its product's value(). Products
     * other than Light, Dimmer and Sensor go into no bucket, so the bucket sizes can sum to less
     * than the list size.
     */
    private void filterProduct(List<BleDevice> bleDevices, List<List<BleDevice>> filteredProduct) {
        for (List<BleDevice> bleDeviceList : filteredProduct) {
            bleDeviceList.clear();
        }

        for (BleDevice bleDevice : bleDevices) {
            switch (bleDevice.mDevice.getProduct()) {
                case Light: {
                    filteredProduct.get(Device.Product.Light.value()).add(bleDevice);
                    break;
                }
                case Dimmer: {
                    filteredProduct.get(Device.Product.Dimmer.value()).add(bleDevice);
                    break;
                }
                case Sensor: {
                    filteredProduct.get(Device.Product.Sensor.value()).add(bleDevice);
                    break;
                }
            }
        }
    }

    /**
     * The index is a Device.Product.value() position; it must be below the number of buckets in
     * the static list.
     */
    @Override
    public int getAllProductCounts(int index) {
        return mAllProducts.get(index).size();
    }

    @Override
    public int getNearbyProductCounts(int index) {
        return mNearbyProducts.get(index).size();
    }

    @Override
    public int getControllerProductCounts(int index) {
        return mControllerProducts.get(index).size();
    }
}
