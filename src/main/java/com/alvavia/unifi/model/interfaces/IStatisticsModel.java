package com.alvavia.unifi.model.interfaces;

import com.alvavia.unifi.model.listener.IStatisticsListener;
import com.alvavia.unifi.presenter.utility.Statistics;

import java.util.List;

/**
 * Statistics storage keyed by device group id. Adds and removes take non-empty batches from one
 * group. getStatistics answers directly, while observers receive lists through IStatisticsListener
 * together with the group id.
 */
public interface IStatisticsModel {

	/**
	 * Add statistics data.
	 * The input list can't be empty and they must come from the same
	 * device group.
	 * @param statisticsList
	 */
	void addStatistics(List<Statistics> statisticsList);

	/**
	 * Remove statistics data.
	 * The input list can't be empty and they must come from the same
	 * device group. The added timestamp of input list must be the
	 * same as the data they want to be removed.
	 * @param statisticsList
	 */
	void removeStatistics(List<Statistics> statisticsList);

	/**
	 * Clear statistics data of all devices in a given device group.
	 * @param deviceGroupId
	 */
	void clearStatistics(final String deviceGroupId);

	/**
	 * Get statistics data of all devices in a given device group.
	 * @param deviceGroupId
	 * @param type
	 * @return List of statistics
	 */
	List<Statistics> getStatistics(final String deviceGroupId, Statistics.Type type);

	/**
	 * Add a statistics observer
	 * @param listener
	 */
	void addStatisticsListener(IStatisticsListener listener);

	/**
	 * Remove a statistics observer
	 * @param listener
	 */
	void removeStatisticsListener(IStatisticsListener listener);
}
