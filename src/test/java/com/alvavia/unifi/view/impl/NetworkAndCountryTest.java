/*
 * Robolectric tests that open two screens straight from their own Intents and check what each does
 * after one tap. The network prompt's button starts the system settings and finishes the prompt.
 * Ticking a row in the country list stores the country's name and code in the app's shared
 * preferences and finishes the list. Each activity is built with setup(), so it is created,
 * started and resumed before the view is clicked.
 */
package com.alvavia.unifi.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 27 and 44: screens that nothing in the tree starts yet, opened by their own Intent as the manifest declares them.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndCountryTest {

    @Test
    public void networkPromptOpensSystemSettingsAndCloses() {
        Application application = RuntimeEnvironment.getApplication();
        NetworkEnabledActivity activity = Robolectric.buildActivity(NetworkEnabledActivity.class,
                new Intent(application, NetworkEnabledActivity.class)).setup().get();

        activity.findViewById(R.id.wifiSettingButton).performClick();

        // getNextStartedActivity takes the Intent that the button started off Robolectric's queue,
        // so only its action is checked and no screen is opened.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingCountryStoresItForTheCallerAndCloses() {
        Application application = RuntimeEnvironment.getApplication();
        CountrySelectorActivity activity = Robolectric.buildActivity(CountrySelectorActivity.class,
                new Intent(application, CountrySelectorActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The ListView has no real layout pass here, so populateItems builds its child rows;
        // without it getChildAt returns null.
        shadowOf(list).populateItems();
        shadowOf(Looper.getMainLooper()).idle();

        // Index 2 is the third laid-out row, and the assertion below ties it to ALBANIA, so any
        // change to the list's order or its leading rows breaks this test.
        View albania = list.getChildAt(2);
        assertEquals("ALBANIA", ((TextView) albania.findViewById(R.id.countryTextView)).getText().toString());
        ((CheckBox) albania.findViewById(R.id.checkBox)).performClick();

        // The file name and both keys must match what the country screen writes, or getString
        // falls back to null.
        SharedPreferences preferences = application.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
        assertEquals("ALBANIA", preferences.getString("country", null));
        assertEquals("ALB", preferences.getString("country_code", null));
        assertTrue(activity.isFinishing());
    }
}
