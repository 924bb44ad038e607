/*
 * Shows one device's controls (an editable name, a model label and a circular dim bar) and turns
 * user input into presenter Action objects. Presenter data flows back through updateStatus, which
 * snapshots it and applies it on the UI thread. The fragment creates its presenter in onCreate
 * from the hosting activity's "device_name" extra, so onAttach must have supplied an Activity
 * first. The name field stays read-only until the edit button focuses it; losing focus, or
 * pausing, sends the text as a SetName action. Pausing also sends SaveState before the presenter
 * is paused.
 */
package com.alvavia.unifi.view.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.DeviceControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter.Action;
import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter.DeviceControllerData;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IDeviceControllerView;
import com.alvavia.unifi.view.utility.DimSeekBar;

public class DeviceControllerFragment extends Fragment implements IDeviceControllerView{
    private final static String TAG = "DeviceControllerFragment";
    /**
     * True only while the name field has focus; updateStatusInner checks it so that presenter
     * refreshes never overwrite text the user is typing.
     */
    private boolean mNameFocus = false;
    /**
     * Reported through getVisibility; set true in onResume and false in onPause.
     */
    private boolean mVisibility = false;
    private Activity mActivity;
    private IDeviceControllerView.IDeviceControllerViewUser mIDeviceControllerViewUser;
    private IDeviceControllerPresenter mIDeviceControllerPresenter;
    /**
     * Read from the activity intent in initData; it is both the presenter's key and the hint shown
     * when the name field is emptied.
     */
    private String mDeviceName;
    private TextView mModel;
    private EditText mName;
    private ImageButton mEdit;
    private DimSeekBar mDimSeekBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity stays null if the context is not an Activity, and initData and the listeners
        // would then fail on it.
        if(context instanceof Activity){
            this.mActivity = (Activity) context;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so mActivity is available; the presenter exists before any view is
        // built.
        initData();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_controller, container, false);
        mName = (EditText)view.findViewById(R.id.nameTextView);
        // With no key listener the field cannot be typed into; the focus listener installs one
        // only while the field is focused.
        mName.setKeyListener(null);
        mName.setEllipsize(TextUtils.TruncateAt.END);
        mName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes touches while unfocused, so tapping the text cannot
                // start editing; only the edit button gives the field focus.
                return !mName.hasFocus();
            }
        });
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                // Leaving focus restores the read-only look, shows the edit button again, hides
                // the keyboard and sends the current text as a SetName action.
                if (!isFocus) {
                    InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager == null) {
                        return;
                    }
                    mName.setTextColor(ContextCompat.getColor(mActivity, R.color.colorTextGray));
                    mEdit.setVisibility(View.VISIBLE);
                    inputManager.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    mNameFocus = false;
                    mName.setKeyListener(null);
                    mName.setEllipsize(TextUtils.TruncateAt.END);
                    //Save new name
                    if(mName.getText() != null){
                        Action action = new Action();
                        action.actionType = Action.ActionType.SetName;
                        action.name = mName.getText().toString();
                        mIDeviceControllerPresenter.setAction(action);
                    }
                } else {
                    // Gaining focus switches to the highlight colour, sets mNameFocus and installs
                    // a plain key listener with no auto-capitalisation; ellipsizing is removed so
                    // the whole name is visible.
                    mName.setTextColor(ContextCompat.getColor(mActivity, R.color.colorTextAzure));
                    mNameFocus = true;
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
                // When the user clears the text, the original device name shows as a hint; any
                // typed text removes the hint.
                if(TextUtils.isEmpty(mName.getText().toString())){
                    mName.setHint(mDeviceName);
                } else {
                    mName.setHint("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mModel = (TextView)view.findViewById(R.id.modelTextView);

        mDimSeekBar = (DimSeekBar) view.findViewById(R.id.dimSeekBar);
        // Slider events go to CircleSeekBarListener, which maps them to Dim, StartDim, StopDim and
        // SaveState actions.
        mDimSeekBar.setOnSeekBarChangeListener(new CircleSeekBarListener());

        mEdit = (ImageButton) view.findViewById(R.id.editImageButton);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mName == null){
                    return;
                }
                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager == null) {
                    return;
                }
                // The cursor goes to the end of the existing name before focus is requested; the
                // focus request runs the focus listener, which makes the field editable.
                mName.setSelection(mName.getText().length());
                mName.requestFocus();
                inputManager.showSoftInput(mName, InputMethodManager.SHOW_IMPLICIT);
                mEdit.setVisibility(View.GONE);
            }
        });
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        mVisibility = true;
        if(mIDeviceControllerPresenter != null){
            mIDeviceControllerPresenter.onResume();
        }
    }
    @Override
    public void onPause() {
        // Order matters: the name is saved first, then SaveState, then presenter.onPause. If the
        // field is focused, clearFocus also runs the focus listener, so SetName is sent a second
        // time.
        if(mIDeviceControllerPresenter != null){
            if(mName != null && mName.getText() != null) {
                Action action = new Action();
                action.actionType = Action.ActionType.SetName;
                action.name = mName.getText().toString();
                mIDeviceControllerPresenter.setAction(action);
                if(mName.hasFocus()){
                    mName.clearFocus();
                }
            }else{
                Log.e(TAG, "onPause(), prepare to set new name but the new name is invalid");
            }


            Action action = new Action();
            action.actionType = Action.ActionType.SaveState;
            mIDeviceControllerPresenter.setAction(action);

            mIDeviceControllerPresenter.onPause();
        }
        mVisibility = false;
        super.onPause();
    }
    @Override
    public void onDestroy() {
        if(mIDeviceControllerPresenter != null){
            mIDeviceControllerPresenter.onDestroy();
        }
        super.onDestroy();
    }
    @Override
    public boolean getVisibility(){
        return mVisibility;
    }
    @Override
    public void setIDeviceControllerViewUser(IDeviceControllerViewUser iDeviceControllerViewUser) {
        this.mIDeviceControllerViewUser = iDeviceControllerViewUser;
    }
    @Override
    public void updateStatus(){
        if(mIDeviceControllerPresenter == null){
            return;
        }
        // The DeviceControllerData is built here, on the calling thread, so the Runnable applies
        // the values read at this moment.
        final DeviceControllerData deviceControllerData = new DeviceControllerData(mIDeviceControllerPresenter.getData());
        //Update UI under main thread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(deviceControllerData);
            }
        });
    }
    private void updateStatusInner(DeviceControllerData deviceControllerData){
        // The Runnable may run after the fragment has been detached; without this check getString
        // and the views would be used with no host.
        if(mActivity == null || !isAdded()){
            return;
        }
        if(mDimSeekBar != null){
            mDimSeekBar.setStatus(deviceControllerData.mPower);
            mDimSeekBar.setIsTouchEnabled(deviceControllerData.mOnline);
            mDimSeekBar.setOnline(deviceControllerData.mOnline);
            mDimSeekBar.setProgress(deviceControllerData.mDim);
            mDimSeekBar.invalidate();
        }
        if(mName != null){
            //setText if and only if it is not focus status
            if(!mNameFocus) {
                // setText is skipped when the text already matches, which avoids firing the
                // TextWatcher and moving the cursor for no change.
                if(deviceControllerData.mName != null && mName.getText() != null
                && !deviceControllerData.mName.equals(mName.getText().toString())){
                    mName.setText(deviceControllerData.mName);
                }
            }
        }
        if(mModel != null){
            // The model is inserted into the light_model format string.
            mModel.setText(String.format(getString(R.string.light_model), deviceControllerData.mModel));
        }
    }
    private void initData(){
        mDeviceName = mActivity.getIntent().getStringExtra("device_name");
        mIDeviceControllerPresenter = new DeviceControllerPresenter(this, mActivity, mDeviceName);
        // The user is told about the presenter only if setIDeviceControllerViewUser was called
        // before onCreate; a user set later gets no callback.
        if(mIDeviceControllerViewUser != null){
            mIDeviceControllerViewUser.onIDeviceControllerPresenterCreated(mIDeviceControllerPresenter);
        }
    }
    public class CircleSeekBarListener implements DimSeekBar.OnCircularSeekBarChangeListener {
        @Override
        public void onProgressChanged(DimSeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
                // The dim level sent from a user drag never drops below 10; for example progress 3
                // is sent as 10, while 45 is sent unchanged.
                if(progress < 10){
                    progress = 10;
                }
                if(mIDeviceControllerPresenter != null){
                    Action action = new Action();
                    action.actionType = Action.ActionType.Dim;
                    action.dim = progress;
                    mIDeviceControllerPresenter.setAction(action);
                }
            }
        }
        @Override
        public void onStartTrackingTouch(DimSeekBar seekBar) {
            if(mIDeviceControllerPresenter != null){
                Action action = new Action();
                action.actionType = Action.ActionType.StartDim;
                mIDeviceControllerPresenter.setAction(action);
            }
        }
        @Override
        public void onStopTrackingTouch(DimSeekBar seekBar) {
            if(mIDeviceControllerPresenter != null){
                // StopDim is sent before SaveState; the same Action object is retyped for the
                // second call.
                Action action = new Action();
                action.actionType = Action.ActionType.StopDim;
                mIDeviceControllerPresenter.setAction(action);

                action.actionType = Action.ActionType.SaveState;
                mIDeviceControllerPresenter.setAction(action);
            }
        }
        @Override
        public void onInitialized() {
            // When the bar reports it is initialized, the current presenter state is pulled and
            // drawn.
            updateStatus();
        }
    }
}
