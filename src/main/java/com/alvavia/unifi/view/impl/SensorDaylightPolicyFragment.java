package com.alvavia.unifi.view.impl;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.SensorDaylightPolicyData;

/**
 * A page of SensorDaylightPolicyActivity: it reaches the activity and its presenter, and shows the presenter's data
 * when the activity hands it over.
 */
public abstract class SensorDaylightPolicyFragment extends Fragment {
    protected SensorDaylightPolicyActivity mSensorDaylightPolicyActivity;
    protected ISensorDaylightPolicyPresenter mISensorDaylightPolicyPresenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SensorDaylightPolicyActivity) {
            mSensorDaylightPolicyActivity = (SensorDaylightPolicyActivity) context;
            mISensorDaylightPolicyPresenter = mSensorDaylightPolicyActivity.getISensorDaylightPolicyPresenter();
        }
    }

    public ISensorDaylightPolicyPresenter getISensorDaylightPolicyPresenter() {
        return mISensorDaylightPolicyPresenter;
    }

    /**
     * Shows the presenter's data; called on the UI thread.
     * @param data a copy of the presenter's data
     */
    public abstract void updateStatus(SensorDaylightPolicyData data);
}
