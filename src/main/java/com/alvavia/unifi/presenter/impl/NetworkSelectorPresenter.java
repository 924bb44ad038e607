/*
 * Drives the Wi-Fi list screen for a single Bluetooth device, identified by the name given to the
 * constructor. Once MainService is bound, it registers a listener and asks the device to connect
 * and scan for Wi-Fi. Requests are expressed as BleCommand values, and setBleCommand turns them
 * into command objects on the service's worker thread. Scan results arrive through the listener,
 * are sorted with the handset's current network first, and are pushed to the adapter. Another scan
 * is then queued for next time. setAdapter must have been called before a scan succeeds, and
 * methods that use mService need the binding to be complete.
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
import com.alvavia.unifi.presenter.command.ConnectCommand;
import com.alvavia.unifi.presenter.command.DisconnectCommand;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.command.ScanWifiCommand;
import com.alvavia.unifi.presenter.interfaces.INetworkSelectorPresenter;
import com.alvavia.unifi.presenter.listener.IConnectToDeviceListener;
import com.alvavia.unifi.presenter.service.BleManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.NetworkStatus;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.interfaces.INetworkSelectorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkSelectorPresenter implements INetworkSelectorPresenter {

    private static final String TAG = "NetworkSelectorPresenter";

    /**
     * Synchronized on every access. The clear, addAll and adapter notify in onCommandSuccess also
     * hold its lock, so other code locking the list never sees a half-replaced list.
     */
    private final List<WifiInfo> mWifiInfoList = Collections.synchronizedList(new ArrayList<WifiInfo>());

    private Context mContext;
    private MainService mService;
    private GenericAdapter mGenericAdapter;
    private INetworkSelectorView mINetworkSelectorView;
    private BleManager mBleManager;
    private String mBluetoothDeviceName;
    /**
     * Copied from the matching BleUtility on the worker thread each time setBleCommand runs. It is
     * null until that first happens.
     */
    private String mPassCode;

    public NetworkSelectorPresenter(INetworkSelectorView iNetworkSelectorView, Context context, String bluetoothDeviceName) {
        mINetworkSelectorView = iNetworkSelectorView;
        mContext = context;
        mBluetoothDeviceName = bluetoothDeviceName;

        // mService and mBleManager are filled only in onServiceConnected, so setBleCommand,
        // getStoredWifi and onResume have nothing to act on before then.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((MainService.MainBinder) binder).getService();

            // The listener is registered before the first commands are queued, so the Connection
            // and Scan results of that first request reach this presenter.
            mBleManager = mService.getBleManager();
            if (mBleManager != null) {
                // 初回のScan Wi-Fiを実行
                mBleManager.addConnectToDeviceListener(mIConnectToDeviceListener);

                List<BleCommand> bleCommands = new ArrayList<>();
                // Connect is listed before ScanWifi so the scan runs on an open link.
                // setBleCommand drops Connect if the device is already connected.
                bleCommands.add(BleCommand.Connect);
                bleCommands.add(BleCommand.ScanWifi);
                setBleCommand(bleCommands);
            }

            if (mINetworkSelectorView != null) {
                // Sent even when there is no BleManager, so the view always learns that the
                // binding finished.
                mINetworkSelectorView.onInfoReceived(Info.Initialized);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onResume() {
        // Before the service connects, mBleManager is null and this does nothing.
        if (mBleManager != null && mINetworkSelectorView != null) {
            // ネットワーク設定処理中の場合、画面を閉じる
            if (mBleManager.getNetworkConnectionProcess()) {
                // The loop below still runs after destroy is requested.
                mINetworkSelectorView.destroy();
            }

            List<BleUtility> bleUtilities = mBleManager.getBleUtilities();
            if (bleUtilities != null) {
                for (BleUtility bleUtility : bleUtilities) {
                    // Bluetoothデバイスから渡されたBluetoothデバイス名と一致する場合、Wi-Fi一覧を取得する
                    if (bleUtility.getName() != null && bleUtility.getName().equals(mBluetoothDeviceName)) {
                        // A scan is queued only when the device's queue is empty. After each
                        // successful scan another ScanWifiCommand is queued, so resuming does not
                        // stack a second one.
                        if (bleUtility.mIBleCommands.isEmpty()) {
                            // Commandは持っていなかった場合、ScanWifiCommandをBleUtilityにセットする
                            List<BleCommand> bleCommands = new ArrayList<>();
                            bleCommands.add(BleCommand.ScanWifi);
                            setBleCommand(bleCommands);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if (mBleManager != null) {
            // The listener is removed before unbinding so callbacks stop reaching this presenter.
            mBleManager.removeConnectToDeviceListener(mIConnectToDeviceListener);
        }

        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setAdapter(IGenericAdapterView iGenericAdapterView, ListView listView) {
        // If no ListView is given, mGenericAdapter stays unset.
        if (listView == null) {
            return;
        }

        mGenericAdapter = new GenericAdapter(iGenericAdapterView);
        listView.setAdapter(mGenericAdapter);
        listView.setOnItemClickListener(mListItemClickListener);
    }

    @Override
    public void disconnectBleDevice() {
        List<BleCommand> bleCommands = new ArrayList<>();
        // setBleCommand queues the disconnect only if the device is currently connected.
        bleCommands.add(BleCommand.Disconnect);
        setBleCommand(bleCommands);
    }

    @Override
    public WifiInfo getStoredWifi() {
        // Needs mService, so it can only be called after the binding completes.
        DeviceManager deviceManager = mService.getDeviceManager();
        return deviceManager != null ? deviceManager.getWifiInfo() : null;
    }

    @Override
    public String getConnectedWifiName() {
        return NetworkStatus.getNetworkSsid(mContext);
    }

    @Override
    public void refresh() {
        List<BleCommand> bleCommands = new ArrayList<>();
        bleCommands.add(BleCommand.ScanWifi);
        setBleCommand(bleCommands);
    }

    @Override
    public boolean isPreviousNetworkConfiguration() {
        WifiInfo wifiInfo = getStoredWifi();
        // True only when a Wi-Fi configuration is stored and it has a name.
        return wifiInfo != null && wifiInfo.getName() != null;
    }

    @Override
    public void setAction(Action action) {
        // Only the Scan action is handled. It requests connect plus scan, the same as the first
        // request after binding.
        switch (action.actionType) {
            case Scan:
                List<BleCommand> bleCommands = new ArrayList<>();
                bleCommands.add(BleCommand.Connect);
                bleCommands.add(BleCommand.ScanWifi);
                setBleCommand(bleCommands);
                break;
            default:
                break;
        }
    }

    @Override
    public String getPassCode() {
        return mPassCode;
    }

    /**
     * Posts to the service's worker thread, so the queues are changed on that thread rather than
     * the caller's. For each utility matching mBluetoothDeviceName, it records the passcode,
     * queues one command per enum value (Connect and Disconnect depend on the current link state),
     * then calls execute for that utility.
     */
    private void setBleCommand(final List<BleCommand> bleCommands) {
        mService.getWorkerThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                if (bleCommands == null) {
                    return;
                }

                if (mBleManager != null) {
                    List<BleUtility> bleUtilities = mBleManager.getBleUtilities();
                    if (bleUtilities != null) {
                        for (BleUtility bleUtility : bleUtilities) {
                            if (bleUtility.getName() != null && bleUtility.getName().equals(mBluetoothDeviceName)) {
                                // BluetoothDeviceのパスコードを保持しておく
                                mPassCode = bleUtility.getPassCode();
                                // Commands are queued in list order. For example, [Connect,
                                // ScanWifi] on a disconnected device queues ConnectCommand and
                                // then ScanWifiCommand.
                                for (BleCommand bleCommand : bleCommands) {
                                    switch (bleCommand) {
                                        case Connect:
                                            if (!bleUtility.isConnected()) {
                                                bleUtility.addBleCommand(new ConnectCommand(bleUtility));
                                            }
                                            break;
                                        case Disconnect:
                                            if (bleUtility.isConnected()) {
                                                bleUtility.addBleCommand(new DisconnectCommand(bleUtility));
                                            }
                                            break;
                                        case ScanWifi:
                                            bleUtility.addBleCommand(new ScanWifiCommand(bleUtility));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                mBleManager.execute();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the view from BleManager events. Scan results are handled only in onCommandSuccess,
     * and onWifiScanned is left empty.
     */
    private IConnectToDeviceListener mIConnectToDeviceListener = new IConnectToDeviceListener() {
        @Override
        public void onCommandExecuted(BleUtility bleUtility) {
        }

        @Override
        public void onDeviceConnected() {
            if (mINetworkSelectorView != null) {
                mINetworkSelectorView.onInfoReceived(Info.Connected);
            }
        }

        @Override
        public void onDeviceDisconnected() {
        }

        @Override
        public void onDeviceConnectedFailed(BleUtility bleUtility) {
            if (mINetworkSelectorView != null) {
                mINetworkSelectorView.onInfoReceived(Info.ConnectFailed);
            }
        }

        @Override
        public void onWifiScanned(List<WifiInfo> wifiInfoList) {
        }

        @Override
        public void onWifiScannedFailed() {
            if (mINetworkSelectorView != null) {
                mINetworkSelectorView.onInfoReceived(Info.WifiScanFailed);
            }
        }

        @Override
        public void onCommandSuccess(BleUtility bleUtility, IBleCommand.Command command) {
            // Results are dropped while the view is hidden. In that case the next ScanWifiCommand
            // is not queued either.
            if (mINetworkSelectorView != null && mINetworkSelectorView.getVisibility() && bleUtility != null) {
                WifiInfo connectedWifiInfo = null;
                String connectedWifiName = null;
                HashMap<String, WifiInfo> wifiInfoHashMap;

                switch (command) {
                    case Connection:
                        if (mINetworkSelectorView != null) {
                            mINetworkSelectorView.onInfoReceived(Info.Connected);
                        }
                        break;
                    case Scan:
                        // 接続中のWi-Fiを先頭に、それ以外を名前順に並べる
                        wifiInfoHashMap = new HashMap<>(bleUtility.getWifiInfoHashMap());
                        List<WifiInfo> listWifiInfo = new ArrayList<>();

                        for (Map.Entry<String, WifiInfo> entry : wifiInfoHashMap.entrySet()) {
                            connectedWifiName = getConnectedWifiName();
                            // Map keys are compared with the handset's current SSID. For example,
                            // with keys {Beta, Alpha, Home} and the handset on Home, the final
                            // list is [Home, Alpha, Beta].
                            if (entry.getKey().equals(connectedWifiName)) {
                                connectedWifiInfo = entry.getValue();
                            } else {
                                listWifiInfo.add(entry.getValue());
                            }
                        }

                        Collections.sort(listWifiInfo, new Comparator<WifiInfo>() {
                            @Override
                            public int compare(WifiInfo o1, WifiInfo o2) {
                                // String.compareTo is case-sensitive, so uppercase names sort
                                // before lowercase ones, e.g. Zeta before alpha.
                                return o1.getName().compareTo(o2.getName());
                            }
                        });

                        if (connectedWifiInfo != null) {
                            // Put in front only after sorting, so the current network stays first
                            // regardless of its name.
                            listWifiInfo.add(0, connectedWifiInfo);
                        }

                        synchronized (mWifiInfoList) {
                            mWifiInfoList.clear();
                            mWifiInfoList.addAll(listWifiInfo);
                            // Needs mGenericAdapter, which is set only by setAdapter with a
                            // non-null ListView.
                            mGenericAdapter.notifyDataSetChanged(mWifiInfoList);
                        }

                        if (mINetworkSelectorView != null) {
                            mINetworkSelectorView.onInfoReceived(Info.WifiScanned);
                        }

                        // 次回のためにScanWifiCommandをセットする
                        bleUtility.addBleCommand(new ScanWifiCommand(bleUtility));
                        break;
                }
            }
        }

        @Override
        public void onCommandError(BleUtility bleUtility, IBleCommand.CommandError commandError) {
            // Connection failures and timeouts become ConnectFailed, and scan failures and
            // timeouts become WifiScanFailed. Any other error is ignored.
            switch (commandError) {
                case ConnectionFailed:
                case ConnectionTimeout:
                    if (mINetworkSelectorView != null) {
                        mINetworkSelectorView.onInfoReceived(Info.ConnectFailed);
                    }
                    break;
                case ScanFailed:
                case ScanTimeout:
                    if (mINetworkSelectorView != null) {
                        mINetworkSelectorView.onInfoReceived(Info.WifiScanFailed);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mINetworkSelectorView != null) {
                // Passes the adapter item at the tapped position to the view.
                mINetworkSelectorView.clickItem(mGenericAdapter.getItem(position));
            } else {
                Log.e(TAG, "mListItemClickListener, onItemClick(), mINetworkSelectorView is null");
            }
        }
    };

    /**
     * Internal request vocabulary. setBleCommand maps each value to a command object, and the
     * Connect and Disconnect entries are skipped when the link is already in the requested state.
     */
    private enum BleCommand {
        Connect,
        ScanWifi,
        Disconnect
    }
}
