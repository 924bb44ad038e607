/*
 * Control screen for one dimmer: a power toggle, buttons to the settings and assigner screens, and
 * an embedded DeviceControllerFragment. The fragment passes its presenter back through
 * onIDeviceControllerPresenterCreated, which hands it to the dimmer presenter. The presenter calls
 * updateStatus, and the result is applied on the UI thread. When onResume finds mGroupChanged set,
 * a progress dialog is shown and a TimerRunnable is posted for CHANGE_GROUP_TIMER. Either onTimeUp
 * or onDestroy then dismisses the dialog through cancelProgress, which also sends ChangeGroupDone.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.DimmerControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDimmerControllerPresenter;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.IDeviceControllerView;
import com.alvavia.unifi.view.interfaces.IDimmerControllerView;
import com.alvavia.unifi.view.utility.DialogBuilder;

public class DimmerControllerActivity extends BaseActivity implements IDimmerControllerView, IDeviceControllerView.IDeviceControllerViewUser, TimerRunnable.ITimerRegistration {

    private static final String TAG = DimmerControllerActivity.class.getSimpleName();
    /**
     * Static and bound to the main looper, so it is shared by every instance. Pending timers are
     * removed in createProgress and onDestroy.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds (7 seconds) before the group-change progress dialog is dismissed.
     */
    private static final int CHANGE_GROUP_TIMER = 7000;

    private IDimmerControllerPresenter mIDimmerControllerPresenter;
    private String mDeviceName;

    private ImageButton mPower;
    private ImageButton mSettings;
    private ImageButton mAssigner;

    private DialogBuilder mDialogBuilder;
    private DialogBuilder.DialogType mDialogType;
    /**
     * Non-null only while a timeout is pending. onTimeUp and onDestroy reset it.
     */
    private TimerRunnable mTimerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dimmer_controller);

        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIDimmerControllerPresenter != null) {
            mIDimmerControllerPresenter.onResume();

            // Checked after the presenter resumes, so the progress dialog follows the presenter's
            // current data.
            if (mIDimmerControllerPresenter.getData().mGroupChanged) {
                createProgress();
            }
        }
    }

    @Override
    protected void onPause() {
        if (mIDimmerControllerPresenter != null) {

            final IDimmerControllerPresenter.Action action = new IDimmerControllerPresenter.Action();

            // SaveState is sent before the presenter pauses.
            action.actionType = IDimmerControllerPresenter.Action.ActionType.SaveState;
            mIDimmerControllerPresenter.setAction(action);

            mIDimmerControllerPresenter.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The pending timeout is removed first, so onTimeUp cannot run after the screen is
        // destroyed.
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        // cancelProgress also sends ChangeGroupDone, so this must come before the presenter is
        // destroyed.
        cancelProgress();

        if (mIDimmerControllerPresenter != null) {
            mIDimmerControllerPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void updateStatus() {

        if (mIDimmerControllerPresenter == null) {
            return;
        }

        final IDimmerControllerPresenter.DimmerControllerData dimmerControllerData = new IDimmerControllerPresenter.DimmerControllerData(mIDimmerControllerPresenter.getData());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(dimmerControllerData);
            }
        });
    }

    private void updateStatusInner(final IDimmerControllerPresenter.DimmerControllerData dimmerControllerData) {

        if (mPower != null) {
            // The icon shows "on" only when the dimmer is both powered and online. A powered
            // dimmer that is offline shows "off".
            mPower.setImageResource(((dimmerControllerData.mPower) && (dimmerControllerData.mOnline)) ?
                    R.drawable.btn_pwr_l_on : R.drawable.btn_pwr_l_off);
        }

        if (mSettings != null) {
            mSettings.setEnabled(dimmerControllerData.mOnline);
        }

        if (mAssigner != null) {
            mAssigner.setEnabled(dimmerControllerData.mOnline);
        }
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    /**
     * Lets the presenter close this screen.
     */
    @Override
    public void destroy() {
        finish();
    }

    @Override
    public void onIDeviceControllerPresenterCreated(IDeviceControllerPresenter iDeviceControllerPresenter) {
        if (mIDimmerControllerPresenter != null) {
            mIDimmerControllerPresenter.setIDeviceControllerPresenter(iDeviceControllerPresenter);
        }
    }

    @Override
    public void onTimeUp() {
        // The handler has already run this runnable, so only the reference is cleared before the
        // dialog is cancelled.
        mTimerRunnable = null;
        cancelProgress();
    }

    protected void initView() {
        super.initView(true);

        setTitle(R.string.dimmer_title);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final DeviceControllerFragment deviceControllerFragment;

        if (fragmentManager != null) {
            // A new fragment replaces whatever is in frameLayout. Registering this activity as its
            // user is how the fragment reports its presenter back.
            deviceControllerFragment = new DeviceControllerFragment();
            deviceControllerFragment.setIDeviceControllerViewUser(this);

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.frameLayout, deviceControllerFragment);
            fragmentTransaction.commit();
        }

        mPower = (ImageButton)findViewById(R.id.powerImageButton);
        mPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIDimmerControllerPresenter != null) {

                    final IDimmerControllerPresenter.Action action = new IDimmerControllerPresenter.Action();

                    action.actionType = IDimmerControllerPresenter.Action.ActionType.Power;
                    mIDimmerControllerPresenter.setAction(action);
                }
            }
        });

        mSettings = (ImageButton)findViewById(R.id.settingsButton);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIDimmerControllerPresenter != null) {

                    final Intent intent = new Intent();
                    final Bundle bundle = new Bundle();

                    // The target screen reads this same "device_name" extra in its initData.
                    bundle.putString("device_name", mDeviceName);
                    intent.putExtras(bundle);
                    goNextActivity(intent, DimmerSettingsActivity.class);
                }
            }
        });

        mAssigner = (ImageButton)findViewById(R.id.assignButton);
        mAssigner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIDimmerControllerPresenter != null) {

                    final Intent intent = new Intent();
                    final Bundle bundle = new Bundle();

                    bundle.putString("device_name", mDeviceName);
                    intent.putExtras(bundle);
                    goNextActivity(intent, DimmerAssignerActivity.class);
                }
            }
        });
    }

    private void initData() {
        mDeviceName = getIntent().getStringExtra("device_name");
        mIDimmerControllerPresenter = new DimmerControllerPresenter(this, getApplicationContext(), mDeviceName);
    }

    private void createProgress() {
        // Any pending timeout and any open dialog are cleared first, so two resumes in a row leave
        // one dialog and restart the 7000 ms countdown.
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
        }

        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
        }

        mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.Progress));
        mDialogType = DialogBuilder.DialogType.Progress;

        // Dismiss the progress dialog once the group change timeout elapses
        mTimerRunnable = new TimerRunnable(this);
        mHandler.postDelayed(mTimerRunnable, CHANGE_GROUP_TIMER);
    }

    private void cancelProgress() {
        // This runs even when no dialog is open, and ChangeGroupDone is sent either way.
        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
            mDialogBuilder = null;
        }

        if (mIDimmerControllerPresenter != null) {

            final IDimmerControllerPresenter.Action action = new IDimmerControllerPresenter.Action();

            action.actionType = IDimmerControllerPresenter.Action.ActionType.ChangeGroupDone;
            mIDimmerControllerPresenter.setAction(action);
        }
    }

}
