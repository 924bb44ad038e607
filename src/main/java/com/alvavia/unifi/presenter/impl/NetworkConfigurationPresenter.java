/*
 * Sends the Wi-Fi settings chosen on the phone to the Bluetooth devices and saves them. The
 * constructor binds to MainService, and onServiceConnected later fills in the device manager and
 * BLE manager. Until that happens, completeConfiguration returns without doing anything. When it
 * runs, it queues a fixed command sequence on the matching BleUtility objects, starts the
 * BleManager once, and hands the Wi-Fi info to the DeviceManager. A private helper joins the
 * handset itself to the same network through WifiManager. onDestroy releases the binding made in
 * the constructor.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.alvavia.unifi.presenter.command.ConnectCommand;
import com.alvavia.unifi.presenter.command.ConnectToWifiCommand;
import com.alvavia.unifi.presenter.command.DisconnectCommand;
import com.alvavia.unifi.presenter.command.GetInfoCommand;
import com.alvavia.unifi.presenter.command.WifiStatusCommand;
import com.alvavia.unifi.presenter.interfaces.INetworkConfigurationPresenter;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.INetworkConfigurationView;

import java.util.List;

public class NetworkConfigurationPresenter implements INetworkConfigurationPresenter {

    private static final String TAG = "NetworkConfigurationPresenter";
    /**
     * WifiConfiguration expects ASCII SSIDs and pre-shared keys wrapped in double quotes, so this
     * is put around both values in connectToNetwork.
     */
    private static final String QUOTATION_CHARACTER = "\"";

    /**
     * Taken fresh from the BleManager on each completeConfiguration call, so the list reflects the
     * devices present at that moment.
     */
    private List<BleUtility> mBleUtilities;
    private Context mContext;
    private MainService mService;
    private DeviceManager mDeviceManager;
    private BleManager mBleManager;
    private WifiInfo mWifiInfo;
    private String mBluetoothDeviceName;
    private INetworkConfigurationView mINetworkConfigurationView;

    /**
     * The binding is asynchronous, so mService, mDeviceManager and mBleManager stay null after
     * construction until onServiceConnected runs.
     */
    public NetworkConfigurationPresenter(INetworkConfigurationView iNetworkConfigurationView, Context context, WifiInfo wifiInfo, String bluetoothDeviceName) {
        mINetworkConfigurationView = iNetworkConfigurationView;
        mContext = context;
        mWifiInfo = wifiInfo;
        mBluetoothDeviceName = bluetoothDeviceName;

        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Connecting fills in all three service-derived fields. Disconnecting clears only mService, so
     * the two managers keep their last references.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mService.getDeviceManager();
            mBleManager = mService.getBleManager();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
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
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void completeConfiguration(boolean applyAll, boolean isSave) {
        Log.d(TAG, "completeConfiguration(), apply = " + applyAll + ", save = " + isSave);

        // Returns quietly if the service has not connected yet, before any flag or queue is
        // touched.
        if (mBleManager == null) {
            return;
        }

        mBleUtilities = mBleManager.getBleUtilities();
        if (mBleUtilities == null) {
            return;
        }

        int bleUtilityCount = 0;
        // Set before any commands are queued. NetworkSelectorPresenter.onResume reads this flag
        // through getNetworkConnectionProcess and closes its screen while it is true.
        mBleManager.setNetworkConnectionProcess(true);

        // With applyAll, every device without a prior network error is configured. Otherwise only
        // the device whose name matches the one given to the constructor is configured.
        if (applyAll) {
            for (BleUtility bleUtility : mBleUtilities) {
                // 設定再適用時, 通信エラーが発生しているBleUtilityには設定を行わない
                if (!bleUtility.mNetworkNotConnected) {
                    // A connected device skips ConnectCommand. The rest of the order is fixed:
                    // firmware-version query, Wi-Fi connect, status check, disconnect. Each
                    // command relies on the link opened by the one before it.
                    if (bleUtility.isConnected()) {
                        bleUtility.addBleCommand(new GetInfoCommand(bleUtility, "fwversion"));
                        bleUtility.addBleCommand(new ConnectToWifiCommand(bleUtility, mWifiInfo));
                        bleUtility.addBleCommand(new WifiStatusCommand(bleUtility));
                        bleUtility.addBleCommand(new DisconnectCommand(bleUtility));
                    } else {
                        bleUtility.addBleCommand(new ConnectCommand(bleUtility));
                        bleUtility.addBleCommand(new GetInfoCommand(bleUtility, "fwversion"));
                        bleUtility.addBleCommand(new ConnectToWifiCommand(bleUtility, mWifiInfo));
                        bleUtility.addBleCommand(new WifiStatusCommand(bleUtility));
                        bleUtility.addBleCommand(new DisconnectCommand(bleUtility));
                    }
                    // Counted only for the closing log line. It does not affect what is executed.
                    bleUtilityCount++;
                }
            }
            // Called once after every device's queue is filled, so all queued devices start from a
            // single execute.
            mBleManager.execute();
        } else {
            for (BleUtility bleUtility : mBleUtilities) {
                // 選択されたBluetoothデバイスにのみ設定コマンドをキューする
                if (bleUtility.getName().equals(mBluetoothDeviceName)) {
                    if (bleUtility.isConnected()) {
                        bleUtility.addBleCommand(new GetInfoCommand(bleUtility, "fwversion"));
                        bleUtility.addBleCommand(new ConnectToWifiCommand(bleUtility, mWifiInfo));
                        bleUtility.addBleCommand(new WifiStatusCommand(bleUtility));
                        bleUtility.addBleCommand(new DisconnectCommand(bleUtility));
                    } else {
                        bleUtility.addBleCommand(new ConnectCommand(bleUtility));
                        bleUtility.addBleCommand(new GetInfoCommand(bleUtility, "fwversion"));
                        bleUtility.addBleCommand(new ConnectToWifiCommand(bleUtility, mWifiInfo));
                        bleUtility.addBleCommand(new WifiStatusCommand(bleUtility));
                        bleUtility.addBleCommand(new DisconnectCommand(bleUtility));
                    }
                    bleUtilityCount++;
                }
            }
            mBleManager.execute();
        }

        // Runs even when no device matched (count 0), so the Wi-Fi info is still stored according
        // to isSave.
        if (mDeviceManager != null) {
            mDeviceManager.setWifiInfo(mWifiInfo, isSave);
        }

        // For example, with three utilities where one has mNetworkNotConnected set and applyAll is
        // true, this logs 2.
        Log.d(TAG, "completeConfiguration(), total " + bleUtilityCount + " BleUtilities will be executed");
    }

    /**
     * Joins the handset's own Wi-Fi to mWifiInfo. It does nothing if the handset is already on
     * that SSID.
     */
    private void connectToNetwork() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // 接続済みWi-Fi(SSID)と設定するWi-Fi(SSID)が一致する場合、再接続しない
        android.net.wifi.WifiInfo existingConnectionInfo = wifiManager.getConnectionInfo();
        if (existingConnectionInfo != null) {
            // getSSID returns quoted names. One leading and one trailing quote are stripped, e.g.
            // "\"Home\"" becomes Home, so the name compares equal to mWifiInfo.getName().
            String existingSsid = existingConnectionInfo.getSSID().replaceFirst("^\"", "").replaceFirst("\"$", "");
            String newSsid = mWifiInfo.getName();
            if (newSsid.equals(existingSsid)) {
                return;
            }
        }

        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // For a network named Home, this stores "\"Home\"".
        wifiConfiguration.SSID = QUOTATION_CHARACTER + mWifiInfo.getName() + QUOTATION_CHARACTER;
        // If encryption is on, the password is used as a quoted WPA pre-shared key. Otherwise the
        // network is configured as open, with KeyMgmt.NONE.
        if (mWifiInfo.getEncryption()) {
            wifiConfiguration.preSharedKey = QUOTATION_CHARACTER + mWifiInfo.getPassword() + QUOTATION_CHARACTER;
        } else {
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int networkId = wifiManager.addNetwork(wifiConfiguration);
        // Passing true disables the other saved networks, so the reconnect that follows goes to
        // the newly added one.
        boolean disableOthers = true;
        wifiManager.enableNetwork(networkId, disableOthers);
        wifiManager.reconnect();
    }
}
