/*
 * Drives a sensor's daylight dimming screen and the list of lights linked to that sensor. The
 * constructor binds to MainService, and everything else waits for onServiceConnected. That
 * callback resolves the sensor by name, registers two listeners, requests status, daylight policy
 * and linked devices, and fills SensorDaylightPolicyData. After that, listener callbacks refresh
 * the lux, the dim level and the light list, while view actions arrive through setAction.
 * mDeviceSelectors and mOriginalDevices are rebuilt from the sensor's linked-device list and
 * changed piecemeal on connection and resume events. Each change runs setData to recount
 * selections before updateView pushes the state to the view and adapter.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.ListView;

import com.alvavia.unifi.model.utility.Utility;
import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.interfaces.ISensorDaylightPolicyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implementing ITimerRegistration lets each row's LocateController call onTimeUp, which redraws
 * the list when a locate timer expires.
 */
public class SensorDaylightPolicyPresenter implements ISensorDaylightPolicyPresenter, LocateController.ITimerRegistration {

    private ISensorDaylightPolicyView mISensorDaylightPolicyView;
    private Context mContext;

    private String mDeviceName;
    private String mGroupId;
    /**
     * Stays null until onServiceConnected finds a Sensor; setAction and isUpdatingDevices
     * dereference it, so they must only run after that point.
     */
    private Sensor mSensor;
    /**
     * The same instance is handed to the view by getData, so writing its fields changes what the
     * view draws on its next updateStatus.
     */
    private SensorDaylightPolicyData mSensorDaylightPolicyData;
    private GenericAdapter mGenericAdapter;
    /**
     * One entry per light row, holding the device, its selected flag and its locate controller;
     * sortDeviceSelectors fixes the row order.
     */
    private List<DeviceSelector> mDeviceSelectors = new ArrayList<>();
    /**
     * Linked-device ids as last reported by the sensor; UpdateDevices passes them to updateDevices
     * as the baseline to compare the new selection against.
     */
    private List<String> mOriginalDevices = new ArrayList<>();


    /**
     * Null before binding completes and after a disconnect; the GetLux action checks it before
     * posting work.
     */
    private MainService mMainService;
    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;
    private boolean mDimming = false;

    /**
     * Binding is asynchronous, so all setup that needs the managers happens in onServiceConnected
     * rather than in the constructor.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();

            /*Device Manager*/
            mDeviceManager = mMainService.getDeviceManager();
            Device device = mDeviceManager.getDevice(mDeviceName);
            // A missing device or a non-sensor closes the view and returns before any listener is
            // registered, so mConnectionManager stays null and onDestroy skips the listener
            // removal.
            if (device instanceof Sensor) {
                mSensor = (Sensor) device;
            }else{
                mISensorDaylightPolicyView.destroy();
                return;
            }


            /*Connection Manager*/
            mConnectionManager = mMainService.getConnectionManager();
            // The listeners are registered before the sync requests below, so responses to those
            // requests reach onMessageGot and onResponse.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);

            /*Sync Data*/
            mSensor.getStatus();
            mSensor.getDaylightPolicySync();
            mSensor.getLinkedDevices();

            /*Init UI Data*/
            mSensorDaylightPolicyData.mSensorName = mSensor.getShowingName();
            mSensorDaylightPolicyData.mLux = mSensor.getLux();
            mSensorDaylightPolicyData.mDaylightDim = mSensor.getDaylightDim();

            /*Renew Linked Devices List*/
            prepareLinkedDevices();

            // prepareLinkedDevices returns early when the sensor has no linked list yet, so these
            // calls make sure the name, lux and dim values are drawn anyway.
            setData();
            updateView();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; the managers, the sensor and the listeners
            // stay as they were.
            mMainService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        // Adds a newly connected Light as an unselected row, matched by name so that it is not
        // duplicated. A disconnect removes nothing; the re-sort just moves that row below the
        // connected ones.
        @Override public void onConnectionChanged(Device device, boolean isConnected) {
            if (isConnected) {
                if (device instanceof Light) {
                    boolean isAdded = false;
                    for (DeviceSelector deviceSelector : mDeviceSelectors) {
                        if (deviceSelector.mDevice.getName().equals(device.getName())) {
                            isAdded = true;
                        }
                    }
                    if (!isAdded) {
                        DeviceSelector deviceSelector = new DeviceSelector();
                        deviceSelector.mDevice = device;
                        deviceSelector.mSelected = false;
                        mDeviceSelectors.add(deviceSelector);
                    }
                }
            }
            sortDeviceSelectors();
            setData();
            updateView();
        }

