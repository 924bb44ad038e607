/*
 * Presents the list of device groups in a ListView. The constructor binds MainService; on
 * connection the presenter registers connection, status-message and group-update listeners and
 * requests status from every known device. mGroupInfo, a synchronized list of GroupInfo wrappers
 * rebuilt by getGroups from the device manager's groups, is the list handed to the GenericAdapter.
 * Responses, status messages, group updates, refresh and reloadDevices mostly rebuild that list,
 * ask the manager to recompute group status and redraw. Many of these paths call mGenericAdapter
 * without a null check, so setAdapter needs to have run before such events arrive; onDestroy
 * cancels locate timers, removes all three listeners and unbinds.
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
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.interfaces.IGroupsPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.listener.IDeviceGroupUpdateListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.interfaces.IGroupsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each GroupInfo's locate controller calls back onTimeUp, registered through setTimer(this) in
 * setAction.
 */
public class GroupsPresenter implements IGroupsPresenter, LocateController.ITimerRegistration {
    private static final String TAG = "GroupsPresenter";
    private MainService mMainService;

    private Context mContext;

    private IGroupsView mIGroupsView;

    private GroupsData mGroupsData;

    private GenericAdapter mGenericAdapter;

    /**
     * Replaced wholesale by getGroups; the adapter is always given this same list object.
     */
    private final List<GroupInfo> mGroupInfo = Collections.synchronizedList(new ArrayList<GroupInfo>());

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String message) {
            if (null == mIGroupsView || !mIGroupsView.getVisibility()) {
                return;
            }

            switch (topic) {
                case LogIn:
                    mIGroupsView.logInSuccess();
                    break;

                // Each of these topics leads to the same rebuild; the last case needs no break
                // because it ends the switch.
                case GetGroups:
                case GetStatus:
                case Power:
                case CreateGroup:
                case SetGroupName:
                case SetGroupDevices:
                    // Order: new wrappers are built first, then the manager recomputes group
                    // status, then the adapter redraws.
                    if (null != mDeviceManager) {
                        getGroups();
                        mDeviceManager.setDeviceGroupStatus();
                        mGenericAdapter.notifyDataSetChanged(mGroupInfo);
                    }
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String message) {
            if (null == mIGroupsView || !mIGroupsView.getVisibility()) {
                return;
            }

            switch (topic) {
                // LogIn is the only failure reported to the view; failures on other topics are
                // ignored.
                case LogIn:
                    mIGroupsView.logInFailed();
                    break;
            }
        }
    };

    private IDeviceGroupUpdateListener mIDeviceGroupUpdateListener = new IDeviceGroupUpdateListener() {
        @Override
        public void onDeviceGroupUpdated(Action mAction) {
            // Any group change from the device manager rebuilds the list; no status recomputation
            // happens here.
            if (null != mDeviceManager) {
                getGroups();
                mGenericAdapter.notifyDataSetChanged(mGroupInfo);
            }
        }
    };

    private DeviceManager mDeviceManager;

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean status) {
            Log.d(TAG, "mIConnectionStatusListener, onConnectionChanged() , connection status = " + status);
            if (null != mDeviceManager) {
                getGroups();
                mDeviceManager.setDeviceGroupStatus();
                mGenericAdapter.notifyDataSetChanged(mGroupInfo);
            }
        }

        @Override
        public void onMessageGot(Device device, String topic, String message) {
            Log.d(TAG, "mIConnectionStatusListener, onMessageGot(), message = " + message);
            parseDeviceMessage(device, topic, message);
        }
    };

    private ConnectionManager mConnectionManager;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();

            mConnectionManager = mMainService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);

            mDeviceManager = mMainService.getDeviceManager();

            // Builds the list now only if the manager's data is ready; otherwise the list waits
            // for a later update or response.
            if (mDeviceManager.isDataReady()) {
                getGroups();
                mGenericAdapter.notifyDataSetChanged(mGroupInfo);
            }

            mDeviceManager.addIDeviceGroupUpdateListener(mIDeviceGroupUpdateListener);

            // Requests status from every device the manager knows, whether or not it is in a
            // listed group.
            for (Device device : mDeviceManager.getDevices()) {
                device.getStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };

    public GroupsPresenter(IGroupsView view, Context context) {
        mIGroupsView = view;
        mContext = context;

        mGroupsData = new GroupsData();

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

        // Drops this presenter's registration from every current locate timer so onTimeUp is not
        // called after teardown.
        for (GroupInfo groupInfo : mGroupInfo) {
            groupInfo.mLocateController.setTimer(null);
        }

        if (null != mConnectionManager) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }

        if (null != mDeviceManager) {
            mDeviceManager.removeIDeviceGroupUpdateListener(mIDeviceGroupUpdateListener);
        }

        mContext.unbindService(mServiceConnection);
    }


    @Override
    public GroupsData getGroupsData() {
        return mGroupsData;
    }

    @Override
    public void setAdapter(IGenericAdapterView view, ListView listView) {
        // With a null argument nothing is set up and mGenericAdapter stays as it was.
        if (null == view || null == listView) {
            return;
        }

        mGenericAdapter = new GenericAdapter(view);
        listView.setAdapter(mGenericAdapter);
        listView.setOnItemClickListener(mListItemClickListener);
    }

    @Override
    public void setAction(final Action action) {
        // All actions are ignored until the service has connected and supplied the connection
        // manager.
        if (null == mConnectionManager) {
            return;
        }

        switch (action.actionType) {
            case Power:
                // Powers the chosen group, then recomputes status and redraws without rebuilding
                // the wrappers.
                action.groupInfo.mIGroup.power(action.power);
                mDeviceManager.setDeviceGroupStatus();
                mGenericAdapter.notifyDataSetChanged(mGroupInfo);
                break;

            case Locate:
                Log.d(TAG, "setAction(), locate");
                // Same toggle as in the settings screen: stops locating if running, otherwise
                // starts it, and registers the timer in both cases.
                if (action.groupInfo.mLocateController.getIsLocating()) {
                    action.groupInfo.mIGroup.stopLocate();
                } else {
                    action.groupInfo.mIGroup.locate();
                }

                action.groupInfo.mLocateController.setTimer(this);
                break;

            case SaveState: {
                // Saves the state of every listed group, skipping wrappers without a group.
                for (GroupInfo groupInfo : mGroupInfo) {
                    if (groupInfo.mIGroup != null) {
                        groupInfo.mIGroup.saveState();
                    }
                }

            }

            break;
        }
    }


    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object object = mGenericAdapter.getItem(position);
            // The item type is checked before the cast; each failed condition is logged on its
            // own.
            boolean isInstanceof = object instanceof GroupInfo;

            if (isInstanceof && null != mIGroupsView) {
                mIGroupsView.clickItem((GroupInfo) object);
            } else {
                if (!isInstanceof) {
                    Log.e(TAG, "mListItemClickListener, onItemClick(), object is not instanceof GroupInfo");
                }

                if (null == mIGroupsView) {
                    Log.e(TAG, "mListItemClickListener, onItemClick(), mIGroupsView is null");
                }
            }
        }
    };

    private void getGroups() {
        if (null == mDeviceManager) {
            return;
        }

        List<IGroup> iGroups = mDeviceManager.getGroups();

        // The old wrappers are about to be discarded, so their locate timers are detached first.
        for (GroupInfo info : mGroupInfo) {
            info.mLocateController.setTimer(null);
        }

        synchronized (mGroupInfo) {
            mGroupInfo.clear();
            for (IGroup group : iGroups) {

                // Dimmers are not listed as groups
                if (!(group instanceof Dimmer)) {
                    mGroupInfo.add(new GroupInfo(group));
                }
            }

            // Dimmers sort before DeviceGroups; other pairs are ordered by showing name with
            // case-sensitive String.compareTo, e.g. "Bedroom" before "attic".
            Collections.sort(mGroupInfo, new Comparator<GroupInfo>() {
                @Override
                public int compare(GroupInfo groupInfo1, GroupInfo groupInfo2) {
                    int compare;
                    if (groupInfo1.mIGroup instanceof Dimmer && groupInfo2.mIGroup instanceof DeviceGroup) {
                        compare = -1;
                    } else if (groupInfo1.mIGroup instanceof DeviceGroup && groupInfo2.mIGroup instanceof Dimmer) {
                        compare = 1;
                    } else {
                        compare = groupInfo1.mIGroup.getShowingName().compareTo(groupInfo2.mIGroup.getShowingName());
                    }
                    return compare;
                }
            });
        }

        // The bound size()-1 keeps index i+1 in range; for an empty or one-item list the loop does
        // not run.
        for (int i = 0; i < mGroupInfo.size() - 1; i++) {
            if (mGroupInfo.get(i).mIGroup instanceof Dimmer && mGroupInfo.get(i + 1).mIGroup instanceof DeviceGroup) {
                // Marks the last Dimmer directly followed by a DeviceGroup, at the boundary
                // between the two sorted blocks.
                mGroupInfo.get(i).mSeparator = true;
            }
        }
    }

    @Override
    public void onTimeUp() {
        // The timer can fire before setAdapter has created the adapter.
        if (null != mGenericAdapter) {
            mGenericAdapter.notifyDataSetChanged(mGroupInfo);
        }
    }

    private void parseDeviceMessage(Device device, String topic, String message) {

        if (null == device || null == mIGroupsView || !mIGroupsView.getVisibility()) {
            return;
        }

        // Reads the target once, before the topic switch, since all three topics branch on it.
        String targetMode = ConnectionMessageParser.getString(message, "target");

        switch (topic) {
            case "v2/rsp/get/device":
                switch (targetMode) {
                    case "status":
                        mDeviceManager.setDeviceGroupStatus();
                        mGenericAdapter.notifyDataSetChanged(mGroupInfo);
                        break;
                }
                break;

            case "v2/rsp/set/ledlamp":
                int statusCode = ConnectionMessageParser.getInt(message, "status");
                // Replies to a lamp set request whose status is not 200 are dropped without a
                // redraw.
                if (statusCode != 200) {
                    return;
                }
                switch (targetMode) {
                    case "output":
                        mDeviceManager.setDeviceGroupStatus();
                        mGenericAdapter.notifyDataSetChanged(mGroupInfo);
                        break;
                }
                break;

            case "v2/rsp/set/dimmer":


                switch (targetMode) {

                    case "dimmer_output":
                        mDeviceManager.setDeviceGroupStatus();
                        mGenericAdapter.notifyDataSetChanged(mGroupInfo);
                        break;
                }

                break;

        }
    }

    @Override
    public void refresh() {
        Log.d(TAG, "refresh()");

        // On Lan the list is rebuilt from local data; on Controller the current controller is only
        // asked for its groups, and nothing here rebuilds the list.
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            if (null != mDeviceManager) {
                getGroups();
                mDeviceManager.setDeviceGroupStatus();
                mGenericAdapter.notifyDataSetChanged(mGroupInfo);
            }

        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            if (null == mMainService) {
                return;
            }

            ControllerManager controllerManager = mMainService.getControllerManager();
            if (null == controllerManager) {
                return;
            }

            Controller controller = controllerManager.getCurrentController();
            if (null != controller) {
                controller.getGroups();
            }
        }

    }

    @Override
    public void reloadDevices() {
        if (null != mDeviceManager) {
            getGroups();
            mDeviceManager.setDeviceGroupStatus();
            mGenericAdapter.notifyDataSetChanged(mGroupInfo);
        }
    }

    @Override
    public void clearDevices() {
        // Empties the list and redraws without touching the device manager or the locate timers.
        mGroupInfo.clear();
        mGenericAdapter.notifyDataSetChanged(mGroupInfo);
    }
}
