/*
 * Keeps the current Wi‑Fi network's name, password and security type in a private
 * SharedPreferences file through one lazily created shared instance. setCurrentWifi writes the
 * three values, with the password encrypted under a key from Cipher.getId for the kept context.
 * getCurrentWifi reads them back, decrypts the password and builds a WifiInfo. A password found
 * under the older plain-text key is re-saved encrypted during that read, so the first read after
 * such data exists also writes.
 */
package com.alvavia.unifi.model.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavia.unifi.presenter.utility.Cipher;
import com.alvavia.unifi.presenter.utility.WifiInfo;

public class SharedPreferencesStorage {

    public static final String SHARED_PREFERENCES_NAME = "SharedPreferencesStorage";

    private Context mContext;
    private SharedPreferences mSharedPreferences = null;

    private static SharedPreferencesStorage instance = null;
    /**
     * Only the first call's context is kept; later calls return the same instance whatever their
     * argument.
     */
    public static synchronized SharedPreferencesStorage getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesStorage(context);
        }
        return instance;
    }

    private SharedPreferencesStorage(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Moves a plain-text password stored under the old key to the encrypted key
    public WifiInfo getCurrentWifi() {
        if (mSharedPreferences == null) {
            return null;
        }
        String name = mSharedPreferences.getString("current_wifi_name", null);
        String oldFormatPassword = mSharedPreferences.getString("current_wifi_password", null);
        // Defaults to 0 when nothing is stored, and the value indexes
        // WifiInfo.SecurityType.values(), so it must be a valid ordinal.
        int securityTypeInt = mSharedPreferences.getInt("current_wifi_security_type", 0);

        String newFormatPassword = null;
        if (oldFormatPassword != null) {
            // The plain value is returned as-is on this call; later calls take the else branch and
            // decrypt the re-saved copy.
            newFormatPassword = oldFormatPassword;
            mSharedPreferences.edit().putString("current_wifi_password_new", Cipher.encrypt(oldFormatPassword, Cipher.getId(mContext))).apply();
            // Putting null removes the old key, so the plain-text branch runs at most once per
            // stored value.
            mSharedPreferences.edit().putString("current_wifi_password", null).apply();
        } else {
            newFormatPassword = mSharedPreferences.getString("current_wifi_password_new", null);
            if (newFormatPassword != null) {
                newFormatPassword = Cipher.decrypt(newFormatPassword, Cipher.getId(mContext));
            }
        }

        int securityTypeInt2 = securityTypeInt;
        // A stored type of 0 together with a password is read as WPA. The inferred type is never
        // written back, so this mapping runs on every such read.
        if (securityTypeInt == 0 && newFormatPassword != null) {
            securityTypeInt2 = WifiInfo.SecurityType.WPA.value();
        }

        WifiInfo.WifiInfoBuilder wifiInfoBuilder = new WifiInfo.WifiInfoBuilder();
        wifiInfoBuilder.setName(name);
        wifiInfoBuilder.setPassword(newFormatPassword);
        wifiInfoBuilder.setSecurityType(WifiInfo.SecurityType.values()[securityTypeInt2]);
        WifiInfo wifiInfo = wifiInfoBuilder.build();
        return wifiInfo;
    }

    /**
     * Writes each value through its own editor and apply(), so the three changes are queued
     * separately. Both wifiInfo and its security type must be non-null.
     */
    public void setCurrentWifi(WifiInfo wifiInfo) {
        if (mSharedPreferences == null) {
            return;
        }
        mSharedPreferences.edit().putString("current_wifi_name", wifiInfo.getName()).apply();
        mSharedPreferences.edit().putString("current_wifi_password_new", Cipher.encrypt(wifiInfo.getPassword(), Cipher.getId(mContext))).apply();
        mSharedPreferences.edit().putInt("current_wifi_security_type", wifiInfo.getSecurityType().value()).apply();
    }

    public void set() {

    }

    public void get() {

    }
}
