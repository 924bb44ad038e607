/*
 * Binds to MainService, finds the device group named in the constructor, asks it for statistics
 * and listens for its device messages. Statistics are handled on the service's worker thread and
 * turned into 24 hourly, 30 daily and 12 monthly Energy buckets, which are kept in static lists
 * that every instance shares. The first statistics list is drawn at once; later lists are
 * collected and drawn after a delay of DRAW_TIMER milliseconds through a TimerRunnable. Status
 * messages update the current usage and overwrite the newest hourly bucket. After each redraw, the
 * view and any registered fragments are told to refresh and read copies of the buckets through the
 * getters.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.model.listener.IStatisticsListener;
import com.alvavia.unifi.presenter.interfaces.IEnergyInfoPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.Statistics;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.fragment.EnergyInfoFragment;
import com.alvavia.unifi.view.interfaces.IEnergyInfoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Energy info presenter imp, show the energy info for one device group.
 */
public class EnergyGroupInfoPresenter implements IEnergyInfoPresenter, TimerRunnable.ITimerRegistration {

    private static final String TAG = "EnergyInfoPresenter";

    /**
     * These lists are static, so all instances share them. The constructor clears them, and
     * generateUIData locks each one while it rebuilds it.
     */
    private static final List<Energy> mDailyStatistics = new ArrayList<>();
    private static final List<Energy> mMonthlyStatistics = new ArrayList<>();
    private static final List<Energy> mYearlyStatistics = new ArrayList<>();

    /**
     * App activity context.
     */
    private Context mContext;

    /**
     * Energy view, UI
     */
    private IEnergyInfoView mIEnergyInfoView;

    /**
     * Name of the group the user selected.
     */
    private String mDeviceName;

    /**
     * Service object.
     */
    private MainService mMainService;

    /**
     * The device group being shown.
     */
    private DeviceGroup mDevice;

    /**
     * Device manager object, can access all device data.
     */
    private DeviceManager mDeviceManager;

    /**
     * Stays null until the service connects, which is why onDestroy checks it before removing the
     * listener.
     */
    private ConnectionManager mConnectionManager;

    /**
     * Energy info data object, for the UI show.
     */
    private EnergyInfoData mEnergyInfoData;

    // daily, monthly, yearly fragments
    private EnergyInfoFragment mDailyEnergyInfoFragment;
    private EnergyInfoFragment mMonthlyEnergyInfoFragment;
    private EnergyInfoFragment mYearlyEnergyInfoFragment;

    // statistics
    private List<Statistics> mStatisticsList;

    ////////////////// data for multi-thread ///////////////////////
    private TimerRunnable mTimerRunnable;

    /**
     * Delay in milliseconds before a later statistics update is drawn: 3000 ms is 3 seconds.
     */
    private static final int DRAW_TIMER = 3000;
    ////////////////// data for multi-thread end ///////////////////////

