/*
 * Lists the connected Light devices from MainService, sorted by display name, in a ListView, and
 * passes a tapped device to the view. Binding to the service triggers the first load, and each
 * resume reloads the list. setAdapter has to be called before either load, because reloadDevice
 * pushes the result into the adapter it creates.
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
import com.alvavia.unifi.presenter.interfaces.IEnergyPresenter;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IEnergyView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnergyPresenter implements IEnergyPresenter {
    private static final String TAG = "EnergyPresenter";
    private MainService mMainService;
    private GenericAdapter mGenericAdapter;
    /**
     * Reused across reloads: it is cleared and refilled each time, then handed to the adapter.
     */
    private List<Device> mDevices = new ArrayList<>();
    private IEnergyView mIEnergyView;
    private Context mContext;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            // The first device list is built as soon as the service is available.
            reloadDevice();
        }

        @Override
        public void onServiceDisconnected(
                ComponentName className) {
            mMainService = null;
        }
    };

    public EnergyPresenter(
            IEnergyView mIEnergyView,
            Context context) {
        this.mIEnergyView = mIEnergyView;
        this.mContext = context;
        this.mContext.bindService(
                new Intent(mContext, MainService.class),
                mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        reloadDevice();
    }

    @Override
    public void onDestroy() {
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAdapter(
            IGenericAdapterView iGenericAdapterView,
            ListView listView) {
        // With a null view or ListView no adapter is created, and mGenericAdapter stays unset.
        if (iGenericAdapterView == null || listView == null) {
            return;
        }
        mGenericAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mGenericAdapter);
        listView.setOnItemClickListener(mListItemClickListener);
    }

    private void reloadDevice() {
        if (mMainService == null) {
            return;
        }
        DeviceManager deviceManager = mMainService.getDeviceManager();
        if (deviceManager != null) {
            mDevices.clear();
            for (Device d : deviceManager.getDevices()) {
                // Only devices that are connected and are Light instances are listed; all others
                // are skipped.
                if (d.getConnected() && d instanceof Light) {
                    mDevices.add(d);
                }
            }

            // The list is ordered by display name in plain String order, so the comparison is
            // case-sensitive.
            Collections.sort(mDevices, new Comparator<Device>() {
                @Override
                public int compare(Device device1, Device device2) {
                    return device1.getShowingName().compareTo(device2.getShowingName());
                }
            });

            // This needs mGenericAdapter from setAdapter; the whole freshly filtered list is
            // pushed to it on every reload.
            mGenericAdapter.notifyDataSetChanged(mDevices);
        }
    }

    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
                AdapterView<?> adapterView,
                View view,
                int i,
                long l) {
            Object object = mGenericAdapter.getItem(i);

            // Only a Device item with a view present is forwarded; anything else is only logged,
            // naming whichever condition failed.
            if (object instanceof Device && mIEnergyView != null) {
                mIEnergyView.clickItem((Device) object);
            } else {
                if (!(object instanceof Device)) {
                    Log.e(TAG, "mListItemClickListener, onItemClick(), object is not instanceof Device");
                }
                if (mIEnergyView == null) {
                    Log.e(TAG, "mListItemClickListener, onItemClick(), mIEnergyView is null");
                }
            }
        }
    };
}
