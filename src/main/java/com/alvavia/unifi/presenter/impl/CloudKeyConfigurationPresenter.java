/*
 * Presents the configuration screen for one Cloud Key. The constructor binds MainService, and once
 * the service connects the presenter looks up the BLE utility for the key's MAC and registers for
 * device and controller-connection callbacks. A list view can be attached through setAdapter,
 * after which notifyDataSetChanged pushes the device selector list into its adapter. onDestroy
 * must be called to remove both listeners and unbind the connection opened by the constructor. The
 * only state a callback changes is the shared connection point, which a successful login sets to
 * Controller.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListView;

import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.interfaces.ICloudKeyConfigurationPresenter;
import com.alvavia.unifi.presenter.listener.IConnectToDeviceListener;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.ICloudKeyConfigurationView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudKeyConfigurationPresenter implements ICloudKeyConfigurationPresenter {
    private static final String TAG = CloudKeyConfigurationPresenter.class.getSimpleName();

    private ICloudKeyConfigurationView mICloudKeyConfigurationView;
    private Context mContext;
    private GenericAdapter mAdapter;

    private CloudKeyInfo mCloudKeyInfo;
    private List<String> mDeviceIds;
    /**
     * Wrapped with Collections.synchronizedList so that single add, remove and get calls from
     * different threads are serialized; iterating still needs a lock on the list itself.
     */
    private final List<DeviceSelector> mDeviceSelectors = Collections.synchronizedList(new ArrayList<DeviceSelector>());

    private MainService mMainService;
    private BleManager mBleManager;
    private BleUtility mBleUtility;

    /**
     * The service fields below stay null from construction until Android delivers
     * onServiceConnected on the main thread.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            mBleManager = mMainService.getBleManager();

            // Without a BleManager the method returns before registering either listener, so
            // neither callback object fires for this presenter.
            if (null == mBleManager)
                return;

            // Precondition: mCloudKeyInfo must be non-null here, because its MAC selects which BLE
            // utility this screen works with.
            mBleUtility = mBleManager.getBleUtility(mCloudKeyInfo.getMac());
            mBleManager.addConnectToDeviceListener(mIConnectToDeviceListener);
            mMainService.getConnectionManager().addConnectionListener(mIConnectionListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; mBleManager keeps its value, so onDestroy can
            // still remove the device listener after a disconnect.
            mMainService = null;
        }
    };

    private IConnectToDeviceListener mIConnectToDeviceListener = new IConnectToDeviceListener() {
        @Override
        public void onDeviceConnected() {
        }

        @Override
        public void onDeviceDisconnected() {
        }

        @Override
        public void onDeviceConnectedFailed(BleUtility bleUtility) {
        }

        @Override
        public void onWifiScanned(List<WifiInfo> wifiInfos) {
        }

        @Override
        public void onWifiScannedFailed() { }

        @Override
        public void onCommandSuccess(BleUtility bleUtility, IBleCommand.Command command) {
            switch (command) {
                default:
                    break;
            }
        }

        @Override
        public void onCommandError(BleUtility bleUtility, IBleCommand.CommandError commandError) {
            if (null != mICloudKeyConfigurationView && mICloudKeyConfigurationView.getVisibility()) {
                switch (commandError) {
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCommandExecuted(BleUtility bleUtility) {

        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String response) {
            switch (topic) {
                case LogIn:
                    // This is called on the ConnectionManager class rather than on an instance, so
                    // the connection point is shared state and not held per presenter.
                    ConnectionManager.setConnectionPoint(ConnectionPoint.Controller);
                    break;
                case GetDevices:
                    Log.d("Kestrel", "mIConnectionListener, onResponse(), GetDevices");
                    break;
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String reason) {
            switch (topic) {
                case Registration:
                case LogIn:
                    Log.d("Kestrel", "mIConnectionListener, onFailure(), topic = " + topic);
                    break;
                default:
                    break;
            }
        }
    };

    public CloudKeyConfigurationPresenter(ICloudKeyConfigurationView view, Context context, CloudKeyInfo cloudKeyInfo, ArrayList<String> deviceIds) {
        mICloudKeyConfigurationView = view;
        mContext = context;
        mCloudKeyInfo = cloudKeyInfo;
        mDeviceIds = deviceIds;

        // BIND_AUTO_CREATE starts MainService if it is not running. Listener setup therefore
        // happens later in onServiceConnected rather than here, and the binding is released in
        // onDestroy.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The null checks cover onDestroy arriving before the service connected, when neither
        // listener had been registered.
        if (null != mMainService)
            mMainService.getConnectionManager().removeConnectionListener(mIConnectionListener);

        if (null != mBleManager)
            mBleManager.removeConnectToDeviceListener(mIConnectToDeviceListener);

        // Unbinding comes last, after the listeners have been removed through the service
        // references still held.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setAction(Action action) {
        switch (action.mActionType) {
            default:
        }
    }

    @Override
    public void setAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        // A missing view or list makes this return without doing anything, and any adapter set
        // earlier stays in place.
        if (null == iGenericAdapterView || null == listView) {
            return;
        }

        mAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mAdapter);
    }

    /**
     * This does nothing until setAdapter has created an adapter; after that it hands the current
     * selector list to the adapter.
     */
    private void notifyDataSetChanged() {
        if (null != mAdapter)
            mAdapter.notifyDataSetChanged(mDeviceSelectors);
    }
}
