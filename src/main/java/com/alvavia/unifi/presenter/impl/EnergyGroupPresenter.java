/*
 * Binds to MainService and fills a list adapter with the service's device groups, sorted by
 * showing name; clicking a group row passes that group to the view. reloadDevice runs when the
 * service connects and on every onResume, and returns early until the service is bound. It calls
 * mGenericAdapter directly, so setAdapter has to be called before the service connects or the view
 * resumes.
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
import com.alvavia.unifi.presenter.interfaces.IEnergyGroupPresenter;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IEnergyGroupView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Energy group list presenter imp.
 */
public class EnergyGroupPresenter implements IEnergyGroupPresenter {

    private static final String TAG = "EnergyPresenter";

    private IEnergyGroupView mIEnergyGroupView;

    private GenericAdapter mGenericAdapter;

    /**
     * Service object.
     */
    private MainService mMainService;

    /**
     * Rebuilt in place on each reload; this same list is passed to the adapter.
     */
    private List<DeviceGroup> mGroups = new ArrayList<>();

    private Context mContext;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            reloadDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };

    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only DeviceGroup rows reach the view. Device rows are ignored, and any other type is
            // logged as an error.
            Object object = mGenericAdapter.getItem(position);
            if (object instanceof DeviceGroup && mIEnergyGroupView != null) {
                mIEnergyGroupView.clickItem((DeviceGroup) object);
            } else if (object instanceof Device) {
                //ignore
            } else {
                Log.e(TAG, "mListItemClickListener, onItemClick(), object is not instanceof Device");
            }

            // Checked separately, so a missing view is logged even when the row is a Device.
            if (mIEnergyGroupView == null) {
                Log.e(TAG, "mListItemClickListener, onItemClick(), mIEnergyView is null");
            }
        }
    };

    public EnergyGroupPresenter(IEnergyGroupView view, Context context) {
        mIEnergyGroupView = view;
        mContext = context;

        // Binding is asynchronous; the group list fills in once onServiceConnected calls
        // reloadDevice.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        reloadDevice();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAdapter(IGenericAdapterView genericAdapterView, ListView listView) {
        // If either argument is null the call does nothing, and no adapter is created.
        if (genericAdapterView == null || listView == null) {
            return;
        }

        mGenericAdapter = new GenericAdapter(genericAdapterView);
        listView.setAdapter(mGenericAdapter);
        listView.setOnItemClickListener(mListItemClickListener);
    }

    private void reloadDevice() {
        if (mMainService == null) {
            return;
        }
        DeviceManager deviceManager = mMainService.getDeviceManager();
        if (deviceManager != null) {
            mGroups.clear();
            for (IGroup group : deviceManager.getGroups()) {
                // Only DeviceGroup instances are kept; other IGroup types are skipped.
                if (group instanceof DeviceGroup) {
                    mGroups.add((DeviceGroup) group);
                }
            }

            Collections.sort(mGroups, new Comparator<DeviceGroup>() {
                @Override
                public int compare(DeviceGroup item, DeviceGroup item2) {
                    // String.compareTo is case-sensitive, so "Zone" sorts before "attic".
                    return item.getShowingName().compareTo(item2.getShowingName());
                }
            });

            // Passes the sorted list to the adapter so the rows are redrawn.
            mGenericAdapter.notifyDataSetChanged(mGroups);
        }
    }
}