    /**
     * Service connection, this can use to get service class object.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This runs some time after bindService returns. Until then mDevice, mDeviceManager
            // and mConnectionManager are null, and onResume skips its request.
            mMainService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mMainService.getDeviceManager();
            // The name given to the constructor picks the group, and every later step reads from
            // that group.
            mDevice = mDeviceManager.getGroup(mDeviceName);
            mConnectionManager = mMainService.getConnectionManager();
            // Registering here routes device replies to parseDeviceMessage. onDestroy removes the
            // listener again.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);

            //init data
            mDevice.getStatus();

            // The result arrives through mIStatisticsListener, which moves the work onto the
            // worker thread.
            mDevice.getStatistics(mIStatisticsListener);

            mEnergyInfoData.mName = mDevice.getShowingName();
            Calendar calendar = Calendar.getInstance();
            // The pattern gives an abbreviated month, the day without padding and a four-digit
            // year, in the default locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy");
            String dateString = simpleDateFormat.format(calendar.getTime());
            mEnergyInfoData.mDate = dateString;
            // The showing name stands in as the model until an "info" reply replaces it with the
            // configured model name.
            mEnergyInfoData.mModel = mDevice.getShowingName();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared. Both statistics paths check it, so any
            // results that arrive afterwards are dropped.
            mMainService = null;
        }
    };

    private IStatisticsListener mIStatisticsListener = new IStatisticsListener() {
        @Override
        public void onStatisticsGotten(String deviceName, List<Statistics> statisticsList) {
            // process the statistics on the worker thread
            if (mMainService != null && mMainService.getWorkerThreadHandler() != null) {
                // The delayed redraw timer is posted to this same handler, so statistics handling
                // and timed redraws run one after another on that thread.
                mMainService.getWorkerThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onStatisticsGottenInner(statisticsList);
                    }
                });
            }
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean isConnected) {
            // A connection change is only logged; no data is refreshed.
            Log.d(TAG, "mIConnectionStatusListener, onConnectionChanged() , connection status = " + isConnected);
        }

        @Override
        public void onMessageGot(final Device device, final String action, final String message) {
            parseDeviceMessage(device, action, message);
        }
    };

    public EnergyGroupInfoPresenter(IEnergyInfoView view, Context context, String deviceName) {
        this.mIEnergyInfoView = view;
        this.mContext = context;
        this.mDeviceName = deviceName;

        // Binding is asynchronous. BIND_AUTO_CREATE starts MainService if it is not already
        // running.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mEnergyInfoData = new EnergyInfoData();

        // Clearing the shared lists drops buckets left by an earlier instance, so the getters
        // return empty lists until the first generateUIData run.
        mDailyStatistics.clear();
        mMonthlyStatistics.clear();
        mYearlyStatistics.clear();
    }

    @Override
    public void onResume() {
        // Until the service connects nothing is requested here, because onServiceConnected makes
        // the first request itself.
        if (mDevice != null && mMainService != null) {
            mDevice.getStatistics(mIStatisticsListener);
        }
    }

    @Override
    public void onPause() {
        // Cancels a pending delayed redraw. mTimerRunnable is only created once the worker handler
        // exists, so the service is there to call. Setting it to null lets the next update
        // schedule a new timer.
        if (mTimerRunnable != null) {
            mMainService.getWorkerThreadHandler().removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
        }

        // Matches the bindService call in the constructor.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public EnergyInfoData getEnergyInfoData() {
        return mEnergyInfoData;
    }

    private void onStatisticsGottenInner(List<Statistics> statisticsList) {
        if (mMainService == null || mMainService.getWorkerThreadHandler() == null) {
            return;
        }

        // Records whether this is the first list received, before the field is overwritten.
        boolean b = mStatisticsList == null;
        mStatisticsList = statisticsList;

        // first data is drawn at once, later updates are delayed
        if (mTimerRunnable == null) {
            // The first list is drawn at once. Later lists start a timer only if none is pending;
            // otherwise only the field is replaced and the pending timer draws the newest list.
            // For example, three updates within 3 s give one redraw, using the third list.
            if (b) {
                generateUIData(false);
            } else {
                mTimerRunnable = new TimerRunnable(this);
                mMainService.getWorkerThreadHandler().postDelayed(mTimerRunnable, DRAW_TIMER);
            }
        }
    }

    private void parseDeviceMessage(Device device, String action, String message) {
        // Messages are ignored while the view is hidden, so usage and model are only refreshed
        // while it is visible.
        if (mIEnergyInfoView == null || !mIEnergyInfoView.getVisibility()) {
            return;
        }

        switch (action) {
            case "v2/rsp/get/device": {
                String target = ConnectionMessageParser.getString(message, "target");

                switch (target) {
                    case "status": {
                        // The instant power reading is divided by 1000 and stored as text: 1500
                        // becomes "1.5".
                        mEnergyInfoData.mUsage = String.valueOf(mDevice.getInstantPowerConsumption() / 1000.0);

                        // update top show
                        if (mDailyStatistics.size() >= 1) {
                            // After sorting, the last daily bucket is the current hour. Its
                            // consumption is replaced, not added to, by the live usage.
                            Energy energy2 = mDailyStatistics.get(mDailyStatistics.size() - 1);
                            if (mEnergyInfoData.mUsage != null) {
                                energy2.mConsumption = Double.valueOf(mEnergyInfoData.mUsage);
                            }
                        }

                        //update UI data.
                        updateStatus();
                    }
                    break;
                    case "info": {
                        mEnergyInfoData.mModel = Configuration.getModelName(ConnectionMessageParser.getString(message, "model"));

                        // total up time
                        mEnergyInfoData.mTotalUpTime = ConnectionMessageParser.getDouble(message, "uptime");

                        // light up time
                        mEnergyInfoData.mLightOnTime = ConnectionMessageParser.getDouble(message, "uptime");

                        //update UI data.
                        updateStatus();
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Sorts in ascending timestamp order. The buckets are built newest first, so sorting puts the
     * current period last, where the "top show" code and the final check in generateUIData expect
     * it.
     */
    private void sortEnergy(List<Energy> energyList) {
        Collections.sort(energyList, new Comparator<Energy>() {
            @Override
            public int compare(Energy energy, Energy energy2) {
                return Long.compare(energy.mTimestamp, energy2.mTimestamp);
            }
        });
    }

