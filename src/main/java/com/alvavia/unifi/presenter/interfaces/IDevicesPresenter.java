/*
 * Presenter for the main device lists: all, nearby, controller and scanned, each bound through its
 * own adapter setter and each with its own count. The first three lists also have a Filter and
 * per-product counts, and DevicesData holds those filters together with network and Bluetooth
 * availability and a LAN page index. Refresh, reload, clear, stop-refresh and scan calls are also
 * provided, and setAction carries power, locate, adopt, filter and view requests.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.BleDevice;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IDevicesPresenter extends IBasePresenter {

    String DEVICES_NEARBY_FILTER = "devices_nearby_filter";
    String DEVICES_CONTROLLER_FILTER = "devices_controller_filter";
    String DEVICES_ALL_FILTER = "devices_all_filter";
    String DEVICES_LAN_PAGE_INDEX = "devices_lan_page_index";

    /**
     * Device categories used for filtering; each carries an int equal to its position in the list,
     * from 0 for All to 5 for Sensor.
     */
    enum Filter {
        All(0),
        Light(1),
        Dimmer(2),
        Product1(3),
        Product2(4),
        Sensor(5);

        private int value;

        Filter(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }


    class DevicesData {
        public Filter mAllFilter;
        public Filter mNearbyFilter;
        public Filter mControllerFilter;

        public boolean mNetworkAvailable;
        public boolean mBluetoothAvailable;

        public int mLanIndex;

        /**
         * Copies every field; the Filter values are enum constants, so sharing them has the same
         * effect as copying.
         */
        public DevicesData(DevicesData devicesData) {
            this.mNetworkAvailable = devicesData.mNetworkAvailable;
            this.mBluetoothAvailable = devicesData.mBluetoothAvailable;

            this.mLanIndex = devicesData.mLanIndex;

            this.mAllFilter = devicesData.mAllFilter;
            this.mNearbyFilter = devicesData.mNearbyFilter;
            this.mControllerFilter = devicesData.mControllerFilter;
        }

        /**
         * Defaults: LAN index 0, all three filters set to All, and both availability flags false
         * from Java defaults.
         */
        public DevicesData() {
            this.mLanIndex = 0;

            this.mAllFilter = Filter.All;
            this.mNearbyFilter = Filter.All;
            this.mControllerFilter = Filter.All;
        }
    }

    class Action {
        public enum ActionType {
            Power,
            Locate,
            BleLocate,
            SaveState,
            Adopt, Filter, SetView, InitAppCenter
        }

        public ActionType actionType;

        /**
         * Starts as All rather than null, so an action built without a filter still holds a
         * Filter.
         */
        public Filter mFilter = Filter.All;

        public boolean power;
        public BleDevice bleDevice;
    }

    void setAllAdapter(IGenericAdapterView genericAdapterView, final ListView listView);

    void setNearbyAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    void setControllerAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    void setScannedAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    DevicesData getDevicesData();

    void setAction(Action action);

    void notifyDataSetChanged();

    int getAllDevicesCount();

    int getControllerDevicesCount();

    int getNearbyDevicesCount();

    int getScannedDevicesCount();

    int getAllProductCounts(int product);

    int getControllerProductCounts(int product);

    int getNearbyProductCounts(int product);

    void refreshDevices();

    void reloadDevices();

    void clearDevices();

    void stopRefreshDevices();

    void scanDevices();
}
