/*
 * Runs a sensor's daylight-policy wizard in one activity that swaps a single page fragment into
 * pageFrameLayout. The presenter is built from the "device_name" intent extra and follows the
 * activity's resume, pause and destroy. The pages fetch it through
 * getISensorDaylightPolicyPresenter and move the flow on by calling onIntroduced, onAssigned,
 * onDevicesLinked and onCalibrated, each of which picks the next stage. When the presenter reports
 * a change through updateStatus, the current page gets a fresh SensorDaylightPolicyData on the UI
 * thread. mProcessorStage tells the processor page, through getProcessorStage, which task it runs.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.SensorDaylightPolicyPresenter;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.SensorDaylightPolicyData;
import com.alvavia.unifi.view.impl.SensorDaylightPolicyProcessorFragment.ProcessorStage;
import com.alvavia.unifi.view.interfaces.ISensorDaylightPolicyView;

/**
 * The daylight-policy wizard of a sensor: an introduction, the lights the sensor dims (linked by a processor page
 * when they changed), then the calibration of the daylight dim level, saved by a processor page.
 */
public class SensorDaylightPolicyActivity extends BaseActivity implements ISensorDaylightPolicyView {
    /**
     * Created in onCreate before the first page is committed, so a page that fetches it in
     * onAttach finds it set; the null checks still guard each use.
     */
    private ISensorDaylightPolicyPresenter mISensorDaylightPolicyPresenter;
    /**
     * The page shown now; onBackPressed reads it to decide where back goes.
     */
    private Stage mStage;
    /**
     * Set just before each switch to the Processor stage, so getProcessorStage returns the task of
     * that run: UpdateDevices from onAssigned, SaveDaylightDim from onCalibrated.
     */
    private ProcessorStage mProcessorStage = ProcessorStage.UpdateDevices;
    /**
     * Replaced on every setStage; updateStatus forwards data only to this page.
     */
    private SensorDaylightPolicyFragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_daylight_policy);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mISensorDaylightPolicyPresenter != null) {
            mISensorDaylightPolicyPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mISensorDaylightPolicyPresenter != null) {
            mISensorDaylightPolicyPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mISensorDaylightPolicyPresenter != null) {
            mISensorDaylightPolicyPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps one page at a time, Calibration to Assignment to Introduction; on
        // Introduction it falls to default and leaves the activity, and on Processor it does
        // nothing. Calibration goes back to Assignment even when a processor run came between
        // them.
        switch (mStage) {
            case Assignment:
                setStage(Stage.Introduction);
                break;
            case Calibration:
                setStage(Stage.Assignment);
                break;
            case Processor:
                // the processor runs to its end
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void updateStatus() {
        if (mISensorDaylightPolicyPresenter == null) {
            return;
        }
        // The data object is built here on the calling thread, and only that object is handed to
        // the runnable on the UI thread.
        final SensorDaylightPolicyData data = new SensorDaylightPolicyData(mISensorDaylightPolicyPresenter.getData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // By the time the runnable runs, setStage may have replaced the page or it may not
                // be attached yet; isAdded skips a page that is not in the activity.
                if (mCurrentFragment != null && mCurrentFragment.isAdded()) {
                    mCurrentFragment.updateStatus(data);
                }
            }
        });
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void destroy() {
        // The presenter ends the wizard by finishing the activity.
        finish();
    }

    public ISensorDaylightPolicyPresenter getISensorDaylightPolicyPresenter() {
        return mISensorDaylightPolicyPresenter;
    }

    public ProcessorStage getProcessorStage() {
        return mProcessorStage;
    }

    /** The introduction is read: on to the lights. **/
    public void onIntroduced() {
        setStage(Stage.Assignment);
    }

    /** The lights are chosen: link them if they changed, else calibrate. **/
    public void onAssigned() {
        // A presenter that reports no change to the lights sends the user straight to calibration;
        // a null presenter does the same.
        if (mISensorDaylightPolicyPresenter != null && mISensorDaylightPolicyPresenter.isUpdatingDevices()) {
            mProcessorStage = ProcessorStage.UpdateDevices;
            setStage(Stage.Processor);
        } else {
            setStage(Stage.Calibration);
        }
    }

    /** The processor has linked the lights to the sensor. **/
    public void onDevicesLinked() {
        if (mISensorDaylightPolicyPresenter != null) {
            // ChangeGroupDone tells the presenter the linking has ended before the calibration
            // page is shown.
            ISensorDaylightPolicyPresenter.Action action = new ISensorDaylightPolicyPresenter.Action();
            action.mActionType = ISensorDaylightPolicyPresenter.Action.ActionType.ChangeGroupDone;
            mISensorDaylightPolicyPresenter.setAction(action);
        }
        setStage(Stage.Calibration);
    }

    /** The daylight dim level is chosen: the processor saves it. **/
    public void onCalibrated() {
        mProcessorStage = ProcessorStage.SaveDaylightDim;
        setStage(Stage.Processor);
    }

    private void initData() {
        // A missing "device_name" extra reaches the presenter as null.
        mISensorDaylightPolicyPresenter = new SensorDaylightPolicyPresenter(this, getApplicationContext(),
                getIntent().getStringExtra("device_name"));
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.sensor_settings_daylight_detection_policy);
        // The int extra indexes Stage.values(), so the caller can open the wizard at any page,
        // e.g. 2 opens values()[2]; without the extra it opens at Introduction, and an index
        // outside the enum throws ArrayIndexOutOfBoundsException.
        setStage(Stage.values()[getIntent().getIntExtra(DAYLIGHT_POLICY_MODE, Stage.Introduction.value())]);
    }

    private void setStage(Stage stage) {
        mStage = stage;
        switch (stage) {
            case Introduction:
                mCurrentFragment = new SensorDaylightPolicyIntroductionFragment();
                break;
            case Assignment:
                mCurrentFragment = new SensorDaylightPolicyAssignmentFragment();
                break;
            case Calibration:
                mCurrentFragment = new SensorDaylightPolicyCalibrationFragment();
                break;
            case Processor:
                mCurrentFragment = new SensorDaylightPolicyProcessorFragment();
                break;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.pageFrameLayout, mCurrentFragment);
        // commitAllowingStateLoss lets a page change go through even after the activity's state
        // was saved, such as from a presenter callback; the cost is that such a change can be lost
        // if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }
}
