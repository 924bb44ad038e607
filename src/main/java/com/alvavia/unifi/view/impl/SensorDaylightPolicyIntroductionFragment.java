/*
 * Builds the wizard's first page from its layout; the page's only action is a Next button that
 * calls the activity's onIntroduced to move on to the lights page.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.SensorDaylightPolicyData;

/** The first page of the daylight-policy wizard: what the policy does. **/
public class SensorDaylightPolicyIntroductionFragment extends SensorDaylightPolicyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_daylight_policy_introduction, container, false);
        view.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSensorDaylightPolicyActivity != null) {
                    mSensorDaylightPolicyActivity.onIntroduced();
                }
            }
        });
        return view;
    }

    /**
     * Left empty because this page shows no presenter data.
     */
    @Override
    public void updateStatus(SensorDaylightPolicyData data) {
    }
}
