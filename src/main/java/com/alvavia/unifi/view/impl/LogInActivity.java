/*
 * Runs the full-screen log-in screen: it reads the server ip and port from the launching intent,
 * sends user input to an ILogInPresenter as Action objects, and writes presenter data back into
 * the views. A log-in click posts a LogIn action, shows a progress dialog and arms a 20-second
 * TimerRunnable on a shared main-thread Handler. cancelProgress removes both the dialog and the
 * timer, and it runs on failure, on timeout and whenever the screen pauses. The log-in button is
 * enabled only while both the username and password fields hold text, and this is rechecked on
 * every edit.
 */
package com.alvavia.unifi.view.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.LogInPresenter;
import com.alvavia.unifi.presenter.interfaces.ILogInPresenter;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.ILogInView;
import com.alvavia.unifi.view.utility.DialogBuilder;

public class LogInActivity extends BaseActivity implements ILogInView, TimerRunnable.ITimerRegistration {

    /**
     * Delay in milliseconds, as postDelayed reads it, before the posted TimerRunnable runs: 20000
     * ms is 20 seconds.
     */
    private static final int TIMER = 20000;
    /**
     * Static, so every instance shares one main-thread Handler; cancelProgress has to remove this
     * activity's runnable from it explicitly.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private Button mLogIn;
    private EditText mUsernameTextView;
    private EditText mPasswordTextView;

    /**
     * False means the password field masks its text; the lock button flips it.
     */
    private boolean mShowPassword = false;

    private ILogInPresenter mILogInPresenter;
    /**
     * Server address taken from the intent's "ip" and "port" extras and passed unchanged into each
     * LogIn action.
     */
    private String mIp, mPort;

    /**
     * Pending timeout posted on mHandler; it is non-null only between createProgress and
     * cancelProgress.
     */
    private TimerRunnable mTimerRunnable;

    //#region override Activity function.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView or Android throws. initData
        // runs before initView so the presenter already exists when the click handlers are wired.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_log_in);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mILogInPresenter != null) {
            mILogInPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Dismisses any progress dialog and cancels the pending timeout before pausing, so neither
        // runs against a screen that is no longer in front.
        cancelProgress();
        if (mILogInPresenter != null) {
            mILogInPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mILogInPresenter != null) {
            mILogInPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }
    //#endregion

    //#region ILogInView
    @Override
    public void goNext() {
        // Closing this activity returns to the screen beneath it on the back stack.
        finish();
    }

    /**
     * Holds whichever dialog is currently shown, either progress or log-in failure, so that
     * cancelProgress can dismiss it.
     */
    private DialogBuilder mDialogBuilder;
    private DialogBuilder.DialogType mDialogType;

