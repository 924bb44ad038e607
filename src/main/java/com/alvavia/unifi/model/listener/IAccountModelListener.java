package com.alvavia.unifi.model.listener;

import com.alvavia.unifi.model.utility.ModelAccount;

import java.util.List;

/**
 * Model account listener
 * Once the data is prepared, model will inform them.
 */
public interface IAccountModelListener {

	/**
	 * Return a model account list
	 * @param modelAccountList
	 */
	void onModelAccountGotten(List<ModelAccount> modelAccountList);
}