    /**
     * Builds the daily, monthly and yearly buckets from the statistics list and updates the UI.
     */
    private void generateUIData(boolean isFakeData) {
        // generate current date
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy");
        String dateString = simpleDateFormat.format(calendar.getTime());
        mEnergyInfoData.mDate = dateString;

        // daily, 24 hours
        Calendar calendarTemp;
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Locks on the static list itself, so the lock is shared across instances too.
        synchronized (mDailyStatistics) {
            mDailyStatistics.clear();
            for (; ; ) {
                Energy energy = new Energy();
                energy.mYear = year;
                energy.mMonth = month;
                energy.mDay = day;
                energy.mHourOfDay = hour;
                calendarTemp = Calendar.getInstance();
                // Only the fields up to minutes are set; seconds and milliseconds keep the values
                // from getInstance. This does not change the order of the buckets.
                calendarTemp.set(year, month, day, hour, 0);
                energy.mTimestamp = calendarTemp.getTimeInMillis();
                mDailyStatistics.add(energy);

                // Steps back one hour, wrapping to hour 23 of the previous day. When the day drops
                // below 1, the switch sets it to the length of the previous month, with February
                // given 28 days. Example: starting at hour 2 on March 1, the buckets are hours 2,
                // 1 and 0 of March 1, then hour 23 of February 28.
                if (--hour < 0) {
                    hour = 23;
                    if (--day < 1) {
                        // Going back from January wraps to December of the previous year; the
                        // switch then sets day to 31 again for month 11.
                        if (--month < 0) {
                            month = 11;
                            --year;
                            day = 31;
                        }

                        switch (month) {
                            case 0:
                            case 2:
                            case 4:
                            case 6:
                            case 7:
                            case 9:
                            case 11:
                                day = 31;
                                break;
                            case 3:
                            case 5:
                            case 8:
                            case 10:
                                day = 30;
                                break;
                            case 1:
                                day = 28;
                                break;
                        }
                    }
                }

                // Stops at exactly 24 buckets: the current hour and the 23 before it.
                if (mDailyStatistics.size() >= 24) {
                    break;
                }
            }

            int yearTemp, monthTemp, dayTemp, hourTemp;
            // Each statistic timestamp is in seconds and is multiplied by 1000 to get
            // milliseconds. It is matched to a bucket by year, month, day and hour in the default
            // time zone. Several statistics in the same hour are added together, and any outside
            // the 24-hour window are ignored. Both callers set mStatisticsList before this runs.
            for (int i = mStatisticsList.size() - 1; i >= 0; --i) {
                calendarTemp = Calendar.getInstance();
                calendarTemp.setTimeInMillis(mStatisticsList.get(i).getTimestamp() * 1000L);
                yearTemp = calendarTemp.get(Calendar.YEAR);
                monthTemp = calendarTemp.get(Calendar.MONTH);
                dayTemp = calendarTemp.get(Calendar.DAY_OF_MONTH);
                hourTemp = calendarTemp.get(Calendar.HOUR_OF_DAY);

                for (Energy energy : mDailyStatistics) {
                    if (yearTemp == energy.mYear && monthTemp == energy.mMonth && dayTemp == energy.mDay && hourTemp == energy.mHourOfDay) {
                        energy.mConsumption += mStatisticsList.get(i).getConsumption();
                        if (!energy.mHasData) {
                            energy.mHasData = true;
                        }
                    }
                }
            }

            sortEnergy(mDailyStatistics);

            // update top show
            if (mDailyStatistics.size() >= 1) {
                // The live usage overwrites the current-hour total. mHasData is left as the
                // matching step set it.
                Energy energy2 = mDailyStatistics.get(mDailyStatistics.size() - 1);
                if (mEnergyInfoData.mUsage != null) {
                    energy2.mConsumption = Double.valueOf(mEnergyInfoData.mUsage);
                }
            }
        }

        // monthly, 30 days
        synchronized (mMonthlyStatistics) {
            mMonthlyStatistics.clear();

            // Re-read from the calendar, because the daily loop changed these values.
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);

            for (; ; ) {
                Energy energy = new Energy();
                energy.mYear = year;
                energy.mMonth = month;
                energy.mDay = day;
                energy.mHourOfDay = hour;
                calendarTemp = Calendar.getInstance();
                calendarTemp.set(year, month, day, hour, 0);
                energy.mTimestamp = calendarTemp.getTimeInMillis();
                mMonthlyStatistics.add(energy);

                // Steps back one day at a time, with the same month-length rules as the daily
                // loop. This gives today and the 29 days before it.
                if (--day < 1) {
                    if (--month < 0) {
                        month = 11;
                        --year;
                        day = 31;
                    }

                    switch (month) {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                        case 9:
                        case 11:
                            day = 31;
                            break;
                        case 3:
                        case 5:
                        case 8:
                        case 10:
                            day = 30;
                            break;
                        case 1:
                            day = 28;
                            break;
                    }
                }

                if (mMonthlyStatistics.size() >= 30) {
                    break;
                }
            }

            int yearTemp, monthTemp, dayTemp;
            for (int i = mStatisticsList.size() - 1; i >= 0; --i) {
                calendarTemp = Calendar.getInstance();
                calendarTemp.setTimeInMillis(mStatisticsList.get(i).getTimestamp() * 1000L);
                yearTemp = calendarTemp.get(Calendar.YEAR);
                monthTemp = calendarTemp.get(Calendar.MONTH);
                dayTemp = calendarTemp.get(Calendar.DAY_OF_MONTH);

                for (Energy energy : mMonthlyStatistics) {
                    // Hour is ignored here, so all statistics from the same calendar day add into
                    // one bucket.
                    if (yearTemp == energy.mYear && monthTemp == energy.mMonth && dayTemp == energy.mDay) {
                        energy.mConsumption += mStatisticsList.get(i).getConsumption();
                        if (!energy.mHasData) {
                            energy.mHasData = true;
                        }
                    }
                }
            }

            sortEnergy(mMonthlyStatistics);
        }

