/*
 * Builds the daily, monthly and yearly energy charts for one named device, along with its name,
 * model, date, uptime and current power, and pushes refreshes to a view and up to three chart
 * fragments. The constructor binds to MainService; once connected, the presenter looks up the
 * device, registers for device messages and requests status, info and statistics. Statistics
 * replies are bucketed into 24 hourly, 30 daily and 12 monthly Energy lists, which are rebuilt
 * from scratch on every reply. Status and info messages update EnergyInfoData and the newest
 * hourly bucket, and each path ends in updateStatus. loadingDone covers the case where no
 * statistics arrived but a live power reading did.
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
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.Statistics;
import com.alvavia.unifi.view.fragment.EnergyInfoFragment;
import com.alvavia.unifi.view.interfaces.IEnergyInfoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnergyInfoPresenter implements IEnergyInfoPresenter {
    private static final String TAG = "EnergyInfoPresenter";
    /**
     * The three bucket lists are static, so every instance of this presenter shares them; the
     * constructor clears them and each generateUIData rebuilds them inside a lock on the list.
     */
    private static final List<Energy> mDailyStatistics = new ArrayList<>();
    private static final List<Energy> mMonthlyStatistics = new ArrayList<>();
    private static final List<Energy> mYearlyStatistics = new ArrayList<>();
    /**
     * Holds the text values the view reads through getEnergyInfoData; its fields are filled
     * piecemeal by the connection callback, device messages and generateUIData.
     */
    private EnergyInfoData mEnergyInfoData;
    private MainService mMainService;
    private Device mDevice;
    private String mDeviceName;
    private IEnergyInfoView mIEnergyInfoView;
    private Context mContext;
    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;
    private EnergyInfoFragment mDailyEnergyInfoFragment;
    private EnergyInfoFragment mMonthlyEnergyInfoFragment;
    private EnergyInfoFragment mYearlyEnergyInfoFragment;
    /**
     * The last raw statistics received; stays null until a statistics reply arrives or loadingDone
     * creates an empty list.
     */
    private List<Statistics> mStatisticsList;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // The order matters here: the device manager has to come from the service before
            // mDeviceManager.getDevice can resolve mDeviceName, and the listener is registered
            // before the requests go out so that their replies reach parseDeviceMessage.
            mMainService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mMainService.getDeviceManager();
            mDevice = mDeviceManager.getDevice(mDeviceName);
            mConnectionManager = mMainService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);

            // These requests are answered asynchronously: status and info through onMessageGot,
            // statistics through mIStatisticsListener, which then calls generateUIData.
            mDevice.getStatus();
            mDevice.getInfo();
            mDevice.getStatistics(mIStatisticsListener);

            mEnergyInfoData.mName = mDevice.getShowingName();
            Calendar cal = Calendar.getInstance();
            // The date is shown as the abbreviated month, the day and the year, for example "Mar
            // 1, 2021" in an English locale; generateUIData formats it again the same way.
            SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
            mEnergyInfoData.mDate = format.format(cal.getTime());
            mEnergyInfoData.mModel = Configuration.getModelName(mDevice.getName());
        }

        @Override
        public void onServiceDisconnected(
                ComponentName className) {
            mMainService = null;
        }
    };
    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(
                Device device,
                boolean connectionStatus) {
            Log.d(TAG,
                    "mIConnectionStatusListener, " +
                    "onConnectionChanged() , " +
                    "connection status = " + connectionStatus);
        }

        @Override
        public void onMessageGot(
                Device device,
                String messageType,
                String message) {
            // Messages from every device arrive here, and only those whose name matches the bound
            // device are handled.
            if (mDevice.getName().equals(device.getName())) {
                parseDeviceMessage(device, messageType, message);
            }
        }
    };
    private IStatisticsListener mIStatisticsListener = new IStatisticsListener() {
        @Override
        public void onStatisticsGotten(
                String deviceName,
                List<Statistics> statisticsList) {
            // Each reply replaces the stored list completely, and generateUIData(false) only
            // forces a view refresh when the current hour has data.
            mStatisticsList = statisticsList;
            generateUIData(false);
        }
    };

    public EnergyInfoPresenter(
            IEnergyInfoView mIEnergyInfoView,
            Context context,
            String deviceName) {
        this.mIEnergyInfoView = mIEnergyInfoView;
        this.mContext = context;
        this.mDeviceName = deviceName;
        // Binding is asynchronous, so mDevice and mConnectionManager stay null until
        // onServiceConnected runs.
        this.mContext.bindService(
                new Intent(mContext, MainService.class),
                mServiceConnection,
                Context.BIND_AUTO_CREATE);
        this.mEnergyInfoData = new EnergyInfoData();
        // This clears the static buckets so that a new screen does not show charts left over from
        // an earlier device.
        mDailyStatistics.clear();
        mMonthlyStatistics.clear();
        mYearlyStatistics.clear();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Before the service connects there is no device to ask, so a resume that early does
        // nothing and the connection callback makes the first request instead.
        if (mDevice != null && mMainService != null) {
            mDevice.getStatistics(mIStatisticsListener);
        }
    }

    @Override
    public void onDestroy() {
        // mConnectionManager is only set after connecting; the listener is removed before
        // unbinding so that no callbacks reach a presenter that has been torn down.
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public EnergyInfoData getEnergyInfoData() {
        return mEnergyInfoData;
    }

    private void parseDeviceMessage(
            final Device device,
            final String messageType,
            final String message) {
        // Messages are dropped while the view is missing or hidden, so the values shown only
        // change while the screen is visible.
        if (mIEnergyInfoView == null || !mIEnergyInfoView.getVisibility() || !mDevice.getName().equals(device.getName())) {
            return;
        }

        switch (messageType) {
            // Only device "get" responses are handled; the "target" field tells an info reply
            // apart from a status reply, and any other type or target is ignored.
            case "v2/rsp/get/device":
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "info":
                        String modelName = ConnectionMessageParser.getString(message, "model");
                        mEnergyInfoData.mModel = Configuration.getModelName(modelName);
                        mEnergyInfoData.mTotalUpTime = ConnectionMessageParser.getDouble(message, "uptime");
                        mEnergyInfoData.mLightOnTime = ConnectionMessageParser.getDouble(message, "uptime");
                        updateStatus();
                        break;
                    case "status":
                        double value = ConnectionMessageParser.getDouble(message, "power");
                        // The power reading is divided by 1000 and stored as text, for example
                        // 1500 becomes "1.5"; it is set only while mUsage is still null, so later
                        // status messages do not overwrite it.
                        if (mEnergyInfoData.mUsage == null) {
                            mEnergyInfoData.mUsage = String.valueOf(value / 1000);
                        }

                        // After sorting, the last daily bucket is the current hour, and here it
                        // shows the live usage in place of the summed statistics.
                        if (mDailyStatistics.size() >= 1) {
                            Energy lastInfo = mDailyStatistics.get(mDailyStatistics.size() - 1);
                            if (mEnergyInfoData.mUsage != null) {
                                lastInfo.mConsumption = Double.valueOf(mEnergyInfoData.mUsage);
                            }
                        }

                        updateStatus();
                        break;
                }
                break;
        }
    }

    /**
     * Sorts in place by mTimestamp in ascending order, so index 0 is the oldest bucket and the
     * last index is the newest.
     */
    private void sortEnergy(List<Energy> list) {
        Collections.sort(list, new Comparator<Energy>() {
            @Override
            public int compare(Energy energy1, Energy energy2) {
                return Long.compare(energy1.mTimestamp, energy2.mTimestamp);
            }
        });
    }

    /**
     * setupUsage forces a view refresh even when the current hour has no data; loadingDone passes
     * true and the statistics callback passes false. The current time is read once, and all three
     * bucket sets count back from it.
     */
    private void generateUIData(boolean setupUsage) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
        mEnergyInfoData.mDate = format.format(cal.getTime());

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

        // The daily chart is 24 hourly buckets that end at the current hour.
        synchronized (mDailyStatistics) {
            mDailyStatistics.clear();

            // prepare last 24 hour with no data
            int predictHour = hourOfDay;
            int predictDay = day;
            int predictMonth = month;
            int predictYear = year;
            // The buckets are generated newest first and hours are counted down. At 01:00 on March
            // 1, for example, it makes 01:00 and 00:00, then the hour drops below 0, so the day
            // becomes 0, the month moves to February, the day is set to 28 and the hour to 23.
            do {
                Energy info = new Energy();
                info.mYear = predictYear;
                info.mMonth = predictMonth;
                info.mDay = predictDay;
                info.mHourOfDay = predictHour;

                cal = Calendar.getInstance();
                cal.set(predictYear, predictMonth, predictDay, predictHour, 0);
                info.mTimestamp = cal.getTimeInMillis();
                mDailyStatistics.add(info);

                predictHour--;
                if (predictHour < 0) {
                    predictDay--;

                    if (predictDay < 1) {
                        predictMonth--;

                        // Moving back past January sets the year back by one and the month to
                        // December; the switch below then sets the day to 31.
                        if (predictMonth < 0) {
                            predictYear--;
                            predictMonth = 11;
                            predictDay = 31;
                        }
                        // The day is set to the last day of the month just entered, with February
                        // fixed at 28.
                        switch (predictMonth) {
                            case 1:
                                predictDay = 28;
                                break;
                            case 0:
                            case 2:
                            case 4:
                            case 6:
                            case 7:
                            case 9:
                            case 11:
                                predictDay = 31;
                                break;
                            case 3:
                            case 5:
                            case 8:
                            case 10:
                                predictDay = 30;
                                break;
                        }
                    }
                    predictHour = 23;
                }

            } while (mDailyStatistics.size() < 24);

            // Each raw record is added into every hourly bucket whose year, month, day and hour
            // match its local time, and records outside the 24 hours are ignored. mHasData marks
            // buckets that received at least one record.
            for (int i = mStatisticsList.size() - 1; i >= 0; i--) {
                Calendar calendar = Calendar.getInstance();
                // Record timestamps are in seconds, so they are multiplied by 1000 to get Calendar
                // milliseconds.
                calendar.setTimeInMillis(mStatisticsList.get(i).getTimestamp() * 1000L);
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                int mHour = calendar.get(Calendar.HOUR_OF_DAY);

                for (Energy energy : mDailyStatistics) {
                    if (mYear == energy.mYear && mMonth == energy.mMonth && mDay == energy.mDay && mHour == energy.mHourOfDay) {
                        energy.mConsumption += mStatisticsList.get(i).getConsumption();
                        if (!energy.mHasData) {
                            energy.mHasData = true;
                        }
                    }
                }
            }

            sortEnergy(mDailyStatistics);

            // As in the status branch, the newest hour is overwritten with the live usage whenever
            // a reading is known.
            if (mDailyStatistics.size() >= 1) {
                Energy lastInfo = mDailyStatistics.get(mDailyStatistics.size() - 1);
                if (mEnergyInfoData.mUsage != null) {
                    lastInfo.mConsumption = Double.valueOf(mEnergyInfoData.mUsage);
                }
            }
        }

        // The monthly chart is 30 daily buckets that end today, each stamped at the current hour,
        // and the days roll back across month and year in the same way as the hourly loop.
        synchronized (mMonthlyStatistics) {
            mMonthlyStatistics.clear();

            int predictMonth = month;
            int predictDay = day;
            int predictYear = year;
            do {
                Energy info = new Energy();
                info.mYear = predictYear;
                info.mMonth = predictMonth;
                info.mDay = predictDay;
                info.mHourOfDay = hourOfDay;

                cal = Calendar.getInstance();
                cal.set(predictYear, predictMonth, predictDay, hourOfDay, 0);
                info.mTimestamp = cal.getTimeInMillis();
                mMonthlyStatistics.add(info);

                predictDay--;

                if (predictDay < 1) {
                    predictMonth--;

                    if (predictMonth < 0) {
                        predictYear--;
                        predictMonth = 11;
                        predictDay = 31;
                    }
                    switch (predictMonth) {
                        case 1:
                            predictDay = 28;
                            break;
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                        case 9:
                        case 11:
                            predictDay = 31;
                            break;
                        case 3:
                        case 5:
                        case 8:
                        case 10:
                            predictDay = 30;
                            break;
                    }
                }

            } while (mMonthlyStatistics.size() < 30);

            // Only year, month and day are matched here, so each day's records from all hours add
            // into one bucket.
            for (int i = mStatisticsList.size() - 1; i >= 0; i--) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mStatisticsList.get(i).getTimestamp() * 1000L);
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);

                for (Energy energy : mMonthlyStatistics) {
                    if (mYear == energy.mYear && mMonth == energy.mMonth && mDay == energy.mDay) {
                        energy.mConsumption += mStatisticsList.get(i).getConsumption();
                        if (!energy.mHasData) {
                            energy.mHasData = true;
                        }
                    }
                }
            }
            sortEnergy(mMonthlyStatistics);
        }
        // The yearly chart is 12 month buckets that end with the current month. The day of month
        // stays at today's day until the year rolls back, and after that it is 1.
        synchronized (mYearlyStatistics) {
            mYearlyStatistics.clear();

            int predictMonth = month;
            int predictDay = day;
            int predictYear = year;
            do {
                Energy info = new Energy();
                info.mYear = predictYear;
                info.mMonth = predictMonth;
                info.mDay = predictDay;
                info.mHourOfDay = hourOfDay;

                cal = Calendar.getInstance();
                cal.set(predictYear, predictMonth, predictDay, hourOfDay, 0);
                info.mTimestamp = cal.getTimeInMillis();
                mYearlyStatistics.add(info);

                predictMonth--;
                if (predictMonth < 0) {
                    predictYear--;
                    predictMonth = 11;
                    predictDay = 1;
                }
            } while (mYearlyStatistics.size() < 12);

            // Only year and month are matched, so every record in a month adds into that month's
            // bucket whatever its day.
            for (int i = mStatisticsList.size() - 1; i >= 0; i--) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mStatisticsList.get(i).getTimestamp() * 1000L);
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                calendar.get(Calendar.DAY_OF_MONTH);

                for (Energy energy : mYearlyStatistics) {
                    if (mYear == energy.mYear && mMonth == energy.mMonth) {
                        energy.mConsumption += mStatisticsList.get(i).getConsumption();
                        if (!energy.mHasData) {
                            energy.mHasData = true;
                        }
                    }
                }
            }
            sortEnergy(mYearlyStatistics);
        }
        // The daily list always holds 24 entries at this point, so the last one exists; the
        // refresh happens only when the current hour has data or the caller forces it.
        if (mDailyStatistics.get(mDailyStatistics.size() - 1).mHasData || setupUsage) {
            updateStatus();
        }
    }

    @Override
    public void setDailyFragment(EnergyInfoFragment fragment) {
        mDailyEnergyInfoFragment = fragment;
        mDailyEnergyInfoFragment.updateStatus();
    }

    @Override
    public void setMonthlyFragment(EnergyInfoFragment fragment) {
        mMonthlyEnergyInfoFragment = fragment;
        mMonthlyEnergyInfoFragment.updateStatus();
    }

    @Override
    public void setYearlyFragment(EnergyInfoFragment fragment) {
        mYearlyEnergyInfoFragment = fragment;
        mYearlyEnergyInfoFragment.updateStatus();
    }

    /**
     * Refreshes the view and each chart fragment that has been set; any of them may be null.
     */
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

    /**
     * Returns a copy of the list, so a caller changing it does not affect the shared buckets,
     * although the Energy objects inside are the same ones.
     */
    @Override
    public List<Energy> getDailyStatistics() {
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
        if (mStatisticsList == null) {
            mStatisticsList = new ArrayList<>();
        }

        if (mStatisticsList.isEmpty()) {
            if (mEnergyInfoData.mUsage != null) {
                Calendar calendar = Calendar.getInstance();
                // The timestamp is divided by 1000 to be in seconds, matching the timestamps that
                // generateUIData multiplies back to milliseconds.
                mStatisticsList.add(new Statistics.StatisticsBuilder(
                        mDevice.getName(),
                        Statistics.Type.ACCUMULATION,
                        calendar.getTimeInMillis() / 1000, // in second
                        0L,
                        0L,
                        Double.parseDouble(mEnergyInfoData.mUsage))
                        .build());
                generateUIData(true);
            }
        }
    }
}
