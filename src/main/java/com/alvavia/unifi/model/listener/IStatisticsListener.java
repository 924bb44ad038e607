package com.alvavia.unifi.model.listener;

import com.alvavia.unifi.presenter.utility.Statistics;

import java.util.List;

/**
 * Model statistics listener
 */
public interface IStatisticsListener {

	/**
	 * Return the latest statistics list to callback functions
	 * @param deviceGroupId
	 * @param statisticsList
	 */
	void onStatisticsGotten(String deviceGroupId, List<Statistics> statisticsList);
}
