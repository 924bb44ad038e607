package com.alvavia.unifi.view.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Utility {

    /** The connection type shown for a device's outgoing interface: pattern of the interface's name -> type. **/
    public static final Map<String, String> CONNECTION_TYPE_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("^eth", "Ethernet");
        map.put("^wlan", "Wi-Fi");
        CONNECTION_TYPE_MAP = Collections.unmodifiableMap(map);
    }

    /** The picture in a circle, such as an account's photo. **/
    public static Drawable getRoundedBitmap(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    public static float convertDpToPixel(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
