/*
 * Drives a dimmer's quick-setup screen. It binds to MainService, and on connection it looks up the
 * dimmer by name, builds one selector per device group sorted by showing name and pre-marked from
 * the dimmer's stored quick-setup groups, then publishes summary data and refreshes the view.
 * Messages about this dimmer record its current linked clients and group id. The UpdateGroups
 * action later passes these to the dimmer together with the devices of the selected groups. The
 * device, managers and selectors are filled only inside onServiceConnected.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListView;

import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.interfaces.IDimmerQuickSetupPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IDimmerQuickSetupView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DimmerQuickSetupPresenter implements IDimmerQuickSetupPresenter, LocateController.ITimerRegistration {

    private static final String TAG = DimmerQuickSetupPresenter.class.getSimpleName();

    private Context mContext;
    private MainService mService;
    private ServiceConnection mServiceConnection;

    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;

    /**
     * One entry per DeviceGroup, sorted by showing name; setData and UpdateGroups read the
     * selection flags, and updateView hands the whole list to the adapter.
     */
    private List<GroupSelector> mGroupsSelectors = new ArrayList<>();

    private IDimmerQuickSetupView mIDimmerQuickSetupView;
    private String mDeviceName;

    private Dimmer mDevice;

    /**
     * Client names from the latest linked_devices response; each such response replaces the list
     * entirely rather than appending to it.
     */
    private List<String> mOriginalDevices = new ArrayList<>();
    /**
     * Group id taken from the same linked_devices response and passed unchanged to updateDevices.
     */
    private String mGroupId;

    private GenericAdapter mGenericAdapter;

    /**
     * Messages are handled only while the view is visible and only when the sender's name matches
     * the dimmer being set up; all other messages are dropped.
     */
    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener(){

        @Override
        public void onMessageGot(Device device, String messageType, String message) {
            if(mIDimmerQuickSetupView != null && mIDimmerQuickSetupView.getVisibility()) {
                if(mDevice == null || device == null
                        || !mDevice.getName().equals(device.getName())) {
                    return;
                }

                parseDeviceMessage(device, messageType, message);
            }
        }

        @Override
        public void onConnectionChanged(Device device, boolean connected) {
        }
    };

    /**
     * Only the linked_devices target of a v2/rsp/get/device message is used; its clients map keys
     * become mOriginalDevices and the map values are ignored.
     */
    private void parseDeviceMessage(Device device, String messageType, String message) {
        switch (messageType) {
            case "v2/rsp/get/device":
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "linked_devices":
                        mGroupId = ConnectionMessageParser.getString(message, "group_id");
                        Map<String, String> clients = ConnectionMessageParser.getMap(ConnectionMessageParser.getString(message, "clients"));

                        Set<String> keySet = clients.keySet();
                        mDeviceManager.getDevices();

                        mOriginalDevices.clear();
                        for(String client : keySet) {
                            mOriginalDevices.add(client);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts distinct device names across the selected groups. For example, with group A holding x
     * and y and group B holding y and z, both selected, mNumber is 3. mAllSelected is false as
     * soon as one group is unselected, so with no groups at all it stays true with a count of 0.
     */
    private void setData() {
        Map<String, Integer> maps = new HashMap<>();
        boolean allSelected = true;
        for(GroupSelector groupSelector : mGroupsSelectors) {
            if(!groupSelector.mSelected) {
                allSelected = false;
            } else {
                for(Device device : groupSelector.mDeviceGroup.getDevices()) {
                    if(!maps.containsKey(device.getName())) {
                        maps.put(device.getName(), 1);
                    }
                }
            }
        }
        mDimmerQuickSetupData.mName = mDevice.getShowingName();
        mDimmerQuickSetupData.mNumber = maps.size();
        mDimmerQuickSetupData.mAllSelected = allSelected;
    }

    /**
     * Binding is asynchronous, so the dimmer, managers and selector list stay empty until
     * onServiceConnected runs.
     */
    public DimmerQuickSetupPresenter(IDimmerQuickSetupView iDimmerQuickSetupView, Context context, String deviceName) {
        mIDimmerQuickSetupView = iDimmerQuickSetupView;
        mContext = context;
        mDeviceName = deviceName;

        mDimmerQuickSetupData = new DimmerQuickSetupData();

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = ((MainService.MainBinder) service).getService();
                mConnectionManager = mService.getConnectionManager();
                mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);

                mDeviceManager = mService.getDeviceManager();
                // The stored device for this name is cast to Dimmer, so the name must refer to a
                // dimmer.
                mDevice = (Dimmer)mDeviceManager.getDevice(mDeviceName);
                mDevice.getLinkedDevices();

                List<IGroup> groups = mDeviceManager.getGroups();
                List<DeviceGroup> quickSetupGroups = mDevice.getQuickSetupGroups();
                // Non-DeviceGroup groups are skipped; a group starts selected when its name
                // matches one of the dimmer's saved quick-setup groups.
                for(IGroup group : groups) {
                    if(group instanceof DeviceGroup) {
                        boolean selected = false;
                        if(quickSetupGroups != null) {
                            //See if it is selected before.
                            for(DeviceGroup quickSetupGroup : quickSetupGroups) {
                                if(group.getName().equals(quickSetupGroup.getName())) {
                                    selected = true;
                                    break;
                                }
                            }
                        }
                        mGroupsSelectors.add(new GroupSelector((DeviceGroup)group, selected));
                    }
                }
                // String.compareTo orders by character code, so the sort is case-sensitive.
                Collections.sort(mGroupsSelectors, new Comparator<GroupSelector>() {
                    @Override
                    public int compare(GroupSelector o1, GroupSelector o2) {
                        return o1.mDeviceGroup.getShowingName().compareTo(o2.mDeviceGroup.getShowingName());
                    }
                });

                // setData must run before updateView so the view reads up-to-date name, count and
                // all-selected state.
                setData();
                updateView();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared; the managers and dimmer fetched from it
                // are kept.
                mService = null;
            }
        };

        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // The connection manager is null when the service never connected, so there is no listener
        // to remove.
        if(mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
        }

        mContext.unbindService(mServiceConnection);
    }

    /**
     * The adapter is created only when both arguments are non-null; until then updateView skips
     * the list refresh.
     */
    @Override
    public void setAdapter(IGenericAdapterView view, ListView parent) {
        if(view != null && parent != null) {
            mGenericAdapter = new GenericAdapter(view);
            parent.setAdapter(mGenericAdapter);
        }
    }

    private DimmerQuickSetupData mDimmerQuickSetupData;
    @Override
    public DimmerQuickSetupData getData() {
        return mDimmerQuickSetupData;
    }

    @Override
    public void setAction(Action action) {
        switch (action.actionType) {
            case UpdateName:
                // The rename is applied only when the current showing name is non-null and
                // differs, so repeating the same name does not trigger updateDevice.
                if(mDevice != null && mDeviceManager != null) {
                    if(mDevice.getShowingName() != null && !mDevice.getShowingName().equals(action.name)) {
                        mDevice.setShowingName(action.name);
                        mDimmerQuickSetupData.mName = action.name;
                        mDeviceManager.updateDevice(mDevice);
                    }
                } else {
                    Log.e(TAG, "setAction(), UpdateName action, invalid parameter");
                }
                break;
            case UpdateGroups:
                // Devices are deduplicated by name, keeping the first one met in selector order. A
                // device in two selected groups is therefore passed only once.
                Map<String, Device> selectedDeviceMap = new HashMap<String, Device>();
                List<DeviceGroup> selectedDeviceGroups = new ArrayList<DeviceGroup>();
                for(GroupSelector groupSelector : mGroupsSelectors){
                    if(groupSelector.mSelected) {
                        List<Device> devices = groupSelector.mDeviceGroup.getDevices();
                        for(Device device : devices) {
                            if(!selectedDeviceMap.containsKey(device.getName())) {
                                selectedDeviceMap.put(device.getName(), device);
                            }
                        }
                        selectedDeviceGroups.add(groupSelector.mDeviceGroup);
                    }
                }
                List<Device> selectedDevices = new ArrayList<Device>();
                for(Map.Entry<String, Device> entry : selectedDeviceMap.entrySet()) {
                    selectedDevices.add(entry.getValue());
                }
                // The dimmer and then every Light in the manager have their config saved only when
                // updateDevices reports a change.
                boolean updated = mDevice.updateDevices(selectedDevices, mOriginalDevices, mGroupId, mDeviceManager);
                if(updated) {
                    mDevice.saveConfig();
                    List<Device> lightList = mDeviceManager.getDevices();
                    for(Device light : lightList) {
                        if(light instanceof Light) {
                            ((Light) light).saveConfig();
                        }
                    }
                }
                // The selected groups are stored whether or not anything changed, so the next
                // setup screen pre-selects them.
                mDevice.setQuickSetupGroups(selectedDeviceGroups);
                break;
            case SelectGroup:
                // This case only recomputes the summary and refreshes the view; it does not change
                // any selection flag.
                setData();
                updateView();
                break;
            case SelectAll:
                // This works as a toggle. If every group was selected, all are cleared; otherwise
                // all are selected. For example, with 2 of 3 selected, mAllSelected is false, so
                // all 3 become selected.
                for(GroupSelector groupSelector : mGroupsSelectors) {
                    groupSelector.mSelected = !mDimmerQuickSetupData.mAllSelected;
                }
                setData();
                updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeUp() {
        updateView();
    }

    /**
     * Each target is updated only if present, because the view and the adapter may be absent
     * independently.
     */
    private void updateView() {
        if(mIDimmerQuickSetupView != null) {
            mIDimmerQuickSetupView.updateStatus();
        }
        if(mGenericAdapter != null) {
            mGenericAdapter.notifyDataSetChanged(mGroupsSelectors);
        }
    }
}
