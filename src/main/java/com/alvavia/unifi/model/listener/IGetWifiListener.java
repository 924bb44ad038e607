package com.alvavia.unifi.model.listener;

import com.alvavia.unifi.presenter.utility.WifiInfo;

import java.util.List;

/**
 * Get Wifi listener
 * Once the data is prepared, model will inform them.
 */
public interface IGetWifiListener {

	/**
	 * Return a wifi list
	 * @param wifiInfoList
	 */
	void onWifiInfoReturned(List<WifiInfo> wifiInfoList);
}
