/*
 * Runs the screen that creates a new device group or edits an existing one, working through a list
 * of `DeviceSelector` rows. Each row pairs a device with a selected flag and a locate controller.
 * The constructor binds to `MainService`, and the device manager and connection manager only exist
 * after `onServiceConnected`. That callback resolves the group, builds and sorts the rows, then
 * derives the count, the all-selected flag and the display name for the view. `onResume` applies
 * requests that other screens leave in shared preferences (a group to import, or a QR scan result)
 * and merges them into the selection. User actions arrive through `setAction`, and two connection
 * listeners keep the rows in step with devices that connect and with group updates the devices
 * confirm. `onDestroy` undoes the timers, the listeners and the binding.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.ListView;

import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.interfaces.IGroupEditorPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IGroupEditorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements `ITimerRegistration` so each row's `LocateController` can call back `onTimeUp` once
 * it is handed this presenter in the `Locate` action.
 */
public class GroupEditorPresenter implements IGroupEditorPresenter, LocateController.ITimerRegistration
{

    private static final String TAG = "GroupEditorPresenter";

    private IGroupEditorView mIGroupEditorView;
    private IGroupEditorPresenter.GroupEditorData mGroupEditorData;
    private Context mContext;
    private MainService mMainService;
    private DeviceManager mDeviceManager;
    private GenericAdapter mGenericAdapter;
    /**
     * Rows shown by the adapter. The same list object is passed to `notifyDataSetChanged`, and
     * several callbacks mutate it in place.
     */
    private List<DeviceSelector> mDeviceSelectors;
    private ConnectionManager mConnectionManager;
    /**
     * Group id, compared against `getName()` and not the showing name. Null from the caller means
     * a new group, and `onServiceConnected` then replaces it with a fresh id.
     */
    private String mGroupName;
    /**
     * Stays null while a new group is being built, and is set by the first `Save`.
     */
    private DeviceGroup mDeviceGroup;

