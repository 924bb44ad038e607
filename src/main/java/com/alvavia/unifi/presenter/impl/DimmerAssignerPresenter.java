/*
 * Backs a screen that chooses which lights a dimmer or sensor device is linked to. The constructor
 * binds to MainService, and once it connects the presenter takes the connection and device
 * managers, registers two listeners and calls getLinkedDevices on the device when it is a Dimmer
 * or Sensor. Linked-device replies come either as a GetLinkedDevices response (matched by
 * controller config id) or as a raw "v2/rsp/get/device" message (matched by MAC). Both merge
 * lights into mDeviceSelectors, record the linked ids in mOriginalDevices, then sort, recompute
 * the summary and refresh the view. setAction applies user actions, and onDestroy must run to
 * detach timers and listeners and unbind the service.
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
import com.alvavia.unifi.presenter.interfaces.IDimmerAssignerPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IDimmerAssignerView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Implementing ITimerRegistration lets each selector's LocateController be handed this presenter,
 * so onTimeUp can refresh the view.
 */
public class DimmerAssignerPresenter implements IDimmerAssignerPresenter, LocateController.ITimerRegistration {
    private static final String TAG = "DimmerAssignerPresenter";

    private IDimmerAssignerView mIDimmerAssignerView = null;

    private DimmerAssignerData mDimmerAssignerData;
    /**
     * One entry per light, looked up by device name. This class only adds entries and changes
     * their selection flags; it never removes one.
     */
    private List<DeviceSelector> mDeviceSelectors = new ArrayList<>();
    /**
     * Ids linked to the device as of the latest linked-devices reply; each reply clears and
     * refills it, and it is passed with the current selection to updateDevices.
     */
    private List<String> mOriginalDevices = new ArrayList<>();

    private MainService mService;
    private Context mContext;
    private ConnectionManager mConnectionManager;
    private DeviceManager mDeviceManager;
    private GenericAdapter mGenericAdapter;

    private Device mDevice;
    private String mDeviceName;
    /**
     * Set only by a raw linked_devices message; until one arrives it stays null and is passed as
     * null to updateDevices.
     */
    private String mGroupId;

