package com.alvavia.unifi.model.utility;

import com.alvavia.unifi.presenter.utility.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class Utility {

    private static final String TAG = "Utility";

    private static final Gson GSON = new Gson();

    /**
     * A string that can go between single quotes in an SQL command: never null, quotes doubled.
     */
    public static String getValidString(String string) {
        return string == null ? "" : string.replace("'", "''");
    }

    /**
     * A list of names as one string (a JSON array), null for a null list.
     */
    public static String transformListToString(List<String> list) {
        return list == null ? null : GSON.toJson(list);
    }

    /**
     * The list transformListToString() wrote, null when the string holds none.
     */
    public static List<String> transformStringToList(String string) {
        if (string == null) {
            return null;
        }
        try {
            return GSON.fromJson(string, new TypeToken<List<String>>() {}.getType());
        } catch (JsonParseException e) {
            Log.e(TAG, "transformStringToList(), exception = " + e.getMessage());
            return null;
        }
    }
}
