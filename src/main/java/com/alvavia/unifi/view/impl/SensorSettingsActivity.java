/*
 * Shows and edits a device's sensor settings: motion dim levels, motion duration and sensitivity,
 * and daylight detection. The intent supplies a device name and a mode. initData builds the
 * presenter from them, and initView picks the visible section and wires each control. User input
 * becomes ISensorSettingsPresenter.Action objects passed to setAction. The presenter calls
 * updateStatus, which takes a snapshot of getData() and repaints the controls on the UI thread.
 * Leaving with unsaved changes sends a SaveConfig action and finishes only when the progress
 * display is unloaded.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.device.SensorMode;
import com.alvavia.unifi.presenter.impl.SensorSettingsPresenter;
import com.alvavia.unifi.presenter.interfaces.ISensorSettingsPresenter;
import com.alvavia.unifi.view.interfaces.ISensorDaylightPolicyView;
import com.alvavia.unifi.view.interfaces.ISensorSettingsView;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;
import com.alvavia.unifi.view.utility.SettingsItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the presenter's view and as the listener for every SettingsItem it holds. Switch and
 * selection callbacks from all items arrive in the same methods, and each is told apart by
 * comparing the item reference with the fields below.
 */
public class SensorSettingsActivity extends BaseActivity implements ISensorSettingsView, SettingsItem.ISettingsItemOperation {

    private static final String TAG = "SensorSettingsActivity";

    /**
     * Passed to loadProgress when back is pressed with unsaved changes; the screen finishes only
     * once that progress display is unloaded.
     */
    private static final int TIMER = 5000;
    private static final int MAX_DAYLIGHT_DIM = 90;
    /**
     * Suffix added after a dim level, so a powered step with dim 60 shows as "60 %".
     */
    private static final String Percentage = " %";

    private String mDeviceName;
    /**
     * Read once from the intent in initData. It only chooses the title and visible section in
     * initView; updateStatusInner enables controls from the presenter's data instead.
     */
    private SensorMode mSensorMode;

    private SettingsItem mMotionDetection;
    private SettingsItem mActionDim;
    private SeekBar mActionDimSeekBar;
    private SettingsItem mPostActionDim;
    private SeekBar mPostActionDimSeekBar;
    private SettingsItem mMotionDuration;
    private SettingsItem mMotionSensitivity;

    private SettingsItem mDaylightDetection;
    private TextView mDaylightLastUpdate;
    private Button mDaylightSave;

    private DialogFragmentBuilder mDialogFragmentBuilder;
    private DialogFragmentBuilder.DialogType mDialogFragmentType;
    /**
     * Shared by both selector dialogs. It is cleared and refilled each time a dialog is built, and
     * that same list object is passed into the dialog parameters.
     */
    private List<DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem> mSettingsSelectorSelectionItems = new ArrayList<>();

