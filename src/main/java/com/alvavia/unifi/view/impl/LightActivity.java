/*
 * Shows one light, named by the "device_name" intent extra, and turns user input into presenter
 * actions. Each tap, name edit or dial move builds an ILightPresenter.Action, sets its type and
 * any payload, and passes it to setAction. The presenter calls updateStatus back, which captures a
 * LedData built from the presenter's data and applies it to the views on the UI thread. initData
 * must run before initView, because initView reads the presenter's LED data to pick the first
 * power icon. onPause sends the typed name and then SaveState before pausing the presenter.
 */
package com.alvavia.unifi.view.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.LightPresenter;
import com.alvavia.unifi.presenter.interfaces.ILightPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.ILightView;
import com.alvavia.unifi.view.utility.DimSeekBar;

public class LightActivity extends BaseActivity implements ILightView {
    private static final String TAG = "LightActivity";

    private static final float ZERO_DEGREE = -137f;//0%
    private static final float HUNDRED_DEGREE = 137f;//100%
    private static final String PERCENTAGE = "%";

    private TextView mModel;
    private EditText mName;
    private DimSeekBar mDimSeekBar;
    private ImageButton mPower;
    private ImageButton mSettings;
    private ImageButton mEdit;
    private String mDeviceName;
    private ILightPresenter mILightPresenter;
    /**
     * True while the name field has focus; updateStatusInner reads it so that a refresh from the
     * presenter does not overwrite text the user is typing.
     */
    private boolean mNameFocus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        // initData comes first because initView calls mILightPresenter without a null check.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mILightPresenter != null) {
            mILightPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mILightPresenter != null) {
            // The field's current text is sent as the name even when it was not edited, so a
            // rename typed without leaving the field is still sent.
            if (mName != null && mName.getText() != null) {
                ILightPresenter.Action action = new ILightPresenter.Action();
                action.actionType = ILightPresenter.Action.ActionType.SetName;
                action.name = mName.getText().toString();
                mILightPresenter.setAction(action);
                // Clearing focus runs the focus listener, which hides the keyboard and sends
                // SetName again with the same text.
                if (mName.hasFocus()) {
                    mName.clearFocus();
                }
            } else {
                Log.e(TAG, "onPause(), prepare to set new name but the new name is invalid");
            }
            // SaveState is sent after SetName, and both are sent before the presenter's onPause.
            ILightPresenter.Action action = new ILightPresenter.Action();
            action.actionType = ILightPresenter.Action.ActionType.SaveState;
            mILightPresenter.setAction(action);
            mILightPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mILightPresenter != null) {
            mILightPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void updateStatus() {
        if (mILightPresenter == null) {
            return;
        }
        // A LedData is built here, on the calling thread, and captured for the runnable, because
        // updateStatus may be called off the UI thread and views may only be changed on it.
        final ILightPresenter.LedData ledData = new ILightPresenter.LedData(mILightPresenter.getLedData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(ledData);
            }
        });
    }

    private void updateStatusInner(ILightPresenter.LedData ledData) {
        if (mDimSeekBar != null) {
            mDimSeekBar.setStatus(ledData.mPower);
            // An offline light still shows its dim level, but the dial ignores touches.
            mDimSeekBar.setIsTouchEnabled(ledData.mOnline);
            mDimSeekBar.setOnline(ledData.mOnline);
            mDimSeekBar.setProgress(ledData.mDim);
            mDimSeekBar.invalidate();
        }
        if (mPower != null) {
            // The on icon needs both flags, so a light that reports power but is offline shows the
            // off icon.
            mPower.setImageResource(ledData.mPower && ledData.mOnline ? R.drawable.btn_pwr_l_on : R.drawable.btn_pwr_l_off);
        }
        if (mName != null && !mNameFocus) {//Do not update name if name is focused in order to prevent text input to reset
            // Text is set only when it differs: presenter "Desk" against field "Desk" leaves the
            // text and cursor as they are.
            if (ledData.mName != null && mName.getText() != null && !ledData.mName.equals(mName.getText().toString())) {
                mName.setText(ledData.mName);
            }
        }
        if (mModel != null) {
            mModel.setText(String.format(getString(R.string.light_model), ledData.mModel));
        }
        if (mSettings != null) {
            // Settings can be opened only while the light is online.
            mSettings.setEnabled(ledData.mOnline);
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

    protected void initView() {
        super.initView(true);
        setTitle(R.string.light_title);
        mName = (EditText)findViewById(R.id.nameTextView);
        mName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch while the field is unfocused, so tapping it
                // neither focuses it nor opens the keyboard; editing starts from the edit button,
                // and once the field has focus, touches pass through for cursor placement.
                return !mName.hasFocus();
            }
        });
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextAzure));
                    mNameFocus = true;
                } else {
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextGray));
                    mEdit.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    mNameFocus = false;
                    if (mName.getText() != null) {
                        ILightPresenter.Action action = new ILightPresenter.Action();
                        action.actionType = ILightPresenter.Action.ActionType.SetName;
                        action.name = mName.getText().toString();
                        mILightPresenter.setAction(action);
                    }
                }
            }
        });
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The device name shows as a hint only while the field is empty; for example,
                // after the user deletes all the text, mDeviceName appears greyed in its place.
                if (!TextUtils.isEmpty(mName.getText().toString())) {
                    mName.setHint("");
                } else {
                    mName.setHint(mDeviceName);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mModel = (TextView)findViewById(R.id.modelTextView);
        mDimSeekBar = (DimSeekBar)findViewById(R.id.dimSeekBar);
        mDimSeekBar.setOnSeekBarChangeListener(new CircleSeekBarListener());
        mPower = (ImageButton)findViewById(R.id.powerImageButton);
        // The first icon uses the power flag alone; updateStatusInner later applies the power and
        // online rule.
        mPower.setImageResource(mILightPresenter.getLedData().mPower ? R.drawable.btn_pwr_l_on : R.drawable.btn_pwr_l_off);
        mPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mILightPresenter != null) {
                    ILightPresenter.Action action = new ILightPresenter.Action();
                    action.actionType = ILightPresenter.Action.ActionType.Power;
                    mILightPresenter.setAction(action);
                }
            }
        });
        mSettings = (ImageButton)findViewById(R.id.settingsButton);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mILightPresenter != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Same key that initData reads, so the settings screen gets the same device.
                    bundle.putString("device_name", mDeviceName);
                    intent.putExtras(bundle);
                    goNextActivity(intent, LightSettingsActivity.class);
                }
            }
        });
        mEdit = (ImageButton)findViewById(R.id.editImageButton);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mName != null) {
                    // The cursor moves to the end before focus is requested, so typing appends to
                    // the current name.
                    mName.setSelection(mName.getText().length());//Move cursor to end
                    mName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mName, InputMethodManager.SHOW_IMPLICIT);
                    // The edit button stays hidden until the field loses focus, when the focus
                    // listener shows it again.
                    mEdit.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initData() {
        mDeviceName = getIntent().getStringExtra("device_name");
        // The presenter gets this activity as its view and the application context, not the
        // activity context.
        mILightPresenter = new LightPresenter(LightActivity.this, getApplicationContext(), mDeviceName);
    }

    /**
     * Turns dial gestures into StartDim, Dim and StopDim actions for the presenter.
     */
    public class CircleSeekBarListener implements DimSeekBar.OnCircularSeekBarChangeListener {
        @Override
        public void onProgressChanged(DimSeekBar circularSeekBar, int progress, boolean fromUser) {
            // Changes not made by the user are ignored, so the setProgress call in
            // updateStatusInner is not sent back to the presenter as a new Dim.
            if (fromUser) {
                // Values below 10 are raised to 10: a drag to 3 sends 10, a drag to 45 sends 45.
                int theProgress = progress >= 10 ? progress : 10;
                if (mILightPresenter != null) {
                    ILightPresenter.Action action = new ILightPresenter.Action();
                    action.actionType = ILightPresenter.Action.ActionType.Dim;
                    action.dim = theProgress;
                    mILightPresenter.setAction(action);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(DimSeekBar seekBar) {
            if (mILightPresenter != null) {
                ILightPresenter.Action action = new ILightPresenter.Action();
                action.actionType = ILightPresenter.Action.ActionType.StartDim;
                mILightPresenter.setAction(action);
            }
        }

        @Override
        public void onStopTrackingTouch(DimSeekBar seekBar) {
            if (mILightPresenter != null) {
                ILightPresenter.Action action = new ILightPresenter.Action();
                // StopDim is sent, then the same Action object is retyped and sent again as
                // SaveState.
                action.actionType = ILightPresenter.Action.ActionType.StopDim;
                mILightPresenter.setAction(action);
                action.actionType = ILightPresenter.Action.ActionType.SaveState;
                mILightPresenter.setAction(action);
            }
        }

        @Override
        public void onInitialized() {
            // Once the dial is ready, it is filled with the presenter's current data.
            updateStatus();
        }
    }
}
