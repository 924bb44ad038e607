/*
 * Persists devices, device groups and Wi‑Fi entries in a SQLite database through one shared helper
 * instance. It builds each SQL statement by formatting templates from Command with quote-escaped
 * values. Device and group reads and writes are posted to the worker thread handler of the
 * IMainService given at first creation, so they run off the caller's thread; addWifi is the
 * exception and runs on the caller's thread. Reads return nothing directly: results go to static
 * listener lists, with device and group lists sent to IDeviceModelListener and Wi‑Fi lists sent to
 * IGetWifiListener, all on the worker thread.
 */
package com.alvavia.unifi.model.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvavia.unifi.model.listener.IDeviceModelListener;
import com.alvavia.unifi.model.listener.IGetWifiListener;
import com.alvavia.unifi.model.utility.Command;
import com.alvavia.unifi.model.utility.ModelDevice;
import com.alvavia.unifi.model.utility.ModelGroup;
import com.alvavia.unifi.model.utility.Utility;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.Cipher;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper so the platform calls onCreate for a new database file and onUpgrade
 * when the stored version is below DATABASE_VERSION.
 */
public class DatabaseStorage extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseStorage";

    private static final String DATABASE_NAME = "DatabaseStorage";
    /**
     * Raising this value makes the platform call onUpgrade with the old number, and onUpgrade only
     * handles the step from 1 to 2.
     */
    private static final int DATABASE_VERSION = 2;

    private Context mContext;
    /**
     * Static, so the instance methods and the static GetWifiRunnable share the one connection
     * opened in the constructor.
     */
    private static SQLiteDatabase mDatabase = null;
    private IMainService mIMainService = null;

    private static DatabaseStorage instance = null;
    /**
     * Lazy singleton that keeps only the first call's context and service and ignores the
     * arguments of later calls. A null service on that first call makes every method that checks
     * mIMainService return without doing anything.
     */
    public static synchronized DatabaseStorage getInstance(Context context, IMainService iMainService) {
        if (instance == null) {
            instance = new DatabaseStorage(context, iMainService, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return instance;
    }
    private DatabaseStorage(Context context, IMainService iMainService, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        mContext = context;
        mIMainService = iMainService;
        // Opening the writable database here runs onCreate or onUpgrade at once, on the
        // constructing thread, before any worker task can use mDatabase.
        mDatabase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the device, group and Wi‑Fi tables only for a new database file; an existing
        // file goes through onUpgrade instead.
        executeSqlCommand(db, Command.CREATE_DEVICE_TABLE_COMMAND);
        executeSqlCommand(db, Command.CREATE_GROUP_TABLE_COMMAND);
        executeSqlCommand(db, Command.CREATE_WIFI_TABLE_COMMAND);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handles only the exact step from 1 to 2, which adds a pass code column and five extended
        // columns to the device table and five extended columns to the group table. Any other
        // version pair changes nothing.
        if (oldVersion == 1 && newVersion == 2) {
            executeSqlCommand(db, Command.UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_PASS_CODE_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_1_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_2_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_3_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_4_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_5_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_1_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_2_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_3_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_4_COMMAND);
            executeSqlCommand(db, Command.UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_5_COMMAND);
        }
    }

    /**
     * Inserts a device unless a row with the same MAC address already exists, and runs the check
     * and the insert in the same worker task. A duplicate is only logged, with the worker thread's
     * stack trace. The name must be non-null and at least four characters long, because the pass
     * code key comes from its last four characters.
     */
    public void addDevice(final Device device) {
        if (device.getName() == null || mIMainService == null) {
            return;
        }
        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Duplicates are matched by MAC address, even though the early return tests the
                // name.
                String command = String.format(Command.GET_DEVICE_COMMAND, escapeSql(device.getMacAddress()));
                List<ModelDevice> list = queryDevices(mDatabase, command);
                if (list.isEmpty()) {
                    Log.d(TAG, "addDevice(), there is no duplicate device in DB, add device = " + device.getName());
                    // The pass code is encrypted with getKey applied to the name's last four
                    // characters. For example, the name "Lamp_ab3f" gives "ab3f" and the key
                    // "Ab3F". A missing pass code is stored as the same fixed placeholder that
                    // queryDevices returns for a null column, and non-Dimmer devices store null
                    // dimmer names.
                    command = String.format(Command.INSERT_DEVICE_COMMAND,
                            device.getProduct().value(),                                     //    Integer,   Device product
                            escapeSql(device.getName()),                                     //    Text,      Device name
                            escapeSql(device.getIp()),                                       //    Text,      Device ip
                            escapeSql(device.getMacAddress()),                               //    Text,      Device MAC address
                            Utility.getValidString(device.getShowingName()),                 //    Text,      Device showing name
                            device instanceof Dimmer ? Utility.getValidString(Utility.transformListToString(((Dimmer) device).getDevicesName())) : null,                 //    Text,      Dimmer devices name
                            Cipher.encrypt(device.getPassCode() == null ? "^@^@^@" : device.getPassCode(), getKey(device.getName().substring(device.getName().length() - 4, device.getName().length()))),   //    Text,      Pass code
                            null,                                                            //    Text,      Extended column 1, existed from version 2
                            null,                                                            //    Text,      Extended column 2, existed from version 2
                            null,                                                            //    Text,      Extended column 3, existed from version 2
                            null,                                                            //    Text,      Extended column 4, existed from version 2
                            null);                                                           //    Text,      Extended column 5, existed from version 2
                    executeSqlCommand(mDatabase, command);
                } else {
                    android.util.Log.e(TAG, "addDevice(), there are duplicate devices in DB, add device = " + device.getName() + ", call stack = ", new RuntimeException().fillInStackTrace());
                }
            }
        });
    }

    /**
     * Deletes by MAC address; a null MAC returns before anything is posted.
     */
    public void removeDevice(final Device device) {
        if (device.getMacAddress() == null || mIMainService == null) {
            return;
        }
        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String command = String.format(Command.DELETE_DEVICE_COMMAND, escapeSql(device.getMacAddress()));
                executeSqlCommand(mDatabase, command);
            }
        });
    }

    /**
     * Rewrites the row found by MAC address, which is passed twice: once as a written value and
     * once as the final match argument. The name is not among the written values, but its last
     * four characters still key the pass code encryption, just as queryDevices derives the key
     * from the stored name.
     */
    public void updateDevice(final Device device) {
        if (device.getName() == null || mIMainService == null) {
            return;
        }
        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String command = String.format(Command.UPDATE_DEVICE_COMMAND,
                        device.getProduct().value(),                     //    Integer,   Device product
                        escapeSql(device.getIp()),                       //    Text,      Device ip
                        escapeSql(device.getMacAddress()),               //    Text,      Device MAC address
                        Utility.getValidString(device.getShowingName()), //    Text,      Device showing name
                        device instanceof Dimmer ? Utility.getValidString(Utility.transformListToString(((Dimmer) device).getDevicesName())) : null,                 //    Text,      Dimmer devices name
                        Cipher.encrypt(device.getPassCode() == null ? "^@^@^@" : device.getPassCode(), getKey(device.getName().substring(device.getName().length() - 4, device.getName().length()))),   //    Text,      Pass code
                        null,                            //    Text,      Extended column 1, existed from version 2
                        null,                            //    Text,      Extended column 2, existed from version 2
                        null,                            //    Text,      Extended column 3, existed from version 2
                        null,                            //    Text,      Extended column 4, existed from version 2
                        null,                            //    Text,      Extended column 5, existed from version 2
                        escapeSql(device.getMacAddress()));         //    Text,      Device MAC address
                executeSqlCommand(mDatabase, command);
            }
        });
    }

    /**
     * Static list shared by every caller; adding skips a listener already present, and
     * getDeviceList and getGroupList call each entry on the worker thread.
     */
    private static final List<IDeviceModelListener> mIDeviceModelListeners = new ArrayList<>();
    public void addDeviceModelListener(IDeviceModelListener listener) {
        if (!mIDeviceModelListeners.contains(listener)) {
            mIDeviceModelListeners.add(listener);
        }
    }

    public void removeDeviceModelListener(IDeviceModelListener listener) {
        synchronized (mIDeviceModelListeners) {
            mIDeviceModelListeners.remove(listener);
        }
    }

    /**
     * Loads all devices on the worker thread and hands the same list object to each registered
     * listener. An empty table gives an empty list, and a failed query gives the rows read before
     * the failure.
     */
    public void getDeviceList() {
        if (mIMainService == null) {
            return;
        }
        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                List<ModelDevice> list = queryDevices(mDatabase, Command.GET_DEVICE_LIST_COMMAND);

                // Notify listeners
                if (mIDeviceModelListeners != null ) {
                    for (IDeviceModelListener listener : mIDeviceModelListeners) {
                        listener.onModelDeviceGotten(list);
                    }
                }
            }
        });
    }

    /**
     * Synchronized on this instance, so writes from the worker thread and from addWifi on the
     * caller's thread do not enter execSQL together through this method. SQL errors are logged and
     * dropped, so callers never learn that a write failed, and a null database makes the call do
     * nothing.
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

    /**
     * Maps each row by column position: product ordinal, name, ip, MAC, showing name, joined
     * dimmer names and encrypted pass code. Any exception is logged, and the rows built so far are
     * returned instead of an error.
     */
    private static List<ModelDevice> queryDevices(SQLiteDatabase database, String command) {
        List<ModelDevice> list = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery(command, null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i ++) {
                // The stored integer indexes Device.Product.values(), so it must be a valid
                // ordinal or the row read fails into the catch.
                Device.Product product = Device.Product.values()[cursor.getInt(0)];
                String name = cursor.getString(1);
                String ip = cursor.getString(2);
                String mac = cursor.getString(3);
                String showingName = cursor.getString(4);
                List<String> devicesName = Utility.transformStringToList(cursor.getString(5));
                // A null column reads back as the placeholder that the write methods store.
                // Otherwise the value is decrypted with the key from the stored name's last four
                // characters, which must match the key used when it was written.
                String passCode = cursor.getString(6) == null ? "^@^@^@" : Cipher.decrypt(cursor.getString(6), getKey(name.substring(name.length() - 4, name.length())));
                ModelDevice modelDevice = new ModelDevice(product, name, ip, mac, showingName, devicesName, passCode);
                list.add(modelDevice);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "performQuery(), exception = " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Inserts a group unless one with the same name exists; groups are looked up, removed and
     * updated by name alone.
     */
    public void addGroup(final DeviceGroup group) {
        if (group.getName() == null || mIMainService == null) {
            return;
        }
        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String command = String.format(Command.GET_GROUP_COMMAND, escapeSql(group.getName()));
                List<ModelGroup> list = queryGroups(mDatabase, command);
                if (list.isEmpty()) {
                    Log.d(TAG, "addGroup(), there is no duplicate group in DB, add group = " + group.getName());
                    // The member names are joined into one text value by
                    // Utility.transformListToString, and the five extended columns are always
                    // written as null.
                    command = String.format(Command.INSERT_GROUP_COMMAND,
                            escapeSql(group.getName()),                                        //    Text,       Group name
                            Utility.getValidString(group.getShowingName()),                    //    Text,       Group showing name
                            Utility.getValidString(Utility.transformListToString(group.getDevicesNames())),      //    Text,       Devices name in the group
                            null, null, null, null, null);                                     //    Extended column 1 to 5, existed from version 2
                    executeSqlCommand(mDatabase, command);
                } else {
                    android.util.Log.e(TAG, "addGroup(), there are duplicate groups in DB, add group = " + group.getName() + ", call stack = ", new RuntimeException().fillInStackTrace());
                }
            }
        });
    }

    public void removeGroup(final DeviceGroup group) {
        if (group.getName() == null || mIMainService == null) {
            return;
        }
        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String command = String.format(Command.DELETE_GROUP_COMMAND, escapeSql(group.getName()));
                executeSqlCommand(mDatabase, command);
            }
        });
    }

    /**
     * The name is the last format argument and selects the row; only the showing name, the member
     * names and the null extended columns are written.
     */
    public void updateGroup(final DeviceGroup group) {
        if (group.getName() == null || mIMainService == null) {
            return;
        }
        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String command = String.format(Command.UPDATE_GROUP_COMMAND,
                        Utility.getValidString(group.getShowingName()),             //    Text,       Group showing name
                        Utility.getValidString(Utility.transformListToString(group.getDevicesNames())),        //    Text,       Devices name in the group
                        null, null, null, null, null, escapeSql(group.getName()));     //    Extended column 1 to 5, existed from version 2
                executeSqlCommand(mDatabase, command);
            }
        });
    }

    public void getGroupList() {
        if (mIMainService == null) {
            return;
        }
        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                List<ModelGroup> list = queryGroups(mDatabase, Command.GET_GROUP_LIST_COMMAND);

                // Notify listeners
                if (mIDeviceModelListeners != null ) {
                    for (IDeviceModelListener listener : mIDeviceModelListeners) {
                        listener.onModelGroupGotten(list);
                    }
                }
            }
        });
    }

    /**
     * Reads the name, showing name and joined member names by position and splits the last back
     * into a list. Errors are logged, and the groups built so far are returned.
     */
    private List<ModelGroup> queryGroups(SQLiteDatabase database, String command) {
        List<ModelGroup> list = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery(command, null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i ++) {
                String name = cursor.getString(0);
                String showingName = cursor.getString(1);
                List<String> devicesName = Utility.transformStringToList(cursor.getString(2));
                ModelGroup modelGroup = new ModelGroup(name, showingName, devicesName);
                list.add(modelGroup);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "queryGroups(), exception = " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The encryption flag is stored as an integer, 1 for true and 0 for false; reading treats only
     * 1 as true.
     */
    private static final int VALUE_TRUE = 1;
    private static final int VALUE_FALSE = 0;
    /**
     * Runs directly on the caller's thread with no duplicate check and no service check, so it
     * writes even when mIMainService is null.
     */
    public void addWifi(WifiInfo wifiInfo) {
        String command = String.format(Command.INSERT_WIFI_COMMAND,
                Utility.getValidString(wifiInfo.getName()),                              //    Text,       Wifi name
                wifiInfo.getEncryption() ? VALUE_TRUE : VALUE_FALSE,                     //    Int,        Encryption
                Utility.getValidString(wifiInfo.getPassword()));                         //    Text,       Wifi password
        executeSqlCommand(mDatabase, command);
    }

    /**
     * Static list of Wi‑Fi listeners; returnWifi notifies them on the worker thread, in the order
     * they were added.
     */
    private static final List<IGetWifiListener> mGetWifiListeners = new ArrayList<>();
    public void addGetWifiListener(IGetWifiListener listener) {
        if (!mGetWifiListeners.contains(listener)) {
            mGetWifiListeners.add(listener);
        }
    }
    public void removeGetWifiListener(IGetWifiListener listener) {
        synchronized (mGetWifiListeners) {
            mGetWifiListeners.remove(listener);
        }
    }

    public void getWifiList() {
        if (mIMainService == null) {
            return;
        }
        String command = String.format(Command.GET_WIFI_COMMAND);
        // A zero delay queues the task on the worker thread without waiting.
        mIMainService.getWorkerThreadHandler().postDelayed(
                new GetWifiRunnable(mDatabase, command), 0L);
    }

    /**
     * Static nested class, so it holds no reference to the outer instance, and it keeps the
     * database and command only through weak references. If either reference has been cleared when
     * run executes, the null reaches performGetWifiQuery, its catch absorbs the failure, and
     * listeners receive an empty list.
     */
    private static final class GetWifiRunnable implements Runnable {
        private final WeakReference<SQLiteDatabase> mSQLiteDatabaseRef;
        private final WeakReference<String> mCommandRef;

        protected GetWifiRunnable(SQLiteDatabase database, String command) {
            mSQLiteDatabaseRef = new WeakReference<>(database);
            mCommandRef = new WeakReference<>(command);
        }

        @Override
        public void run() {
            returnWifi(performGetWifiQuery(mSQLiteDatabaseRef.get(), mCommandRef.get()));
        }
    }

    /**
     * Builds one WifiInfo per row from the name, the encryption flag and the password, read by
     * position. Errors are logged, and the entries built so far are returned.
     */
    private static List<WifiInfo> performGetWifiQuery(SQLiteDatabase database, String command) {
        List<WifiInfo> list = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery(command, null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i ++) {
                WifiInfo.WifiInfoBuilder builder = new WifiInfo.WifiInfoBuilder();
                builder.setName(cursor.getString(0));
                builder.setEncryption(cursor.getInt(1) == VALUE_TRUE);
                builder.setPassword(cursor.getString(2));
                list.add(builder.build());
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "performGetWifiQuery(), exception = " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Hands the same list object to every Wi‑Fi listener.
     */
    private static void returnWifi(List<WifiInfo> list) {
        if (mGetWifiListeners != null) {
            for (IGetWifiListener listener : mGetWifiListeners) {
                listener.onWifiInfoReturned(list);
            }
        }
    }

    /**
     * Doubles each single quote so that it stays part of the quoted text literal it is formatted
     * into; for example, O'Neil becomes O''Neil, and null passes through as null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Upper-cases the first and fourth characters and lower-cases the second and third, so "ab3f"
     * becomes "Ab3F". The input needs at least four characters, and the callers pass the last four
     * characters of a device name.
     */
    private static String getKey(String mac) {
        return mac.substring(0, 1).toUpperCase() +
               mac.substring(1, 2).toLowerCase() +
               mac.substring(2, 3).toLowerCase() +
               mac.substring(3, 4).toUpperCase();
    }
}
