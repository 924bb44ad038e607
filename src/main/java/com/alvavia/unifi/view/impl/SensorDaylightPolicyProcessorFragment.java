/*
 * Shows a progress screen while the daylight-policy presenter carries out the step picked by the
 * activity's processor stage. onCreateView sets the title, sends the matching action to the
 * presenter and posts a timer on the main-thread handler; onViewCreated embeds a ProcessorFragment
 * child showing the sensor name. When the timer is up, onTimeUp either finishes the child or,
 * after the calibration step, sends SaveConfig and starts a second timer. The child's callbacks
 * then make the activity link devices or close. mProcessorStage and mTimerRunnable carry the state
 * between these calls.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.Action;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.Action.ActionType;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.SensorDaylightPolicyData;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.utility.ProcessorFragment;
import com.alvavia.unifi.view.utility.ProcessorFragmentData;

public class SensorDaylightPolicyProcessorFragment extends SensorDaylightPolicyFragment implements ProcessorFragment.IProcessorFragmentUser, TimerRunnable.ITimerRegistration {
    /**
     * Static, so every instance posts to the same main-looper handler and timer callbacks run on
     * the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private ProcessorFragment mProcessorFragment;
    private ProcessorStage mProcessorStage;
    /**
     * Holds the one pending timer, so cancelTimer can remove it before a new one is posted or the
     * fragment is destroyed.
     */
    private TimerRunnable mTimerRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_daylight_policy_processor, container, false);

        new SensorDaylightPolicyData(getISensorDaylightPolicyPresenter().getData());

        ProcessorStage stage = mSensorDaylightPolicyActivity.getProcessorStage();

        TextView title = (TextView) view.findViewById(R.id.title);

        switch (stage) {
            case UpdateDevices:
                title.setText(R.string.sensor_daylight_policy_processor_assignment_title);

                if (mISensorDaylightPolicyPresenter != null) {
                    Action action = new Action();
                    action.mActionType = ActionType.UpdateDevices;
                    mISensorDaylightPolicyPresenter.setAction(action);
                }

                // Cancelling first leaves at most one timer pending; an older one would otherwise
                // call onTimeUp a second time.
                cancelTimer();
                mTimerRunnable = new TimerRunnable(this);
                mHandler.postDelayed(mTimerRunnable, 7000);

                mProcessorStage = ProcessorStage.UpdateDevices;

                break;

            case SaveDaylightDim:
                title.setText(R.string.sensor_daylight_policy_processor_calibration_title);

                if (mISensorDaylightPolicyPresenter != null) {
                    Action action = new Action();
                    action.mActionType = ActionType.SaveDaylightDim;
                    mISensorDaylightPolicyPresenter.setAction(action);
                }

                cancelTimer();
                mTimerRunnable = new TimerRunnable(this);
                // Calibration gets only 500 ms before onTimeUp moves on to saving the
                // configuration.
                mHandler.postDelayed(mTimerRunnable, 500);

                mProcessorStage = ProcessorStage.SaveDaylightDim;

                break;

            default:
                break;
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SensorDaylightPolicyData data = new SensorDaylightPolicyData(getISensorDaylightPolicyPresenter().getData());

        mProcessorFragment = new ProcessorFragment();
        mProcessorFragment.setIProcessorFragmentUser(this);

        ProcessorFragmentData fragmentData = new ProcessorFragmentData();
        fragmentData.mImageResource = R.drawable.listview_dimmer_on;
        fragmentData.mItemString = data.mSensorName;
        // No processor text is given; the child gets only the icon and the sensor name.
        fragmentData.mProcessorString = null;

        Bundle args = new Bundle();
        args.putSerializable("processor_fragment_data", fragmentData);
        mProcessorFragment.setArguments(args);

        // replace rather than add, so frameLayout holds only this one ProcessorFragment.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, mProcessorFragment)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void updateStatus(SensorDaylightPolicyData data) {
        if (mSensorDaylightPolicyActivity == null || !isAdded()) {
            return;
        }
    }

    @Override
    public void onAnimationFinished() {
        // Reads the activity's stage, not mProcessorStage, which onTimeUp may have moved to
        // SaveConfig; after calibration the activity's stage is still SaveDaylightDim, so this
        // branch calls allDone.
        ProcessorStage stage = mSensorDaylightPolicyActivity.getProcessorStage();
        switch (stage) {
            case UpdateDevices:
                mSensorDaylightPolicyActivity.onDevicesLinked();
                break;

            case SaveDaylightDim:
                if (mProcessorFragment != null) {
                    mProcessorFragment.allDone();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onAllDone() {
        if (mSensorDaylightPolicyActivity != null) {
            mSensorDaylightPolicyActivity.destroy();
        }
    }

    @Override
    public void onTimeUp() {
        // Clears the timer that just fired, so the SaveDaylightDim branch can post a fresh one
        // without cancelling again.
        cancelTimer();

        // The sequence is UpdateDevices, then finish after 7000 ms; or SaveDaylightDim, then
        // SaveConfig after 500 ms, then finish after another 7000 ms.
        switch (mProcessorStage) {
            case UpdateDevices:
            case SaveConfig:
                if (mProcessorFragment != null) {
                    mProcessorFragment.finish();
                }
                break;

            case SaveDaylightDim:
                // Calibration saved; follow up by saving the configuration
                if (mISensorDaylightPolicyPresenter != null) {
                    Action action = new Action();
                    action.mActionType = ActionType.SaveConfig;
                    mISensorDaylightPolicyPresenter.setAction(action);
                }

                mTimerRunnable = new TimerRunnable(this);
                mHandler.postDelayed(mTimerRunnable, 7000);

                mProcessorStage = ProcessorStage.SaveConfig;
                break;

            default:
                break;
        }
    }

    /**
     * The null check makes repeated calls harmless, as in onDestroy after onTimeUp has already
     * cleared the timer.
     */
    private void cancelTimer() {
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    /**
     * Numbers the three stages 0, 1 and 2, which value() returns.
     */
    public enum ProcessorStage {
        UpdateDevices(0x00),
        SaveDaylightDim(0x01),
        SaveConfig(0x02);

        private int value;

        private ProcessorStage(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
