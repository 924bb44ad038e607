/*
 * Presents one named device group to a controller view. The constructor binds to MainService, and
 * once the binding arrives it registers listeners on the device, connection and network-discovery
 * managers, then refreshes the shared GroupControllerData that the view reads. Each update
 * re-fetches the group by name, copies its name, device count, power, dim and connected state into
 * that data, and asks the view to update. User input arrives through setAction, which changes the
 * group directly or, while dimming continuously, records the latest dim value for timer ticks
 * posted to the service's sender handler to apply. onDestroy removes the listeners and unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IGroupControllerPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.listener.IDeviceGroupUpdateListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.IGroupControllerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ITimerRegistration so the TimerRunnable instances it creates can call back into
 * onTimeUp.
 */
public class GroupControllerPresenter implements IGroupControllerPresenter,
        TimerRunnable.ITimerRegistration {
    private static final String TAG = "GroupControllerPresenter";

    private IGroupControllerView mIGroupControllerView;
    /**
     * Single instance for the presenter's lifetime; the view reads its fields after each
     * updateStatus call.
     */
    private GroupControllerData mGroupControllerData;

    private MainService mService;
    private Context mContext;
    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;
    /**
     * Null until the service binds, and null again whenever getGroup finds no group under
     * mGroupName.
     */
    private DeviceGroup mDeviceGroup;
    private String mGroupName;
    /**
     * True between StartDim and StopDim; it decides whether Dim actions are recorded and whether
     * onTimeUp schedules another tick.
     */
    private boolean mDimming = false;
    private TimerRunnable mTimerRunnable;
    /**
     * Latest Dim action seen while dimming; every tick re-applies its value, and it is cleared
     * when dimming ends.
     */
    private Action mDimmingAction;

    public GroupControllerPresenter(IGroupControllerView controlView, Context context, String groupName) {
        mIGroupControllerView = controlView;
        mContext = context;
        mGroupName = groupName;
        mGroupControllerData = new GroupControllerData();

        // Binding is asynchronous, so the manager fields stay null until onServiceConnected runs;
        // BIND_AUTO_CREATE creates the service if it is not running.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return a MainService.MainBinder.
            mService = ((MainService.MainBinder)service).getService();
            mDeviceManager = mService.getDeviceManager();
            mDeviceManager.addIDeviceGroupUpdateListener(mIDeviceGroupUpdateListener);
            mConnectionManager = mService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            mNetworkDiscoveryManager = mService.getNetworkDiscoveryManager();
            mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);
            // First refresh, made as soon as the managers are available.
            updateGroupStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only mService is cleared; the manager fields and their listeners stay in place.
            mService = null;
        }
    };

    @Override
    public void onResume() {
        // Before the service binds this does nothing; the first refresh then comes from
        // onServiceConnected.
        if (mDeviceManager != null) {
            mDeviceGroup = mDeviceManager.getGroup(mGroupName);
            // When no group with this name exists any more, the view is told to destroy itself
            // instead of showing stale data.
            if (mDeviceGroup == null) {
                if (mIGroupControllerView != null) {
                    mIGroupControllerView.destroy();
                }
            } else {
                updateGroupStatus();
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Stops the timer first so no dim tick stays queued on the sender handler; this relies on
        // mService having been set.
        stopTimer();
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        if (mDeviceManager != null) {
            mDeviceManager.removeIDeviceGroupUpdateListener(mIDeviceGroupUpdateListener);
        }
        if (mNetworkDiscoveryManager != null) {
            mNetworkDiscoveryManager.removeNetworkStatusListener(mINetworkStatusListener);
        }
        // Listeners are removed before unbinding so no manager calls back into a presenter whose
        // view is gone.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public GroupControllerData getGroupControllerData() {
        return mGroupControllerData;
    }

    private IDeviceGroupUpdateListener mIDeviceGroupUpdateListener = new IDeviceGroupUpdateListener() {
        @Override
        public void onDeviceGroupUpdated(IDeviceGroupUpdateListener.Action action) {
            // Updates are ignored until the service has bound.
            if (mDeviceManager != null) {
                mDeviceManager.setDeviceGroupStatus();
                getGroup();
                updateGroupControllerData();
            }
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onMessageGot(Device device, String topic,
                                 String connectionMessageParsedPayload) {
            parseDeviceMessage(device, topic, connectionMessageParsedPayload);
        }

        @Override
        public void onConnectionChanged(Device device, boolean connected) {
            updateGroupStatus();
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String payload) {
            // Responses are dropped while the view is hidden; onResume refreshes the status when
            // it returns.
            if (!(mIGroupControllerView != null && mIGroupControllerView.getVisibility())) {
                return;
            }
            // Only these four topics trigger a refresh, and failures are ignored.
            switch (topic) {
                case Power:
                case Dim:
                case SetGroupDevices:
                case SetGroupName:
                    updateGroupStatus();
                    if (mIGroupControllerView != null) {
                        mIGroupControllerView.updateStatus();
                    }
                    break;
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String errorMsg) {
        }
    };

    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean connected) {
            if (mIGroupControllerView == null) {
                return;
            }
            // Only loss of network is handled here; a connected state comes back through the
            // group's own connected flag on the next updateGroupControllerData.
            if (!connected) {
                // Network lost: mark the group as disconnected.
                mGroupControllerData.mConnected = connected;
                if (mIGroupControllerView.getVisibility()) {
                    mIGroupControllerView.updateStatus();
                }
            }
        }
    };

    @Override
    public void setAction(final Action action) {
        switch (action.actionType) {
            // Stopping before starting keeps a single tick runnable queued, even if StartDim
            // arrives twice.
            case StartDim:
                mDimming = true;
                stopTimer();
                startTimer();
                break;
            case Dim:
                // Posting to the same handler that runs the timer ticks means mDimmingAction is
                // updated in turn with onTimeUp, never while a tick is running.
                mService.getConnectionSenderHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // mDimming is checked when the runnable runs, not when it is posted, so a
                        // Dim queued behind StopDim is dropped.
                        if (mDimming) {
                            mDimmingAction = action;
                            mGroupControllerData.mDim = action.dim;
                            // Only the displayed power is set; the group itself receives the dim
                            // value on the next tick.
                            if (!mDeviceGroup.getPower()) {
                                mGroupControllerData.mPower = true;
                            }
                        }
                    }
                });
                break;
            case IncreaseDim: {
                // Steps up by 10 with a ceiling of 100, for example 95 becomes 105 and is clamped
                // to 100.
                int dim = mDeviceGroup.getDim();
                dim += 10;
                if (dim > 100) {
                    dim = 100;
                }
                mDeviceGroup.dim(dim);
                mGroupControllerData.mDim = dim;
                break;
            }
            case DecreaseDim: {
                // Steps down by 10 with a floor of 10, not 0, for example 15 becomes 5 and is
                // raised to 10.
                int dim = mDeviceGroup.getDim();
                dim -= 10;
                if (dim < 10) {
                    dim = 10;
                }
                mDeviceGroup.dim(dim);
                mGroupControllerData.mDim = dim;
                break;
            }
            case Power: {
                // Toggles power, then reads it back from the group so the displayed value matches
                // what the group reports.
                mDeviceGroup.power(!mDeviceGroup.getPower());
                mGroupControllerData.mPower = mDeviceGroup.getPower();
                break;
            }
            case StopDim:
                mDimming = false;
                break;
            case SetName:
                if (mDeviceGroup != null && mDeviceManager != null) {
                    // A rename is sent only when the new name differs; a group without a showing
                    // name is never renamed.
                    if (mDeviceGroup.getShowingName() != null && !mDeviceGroup.getShowingName().equals(action.name)) {
                        // The group's devices are copied into a new list and passed along with the
                        // new name, so membership stays the same.
                        List<Device> deviceList = new ArrayList<>();
                        for (Device d : mDeviceGroup.getDevices()) {
                            deviceList.add(d);
                        }
                        mDeviceManager.updateGroup(mDeviceGroup, action.name, deviceList);
                        mGroupControllerData.mName = mDeviceGroup.getShowingName();
                    }
                    break;
                }
                // Returns without touching the view when there is no group or manager to rename
                // through.
                return;
            case SaveState:
                if (mDeviceGroup != null) {
                    mDeviceGroup.saveState();
                }
                break;
        }
        // Every case that breaks reaches this point, so even StartDim, StopDim and SaveState ask
        // the view to redraw.
        if (mIGroupControllerView != null) {
            mIGroupControllerView.updateStatus();
        }
    }

    private void parseDeviceMessage(Device device, String topic, String connectionMessageParsedPayload) {
        if (device == null) {
            return;
        }
        // Messages are ignored while the view is hidden, as in onResponse.
        if (!(mIGroupControllerView != null && mIGroupControllerView.getVisibility())) {
            return;
        }
        switch (topic) {
            case "v2/rsp/get/device": {
                String type = ConnectionMessageParser.getString(connectionMessageParsedPayload, "target");
                switch (type) {
                    // A status reply refreshes both power and dim, while the set replies below
                    // refresh only the field they name.
                    case "status":
                        mDeviceManager.setDeviceGroupStatus();
                        getGroup();
                        mGroupControllerData.mPower = mDeviceGroup.getPower();
                        mGroupControllerData.mDim = mDeviceGroup.getDim();
                        if (mIGroupControllerView != null) {
                            mIGroupControllerView.updateStatus();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case "v2/rsp/set/ledlamp": {
                int status = ConnectionMessageParser.getInt(connectionMessageParsedPayload, "status");
                // Only successful replies, with status 200, are applied; any other status leaves
                // the data unchanged.
                if (status == 200) {
                    String target = ConnectionMessageParser.getString(connectionMessageParsedPayload, "target");
                    switch (target) {
                        case "output":
                            mDeviceManager.setDeviceGroupStatus();
                            getGroup();
                            mGroupControllerData.mPower = mDeviceGroup.getPower();
                            if (mIGroupControllerView != null) {
                                mIGroupControllerView.updateStatus();
                            }
                            break;
                        case "led":
                            mDeviceManager.setDeviceGroupStatus();
                            getGroup();
                            mGroupControllerData.mDim = mDeviceGroup.getDim();
                            if (mIGroupControllerView != null) {
                                mIGroupControllerView.updateStatus();
                            }
                            break;
                        // Handled the same way as "led": only the dim value is refreshed.
                        case "sync_led":
                            mDeviceManager.setDeviceGroupStatus();
                            getGroup();
                            mGroupControllerData.mDim = mDeviceGroup.getDim();
                            if (mIGroupControllerView != null) {
                                mIGroupControllerView.updateStatus();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Can set mDeviceGroup to null if the manager no longer has a group with this name.
     */
    private void getGroup() {
        if (mDeviceManager != null) {
            mDeviceGroup = mDeviceManager.getGroup(mGroupName);
        }
    }

    private void updateGroupControllerData() {
        if (mDeviceGroup != null) {
            mGroupControllerData.mName = mDeviceGroup.getShowingName();
            // The model text is the member count, for example three devices give "3 LEDs".
            String model = Integer.toString(mDeviceGroup.getDevices().size()) + " LEDs";
            mGroupControllerData.mModel = model;
            mGroupControllerData.mPower = mDeviceGroup.getPower();
            mGroupControllerData.mDim = mDeviceGroup.getDim();
            mGroupControllerData.mConnected = mDeviceGroup.getConnected();
            if (mIGroupControllerView != null) {
                mIGroupControllerView.updateStatus();
            }
        }
    }

    /**
     * The manager's group status is recomputed before the group is re-fetched and copied, so the
     * data reflects that pass.
     */
    private void updateGroupStatus() {
        if (mDeviceManager != null) {
            mDeviceManager.setDeviceGroupStatus();
            getGroup();
            updateGroupControllerData();
        }
    }

    /**
     * Each tick applies the latest recorded dim value. While dimming continues, a new tick is
     * queued; after StopDim the next tick stops the timer, synchronizes the group and clears the
     * action. For example, StartDim, two Dim actions and StopDim lead to ticks that send the
     * second value and then synchronize.
     */
    @Override
    public void onTimeUp() {
        if (mDimmingAction != null) {
            mDeviceGroup.dim(mDimmingAction.dim);
        }

        if (mDimming) {
            startTimer();
        } else {
            stopTimer();
            mDeviceGroup.synchronization();
            mDimmingAction = null;
        }
    }

    private void startTimer() {
        // Each call creates a fresh runnable and overwrites the previous reference, so callers
        // stop the old one first when one may still be queued.
        mTimerRunnable = new TimerRunnable(this);
        mService.getConnectionSenderHandler().post(mTimerRunnable);
    }

    private void stopTimer() {
        if (mTimerRunnable != null) {
            // Removes only pending posts of the current runnable; a tick that is already running
            // is unaffected.
            mService.getConnectionSenderHandler().removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }
}
