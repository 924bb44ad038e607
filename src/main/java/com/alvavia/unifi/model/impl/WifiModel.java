/*
 * Adapts IWifiModel calls onto two storage objects. addWifi writes to both: preferences keep the
 * current wifi and the database keeps the entry. getWifiList returns nothing, and listener
 * registration is forwarded to the same database storage, so callers register an IGetWifiListener
 * there to receive the list.
 */
package com.alvavia.unifi.model.impl;

import android.content.Context;

import com.alvavia.unifi.model.interfaces.IWifiModel;
import com.alvavia.unifi.model.listener.IGetWifiListener;
import com.alvavia.unifi.model.storage.DatabaseStorage;
import com.alvavia.unifi.model.storage.SharedPreferencesStorage;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.WifiInfo;

public class WifiModel implements IWifiModel {

    private Context mContext;
    private DatabaseStorage mDatabaseStorage;
    private SharedPreferencesStorage mSharedPreferencesStorage;

    public WifiModel(Context context, IMainService mainService) {
        mContext = context;
        // Both storages come from getInstance rather than being constructed, and only the database
        // storage receives the main service.
        mDatabaseStorage = DatabaseStorage.getInstance(mContext, mainService);
        mSharedPreferencesStorage = SharedPreferencesStorage.getInstance(mContext);
    }

    @Override
    public void addWifi(WifiInfo wifiInfo) {
        // The same WifiInfo is stored as the current wifi in preferences before it is added to the
        // database.
        mSharedPreferencesStorage.setCurrentWifi(wifiInfo);
        mDatabaseStorage.addWifi(wifiInfo);
    }

    @Override
    public void removeWifi(WifiInfo wifiInfo) {

    }

    @Override
    public void getWifiList() {
        mDatabaseStorage.getWifiList();
    }

    @Override
    public void addGetWifiListener(IGetWifiListener listener) {
        // Register the listener before calling getWifiList so it is attached to the storage that
        // produces the list.
        mDatabaseStorage.addGetWifiListener(listener);
    }

    @Override
    public void removeGetWifiListener(IGetWifiListener listener) {
        mDatabaseStorage.removeGetWifiListener(listener);
    }

    @Override
    public String getCurrentWifi() {
        return null;
    }
}
