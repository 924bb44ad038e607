/*
 * Stores the chosen ConnectionPoint in a private SharedPreferences file as the int from value(),
 * and reads it back as an enum constant. When nothing is stored, the read falls back to None.
 */
package com.alvavia.unifi.model.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavia.unifi.model.interfaces.IConfigurationModel;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;

public class ConfigurationModel implements IConfigurationModel {

    private static final String CONFIGURATION_SHARED_PREFERENCES = "ConfigurationSharedPreferences";

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public ConfigurationModel(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(CONFIGURATION_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    @Override
    public void setConnectionPoint(ConnectionPoint connectionPoint) {
        if (null != mSharedPreferences) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("connection_point", connectionPoint.value()).apply();
        }
    }

    @Override
    public ConnectionPoint getConnectionPoint() {
        ConnectionPoint result = ConnectionPoint.None;
        if (null != mSharedPreferences) {
            // The stored int is used as an index into values(), so each constant's value() has to
            // equal its position in declaration order for the same constant to come back.
            result = ConnectionPoint.values()[
                    mSharedPreferences.getInt("connection_point", ConnectionPoint.None.value())];
        }
        return result;
    }
}
