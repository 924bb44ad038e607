/*
 * Gives access to controllers in the same way AccountModel handles accounts. Every list, add,
 * remove, update and listener call goes straight to the ControllerStorage instance from
 * ControllerStorage.getInstance. The current controller id is kept in a separate private
 * SharedPreferences file under its own key. getControllerList returns no value, and the listener
 * methods register with that same storage.
 */
package com.alvavia.unifi.model.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavia.unifi.model.interfaces.IControllerModel;
import com.alvavia.unifi.model.listener.IControllerModelListener;
import com.alvavia.unifi.model.storage.ControllerStorage;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.service.IMainService;

public class ControllerModel implements IControllerModel {
    private static final String CONTROLLER_SHARED_PREFERENCES = "ControllerSharedPreferences";

    private Context mContext;
    private ControllerStorage mControllerStorage;
    private SharedPreferences mSharedPreferences;

    public ControllerModel(Context context, IMainService mainService) {
        mContext = context;
        // The storage is fetched through getInstance with the context and service, not built per
        // model.
        mControllerStorage = ControllerStorage.getInstance(mContext, mainService);
        // The file name differs from the ones AccountModel and ConfigurationModel use, so the
        // current controller id is kept apart from their keys.
        mSharedPreferences = mContext.getSharedPreferences(CONTROLLER_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    @Override
    public void addController(Controller controller) {
        mControllerStorage.addController(controller);
    }

    @Override
    public void removeController(Controller controller) {
        mControllerStorage.removeController(controller);
    }

    @Override
    public void updateController(Controller controller) {
        mControllerStorage.updateController(controller);
    }

    @Override
    public void getControllerList() {
        mControllerStorage.getControllerList();
    }

    @Override
    public void addControllerModelListener(IControllerModelListener listener) {
        mControllerStorage.addControllerModelListener(listener);
    }

    @Override
    public void removeControllerModelListener(IControllerModelListener listener) {
        mControllerStorage.removeControllerModelListener(listener);
    }

    @Override
    public void setCurrentControllerId(String id) {
        if (null != mSharedPreferences) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // apply writes to disk in the background, but getCurrentControllerId sees the value at
            // once; passing null removes the key.
            editor.putString("current_controller_id", id).apply();
        }
    }

    @Override
    public String getCurrentControllerId() {
        String result = null;
        if (null != mSharedPreferences) {
            // Returns null until an id has been stored.
            result = mSharedPreferences.getString("current_controller_id", null);
        }
        return result;
    }
}
