package com.alvavia.unifi.presenter.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavia.discovery.Util;
import com.alvavia.discovery.net.LiteStationDevice;
import com.alvavia.unifi.model.impl.DeviceModel;
import com.alvavia.unifi.model.interfaces.IDeviceModel;
import com.alvavia.unifi.model.listener.IDeviceModelListener;
import com.alvavia.unifi.model.storage.SharedPreferencesStorage;
import com.alvavia.unifi.model.utility.ModelDevice;
import com.alvavia.unifi.model.utility.ModelGroup;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.controller.SerializableControllerDevice;
import com.alvavia.unifi.presenter.controller.SerializableControllerGroup;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.device.ControllerDimmer;
import com.alvavia.unifi.presenter.device.ControllerGroup;
import com.alvavia.unifi.presenter.device.ControllerLight;
import com.alvavia.unifi.presenter.device.ControllerSensor;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.listener.IDeviceGroupUpdateListener;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * the DeviceManager class for manage devices and groups.
 * 管理 Device 和 DeviceGroup，包含 create、modify 和 delete。
 */
public class DeviceManager {
    private static final String TAG = "DeviceManager";

    private Context mContext;
    private MainService mMainService;

    private static IDeviceModel mIDeviceModel;

    private static final List<Device> mDevices = Collections.synchronizedList(new ArrayList<Device>());
    private static final List<DeviceGroup> mGroups = Collections.synchronizedList(new ArrayList<DeviceGroup>());

    private static final List<ControllerDevice> mControllerDevices = Collections.synchronizedList(new ArrayList<ControllerDevice>());
    private static final HashMap<String, ControllerDevice> mControllerDevicesHashMap = new HashMap<String, ControllerDevice>();
    private static final List<ControllerGroup> mControllerGroups = Collections.synchronizedList(new ArrayList<ControllerGroup>());

    private WifiInfo mWifiInfo;
    private boolean mControllerSyncing;

    private boolean mIsDataReady = false;
    private boolean mIsDataRead = false;

    //for quick setup
    private boolean mQuickSetupProcess = false;
    private List<Dimmer> mQuickSetupDimmers = null;

    //marks whether the devices still need to be re-connected.
    private boolean mNeedToReConnectDevices = false;

    private static final List<IDeviceGroupUpdateListener> mIDeviceGroupUpdateListeners = new ArrayList<IDeviceGroupUpdateListener>();
    private static final List<IDeviceModelListener> mIDeviceModelListeners = new ArrayList<IDeviceModelListener>();

    /**
     * Selects which list validateShowingName checks for clashing showing names.
     */
    public enum Collection {
        StandaloneDevice,
        StandaloneGroup,
        ControllerDevice,
        ControllerGroup
    }

    private IDeviceModelListener mIDeviceModelListener = new IDeviceModelListener() {
        @Override
        public void onModelDeviceGotten(List<ModelDevice> modelDeviceList) {
            for (ModelDevice modelDevice : modelDeviceList) {
                // Devices read from storage are created with save false, so they are not written
                // back.
                createDevice(
                        modelDevice.getProduct(),
                        modelDevice.getName(),
                        modelDevice.getIp(),
                        modelDevice.getMacAddress(),
                        modelDevice.getShowingName(),
                        modelDevice.getDevices(),
                        modelDevice.getPassCode(),
                        false);
            }
            setDataReady();
        }

        @Override
        public void onModelGroupGotten(List<ModelGroup> modelGroupList) {
            // Group members are matched by name against mDevices, so a group that is loaded before
            // the device list has arrived gets no members.
            for (ModelGroup modelGroup : modelGroupList)
                createLanGroup(modelGroup.getName(), modelGroup.getShowingName(), modelGroup.getDevices(), false);
            setDataReady();
        }

        @Override
        public void onDataPrepared() {
        }
    };

    /**
     * @brief Constructor.
     */
    DeviceManager(Context context, MainService mainService) {
        mContext = context;
        mMainService = mainService;
        // mIDeviceModel and the device lists are static, so every DeviceManager shares them, and
        // the newest instance's model replaces the one held by earlier instances.
        mIDeviceModel = new DeviceModel(mContext, mMainService); //TODO: 如果有多個 MainService，會是同一個 mIDeviceModel
        mWifiInfo = SharedPreferencesStorage.getInstance(mContext).getCurrentWifi();

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
        // Syncing from the controller stays on unless the preference has been written as false.
        mControllerSyncing = sharedPreferences.getBoolean("sync_from_controller", true);

        // Only the standalone lists are emptied, and this happens before the stored data is
        // requested, so reloading does not leave earlier entries alongside the reloaded ones.
        mDevices.clear();
        mGroups.clear();

        // The listener is added before the lists are requested, so results delivered during those
        // calls are not lost.
        mIDeviceModel.addDeviceModelListener(mIDeviceModelListener);
        mIDeviceModel.getDeviceList();
        mIDeviceModel.getGroupList();
    }

