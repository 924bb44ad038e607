/*
 * Drives the screen shown while a cloud key is connected to and then configured, turning presenter
 * callbacks into UI state. initData reads the mode, the cloud key info and the MAC list from
 * intent extras and hands them to CloudKeyProcessorPresenter, which then holds the current mode;
 * each render in setProcessorMode reads it back through getData(). Presenter callbacks, the retry
 * button and the dialog buttons each send one or more Action objects through setAction and then
 * redraw. The circular progress bar reports the end of its animation through onAnimationFinished,
 * which moves on after a success: to CloudKeySetupActivity after connecting, or to a one-second
 * timer that closes the screen after configuring.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.CloudKeyProcessorPresenter;
import com.alvavia.unifi.presenter.interfaces.ICloudKeyProcessorPresenter;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.ICloudKeyProcessorView;
import com.alvavia.unifi.view.utility.CircularProgressBar;
import com.alvavia.unifi.view.utility.CloudKeyInfo;
import com.alvavia.unifi.view.utility.DialogBuilder;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;

import java.util.ArrayList;

/**
 * Acts as the presenter's view, as the progress bar's listener for the end of an animation, and as
 * the target of the TimerRunnable that closes the screen after a finished configuration.
 */
public class CloudKeyProcessorActivity extends BaseActivity implements ICloudKeyProcessorView, CircularProgressBar.ICircularProgressBarUser, TimerRunnable.ITimerRegistration {
    /**
     * Static and bound to the main looper, so it is shared by every instance of this activity;
     * onDestroy removes this instance's pending timer from it.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in initData and holding the current processor mode; every mode read below goes
     * through getData(), while mProcessorMode only seeds the presenter.
     */
    private ICloudKeyProcessorPresenter mICloudKeyProcessorPresenter;
    private ICloudKeyProcessorView.ProcessorMode mProcessorMode;
    private TextView mTitle;
    private TextView mContent;
    private RelativeLayout mMessage;
    private TextView mConnectionStatus;
    private CircularProgressBar mProgressBar;
    private ImageView mItemImageView;
    private TextView mName;
    /**
     * Read from the cloud_key_info extra; setProcessorMode calls getName() on it in each mode that
     * shows the name, so the extra has to be present.
     */
    private CloudKeyInfo mCloudKeyInfo;
    /**
     * Set only while the one-second finish timer is pending; cleared by onTimeUp and by onDestroy.
     */
    private TimerRunnable mTimerRunnable;
    private DialogBuilder.DialogType mDialogType;
    /**
     * The login or token dialog built most recently, kept so onPause can dismiss it.
     */
    private DialogFragmentBuilder mDialogFragmentBuilder;
    /**
     * Records which fragment dialog was built last; the username/password callbacks act only while
     * it is UsernamePasswordInput, so building the token dialog afterwards makes those buttons do
     * nothing.
     */
    private DialogFragmentBuilder.DialogType mFragmentDialogType;

