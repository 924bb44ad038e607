/*
 * Contract for an energy information screen: the view reads a summary through getEnergyInfoData
 * and per-period Energy lists for daily, monthly and yearly statistics. It registers one
 * EnergyInfoFragment per period and signals loadingDone and updateStatus. EnergyInfoData and
 * Energy both have copy constructors that copy every field.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.alvavia.unifi.view.fragment.EnergyInfoFragment;

import java.util.List;

public interface IEnergyInfoPresenter extends IBasePresenter {

    class EnergyInfoData {
        public String mName;
        public String mDate;
        public String mModel;
        public String mUsage;
        public double mTotalUpTime;
        public double mLightOnTime;
        public double mMaxStatistics = 0.0;

        public EnergyInfoData() {}

        /**
         * All fields are Strings or doubles, so this field-by-field copy gives a fully independent
         * snapshot.
         */
        public EnergyInfoData(final EnergyInfoData energyInfoData) {
            mName = energyInfoData.mName;
            mDate = energyInfoData.mDate;
            mModel = energyInfoData.mModel;
            mUsage = energyInfoData.mUsage;
            mTotalUpTime = energyInfoData.mTotalUpTime;
            mLightOnTime = energyInfoData.mLightOnTime;
            mMaxStatistics = energyInfoData.mMaxStatistics;
        }
    }

    /**
     * One statistics sample: year, month, day, hour and a timestamp place it in time, mConsumption
     * holds its value, and mHasData defaults to false.
     */
    public class Energy {
        public int mYear;
        public int mMonth;
        public int mDay;
        public int mHourOfDay;
        public long mTimestamp;
        public double mConsumption;
        public boolean mHasData = false;
        public Energy() {}
        /**
         * Every field is primitive, so the copy shares nothing with the source.
         */
        public Energy(final Energy energy) {
            mYear = energy.mYear;
            mMonth = energy.mMonth;
            mDay = energy.mDay;
            mHourOfDay = energy.mHourOfDay;
            mTimestamp = energy.mTimestamp;
            mConsumption = energy.mConsumption;
            mHasData = energy.mHasData;
        }
    }

    EnergyInfoData getEnergyInfoData();
    List<Energy> getDailyStatistics();
    List<Energy> getMonthlyStatistics();
    List<Energy> getYearlyStatistics();
    void loadingDone();
    void setDailyFragment(final EnergyInfoFragment dailyFragment);
    void setMonthlyFragment(final EnergyInfoFragment monthlyFragment);
    void setYearlyFragment(final EnergyInfoFragment yearlyFragment);
    void updateStatus();
}