    public void destroy() {
        if (mIDeviceModel != null)
            mIDeviceModel.removeDeviceModelListener(mIDeviceModelListener);
    }

    /**
     * create device.
     *
     * @param product     the device product type.
     * @param name        the device name.
     * @param ip          the device ip address.
     * @param macAddress  the device mac address.
     * @param showingName the device showing name.
     * @param devices     the device names used by a dimmer.
     * @param passCode    the device passcode. (optional)
     * @param save        if true, device will be saved to SQLite.
     * @return Device the device.
     */
    public synchronized Device createDevice(Device.Product product, String name, String ip, String macAddress, String showingName, List<String> devices, String passCode, boolean save) {
        Device device = null;
        // Products other than Light, Dimmer and Sensor leave device null. Nothing is then stored,
        // connected or saved, and null is returned. A null product throws NullPointerException
        // from the switch.
        switch (product) {
            case Light:
                device = new Light(product, name, ip, macAddress, this);
                break;
            case Dimmer:
                device = new Dimmer(product, name, ip, macAddress, this);
                ((Dimmer) device).setDevicesNames(devices);
                break;
            case Sensor:
                device = new Sensor(product, name, ip, macAddress, this);
                break;
        }

        if (device != null) {
            device.setShowingName(showingName);
            device.setPassCode(passCode);

            synchronized (mDevices) {
                mDevices.add(device);
            }

            if (save) {
                mIDeviceModel.addDevice(device);
            }

            //if connectionManager and networkDiscoveryManager exist, connect the device as soon as it is created when it was already discovered.
            ConnectionManager connectionManager = mMainService.getConnectionManager();
            NetworkDiscoveryManager networkDiscoveryManager = mMainService.getNetworkDiscoveryManager();
            if (connectionManager != null && networkDiscoveryManager != null) {
                if (networkDiscoveryManager.isDiscoveredDeviceExist(macAddress))
                    device.connect(mMainService, mMainService.getConnectionManager());
            }
        }

        return device;
    }

    /**
     * delete device.
     *
     * @param device the device which will be deleted.
     */
    public synchronized void deleteDevice(Device device) {
        if (device == null) return;

        device.disconnect();

        synchronized (mDevices) {
            if (mDevices.contains(device))
                mDevices.remove(device);
        }

        mIDeviceModel.removeDevice(device);
    }

