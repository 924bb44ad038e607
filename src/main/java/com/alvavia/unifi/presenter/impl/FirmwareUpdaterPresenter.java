/*
 * Drives the firmware update screen by binding to MainService when constructed. Once the service
 * connects, it sorts the connected devices into three lists: pending update, adopted by a
 * controller, and up to date. Each refresh sorts those lists, stores their counts in a shared data
 * object and pushes them to the view and to up to three list adapters. User actions start upgrades
 * on the service's worker thread handler. Connection callbacks add devices whose upgrade succeeded
 * to the up-to-date list. Adapters may be attached before or after the service connects, because a
 * refresh skips any adapter still null; onDestroy undoes the listener registration and the
 * binding.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListView;

import com.alvavia.unifi.presenter.adapter.FirmwareUpdateAdapter;
import com.alvavia.unifi.presenter.interfaces.IFirmwareUpdaterPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.view.interfaces.IFirmwareUpdaterView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FirmwareUpdaterPresenter implements IFirmwareUpdaterPresenter {
    /**
     * The three device lists are filled in onServiceConnected and re-sorted on every refresh; each
     * feeds the adapter of the same name.
     */
    private List<Device> mNeedUpdateDevices = new ArrayList<>();
    private List<Device> mAdoptedByControllerDevices = new ArrayList<>();
    private List<Device> mUpToDateDevices = new ArrayList<>();

    private IFirmwareUpdaterView mIFirmwareUpdaterView;
    private FirmwareUpdateAdapter mNeedUpdateGenericAdapter;
    private FirmwareUpdateAdapter mAdoptedByControllerAdapter;
    private FirmwareUpdateAdapter mUpToDateGenericAdapter;
    private Context mContext;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; setAction takes its worker
     * thread handler to run upgrades.
     */
    private MainService mMainService;
    private FirmwareUpdaterData mFirmwareUpdaterData;
    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;

    @Override
    public void setNeedUpdateAdapter(IGenericAdapterView viewHolderBinder, ListView listView) {
        if (viewHolderBinder == null || listView == null) {
            return;
        }

        mNeedUpdateGenericAdapter = new FirmwareUpdateAdapter(viewHolderBinder, this);
        listView.setAdapter(mNeedUpdateGenericAdapter);
    }

    @Override
    public void setAdoptedByControllerAdapter(IGenericAdapterView viewHolderBinder, ListView listView) {
        if (viewHolderBinder == null || listView == null) {
            return;
        }

        mAdoptedByControllerAdapter = new FirmwareUpdateAdapter(viewHolderBinder, this);
        listView.setAdapter(mAdoptedByControllerAdapter);
    }

    @Override
    public void setUpToDateAdapter(IGenericAdapterView viewHolderBinder, ListView listView) {
        if (viewHolderBinder == null || listView == null) {
            return;
        }

        mUpToDateGenericAdapter = new FirmwareUpdateAdapter(viewHolderBinder, this);
        listView.setAdapter(mUpToDateGenericAdapter);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later, so the
     * lists stay empty until then.
     */
    public FirmwareUpdaterPresenter(IFirmwareUpdaterView firmwareUpdaterView, Context context) {
        mIFirmwareUpdaterView = firmwareUpdaterView;
        mContext = context;
        mFirmwareUpdaterData = new FirmwareUpdaterData();

        mContext.bindService(new Intent(mContext, MainService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public FirmwareUpdaterData getFirmwareUpdaterData() {
        return mFirmwareUpdaterData;
    }

    @Override
    public void setAction(Action action) {
        switch (action.actionType) {
            case Update:
                if (action.device != null) {
                    // The device leaves the pending list even though its upgrade is only starting;
                    // removing a null device changes nothing unless the list holds a null.
                    action.device.firmwareUpgrade(mMainService.getWorkerThreadHandler());
                }
                mNeedUpdateDevices.remove(action.device);
                break;
            case UpdateAll:
                // Devices already Processing are skipped so a running upgrade is not started
                // twice, yet the clear below empties the whole list, skipped devices included.
                for (Iterator<Device> iterator = mNeedUpdateDevices.iterator(); iterator.hasNext(); ) {
                    Device device = iterator.next();
                    if (device.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.Processing) {
                        continue;
                    }
                    device.firmwareUpgrade(mMainService.getWorkerThreadHandler());
                }
                mNeedUpdateDevices.clear();
                break;
            case FirmwareUpdateChannelChange:
                // The channel change goes to every device the manager knows, not only the listed
                // ones, and does nothing before the service connects.
                if (mDeviceManager != null) {
                    for (Device device : mDeviceManager.getDevices()) {
                        device.firmwareUpdateChannelChange(action.mFirmwareUpdateChannel);
                    }
                }
                break;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // The listeners are only registered once the service connects, so the manager is
        // null-checked first.
        if(mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void onResume() {

    }

    private void notifyDataSetChanged() {
        // Order is product descending, then showing name ascending; for example a device of
        // product B sorts before one of product A, and two devices of the same product named x and
        // y keep x first.
        Collections.sort(mNeedUpdateDevices, new Comparator<Device>() {
            @Override
            public int compare(final Device object1, final Device object2) {
                if (object1.getProduct() != object2.getProduct()) {
                    return object2.getProduct().compareTo(object1.getProduct());
                }
                return object1.getShowingName().compareTo(object2.getShowingName());
            }
        });

        Collections.sort(mAdoptedByControllerDevices, new Comparator<Device>() {
            @Override
            public int compare(final Device object1, final Device object2) {
                if (object1.getProduct() != object2.getProduct()) {
                    return object2.getProduct().compareTo(object1.getProduct());
                }
                return object1.getShowingName().compareTo(object2.getShowingName());
            }
        });

        Collections.sort(mUpToDateDevices, new Comparator<Device>() {
            @Override
            public int compare(final Device object1, final Device object2) {
                if (object1.getProduct() != object2.getProduct()) {
                    return object2.getProduct().compareTo(object1.getProduct());
                }
                return object1.getShowingName().compareTo(object2.getShowingName());
            }
        });

        // The view reads these counts through getFirmwareUpdaterData, so they must be written
        // before updateStatus below.
        mFirmwareUpdaterData.mNeedUpdateCount = mNeedUpdateDevices.size();
        mFirmwareUpdaterData.mAdoptedByControllerCount = mAdoptedByControllerDevices.size();
        mFirmwareUpdaterData.mUpToDateCount = mUpToDateDevices.size();
        // All updated only when every pending device is already processing
        boolean updateAll = true;
        // With an empty pending list the loop never runs and the flag stays true; a list of one
        // Processing and one NeedUpdate device gives false.
        for (Device device : mNeedUpdateDevices) {
            if (device.getFirmwareUpdateStatus() != Device.FirmwareUpdateStatus.Processing) {
                updateAll = false;
            }
        }
        mFirmwareUpdaterData.mAllUpdated = updateAll;

        if(mIFirmwareUpdaterView != null) {
            mIFirmwareUpdaterView.updateStatus();
        }

        // Each adapter gets its list tagged with the section it shows; adapters not yet attached
        // are skipped and pick up data on a later refresh.
        if (mNeedUpdateGenericAdapter != null) {
            mNeedUpdateGenericAdapter.notifyDataSetChanged(mNeedUpdateDevices, Update.NeedUpdate);
        }
        if (mAdoptedByControllerAdapter != null) {
            mAdoptedByControllerAdapter.notifyDataSetChanged(mAdoptedByControllerDevices, Update.AdoptedByController);
        }
        if (mUpToDateGenericAdapter != null) {
            mUpToDateGenericAdapter.notifyDataSetChanged(mUpToDateDevices, Update.UpToDate);
        }
    }

    /**
     * Moves devices whose upgrade reports Success from the pending list to the up-to-date list;
     * up-to-date is then sorted by showing name only, unlike the product-first order a refresh
     * applies.
     */
    private void rearrangeDevices() {
        List<Device> devices = new ArrayList<>();
        for (Device device : mNeedUpdateDevices) {
            if (device.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.Success) {
                devices.add(device);
            }
        }
        // Returning here avoids a needless sort when nothing succeeded.
        if (devices.isEmpty()) {
            return;
        }
        // Matches are gathered first and removed afterwards, so the pending list is not changed
        // while it is being iterated.
        mNeedUpdateDevices.removeAll(devices);
        mUpToDateDevices.addAll(devices);

        Collections.sort(mUpToDateDevices, new Comparator<Device>() {
            @Override
            public int compare(final Device object1, final Device object2) {
                return object1.getShowingName().compareTo(object2.getShowingName());
            }
        });
    }

    /**
     * Called by the adapters, which receive this presenter, and forwarded to the view with the
     * section that is ready.
     */
    public void adapterReady(Update update) {
        if (mIFirmwareUpdaterView != null) {
            mIFirmwareUpdaterView.adapterReady(update);
        }
    }

    /**
     * A Success device is added to the up-to-date list at most once because of the contains check,
     * but it stays in whichever list already held it; a refresh follows every change whatever
     * isConnected says.
     */
    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean isConnected) {
            if(device.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.Success) {
                if(!mUpToDateDevices.contains(device)) {
                    mUpToDateDevices.add(device);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onMessageGot(Device device, String messageType, String message) {

        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String result) {
            // Reacts only while the view reports itself visible and only to the DeviceOnline
            // topic, applying the same Success rule as the status listener.
            if(mIFirmwareUpdaterView != null && mIFirmwareUpdaterView.getVisibility()) {
                switch (topic) {
                    case DeviceOnline:
                        if(device.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.Success) {
                            if(!mUpToDateDevices.contains(device)) {
                                mUpToDateDevices.add(device);
                            }
                        }
                        notifyDataSetChanged();
                        break;
                }
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String message) {

        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type; the managers are cached here
            // and the listeners registered before the first refresh.
            mMainService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mMainService.getDeviceManager();
            mConnectionManager = mMainService.getConnectionManager();

            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            // Disconnected devices are skipped; NeedUpdate devices split by adoption, Latest
            // devices count as up to date, and devices in Processing or Success appear in no list
            // at first.
            for (Device device : mDeviceManager.getDevices()) {
                if(!device.getConnected()) continue;
                if (device.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.NeedUpdate) {
                    if(device.getAdopted()) {
                        mAdoptedByControllerDevices.add(device);
                    } else {
                        mNeedUpdateDevices.add(device);
                    }
                } else if (device.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.Latest) {
                    mUpToDateDevices.add(device);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; the managers, the registered listeners and
            // the lists keep their last values.
            mMainService = null;
        }
    };
}
