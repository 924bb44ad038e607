/*
 * Shows one sensor device, named by the "device_name" extra, and lets the user rename it, toggle
 * motion and daylight detection and open its settings screens. Every user choice becomes an
 * ISensorPresenter.Action passed to setAction, and updateStatus refreshes the widgets from the
 * presenter's data on the UI thread. The name field stays read-only until the edit button focuses
 * it, and both losing focus and pausing send a SetName action. There are two progress paths. Going
 * back with changed attributes sends SaveConfig and calls loadProgress, and onProgressUnloaded
 * then finishes the activity. Resuming after a group change shows a progress dialog that a 7000 ms
 * timer dismisses, which sends ChangeGroupDone.
 */
package com.alvavia.unifi.view.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.device.SensorMode;
import com.alvavia.unifi.presenter.impl.SensorPresenter;
import com.alvavia.unifi.presenter.interfaces.ISensorPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.ISensorView;
import com.alvavia.unifi.view.utility.DialogBuilder;

public class SensorActivity extends BaseActivity implements ISensorView, TimerRunnable.ITimerRegistration {
    private static final String TAG = "SensorActivity";
    /**
     * Delay in milliseconds before the group-change progress dialog is dismissed.
     */
    private static final int CHANGE_GROUP_TIMER = 7000;
    /**
     * 5000 ms, passed to loadProgress when a back press saves the configuration.
     */
    private static final int TIMER = 5 * 1000;
    /**
     * A static handler bound to the main looper, so the posted timer runnable runs on the UI
     * thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDeviceName;
    private EditText mName;
    private TextView mModel;
    /**
     * True while the name field has focus. While it is true, updateStatusInner leaves the text
     * alone so the user's typing is not overwritten.
     */
    private boolean mNameFocus;
    private ImageButton mEdit;
    private ImageView mMotionImage, mDaylightImage;
    private TextView mMotionDetection, mDaylightDetection;
    private ISensorPresenter mISensorPresenter;
    private boolean mVisibility;
    private DialogBuilder mDialogBuilder;
    private DialogBuilder.DialogType mDialogType;
    /**
     * The pending group-change timer. onTimeUp clears it.
     */
    private TimerRunnable mTimerRunnable;