        @Override
        public void onMessageGot(Device device, String topic, String message) {
            // Listens to traffic from every device, so only messages from this sensor are parsed.
            if (mSensor.getName().
                    equals(device.getName())) {
                parseDeviceMessage(topic, message);
            }
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override public void onResponse(Device device, Topic topic, String response) {
            // Ignores responses while the view is hidden, before the sensor is known, or when they
            // come from another device.
            if (mISensorDaylightPolicyView == null
                    || mISensorDaylightPolicyView.getVisibility() == false
                    || mSensor == null
                    || device == null
                    || !mSensor.getName().equals(device.getName())) {
                return;
            }
            switch (topic) {
                case GetLinkedDevices:
                    if (response == null) {
                        break;
                    }
                    // The response is turned into a list of device ids; a null list leaves the
                    // current rows unchanged.
                    List<String> linkedDevices = Utility.transformStringToList(response);
                    if (linkedDevices == null) {
                        break;
                    }
                    /*Update Selector*/
                    List<Device> devices = mDeviceManager.getDevices();
                    mOriginalDevices.clear();
                    mOriginalDevices.addAll(linkedDevices);
                    mDeviceSelectors.clear();
                    for (Device deviceDevice : devices) {
                        // Unlike prepareLinkedDevices, this path keeps only ControllerDevice
                        // lights and matches each one by its controller id instead of by its
                        // colon-free MAC address.
                        if (deviceDevice.getProduct() == Device.Product.Light && deviceDevice instanceof ControllerDevice) {
                            DeviceSelector deviceSelector = new DeviceSelector();
                            deviceSelector.mDevice = deviceDevice;
                            boolean isSelected = false;
                            for (String deviceId : linkedDevices) {
                                if (((ControllerDevice) deviceDevice).getSerializableControllerDevice() != null &&
                                        ((ControllerDevice) deviceDevice).getSerializableControllerDevice().getId().equals(deviceId)) {
                                    isSelected = true;
                                }
                            }
                            deviceSelector.mSelected = isSelected;
                            // A disconnected light is still listed only when it is linked, so the
                            // user can unlink it.
                            if (!deviceDevice.getConnected() && !deviceSelector.mSelected) {continue;}
                            mDeviceSelectors.add(deviceSelector);
                        }
                    }
                    sortDeviceSelectors();
                    setData();
                    updateView();
                    break;
                default:
            }
        }

        // Failures are ignored; the list keeps its previous contents.
        @Override public void onFailure(Device device, Topic topic, String errorMessage) {

        }

    };

    public SensorDaylightPolicyPresenter(ISensorDaylightPolicyView ISensorDaylightPolicyView
            , Context context
            , String deviceName) {
        this.mISensorDaylightPolicyView = ISensorDaylightPolicyView;
        this.mContext = context;
        this.mDeviceName = deviceName;

        mSensorDaylightPolicyData = new SensorDaylightPolicyData();

        Intent intent = new Intent(mContext, MainService.class);
        // BIND_AUTO_CREATE starts MainService if it is not already running; the binding is
        // released in onDestroy.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs only after the service is connected. It re-resolves the sensor, then marks every
     * connected member of the group saved under "group_selector" as selected, adding a row for any
     * member that is not yet listed.
     */
    @Override public void onResume() {
        if (mDeviceManager != null) {
            Device device = mDeviceManager.getDevice(mDeviceName);
            if (device instanceof Sensor) {
                mSensor = (Sensor) device;
            }else{
                // Unlike onServiceConnected, there is no return here, so the group handling below
                // still runs after the view is destroyed.
                mISensorDaylightPolicyView.destroy();
            }
            SharedPreferences preferences = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
            String groupName = preferences.getString("group_selector", null);
            if (groupName != null) {
                List<Device> devices = mDeviceManager.getGroup(groupName).getDevices();
                for (Device serializableGroupDevice : devices) {
                    if (serializableGroupDevice != null && serializableGroupDevice.getConnected()) {
                        boolean isAdded = false;
                        for (DeviceSelector deviceSelector : mDeviceSelectors) {
                            if (deviceSelector.mDevice.getName().equals(serializableGroupDevice.getName())) {
                                isAdded = true;
                                deviceSelector.mSelected = true;
                            }
                        }
                        if (!isAdded) {
                            DeviceSelector deviceSelector = new DeviceSelector();
                            deviceSelector.mDevice = serializableGroupDevice;
                            // getConnected was already checked above, so a row added here always
                            // starts selected.
                            deviceSelector.mSelected = serializableGroupDevice.getConnected();
                            mDeviceSelectors.add(deviceSelector);
                        }
                    }
                }
                sortDeviceSelectors();
                setData();
                updateView();
            }
        }
    }

    @Override public void onPause() {

    }

    @Override public void onDestroy() {
        // The timers are cleared first so that no onTimeUp callback redraws the view after
        // teardown.
        for (DeviceSelector deviceSelector : mDeviceSelectors) {
            deviceSelector.mLocateController.setTimer(null);
        }
        // Null when setup stopped early or the service never connected; listener removal is then
        // skipped.
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override public void setAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        // With no adapter set, updateView still updates the status but skips the list.
        if (iGenericAdapterView == null || listView == null) {return;}
        mGenericAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mGenericAdapter);
    }

