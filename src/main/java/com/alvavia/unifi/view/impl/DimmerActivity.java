/*
 * Shows and controls one dimmer device, named by the "device_name" intent extra, through a
 * DimmerPresenter. User input (seek bar drags, power taps, name edits) becomes
 * IDimmerPresenter.Action objects passed to setAction. The screen is redrawn from the presenter's
 * DimmerData in updateStatus. Lifecycle callbacks are forwarded to the presenter, and onPause
 * pushes the current name and a SaveState first. When the presenter's data reports a group change,
 * a progress dialog that cannot be dismissed by the user blocks the screen until a delayed timer
 * ends it and ChangeGroupDone is sent.
 */
package com.alvavia.unifi.view.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.DimmerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDimmerPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.IDimmerView;
import com.alvavia.unifi.view.utility.DimSeekBar;

public class DimmerActivity extends BaseActivity implements IDimmerView, TimerRunnable.ITimerRegistration {
    private static final String TAG = "DimmerActivity";
    private static final String PERCENTAGE = "%";
    private static final int CHANGE_GROUP_TIMER = 7000;
    private static final float HUNDRED_DEGREE = 137f;
    private static final float ZERO_DEGREE = -137f;

    /**
     * Static and bound to the main looper, so it outlives any one activity instance; onDestroy
     * must remove this activity's pending timer from it.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private IDimmerPresenter mIDimmerPresenter;

    private DimSeekBar mDimSeekBar;
    private ImageButton mPower;
    private ImageButton mSettings;
    private ImageButton mAssigner;
    private ImageButton mEdit;
    private EditText mName;
    private TextView mModel;
    private String mDeviceName;
    /**
     * True while the name field has focus; updateStatusInner then leaves the text alone so
     * presenter refreshes don't overwrite what the user is typing.
     */
    private boolean mNameFocus = false;
    /**
     * Non-null only while a group-change timer is pending; onResume checks it so that a second
     * dialog and timer are not started.
     */
    private TimerRunnable mTimerRunnable;
    private Dialog mProgressDialog;

    public class CircleSeekBarListener implements DimSeekBar.OnCircularSeekBarChangeListener {
        @Override
        public void onProgressChanged(DimSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags produce actions; programmatic setProgress calls from
            // updateStatusInner come back with fromUser false and are ignored here.
            if (fromUser) {
                // never dim below 10
                if (progress < 10) {
                    // Clamps the sent level, for example a drag to 4 is sent as dim 10; the bar
                    // itself is not moved back here.
                    progress = 10;
                }

                if (mIDimmerPresenter != null) {
                    IDimmerPresenter.Action action = new IDimmerPresenter.Action();
                    action.actionType = IDimmerPresenter.Action.ActionType.Dim;
                    action.dim = progress;
                    mIDimmerPresenter.setAction(action);
                }
            }
        }

        @Override
        public void onInitialized() {
            // Pushes the current presenter state onto the bar once it reports it is initialized.
            updateStatus();
        }

        @Override
        public void onStartTrackingTouch(DimSeekBar seekBar) {
            if (mIDimmerPresenter != null) {
                IDimmerPresenter.Action action = new IDimmerPresenter.Action();
                action.actionType = IDimmerPresenter.Action.ActionType.StartDim;
                mIDimmerPresenter.setAction(action);
            }
        }

        @Override
        public void onStopTrackingTouch(DimSeekBar seekBar) {
            if (mIDimmerPresenter != null) {
                IDimmerPresenter.Action action = new IDimmerPresenter.Action();
                action.actionType = IDimmerPresenter.Action.ActionType.StopDim;
                // StopDim is sent first, then the same Action object is retyped to SaveState and
                // sent, so the level reached by the drag is followed by a save request.
                mIDimmerPresenter.setAction(action);

                action.actionType = IDimmerPresenter.Action.ActionType.SaveState;
                mIDimmerPresenter.setAction(action);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dimmer);

        initData();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIDimmerPresenter == null) {
            return;
        }

        // Returns early above if initData never produced a presenter; otherwise the presenter
        // resumes before its group-change flag is read.
        mIDimmerPresenter.onResume();

