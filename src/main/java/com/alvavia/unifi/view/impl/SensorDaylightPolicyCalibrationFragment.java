/*
 * Builds the wizard's calibration page. While the page is resumed, a runnable on a main-thread
 * handler sends a GetLux action at once and then every LUX_INTERVAL milliseconds; the presenter's
 * answers come back through updateStatus, which fills the lux text, the dim text and the seek bar.
 * The dim level goes to the presenter only when the user lets go of the bar, and Save calls the
 * activity's onCalibrated, which opens the processor page to save it.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.Action;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.SensorDaylightPolicyData;

/**
 * The page of the daylight-policy wizard that calibrates: it shows the light level the sensor reads, asked again
 * every second, and sets the level at which the lights dim.
 */
public class SensorDaylightPolicyCalibrationFragment extends SensorDaylightPolicyFragment {
    /**
     * One static handler on the main looper serves every instance; since mLuxRunnable is per
     * instance, removeCallbacks stops only this page's polling.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final int LUX_INTERVAL = 1000;

    private TextView mLux;
    private TextView mDaylightDimText;
    private SeekBar mDaylightDim;

    /**
     * Re-posts itself after each request: GetLux goes out on resume, then at 1 s, 2 s and so on
     * until onPause removes it; the 0 fills the dim field that GetLux does not set.
     */
    private final Runnable mLuxRunnable = new Runnable() {
        @Override
        public void run() {
            setAction(Action.ActionType.GetLux, 0);
            mHandler.postDelayed(this, LUX_INTERVAL);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_daylight_policy_calibration, container, false);
        mLux = (TextView) view.findViewById(R.id.luxTextView);
        mDaylightDimText = (TextView) view.findViewById(R.id.daylightDimTextView);
        mDaylightDim = (SeekBar) view.findViewById(R.id.daylightDimSeekBar);
        mDaylightDim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only on release, so dragging from 20 to 80 sends one DaylightDim action
                // with 80 rather than one per step.
                setAction(Action.ActionType.DaylightDim, seekBar.getProgress());
            }
        });
        view.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSensorDaylightPolicyActivity != null) {
                    mSensorDaylightPolicyActivity.onCalibrated();
                }
            }
        });
        if (mISensorDaylightPolicyPresenter != null) {
            // Fills the views from the presenter's current data at once instead of waiting for the
            // next update.
            updateStatus(new SensorDaylightPolicyData(mISensorDaylightPolicyPresenter.getData()));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.post(mLuxRunnable);
    }

    @Override
    public void onPause() {
        // Removed before the page pauses; the handler lives on the main looper beyond this
        // fragment, so without this the polling would go on after the page is left.
        mHandler.removeCallbacks(mLuxRunnable);
        super.onPause();
    }

    @Override
    public void updateStatus(SensorDaylightPolicyData data) {
        if (mLux == null) {
            return;
        }
        mLux.setText(String.format(getString(R.string.sensor_daylight_policy_lux), data.mLux));
        mDaylightDimText.setText(String.format(getString(R.string.sensor_daylight_policy_daylight_dim), data.mDaylightDim));
        // setProgress does not call onStopTrackingTouch, so showing the presenter's value does not
        // send a DaylightDim action back.
        mDaylightDim.setProgress(data.mDaylightDim);
    }

    private void setAction(Action.ActionType actionType, int daylightDim) {
        if (mISensorDaylightPolicyPresenter != null) {
            Action action = new Action();
            action.mActionType = actionType;
            action.mDaylightDim = daylightDim;
            mISensorDaylightPolicyPresenter.setAction(action);
        }
    }
}