    @Override public void setAction(Action action) {
        switch (action.mActionType) {
            case DaylightDim:
                // DaylightDim sends the level to the sensor straight away and records it locally;
                // SaveDaylightDim is the separate step that persists it with
                // setDaylightPolicySync.
                int daylightDim = action.mDaylightDim;
                mSensor.daylightDim(daylightDim);
                mSensorDaylightPolicyData.mDaylightDim = action.mDaylightDim;
                if (mISensorDaylightPolicyView != null) {
                    mISensorDaylightPolicyView.updateStatus();
                }
                break;

            case SaveDaylightDim:
                mSensor.setDaylightPolicySync();
                break;

            case GetLux:
                if (mMainService != null
                        && mMainService.getWorkerThreadHandler() != null) {
                    // Status is requested 500 ms later on the service's worker thread; the new lux
                    // reaches the view through the "status" target in parseDeviceMessage.
                    mMainService.getWorkerThreadHandler().postDelayed(new Runnable() {
                        @Override public void run() {
                            mSensor.getStatus();
                        }
                    }, 500);
                }
                break;

            case SaveConfig:
                mSensor.saveConfig();
                break;

            case Locate:
                // Toggles locating on the row's device, then hands this presenter to the row's
                // timer so that onTimeUp redraws the row when it expires.
                if (action.deviceSelector.mLocateController.getIsLocating()) {
                    action.deviceSelector.mDevice.stopLocate();
                }else{
                    action.deviceSelector.mDevice.locate();
                }
                action.deviceSelector.mLocateController.setTimer(SensorDaylightPolicyPresenter.this);
                updateView();
                break;

            case UpdateDevices:
                // Collects the selected devices and passes them to updateDevices together with the
                // original ids and the group id. When that returns true, the sensor config and
                // every Light's config are saved.
                List<Device> updatedList = new ArrayList<>();
                for (DeviceSelector deviceSelector : mDeviceSelectors) {
                    if (deviceSelector.mSelected) {
                        updatedList.add(deviceSelector.mDevice);
                    }
                }
                if (mSensor.updateDevices(updatedList, mOriginalDevices, mGroupId, mDeviceManager)) {
                    mSensor.saveConfig();
                    List<Device> devices = mDeviceManager.getDevices();
                    for (Device device : devices) {
                        if (device instanceof Light) {
                            ((Light)device).saveConfig();
                        }
                    }
                }

                break;

            case SelectDevice:
                // The row has already flipped its own mSelected, so only the counts and the view
                // need refreshing.
                setData();
                updateView();
                break;

            case SelectAll:
                // Inverts the current all-selected state for connected rows only. Example: with 3
                // connected rows and 2 selected, mAllSelected is false, so all 3 become selected;
                // pressing again clears all 3. Disconnected rows keep their state.
                for (DeviceSelector deviceSelector : mDeviceSelectors) {
                    if (deviceSelector.mDevice != null && deviceSelector.mDevice.getConnected()) {
                        deviceSelector.mSelected = !mSensorDaylightPolicyData.mAllSelected;
                    }
                }
                setData();
                updateView();
                break;

            case ChangeGroupDone:
                mSensor.setGroupChanged(false);
                break;

            default:
        }
    }

    @Override public SensorDaylightPolicyData getData() {
        return mSensorDaylightPolicyData;
    }

    @Override public void refresh() {
        updateView();
    }