        // Example: the flag is set and no timer is pending, so a dialog shows and the runnable is
        // posted for 7000 ms; a later resume within that window finds mTimerRunnable set and skips
        // both.
        if (mIDimmerPresenter.getDimmerData().mGroupChanged && mTimerRunnable == null) {
            mProgressDialog = createProgress();
            mProgressDialog.show();

            mTimerRunnable = new TimerRunnable(this);
            mHandler.postDelayed(mTimerRunnable, CHANGE_GROUP_TIMER);
        }
    }

    @Override
    protected void onPause() {
        if (mIDimmerPresenter != null) {
            // set name to device
            if (mName != null && mName.getText() != null) {
                // The name is sent on every pause, not only after an edit, so the device gets
                // whatever text the field holds when leaving the screen.
                IDimmerPresenter.Action action = new IDimmerPresenter.Action();
                action.actionType = IDimmerPresenter.Action.ActionType.SetName;
                action.name = mName.getText().toString();

                mIDimmerPresenter.setAction(action);

                if (mName.hasFocus()) {
                    // Clearing focus runs the focus listener, which hides the keyboard, restores
                    // the edit button and resets mNameFocus.
                    mName.clearFocus();
                }
            } else {
                Log.e(TAG, "onPause(), prepare to set new name but the new name is invalid");
            }

            // save state
            IDimmerPresenter.Action action = new IDimmerPresenter.Action();
            // Sent after SetName and before presenter.onPause, so the presenter receives both
            // requests while still active.
            action.actionType = IDimmerPresenter.Action.ActionType.SaveState;
            mIDimmerPresenter.setAction(action);

            mIDimmerPresenter.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mTimerRunnable != null) {
            // Prevents the timer from firing onTimeUp against a destroyed activity through the
            // shared static handler.
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        // Runs whether or not a dialog is showing, so destruction always sends ChangeGroupDone
        // when a presenter exists.
        cancelDialog();

        if (mIDimmerPresenter != null) {
            mIDimmerPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void updateStatus() {
        if (mIDimmerPresenter == null) {
            return;
        }

        // Builds a new DimmerData from the presenter's current one, then applies it on the UI
        // thread, so callers need not be on the main thread.
        final IDimmerPresenter.DimmerData dimmerData = new IDimmerPresenter.DimmerData(mIDimmerPresenter.getDimmerData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(dimmerData);
            }
        });
    }

    private void updateStatusInner(IDimmerPresenter.DimmerData dimmerData) {

        if (mDimSeekBar != null) {
            mDimSeekBar.setStatus(dimmerData.mPower);
            // Touch on the bar is allowed only while the device is online.
            mDimSeekBar.setIsTouchEnabled(dimmerData.mOnline);

            mDimSeekBar.setOnline(dimmerData.mOnline);
            mDimSeekBar.setProgress(dimmerData.mDim);
            mDimSeekBar.invalidate();
        }

        if (mPower != null) {
            // The icon shows on only when the device is both powered and online; a powered but
            // offline device shows off.
            int iResourceId = (dimmerData.mPower && dimmerData.mOnline) ?
                    R.drawable.btn_pwr_l_on : R.drawable.btn_pwr_l_off;
            mPower.setImageResource(iResourceId);
        }

        if (mName != null && !mNameFocus &&
                dimmerData.mName != null && mName.getText() != null &&
                !dimmerData.mName.equals(mName.getText().toString())) {

            // Only replaced when the text actually differs, which avoids resetting the cursor and
            // re-running the hint watcher on every refresh.
            mName.setText(dimmerData.mName);
        }

        if (mModel != null) {
            mModel.setText(String.format(getString(R.string.light_model), dimmerData.mModel));
        }

        if (mSettings != null) {
            mSettings.setEnabled(dimmerData.mOnline);
        }

        if (mAssigner != null) {
            mAssigner.setEnabled(dimmerData.mOnline);
        }
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();

    }

    @Override
    public void destroy() {
        finish();
    }

    @Override
    public void onTimeUp() {
        // Cleared before cancelDialog so that a later onResume may start a new timer if the group
        // flag is still set.
        mTimerRunnable = null;
        cancelDialog();
    }

    protected void initView() {
        super.initView(true);

        setTitle(R.string.dimmer_title);

        // Name, losing focus sets the name into the device which is bound to this activity
        mName = (EditText) findViewById(R.id.nameTextView);
        mName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes touches while the field is unfocused, so tapping the text does not
                // start editing; editing begins only through the edit button, after which touches
                // pass through normally.
                return !mName.hasFocus();
            }
        });

        mName.setOnFocusChangeListener(new View.OnFocusChangeListener () {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextGray));
                    mEdit.setVisibility(View.VISIBLE);

                    // hide IME
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // On losing focus the keyboard is hidden and the edited name is sent to the
                    // presenter immediately, in addition to the send in onPause.
                    inputMethodManager.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    mNameFocus = false;

                    if (mName.getText() != null) {
                        IDimmerPresenter.Action action = new IDimmerPresenter.Action();
                        action.actionType = IDimmerPresenter.Action.ActionType.SetName;
                        action.name = mName.getText().toString();

                        mIDimmerPresenter.setAction(action);
                    }
                } else {
                    // Gaining focus switches to the editing color and sets mNameFocus so status
                    // refreshes stop touching the text.
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextAzure));
                    mNameFocus = true;
                }
            }
        });

        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the device name from the intent as a hint; any text clears
                // the hint.
                if (!TextUtils.isEmpty(mName.getText().toString())) {
                    mName.setHint("");
                } else {
                    mName.setHint(mDeviceName);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Model
        mModel = (TextView) findViewById(R.id.modelTextView);

        // Circle SeekBar
        mDimSeekBar = (DimSeekBar) findViewById(R.id.dimSeekBar);
        mDimSeekBar.setOnSeekBarChangeListener(new CircleSeekBarListener());

        // Power
        mPower = (ImageButton) findViewById(R.id.powerImageButton);
        // Reads the presenter directly without a null check, so onCreate must call initData before
        // initView.
        mPower.setImageResource(mIDimmerPresenter.getDimmerData().mPower ?
                R.drawable.btn_pwr_l_on : R.drawable.btn_pwr_l_off);
        mPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIDimmerPresenter != null) {
                    IDimmerPresenter.Action action = new IDimmerPresenter.Action();
                    action.actionType = IDimmerPresenter.Action.ActionType.Power;
                    mIDimmerPresenter.setAction(action);
                }
            }
        });

        // Settings
        mSettings = (ImageButton) findViewById(R.id.settingsButton);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIDimmerPresenter != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();

                    // Passes the same "device_name" key this activity reads in initData, so the
                    // next screen addresses the same device.
                    bundle.putString("device_name", mDeviceName);
                    intent.putExtras(bundle);

                    goNextActivity(intent, DimmerSettingsActivity.class);
                }
            }
        });

        // Assigner
        mAssigner = (ImageButton) findViewById(R.id.assignButton);
        mAssigner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIDimmerPresenter != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();

                    bundle.putString("device_name", mDeviceName);
                    intent.putExtras(bundle);

                    goNextActivity(intent, DimmerAssignerActivity.class);
                }
            }
        });

        // Edit
        mEdit = (ImageButton) findViewById(R.id.editImageButton);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mName != null) {
                    // Puts the cursor after the last character before focusing; the focus listener
                    // then applies the editing color and flag.
                    mName.setSelection(mName.getText().length());
                    mName.requestFocus();

                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mName, 1);

                    // Hidden while editing; the focus listener shows it again when the field loses
                    // focus.
                    mEdit.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initData() {
        mDeviceName = getIntent().getStringExtra("device_name");
        // The presenter is tied to this view and to the device name; a missing extra yields a null
        // name passed straight through.
        mIDimmerPresenter = new DimmerPresenter(this, getApplicationContext(), mDeviceName);
    }

    private Dialog createProgress() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setView(R.layout.dialog_progress);

        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallows the back key so the user cannot dismiss the dialog; together with
                // setCanceledOnTouchOutside(false) it closes through cancelDialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });

        AlertDialog dialog = dlg.create();
        dialog.setCanceledOnTouchOutside(false);

        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the dialog_progress layout visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    public void cancelDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulled after dismissing so repeated calls, such as onTimeUp followed by onDestroy,
            // dismiss at most once.
            mProgressDialog = null;
        }

        if (mIDimmerPresenter != null) {
            IDimmerPresenter.Action action = new IDimmerPresenter.Action();
            // Sent on every call, even when no dialog was showing, to tell the presenter the
            // group-change wait is over.
            action.actionType = IDimmerPresenter.Action.ActionType.ChangeGroupDone;

            mIDimmerPresenter.setAction(action);
        }
    }
}
