/*
 * Contract for choosing a Wi-Fi network: the view binds an adapter to a ListView and requests
 * scans through setAction. It can query the stored network, the pass code, the connected network
 * name and whether a previous configuration exists. It can also drop the BLE device and refresh.
 * NetworkSelectorData describes one network.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface INetworkSelectorPresenter extends IBasePresenter {

    /**
     * No member of this interface takes or returns Info.
     */
    enum Info {
        Initialized,
        Connected,
        ConnectFailed,
        WifiScanned,
        WifiScanFailed
    }

    class Action {
        public enum ActionType {
            Scan
        }
        public ActionType actionType;
    }

    class NetworkSelectorData {
        public String name;
        public boolean encryption;
        public int signal;
        public boolean connected;

        public NetworkSelectorData() {

        }

        /**
         * Copies the name, encryption flag, signal value and connected flag; all are Strings or
         * primitives, so the copy is independent.
         */
        public NetworkSelectorData(NetworkSelectorData networkSelectorData) {
            name = networkSelectorData.name;
            encryption = networkSelectorData.encryption;
            signal = networkSelectorData.signal;
            connected = networkSelectorData.connected;
        }
    }

    void setAdapter(final IGenericAdapterView iGenericAdapterView, ListView listView);
    void disconnectBleDevice();
    WifiInfo getStoredWifi();
    boolean isPreviousNetworkConfiguration();
    void setAction(Action action);
    String getPassCode();
    String getConnectedWifiName();
    void refresh();
}
