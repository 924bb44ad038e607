/*
 * Shows and edits the settings of one named device group. The constructor binds MainService, and
 * once it connects the presenter looks up the group and the device and connection managers, asks
 * every member for its status and fills GroupSettingsData for the view. View actions go through
 * setAction to the group or device manager. Listener callbacks on the connection manager update
 * the same GroupSettingsData and ask the view to redraw. Every field except the view, context and
 * name stays null until onServiceConnected runs, and onDestroy removes the listeners and unbinds
 * what the constructor bound.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IGroupSettingsPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.view.interfaces.IGroupSettingsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes itself to the locate controller through setTimer(this), which makes onTimeUp the callback
 * that redraws the view.
 */
public class GroupSettingsPresenter implements IGroupSettingsPresenter, LocateController.ITimerRegistration {
    /**
     * Energy shown before any status message is parsed, and the starting value of the summed group
     * total.
     */
    private static final int ENERGY_INITIAL_VALUE = 0;

    private MainService mService;

    private String mGroupName;

    private ConnectionManager mConnectionManager;

    private Context mContext;

    private IGroupSettingsView mIGroupSettingsView;

    private GroupSettingsData mGroupSettingsData;

    private DeviceManager mDeviceManager;

    private DeviceGroup mDeviceGroup;

    /**
     * Last energy reported by each member, already divided by 1000; a new report for an equal
     * Device key replaces its earlier value instead of adding to it.
     */
    private final Map<Device, Double> mDeviceEnergies = new HashMap<>();

    public GroupSettingsPresenter(IGroupSettingsView iview, Context context, String groupName) {
        mIGroupSettingsView = iview;
        mContext = context;
        mGroupName = groupName;

        mGroupSettingsData = new GroupSettingsData();

        // Binding completes asynchronously, so the service, managers and group fields are null
        // until onServiceConnected fills them.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mService.getDeviceManager();
            mDeviceGroup = mDeviceManager.getGroup(mGroupName);
            // Runs before the connected and adopted flags are copied from the group into the
            // settings data below.
            mDeviceGroup.setStatus();

            mConnectionManager = mService.getConnectionManager();
            // Both listeners stay registered until onDestroy removes them.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);


            // Requests each member's status; the energy shown stays at the initial value until a
            // status reply from a member passes parseDeviceMessage.
            for (Device device : mDeviceGroup.getDevices()) {
                device.getStatus();
            }


            mGroupSettingsData.mName = mDeviceGroup.getShowingName();
            mGroupSettingsData.mEnergy = String.valueOf(ENERGY_INITIAL_VALUE);
            mGroupSettingsData.mConnected = mDeviceGroup.getConnected();
            mGroupSettingsData.mAdopted = mDeviceGroup.getAdopted();

            if (null != mIGroupSettingsView) {
                mIGroupSettingsView.updateStatus();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; the managers and group obtained from it are
            // kept.
            mService = null;
        }
    };


    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

        // Passing null drops this presenter's timer registration, so a running locate timer no
        // longer reaches onTimeUp after teardown.
        mGroupSettingsData.mLocateController.setTimer(null);