    /**
     * update device.
     *
     * @param device the device which will be updated and saved.
     */
    public synchronized void updateDevice(Device device) {
        // The change is written to storage only in Lan mode; in Controller mode this call does
        // nothing. The sync methods call mIDeviceModel.updateDevice directly so that they persist
        // in either mode.
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan)
            mIDeviceModel.updateDevice(device);
    }

    /**
     * get device list.
     * get device list from mControllerDevices (Controller) or mDevices (Lan)
     *
     * @return devices the device list.
     */
    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>();

        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            // Iterating a synchronizedList needs the list's own lock. The result is a new list, so
            // callers can change it without touching mDevices.
            synchronized (mDevices) {
                for (Device device : mDevices)
                    devices.add(device);
            }
        }
        else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            synchronized (mControllerDevices) {
                for (ControllerDevice controllerDevice : mControllerDevices) {
                    // Only controller entries that are also Device instances are returned.
                    if (controllerDevice instanceof Device) {
                        devices.add((Device) controllerDevice);
                    }
                }
            }
        }

        return devices;
    }

    /**
     * get devices from mDevices(Lan)
     *
     * @return devices the device list.
     */
    public List<Device> getLanDevices() {
        List<Device> devices = new ArrayList<Device>();

        // This returns the Lan devices whatever the connection point is.
        synchronized (mDevices) {
            for (Device device : mDevices)
                devices.add(device);
        }

        return devices;
    }

    /**
     * get device by device name.
     * get device by device name from mControllerDevices (Controller) or mDevices (Lan).
     *
     * @param name the device name.
     * @return the device by device name. if not found, return NULL.
     */
    public Device getDevice(String name) {
        Device device = null;

        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            synchronized (mDevices) {
                for (Device d : mDevices) {
                    // The loop does not stop at a match, so when names repeat, the last match
                    // wins. A null or empty stored name never matches, and neither does a null
                    // argument.
                    if (d.getName() != null && !d.getName().isEmpty() && d.getName().equals(name))
                        device = d;
                }
            }
        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            synchronized (mControllerDevices) {
                for (ControllerDevice controllerDevice : mControllerDevices) {
                    if (controllerDevice instanceof Device) {
                        Device d = (Device) controllerDevice;
                        if (d.getName() != null && !d.getName().isEmpty() && d.getName().equals(name))
                            device = d;
                    }
                }
            }
        }

        return device;
    }

    /**
     * get device from mControllerDevices (Controller) by id.
     *
     * @param id the id name from Controller.
     * @return the device by device id. if not found, return NULL.
     */
    public ControllerDevice getDeviceByControllerId(String id) {
        ControllerDevice controllerDevice = null;

        for (ControllerDevice device : mControllerDevices) {
            // Entries without a serializable device, or with an empty id, never match. The last
            // matching entry wins.
            if (device.getSerializableControllerDevice() != null
                    && !device.getSerializableControllerDevice().getId().isEmpty()
                    && device.getSerializableControllerDevice().getId().equals(id)) {

                controllerDevice = device;
            }
        }

        return controllerDevice;
    }

    public boolean isDataReady() {
        return mIsDataReady;
    }

    /**
     * create group.
     *
     * @param name_key    the group name key.
     * @param showingName the group showing name.
     * @param names       the group device names.
     * @param save        if true, group will be saved to SQLite.
     * @return DeviceGroup the group.
     */
    public synchronized DeviceGroup createGroup(String name_key, String showingName, List<String> names, boolean save) {
        DeviceGroup group = null;

        // In Controller mode no local group is created: the request goes to the current
        // controller, if there is one, and null is returned. With any other connection point, null
        // is returned as well.
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            if (name_key == null)
                name_key = createGroupId();

            List<Device> devices = new ArrayList<Device>();
            for (Device device : mDevices) {
                // A device is added once for each name that matches it, so a repeated name in
                // names gives a repeated member.
                for (String name : names) {
                    if (name.equals(device.getName()))
                        devices.add(device);
                }
            }

            group = new DeviceGroup(name_key, showingName, devices, this);
            group.setShowingName(showingName);

            synchronized (mGroups) {
                mGroups.add(group);
            }

            if (save)
                mIDeviceModel.addGroup(group);
        }
        else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            // Names are mapped to controller ids, and names with no matching controller device are
            // dropped.
            List<String> ids = new ArrayList<String>();
            for (ControllerDevice controllerDevice : mControllerDevices) {
                for (String name : names) {
                    if (name.equals(controllerDevice.getName()))
                        ids.add(controllerDevice.getSerializableControllerDevice().getId());
                }
            }

            Controller controller = mMainService.getControllerManager().getCurrentController();
            if (controller != null)
                controller.createGroup(showingName, ids);
        }

        return group;
    }

    /**
     * delete device group.
     *
     * @param group the group which will be deleted.
     */
    public synchronized void deleteGroup(DeviceGroup group) {
        if (group == null) return;

        // In Lan mode the group is removed from the list, then from storage, and destroyed last.
        // In Controller mode it is removed locally and the controller is asked to delete it.
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            synchronized (mGroups) {
                if (mGroups.contains(group))
                    mGroups.remove(group);
            }

            mIDeviceModel.removeGroup(group);

            group.destroy();
        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            synchronized (mControllerGroups) {
                if (mControllerGroups.contains(group))
                    mControllerGroups.remove(group);
            }

            Controller controller = mMainService.getControllerManager().getCurrentController();
            if (controller != null)
                controller.deleteGroup(group);
        }
    }

    /**
     * update group.
     *
     * @param showingName the group showing name.
     * @param group       the group which will be updated and saved.
     */
    public synchronized void updateGroup(DeviceGroup group, String showingName, List<Device> devices) {
        // Unlike updateDevice, this persists the group whatever the connection point is.
        group.setDevices(devices);
        group.setShowingName(showingName);

        mIDeviceModel.updateGroup(group);
    }

    /**
     * get all of group.
     * get all groups from mGroups (Lan), plus the connected devices in mDevices that act as groups,
     * or from mControllerGroups (Controller).
     *
     * @return groups the group list.
     */
    public List<IGroup> getGroups() {
        List<IGroup> groups = new ArrayList<IGroup>();

        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            for (DeviceGroup group : mGroups) {
                groups.add(group);
            }

            // In Lan mode, connected devices that implement IGroup are also listed as groups,
            // after the stored groups.
            for (Device device : mDevices) {
                if (device instanceof IGroup && device.getConnected()) {
                    groups.add((IGroup) device);
                }
            }
        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            for (DeviceGroup group : mControllerGroups) {
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * get the group by group name.
     * get the group by group name from mControllerGroups (Controller) or mGroups (Lan).
     *
     * @param name the group name.
     * @return the captured group. if not found, will return null.
     */
    public DeviceGroup getGroup(String name) {
        DeviceGroup group = null;

        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            for (DeviceGroup g : mGroups) {
                if (g.getName() != null && !g.getName().isEmpty() && g.getName().equals(name))
                    group = g;
            }
        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            for (DeviceGroup g : mControllerGroups) {
                if (g.getName() != null && !g.getName().isEmpty() && g.getName().equals(name))
                    group = g;
            }
        }

        return group;
    }

    /**
     * loop to all of devices, and call dimmer devices prepare data.
     */
    private void prepareDevicesInDimmer() {
        synchronized (mDevices) {
            for (Device device : mDevices) {
                if (device instanceof Dimmer) {
                    ((Dimmer) device).prepareDevices(this);
                }
            }
        }
    }

    /**
     * call setStatus() in Device Group
     */
    public void setDeviceGroupStatus() {
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            if (mGroups != null) {
                for (DeviceGroup group : mGroups)
                    group.setStatus();
            }
        }
        else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            if (mControllerGroups != null) {
                synchronized (mControllerGroups) {
                    for (DeviceGroup group : mControllerGroups)
                        group.setStatus();
                }
            }
        }
    }

    /**
     * create group id.
     *
     * @return id. (id = "Group-" + format(4) of number)
     */
    public String createGroupId() {
        // This returns the lowest free number, so gaps are reused. With only Group-0002 present it
        // returns Group-0001; with Group-0001 and Group-0002 present it returns Group-0003. Lan
        // checks group names and Controller checks showing names; with any other connection point,
        // Group-0001 is returned at once. Numbers above 9999 widen the field, e.g. Group-10000.
        int number = 1;

        while (true) {
            // Locale.ROOT keeps the digits ASCII whatever the device locale is.
            String id = "Group-" + String.format(Locale.ROOT, "%04d", number);
            boolean findSame = false;

            if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
                for (DeviceGroup group : mGroups) {
                    if (group.getName().equals(id))
                        findSame = true;
                }
            } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
                for (DeviceGroup group : mControllerGroups) {
                    if (group.getShowingName().equals(id))
                        findSame = true;
                }
            }

            if (!findSame)
                return id;

            number++;
        }
    }

    /**
     * create a Lan group and add it to mGroups; it is never created on the Controller.
     *
     * @param name_key    the group name key.
     * @param showingName the group showing name.
     * @param names       the group device names.
     * @param save        if true, group will be saved to SQLite.
     */
    public synchronized void createLanGroup(String name_key, String showingName, List<String> names, boolean save) {
        // Unlike createGroup, this ignores the connection point, so groups loaded from storage
        // always reach mGroups.
        if (name_key == null)
            name_key = createGroupId();

        List<Device> devices = new ArrayList<Device>();
        for (Device device : mDevices) {
            for (String name : names) {
                if (name.equals(device.getName()))
                    devices.add(device);
            }
        }

        DeviceGroup group = new DeviceGroup(name_key, showingName, devices, this);

        synchronized (mGroups) {
            mGroups.add(group);
        }

        if (save)
            mIDeviceModel.addGroup(group);
    }

    /**
     * add model devices listener.
     *
     * @param listener the IDeviceModelListener.
     */
    public void addDeviceModelListener(IDeviceModelListener listener) {
        // A listener already in the list is not added again.
        if (!mIDeviceModelListeners.contains(listener))
            mIDeviceModelListeners.add(listener);
    }

    /**
     * remove model devices listener.
     *
     * @param listener the IDeviceModelListener.
     */
    public void removeDeviceModelListener(IDeviceModelListener listener) {
        synchronized (mIDeviceModelListeners) {
            mIDeviceModelListeners.remove(listener);
        }
    }

    /**
     * add group update listener.
     *
     * @param listener the IDeviceGroupUpdateListener.
     */
    public void addIDeviceGroupUpdateListener(IDeviceGroupUpdateListener listener) {
        if (!mIDeviceGroupUpdateListeners.contains(listener))
            mIDeviceGroupUpdateListeners.add(listener);
    }

    /**
     * remove group update listener.
     *
     * @param listener the IDeviceGroupUpdateListener.
     */
    public void removeIDeviceGroupUpdateListener(IDeviceGroupUpdateListener listener) {
        synchronized (mIDeviceGroupUpdateListeners) {
            mIDeviceGroupUpdateListeners.remove(listener);
        }
    }

    public void onDeviceGroupUpdated(IDeviceGroupUpdateListener.Action action) {
        for (IDeviceGroupUpdateListener listener : mIDeviceGroupUpdateListeners) {
            listener.onDeviceGroupUpdated(action);
        }
    }

    public void setWifiInfo(WifiInfo wifiInfo, boolean saveToStorage) {
        // With saveToStorage false the call has no effect, not even on the in-memory value.
        if (saveToStorage) {
            mWifiInfo = null;
            mWifiInfo = wifiInfo;

            SharedPreferencesStorage.getInstance(mContext).setCurrentWifi(mWifiInfo);
        }
    }

    public WifiInfo getWifiInfo() {
        return mWifiInfo;
    }

    /**
     * call when data ready,
     * if mIsDataRead is true, set mIsDataReady true and call the setNetworkDiscoveredDevices().
     */
    private void setDataReady() {
        // Both model callbacks end here, one for the device list and one for the group list. The
        // first call only records that one list has arrived, and the second marks the data ready.
        // The flag is set before setNetworkDiscoveredDevices runs because that method returns at
        // once while mIsDataReady is false.
        if (mIsDataRead) {
            mIsDataReady = true;

            setNetworkDiscoveredDevices(mMainService.getNetworkDiscoveryManager().getDiscoveredDevices());
            // This runs after discovered devices have been merged into mDevices, so the device
            // list that the dimmers see is complete at this point.
            prepareDevicesInDimmer();

            for (IDeviceModelListener listener : mIDeviceModelListeners)
                listener.onDataPrepared();
        } else {
            mIsDataRead = true;
        }
    }

    /**
     * set network discovered devices.
     *
     * @param discoveredDevices the network discovery devices list.
     */
    protected void setNetworkDiscoveredDevices(List<com.alvavia.discovery.net.Device> discoveredDevices) {
        // Until both stored lists are loaded, mDevices may still lack saved devices. Every
        // discovered device would then fail the MAC match below and be created and saved a second
        // time.
        if (!mIsDataReady) return;

        if (discoveredDevices != null) {
            for (com.alvavia.discovery.net.Device discoveredDevice : discoveredDevices) {
                Log.d(TAG, "setNetworkDiscoveredDevices(), discoveredDevice mac address = " + Util.formatHwAddr(discoveredDevice.getHwaddr()));
            }
        }

        if (mDevices != null) {
            synchronized (mDevices) {
                for (Device device : mDevices) {
                    Log.d(TAG, "setNetworkDiscoveredDevices(), device mac address = " + device.getMacAddress());
                }
            }
        }

        List<Device> needToConnectDevices = new ArrayList<Device>();

        if (discoveredDevices != null) {
            for (com.alvavia.discovery.net.Device discoveredDevice : discoveredDevices) {
                boolean canBeFound = false;
                Device savedDevice = null;

                if (mDevices != null) {
                    synchronized (mDevices) {
                        for (Device device : mDevices) {
                            // This is an exact string comparison, so the stored MAC must have the
                            // same format and case that Util.formatHwAddr produces; otherwise the
                            // device is treated as new.
                            if (!Util.formatHwAddr(discoveredDevice.getHwaddr()).equals(device.getMacAddress())) continue;

                            //this device is on saved device list, but the IP maybe changed.
                            if (!discoveredDevice.getIpaddr().getHostAddress().equals(device.getIp())) {
                                device.setIp(discoveredDevice.getIpaddr().getHostAddress());
                                needToConnectDevices.add(device);
                                updateDevice(device);
                            }
                            //re-connect saved devices if disconnected.
                            else {
                                if (!device.getConnected())
                                    needToConnectDevices.add(device);
                            }

                            canBeFound = true;
                            savedDevice = device;
                            break;
                        }
                    }
                }

                //take the pass code from the matching BleUtility of BleManager
                String passCode = null;

                // The pass code comes from the BLE entry whose name equals the default name
                // derived from the hostname. It is cleared on that entry, so one pass code goes to
                // at most one discovered device.
                if (!discoveredDevice.getHostname().isEmpty()) {
                    List<BleUtility> bleUtilities = mMainService.getBleManager().getBleUtilities();
                    for (BleUtility bleUtility : bleUtilities) {
                        if (bleUtility != null) {
                            String bleName = bleUtility.getName();
                            String bleShowingName = Device.getDefaultName(discoveredDevice.getHostname());
                            if (bleShowingName.equals(bleName)) {
                                passCode = bleUtility.getPassCode();
                                bleUtility.setPassCode(null);
                                break;
                            }
                        }
                    }
                }

                if (!canBeFound) {
                    Log.d(TAG, "setNetworkDiscoveredDevices(), discoveredDevice needs to be save to DB mac address = " + Util.formatHwAddr(discoveredDevice.getHwaddr()));
                    // The new device is saved, and createDevice connects it itself when the
                    // discovery manager already knows its MAC, which is why it is not added to
                    // needToConnectDevices. This returns null for products other than Light,
                    // Dimmer and Sensor.
                    savedDevice = createDevice(
                            Device.getProductViaHostname(discoveredDevice.getHostname()),
                            discoveredDevice.getHostname(),
                            discoveredDevice.getIpaddr().getHostAddress(),
                            Util.formatHwAddr(discoveredDevice.getHwaddr()),
                            discoveredDevice.getHostname(),
                            null,
                            passCode,
                            true);
                } else {
                    // A pass code for an already known device replaces the stored one and is
                    // persisted under the same Lan-only rule.
                    if (passCode != null) {
                        savedDevice.setPassCode(passCode);
                        updateDevice(savedDevice);
                    }
                }

                // savedDevice is null when createDevice did not recognise the product, so the
                // adopted flag is only set on a real device. A LiteStationDevice still in its
                // default state counts as not adopted.
                if (discoveredDevice instanceof LiteStationDevice && savedDevice != null)
                    savedDevice.setAdopted(!((LiteStationDevice) discoveredDevice).getIsDefault());
            }
        }

        // Connections start after the loop, outside the mDevices lock, and are skipped entirely
        // while no connection manager exists.
        if (mMainService.getConnectionManager() != null) {
            for (Device device : needToConnectDevices)
                device.connect(mMainService, mMainService.getConnectionManager());
        }
    }

    /**
     * set login controller devices.
     * select different class by product type, and keep instance the Device.
     *
     * @param devices    the SerializableControllerDevice list.
     * @param controller the Controller class.
     */
    public synchronized void setControllerDevices(List<SerializableControllerDevice> devices, Controller controller) {
        // The list and the name map are rebuilt from scratch on every call, and hostnames with an
        // unrecognised product are skipped. When two devices share a name, both stay in the list
        // but the map keeps the later one.
        synchronized (mControllerDevices) {
            mControllerDevices.clear();
            mControllerDevicesHashMap.clear();

            for (SerializableControllerDevice device : devices) {
                ControllerDevice controllerDevice = null;
                switch (Device.getProductViaHostname(device.getHostname())) {
                    case Light:
                        controllerDevice = new ControllerLight(Device.getProductViaHostname(device.getHostname()), device.getHostname(), device.getIp(), device.getMac(), this);
                        break;
                    case Dimmer:
                        controllerDevice = new ControllerDimmer(Device.getProductViaHostname(device.getHostname()), device.getHostname(), device.getIp(), device.getMac(), this);
                        break;
                    case Sensor:
                        controllerDevice = new ControllerSensor(Device.getProductViaHostname(device.getHostname()), device.getHostname(), device.getIp(), device.getMac(), this);
                        break;
                }

                if (controllerDevice != null) {
                    Log.d(TAG, "setControllerDevices(), device = " + controllerDevice.getName());
                    controllerDevice.setController(controller);
                    controllerDevice.setSerializableControllerDevice(device);
                    mControllerDevices.add(controllerDevice);
                    mControllerDevicesHashMap.put(controllerDevice.getName(), controllerDevice);

                    // Each controller device is mirrored into the standalone list when syncing is
                    // enabled.
                    syncDeviceFromControllerToStandalone(controllerDevice);
                }
            }
        }
    }

    /**
     * set login controller group.
     *
     * @param groups     the SerializableControllerGroup list.
     * @param controller the Controller class.
     */
    public synchronized void setControllerGroups(List<SerializableControllerGroup> groups, Controller controller) {
        synchronized (mControllerGroups) {
            mControllerGroups.clear();

            for (int i = 0; i < groups.size(); i++) {
                List<Device> deviceList = new ArrayList<Device>();

                for (SerializableControllerDevice sDevice : groups.get(i).getDevices()) {
                    synchronized (mControllerDevicesHashMap) {
                        // Members are looked up by the default name of their hostname in the map
                        // that setControllerDevices fills, so that method must run first. Members
                        // not found there are left out of the group.
                        if (mControllerDevicesHashMap.containsKey(Device.getDefaultName(sDevice.getHostname()))) {
                            deviceList.add((Device) mControllerDevicesHashMap.get(Device.getDefaultName(sDevice.getHostname())));
                        }
                    }
                }

                ControllerGroup group = new ControllerGroup(groups.get(i).getId(), groups.get(i).getName(), deviceList, this);

                Log.d(TAG, "setControllerGroups(), group = " + group.getShowingName());
                group.setController(controller);
                group.setSerializableControllerGroup(groups.get(i));
                mControllerGroups.add(group);

                syncGroupFromControllerToStandalone(group);
            }
        }
    }

    /**
     * clear controller devices.
     */
    public void clearControllerDevices() {
        synchronized (mControllerDevices) {
            mControllerDevices.clear();
            mControllerDevicesHashMap.clear();
        }
    }

    /**
     * set ble(Bluetooth Low Energy) status.
     *
     * @param device the device.
     * @param isEnable if ble is enabled.
     */
    public void setBleStatus(Device device, boolean isEnable) {
        mMainService.getBleManager().setBleStatus(device, isEnable);
    }

    /**
     * copy the controller device to the standalone devices: the first standalone device with the same mac
     * gets its showing name updated, otherwise a new standalone device is created and saved.
     * does nothing when syncing from controller is disabled.
     * @param controllerDevice the controller device.
     */
    public void syncDeviceFromControllerToStandalone(ControllerDevice controllerDevice) {
        if (!mControllerSyncing)
            return;


        synchronized (mDevices) {
            Device device = null;
            for (Device d : mDevices) {
                // The first standalone device with the same MAC, ignoring case, takes the
                // controller's showing name. mIDeviceModel is called directly, so the change is
                // saved in either connection mode.
                if (controllerDevice.getSerializableControllerDevice().getMac().equalsIgnoreCase(d.getMacAddress())) {
                    device = d;
                    break;
                }
            }

            if (device != null) {
                device.setShowingName(controllerDevice.getShowingName());
                mIDeviceModel.updateDevice(device);
            }
            else {
                Log.d(TAG, "syncDeviceFromControllerToStandalone(), new device mac = " + controllerDevice.getSerializableControllerDevice().getMac());
                // A device with no standalone match is created and saved, using the controller's
                // name as its showing name. createDevice adds to mDevices while this thread holds
                // the mDevices lock, which is allowed because the lock is reentrant.
                createDevice(
                        Device.getProductViaHostname(controllerDevice.getSerializableControllerDevice().getHostname()),
                        controllerDevice.getSerializableControllerDevice().getHostname(),
                        controllerDevice.getSerializableControllerDevice().getIp(),
                        controllerDevice.getSerializableControllerDevice().getMac(),
                        controllerDevice.getSerializableControllerDevice().getName(),
                        null,
                        null,
                        true);
            }
        }
    }

    /**
     * copy the controller group to the standalone groups: the first standalone group with the same name
     * is updated, otherwise a new standalone group is created and saved.
     * the group members are the standalone devices with the same mac as the controller group devices.
     * @param controllerGroup the controller group.
     */
    public void syncGroupFromControllerToStandalone(ControllerGroup controllerGroup) {
        if (!mControllerSyncing)
            return;


        synchronized (mGroups) {
            DeviceGroup group = null;
            for (DeviceGroup g : mGroups) {
                // Groups are matched by name, ignoring case. The first match is updated in place;
                // otherwise a new group is added and saved.
                if (controllerGroup.getName().equalsIgnoreCase(g.getName())) {
                    group = g;
                    break;
                }
            }

            List<Device> devices = new ArrayList<Device>();
            // Only ControllerDevice members are mapped, and every standalone device with the same
            // MAC is added, not just the first.
            for (Device device : controllerGroup.getDevices()) {
                if (device instanceof ControllerDevice) {
                    for (Device d : mDevices) {
                        if (d.getMacAddress().equalsIgnoreCase(((ControllerDevice) device).getSerializableControllerDevice().getMac()))
                            devices.add(d);
                    }
                }
            }

            if (group != null) {
                group.setShowingName(controllerGroup.getShowingName());
                group.setDevices(devices);
                mIDeviceModel.updateGroup(group);
            }
            else {
                DeviceGroup ng = new DeviceGroup(controllerGroup.getName(), controllerGroup.getShowingName(), devices, this);
                synchronized (mGroups) {
                    mGroups.add(ng);
                }

                mIDeviceModel.addGroup(ng);
            }
        }
    }

    /**
     * check if "name" is already used as showing name in the given collection,
     * if so return name + "-" + number (the first free number), else return "name".
     * if "other" is not null, then exclude self.
     * @param other the Object of Device or Group
     * @param name the wanted showing name.
     * @param collection the source of device list.
     * @return the name.
     */
    public String validateShowingName(Object other, String name, Collection collection) {
        // For example, when "Lamp" and "Lamp-1" are already in use, "Lamp" yields "Lamp-2". The
        // suffix is always added to the original name, so "Lamp-1-1" never results.
        String generatedName = name;
        boolean isSuperDuplicate = false;
        int number = 1;

        while (true) {
            switch (collection) {
                case StandaloneDevice:
                    for (Device device : mDevices) {
                        if (device.getShowingName().equals(generatedName)) {
                            // The entry whose key matches other is the object being renamed and
                            // does not count as a clash. other must be of the type that the
                            // collection holds, or the cast fails.
                            if (other != null && device.getMacAddress().equalsIgnoreCase(((Device) other).getMacAddress()))
                                continue;
                            isSuperDuplicate = true;
                            break;
                        }
                    }
                    break;
                case StandaloneGroup:
                    for (DeviceGroup group : mGroups) {
                        if (group.getShowingName().equals(generatedName)) {
                            if (other != null && group.getName().equals(((DeviceGroup) other).getName()))
                                continue;
                            isSuperDuplicate = true;
                            break;
                        }
                    }
                    break;
                case ControllerDevice:
                    for (ControllerDevice device : mControllerDevices) {
                        if (device.getShowingName().equals(generatedName)) {
                            if (other != null && device.getSerializableControllerDevice().getMac().equalsIgnoreCase(((ControllerDevice) other).getSerializableControllerDevice().getMac()))
                                continue;
                            isSuperDuplicate = true;
                            break;
                        }
                    }
                    break;
                case ControllerGroup:
                    for (ControllerGroup group : mControllerGroups) {
                        if (group.getShowingName().equals(generatedName)) {
                            if (other != null && group.getName().equals(((ControllerGroup) other).getName()))
                                continue;
                            isSuperDuplicate = true;
                            break;
                        }
                    }
                    break;
            }

            if (!isSuperDuplicate)
                return generatedName;

            generatedName = name + "-" + String.format(Locale.getDefault(), "%d", number);
            number++;
            isSuperDuplicate = false;
        }
    }

    /**
     * @return mControllerSyncing
     */
    public boolean getControllerSyncing() {
        return mControllerSyncing;
    }

    /**
     * @param syncing the boolean.
     */
    public void setControllerSyncing(boolean syncing) {
        mControllerSyncing = syncing;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
        // SharedPreferences.apply writes the value asynchronously, under the same key that the
        // constructor reads.
        sharedPreferences.edit().putBoolean("sync_from_controller", mControllerSyncing).apply();
    }

    /**
     * @param isQuickSetupProcess the status of quick setup process.
     */
    public void setQuickSetupProcess(boolean isQuickSetupProcess) {
        mQuickSetupProcess = isQuickSetupProcess;
    }

    public boolean getQuickSetupProcess() {
        return mQuickSetupProcess;
    }

    /**
     * @param dimmers list
     */
    public void setQuickSetupDimmers(List<Dimmer> dimmers) {
        mQuickSetupDimmers = dimmers;
    }

    public List<Dimmer> getQuickSetupDimmers() {
        return mQuickSetupDimmers;
    }

    /**
     * @param isNeed boolean
     */
    public void setNeedToReConnectDevices(boolean isNeed) {
        mNeedToReConnectDevices = isNeed;
    }

    public boolean getNeedToReConnectDevices() {
        return mNeedToReConnectDevices;
    }

    /**
     * @return the main service.
     */
    public MainService getMainService() {
        return mMainService;
    }
}