    public SensorActivity() {
        mVisibility = false;
        mNameFocus = false;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_sensor);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mISensorPresenter != null) {
            mISensorPresenter.onResume();
            // Each time the presenter's data reports a group change on resume, the progress dialog
            // is shown and a new 7000 ms timer starts.
            if (mISensorPresenter.getData().mGroupChanged)
                createProgress();
        }
    }

    @Override
    protected void onPause() {
        if (mISensorPresenter != null) {
            // The current text is sent as SetName before the presenter's onPause, so an unfinished
            // edit is kept when the screen is left. Clearing focus also runs the focus listener,
            // which hides the keyboard and restores the read-only state.
            if (mName != null && mName.getText() != null) {
                ISensorPresenter.Action action = new ISensorPresenter.Action();
                action.actionType = ISensorPresenter.Action.ActionType.SetName;
                action.name = mName.getText().toString();
                mISensorPresenter.setAction(action);
                if (mName.hasFocus())
                    mName.clearFocus();
            } else {
                Log.e(TAG, "onPause(), prepare to set new name but the new name is invalid");
            }
            mISensorPresenter.onPause();
        }
        mVisibility = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mISensorPresenter != null) {
            mISensorPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With changed attributes the back press is held back. SaveConfig is sent and a 5000 ms
        // progress is loaded, and onProgressUnloaded finishes the activity instead of
        // super.onBackPressed.
        if (mISensorPresenter != null && mISensorPresenter.isAttributeChange()) {
            ISensorPresenter.Action action = new ISensorPresenter.Action();
            action.actionType = ISensorPresenter.Action.ActionType.SaveConfig;
            mISensorPresenter.setAction(action);
            loadProgress(TIMER);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void updateStatus() {
        if (mISensorPresenter == null) {
            return;
        }
        // A new SensorData is built from getData() on the calling thread and then handed to the UI
        // thread, because views may only be touched there.
        final ISensorPresenter.SensorData sensorData = new ISensorPresenter.SensorData(mISensorPresenter.getData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(sensorData);
            }
        });
    }

    private void updateStatusInner(ISensorPresenter.SensorData sensorData) {
        // The name is replaced only when the field is not being edited and its text differs, so an
        // unchanged value does not reset the cursor or fire the text watcher.
        if (mName != null && !mNameFocus && sensorData.mName != null && mName.getText() != null && !sensorData.mName.equals(mName.getText().toString())) {
            mName.setText(sensorData.mName);
        }

        if (mModel != null) {
            mModel.setText(String.format(getString(R.string.light_model), sensorData.mModel));
        }

        if (mMotionImage != null) {
            // Motion shows as on for Pir or All, and daylight below shows as on for Als or All, so
            // All lights both images.
            mMotionImage.setImageResource(sensorData.mSensorMode == SensorMode.Pir || sensorData.mSensorMode == SensorMode.All ? R.drawable.btn_motion_on_l : R.drawable.btn_motion_off_l);
        }
        if (mMotionDetection != null) {
        }
        if (mDaylightImage != null) {
            mDaylightImage.setImageResource(sensorData.mSensorMode == SensorMode.Als || sensorData.mSensorMode == SensorMode.All ? R.drawable.btn_daylight_on_l : R.drawable.btn_daylight_off_l);
        }
        if (mDaylightDetection != null) {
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
    public void onTimeUp() {
        // The timer has fired, so its reference is dropped before the dialog is dismissed.
        mTimerRunnable = null;
        cancelProgress();
    }

    @Override
    protected void onProgressUnloaded() {
        // Finishes the screen when the base class reports the progress as unloaded. The back-press
        // save path relies on this to close.
        finish();
    }

    protected void initView() {
        super.initView(true);
        this.setTitle(R.string.sensor_title);
        mName = (EditText) findViewById(R.id.nameTextView);
        // Without a key listener the field starts read-only. The focus listener swaps a key
        // listener in and out.
        mName.setKeyListener(null);
        mName.setEllipsize(TextUtils.TruncateAt.END);
        mName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches are consumed while the field lacks focus, so a tap on the text cannot
                // start editing and only the edit button gives it focus. Once the field is
                // focused, touches pass through for cursor placement.
                return !mName.hasFocus();
            }
        });

        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // If the input method service is missing, the method returns before any state
                    // is reset, which leaves mNameFocus true.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) {
                        return;
                    }

                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextGray));
                    mEdit.setVisibility(View.VISIBLE);
                    imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    mNameFocus = false;
                    mName.setKeyListener(null);
                    mName.setEllipsize(TextUtils.TruncateAt.END);
                    // Leaving the field commits the name at once through SetName.
                    if (mName.getText() != null) {
                        ISensorPresenter.Action action = new ISensorPresenter.Action();
                        action.actionType = ISensorPresenter.Action.ActionType.SetName;
                        action.name = mName.getText().toString();
                        mISensorPresenter.setAction(action);
                    }
                } else {
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextAzure));
                    mNameFocus = true;
                    // A plain TextKeyListener without auto-capitalisation makes the field
                    // editable. Ellipsizing is dropped so the full text is visible while typing.
                    mName.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                    mName.setEllipsize(null);
                }
            }
        });
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the device name as its hint, so the current name still
                // appears after the text is cleared.
                if (!TextUtils.isEmpty(mName.getText().toString()))
                    mName.setHint("");
                else
                    mName.setHint(mDeviceName);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mModel = (TextView) findViewById(R.id.modelTextView);
        mEdit = (ImageButton) findViewById(R.id.editImageButton);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mName != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) {
                        return;
                    }
                    // The cursor moves to the end, then requestFocus triggers the focus listener
                    // that enables editing, and the keyboard is shown. The button stays hidden
                    // until focus is lost.
                    mName.setSelection(mName.getText().length());
                    mName.requestFocus();
                    imm.showSoftInput(mName, InputMethodManager.SHOW_IMPLICIT);
                    mEdit.setVisibility(View.GONE);
                }
            }
        });

        mMotionImage = (ImageView) findViewById(R.id.motionImageView);
        mMotionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mISensorPresenter != null) {
                    ISensorPresenter.Action action = new ISensorPresenter.Action();
                    action.actionType = ISensorPresenter.Action.ActionType.MotionDetection;
                    mISensorPresenter.setAction(action);
                }
            }
        });
        mMotionDetection = (TextView) findViewById(R.id.motionDetection);
        mMotionDetection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SensorSettingsActivity for this device in Pir mode. The daylight entry
                // below does the same with Als.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("device_name", mDeviceName);
                bundle.putInt("sensor_mode", SensorMode.Pir.value());
                intent.putExtras(bundle);
                goNextActivity(intent, SensorSettingsActivity.class);
            }
        });

        mDaylightImage = (ImageView) findViewById(R.id.daylightImageView);
        mDaylightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mISensorPresenter != null) {
                    ISensorPresenter.Action action = new ISensorPresenter.Action();
                    action.actionType = ISensorPresenter.Action.ActionType.DaylightDetection;
                    mISensorPresenter.setAction(action);
                }
            }
        });
        mDaylightDetection = (TextView) findViewById(R.id.daylightDetection);
        mDaylightDetection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("device_name", mDeviceName);
                bundle.putInt("sensor_mode", SensorMode.Als.value());
                intent.putExtras(bundle);
                goNextActivity(intent, SensorSettingsActivity.class);
            }
        });

        // The LED assignment and motion setting entries open other screens, passing only the
        // device name.
        TextView mLedAssignment = (TextView) findViewById(R.id.ledAssignment);
        mLedAssignment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("device_name", mDeviceName);
                intent.putExtras(bundle);
                goNextActivity(intent, DimmerAssignerActivity.class);
            }
        });
        TextView mMotionSetting = (TextView) findViewById(R.id.motionSetting);
        mMotionSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("device_name", mDeviceName);
                intent.putExtras(bundle);
                goNextActivity(intent, DeviceSettingsActivity.class);
            }
        });
    }

    private void initData() {
        mDeviceName = getIntent().getStringExtra("device_name");
        // mDeviceName is set first because the presenter and every settings intent use it. A
        // missing extra gives null.
        mISensorPresenter = new SensorPresenter(this, getApplicationContext(), mDeviceName);
    }

    private void createProgress() {
        // Shows the progress dialog for the group change and posts a TimerRunnable, which receives
        // this activity as its ITimerRegistration, to run after CHANGE_GROUP_TIMER.
        mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.Progress));
        mDialogType = DialogBuilder.DialogType.Progress;
        mTimerRunnable = new TimerRunnable(this);
        mHandler.postDelayed(mTimerRunnable, CHANGE_GROUP_TIMER);
    }

    private void cancelProgress() {
        // The builder is nulled after dismissal so a second call does not dismiss it again.
        // ChangeGroupDone is still sent on every call while the presenter exists.
        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
            mDialogBuilder = null;
        }
        if (mISensorPresenter != null) {
            ISensorPresenter.Action action = new ISensorPresenter.Action();
            action.actionType = ISensorPresenter.Action.ActionType.ChangeGroupDone;
            mISensorPresenter.setAction(action);
        }
    }
}
