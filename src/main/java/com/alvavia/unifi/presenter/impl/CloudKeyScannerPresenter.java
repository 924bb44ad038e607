/*
 * Lists the Cloud Key devices known to the background service's BLE manager and shows them as
 * pages of a ViewPager. The constructor binds MainService. Once the binding connects, the BLE
 * utilities are filtered to CloudKeyBleUtility entries, sorted by name and copied into a shared
 * list. Both the pager adapter and getCurrentCloudKeyInfo read that list. The view pager and
 * fragment manager come from setAdapter, so that call has to happen before the service connects,
 * and the scan runs only if the view reports itself visible at that moment.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.alvavia.unifi.presenter.adapter.GenericViewPagerAdapter;
import com.alvavia.unifi.presenter.interfaces.ICloudKeyScannerPresenter;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.CloudKeyBleUtility;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.ICloudKeyScannerView;
import com.alvavia.unifi.view.interfaces.IGenericViewPagerAdapterView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CloudKeyScannerPresenter implements ICloudKeyScannerPresenter {

    private static final String TAG = "CloudKeyScannerPresenter";
    private ICloudKeyScannerView mICloudKeyScannerView;
    private IGenericViewPagerAdapterView mIGenericViewPagerAdapterView;
    private Context mContext;
    private MainService mMainService;
    private GenericViewPagerAdapter mGenericViewPagerAdapter;
    private BleManager mBleManager;
    /**
     * Shared with the pager adapter and read by index through getCurrentCloudKeyInfo; it is
     * replaced as a whole under its own lock rather than edited entry by entry, and after an empty
     * scan it holds one placeholder entry.
     */
    private final List<CloudKeyInfo> mCloudKeyInfoList = Collections.synchronizedList(new ArrayList<CloudKeyInfo>());
    private FragmentManager mFragmentManager;
    private ViewPager mViewPager;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            mBleManager = mMainService.getBleManager();
            // Without a BLE manager there is nothing to list, so the pager is left without an
            // adapter.
            if (mBleManager == null) {
                return;
            }
            getCloudKeyInfoList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared here; mBleManager keeps its last value.
            mMainService = null;
        }
    };

    public CloudKeyScannerPresenter(ICloudKeyScannerView scannerView, Context c) {
        mICloudKeyScannerView = scannerView;
        mContext = c;
        // BIND_AUTO_CREATE starts MainService if needed; the list is built later in
        // onServiceConnected, not here.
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
        mContext.unbindService(mServiceConnection);
    }

    @Override

    public void setAdapter(IGenericViewPagerAdapterView view, FragmentManager fragmentManager, ViewPager viewPager) {
        // A null argument leaves the previous pager objects in place, and getCloudKeyInfoList
        // later passes those to the new adapter.
        if (view == null || fragmentManager == null || viewPager == null) {
            return;
        }
        mIGenericViewPagerAdapterView = view;
        mFragmentManager = fragmentManager;
        mViewPager = viewPager;
    }

    @Override
    public void setAction(Action action) {
        switch (action.actionType) {
            default:
                break;
        }
    }

    @Override
    public CloudKeyInfo getCurrentCloudKeyInfo(int index) {
        // The index follows the sorted order shown in the pager; after an empty scan, index 0
        // returns the placeholder entry.
        return mCloudKeyInfoList.get(index);
    }

    private void getCloudKeyInfoList() {
        if (mICloudKeyScannerView == null || !mICloudKeyScannerView.getVisibility() || mBleManager == null) {
            return;
        }

        List<BleUtility> bleUtilities = mBleManager.getBleUtilities();
        // Built in a local list first so the shared list is touched only once, inside the
        // synchronized block.
        List<CloudKeyInfo> cloudKeyInfoList = new ArrayList<>();
        if (bleUtilities != null) {
            for (BleUtility bleUtility : bleUtilities) {
                if (bleUtility instanceof CloudKeyBleUtility) {
                    CloudKeyInfo cloudKeyInfo = new CloudKeyInfo(("Doorbell".equals(bleUtility.getName())) ? "Doorbell" : bleUtility.getName(), bleUtility.getMac(), ((CloudKeyBleUtility) bleUtility).getIp());
                    cloudKeyInfoList.add(cloudKeyInfo);
                }
            }
        }

        // String.compareTo is case-sensitive, so for example "Zeta" sorts before "alpha" because
        // upper-case letters come first.
        Collections.sort(cloudKeyInfoList, new Comparator<CloudKeyInfo>() {
            @Override
            public int compare(CloudKeyInfo lhs, CloudKeyInfo rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        synchronized (mCloudKeyInfoList) {
            mCloudKeyInfoList.clear();
            mCloudKeyInfoList.addAll(cloudKeyInfoList);
        }

        Log.d(TAG, "getCloudKeyInfoList(), , mCloudKeyInfoList size = " + mCloudKeyInfoList.size());
        // The count is reported before the placeholder is added, so an empty scan reports 0 even
        // though the pager will show one page.
        mICloudKeyScannerView.onCloudKeyScanned(mCloudKeyInfoList.size());

        if (mCloudKeyInfoList.isEmpty()) {
            mCloudKeyInfoList.add(new CloudKeyInfo("empty_name", "empty_mac", "empty_ip"));
        }

        // A fresh adapter is created on each scan rather than refreshing the old one.
        mGenericViewPagerAdapter = new GenericViewPagerAdapter(mFragmentManager, mIGenericViewPagerAdapterView, mCloudKeyInfoList);
        mViewPager.setAdapter(mGenericViewPagerAdapter);
    }
}
