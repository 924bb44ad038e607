/*
 * Lists the other device groups so the user can pick one to import into the group editor. The
 * constructor binds to `MainService`, and on connect every `DeviceGroup` except the one being
 * edited becomes an unselected `GroupSelector` row. `ChangeGroup` keeps at most one row selected.
 * `ImportGroup` writes the chosen group's id under the `group_selector` preference key, which
 * `GroupEditorPresenter.onResume` reads and then clears. `getData` exposes `mImported` so the view
 * can tell when that hand-off is done.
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
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.interfaces.IGroupSelectorPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.view.interfaces.IGroupSelectorView;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectorPresenter implements IGroupSelectorPresenter
{
    private IGroupSelectorView mIGroupSelectorView;
    private GroupSelectorData mGroupSelectorData;
    private Context mContext;
    private MainService mMainService;
    private DeviceManager mDeviceManager;
    private GenericAdapter mGenericAdapter;
    /**
     * Rows handed to the adapter, each holding a group reference and a selected flag.
     */
    private List<GroupSelector> mGroupSelectors;
    private ConnectionManager mConnectionManager;
    private DeviceGroup mDeviceGroup;
    /**
     * Id of the group being edited, which is left out of the list. A null value excludes no group.
     */
    private String mGroupName;

    public GroupSelectorPresenter(IGroupSelectorView iGroupSelectorView, Context context, String groupName)
    {
        mGroupSelectors = new ArrayList<>();
        mIGroupSelectorView = iGroupSelectorView;
        mContext = context;
        mGroupName = groupName;
        mGroupSelectorData = new GroupSelectorData();

        // Bind to service to initial
        Intent intent = new Intent(mContext, MainService.class);
        // The binding is asynchronous, so the row list is empty until `onServiceConnected` fills
        // it.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy()
    {
        // Remove connection callbacks
        if (mConnectionManager != null)
        {
            // Removes the listener added on connect, then releases the binding made in the
            // constructor.
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAdapter(ListView listView)
    {
        if (listView == null) 
        {
            return;
        }

        // `onServiceConnected` and `ChangeGroup` use `mGenericAdapter` without a null check, so
        // this needs to run before either.
        mGenericAdapter = new GenericAdapter(mIGroupSelectorView);
        listView.setAdapter(mGenericAdapter);
    }

    @Override
    public void setAction(Action action) 
    {
        switch (action.actionType) 
        {
            case ChangeGroup:
                // Behaves like a radio button that can be unset: the clicked row flips and every
                // other row is cleared. Clicking the selected row leaves nothing selected.
                for (GroupSelector g : mGroupSelectors)
                {
                    if (g == action.groupSelector)
                    {
                        g.mSelected = !action.groupSelector.mSelected;
                    }
                    else
                    {
                        g.mSelected = false;
                    }
                }
                mGenericAdapter.notifyDataSetChanged(mGroupSelectors);
                break;
            case ImportGroup:
                String selectedGroupName = null;
                // When not saving, or when no row is selected, null is written. That clears any
                // pending request, so the editor imports nothing.
                if (action.save == true)
                {
                    for (GroupSelector g : mGroupSelectors)
                    {
                        if (g.mSelected)
                        {
                            // At most one row is selected after `ChangeGroup`, so this picks that
                            // row's group id.
                            selectedGroupName = g.mDeviceGroup.getName();
                        }
                    }
                }
                SharedPreferences prefs = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("group_selector", selectedGroupName);
                editor.apply();
                // Set on both save and cancel, marking the hand-off as finished.
                mGroupSelectorData.mImported = true;
                break;
            default:
                break;
        }
    }

    @Override
    public GroupSelectorData getData() 
    {
        return mGroupSelectorData;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            mMainService = ((MainService.MainBinder)iBinder).getService();
            mConnectionManager = mMainService.getConnectionManager();
            mConnectionManager.addConnectionListener(mIConnectionListener);
            mDeviceManager = mMainService.getDeviceManager();

            List<IGroup> groups = mDeviceManager.getGroups();
            for (IGroup group : groups)
            {
                if (group instanceof DeviceGroup)
                {
                    boolean isAdded = true;
                    // Skips the group being edited so it cannot be imported into itself. Groups
                    // without a name are always listed.
                    if (group.getName() != null && group.getName().equals(mGroupName))
                    {
                        isAdded = false;
                    }
                    if (isAdded)
                    {
                        mGroupSelectors.add(new GroupSelector((DeviceGroup) group, false));
                    }
                }
            }
            mGenericAdapter.notifyDataSetChanged(mGroupSelectors);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mMainService = null;
        }
    };

    // Callback of connection post actions
    private IConnectionListener mIConnectionListener = new IConnectionListener()
    {
        /**
         * Method that is called once device successfully publish the topic
         * @param topic Topic to the devices where the topic passed successfully
         * @param value Name of group already changed
         */
        @Override
        public void onResponse(Device device, IConnectionListener.Topic topic, String value) 
        {
            // Filter message while view is invalid
            if (mIGroupSelectorView == null || mIGroupSelectorView.getVisibility() == false) 
            {
                return;
            }

            switch (topic) 
            {
                case SetGroupName:
                    // `value` is not used; the rows are redrawn from the group objects they hold.
                    mGenericAdapter.notifyDataSetChanged(mGroupSelectors);
                    break;
            }
        }

        /**
         * Method that is called once device failed publish the topic
         * @param device Controller Device to be published with value
         * @param topic Topic to the devices where the topic failed
         * @param error Error message
         */
        @Override
        public void onFailure(Device device, Topic topic, String error) 
        {
        }
    };
}
