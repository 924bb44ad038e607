package com.alvavia.unifi.model.interfaces;

import com.alvavia.unifi.model.listener.IAccountModelListener;
import com.alvavia.unifi.presenter.utility.Account;

/**
 * Account persistence contract. getAccountList returns nothing; the list arrives later through
 * IAccountModelListener, so a listener must be registered before asking.
 */
public interface IAccountModel {

	/**
	 * Add an account into database
	 * @param account
	 */
	void addAccount(Account account);

	/**
	 * Remove an account from database
	 * @param account
	 */
	void removeAccount(Account account);

	/**
	 * Update an account in database
	 * @param account
	 */
	void updateAccount(Account account);

	/**
	 * Get account list
	 */
	void getAccountList();

	/**
	 * Set current account id
	 * @param id
	 */
	void setCurrentAccountId(String id);

	/**
	 * Get current account id
	 * @return
	 */
	String getCurrentAccountId();

	/**
	 * Add an account observer
	 * @param listener
	 */
	void addAccountModelListener(IAccountModelListener listener);

	/**
	 * Remove an account observer
	 * @param listener
	 */
	void removeAccountModelListener(IAccountModelListener listener);
}
