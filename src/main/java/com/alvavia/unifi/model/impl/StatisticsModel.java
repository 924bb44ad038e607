/*
 * Gives access to stored statistics by passing each call to the StatisticsStorage instance from
 * StatisticsStorage.getInstance. Records are added and removed as lists. They are read back by id
 * and Statistics.Type, or all records for an id are cleared. Listeners register on the same
 * storage.
 */
package com.alvavia.unifi.model.impl;

import android.content.Context;

import com.alvavia.unifi.model.interfaces.IStatisticsModel;
import com.alvavia.unifi.model.listener.IStatisticsListener;
import com.alvavia.unifi.model.storage.StatisticsStorage;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Statistics;

import java.util.List;

public class StatisticsModel implements IStatisticsModel {

    private Context mContext;
    private StatisticsStorage mStatisticsStorage;

    /**
     * Takes the concrete MainService rather than IMainService, which the other models take.
     */
    public StatisticsModel(Context context, MainService mainService) {
        mContext = context;
        mStatisticsStorage = StatisticsStorage.getInstance(mContext, mainService);
    }

    @Override
    public void addStatistics(List<Statistics> statistics) {
        mStatisticsStorage.addStatistics(statistics);
    }

    @Override
    public void removeStatistics(List<Statistics> statistics) {
        mStatisticsStorage.removeStatistics(statistics);
    }

    @Override
    public List<Statistics> getStatistics(String id, Statistics.Type type) {
        // Unlike the list methods of the other models, this returns the records directly from the
        // storage.
        return mStatisticsStorage.getStatistics(id, type);
    }

    @Override
    public void clearStatistics(String id) {
        // Clears statistics by id alone, whatever their type.
        mStatisticsStorage.clearStatistics(id);
    }

    @Override
    public void addStatisticsListener(IStatisticsListener listener) {
        mStatisticsStorage.addStatisticsListener(listener);
    }

    @Override
    public void removeStatisticsListener(IStatisticsListener listener) {
        mStatisticsStorage.removeStatisticsListener(listener);
    }
}