        // The service may never have connected, in which case there are no listeners to remove.
        if (null != mConnectionManager) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }

        mContext.unbindService(mServiceConnection);
    }

    @Override
    public GroupSettingsData getGroupSettingsData() {
        return mGroupSettingsData;
    }

    @Override
    public void setAction(Action action) {

        switch (action.actionType) {
            case SetName:
                if (null == mDeviceGroup || null == mDeviceManager) {
                    return;
                }

                // Renames only when the new name differs and a showing name exists; e.g. "Kitchen"
                // renamed to "Kitchen" skips the update but still redraws the view.
                if (null != mDeviceGroup.getShowingName() && !mDeviceGroup.getShowingName().equals(action.name)) {
                    // Copies the current members into a new list so updateGroup receives the same
                    // membership together with the new name.
                    List<Device> devices = new ArrayList<>();

                    for (Device device : mDeviceGroup.getDevices()) {
                        devices.add(device);
                    }

                    mDeviceManager.updateGroup(mDeviceGroup, action.name, devices);

                    // Reads the name back from the group after the update instead of using
                    // action.name directly.
                    mGroupSettingsData.mName = mDeviceGroup.getShowingName();
                }

                if (null != mIGroupSettingsView) {
                    mIGroupSettingsView.updateStatus();
                }

                break;

            case FactoryReset:
                if (null == mDeviceGroup) {
                    return;
                }
                mDeviceGroup.factoryReset();

                // After the reset, only members that are no longer adopted have their statistics
                // cleared.
                for (Device device : mDeviceGroup.getDevices()) {
                    if (!device.getAdopted()) {
                        device.clearStatistics();
                    }
                }

                if (null != mDeviceManager) {
                    boolean adopted = false;
                    for (Device device : mDeviceGroup.getDevices()) {
                        if (device.getAdopted()) {
                            adopted = true;
                            break;
                        }
                    }

                    // Drop the group once none of its devices is adopted anymore
                    if (!adopted) {
                        mDeviceManager.deleteGroup(mDeviceGroup);
                    }
                }

                break;

            case Reboot:
                if (null == mDeviceGroup) {
                    return;
                }
                mDeviceGroup.reboot();
                break;

            case Locate:

                if (null == mConnectionManager) {
                    return;
                }

                // Toggles locating: stops it if the controller reports it running, otherwise
                // starts it; the timer is registered in both cases.
                if (mGroupSettingsData.mLocateController.getIsLocating()) {
                    mDeviceGroup.stopLocate();
                } else {
                    mDeviceGroup.locate();
                }

                mGroupSettingsData.mLocateController.setTimer(this);

                if (null != mIGroupSettingsView) {
                    mIGroupSettingsView.updateStatus();
                }
                break;

            case Delete:
                if (null != mDeviceGroup) {
                    mDeviceManager.deleteGroup(mDeviceGroup);
                }
                break;
        }

    }

    @Override
    public void onTimeUp() {
        if (null != mIGroupSettingsView) {
            mIGroupSettingsView.updateStatus();
        }
    }

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean status) {
            if (null != mDeviceManager) {
                // Replaces the stored group with the manager's current object, looked up by
                // getName rather than the showing name.
                mDeviceGroup = mDeviceManager.getGroup(mDeviceGroup.getName());
                mDeviceGroup.setStatus();

                mGroupSettingsData.mConnected = mDeviceGroup.getConnected();

                if (null != mIGroupSettingsView) {
                    mIGroupSettingsView.updateStatus();
                }
            }

        }

        @Override
        public void onMessageGot(Device device, String topic, String message) {
            parseDeviceMessage(device, topic, message);
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, IConnectionListener.Topic topic, String message) {

            // Responses are ignored while the view is absent or hidden.
            if (null == mIGroupSettingsView || !mIGroupSettingsView.getVisibility()) {
                return;
            }

            switch (topic) {
                case SetGroupName:

                    mGroupSettingsData.mName = mDeviceGroup.getShowingName();

                    if (null != mIGroupSettingsView) {
                        mIGroupSettingsView.updateStatus();
                    }
                    break;

            }
        }

        @Override
        public void onFailure(Device device, IConnectionListener.Topic topic, String message) {
        }
    };


    private void parseDeviceMessage(Device device, String topic, String message) {
        if (null == device || null == mIGroupSettingsView || !mIGroupSettingsView.getVisibility()) {
            return;
        }

        switch (topic) {
            case "v2/rsp/get/device":

                switch (ConnectionMessageParser.getString(message, "target")) {
                    case "status":
                        // Ignores status replies from devices that are not members of this group.
                        if (null == mDeviceGroup || !mDeviceGroup.getDevices().contains(device)) {
                            break;
                        }
                        double energy = ConnectionMessageParser.getDouble(message, "energy");

                        // Record this device's energy and recompute the group total
                        mDeviceEnergies.put(device, energy / 1000);
                        // Example: members A and B report 1500 and 500, so the map holds 1.5 and
                        // 0.5 and the displayed energy becomes "2.0".
                        double total = ENERGY_INITIAL_VALUE;
                        for (double value : mDeviceEnergies.values()) {
                            total += value;
                        }
                        mGroupSettingsData.mEnergy = String.valueOf(total);
                        break;
                }
                break;


        }

        // Any message that passes the guard triggers a redraw, including topics and targets that
        // changed nothing.
        if (null != mIGroupSettingsView) {
            mIGroupSettingsView.updateStatus();
        }
    }

}
