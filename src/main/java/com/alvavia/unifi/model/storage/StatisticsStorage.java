/*
 * A single SQLite helper that stores energy statistics rows keyed by device group id, type and
 * timestamp. The add, remove and clear methods fill Command templates, post the SQL to the storage
 * thread handler of IMainService, and then call notifyListeners, which re-reads the ACCUMULATION
 * rows of that group and hands them to each registered listener. getStatistics reads on the
 * caller's thread from the same database handle. getInstance must run first, because the
 * constructor is where the shared static database handle is opened.
 */
package com.alvavia.unifi.model.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvavia.unifi.model.listener.IStatisticsListener;
import com.alvavia.unifi.model.utility.Command;
import com.alvavia.unifi.model.utility.Utility;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.Statistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The energy statistics of the devices, kept per device group id.
 */
public class StatisticsStorage extends SQLiteOpenHelper {

    private static final String TAG = "StatisticsStorage";

    private static final String DATABASE_NAME = "StatisticsStorage";
    private static final int DATABASE_VERSION = 1;

    /**
     * Static and assigned only in the constructor; until getInstance has run, the write paths pass
     * null to executeSqlCommand and the read path to queryStatistics, and both return without
     * touching SQL.
     */
    private static SQLiteDatabase mDatabase = null;
    private IMainService mIMainService = null;