    @Override
    public void logInFailed() {
        // The progress dialog and timer are cleared first, and then the failure dialog takes their
        // place in mDialogBuilder.
        cancelProgress();
        mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(),
                new DialogBuilder.DialogParameter(DialogBuilder.DialogType.LogInFailed));
    }

    @Override
    public void onTimeUp() {
        // A timeout is handled exactly like a failed log-in.
        logInFailed();
    }

    @Override
    public void updateStatus() {
        if (mILogInPresenter != null) {
            // Builds a LogInData from the presenter's data on the calling thread, then applies it
            // on the UI thread, since views may only be changed there.
            final ILogInPresenter.LogInData logInData = new ILogInPresenter.LogInData(mILogInPresenter.getData());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusInner(logInData);
                }
            });
        }
    }

    private void updateStatusInner(ILogInPresenter.LogInData data) {
        // The null checks cover an update that arrives before initView has found the fields. Each
        // setText fires that field's TextWatcher, so the button state follows the new values.
        if (mUsernameTextView != null) {
            mUsernameTextView.setText(data.mUsername);
        }
        if (mPasswordTextView != null) {
            mPasswordTextView.setText(data.mPassword);
        }
    }
    //#endregion

    //#region Init Data and View.
    protected void initData() {
        mIp = getIntent().getStringExtra("ip");
        mPort = getIntent().getStringExtra("port");

        mILogInPresenter = new LogInPresenter(this, getApplicationContext());
    }

    protected void initView() {
        mUsernameTextView = (EditText) findViewById(R.id.usernameTextView);
        // Delayed 100 ms so that a view holds focus before the keyboard is requested;
        // showSoftKeyboard does nothing while getCurrentFocus is null.
        mUsernameTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard();
            }
        }, 100);
        mUsernameTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the log-in button on every change in either field.
                checkLogInStatus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPasswordTextView = (EditText) findViewById(R.id.passwordTextView);
        mPasswordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkLogInStatus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mLogIn = (Button) findViewById(R.id.logInButton);
        mLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the typed credentials together with the intent's ip and port, then shows
                // the progress dialog and starts the timeout that cancelProgress clears.
                if (mILogInPresenter != null) {
                    ILogInPresenter.Action action = new ILogInPresenter.Action();
                    action.actionType = ILogInPresenter.Action.ActionType.LogIn;
                    action.ip = mIp;
                    action.port = mPort;
                    action.username = mUsernameTextView.getText().toString();
                    action.password = mPasswordTextView.getText().toString();
                    mILogInPresenter.setAction(action);
                    createProgress();
                }
            }
        });

        ImageButton showPasswordButton = (ImageButton) findViewById(R.id.lockImageButton);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setInputType can reset the cursor, so its position is saved first and restored
                // afterwards. getSelectionEnd returns -1 when there is no selection, hence the
                // check. For example, with the cursor after the 5th character, position is 5 and
                // the cursor returns there after the toggle.
                int position = mPasswordTextView.getSelectionEnd();
                mShowPassword = !mShowPassword;
                mPasswordTextView.setInputType((mShowPassword ?
                                (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) :
                                (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
                );
                if (position >= 0) {
                    mPasswordTextView.setSelection(position);
                }
            }
        });

        Button resetButton = (Button) findViewById(R.id.resetButton);
        resetButton.setPaintFlags(resetButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset has no action.
            }
        });

        Button createAccountButton = (Button) findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the presenter about the switch, then opens AccountInfoActivity through
                // goNextActivity with an empty intent. The navigation happens even when the
                // presenter is null.
                if (mILogInPresenter != null) {
                    ILogInPresenter.Action action = new ILogInPresenter.Action();
                    action.actionType = ILogInPresenter.Action.ActionType.CreateAccount;
                    mILogInPresenter.setAction(action);
                }
                Intent intent = new Intent();
                LogInActivity.this.goNextActivity(intent, AccountInfoActivity.class);
            }
        });

        // Sets the starting button state: with both fields empty, the button starts disabled and
        // dimmed.
        checkLogInStatus();
    }
    //#endregion

    //#region Self function.
    private void showSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    private void checkLogInStatus() {
        // mLogIn is assigned only after both watchers are attached in initView, so a call made
        // before then has no button to update.
        if (mLogIn == null) {
            return;
        }
        // The button is enabled only when both fields hold at least one character. For example,
        // username "a" with an empty password keeps it disabled and drawn in the dimmed colour.
        if (mUsernameTextView != null && !mUsernameTextView.getText().toString().isEmpty()
                && mPasswordTextView != null && !mPasswordTextView.getText().toString().isEmpty()) {
            mLogIn.setEnabled(true);
            mLogIn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextAzure));
        } else {
            mLogIn.setEnabled(false);
            mLogIn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAzure50Transparent));
        }
    }

    private void createProgress() {
        // Shows the progress dialog and posts a new TimerRunnable registered to this activity. It
        // runs after TIMER ms unless cancelProgress removes it first.
        mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(),
                new DialogBuilder.DialogParameter(DialogBuilder.DialogType.Progress));
        mDialogType = DialogBuilder.DialogType.Progress;
        mTimerRunnable = new TimerRunnable(this);
        mHandler.postDelayed(mTimerRunnable, TIMER);
    }

    private void cancelProgress() {
        // Both members are set to null after use, so a call with nothing pending, as onPause may
        // make, does nothing.
        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
            mDialogBuilder = null;
        }
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }
    //#endregion
}