    public DimmerAssignerPresenter(IDimmerAssignerView iDimmerAssignerView, Context context,
            String deviceName) {
        mIDimmerAssignerView = iDimmerAssignerView;
        mContext = context;
        mDeviceName = deviceName;
        mDimmerAssignerData = new DimmerAssignerData();
        // Binding completes asynchronously, so mService, the managers and mDevice stay null until
        // onServiceConnected runs; the null checks elsewhere depend on this.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override public void onResume() {
        // Does nothing until the service has connected; it then reloads mDevice by name so later
        // reads see the manager's current copy.
        if (mDeviceManager != null) {
            mDevice = mDeviceManager.getDevice(mDevice.getName());
            SharedPreferences sharedPreferences =
                    mContext.getSharedPreferences("ConfigurationSharedPreferences", 0);
            // Nothing is merged or refreshed unless a group id has been stored under
            // "group_selector".
            String groupId = sharedPreferences.getString("group_selector", null);
            if (groupId != null) {
                for (Device device : mDeviceManager.getGroup(groupId).getDevices()) {
                    if (device != null && device.getConnected()) {
                        boolean isInList = false;
                        // There is no break, so every selector with a matching name is marked
                        // selected.
                        for (DeviceSelector deviceSelector : mDeviceSelectors) {
                            if (deviceSelector.mDevice.getName().equals(device.getName())) {
                                deviceSelector.mSelected = true;
                                isInList = true;
                            }
                        }
                        if (!isInList) {
                            DeviceSelector deviceSelector = new DeviceSelector();
                            deviceSelector.mDevice = device;
                            // The guard above means getConnected is true here, so newly added
                            // group members start selected.
                            deviceSelector.mSelected = device.getConnected();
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

    @Override public void onDestroy() {
        for (DeviceSelector deviceSelector : mDeviceSelectors) {
            // Undoes the setTimer(this) registration made by a Locate action, for every selector.
            deviceSelector.mLocateController.setTimer(null);
        }
        // Listeners were registered only in onServiceConnected, so there is nothing to remove if
        // the service never connected.
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }

        mContext.unbindService(mServiceConnection);
    }

    @Override public void onPause() {}

    @Override public void setAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        // A null argument leaves any earlier adapter in place; without an adapter, updateView
        // refreshes only the status.
        if (iGenericAdapterView == null || listView == null) {
            return;
        }
        mGenericAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mGenericAdapter);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Assumes the binder returned by MainService is its MainBinder.
            mService = ((MainService.MainBinder) iBinder).getService();
            mConnectionManager = mService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            mDeviceManager = mService.getDeviceManager();
            mDevice = mDeviceManager.getDevice(mDeviceName);
            if (mDevice instanceof Dimmer) {
                ((Dimmer) mDevice).getLinkedDevices();
            }
            if (mDevice instanceof Sensor) {
                ((Sensor) mDevice).getLinkedDevices();
            }
            setData();
            updateView();
        }

        // Only mService is cleared; the managers, mDevice and the registered listeners are kept.
        @Override public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override public void onConnectionChanged(Device device, boolean connected) {
            // Only a newly connected Light not already listed is appended, and it starts
            // unselected. Any other event still re-sorts the list, so a device that drops offline
            // moves below the online ones.
            if (connected && device instanceof Light) {
                boolean isInList = false;
                for (DeviceSelector deviceSelector : mDeviceSelectors) {
                    if (deviceSelector.mDevice.getName().equals(device.getName())) {
                        isInList = true;
                    }
                }
                if (!isInList) {
                    DeviceSelector deviceSelector = new DeviceSelector();
                    deviceSelector.mDevice = device;
                    deviceSelector.mSelected = false;
                    mDeviceSelectors.add(deviceSelector);
                }
            }
            sortDeviceSelectors();
            setData();
            updateView();
        }

        @Override
        public void onMessageGot(Device device, String msgTopic, String msgData) {
            // Ignores messages while the view is hidden or when they come from a device other than
            // the one being edited, compared by name.
            if (mIDimmerAssignerView == null || !mIDimmerAssignerView.getVisibility() || mDevice ==
                    null || device == null || !mDevice.getName().equals(device.getName())) {
                return;
            }
            parseDeviceMessage(device, msgTopic, msgData);
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String data) {
            if (mIDimmerAssignerView == null || !mIDimmerAssignerView.getVisibility() ||
                    mDevice == null || device == null || !mDevice.getName().equals(device.getName
                    ())) {
                return;
            }
            // Only SetName and GetLinkedDevices are handled; any other topic is ignored.
            switch (topic) {
            case SetName:
                mDimmerAssignerData.mName = data;
                if (mIDimmerAssignerView != null) {
                    mIDimmerAssignerView.updateStatus();
                }
                break;
            case GetLinkedDevices:
                if (data == null) {
                    break;
                }
                // A null or unparsable payload leaves mOriginalDevices and the list unchanged.
                List<String> originalIds = Utility.transformStringToList(data);
                if (originalIds == null) {
                    break;
                }
                List<Device> devices = mDeviceManager.getDevices();
                mOriginalDevices.clear();
                mOriginalDevices.addAll(originalIds);

                for (Device d : devices) {
                    // Only Light products that are ControllerDevice instances are considered. A
                    // light is preselected when its controller config id equals one of the reply's
                    // ids; for example, reply ids ["a","b"] select a light whose config id is "b".
                    if (d.getProduct() == Device.Product.Light && d instanceof ControllerDevice) {
                        DeviceSelector deviceSelector = new DeviceSelector();
                        deviceSelector.mDevice = d;
                        boolean selected = false;
                        for (String originalId : originalIds) {
                            if (((ControllerDevice) d).getSerializableControllerDevice() != null &&
                                    ((ControllerDevice) d).getSerializableControllerDevice()
                                    .getId().equals(originalId)) {
                                selected = true;
                            }
                        }
                        deviceSelector.mSelected = selected;
                        DeviceSelector existing = findDeviceSelector(d);
                        if (existing != null) {
                            // A reply can only turn an existing entry on: a checked entry stays
                            // checked, and an unchecked one becomes checked only if it is linked.
                            existing.mSelected = existing.mSelected || selected;
                            continue;
                        }
                        // Skip devices that are offline, have no config or are adopted by
                        // another controller, unless they were originally selected
                        if ((!d.getConnected() ||
                                ((ControllerDevice) d).getSerializableControllerDevice() == null ||
                                "ADOPTED_BY_ANOTHER".equals(
                                    ((ControllerDevice) d).getSerializableControllerDevice().getState())) &&
                                !deviceSelector.mSelected) {
                            continue;
                        }
                        mDeviceSelectors.add(deviceSelector);
                        deviceSelector.mSelected = deviceSelector.mSelected;
                    }
                }
                sortDeviceSelectors();
                setData();
                updateView();
                break;
            }
        }

        @Override
        public void onFailure(Device d, Topic topic, String message) {

        }

    };

    @Override public DimmerAssignerData getData() {
        return mDimmerAssignerData;
    }

    @Override public void setAction(Action action) {
        switch (action.actionType) {
        case UpdateName:
            if (mDevice == null || mDeviceManager == null) {
                Log.e(TAG, "setAction(), UpdateName action, invalid parameter");
                return;
            }
            // Renames only when the device already has a showing name and the new one differs; the
            // device manager then receives the updated device.
            if (mDevice.getShowingName() != null &&
                    !mDevice.getShowingName().equals(action.name)) {
                mDevice.setShowingName(action.name);
                mDimmerAssignerData.mName = action.name;
                mDeviceManager.updateDevice(mDevice);
            }
            break;
            case Locate:
                // Toggles locating on the chosen light, then registers this presenter with its
                // controller so onTimeUp can refresh the view.
                if (action.deviceSelector.mLocateController.getIsLocating()) {
                    action.deviceSelector.mDevice.stopLocate();
                } else {
                    action.deviceSelector.mDevice.locate();
                }
                action.deviceSelector.mLocateController.setTimer(this);
                updateView();
            break;
            case SelectAll:
                // Inverts mAllSelected as computed by the last setData, and applies the result
                // only to connected entries. With three online entries of which two are checked,
                // mAllSelected is false, so all three become checked; offline entries keep their
                // flags.
                for (DeviceSelector deviceSelector : mDeviceSelectors) {
                    if (deviceSelector.mDevice != null && deviceSelector.mDevice.getConnected()) {
                        deviceSelector.mSelected = !mDimmerAssignerData.mAllSelected;
                    }
                    deviceSelector.mSelected = deviceSelector.mSelected;
                }
                setData();
                updateView();
                break;
            case SelectDevice:
                // Changes no flags here; it only recounts and refreshes, so the selector's
                // mSelected must already be updated by the caller.
                setData();
                updateView();
                break;
            case UpdateDevices:
                List<Device> selectedDeviceList = new ArrayList<>();
                // Offline entries that are still checked are included in the submitted list.
                for (DeviceSelector ds : mDeviceSelectors) {
                    if (ds.mSelected) {
                        selectedDeviceList.add(ds.mDevice);
                    }
                }
                boolean dataChanged = false;
                // When the device is neither a Dimmer nor a Sensor, dataChanged stays false and
                // nothing is saved.
                if (mDevice instanceof Dimmer) {
                    dataChanged = ((Dimmer) mDevice).updateDevices(selectedDeviceList,
                            mOriginalDevices, mGroupId, mDeviceManager);
                }
                if (mDevice instanceof Sensor) {
                    dataChanged = ((Sensor) mDevice).updateDevices(selectedDeviceList,
                            mOriginalDevices, mGroupId, mDeviceManager);
                }
                // On a change, the edited device and every Light known to the device manager save
                // their config.
                if (dataChanged){
                    mDevice.saveConfig();
                    for (Device d : mDeviceManager.getDevices()) {
                        if (d instanceof Light) {
                            ((Light) d).saveConfig();
                        }
                    }
                }
                break;
        default:
            break;
        }
    }

    @Override public void onTimeUp() {
        updateView();
    }

    private void parseDeviceMessage(Device device, String msgTopic, String msgData) {
        // Handles only "v2/rsp/get/device" replies whose target is "linked_devices"; the keys of
        // the "clients" map are the linked ids.
        switch (msgTopic) {
        case "v2/rsp/get/device":
            String target = ConnectionMessageParser.getString(msgData, "target");
            switch (target) {
            case "linked_devices":
                mGroupId = ConnectionMessageParser.getString(msgData, "group_id");
                String clients = ConnectionMessageParser.getString(msgData, "clients");

                Set<String> originalIds = ConnectionMessageParser.getMap(clients).keySet();
                List<Device> devices = mDeviceManager.getDevices();
                mOriginalDevices.clear();
                for (String originalId: originalIds) {
                    mOriginalDevices.add(originalId);
                }
                for (Device d : devices) {
                    if (d.getProduct() == Device.Product.Light) {
                        DeviceSelector deviceSelector = new DeviceSelector();
                        deviceSelector.mDevice = d;
                        boolean selected = false;
                        for (String originalId : originalIds) {
                            // Ids are compared with the MAC stripped of colons, case-sensitively:
                            // "AA:BB:CC" matches "AABBCC" but not "aabbcc".
                            if (d.getMacAddress().replaceAll(":", "").equals(originalId)) {
                                selected = true;
                            }
                        }
                        deviceSelector.mSelected = selected;
                        DeviceSelector existing = findDeviceSelector(d);
                        if (existing != null) {
                            existing.mSelected = existing.mSelected || selected;
                            continue;
                        }
                        // Unlike the GetLinkedDevices path, this skips only lights that are both
                        // offline and not linked.
                        if (d.getConnected() || deviceSelector.mSelected) {
                            mDeviceSelectors.add(deviceSelector);
                            deviceSelector.mSelected = deviceSelector.mSelected;
                        }
                    }
                }
                sortDeviceSelectors();
                setData();
                updateView();
                break;
            }
        }

    }

    /**
     * Returns the first selector whose device has the same name, or null if there is none.
     */
    private DeviceSelector findDeviceSelector(Device device) {
        for (DeviceSelector deviceSelector : mDeviceSelectors) {
            if (deviceSelector.mDevice.getName().equals(device.getName())) {
                return deviceSelector;
            }
        }
        return null;
    }

    private void sortDeviceSelectors() {
        // Connected devices sort first, then by showing name using case-sensitive
        // String.compareTo; an online "Zeta" therefore comes before an offline "Alpha".
        Collections.sort(mDeviceSelectors, new Comparator<DeviceSelector>() {
            @Override
            public int compare(DeviceSelector d1, DeviceSelector d2) {
                if (d1.mDevice.getConnected() != d2.mDevice.getConnected()) {
                    return d1.mDevice.getConnected() ? -1 : 1;
                }
                return d1.mDevice.getShowingName().compareTo(d2.mDevice.getShowingName());
            }
        });

    }
    private void setData() {
        // mAllSelected is true when every connected entry is selected, so it is also true for an
        // empty list or one where every device is offline. mNumber counts all selected entries,
        // offline ones included. For example, online checked, online unchecked and offline checked
        // give mNumber 2 and mAllSelected false.
        boolean allSelected = true;
        int nDevice = 0;
        for (DeviceSelector deviceSelector : mDeviceSelectors) {
            if (deviceSelector.mDevice.getConnected()) {
                if (!deviceSelector.mSelected) {
                    allSelected = false;
                }
            }
            if (deviceSelector.mSelected) {
                nDevice++;
            }
        }
        // mDevice must be set by this point; the name shown is always refreshed from the device,
        // overwriting any value set by a SetName reply.
        mDimmerAssignerData.mName = mDevice.getShowingName();
        mDimmerAssignerData.mNumber = nDevice;
        mDimmerAssignerData.mAllSelected = allSelected;
        mDimmerAssignerData.mProduct = mDevice.getProduct();
    }

    private void updateView() {
        if (mIDimmerAssignerView != null) {
            mIDimmerAssignerView.updateStatus();
        }
        if (mGenericAdapter != null) {
            // Hands the live list to the adapter, so the adapter sees the same selector objects
            // the presenter changes.
            mGenericAdapter.notifyDataSetChanged(mDeviceSelectors);
        }
    }

}
