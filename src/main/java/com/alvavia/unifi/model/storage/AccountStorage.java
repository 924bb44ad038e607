/*
 * Keeps user accounts in a local SQLite database and delivers them to registered listeners. One
 * instance is built through getInstance, and its constructor opens the writable database and
 * stores it in a static field that every method uses. Each add, remove, update and list method
 * checks its input on the calling thread, then posts the SQL work to the worker thread handler
 * from IMainService, so the method returns before the database changes. Reads come back only
 * through IAccountModelListener callbacks, which run on that worker thread after getAccountList
 * queries the table. Password and access token go through Cipher.encrypt on write and
 * Cipher.decrypt on read, keyed by Cipher.getId of the stored context.
 */
package com.alvavia.unifi.model.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvavia.unifi.model.listener.IAccountModelListener;
import com.alvavia.unifi.model.utility.Command;
import com.alvavia.unifi.model.utility.ModelAccount;
import com.alvavia.unifi.model.utility.Utility;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.Account;
import com.alvavia.unifi.presenter.utility.Cipher;
import com.alvavia.unifi.presenter.utility.Log;

import java.util.ArrayList;
import java.util.List;

public class AccountStorage extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "AccountStorage";
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "AccountStorage";

	private Context mContext;
	private IMainService mIMainService;

	/**
	 * The single shared instance, created lazily under the class lock in getInstance.
	 */
	private static AccountStorage instance;
	/**
	 * Set once by the constructor; posted tasks use this field, not the db argument that onCreate
	 * and onUpgrade receive.
	 */
	private static SQLiteDatabase mDatabase;

	/**
	 * Static, so a registered listener stays attached until it is explicitly removed.
	 */
	private static final List<IAccountModelListener> mIAccountModelListeners = new ArrayList<IAccountModelListener>();

	private AccountStorage(Context context, IMainService IMainService, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		mIMainService = IMainService;
		// Opening the writable database here makes SQLiteOpenHelper run onCreate or onUpgrade
		// before the constructor returns, so the table is ready before any task is posted.
		mDatabase = this.getWritableDatabase();
	}

	/**
	 * Only the first call's context and service are kept; later calls return the same instance and
	 * ignore their arguments.
	 */
	public static synchronized AccountStorage getInstance(Context context, IMainService IMainService) {
		if (instance == null) {
			instance = new AccountStorage(context, IMainService, AccountStorage.DATABASE_NAME, null,
					AccountStorage.DATABASE_VERSION);
		}

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		executeSqlCommand(db, Command.CREATE_ACCOUNT_TABLE_COMMAND);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs the same creation command as onCreate for any version change; no rows are carried
		// over by code here.
		executeSqlCommand(db, Command.CREATE_ACCOUNT_TABLE_COMMAND);
	}

	public void addAccount(final Account account) {
		// An account with no id, or a storage built with no service, is dropped with no callback
		// and no log.
		if (account.getId() == null || mIMainService == null) {
			return;
		}
		mIMainService.getWorkerThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				// All tasks go through the same handler, so this lookup and the insert finish
				// before a later posted call runs; adding id "a1" twice inserts once and logs the
				// second.
				String countString = String.format(Command.GET_ACCOUNT_COMMAND, account.getId());

				List<ModelAccount> accounts= queryAccounts(mDatabase, countString);
				if (accounts.isEmpty()) {
					Log.d(TAG, "addAccount(), there is no duplicate account in DB, "
							+ "add account = " + account.getMail());

					// Argument order must match INSERT_ACCOUNT_COMMAND and the column positions
					// read back in queryAccounts: id, username, mail, password, picture, first
					// name, last name, token, expiry, then five null slots.
					String commandString = String.format(Command.INSERT_ACCOUNT_COMMAND,
					        account.getId(),
							Utility.getValidString(account.getUsername()),
					        Utility.getValidString(account.getMail()),
							Cipher.encrypt(Utility.getValidString(account.getPassword()), Cipher.getId(mContext)),
					        account.getPicture(),
							Utility.getValidString(account.getFirstName()),
							Utility.getValidString(account.getLastName()),
					        Cipher.encrypt(account.getAccessToken(), Cipher.getId(mContext)),
					        account.getExpiredTime(),
					        null, null, null, null, null);
					executeSqlCommand(mDatabase, commandString);
				}
				else {
					// A fresh stack trace is logged so the caller that repeated the id can be
					// traced; the stored row is left as it was.
					android.util.Log.e(TAG, "addAccount(), there are duplicate accounts in DB, "
							 + "add account = " + account.getMail()
							 + ", call stack = ", new RuntimeException().fillInStackTrace());
				}
			}
		});
	}

	public void removeAccount(final Account account) {
		if (account.getId() == null || mIMainService == null) {
			return;
		}
		mIMainService.getWorkerThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				String commandString = String.format(Command.DELETE_ACCOUNT_COMMAND, account.getId());
				executeSqlCommand(mDatabase, commandString);
			}
		});
	}

	public void updateAccount(final Account account) {
		if (account.getId() == null || mIMainService == null) {
			return;
		}
		mIMainService.getWorkerThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				// Same field order as the insert without the leading id, which is passed last to
				// fill the command's final placeholder.
				String commandString = String.format(Command.UPDATE_ACCOUNT_COMMAND,
						Utility.getValidString(account.getUsername()),
						Utility.getValidString(account.getMail()),
	                    Cipher.encrypt(Utility.getValidString(account.getPassword()), Cipher.getId(mContext)),
						account.getPicture(),
						Utility.getValidString(account.getFirstName()),
						Utility.getValidString(account.getLastName()),
	                    Cipher.encrypt(account.getAccessToken(), Cipher.getId(mContext)),
	                    account.getExpiredTime(),
	                    null, null, null, null, null,
	                    account.getId());
				executeSqlCommand(mDatabase, commandString);
			}
		});
	}

	public void getAccountList() {
		if (mIMainService == null) {
			return;
		}
		mIMainService.getWorkerThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				String commandString = Command.GET_ACCOUNT_LIST_COMMAND;
				List<ModelAccount> accounts = queryAccounts(mDatabase, commandString);
				// Callbacks run on the worker thread, each listener receiving the same list
				// object; an empty table gives an empty list, not null.
				if (mIAccountModelListeners != null) {
					for (IAccountModelListener listener : mIAccountModelListeners) {
						listener.onModelAccountGotten(accounts);
					}
				}
			}
		});
	}

	public void addAccountModelListener(IAccountModelListener listener) {
		if (!mIAccountModelListeners.contains(listener)) {
			mIAccountModelListeners.add(listener);
		}
	}

	public void removeAccountModelListener(IAccountModelListener listener) {
		synchronized (mIAccountModelListeners) {
			mIAccountModelListeners.remove(listener);
		}
	}

	/**
	 * Synchronized on the instance; a null database makes this a no-op, and an SQLException is
	 * logged and swallowed, so the posting method never learns of a failure.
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
	 * Builds one ModelAccount per row by column position, 0 for id through 7 for token and 8 for
	 * expiry as a long. Zero rows leave the loop unrun; on any exception the rows read so far are
	 * returned.
	 */
	private List<ModelAccount> queryAccounts(SQLiteDatabase db, String command) {
		List<ModelAccount> accounts = new ArrayList<ModelAccount>();
		try {
			Cursor cursor = db.rawQuery(command, null);
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				// Cursor will point to next row in order from 0
				String id = cursor.getString(0);
				String username = cursor.getString(1);
                String mail = cursor.getString(2);
				String password = Cipher.decrypt(cursor.getString(3), Cipher.getId(mContext));
                String picture = cursor.getString(4);
                String firstName = cursor.getString(5);
                String lastName = cursor.getString(6);
                String accessToken = Cipher.decrypt(cursor.getString(7), Cipher.getId(mContext));
				long expiredTime = cursor.getLong(8);

				// Password and access token are left out of the debug line.
				Log.d(TAG, "queryAccounts(), id = " + id
						+ ", username = " + username
				        + ", mail = " + mail
                        + ", picture = " + picture
                        + ", firstName = " + firstName
                        + ", lastName = " + lastName
						+ ", expiredTime = " + Long.toString(expiredTime));

				accounts.add(new ModelAccount(id, username, mail, password, picture, firstName, lastName, accessToken, expiredTime));
				cursor.moveToNext();
			}
			cursor.close();
		}
		catch (Exception e) {
			Log.e(TAG, "queryAccounts(), exception = " + e.getMessage());
            e.printStackTrace();
		}
		return accounts;
	}
}
