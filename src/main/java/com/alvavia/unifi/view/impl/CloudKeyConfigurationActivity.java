/*
 * Lets the user choose a time zone and a country for a Cloud Key, then hands the result to the
 * processor screen. initData reads the CloudKeyInfo and MAC list from the launching intent and
 * builds the presenter. initView then fills the summary fields, preselects entries matching the
 * device's default time zone and locale country, and wires the buttons. One NumberPicker serves
 * both settings: mSetting records which list it shows, and value changes go into mTimeZoneIndex or
 * mCountryIndex. Next writes the chosen codes into CloudKeyInfo and forwards everything in
 * configuring mode; lifecycle calls are passed on to the presenter.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.CloudKeyConfigurationPresenter;
import com.alvavia.unifi.presenter.interfaces.ICloudKeyConfigurationPresenter;
import com.alvavia.unifi.view.interfaces.ICloudKeyConfigurationView;
import com.alvavia.unifi.view.interfaces.ICloudKeyProcessorView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;
import com.alvavia.unifi.view.utility.Country;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;
import com.alvavia.unifi.view.utility.Timezone;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CloudKeyConfigurationActivity extends BaseActivity implements ICloudKeyConfigurationView {

    /**
     * Records which list the shared picker is showing, so onValueChange knows which index a new
     * value belongs to.
     */
    private enum Setting {
        Timezone,
        Country
    }
    private TextView mTitle;
    private Button mCountry;
    private CloudKeyInfo mCloudKeyInfo;
    private ArrayList<String> mDeviceIds;
    private Button mTimeZone;
    private NumberPicker mNumberPicker;
    private List<DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem> mSettingsSelectorSelectionItems = new ArrayList<>();
    private ICloudKeyConfigurationPresenter mICloudKeyConfigurationPresenter;
    /**
     * Positions in Timezone.getTimezones() and Country.getCountries(); staying at 0 means the
     * first entry is used when nothing matches.
     */
    private int mTimeZoneIndex = 0;
    private int mCountryIndex = 0;
    private Setting mSetting = Setting.Timezone;
    private Button mNext;
    private LinearLayout mSettingLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_key_configuration);
        // initData has to run first, because initView reads mCloudKeyInfo and mDeviceIds right
        // away.
        initData();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is only forwarded lifecycle events once initData has created it.
        if (mICloudKeyConfigurationPresenter != null) {
            mICloudKeyConfigurationPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mICloudKeyConfigurationPresenter != null) {
            mICloudKeyConfigurationPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mICloudKeyConfigurationPresenter != null) {
            mICloudKeyConfigurationPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void updateStatus() {
        // Posts the work to the UI thread so the view is only touched there, whichever thread the
        // presenter calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner();
            }
        });
    }

    protected void initView() {
        super.initView(true);
        setTitle(null);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.cloud_key_configuration_title);

        TextView controllerName = (TextView) findViewById(R.id.controllerName);
        controllerName.setText(mCloudKeyInfo.getControllerName());

        TextView username = (TextView) findViewById(R.id.localUsername);
        // Both this field and the email below show the SSO account when SSO is enabled and the
        // local account otherwise.
        username.setText(mCloudKeyInfo.getSSOEnabled() ? mCloudKeyInfo.getSSOUsername() : mCloudKeyInfo.getLocalUsername());

        TextView email = (TextView) findViewById(R.id.email);
        email.setText(mCloudKeyInfo.getSSOEnabled() ? mCloudKeyInfo.getSSOMail() : mCloudKeyInfo.getMail());

        TextView ledCount = (TextView) findViewById(R.id.ledCount);
        // Shows how many MAC entries were passed in; without a mac_list extra, mDeviceIds is null
        // and this call throws.
        ledCount.setText(String.valueOf(mDeviceIds.size()));

        TimeZone current = TimeZone.getDefault();
        Timezone[] timezones = Timezone.getTimezones();
        // The scan does not stop at a match, so the last entry whose code equals the default zone
        // ID wins; with no match the index stays 0.
        for (int i = 0; i < timezones.length; i++) {
            if (current.getID().equals(timezones[i].getCode())) {
                mTimeZoneIndex = i;
            }
        }
        mTimeZone = (Button) findViewById(R.id.timeZone);
        mTimeZone.setText(Timezone.getTimezones()[mTimeZoneIndex].getCode());

        mTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetting = Setting.Timezone;

                if (mSettingLinearLayout != null) {
                    mSettingLinearLayout.setVisibility(View.VISIBLE);
                }

                if (mNext != null) {
                    mNext.setVisibility(View.GONE);
                }

                if (mNumberPicker != null) {
                    Timezone[] timeZones = Timezone.getTimezones();
                    String[] timeZoneList = new String[timeZones.length];
                    for (int i = 0; i < timeZones.length; i++) {
                        timeZoneList[i] = timeZones[i].getCode();
                    }
                    // The labels are cleared before the range changes, so the picker never pairs
                    // the new maximum with the previous list's labels.
                    mNumberPicker.setDisplayedValues(null);
                    mNumberPicker.setMaxValue(timeZoneList.length - 1);
                    mNumberPicker.setDisplayedValues(timeZoneList);
                    // Restores the earlier choice when the panel reopens; a value set in code does
                    // not fire onValueChange, so the stored index is left as it is.
                    mNumberPicker.setValue(mTimeZoneIndex);
                }
            }
        });

        // The locale's two-letter country code is compared with getAbbreviation1. As with time
        // zones, the last match wins and no match keeps index 0.
        String code = getApplicationContext().getResources().getConfiguration().locale.getCountry();
        List<Country> countries = Country.getCountries();
        for (int i = 0; i < countries.size(); i++) {
            if (code.equals(countries.get(i).getAbbreviation1())) {
                mCountryIndex = i;
            }
        }
        mCountry = (Button) findViewById(R.id.country);
        mCountry.setText(Country.getCountries().get(mCountryIndex).getName());

        mCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetting = Setting.Country;

                if (mSettingLinearLayout != null) {
                    mSettingLinearLayout.setVisibility(View.VISIBLE);
                }

                if (mNext != null) {
                    mNext.setVisibility(View.GONE);
                }

                if (mNumberPicker != null) {
                    List<Country> countries = Country.getCountries();
                    String[] displayCode = new String[countries.size()];
                    for (int i = 0; i < countries.size(); i++) {
                        displayCode[i] = countries.get(i).getName();
                    }
                    // Range and labels are taken from the country list; the displayed text is each
                    // country's name.
                    mNumberPicker.setMaxValue(displayCode.length - 1);
                    mNumberPicker.setDisplayedValues(displayCode);
                    mNumberPicker.setValue(mCountryIndex);
                }

            }
        });


        mNext = (Button) findViewById(R.id.nextButton);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time zone code and the country code are stored, not the country name that
                // the button shows.
                mCloudKeyInfo.setTimezone(Timezone.getTimezones()[mTimeZoneIndex].getCode());
                mCloudKeyInfo.setCountry(Country.getCountries().get(mCountryIndex).getCode());
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("cloud_key_info", mCloudKeyInfo);
                // The mode travels as its int value together with the info object and MAC list,
                // under the keys this screen itself was given.
                bundle.putInt("processor_mode", ICloudKeyProcessorView.ProcessorMode.Configuring.value());
                bundle.putStringArrayList("mac_list", mDeviceIds);
                intent.putExtras(bundle);

                goNextActivity(intent, CloudKeyProcessorActivity.class);
                // Finishing removes this screen, so going back from the processor screen does not
                // return here.
                finish();
            }
        });

        // This panel holds the picker and the Done button. Showing it hides Next, and Done
        // reverses that, so Next is only reachable once the picker is closed.
        mSettingLinearLayout = (LinearLayout) findViewById(R.id.settingLinearLayout);

        Button doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettingLinearLayout != null) {
                    mSettingLinearLayout.setVisibility(View.GONE);
                }

                if (mNext != null) {
                    mNext.setVisibility(View.VISIBLE);
                }
                // The button labels are refreshed from the indexes the picker may have changed
                // while the panel was open.
                mTimeZone.setText(Timezone.getTimezones()[mTimeZoneIndex].getCode());
                mCountry.setText(Country.getCountries().get(mCountryIndex).getName());
            }
        });

        mNumberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        mNumberPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus stops the picker's text field from taking focus and opening
        // the keyboard.
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // For example, after tapping Country, scrolling to value 5 sets mCountryIndex to 5
                // and leaves mTimeZoneIndex unchanged.
                switch (mSetting) {
                    case Timezone: {
                        mTimeZoneIndex = newVal;
                    }
                    break;

                    case Country: {
                        mCountryIndex = newVal;
                    }
                    break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    private void updateStatusInner() {
    }

    private void initData() {
        mCloudKeyInfo = (CloudKeyInfo) getIntent().getSerializableExtra("cloud_key_info");
        mDeviceIds = getIntent().getStringArrayListExtra("mac_list");
        // The presenter gets the same CloudKeyInfo and MAC list that this view edits and forwards.
        mICloudKeyConfigurationPresenter = new CloudKeyConfigurationPresenter(this, getApplicationContext(), mCloudKeyInfo, mDeviceIds);
    }
}