    private static StatisticsStorage instance = null;
    /**
     * Synchronized, so concurrent first calls build only one helper; the context and service of
     * the first call are kept and later arguments are ignored.
     */
    public static synchronized StatisticsStorage getInstance(Context context, IMainService iMainService) {
        if (instance == null) {
            instance = new StatisticsStorage(context, iMainService, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return instance;
    }
    private StatisticsStorage(Context context, IMainService iMainService, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        mIMainService = iMainService;
        // Opening the writable database here creates the file on first use, so onCreate has
        // already run before any statistics call can be made.
        mDatabase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is new; the IF NOT EXISTS in the
        // command also makes a repeated run harmless.
        executeSqlCommand(db, Command.CREATE_STATISTICS_TABLE_COMMAND);
    }

    /**
     * DATABASE_VERSION is 1, so SQLiteOpenHelper has no older version to upgrade from and does not
     * call this.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addStatistics(final List<Statistics> statisticsList) {
        // A null or empty list, or no service to post to, returns at once: nothing is written and
        // no listener is told.
        if (statisticsList == null || statisticsList.isEmpty() || mIMainService == null) {
            return;
        }
        // All writes go through one handler, so they run in posting order on the storage thread
        // and this method returns before any row exists.
        mIMainService.getStorageThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                for (Statistics statistics : statisticsList) {
                    // The table key is (id, type, timestamp) and the insert is INSERT OR REPLACE,
                    // so a repeated key overwrites the row. Locale.US keeps the %d digits ASCII,
                    // and consumption goes in as Double.toString text with a '.' point, for
                    // example 2.5 becomes 2.5.
                    executeSqlCommand(mDatabase, String.format(Locale.US, Command.INSERT_STATISTICS_COMMAND,
                            Utility.getValidString(statistics.getId()),      //    Text,      Device group id
                            statistics.getType().value(),                    //    Integer,   Type
                            statistics.getTimestamp(),                       //    Integer,   Timestamp
                            statistics.getCurrent(),                         //    Integer,   Current
                            statistics.getVoltage(),                         //    Integer,   Voltage
                            Double.toString(statistics.getConsumption())));  //    Real,      Consumption
                }
                // Only the first entry's group id is notified, so a list that mixes groups
                // refreshes listeners for that one group only.
                notifyListeners(statisticsList.get(0).getId());
            }
        });
    }

    public void removeStatistics(final List<Statistics> statisticsList) {
        if (statisticsList == null || statisticsList.isEmpty() || mIMainService == null) {
            return;
        }
        mIMainService.getStorageThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                for (Statistics statistics : statisticsList) {
                    // The delete must match all three key columns; a key with no row changes
                    // nothing and is not an error.
                    executeSqlCommand(mDatabase, String.format(Locale.US, Command.DELETE_STATISTICS_COMMAND,
                            Utility.getValidString(statistics.getId()),
                            statistics.getType().value(),
                            statistics.getTimestamp()));
                }
                notifyListeners(statisticsList.get(0).getId());
            }
        });
    }

    public void clearStatistics(final String deviceGroupId) {
        // A null id, or no service, returns without posting anything.
        if (deviceGroupId == null || mIMainService == null) {
            return;
        }
        mIMainService.getStorageThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Removes the rows of every type for this group, not only ACCUMULATION.
                executeSqlCommand(mDatabase, String.format(Locale.US, Command.CLEAR_STATISTICS_COMMAND,
                        Utility.getValidString(deviceGroupId)));
                notifyListeners(deviceGroupId);
            }
        });
    }

    /**
     * Reads the statistics of a device group, oldest first, on the calling thread.
     */
    public List<Statistics> getStatistics(String deviceGroupId, Statistics.Type type) {
        // type.value() fills the %d; rows come back ordered by timestamp, and an empty list means
        // no rows, no database or a failed query.
        return queryStatistics(mDatabase, String.format(Locale.US, Command.GET_STATISTICS_COMMAND,
                Utility.getValidString(deviceGroupId), type.value()));
    }

    /**
     * Static, so one list serves every caller; each access locks on the list itself.
     */
    private static final List<IStatisticsListener> mIStatisticsListeners = new ArrayList<>();
    public void addStatisticsListener(IStatisticsListener listener) {
        synchronized (mIStatisticsListeners) {
            // A listener already present by equals() is not added twice, so it gets one callback
            // per change.
            if (!mIStatisticsListeners.contains(listener)) {
                mIStatisticsListeners.add(listener);
            }
        }
    }

    public void removeStatisticsListener(IStatisticsListener listener) {
        synchronized (mIStatisticsListeners) {
            mIStatisticsListeners.remove(listener);
        }
    }

    private void notifyListeners(String deviceGroupId) {
        List<IStatisticsListener> listeners;
        synchronized (mIStatisticsListeners) {
            if (mIStatisticsListeners.isEmpty()) {
                return;
            }
            // Callbacks run on a copy made under the lock, so a listener may add or remove
            // listeners during its callback without blocking or disturbing the loop.
            listeners = new ArrayList<>(mIStatisticsListeners);
        }
        // The rows are read once per change and shared by all listeners; the read is always of
        // ACCUMULATION, whichever type was written or removed.
        List<Statistics> list = getStatistics(deviceGroupId, Statistics.Type.ACCUMULATION);
        for (IStatisticsListener listener : listeners) {
            listener.onStatisticsGotten(deviceGroupId, list);
        }
    }

    /**
     * Synchronized on the helper; an SQLException is only logged, so callers never learn that a
     * write failed.
     */
    private synchronized void executeSqlCommand(SQLiteDatabase database, String command) {
        if (database == null) {
            return;
        }
        try {
            database.execSQL(command);
        } catch (SQLException e) {
            Log.e(TAG, "executeSqlCommand(), get SQLException = " + e.getMessage());
        }
    }

    private static List<Statistics> queryStatistics(SQLiteDatabase database, String command) {
        List<Statistics> list = new ArrayList<>();
        if (database == null) {
            return list;
        }
        try {
            Cursor cursor = database.rawQuery(command, null);
            cursor.moveToFirst();
            // Columns are read by position in the SELECT order of GET_STATISTICS_COMMAND: 0 id, 1
            // type, 2 timestamp, 3 current, 4 voltage, 5 consumption. The stored type integer is
            // used as an index into Statistics.Type.values(), so it must equal the enum's
            // position.
            for (int i = 0; i < cursor.getCount(); i ++) {
                list.add(new Statistics.StatisticsBuilder(
                        cursor.getString(0),
                        Statistics.Type.values()[cursor.getInt(1)],
                        cursor.getLong(2),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        cursor.getDouble(5)).build());
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            // Any exception, such as a type index out of range, ends the loop; the rows read
            // before it are still returned.
            Log.e(TAG, "queryStatistics(), exception = " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }
}
