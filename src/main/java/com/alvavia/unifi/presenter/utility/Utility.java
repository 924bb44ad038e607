/*
 * Static helpers for the presenter layer: a millisecond clock reading, a foreground check against
 * the running process list, a lookup of the application's manifest meta-data, and big-endian
 * conversion between an int and a byte array. No method keeps state; each works only from its
 * arguments and the Context it is given.
 */
package com.alvavia.unifi.presenter.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Calendar;
import java.util.List;

public class Utility {

    private static final String TAG = "Utility";
    public static final String CONTROLLER_PORT = "20443";
    public static final String HTTPS = "https://";
    public static final String HTTP = "http://";

    public enum FirmwareUpdateChannel {
        Internal,
        InternalBeta,
        External,
        ExternalBeta,
        Clean
    }

    public static final int SSO_TWO_FA_REQUIRED_CODE = 499;


    /**
     * Returns milliseconds since the Unix epoch, read from a Calendar for the default zone and
     * locale; the instant itself does not depend on the zone.
     */
    public static long getTimeStamp() {
        Calendar c = Calendar.getInstance();
        return c.getTimeInMillis();
    }

    /**
     * Returns true only when a running process whose name equals this package name has foreground
     * importance. A missing ActivityManager or process list yields false rather than an exception.
     */
    public static boolean checkAppInForeground(Context context) {

        boolean checkResult = false;

        do {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager == null) {
                Log.e(TAG, "checkAppInForeground(), cannot get activityManager");
                return false;
            }

            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            if (appProcesses == null) {
                Log.e(TAG, "checkAppInForeground(), cannot get app processes");
                return false;
            }

            final String packageName = context.getPackageName();

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    checkResult = true;
                    Log.d(TAG, "checkAppInForeground(), app in foreground");
                    break;
                }
            }


        } while (false);

        if(!checkResult) {
            Log.d(TAG, "checkAppInForeground(), app in the background");
        }

        return checkResult;
    }

    /**
     * Returns the meta-data bundle from the application's manifest entry. It returns null when the
     * package manager is absent, when the lookup throws NameNotFoundException, or when the
     * manifest declares no meta-data.
     */
    public static Bundle getApplicationMetaData(Context context) {
        Bundle bundle = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if (applicationInfo != null) {
                    bundle = applicationInfo.metaData;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "exception = " + e);
        }

        return bundle;

    }

    /**
     * Writes the low byteSize bytes of value, most significant first; for 0x01020304 with byteSize
     * 2 the shifts are 8 then 0, giving {0x03, 0x04}.
     */
    public static byte[] intToByteArray(int value, int byteSize) {

        byte[] output = new byte[byteSize];

        for (int i = 0; i < output.length; i++) {

            output[i] = (byte) (value >> ((output.length - i - 1) * 8) & 0xFF);

        }

        return output;

    }

    /**
     * Reverses intToByteArray by placing the last byte in the lowest bits, so {0x01, 0x02} becomes
     * 0x0102 = 258. Masking with 0xFF stops a negative byte from sign-extending over the higher
     * bits.
     */
    public static int byteArrayToInt(byte[] input) {

        int value = 0;

        for (int i = input.length - 1; i >= 0; i--) {

            value |= (input[i] & 0xFF) << ((input.length - i - 1) * 8);

        }

        return value;

    }
}