    /**
     * Created in initData before initView runs; callbacks still check it for null before use.
     */
    private ISensorSettingsPresenter mISensorSettingsPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sensor_settings);
        // initData must run first, because initView switches on mSensorMode and the listeners it
        // installs send actions to the presenter.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mISensorSettingsPresenter != null) {
            mISensorSettingsPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The presenter is notified before the base class pauses or is destroyed, while onResume
        // notifies it after the base class has resumed.
        if (mISensorSettingsPresenter != null) {
            mISensorSettingsPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mISensorSettingsPresenter != null) {
            mISensorSettingsPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void updateStatus() {

        if (mISensorSettingsPresenter == null) {
            return;
        }

        // Builds a new SensorSettingsData from getData() on the calling thread, so the UI thread
        // reads that object rather than querying the presenter again.
        final ISensorSettingsPresenter.SensorSettingsData data = new ISensorSettingsPresenter.SensorSettingsData(mISensorSettingsPresenter.getData());

        // runOnUiThread runs the update at once when already on the main thread and posts it
        // otherwise, so the presenter may call updateStatus from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                updateStatusInner(data);
            }
        });
    }

    /**
     * Repaints every control from one data snapshot. Each view is null-checked, so a call that
     * arrives before initView has found a view leaves that view alone.
     */
    private void updateStatusInner(ISensorSettingsPresenter.SensorSettingsData data) {

        if (mMotionDetection != null) {
            // Motion counts as enabled in both Pir and All modes, and the switch state follows the
            // same test as the title.
            mMotionDetection.setTitle(data.mSensorMode == SensorMode.Pir || data.mSensorMode == SensorMode.All ?
                    getString(R.string.sensor_settings_motion_detection) + " " + getString(R.string.sensor_settings_enabled) :
                    getString(R.string.sensor_settings_motion_detection) + " " + getString(R.string.sensor_settings_disabled));
            mMotionDetection.setSwitcher(data.mSensorMode == SensorMode.Pir || data.mSensorMode == SensorMode.All);
        }

        if (mActionDim != null) {
            // An unpowered action step shows the off text instead of a percentage, whatever its
            // stored dim.
            mActionDim.setContent(data.mPirPolicy.mAction.mPower ? String.valueOf(data.mPirPolicy.mAction.mDim) + Percentage : getString(R.string.sensor_off));
        }

        if (mActionDimSeekBar != null) {
            // Dragging is allowed only in Pir mode, not in All. An unpowered step puts the bar at
            // 0, matching the off text above.
            mActionDimSeekBar.setEnabled(data.mSensorMode == SensorMode.Pir);
            mActionDimSeekBar.setProgress(data.mPirPolicy.mAction.mPower ? data.mPirPolicy.mAction.mDim : 0);
        }

        if (mPostActionDim != null) {
            mPostActionDim.setContent(data.mPirPolicy.mPostAction.mPower ? String.valueOf(data.mPirPolicy.mPostAction.mDim) + Percentage : getString(R.string.sensor_off));
        }

        if (mPostActionDimSeekBar != null) {
            mPostActionDimSeekBar.setEnabled(data.mSensorMode == SensorMode.Pir);
            mPostActionDimSeekBar.setProgress(data.mPirPolicy.mPostAction.mPower ? data.mPirPolicy.mPostAction.mDim : 0);
        }

        if (mMotionDuration != null) {
            // Motion duration in seconds goes through getTimeString; for example, 90 becomes one
            // minute and thirty seconds, using the plural minute label and the plural second
            // label.
            mMotionDuration.setContent(
                    getTimeString(data.mMotionDuration,
                            new String[]{getString(R.string.sensor_settings_hour), getString(R.string.sensor_settings_minute), getString(R.string.sensor_settings_second)},
                            new String[]{getString(R.string.sensor_settings_hours), getString(R.string.sensor_settings_minutes), getString(R.string.sensor_settings_seconds)}
                    )
            );
        }

        if (mMotionSensitivity != null) {
            mMotionSensitivity.setContent(data.mPirSensitivity.toString());
        }

        if (mDaylightDetection != null) {
            mDaylightDetection.setTitle(data.mSensorMode == SensorMode.Als || data.mSensorMode == SensorMode.All ?
                    getString(R.string.sensor_settings_motion_detection) + " " + getString(R.string.sensor_settings_enabled) :
                    getString(R.string.sensor_settings_motion_detection) + " " + getString(R.string.sensor_settings_disabled));
            // The daylight switch is on in Als and All modes.
            mDaylightDetection.setSwitcher(data.mSensorMode == SensorMode.Als || data.mSensorMode == SensorMode.All);
        }

        if (mDaylightLastUpdate != null) {
            mDaylightLastUpdate.setText(
                    String.format(
                            Locale.getDefault(),
                            getString(R.string.sensor_settings_last_update),
                            data.mDaylightPolicyUpdateTimestamp == null ? getString(R.string.sensor_settings_na) : data.mDaylightPolicyUpdateTimestamp
                    )
            );
        }

        if (mDaylightSave != null) {
            // The save button is enabled and drawn with the selected border and white text only in
            // Als mode. In every other mode, All included, it is disabled and uses the plain
            // border and the other text colour.
            mDaylightSave.setEnabled(data.mSensorMode == SensorMode.Als);
            mDaylightSave.setBackgroundResource(data.mSensorMode == SensorMode.Als ? R.drawable.qr_code_scanner_select_border : R.drawable.light_settings_border);
            mDaylightSave.setTextColor(data.mSensorMode == SensorMode.Als ? ContextCompat.getColor(getApplicationContext(), R.color.colorWhite) : ContextCompat.getColor(getApplicationContext(), R.color.colorTextFactoryReset));
        }

    }

    @Override
    public void destroy() {
        // Lets the presenter close this screen.
        finish();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void onBackPressed() {

        // With unsaved attribute changes, back does not leave at once. A SaveConfig action goes to
        // the presenter and a progress display is shown, and onProgressUnloaded then finishes the
        // activity.
        if (mISensorSettingsPresenter != null && mISensorSettingsPresenter.isAttributeChange()) {

            ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
            action.actionType = ISensorSettingsPresenter.Action.ActionType.SaveConfig;
            mISensorSettingsPresenter.setAction(action);

            loadProgress(TIMER);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onProgressUnloaded() {
        // Closes the screen once the progress display started in onBackPressed is unloaded, in
        // place of the normal back handling.
        finish();
    }

    /**
     * These SettingsItem callbacks need no work on this screen.
     */
    @Override
    public void onOperated() {

    }

    @Override
    public void onFocusChanged(boolean isFocusable) {

    }

    @Override
    public void onSwitcherChecked(boolean isChecked, SettingsItem settingsItem) {

        // Only the motion and daylight switches send actions; a switch on any other item is
        // ignored.
        if (mISensorSettingsPresenter != null && settingsItem != null) {

            if (settingsItem == mMotionDetection) {
                ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
                action.actionType = ISensorSettingsPresenter.Action.ActionType.MotionDetection;
                action.mMotionDetection = isChecked;
                mISensorSettingsPresenter.setAction(action);
            } else if (settingsItem == mDaylightDetection) {
                ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
                action.actionType = ISensorSettingsPresenter.Action.ActionType.DaylightDetection;
                action.mDaylightDetection = isChecked;
                mISensorSettingsPresenter.setAction(action);
            }
        }
    }

    @Override
    public void onSelectionSelected(String content, SettingsItem settingsItem) {

        if (mISensorSettingsPresenter != null && settingsItem != null) {
            if (settingsItem == mMotionDuration) {
                // The list is rebuilt on every open, so the entries always reflect the presenter's
                // current duration.
                mSettingsSelectorSelectionItems.clear();
                for (int i = 0; i < ISensorSettingsPresenter.MOTION_DURATION.length; i++) {
                    DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item = new DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem();
                    // Each entry's label uses the same formatting as the duration row, so the
                    // dialog text matches what updateStatusInner shows.
                    item.mName = getTimeString(ISensorSettingsPresenter.MOTION_DURATION[i],
                            new String[]{getString(R.string.sensor_settings_hour), getString(R.string.sensor_settings_minute), getString(R.string.sensor_settings_second)},
                            new String[]{getString(R.string.sensor_settings_hours), getString(R.string.sensor_settings_minutes), getString(R.string.sensor_settings_seconds)}
                    );
                    // The position in MOTION_DURATION is kept as mIndex, so the chosen entry maps
                    // straight back to its duration in onPositiveClicked.
                    item.mIndex = i;
                    // Exact comparison with the current duration marks the preselected entry. If
                    // the current value matches no entry, nothing is preselected.
                    if (ISensorSettingsPresenter.MOTION_DURATION[i] == mISensorSettingsPresenter.getData().mMotionDuration) {
                        item.mSelected = true;
                    }
                    mSettingsSelectorSelectionItems.add(item);
                }

                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.SettingsSelectorSelectionParameter(DialogFragmentBuilder.DialogType.SettingsSelectorSelection,
                                getString(R.string.sensor_settings_motion_duration),
                                mSettingsSelectorSelectionItems
                        ),
                        new DialogFragmentBuilder.ISettingsSelectorSelectionDialogBuilderUser() {

                            @Override
                            public void onPositiveClicked(DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item) {
                                ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
                                action.actionType = ISensorSettingsPresenter.Action.ActionType.MotionDuration;
                                // Turns the chosen entry's index back into a duration from the
                                // same array used to build the list.
                                action.mMotionDuration = ISensorSettingsPresenter.MOTION_DURATION[item.mIndex];
                                mISensorSettingsPresenter.setAction(action);
                            }

                            // Only the overload that receives the chosen item sends an action; the
                            // other positive callback and the negative callback do nothing.
                            @Override
                            public void onPositiveClicked() {
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        });

                // Records that a selector dialog is the one currently built.
                mDialogFragmentType = DialogFragmentBuilder.DialogType.SettingsSelectorSelection;
            } else if (settingsItem == mMotionSensitivity) {
                mSettingsSelectorSelectionItems.clear();
                for (Sensor.PirSensitivity sensitivity: Sensor.PirSensitivity.values()) {
                    DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item = new DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem();
                    item.mName = sensitivity.toString();
                    // Sensitivity entries carry the enum's value() rather than a list position,
                    // and getPirSensitivity turns that number back into the enum when one is
                    // chosen.
                    item.mIndex = sensitivity.value();
                    // Marks the current sensitivity as preselected, comparing enum constants by
                    // identity.
                    if (sensitivity == mISensorSettingsPresenter.getData().mPirSensitivity) {
                        item.mSelected = true;
                    }
                    mSettingsSelectorSelectionItems.add(item);
                }

                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.SettingsSelectorSelectionParameter(DialogFragmentBuilder.DialogType.SettingsSelectorSelection,
                                getString(R.string.sensor_settings_motion_sensitivity),
                                mSettingsSelectorSelectionItems
                        ),
                        new DialogFragmentBuilder.ISettingsSelectorSelectionDialogBuilderUser() {

                            @Override
                            public void onPositiveClicked(DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item) {
                                ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
                                action.actionType = ISensorSettingsPresenter.Action.ActionType.MotionSensitivity;
                                action.mPirSensitivity = Sensor.PirSensitivity.getPirSensitivity(item.mIndex);
                                mISensorSettingsPresenter.setAction(action);
                            }

                            @Override
                            public void onPositiveClicked() {
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        });

                mDialogFragmentType = DialogFragmentBuilder.DialogType.SettingsSelectorSelection;
            }
        }
    }

    protected void initData() {

        // Expects a device_name string and a sensor_mode int, which is used as an index into
        // SensorMode.values(). A missing mode falls back to None's value(), and the int must be a
        // valid index for the array lookup.
        mDeviceName = getIntent().getStringExtra("device_name");
        mSensorMode = SensorMode.values()[getIntent().getIntExtra("sensor_mode", SensorMode.None.value())];

        // The presenter receives this activity as its view, which is how it later calls
        // updateStatus and destroy.
        mISensorSettingsPresenter = new SensorSettingsPresenter(this, getApplicationContext(), mDeviceName);
    }

    protected void initView() {

        super.initView(true);

        LinearLayout motionLinearLayout = (LinearLayout) findViewById(R.id.motionLinearLayout);
        LinearLayout daylightLinearLayout = (LinearLayout) findViewById(R.id.daylightLinearLayout);

        // Only Pir and Als set a title and hide the other section. All, None and any other mode
        // leave the title and both sections as they are.
        switch (mSensorMode) {
            case Pir:
                setTitle(R.string.sensor_settings_motion_detection_policy);
                motionLinearLayout.setVisibility(View.VISIBLE);
                daylightLinearLayout.setVisibility(View.GONE);
                break;
            case Als:
                setTitle(R.string.sensor_settings_daylight_detection_policy);
                motionLinearLayout.setVisibility(View.GONE);
                daylightLinearLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        mMotionDetection = (SettingsItem) findViewById(R.id.motionDetection);
        mMotionDetection.setOperation(this);

        mActionDim = (SettingsItem) findViewById(R.id.actionDim);
        mActionDim.setOperation(this);
        mActionDim.setBottomLineVisibility(false);

        mActionDimSeekBar = (SeekBar) findViewById(R.id.actionDimSeekBar);
        mActionDimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // setProgress calls from updateStatusInner also fire this callback with fromUser
                // false. The check keeps each repaint from being sent back to the presenter as a
                // new action.
                if (fromUser) {
                    // Both bars are read even though only one moved, so every action carries the
                    // full action and post-action pair.
                    if (mISensorSettingsPresenter != null && mActionDimSeekBar != null && mPostActionDimSeekBar != null) {
                        ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
                        action.actionType = ISensorSettingsPresenter.Action.ActionType.SetPirPolicy;
                        // Both steps are always marked powered, so moving a bar to 0 sends a
                        // powered step with dim 0, not an off step.
                        action.mPirPolicy.mAction.mPower = true;
                        action.mPirPolicy.mAction.mDim = mActionDimSeekBar.getProgress();
                        action.mPirPolicy.mPostAction.mPower = true;
                        action.mPirPolicy.mPostAction.mDim = mPostActionDimSeekBar.getProgress();
                        mISensorSettingsPresenter.setAction(action);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (mISensorSettingsPresenter != null && mActionDimSeekBar != null && mPostActionDimSeekBar != null) {
                    ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
                    // Releasing the bar sends the same pair once more under the Sync action type,
                    // after the SetPirPolicy actions sent during the drag.
                    action.actionType = ISensorSettingsPresenter.Action.ActionType.SetPirPolicySync;
                    action.mPirPolicy.mAction.mPower = true;
                    action.mPirPolicy.mAction.mDim = mActionDimSeekBar.getProgress();
                    action.mPirPolicy.mPostAction.mPower = true;
                    action.mPirPolicy.mPostAction.mDim = mPostActionDimSeekBar.getProgress();
                    mISensorSettingsPresenter.setAction(action);
                }
            }
        });

        mPostActionDim = (SettingsItem) findViewById(R.id.postActionDim);
        mPostActionDim.setOperation(this);
        mPostActionDim.setBottomLineVisibility(false);

        mPostActionDimSeekBar = (SeekBar) findViewById(R.id.postActionDimSeekBar);
        mPostActionDimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Mirrors the action bar's listener: whichever bar moves, both current values are
                // sent together.
                if (fromUser) {
                    if (mISensorSettingsPresenter != null && mActionDimSeekBar != null && mPostActionDimSeekBar != null) {
                        ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
                        action.actionType = ISensorSettingsPresenter.Action.ActionType.SetPirPolicy;
                        action.mPirPolicy.mAction.mPower = true;
                        action.mPirPolicy.mAction.mDim = mActionDimSeekBar.getProgress();
                        action.mPirPolicy.mPostAction.mPower = true;
                        action.mPirPolicy.mPostAction.mDim = mPostActionDimSeekBar.getProgress();
                        mISensorSettingsPresenter.setAction(action);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Same release handling as the action bar, sending the final pair with
                // SetPirPolicySync.
                if (mISensorSettingsPresenter != null && mActionDimSeekBar != null && mPostActionDimSeekBar != null) {
                    ISensorSettingsPresenter.Action action = new ISensorSettingsPresenter.Action();
                    action.actionType = ISensorSettingsPresenter.Action.ActionType.SetPirPolicySync;
                    action.mPirPolicy.mAction.mPower = true;
                    action.mPirPolicy.mAction.mDim = mActionDimSeekBar.getProgress();
                    action.mPirPolicy.mPostAction.mPower = true;
                    action.mPirPolicy.mPostAction.mDim = mPostActionDimSeekBar.getProgress();
                    mISensorSettingsPresenter.setAction(action);
                }
            }
        });

        mMotionDuration = (SettingsItem) findViewById(R.id.motionDuration);
        mMotionDuration.setOperation(this);

        mMotionSensitivity = (SettingsItem) findViewById(R.id.motionSensitivity);
        mMotionSensitivity.setOperation(this);

        mDaylightDetection = (SettingsItem) findViewById(R.id.daylightDetection);
        mDaylightDetection.setOperation(this);

        mDaylightLastUpdate = (TextView) findViewById(R.id.daylightLastUpdate);

        mDaylightSave = (Button) findViewById(R.id.saveButton);
        // Opens the daylight policy screen at its Introduction stage for this device. The info
        // icon below starts the same screen with the same extras.
        mDaylightSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("device_name", mDeviceName);
                bundle.putInt("daylight_policy_mode", ISensorDaylightPolicyView.Stage.Introduction.value());
                intent.putExtras(bundle);
                goNextActivity(intent, SensorDaylightPolicyActivity.class);
            }
        });

        ImageView infoImageView = (ImageView) findViewById(R.id.info);
        infoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("device_name", mDeviceName);
                bundle.putInt("daylight_policy_mode", ISensorDaylightPolicyView.Stage.Introduction.value());
                intent.putExtras(bundle);
                goNextActivity(intent, SensorDaylightPolicyActivity.class);
            }
        });
    }

    /**
     * Casting truncates any fraction before splitting. For example, 3725.9 becomes 3725, which
     * gives 1 hour, a remainder of 125, 2 minutes, and 5 seconds, so the result is {1, 2, 5}.
     */
    private int[] splitToComponentTimes(double time) {
        int intVal = (int) time;
        int hours = intVal / 3600;
        int remainder = intVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        return new int[]{hours, mins, secs};
    }

    private String getTimeString(double time, String[] single, String[] many) {

        // Each array needs hour, minute and second labels in that order; if either has fewer than
        // three, an empty string is returned.
        if (single.length < 3 || many.length < 3) {
            return "";
        }

        String text = "";
        int[] times = splitToComponentTimes(time);
        // Zero parts are skipped, a count of exactly one takes the singular label, and the others
        // take the plural. So 3725 gives 1 with the singular hour label, 2 with the plural minute
        // label and 5 with the plural second label, joined by single spaces.
        if (times[0] != 0) {
            if (times[0] == 1) {
                text = Integer.toString(times[0]) + single[0];
            } else {
                text = Integer.toString(times[0]) + many[0];
            }
        }
        if (times[1] != 0) {
            // A space is added only after an earlier part, so 300 gives just the minute text with
            // no leading space.
            if (!text.isEmpty()) {
                text += " ";
            }
            if (times[1] == 1) {
                text += Integer.toString(times[1]) + single[1];
            } else {
                text += Integer.toString(times[1]) + many[1];
            }
        }
        if (times[2] != 0) {
            if (!text.isEmpty()) {
                text += " ";
            }
            if (times[2] == 1) {
                text += Integer.toString(times[2]) + single[2];
            } else {
                text += Integer.toString(times[2]) + many[2];
            }
        }

        // A time of 0 skips all three parts and returns an empty string.
        return text;
    }
}
