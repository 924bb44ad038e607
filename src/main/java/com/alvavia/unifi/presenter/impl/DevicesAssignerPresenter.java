/*
 * Shows the connected devices of one product kind (lights or dimmers) as a list the user picks
 * from, and tracks the locate state of each row. The constructor binds to MainService. Once the
 * service connects, the presenter takes the device and connection managers and listens for device
 * messages. Light rows are then filled at once; for dimmers, info is requested, and the reply
 * reaches parseDeviceMessage, which rebuilds the dimmer rows. onResume rebuilds rows again,
 * reusing the existing list and refreshing only the row the user last clicked. Each change is
 * pushed to the adapter made in setAdapter; onDestroy clears locate timers, removes the listener
 * and unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.interfaces.IDevicesAssignerPresenter;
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
import com.alvavia.unifi.view.interfaces.IDevicesAssignerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesAssignerPresenter implements IDevicesAssignerPresenter, LocateController.ITimerRegistration {
    private static final String TAG = "DevicesAssignerPresenter";
    private IDevicesAssignerView mIDevicesAssignerView;
    private Context mContext;
    private Device.Product mProduct;
    private GenericAdapter mGenericAdapter;
    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;
    private MainService mMainService;
    // key = device, value = group list
    private HashMap<Device, List<DeviceGroup>> mDeviceMap = new HashMap<>();
    /**
     * Rows shown in the list, sorted by device showing name; once filled they are reused, and
     * later calls only refresh the selected entry.
     */
    private List<DevicesAssigner> mDevicesAssigners = new ArrayList<>();
    /**
     * Row last clicked by the user; it is cleared only at the end of setDimmerData, and while set
     * it makes the next data refresh update just this row.
     */
    private DevicesAssigner mSelectedDevicesAssigner;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The managers are only available from here on, which is why every data method returns
            // early while mDeviceManager is still null.
            mMainService = ((MainService.MainBinder) iBinder).getService();
            mDeviceManager = mMainService.getDeviceManager();
            mConnectionManager = mMainService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);

            // onResume can run before binding finishes and find no manager, so data is loaded here
            // as well; dimmer rows come only after the info replies arrive.
            switch (mProduct) {
                case Light:
                    setLightData();
                    break;
                case Dimmer:
                    // request info from connected dimmers; the answer refreshes the list
                    for (Device device : mDeviceManager.getDevices()) {
                        if (device instanceof Dimmer && device.getConnected())
                            device.getInfo();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service reference is dropped; both managers keep their last values.
            mMainService = null;
        }
    };

    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Object object = mGenericAdapter.getItem(position);
            // Remembering the row lets the next onResume or info reply refresh only this device.
            if (object instanceof DevicesAssigner && mIDevicesAssignerView != null) {
                mSelectedDevicesAssigner = (DevicesAssigner) object;
                mIDevicesAssignerView.clickItem(mSelectedDevicesAssigner);
            } else {
                if (!(object instanceof DevicesAssigner))
                    Log.e(TAG, "mListItemClickListener, onItemClick(), object is not instanceof DevicesAssigner");
                if (mIDevicesAssignerView == null)
                    Log.e(TAG, "mListItemClickListener, onItemClick(), mIDevicesAssignerView is null");
            }
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onMessageGot(Device device, String type, String message) {
            // only deal with dimmer get message, in the dimmers' assigner
            if (mProduct == Device.Product.Dimmer && mIDevicesAssignerView != null && device != null && device instanceof Dimmer && mIDevicesAssignerView.getVisibility()) {
                parseDeviceMessage(device, type, message);
            }
        }

        @Override
        public void onConnectionChanged(Device device, boolean isConnected) {

        }
    };

    public DevicesAssignerPresenter(IDevicesAssignerView iDevicesAssignerView, Context context, Device.Product product) {
        mIDevicesAssignerView = iDevicesAssignerView;
        mContext = context;
        mProduct = product;
        // Binding is asynchronous, so the manager fields stay null until onServiceConnected runs.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        switch (mProduct) {
            case Light:
                // close quick setup
                if (mDeviceManager != null && mDeviceManager.getQuickSetupProcess()) {
                    if (mIDevicesAssignerView != null)
                        mIDevicesAssignerView.destroy();

                    mDeviceManager.setQuickSetupProcess(false);
                }
                setLightData();
                break;
            case Dimmer:
                setDimmerData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Each row's locate controller gets a null registration, replacing the one set by the
        // Locate action, before the listener is removed and the service unbound.
        for (DevicesAssigner devicesAssigner : mDevicesAssigners) {
            devicesAssigner.mLocateController.setTimer(null);
        }
        if (mConnectionManager != null)
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAdapter(ListView listView) {
        // With no list view the adapter stays null and notifyDataSetChanged has no effect.
        if (listView == null)
            return;

        mGenericAdapter = new GenericAdapter(mIDevicesAssignerView);
        listView.setOnItemClickListener(mListItemClickListener);
        listView.setAdapter(mGenericAdapter);
    }

    @Override
    public void setAction(Action action) {
        // Locate toggles blinking, ClearGroups clears dimmer quick-setup groups, and Finish raises
        // the quick-setup flag; any other action is ignored.
        switch (action.mActionType) {
            case Locate:
                // toggle locating on the device
                if (action.mDevicesAssigner.mLocateController.getIsLocating())
                    action.mDevicesAssigner.mDevice.stopLocate();
                else
                    action.mDevicesAssigner.mDevice.locate();

                // The presenter registers itself so that onTimeUp redraws the rows when the
                // controller's timer ends.
                action.mDevicesAssigner.mLocateController.setTimer(this);
                notifyDataSetChanged();
                break;
            case ClearGroups:
                // Only dimmer rows are cleared; light rows are untouched and the list is not
                // redrawn.
                for (DevicesAssigner devicesAssigner : mDevicesAssigners) {
                    if (devicesAssigner.mDevice instanceof Dimmer)
                        ((Dimmer) devicesAssigner.mDevice).setQuickSetupGroups(null);
                }
                break;
            case Finish:
                // Only the flag is set here; light screens act on it in onResume.
                if (mDeviceManager != null) {
                    mDeviceManager.setQuickSetupProcess(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeUp() {
        // Called back through LocateController.ITimerRegistration so the locate state shown stays
        // current.
        notifyDataSetChanged();
    }

    private void setLightData() {
        if (mDeviceManager == null)
            return;

        // First fill: each connected light gets an empty group list, then each DeviceGroup adds
        // itself to the lists of its members already in the map. For example, a lamp in groups
        // Kitchen and Bedroom gets the sorted list Bedroom, Kitchen.
        if (mDevicesAssigners.isEmpty()) {
            for (Device device : mDeviceManager.getDevices()) {
                if (device instanceof Light && device.getConnected()) {
                    if (!mDeviceMap.containsKey(device)) {
                        mDeviceMap.put(device, new ArrayList<DeviceGroup>());
                    }
                }
            }

            for (IGroup group : mDeviceManager.getGroups()) {
                if (group instanceof DeviceGroup && group.getDevices() != null) {
                    for (Device device : group.getDevices()) {
                        if (mDeviceMap.containsKey(device)) {
                            List<DeviceGroup> groupList = mDeviceMap.get(device);
                            groupList.add((DeviceGroup) group);
                            mDeviceMap.put(device, groupList);
                        }
                    }
                }
            }

            // sort group, concat the name of the group to display, set assigner data of devices
            for (Map.Entry<Device, List<DeviceGroup>> entry : mDeviceMap.entrySet()) {
                Collections.sort(entry.getValue(), new Comparator<DeviceGroup>() {
                    @Override
                    public int compare(DeviceGroup deviceGroup, DeviceGroup deviceGroup2) {
                        return deviceGroup.getShowingName().compareTo(deviceGroup2.getShowingName());
                    }
                });

                // Group names are joined with a comma, so the lamp above shows "Bedroom, Kitchen";
                // a lamp with no groups keeps a null name.
                String showingName = null;
                for (int i = 0; i < entry.getValue().size(); i++) {
                    if (i == 0)
                        showingName = entry.getValue().get(i).getShowingName();
                    else
                        showingName += ", " + entry.getValue().get(i).getShowingName();
                }

                // Light rows always start NotAssigned; the joined names become their group text.
                DevicesAssigner devicesAssigner = new DevicesAssigner(entry.getKey(), showingName, AssignedStatus.NotAssigned);
                mDevicesAssigners.add(devicesAssigner);
            }

            // sort devices
            Collections.sort(mDevicesAssigners, new Comparator<DevicesAssigner>() {
                @Override
                public int compare(DevicesAssigner devicesAssigner, DevicesAssigner devicesAssigner2) {
                    return devicesAssigner.mDevice.getShowingName().compareTo(devicesAssigner2.mDevice.getShowingName());
                }
            });
        } else if (mSelectedDevicesAssigner != null) {
            // clear data to recalculate
            mDevicesAssigners.clear();
            mDeviceMap.put(mSelectedDevicesAssigner.mDevice, new ArrayList<DeviceGroup>());
            mSelectedDevicesAssigner.mGroups = null;
            // recollect the groups of the selected device
            for (IGroup group : mDeviceManager.getGroups()) {
                if (group instanceof DeviceGroup && group.getDevices() != null) {
                    for (Device device : group.getDevices()) {
                        // Group members are matched to the selected device by name rather than by
                        // object equality.
                        if (device.getName().equals(mSelectedDevicesAssigner.mDevice.getName())) {
                            List<DeviceGroup> groupList = mDeviceMap.get(device);
                            groupList.add((DeviceGroup) group);
                            mDeviceMap.put(device, groupList);
                        }
                    }
                }
            }
            // sort group
            for (Map.Entry<Device, List<DeviceGroup>> entry : mDeviceMap.entrySet()) {
                Collections.sort(entry.getValue(), new Comparator<DeviceGroup>() {
                    @Override
                    public int compare(DeviceGroup deviceGroup, DeviceGroup deviceGroup2) {
                        return deviceGroup.getShowingName().compareTo(deviceGroup2.getShowingName());
                    }
                });

                String showingName = null;
                for (int i = 0; i < entry.getValue().size(); i++) {
                    if (i == 0)
                        showingName = entry.getValue().get(i).getShowingName();
                    else
                        showingName += ", " + entry.getValue().get(i).getShowingName();
                }

                DevicesAssigner devicesAssigner = new DevicesAssigner(entry.getKey(), showingName, AssignedStatus.NotAssigned);
                mDevicesAssigners.add(devicesAssigner);
            }

            // sort devices
            Collections.sort(mDevicesAssigners, new Comparator<DevicesAssigner>() {
                @Override
                public int compare(DevicesAssigner devicesAssigner, DevicesAssigner devicesAssigner2) {
                    return devicesAssigner.mDevice.getShowingName().compareTo(devicesAssigner2.mDevice.getShowingName());
                }
            });
        }

        // Runs in both branches; when rows exist but nothing is selected, this redraw is the only
        // effect.
        notifyDataSetChanged();
    }

    private void setDimmerData() {
        if (mDeviceManager == null)
            return;

        // First fill: connected dimmers in App mode become Assigned rows, those in Pnp or None
        // mode become NotAssigned rows, and dimmers in any other mode get no row.
        if (mDevicesAssigners.isEmpty()) {
            for (Device device : mDeviceManager.getDevices()) {
                if (device instanceof Dimmer && device.getConnected()) {
                    switch (((Dimmer) device).getMode()) {
                        case App:
                            mDevicesAssigners.add(new DevicesAssigner(device, null, AssignedStatus.Assigned));
                            break;
                        case Pnp:
                        case None:
                            mDevicesAssigners.add(new DevicesAssigner(device, null, AssignedStatus.NotAssigned));
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (mSelectedDevicesAssigner != null) {
            // Each info reply or resume with a selection shows progress if that dimmer reports a
            // group change, then resets the flag and marks the row Assigned.
            if (mIDevicesAssignerView != null && ((Dimmer) mSelectedDevicesAssigner.mDevice).getGroupChanged())
                mIDevicesAssignerView.doProgressing();

            ((Dimmer) mSelectedDevicesAssigner.mDevice).setGroupChanged(false);
            mSelectedDevicesAssigner.mAssignedStatus = AssignedStatus.Assigned;
        }

        // sort devices
        Collections.sort(mDevicesAssigners, new Comparator<DevicesAssigner>() {
            @Override
            public int compare(DevicesAssigner devicesAssigner, DevicesAssigner devicesAssigner2) {
                return devicesAssigner.mDevice.getShowingName().compareTo(devicesAssigner2.mDevice.getShowingName());
            }
        });

        notifyDataSetChanged();
        // Clearing the selection stops later info replies from marking the same row again until
        // the user clicks it once more.
        mSelectedDevicesAssigner = null;
    }

    private void notifyDataSetChanged() {
        // The adapter is handed the whole row list each time; before setAdapter nothing is
        // redrawn.
        if (mGenericAdapter != null)
            mGenericAdapter.notifyDataSetChanged(mDevicesAssigners);
    }

    private void parseDeviceMessage(Device device, String uri, String message) {
        // Only get-device responses whose target field is info rebuild the dimmer rows; any other
        // response or target is ignored.
        switch (uri) {
            case "v2/rsp/get/device":
                switch (ConnectionMessageParser.getString(message, "target")) {
                    case "info":
                        setDimmerData();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