    public GroupEditorPresenter(IGroupEditorView iGroupEditorView, Context context, String groupName)
    {
        mDeviceSelectors = new ArrayList<>();
        mIGroupEditorView = iGroupEditorView;
        mContext = context;
        mGroupName = groupName;
        mGroupEditorData = new IGroupEditorPresenter.GroupEditorData();

        // Bind to service to initial
        Intent intent = new Intent(mContext, MainService.class);
        // Binding is asynchronous, so the manager fields stay null until `onServiceConnected`
        // runs, and calls made before then see no data.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume()
    {
        // `onResume` can run before the service connects, in which case there is nothing to update
        // yet.
        if (mDeviceManager != null) 
        {
            if (mDeviceGroup != null) 
            {
                // Re-fetches the group by id, so later steps work on whatever object the device
                // manager currently holds for it.
                mDeviceGroup = mDeviceManager.getGroup(mDeviceGroup.getName());
            }

            // Check if other view call to update selection via shared preference
            SharedPreferences prefs = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
            // `group_selector` holds the id of a group picked on the selector screen (written by
            // `GroupSelectorPresenter`'s `ImportGroup`), and `qr_code_scanner` flags a finished
            // scan.
            String groupName = prefs.getString("group_selector", null);
            boolean scanQrCode = prefs.getBoolean("qr_code_scanner", false);
            // Import merges rather than replaces: devices of the chosen group are added to, or
            // marked in, the existing selection, and rows already selected stay selected. Only
            // connected devices of the imported group are considered.
            if (groupName != null) 
            {
                // Group selector is updated 
                List<Device> devices = mDeviceManager.getGroup(groupName).getDevices();
                for (Device d : devices) 
                {
                    if (d != null && d.getConnected() == true) 
                    {
                        boolean hasExisted = false;
                        for (DeviceSelector ds : mDeviceSelectors) 
                        {
                            // Matches rows by device name and does not stop at the first hit, so
                            // every row with that name is marked.
                            if (ds.mDevice.getName().equals(d.getName())) 
                            {
                                ds.mSelected = true;
                                hasExisted = true;
                            }
                        }
                        if (!hasExisted) 
                        {
                            DeviceSelector ds = new DeviceSelector();
                            ds.mDevice = d;
                            ds.mSelected = true;
                            // Only get adopted controller device
                            if (d instanceof ControllerDevice)
                            {
                                if (((ControllerDevice) d).isAdopted()) 
                                {
                                    mDeviceSelectors.add(ds);
                                }
                            }
                            else
                            {
                                mDeviceSelectors.add(ds);
                            }
                        }
                    }
                }

                // Sort DeviceSelector by default rule
                sortDeviceSelectors();
                // Get a group as a source and update to view
                setData();
                updateView();

                // Clear the request
                SharedPreferences.Editor editor = prefs.edit();
                // Storing null clears the request so the import is applied only once; a later
                // `getString` returns null and skips this block.
                editor.putString("group_selector", null);
                editor.apply();
            }

            // A QR result replaces the selection outright: every row is cleared, then exactly the
            // devices now in `mDeviceGroup` are re-marked, matched by MAC address.
            if (scanQrCode) 
            {
                if (mDeviceGroup != null) 
                {
                    for (DeviceSelector ds : mDeviceSelectors) 
                    {
                        ds.mSelected = false;
                    }

                    for (Device scannedDevice : mDeviceGroup.getDevices()) 
                    {
                        boolean hasExisted = false;
                        for (DeviceSelector ds : mDeviceSelectors) 
                        {
                            if (scannedDevice.getMacAddress().equals(ds.mDevice.getMacAddress())) 
                            {
                                ds.mSelected = true;
                                hasExisted = true;
                                break;
                            }
                        }
                        if (!hasExisted) 
                        {
                            DeviceSelector ds = new DeviceSelector();
                            ds.mDevice = scannedDevice;
                            ds.mSelected = true;
                            // Unlike the import branch, scanned devices are added without the
                            // connected or adopted check.
                            mDeviceSelectors.add(ds);
                        }
                    }
                }

                // Sort DeviceSelector by default rule
                sortDeviceSelectors();
                // Get a group as a source and update to view
                setData();
                updateView();

                // Clear the request
                SharedPreferences.Editor editor = prefs.edit();
                // Resetting the flag keeps the scan from being reapplied on the next resume.
                editor.putBoolean("qr_code_scanner", false);
                editor.apply();
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy()
    {
        // Detaches this presenter from every row's locate timer so no `onTimeUp` reaches a
        // destroyed screen.
        for (DeviceSelector ds : mDeviceSelectors) 
        {
            ds.mLocateController.setTimer(null);
        }
        // Remove connection callbacks
        if (mConnectionManager != null)
        {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        // Pairs with the `bindService` call in the constructor.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAdapter(ListView listView) 
    {
        if (listView == null) 
        {
            return;
        }

        // Until this runs, `updateView` only refreshes the status and skips the list.
        mGenericAdapter = new GenericAdapter(mIGroupEditorView);
        listView.setAdapter(mGenericAdapter);
    }

    @Override
    public GroupEditorData getGroupEditorData() 
    {
        return mGroupEditorData;
    }

    @Override
    public void setAction(Action action) 
    {
        switch (action.actionType) 
        {
            case Locate:
                // Toggles locating on the device. Registering this presenter with the row's timer
                // lets `onTimeUp` redraw the view when that timer fires.
                if (action.deviceSelector.mLocateController.getIsLocating()) 
                {
                    action.deviceSelector.mDevice.stopLocate();
                }
                else
                {
                    action.deviceSelector.mDevice.locate();
                }
                action.deviceSelector.mLocateController.setTimer(this);
                updateView();
                break;
            case CreateName:
                ConnectionPoint connectionPoint = ConnectionManager.getConnectionPoint();
                // The collection depends on the connection point: `Lan` checks the name among
                // standalone groups, and any other point checks it among controller groups.
                DeviceManager.Collection collection =
                        (connectionPoint  == ConnectionPoint.Lan) ?
                                DeviceManager.Collection.StandaloneGroup : DeviceManager.Collection.ControllerGroup;
                // Stores whatever `validateShowingName` returns, not the raw text typed by the
                // user.
                mGroupEditorData.mName = mDeviceManager.validateShowingName(null, action.name, collection);
                updateView();
                break;
            case UpdateName:
                if (mDeviceGroup != null && mDeviceManager != null) 
                {
                    // Pushes the rename only when the group has a showing name that differs from
                    // the new one, then shows the stored name. Either way the view is refreshed.
                    if (mDeviceGroup.getShowingName() != null &&
                        !mDeviceGroup.getShowingName().equals(action.name)) 
                    {
                        mDeviceGroup.setShowingName(action.name);
                        // Passes a new list built from the group's devices, so `updateGroup`
                        // receives a list separate from the one the group returns.
                        mDeviceManager.updateGroup(mDeviceGroup, mDeviceGroup.getShowingName(), new ArrayList<>(mDeviceGroup.getDevices()));
                        mGroupEditorData.mName = mDeviceGroup.getShowingName();
                    }
                    updateView();
                }
                else
                {
                    Log.e(TAG, "setAction(), SetName action, invalid parameter");
                }
                break;
            case Save:
                // Collects the selected rows twice over: as devices for updating an existing group
                // and as names for creating a new one.
                List<Device> devices = new ArrayList<>();
                List<String> deviceNames = new ArrayList<>();
                for (DeviceSelector ds : mDeviceSelectors)
                {
                    if (ds.mSelected)
                    {
                        devices.add(ds.mDevice);
                        deviceNames.add(ds.mDevice.getName());
                    }
                }
                if (mDeviceGroup != null) 
                {
                    mDeviceManager.updateGroup(mDeviceGroup, action.name, devices);
                }
                else
                {
                    // A new group is created under the id chosen at connect time. If `createGroup`
                    // returns null, the group is looked up by showing name instead, and the last
                    // match in the list wins.
                    mDeviceGroup = mDeviceManager.createGroup(mGroupName, action.name, deviceNames, true);
                    if (mDeviceGroup == null) 
                    {
                        List<IGroup> groups = mDeviceManager.getGroups();
                        for (IGroup g : groups)
                        {
                            if (g instanceof DeviceGroup)
                            {
                                if (g.getShowingName().equals(action.name))
                                {
                                    mDeviceGroup = (DeviceGroup) g;
                                }
                            }
                        }
                    }
                    // After the first save the screen switches to `Edit`, so later saves go
                    // through `updateGroup`.
                    mGroupEditorData.mGroupEditorMode = GroupEditorMode.Edit;
                }
                // Refresh device group status
                mDeviceManager.setDeviceGroupStatus();
                break;
            case SelectDevice:
                // Changes no selection here. It only recomputes the count, the all-selected flag
                // and the name from the rows as they stand, then redraws.
                setData();
                updateView();
                break;
            case SelectAll:
                // Works as a toggle driven by the last computed flag. With three rows and two
                // selected, `mAllSelected` is false, so all three become selected; pressing again
                // clears them all. Rows without a device keep their flag.
                for (DeviceSelector ds : mDeviceSelectors)
                {
                    if (ds.mDevice != null) 
                    {
                        ds.mSelected = !mGroupEditorData.mAllSelected;
                    }
                    ds.mSelected = (ds.mSelected == true);
                }
                setData();
                updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeUp() 
    {
        // Called by a row's `LocateController` when its timer fires. Redraws the rows so they show
        // the current locate state.
        updateView();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The cast holds because `MainService` hands back its own `MainBinder` to this
            // in-process binding.
            mMainService = ((MainService.MainBinder)iBinder).getService();
            mConnectionManager = mMainService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            mDeviceManager = mMainService.getDeviceManager();

            // Create or get a group reference
            List<IGroup> groups = mDeviceManager.getGroups();
            // Edit mode: takes the group whose id matches. If none matches, `mDeviceGroup` stays
            // null although the mode is still `Edit`.
            if (mGroupName != null) 
            {
                for (IGroup g : groups)
                {
                    if (g.getName().equals(mGroupName))
                    {
                        mDeviceGroup = (DeviceGroup) g;
                    }
                }
                mGroupEditorData.mGroupEditorMode = GroupEditorMode.Edit;
            }
            else
            {
                // New mode: reserves a fresh id, which `Save` later passes to `createGroup`.
                mGroupName = mDeviceManager.createGroupId();
                mGroupEditorData.mGroupEditorMode = GroupEditorMode.New;
            }
            mGroupEditorData.mGroupName = mGroupName;

            // If the manager's data is not ready, the list starts empty and fills only as
            // `onConnectionChanged` reports lights.
            if (mDeviceManager.isDataReady()) 
            {
                List<Device> devices = mDeviceManager.getDevices();
                for (Device d : devices)
                {
                    // Only light products become rows.
                    if (d.getProduct() == Device.Product.Light)
                    {
                        DeviceSelector ds = new DeviceSelector();
                        ds.mDevice = d;

                        // Set selector default group 
                        if (mDeviceGroup != null)
                        {
                            List<Device> childDevices = mDeviceGroup.getDevices();
                            boolean hasFound = false;
                            for (Device c : childDevices)
                            {
                                if (d.getName().equals(c.getName()))
                                {
                                    hasFound = true;
                                }
                            }
                            if (hasFound == true)
                            {
                                ds.mSelected = true;
                            }
                            else
                            {
                                ds.mSelected = false;
                            }
                        }
                        else
                        {
                            ds.mSelected = false;
                        }

                        // Add into selector list if connected or select
                        if (d.getConnected() == false && ds.mSelected == false)
                        {
                            continue;
                        }
                        if (d instanceof ControllerDevice)
                        {
                            if (((ControllerDevice) d).isAdopted())
                            {
                                mDeviceSelectors.add(ds);
                            }
                        }
                        else
                        {
                            mDeviceSelectors.add(ds);
                        }
                    }
                }
                // Same finishing sequence as the other paths: sort, derive the summary data,
                // redraw.
                sortDeviceSelectors();

                setData();
                updateView();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the service reference is dropped. The manager fields and listeners set on
            // connect are left in place.
            mMainService = null;
        }
    };

    // Sort connected devices first, then by showing name
    private void sortDeviceSelectors() 
    {
        // Connected devices come first, then rows are ordered by showing name using case-sensitive
        // `String.compareTo`. For example, a connected "B" sorts before a disconnected "A", and
        // "Z" before "a".
        Collections.sort(mDeviceSelectors, new Comparator<DeviceSelector>() {
            @Override
            public int compare(DeviceSelector d0, DeviceSelector d1) {
                if (d0.mDevice.getConnected() != d1.mDevice.getConnected()) 
                {
                    return d0.mDevice.getConnected() ? -1 : 1;
                }
                else
                {
                    return d0.mDevice.getShowingName().compareTo(d1.mDevice.getShowingName());
                }
            }
        });
    }

    private void setData()
    {
        // `allSelected` starts true, so an empty list reports all selected with a count of 0.
        int count = 0;
        boolean allSelected = true;
        for (DeviceSelector ds : mDeviceSelectors)
        {
            if (ds.mSelected)
            {
                count++;
            }
            else
            {
                allSelected = false;
            }
        }
        // For a new group, the name validated by `CreateName` is kept once set, and the group id
        // is shown only as a fallback. For an existing group, the stored showing name always
        // overwrites `mName`.
        if (mDeviceGroup == null) 
        {
            if (mGroupEditorData.mName == null) 
            {
                mGroupEditorData.mName = mGroupName;
            }
        }
        else
        {
            mGroupEditorData.mName = mDeviceGroup.getShowingName();
        }
        mGroupEditorData.mNumber = count;
        mGroupEditorData.mAllSelected = allSelected;
    }

    private void updateView()
    {
        // Both targets are null-checked because this can run before `setAdapter` or after the view
        // is gone.
        if (mIGroupEditorView != null)
        {
            mIGroupEditorView.updateStatus();
        }
        if (mGenericAdapter != null)
        {
            mGenericAdapter.notifyDataSetChanged(mDeviceSelectors);
        }
    }
    
    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener()
    {
        @Override
        public void onConnectionChanged(Device device, boolean connected)
        {
            // A newly connected light with no row yet gets one, unselected. Disconnections remove
            // no row; the re-sort below just moves that row after the connected ones.
            if (connected) 
            {
                if (device instanceof Light)
                {
                    // Check whether device has existed in the selector list
                    boolean hasFound = false;
                    for (DeviceSelector ds : mDeviceSelectors)
                    {
                        // The name match only decides whether to add a row. Existing rows keep
                        // their selection.
                        if (ds.mDevice.getName().equals(device.getName()))
                        {
                            hasFound = true;
                        }
                    }
                    if (hasFound == false) 
                    {
                        DeviceSelector ds = new DeviceSelector();
                        ds.mDevice = device;
                        ds.mSelected = false;
                        if (device instanceof ControllerDevice)
                        {
                            // Only show adopted controller device
                            if (((ControllerDevice) device).isAdopted()) 
                            {
                                mDeviceSelectors.add(ds);
                            }
                        }
                        else
                        {
                            mDeviceSelectors.add(ds);
                        }
                    }
                }
            }

            // Update editor when device connection changed
            sortDeviceSelectors();
            setData();
            updateView();
        }

        @Override
        public void onMessageGot(Device device, String topic, String payload) 
        {
        }
    };

    // Callback of connection post actions
    private IConnectionListener mIConnectionListener = new IConnectionListener()
    {
        @Override
        public void onResponse(Device device, IConnectionListener.Topic topic, String value) 
        {
            // Filter message while view is invalid
            if (mIGroupEditorView == null || mIGroupEditorView.getVisibility() == false) 
            {
                return;
            }

            switch (topic) 
            {
                case SetGroupName:
                    // The confirmed name from the device replaces the displayed name.
                    mGroupEditorData.mName = value;
                    updateView();
                    break;
                case SetGroupDevices:
                    // Applies only when `value` is this group's id. The selection is rebuilt from
                    // the group's current device list by name, and the count is taken directly;
                    // `mAllSelected` is not recalculated here.
                    if (mDeviceGroup != null && mDeviceGroup.getName().equals(value)) 
                    {
                        int count = 0;
                        for (DeviceSelector ds : mDeviceSelectors) 
                        {
                            // Clear all selector's checked status for updating new information
                            ds.mSelected = false;
                            for (Device d : mDeviceGroup.getDevices()) 
                            {
                                if (ds.mDevice.getName().equals(d.getName())) 
                                {
                                    ds.mSelected = true;
                                    count++;
                                    break;
                                }
                            }
                        }
                        mGroupEditorData.mNumber = count;
                        updateView();
                    }
                    break;
            }
        }
 
        @Override
        public void onFailure(Device device, Topic topic, String errorMessage) 
        {
        }
    };
}