    /**
     * Reports whether the selection differs from the sensor's linked list. Sizes that differ mean
     * changed; otherwise every linked id must equal some selected device's MAC with the colons
     * removed. Example: 2 selected against 3 linked gives true at once.
     */
    @Override public boolean isUpdatingDevices() {
        List<Device> updatedList = new ArrayList<>();
        for (DeviceSelector deviceSelector : mDeviceSelectors) {
            if (deviceSelector.mSelected) {
                updatedList.add(deviceSelector.mDevice);
            }
        }

        List<String> deviceList = mSensor.getLinkedDeviceList();
        boolean changed;
        if (updatedList.size() != deviceList.size()) {
            changed = true;
        } else {
            changed = false;
            for (String deviceId : deviceList) {
                boolean exsit = false;
                for (Device deviceDevice : updatedList) {
                    if (deviceId.equals(deviceDevice.getMacAddress().replaceAll(":", ""))) {
                        exsit = true;
                        break;
                    }
                }
                if (!exsit) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override public void onTimeUp() {
        updateView();
    }

    /**
     * The message itself is parsed only for its target; the values are read back from the sensor,
     * which has already absorbed the message. Nothing happens while the view is hidden.
     */
    private void parseDeviceMessage(String topic, String response) {
        if (mISensorDaylightPolicyView == null
                || mISensorDaylightPolicyView.getVisibility() == false) {
            return;
        }
        switch (topic) {
            case "v2/rsp/get/device":
                String target = ConnectionMessageParser.getString(response, "target");
                switch (target) {
                    case "status":
                        mSensorDaylightPolicyData.mLux = mSensor.getLux();
                        if (mISensorDaylightPolicyView != null) {
                            mISensorDaylightPolicyView.updateStatus();
                        }
                        break;

                    // Linked devices arriving here rebuild the rows through prepareLinkedDevices,
                    // the MAC-matching path.
                    case "linked_devices":
                        /*Renew Linked Devices List*/
                        prepareLinkedDevices();
                        break;

                    default:

                }
                break;

            case "v2/rsp/get/uleds":
                target = ConnectionMessageParser.getString(response, "target");
                switch (target) {
                    case "daylight_policy":
                        mSensorDaylightPolicyData.mDaylightDim = mSensor.getDaylightDim();
                        if (mISensorDaylightPolicyView != null) {
                            mISensorDaylightPolicyView.updateStatus();
                        }
                        break;
                }
            default:

        }
    }

    private void sortDeviceSelectors() {
        // Connected rows come before disconnected ones, and each group is ordered by showing name.
        // Example: connected "B", disconnected "A" and connected "C" sort as B, C, A.
        Collections.sort(mDeviceSelectors, new Comparator<DeviceSelector>() {
            @Override public int compare(DeviceSelector deviceSelector1, DeviceSelector deviceSelector2) {
                if (deviceSelector1.mDevice.getConnected() != deviceSelector2.mDevice.getConnected()) {
                    return deviceSelector1.mDevice.getConnected() ?
                            -1 : 1;
                }
                return (deviceSelector1.mDevice.getShowingName().compareTo(deviceSelector2.mDevice.getShowingName()));
            }
        });
    }

    private void setData() {
        // mAllSelected is true when no connected row is unselected, so an empty list, or one with
        // only disconnected rows, counts as all selected. mNumber counts every selected row,
        // disconnected ones included.
        boolean allSelected = true;
        int number = 0;
        for (DeviceSelector deviceSelector : mDeviceSelectors) {
            if (deviceSelector.mDevice.getConnected() && !deviceSelector.mSelected) {
                allSelected = false;
            }
            if (deviceSelector.mSelected) {
                number ++;
            }
        }
        mSensorDaylightPolicyData.mAllSelected = allSelected;
        mSensorDaylightPolicyData.mNumber = number;
    }

    /**
     * The view must be refreshed after every change to mDeviceSelectors, because the adapter gets
     * the list only through notifyDataSetChanged.
     */
    private void updateView() {
        if (mISensorDaylightPolicyView != null) {
            mISensorDaylightPolicyView.updateStatus();
        }
        if (mGenericAdapter != null) {
            mGenericAdapter.notifyDataSetChanged(mDeviceSelectors);
        }
    }

    /**
     * Rebuilds the rows from the sensor's linked-device list. mGroupId is refreshed even when that
     * list is null, but in that case the rows and mOriginalDevices keep their previous contents.
     */
    private void prepareLinkedDevices() {
        mGroupId = mSensor.getGroupId();
        List<String> linkedDevices = mSensor.getLinkedDeviceList();
        if (linkedDevices == null) {
            return;
        }

        List<Device> devices = mDeviceManager.getDevices();
        mOriginalDevices.clear();
        for (String deviceId : linkedDevices) {
            mOriginalDevices.add(deviceId);
        }
        mDeviceSelectors.clear();
        for (Device deviceDevice : devices) {
            if (deviceDevice.getProduct() == Device.Product.Light) {
                DeviceSelector deviceSelector = new DeviceSelector();
                deviceSelector.mDevice = deviceDevice;
                boolean isSelected = false;
                for (String deviceId : linkedDevices) {
                    // Linked ids are compared with the MAC address stripped of its colons, the
                    // same form that isUpdatingDevices uses.
                    if (deviceDevice.getMacAddress().replaceAll(":", "").equals(deviceId)) {
                        isSelected = true;
                    }
                }
                deviceSelector.mSelected = isSelected;
                // Drops lights that are both disconnected and unlinked, matching the filter used
                // in the GetLinkedDevices response.
                if (!deviceDevice.getConnected() && !deviceSelector.mSelected) {continue;}
                mDeviceSelectors.add(deviceSelector);
            }
        }
        sortDeviceSelectors();
        setData();
        updateView();
    }
}