    /** called when the activity is first created */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_cloud_key_processor);

        // init
        initData();
        // initData has to run first: initView ends with setProcessorMode, which reads the mode
        // from the presenter that initData creates.
        initView();
    }

    /** called when the activity will start interacting with the user */
    @Override
    public void onResume() {
        super.onResume();

        // on resume
        if(mICloudKeyProcessorPresenter != null){
            mICloudKeyProcessorPresenter.onResume();
        }
        // onAnimationFinished returns early while getVisibility() is false, so a success reached
        // while the screen was not visible is acted on by this call once it comes back; in any
        // mode other than ConnectionSuccess and ConfiguringSuccess the call does nothing.
        onAnimationFinished();
    }

    /** Called when the activity is going into the background. Parts of the UI may be visible but it is not responding to user input */
    @Override
    protected void onPause() {
        // dismiss dialog
        if(mDialogFragmentBuilder != null) {
            // Any open login or token dialog is closed whenever the activity leaves the
            // foreground.
            mDialogFragmentBuilder.dismissDialog();
        }

        // on pause
        if(mICloudKeyProcessorPresenter != null) {
            mICloudKeyProcessorPresenter.onPause();
        }
        super.onPause();
    }

    /** The final call you receive before your activity is destroyed */
    @Override
    protected void onDestroy() {
        // stop progress bar
        if(mProgressBar != null){
            // Stops the progress bar, which the Connecting and Configuring modes registered this
            // activity with as its listener.
            mProgressBar.stop();
        }

        // remove runnable
        if(mTimerRunnable != null){
            // The handler is static and outlives the activity, so the pending TimerRunnable built
            // with this activity is removed here rather than left to run later.
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        // destroy
        if(mICloudKeyProcessorPresenter != null) {
            mICloudKeyProcessorPresenter.onDestroy();
        }
        super.onDestroy();
    }

    /** ICloudKeyProcessorView
     @description
     - implementation of ICloudKeyProcessorView
     */
    @Override
    public void updateStatus() {
        // runOnUiThread runs the work at once when already on the UI thread and posts it
        // otherwise; each of the presenter callbacks below goes through it before touching views
        // or the presenter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner();
            }
        });
    }

    /** ICloudKeyProcessorView
     @description
     - [callback, when CPresenter receives logIn fail]
     - implementation of ICloudKeyProcessorView
     */
    @Override
    public void onCloudKeyLoginFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows a username/password dialog whose positive button resubmits credentials and
                // retries, and whose negative button closes the screen.
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.UsernamePasswordInputParameter(DialogFragmentBuilder.DialogType.UsernamePasswordInput,
                        getString(R.string.cloud_key_processor_dialog_username_password_input_title), getString(R.string.cloud_key_processor_retry)), new DialogFragmentBuilder.IUsernamePasswordInputDialogBuilderUser() {
                    @Override
                    public void onNegativeClicked() {
                        // Acts only while this dialog is still the last one built; if a token
                        // dialog was built since, the press does nothing.
                        switch (mFragmentDialogType){
                            case UsernamePasswordInput:
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                    @Override
                    public void onPositiveClicked() {

                    }
                    @Override
                    public void onPositiveClicked(String pUsername, String pPassword) {
                        switch (mFragmentDialogType){
                            case UsernamePasswordInput:{
                                if(mICloudKeyProcessorPresenter != null ){
                                    // Sends three actions in a fixed order: the mode goes back to
                                    // its running state, then the new credentials, then Retry;
                                    // setProcessorMode afterwards redraws from the mode just set.
                                    ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                                    _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetProcessorMode;
                                    // A failed connection is retried as Connecting and a failed
                                    // configuration as Configuring, so for example ConnectionFail
                                    // becomes Connecting and the redraw restarts the progress bar;
                                    // in any other mode no mode is assigned here before the action
                                    // is sent.
                                    switch (mICloudKeyProcessorPresenter.getData().mProcessorMode){
                                        case ConnectionFail: {
                                            _action.mProcessorMode = ICloudKeyProcessorView.ProcessorMode.Connecting;
                                            break;
                                        }
                                        case ConfigurationFail: {
                                            _action.mProcessorMode = ICloudKeyProcessorView.ProcessorMode.Configuring;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    mICloudKeyProcessorPresenter.setAction(_action);

                                    ICloudKeyProcessorPresenter.Action _loginAction = new ICloudKeyProcessorPresenter.Action();
                                    _loginAction.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetLoginInfo;
                                    _loginAction.mUsername = pUsername;
                                    _loginAction.mPassword = pPassword;
                                    mICloudKeyProcessorPresenter.setAction(_loginAction);

                                    ICloudKeyProcessorPresenter.Action _retryAction = new ICloudKeyProcessorPresenter.Action();
                                    _retryAction.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.Retry;
                                    mICloudKeyProcessorPresenter.setAction(_retryAction);

                                    setProcessorMode();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                // Set after the dialog is built but inside the same UI-thread run, so it is in
                // place before any click on the dialog can be handled.
                mFragmentDialogType = DialogFragmentBuilder.DialogType.UsernamePasswordInput;
            }
        });
    }

    /** ICloudKeyProcessorView
     @description
         - [callback, when CPresenter receives the connection result]
     - implementation of ICloudKeyProcessorView
     */
    @Override
    public void onCloudKeyConnected(boolean pSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Success moves to ConnectionSuccess, whose redraw calls finish() on the progress
                // bar; the move to CloudKeySetupActivity happens in onAnimationFinished, not here.
                // Failure moves to ConnectionFail, which cancels the bar and shows the message
                // layout.
                if(pSuccess) {
                    if(mICloudKeyProcessorPresenter != null) {
                        ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                        _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetProcessorMode;
                        _action.mProcessorMode = ProcessorMode.ConnectionSuccess;
                        mICloudKeyProcessorPresenter.setAction(_action);

                        setProcessorMode();
                    }
                }else{
                    if(mICloudKeyProcessorPresenter != null ){
                        ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                        _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetProcessorMode;
                        _action.mProcessorMode = ProcessorMode.ConnectionFail;
                        mICloudKeyProcessorPresenter.setAction(_action);
                        setProcessorMode();
                    }
                }
            }
        });
    }

    /** ICloudKeyProcessorView
     @description
     - [callback, when CPresenter receives the setup result]
     - implementation of ICloudKeyProcessorView
     */
    @Override
    public void onCloudKeySetup(boolean pSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Success is recorded as ConfiguringSuccess, which onAnimationFinished later turns
                // into ConfigurationSuccess; failure becomes ConfigurationFail, which with
                // ConnectionFail is one of the two modes where Back works and the retry button
                // maps to a running mode.
                if(pSuccess) {
                    if(mICloudKeyProcessorPresenter != null) {
                        ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                        _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetProcessorMode;
                        _action.mProcessorMode = ProcessorMode.ConfiguringSuccess;
                        mICloudKeyProcessorPresenter.setAction(_action);

                        setProcessorMode();
                    }
                }else{
                    if(mICloudKeyProcessorPresenter != null ){
                        ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                        _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetProcessorMode;
                        _action.mProcessorMode = ProcessorMode.ConfigurationFail;
                        mICloudKeyProcessorPresenter.setAction(_action);
                        setProcessorMode();
                    }
                }
            }
        });
    }

    /**
     * Sets the ConfigurationTokenRequired mode; the redraw builds the SSO token input dialog, and
     * the token comes back through a SetTwoFAToken action.
     */
    @Override
    public void onCloudKeySetupTwoFARequired() {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if (mICloudKeyProcessorPresenter != null) {
                                  ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                                  _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetProcessorMode;
                                  _action.mProcessorMode = ProcessorMode.ConfigurationTokenRequired;
                                  mICloudKeyProcessorPresenter.setAction(_action);

                                  setProcessorMode();
                              }
                          }
                      }
        );
    }

    /** init view
     @description
     - init view of activity
     */
    protected void initView() {
        // init view objects
        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);
        mMessage = (RelativeLayout) findViewById(R.id.messageLinearLayout);
        mConnectionStatus = (TextView) findViewById(R.id.connectionStatusTextView);

        // The retry button takes the same steps as the login dialog's positive button except that
        // no credentials are sent: restore the running mode, send Retry, redraw.
        Button _retryButton = (Button) findViewById(R.id.retryButton);
        _retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mICloudKeyProcessorPresenter != null ){
                    ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                    _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetProcessorMode;

                    // Same mapping as after a failed login, ConnectionFail to Connecting and
                    // ConfigurationFail to Configuring; other modes leave the action's mode
                    // unassigned.
                    switch (mICloudKeyProcessorPresenter.getData().mProcessorMode){
                        case ConnectionFail: {
                            _action.mProcessorMode = ICloudKeyProcessorView.ProcessorMode.Connecting;
                            break;
                        }
                        case ConfigurationFail: {
                            _action.mProcessorMode = ICloudKeyProcessorView.ProcessorMode.Configuring;
                            break;
                        }
                        default:
                            break;
                    }
                    mICloudKeyProcessorPresenter.setAction(_action);

                    ICloudKeyProcessorPresenter.Action _retryAction = new ICloudKeyProcessorPresenter.Action();
                    _retryAction.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.Retry;
                    mICloudKeyProcessorPresenter.setAction(_retryAction);

                    setProcessorMode();
                }
            }
        });

        mProgressBar = (CircularProgressBar) findViewById(R.id.progressBar);
        mItemImageView = (ImageView) findViewById(R.id.itemImageView);
        mName = (TextView) findViewById(R.id.nameTextView);
        // set processor mode
        setProcessorMode();
    }

    /** init data
     @description
     - initial data
     */
    private void initData(){
        // get cloudKeyInfo and processor mode
        mCloudKeyInfo = (CloudKeyInfo) getIntent().getSerializableExtra("cloud_key_info");
        // The int extra is used directly as an index into values(), so it must lie within the
        // enum's range; when the extra is absent, Connecting.value() is used as that index.
        mProcessorMode = ICloudKeyProcessorView.ProcessorMode.values()[getIntent().getIntExtra("processor_mode", ICloudKeyProcessorView.ProcessorMode.Connecting.value())];
        // The MAC list is passed only to the presenter; getStringArrayListExtra yields null when
        // the extra is absent.
        ArrayList<String> _macList = getIntent().getStringArrayListExtra("mac_list");

        // init presenter
        mICloudKeyProcessorPresenter = new CloudKeyProcessorPresenter(CloudKeyProcessorActivity.this, getApplicationContext(), mCloudKeyInfo, mProcessorMode, _macList);
    }

    /** getVisibility
     @description
     - get activity visibility
     */
    @Override
    public boolean getVisibility() {
        // Exposes BaseActivity's visibility through the view interface; onAnimationFinished uses
        // it to skip transitions while the screen is not visible.
        return super.getVisibility();
    }

    /** When the Back button is pressed, proceed with the following steps */
    @Override
    public void onBackPressed() {
        // call base's on back pressed only when connection or configuration failed
        switch (mICloudKeyProcessorPresenter.getData().mProcessorMode){
            // Back is honoured only in the two failure modes; in every other mode, including
            // connecting, configuring and the success modes, the press is ignored.
            case ConnectionFail:
            case ConfigurationFail:
                super.onBackPressed();
                break;
            default:
                break;
        }
    }

    /** Disconnect and shut down the current Activity */
    @Override
    public void destroy() {
        // Disconnect is sent only when a presenter exists; finish() runs either way.
        if(mICloudKeyProcessorPresenter != null){
            ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
            _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.Disconnect;
            mICloudKeyProcessorPresenter.setAction(_action);
        }
        finish();
    }

    /** ICircularProgressBarUser
     @description
     - implementation of ICircularProgressBarUser
         + onAnimationFinished
     */
    @Override
    public void onAnimationFinished() {
        // break if the visibility is not true
        if(getVisibility() == false){
            // Called both by the progress bar and from onResume; while not visible it returns at
            // once, leaving the transition to the onResume call.
            return;
        }

        // switch processor mode
        switch (mICloudKeyProcessorPresenter.getData().mProcessorMode){
            // After a successful connection the cloud key info is forwarded as the cloud_key_info
            // extra to CloudKeySetupActivity through BaseActivity's goNextActivity, and this
            // screen finishes.
            case ConnectionSuccess:{
                if(mICloudKeyProcessorPresenter != null){
                    Intent _intent = new Intent();
                    Bundle _bundle = new Bundle();
                    _bundle.putSerializable("cloud_key_info", mCloudKeyInfo);
                    _intent.putExtras(_bundle);

                    goNextActivity(_intent, CloudKeySetupActivity.class);
                    finish();
                }
                break;
            }
            case ConfiguringSuccess: {
                if(mICloudKeyProcessorPresenter != null){
                    // Three steps in order: flag the setup process to the presenter, post the
                    // finish timer for 1 * 1000 = 1000 ms, then switch to ConfigurationSuccess so
                    // the completed screen shows during that second. Leaving ConfiguringSuccess
                    // also means a later call, for example from onResume, falls to the default
                    // case and posts no second timer.
                    ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                    _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetSetupProcess;
                    _action.mSetupProcess = true;
                    mICloudKeyProcessorPresenter.setAction(_action);
                }

                mTimerRunnable = new TimerRunnable(this);
                mHandler.postDelayed(mTimerRunnable, 1 * 1000);

                if(mICloudKeyProcessorPresenter != null ){
                    ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                    _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetProcessorMode;
                    _action.mProcessorMode = ProcessorMode.ConfigurationSuccess;
                    mICloudKeyProcessorPresenter.setAction(_action);
                    setProcessorMode();
                }
                break;
            }
            default:
                break;
        }
    }

    /** ITimerRegistration
     @description
     - implement of ITimerRegistration's onTimeUp
     */
    @Override
    public void onTimeUp() {
        // The field is cleared before finish(), so onDestroy finds no pending runnable to remove.
        mTimerRunnable = null;
        finish();
    }

    /** set processor mode */
    private void setProcessorMode(){
        // Redraws the screen for the presenter's current mode; each view is null-checked before
        // use, and a mode without a case leaves the views unchanged.
        switch (mICloudKeyProcessorPresenter.getData().mProcessorMode){
            // Connecting sets the title and status text, registers this activity as the bar's
            // listener and then starts the bar.
            case Connecting:{
                if(mTitle != null){
                    mTitle.setText(R.string.cloud_key_processor_connecting_to_controller);
                }
                if(mContent != null){
                    mContent.setVisibility(View.INVISIBLE);
                }
                if(mMessage != null){
                    mMessage.setVisibility(View.GONE);
                }
                if(mConnectionStatus != null){
                    mConnectionStatus.setVisibility(View.VISIBLE);
                    mConnectionStatus.setText(R.string.cloud_key_processor_connecting);
                }
                if(mProgressBar != null){
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setICircularProgressBarUser(this);
                    mProgressBar.start();
                }
                if(mItemImageView != null){
                    mItemImageView.setImageResource(R.drawable.ckg_2_dark);
                }
                if(mName != null){
                    mName.setVisibility(View.VISIBLE);
                    mName.setText(mCloudKeyInfo.getName());
                }
                break;
            }
            // Failure cancels the bar instead of finishing it and shows the message layout; the
            // title is not changed here.
            case ConnectionFail: {
                if (mContent != null) {
                    mContent.setVisibility(View.INVISIBLE);
                }
                if (mProgressBar != null) {
                    mProgressBar.cancel();
                }
                if (mMessage != null) {
                    mMessage.setVisibility(View.VISIBLE);
                }
                if (mConnectionStatus != null) {
                    mConnectionStatus.setText(R.string.cloud_key_processor_connection_error);
                }
                if (mItemImageView != null) {
                    mItemImageView.setImageResource(R.drawable.ckg_2_dark);
                }
                if (mName != null) {
                    mName.setVisibility(View.VISIBLE);
                    mName.setText(mCloudKeyInfo.getName());
                }
                break;
            }
            // The bar is finished here rather than cancelled; the next screen opens from
            // onAnimationFinished.
            case ConnectionSuccess:{
                if(mContent != null){
                    mContent.setVisibility(View.INVISIBLE);
                }
                if(mProgressBar != null){
                    mProgressBar.finish();
                }
                if(mItemImageView != null){
                    mItemImageView.setImageResource(R.drawable.ckg_2_dark);
                }
                if(mName != null){
                    mName.setVisibility(View.VISIBLE);
                    mName.setText(mCloudKeyInfo.getName());
                }
                break;
            }
            // Configuring rewrites the title and content, restarts the bar with this activity as
            // its listener, and hides the message layout that a failure showed.
            case Configuring: {
                if (mTitle != null) {
                    mTitle.setText(R.string.cloud_key_finisher_title);
                }
                if (mContent != null) {
                    mContent.setText(R.string.cloud_key_finisher_content);
                }
                if (mProgressBar != null) {
                    mProgressBar.setICircularProgressBarUser(this);
                    mProgressBar.start();
                }
                if (mItemImageView != null) {
                    mItemImageView.setImageResource(R.drawable.ckg_2_dark);
                }
                if (mName != null) {
                    mName.setVisibility(View.VISIBLE);
                    mName.setText(mCloudKeyInfo.getName());
                }
                if (mConnectionStatus != null) {
                    mConnectionStatus.setVisibility(View.VISIBLE);
                    mConnectionStatus.setText(R.string.cloud_key_finisher_configuring);
                }
                if (mMessage != null) {
                    mMessage.setVisibility(View.GONE);
                }
                break;
            }
            // ConfiguringSuccess only finishes the bar and keeps the name shown; the text for the
            // completed state is set later, in ConfigurationSuccess.
            case ConfiguringSuccess: {
                if (mProgressBar != null) {
                    mProgressBar.finish();
                }
                if (mItemImageView != null) {
                    mItemImageView.setImageResource(R.drawable.ckg_2_dark);
                }
                if (mName != null) {
                    mName.setVisibility(View.VISIBLE);
                    mName.setText(mCloudKeyInfo.getName());
                }
                break;
            }
            case ConfigurationFail:{
                if(mTitle != null){
                    mTitle.setText(R.string.cloud_key_finisher_title);
                }
                if(mContent != null){
                    mContent.setText(R.string.cloud_key_finisher_content);
                }
                if(mProgressBar != null){
                    mProgressBar.cancel();
                }
                if(mMessage != null){
                    mMessage.setVisibility(View.VISIBLE);
                }
                if(mConnectionStatus != null){
                    mConnectionStatus.setText(R.string.cloud_key_finisher_error);
                }
                if(mItemImageView != null){
                    mItemImageView.setImageResource(R.drawable.ckg_2_dark);
                }
                if(mName != null){
                    mName.setVisibility(View.VISIBLE);
                    mName.setText(mCloudKeyInfo.getName());
                }
                break;
            }
            // Final state: a check icon replaces the device image, the name is hidden, and the
            // timer posted in onAnimationFinished closes the screen.
            case ConfigurationSuccess: {
                if (mTitle != null) {
                    mTitle.setText(R.string.cloud_key_finisher_complete);
                }
                if (mContent != null) {
                    mContent.setVisibility(View.INVISIBLE);
                }
                if (mConnectionStatus != null) {
                    mConnectionStatus.setText(R.string.cloud_key_finisher_done);
                }
                if (mItemImageView != null) {
                    mItemImageView.setImageResource(R.drawable.check_icon);
                }
                if (mName != null) {
                    mName.setVisibility(View.GONE);
                }
                break;
            }
            case ConfigurationTokenRequired: {
                // Builds the SSO token dialog; its positive button sends the token as a
                // SetTwoFAToken action without redrawing, and its negative button closes the
                // screen.
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(),
                        new DialogFragmentBuilder.DialogParameter(DialogFragmentBuilder.DialogType.SSOTokenInput),
                        new DialogFragmentBuilder.ISSOTokenInputDialogBuilderUser() {
                            @Override
                            public void onPositiveClicked(String pTwoFAToken) {
                                if (mICloudKeyProcessorPresenter != null) {
                                    ICloudKeyProcessorPresenter.Action _action = new ICloudKeyProcessorPresenter.Action();
                                    _action.mActionType = ICloudKeyProcessorPresenter.Action.ActionType.SetTwoFAToken;
                                    _action.mTwoFAToken = pTwoFAToken;
                                    mICloudKeyProcessorPresenter.setAction(_action);
                                }
                            }

                            @Override
                            public void onPositiveClicked() {
                            }

                            @Override
                            public void onNegativeClicked() {
                                finish();
                            }
                        }
                );
                // Recording SSOTokenInput means any username/password dialog still open now falls
                // to the default case on either button.
                mFragmentDialogType = DialogFragmentBuilder.DialogType.SSOTokenInput;
                break;
            }
            default:
                break;
        }
    }

    /** update status */
    private void updateStatusInner(){

    }
}