        // yearly, 12 months
        synchronized (mYearlyStatistics) {
            mYearlyStatistics.clear();

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);

            for (; ; ) {
                Energy energy = new Energy();
                energy.mYear = year;
                energy.mMonth = month;
                energy.mDay = day;
                energy.mHourOfDay = hour;
                calendarTemp = Calendar.getInstance();
                calendarTemp.set(year, month, day, hour, 0);
                energy.mTimestamp = calendarTemp.getTimeInMillis();
                mYearlyStatistics.add(energy);

                // Steps back one month. day is reset to 1 only when the year wraps; otherwise it
                // keeps today's day. A day past the end of a shorter month makes Calendar.set roll
                // the timestamp forward, but matching uses mYear and mMonth, not the timestamp.
                if (--month < 0) {
                    month = 11;
                    day = 1;
                    --year;
                }

                // 12 buckets: the current month and the 11 before it.
                if (mYearlyStatistics.size() >= 12) {
                    break;
                }
            }

            int yearTemp, monthTemp;
            for (int i = mStatisticsList.size() - 1; i >= 0; --i) {
                calendarTemp = Calendar.getInstance();
                calendarTemp.setTimeInMillis(mStatisticsList.get(i).getTimestamp() * 1000L);
                yearTemp = calendarTemp.get(Calendar.YEAR);
                monthTemp = calendarTemp.get(Calendar.MONTH);
                calendarTemp.get(Calendar.DAY_OF_MONTH);

                for (Energy energy : mYearlyStatistics) {
                    if (yearTemp == energy.mYear && monthTemp == energy.mMonth) {
                        energy.mConsumption += mStatisticsList.get(i).getConsumption();
                        if (!energy.mHasData) {
                            energy.mHasData = true;
                        }
                    }
                }
            }

