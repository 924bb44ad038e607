package com.alvavia.unifi.view.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * A time zone a Cloud Key can be set to, by its tz database code (such as "Europe/Berlin").
 */
public class Timezone {

    /** The regions of the tz database codes offered; the others are aliases. **/
    private static final String[] REGIONS = {
            "Africa/", "America/", "Antarctica/", "Asia/", "Atlantic/", "Australia/", "Europe/", "Indian/", "Pacific/"
    };
    private static final String UTC = "UTC";

    private static Timezone[] mTimezones;

    private final String mCode;

    public Timezone(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    /** Every time zone, sorted by code. **/
    public static synchronized Timezone[] getTimezones() {
        if (mTimezones == null) {
            String[] ids = TimeZone.getAvailableIDs();
            Arrays.sort(ids);
            List<Timezone> timezones = new ArrayList<>();
            for (String id : ids) {
                for (String region : REGIONS) {
                    if (id.startsWith(region)) {
                        timezones.add(new Timezone(id));
                        break;
                    }
                }
            }
            timezones.add(new Timezone(UTC));
            mTimezones = timezones.toArray(new Timezone[0]);
        }
        return mTimezones;
    }
}
