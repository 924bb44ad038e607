/*
 * Keeps controller connection records in a local SQLite database and delivers them to registered
 * listeners. A single instance comes from getInstance, and its constructor opens the writable
 * database into a static field that every posted task uses. Add, remove, update and list calls
 * validate on the calling thread and then post their SQL to the IMainService worker thread
 * handler, so changes land after the call returns. Results reach callers only through
 * IControllerModelListener callbacks run on that worker thread. Password and access token are
 * passed through Cipher with a key from Cipher.getId of the stored context, and the listener list
 * is guarded by its own monitor.
 */
package com.alvavia.unifi.model.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvavia.unifi.model.listener.IControllerModelListener;
import com.alvavia.unifi.model.utility.Command;
import com.alvavia.unifi.model.utility.ModelController;
import com.alvavia.unifi.model.utility.Utility;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.Cipher;
import com.alvavia.unifi.presenter.utility.Log;

import java.util.ArrayList;
import java.util.List;

public class ControllerStorage extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ControllerStorage";
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "ControllerStorage";

	private Context mContext;
	private IMainService mIMainService;

	/**
	 * The single shared instance, created lazily in the class-locked getInstance.
	 */
	private static ControllerStorage instance;
	/**
	 * Assigned by the constructor and read by every posted task instead of a per-call handle.
	 */
	private static SQLiteDatabase mDatabase;

	/**
	 * Static list used as its own lock by the add, remove and notify code.
	 */
	private static final List<IControllerModelListener> mIControllerModelListeners = new ArrayList<IControllerModelListener>();

	private ControllerStorage(Context context, IMainService IMainService, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		mIMainService = IMainService;
		// Opening the writable database here triggers onCreate or onUpgrade before construction
		// ends, so the table exists before any task is posted.
		mDatabase = this.getWritableDatabase();
	}

	/**
	 * The context and service from the first call are kept; later arguments are ignored.
	 */
	public static synchronized ControllerStorage getInstance(Context context, IMainService IMainService) {
		if (instance == null) {
			instance = new ControllerStorage(context, IMainService, ControllerStorage.DATABASE_NAME, null,
					ControllerStorage.DATABASE_VERSION);
		}

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		executeSqlCommand(db, Command.CREATE_CONTROLLER_TABLE_COMMAND);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns the creation command for any version change; no row conversion is done here.
		executeSqlCommand(db, Command.CREATE_CONTROLLER_TABLE_COMMAND);
	}

	public void addController(final Controller controller) {
		// A controller with no id, or a storage with no service, is ignored with no callback and
		// no log.
		if (controller.getId() == null || mIMainService == null) {
			return;
		}
		mIMainService.getWorkerThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				// Tasks share one handler, so this lookup and the insert below complete before the
				// next posted call; adding the same id twice stores one row and logs the second
				// attempt.
				String countString = String.format(Command.GET_CONTROLLER_COMMAND, controller.getId());
				List<ModelController> controllers = queryControllers(mDatabase, countString);
				if (controllers.isEmpty()) {
					Log.d(TAG, "addController(), there is no duplicate controller in DB, "
							+ "add controller = " + controller.getName());

					// Argument order must match INSERT_CONTROLLER_COMMAND and the positions read
					// in queryControllers: id, ip, name, port, username, password, token, expiry,
					// then five null slots.
					String commandString = String.format(Command.INSERT_CONTROLLER_COMMAND,
							controller.getId(),
							controller.getIp(),
							Utility.getValidString(controller.getName()),
							controller.getPort(),
							Utility.getValidString(controller.getUsername()),
							Cipher.encrypt(Utility.getValidString(controller.getPassword()), Cipher.getId(mContext)),
							Cipher.encrypt(controller.getAccessToken(), Cipher.getId(mContext)),
							controller.getExpiredTime(),
							null, null, null, null, null);
					executeSqlCommand(mDatabase, commandString);
				}
				else {
					// A fresh stack trace is logged to locate the caller that repeated the id; the
					// existing row is kept.
					android.util.Log.e(TAG, "addController(), there are duplicate controllers in DB, "
							 + "add controller = " + controller.getName()
							 + ", call stack = ", new RuntimeException().fillInStackTrace());
				}
			}
		});
	}

	public void removeController(final Controller controller) {
		if (controller.getId() == null || mIMainService == null) {
			return;
		}
		mIMainService.getWorkerThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				String commandString = String.format(Command.DELETE_CONTROLLER_COMMAND, controller.getId());
				executeSqlCommand(mDatabase, commandString);
			}
		});
	}

	public void updateController(final Controller controller) {
		if (controller.getId() == null || mIMainService == null) {
			return;
		}
		mIMainService.getWorkerThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				// Same field order as the insert without the leading id, which is passed last to
				// fill the final placeholder.
				String commandString = String.format(Command.UPDATE_CONTROLLER_COMMAND,
                        controller.getIp(),
                        Utility.getValidString(controller.getName()),
                        controller.getPort(),
                        Utility.getValidString(controller.getUsername()),
                        Cipher.encrypt(Utility.getValidString(controller.getPassword()), Cipher.getId(mContext)),
                        Cipher.encrypt(controller.getAccessToken(), Cipher.getId(mContext)),
                        controller.getExpiredTime(),
                        null, null, null, null, null,
                        controller.getId());
				executeSqlCommand(mDatabase, commandString);
			}
		});
	}

	public void getControllerList() {
		if (mIMainService == null) {
			return;
		}
		mIMainService.getWorkerThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				String commandString = Command.GET_CONTROLLER_LIST_COMMAND;
				List<ModelController> controllers = queryControllers(mDatabase, commandString);
				if (mIControllerModelListeners != null) {
					List<IControllerModelListener> listeners;
					// The list is copied under the lock and callbacks run outside it, so a
					// listener can add or remove listeners during its callback without breaking
					// the loop.
					synchronized (mIControllerModelListeners) {
						listeners = new ArrayList<IControllerModelListener>(mIControllerModelListeners);
					}
					for (IControllerModelListener listener : listeners) {
						listener.onModelControllerGotten(controllers);
					}
				}
			}
		});
	}

	public void addControllerModelListener(IControllerModelListener listener) {
		synchronized (mIControllerModelListeners) {
			// A listener already present is not added again, so it is notified once per list
			// request.
			if (!mIControllerModelListeners.contains(listener)) {
				mIControllerModelListeners.add(listener);
			}
		}
	}

	public void removeControllerModelListener(IControllerModelListener listener) {
		synchronized (mIControllerModelListeners) {
			mIControllerModelListeners.remove(listener);
		}
	}

	/**
	 * Synchronized on the instance; a null database does nothing, and an SQLException is logged
	 * and swallowed, leaving the caller without any failure signal.
	 */
	private synchronized void executeSqlCommand(SQLiteDatabase db, String command) {
		if (db == null) {
			return;
		}
		try {
			db.execSQL(command);
		}
		catch (SQLException e) {
			Log.e(TAG, "executeSqlCommand(), get SQLException = " + e.getMessage());
		}
	}

	/**
	 * Builds one ModelController per row by column position: 0 id, 1 ip, 2 name, 3 port read as
	 * text, 4 username, 5 password, 6 token, 7 expiry as a long. A cursor with zero rows yields an
	 * empty list; on an exception the rows already read are returned.
	 */
	private List<ModelController> queryControllers(SQLiteDatabase db, String command) {
		List<ModelController> controllers = new ArrayList<ModelController>();
		try {
			Cursor cursor = db.rawQuery(command, null);
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				// Cursor will point to next row in order from 0
				String id = cursor.getString(0);
				String ip = cursor.getString(1);
				String name = cursor.getString(2);
				String port = cursor.getString(3);
				String username = cursor.getString(4);
				String password = Cipher.decrypt(cursor.getString(5), Cipher.getId(mContext));
				String accessToken = Cipher.decrypt(cursor.getString(6), Cipher.getId(mContext));
				long expiredTime = cursor.getLong(7);

				// Password and access token are left out of the debug line.
				Log.d(TAG, "queryControllers(), id = " + id
						+ ", ip = " + ip
						+ ", name = " + name
						+ ", port = " + port
						+ ", username = " + username
						+ ", expiredTime = " + Long.toString(expiredTime));

				controllers.add(new ModelController(id, ip, name, port, username, password, accessToken, expiredTime));
				cursor.moveToNext();
			}
			cursor.close();
		}
		catch (Exception e) {
			Log.e(TAG, "queryControllers(), exception = " + e.getMessage());
            e.printStackTrace();
		}
		return controllers;
	}
}