            sortEnergy(mYearlyStatistics);
        }

        // The daily list always has 24 entries, so this index is valid. The views redraw only when
        // the current hour received real statistics, or when loadingDone forces it with fake data.
        if (mDailyStatistics.get(mDailyStatistics.size() - 1).mHasData || isFakeData) {
            Log.d(TAG, "parseStatistics(), updateStatus()");
            updateStatus();
        }
    }

    @Override
    public void setDailyFragment(EnergyInfoFragment fragment) {
        this.mDailyEnergyInfoFragment = fragment;
        // Refreshes the fragment right away so it shows the buckets that already exist.
        mDailyEnergyInfoFragment.updateStatus();
    }

    @Override
    public void setMonthlyFragment(EnergyInfoFragment fragment) {
        this.mMonthlyEnergyInfoFragment = fragment;
        mMonthlyEnergyInfoFragment.updateStatus();
    }

    @Override
    public void setYearlyFragment(EnergyInfoFragment fragment) {
        this.mYearlyEnergyInfoFragment = fragment;
        mYearlyEnergyInfoFragment.updateStatus();
    }

    @Override
    public void updateStatus() {
        Log.d(TAG, "generateUIData(), updateStatus()");
        if (mIEnergyInfoView != null) {
            mIEnergyInfoView.updateStatus();
        }

        if (mDailyEnergyInfoFragment != null) {
            mDailyEnergyInfoFragment.updateStatus();
        }

        if (mMonthlyEnergyInfoFragment != null) {
            mMonthlyEnergyInfoFragment.updateStatus();
        }

        if (mYearlyEnergyInfoFragment != null) {
            mYearlyEnergyInfoFragment.updateStatus();
        }
    }

    @Override
    public List<Energy> getDailyStatistics() {
        // Returns a new list, so later rebuilds of the shared list don't change what the caller
        // holds; the Energy objects inside are the same ones.
        return new ArrayList<>(mDailyStatistics);
    }

    @Override
    public List<Energy> getMonthlyStatistics() {
        return new ArrayList<>(mMonthlyStatistics);
    }

    @Override
    public List<Energy> getYearlyStatistics() {
        return new ArrayList<>(mYearlyStatistics);
    }

    @Override
    public void loadingDone() {
        // when there are no statistics, parse the current usage data to statistics, then update UI.
        if (mStatisticsList == null) {
            // Makes sure a list exists even if no statistics ever arrived.
            mStatisticsList = new ArrayList<>();
        }

        // Runs only when no statistics exist and a live usage is known. It builds one accumulation
        // sample stamped now, in seconds to match the ×1000 in generateUIData, with the current
        // usage as its consumption. That sample lands in the current hour, day and month, and
        // passing true forces a redraw.
        if (mStatisticsList.isEmpty() && mEnergyInfoData.mUsage != null) {
            Calendar calendar = Calendar.getInstance();
            Statistics statistics = new Statistics.StatisticsBuilder(mDevice.getName(),
                    Statistics.Type.ACCUMULATION,
                    calendar.getTimeInMillis() / 1000,
                    0L,
                    0L,
                    Double.parseDouble(mEnergyInfoData.mUsage)).build();
            mStatisticsList.add(statistics);
            generateUIData(true);
        }
    }

    @Override
    public void onTimeUp() {
        // Runs when the delay ends. Clearing the field after drawing lets the next statistics
        // update schedule a new timer.
        generateUIData(false);
        mTimerRunnable = null;
    }
}
