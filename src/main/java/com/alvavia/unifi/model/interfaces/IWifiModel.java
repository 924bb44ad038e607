package com.alvavia.unifi.model.interfaces;

import com.alvavia.unifi.model.listener.IGetWifiListener;
import com.alvavia.unifi.presenter.utility.WifiInfo;

/**
 * Wifi persistence. getWifiList returns void and answers through IGetWifiListener. getCurrentWifi
 * answers directly. There is no update operation.
 */
public interface IWifiModel {

	/**
	 * Add a wifi into database
	 * @param wifiInfo
	 */
	void addWifi(WifiInfo wifiInfo);

	/**
	 * Remove a wifi from database
	 * @param wifiInfo
	 */
	void removeWifi(WifiInfo wifiInfo);

	/**
	 * Get wifi list
	 */
	void getWifiList();

	/**
	 * Get current wifi
	 * @return
	 */
	String getCurrentWifi();

	/**
	 * Add a wifi observer
	 * @param listener
	 */
	void addGetWifiListener(IGetWifiListener listener);

	/**
	 * Remove a wifi observer
	 * @param listener
	 */
	void removeGetWifiListener(IGetWifiListener listener);
}
