/*
 * Keeps a per-device cache of accumulated power readings, keyed and sorted by timestamp, and
 * reports it to one listener. The constructor loads stored ACCUMULATION readings on the storage
 * thread. getStatistics runs on the worker thread, hands the cached list to the listener and sends
 * a statistics request to the device. Responses arrive through onStatisticsArrived, which restarts
 * a short timer and parses them; readings with new timestamps are cached, saved through the
 * statistics model and reported again. Each copy of the map's values is made inside a synchronized
 * block because threads share the map.
 */
package com.alvavia.unifi.presenter.utility;

import android.content.Context;

import com.alvavia.unifi.model.impl.StatisticsModel;
import com.alvavia.unifi.model.interfaces.IStatisticsModel;
import com.alvavia.unifi.model.listener.IStatisticsListener;
import com.alvavia.unifi.presenter.service.MainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class StatisticsUtility implements TimerRunnable.ITimerRegistration {
    private static final String TAG = "StatisticsUtility";

    /**
     * Milliseconds before the timer started by the latest message fires; onTimeUp then clears
     * mTimerRunnable.
     */
    private static final int NEXT_MESSAGE_ARRIVED_TIMER = 2000;
    /**
     * Each record has five comma-separated fields, in the order given by the index constants
     * below; shorter records are skipped.
     */
    private static final int STATISTICS_MESSAGE_SIZE = 5;
    private static final int TYPE_INDEX = 0;
    private static final int TIMESTAMP_INDEX = 1;
    private static final int CURRENT_INDEX = 2;
    private static final int VOLTAGE_INDEX = 3;
    private static final int CONSUMPTION_INDEX = 4;

    /**
     * Timestamp sent in the statistics request while the cache is empty.
     */
    private static final long DEFAULT_TIMESTAMP = 631152000L;

    private Context mContext;
    private MainService mMainService;

    private Device mDevice;

    /**
     * The TreeMap keeps readings ordered by timestamp, so values() runs from oldest to newest and
     * a repeated timestamp keeps one entry. Iterating a synchronized map still needs the explicit
     * lock used below.
     */
    private final Map<Long, Statistics> mStatisticsList = Collections.synchronizedMap(new TreeMap<Long, Statistics>());
    private TimerRunnable mTimerRunnable;
    private IStatisticsModel mIStatisticsModel;

    public StatisticsUtility(Device device, Context context, MainService mainService) {
        mDevice = device;
        mContext = context;
        mMainService = mainService;

        mIStatisticsModel = new StatisticsModel(mContext, mMainService);
        mMainService.getStorageThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The load replaces the whole cache with the stored readings for this device name.
                List<Statistics> statistics = mIStatisticsModel.getStatistics(mDevice.getName(), Statistics.Type.ACCUMULATION);
                synchronized (mStatisticsList) {
                    mStatisticsList.clear();
                    for (Statistics s : statistics) {
                        mStatisticsList.put(s.getTimestamp(), s);
                    }
                }
            }
        });
    }

    @Override
    public void onTimeUp() {
        // Clearing the field records that no message arrived within the timer window.
        mTimerRunnable = null;
    }

    /**
     * Cancels the pending timer, if any, on the worker thread handler.
     */
    public void destroy() {
        if (mTimerRunnable != null) {
            mMainService.getWorkerThreadHandler().removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    private IStatisticsListener mIStatisticsListener;

    public Device getDevice() {
        return mDevice;
    }

    public void getStatistics(IStatisticsListener listener) {
        // Only the latest listener is kept; each call replaces the previous one.
        mIStatisticsListener = listener;
        mMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<Statistics> list;
                String payload;
                if (mStatisticsList != null && !mStatisticsList.isEmpty()) {
                    synchronized (mStatisticsList) {
                        list = new ArrayList<>(mStatisticsList.values());
                    }
                    // The last value is the newest because the TreeMap orders by timestamp; with
                    // readings at 100 and 250, the payload is "250", with Locale.ROOT keeping
                    // plain ASCII digits.
                    long timestamp = list.get(list.size() - 1).getTimestamp();

                    onStatisticsGotten(list);
                    payload = String.format(Locale.ROOT, "%d", timestamp);
                    Log.d(TAG, "mIStatisticsListener, onStatisticsGotten(), payload = " + payload);
                } else {
                    payload = String.format(Locale.ROOT, "%d", DEFAULT_TIMESTAMP);
                }
                // The request goes to the device on both paths, carrying either the newest cached
                // timestamp or the default one.
                mDevice.statistics(payload);
            }
        });
    }

    /**
     * Returns a copied snapshot, or an empty list, so callers can iterate without holding the
     * lock.
     */
    public List<Statistics> getCurrentStatistics() {
        List<Statistics> list;
        if (mStatisticsList != null && !mStatisticsList.isEmpty()) {
            synchronized (mStatisticsList) {
                list = new ArrayList<>(mStatisticsList.values());
            }
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Clears both the in-memory cache and the stored readings for this device name; the listener
     * is not notified.
     */
    public void clearStatistics() {
        synchronized (mStatisticsList) {
            mStatisticsList.clear();
        }
        mIStatisticsModel.clearStatistics(mDevice.getName());
    }

    private void onStatisticsGotten(final List<Statistics> lists) {
        if (mIStatisticsListener != null) {
            mIStatisticsListener.onStatisticsGotten(mDevice.getName(), lists);
        }
    }

    /**
     * Handles only device responses whose target is "statistics"; other topics and targets fall
     * through with no effect.
     */
    private void parseStatistics(String topic, String message) {
        switch (topic) {
            case "v2/rsp/get/device":
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "statistics":
                        if (mStatisticsList == null) {
                            return;
                        }
                        Log.d(TAG, "device = " + mDevice.getName() + ", parseStatistics(), message = " + message);
                        String rsp = ConnectionMessageParser.getString(message, "rsp");
                        List<Statistics> statistics = convertMessageToStatistics(rsp);
                        List<Statistics> statisticsForAdding = new ArrayList<>();
                        synchronized (mStatisticsList) {
                            // A reading is new when its timestamp is not yet cached. Every new
                            // reading is saved, but only ACCUMULATION readings are cached;
                            // convertMessageToStatistics produces only that type, so the two sets
                            // match.
                            for (Statistics variousStatistics : statistics) {
                                if (!mStatisticsList.containsKey(variousStatistics.getTimestamp())) {
                                    statisticsForAdding.add(variousStatistics);
                                    if (variousStatistics.getType() == Statistics.Type.ACCUMULATION) {
                                        mStatisticsList.put(variousStatistics.getTimestamp(), variousStatistics);
                                    }
                                }
                            }
                        }
                        // A message reaches the listener and storage only when it added at least
                        // one reading. The listener gets the whole sorted cache, while storage
                        // gets only the new readings.
                        if (!statisticsForAdding.isEmpty()) {
                            final List<Statistics> lists;
                            synchronized (mStatisticsList) {
                                lists = new ArrayList<>(mStatisticsList.values());
                            }
                            onStatisticsGotten(lists);
                            mIStatisticsModel.addStatistics(statisticsForAdding);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Records are separated by whitespace and fields by commas: "ACCUM,100,5,230,1.5
     * ACCUM,160,6,231,1.7" yields two readings, with timestamps 100 and 160. Records with fewer
     * than five fields, with a type other than ACCUM, or with a number that fails to parse are
     * dropped; the last case is logged.
     */
    private List<Statistics> convertMessageToStatistics(String rsp) {
        List<Statistics> statisticsList = new ArrayList<>();

        List<String> messages = new ArrayList<>(Arrays.asList(rsp.split("\\s+")));
        for (String message : messages) {
            List<String> list = new ArrayList<>(Arrays.asList(message.split(",")));
            if (list.size() < STATISTICS_MESSAGE_SIZE) {
                continue;
            }

            String type = list.get(TYPE_INDEX);
            Statistics.Type statisticsType;
            if (type.equals("ACCUM")) {
                statisticsType = Statistics.Type.ACCUMULATION;
            } else {
                continue;
            }

            Statistics newStatistics;
            try {
                long timestamp = Long.parseLong(list.get(TIMESTAMP_INDEX));
                long current = Long.parseLong(list.get(CURRENT_INDEX));
                long voltage = Long.parseLong(list.get(VOLTAGE_INDEX));
                double consumption = Double.parseDouble(list.get(CONSUMPTION_INDEX));
                newStatistics = new Statistics.StatisticsBuilder(mDevice.getName(), statisticsType, timestamp, current, voltage, consumption).build();
                statisticsList.add(newStatistics);
            } catch (Exception exception) {
                Log.e(TAG, "convertMessageToStatistics(), exception = " + exception);
            }
        }
        return statisticsList;
    }

    public void onStatisticsArrived(String topic, String message) {
        // Restart the timer on every arriving message before parsing it.
        if (mTimerRunnable != null) {
            mMainService.getWorkerThreadHandler().removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        // A new TimerRunnable is posted each time, so the window is measured from the latest
        // message.
        mTimerRunnable = new TimerRunnable(this);
        mMainService.getWorkerThreadHandler().postDelayed(mTimerRunnable, NEXT_MESSAGE_ARRIVED_TIMER);

        parseStatistics(topic, message);
    }


}
