/*
 * Presents a checklist of devices for a quick-setup screen, built from the DeviceManager of the
 * bound MainService. The constructor binds the service. Once it connects, the quick-setup dimmers
 * and the devices of the group matching the given name become pre-selected DeviceSelector rows,
 * sorted by name, placed under section headers and pushed to the list adapter. User actions either
 * toggle a row or save: selected lights go back into the group and selected dimmers become the
 * quick-setup dimmers. setAdapter must run before the service connects, and onDestroy releases the
 * binding made in the constructor.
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
import com.alvavia.unifi.presenter.interfaces.IQuickSetupCheckerPresenter;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.interfaces.IQuickSetupCheckerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuickSetupCheckerPresenter implements IQuickSetupCheckerPresenter {
    /**
     * Flat row list shared with the adapter, in display order, with header rows placed between the
     * device rows.
     */
    private List<DeviceSelector> mDeviceSelectors = new ArrayList<>();
    private DeviceManager mDeviceManager;
    private String mGroupName;
    private IQuickSetupCheckerView mIQuickSetupCheckerView;
    /**
     * Group whose name equals mGroupName. It stays null when no name was given or none matches,
     * and then Save skips the group update.
     */
    private DeviceGroup mDeviceGroup;
    private Context mContext;
    private MainService mMainService;
    private QuickSetupCheckerData mQuickSetupCheckerData;
    private GenericAdapter mGenericAdapter;


    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // Must pass the same mServiceConnection instance that the constructor bound.
        mContext.unbindService(mServiceConnection);
    }

    public QuickSetupCheckerPresenter(IQuickSetupCheckerView iQuickSetupCheckerView, Context context, String groupName) {
        mIQuickSetupCheckerView = iQuickSetupCheckerView;
        mContext = context;
        mGroupName = groupName;
        mQuickSetupCheckerData = new QuickSetupCheckerData();
        // BIND_AUTO_CREATE starts MainService if needed. The rows are filled only later, in
        // onServiceConnected.
        mContext.bindService(new Intent(mContext,MainService.class),mServiceConnection,Context.BIND_AUTO_CREATE);
    }

    @Override
    public void setAdapter(IGenericAdapterView adapterView, ListView listView) {
        // With either argument missing no adapter is created, so the later notifyDataSetChanged
        // calls would have none to use.
        if (adapterView == null || listView == null) {
            return;
        }
        mGenericAdapter = new GenericAdapter(adapterView);
        listView.setAdapter(mGenericAdapter);

    }

    @Override
    public void setAction(Action action) {
        switch (action.mActionType) {
            case SelectDevice:
                DeviceSelector deviceSelector = action.mDeviceSelector;
                // Toggles the row in place, then hands the same list back so the adapter redraws
                // it.
                deviceSelector.mSelected = !deviceSelector.mSelected;
                mGenericAdapter.notifyDataSetChanged(mDeviceSelectors);
                break;
            case Save:
                List<Device> list = new ArrayList<>();
                List<Dimmer> dimmerList = new ArrayList<>();
                for (DeviceSelector deviceSelector1 : mDeviceSelectors) {
                    // Header rows have mSelected false, so the && stops before their null mDevice
                    // is read.
                    if (deviceSelector1.mSelected && deviceSelector1.mDevice.getProduct() == Device.Product.Light) {
                        list.add(deviceSelector1.mDevice);
                    }
                    if (deviceSelector1.mSelected && deviceSelector1.mDevice.getProduct()==Device.Product.Dimmer) {
                        dimmerList.add((Dimmer) deviceSelector1.mDevice);
                    }
                }
                // The group keeps its current showing name and receives only the selected lights,
                // or an empty list if none are selected. Dimmers are saved even when there is no
                // group.
                if (mDeviceGroup != null)
                mDeviceManager.updateGroup(mDeviceGroup,mDeviceGroup.getShowingName(),list);
                mDeviceManager.setQuickSetupDimmers(dimmerList);
                break;
            default:
                break;
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder)service).getService();
            mDeviceManager = mMainService.getDeviceManager();
            List<IGroup> groupList = mDeviceManager.getGroups();
            if (mGroupName!=null) {
                for (IGroup iGroup : groupList) {
                    // There is no break, so if several groups share the name, the last one in the
                    // list wins.
                    if (iGroup.getName().equals(mGroupName))
                    mDeviceGroup = (DeviceGroup)iGroup;
                }
            }

            List<DeviceSelector> dimmerdeviceSelectorList=new ArrayList<>();

            if (mDeviceManager.getQuickSetupDimmers() != null) {
                for (Dimmer device : mDeviceManager.getQuickSetupDimmers()) {
                    DeviceSelector dimmerSelector = new DeviceSelector();
                    dimmerSelector.mDevice = device;
                    dimmerSelector.mSelected = true;
                    dimmerdeviceSelectorList.add(dimmerSelector);

                }
            }
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(dimmerdeviceSelectorList, new Comparator<DeviceSelector>() {
                @Override
                public int compare(DeviceSelector o1, DeviceSelector o2) {
                    return o1.mDevice.getShowingName().compareTo(o2.mDevice.getShowingName());
                }
            });

            List<DeviceSelector> deviceSelectorList = new ArrayList<>();
            if (mDeviceGroup != null) {
                for (Device device : mDeviceGroup.getDevices()) {
                    DeviceSelector deviceSelector = new DeviceSelector();
                    deviceSelector.mDevice = device;
                    deviceSelector.mSelected = true;
                    deviceSelectorList.add(deviceSelector);
                }
            }
            Collections.sort(deviceSelectorList, new Comparator<DeviceSelector>() {
                @Override
                public int compare(DeviceSelector o1, DeviceSelector o2) {
                    return o1.mDevice.getShowingName().compareTo(o2.mDevice.getShowingName());
                }
            });
            // Example: 2 dimmers and 3 group devices give 7 rows, in this order: a Dimmer header
            // with count 2, the two dimmers, a Light header with count 3, then the three devices.
            // An empty section gets no header at all.
            if (!dimmerdeviceSelectorList.isEmpty()){
                addHeader(HeaderType.Dimmer,dimmerdeviceSelectorList.size());
                mDeviceSelectors.addAll(dimmerdeviceSelectorList);
            }

            if (!deviceSelectorList.isEmpty()) {
                addHeader(HeaderType.Light,deviceSelectorList.size());
                mDeviceSelectors.addAll(deviceSelectorList);
            }

            // Relies on setAdapter having already run, since mGenericAdapter is assigned only
            // there.
            mGenericAdapter.notifyDataSetChanged(mDeviceSelectors);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared. mDeviceManager and the rows keep the values
            // from the connection.
            mMainService = null;
        }
    };

    // Header rows carry no device, only the section type and its item count
    private void addHeader(HeaderType headerType,int number) {
        DeviceSelector header = new DeviceSelector();
        header.mDevice = null;
        // Unselected, so Save's checks skip header rows entirely.
        header.mSelected = false;
        header.mHeaderType = headerType;
        header.mCount=number;
        mDeviceSelectors.add(header);
    }
}
