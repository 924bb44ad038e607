/*
 * A form screen that turns the entered address, port, username and password into a CreateAccount
 * action for a LogInPresenter, then waits behind a 20-second progress dialog. The presenter
 * answers through the ILogInView callbacks: goNext closes the screen, while logInFailed removes
 * the progress and shows a failure dialog. Each lifecycle step is forwarded to the presenter,
 * which is created before the views are wired.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.LogInPresenter;
import com.alvavia.unifi.presenter.interfaces.ILogInPresenter;
import com.alvavia.unifi.view.interfaces.ILogInView;
import com.alvavia.unifi.view.utility.DialogBuilder;

/**
 * The registration form of a controller account: the controller's address and port, and the account's username and
 * password. The controller logs in with the new account once it is registered.
 */
public class AccountInfoActivity extends BaseActivity implements ILogInView {
    private static final String TAG = "AccountInfoActivity";
    /**
     * Milliseconds the progress dialog stays up if the presenter never answers.
     */
    private static final int TIMER = 20000;

    private ILogInPresenter mILogInPresenter;
    private EditText mIp;
    private EditText mPort;
    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        // initData must come first so the presenter exists before the button can be tapped.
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
        // The progress dialog is taken down before the presenter pauses, so it is not still
        // showing when the screen comes back.
        unloadProgress();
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

    @Override
    public void updateStatus() {
    }

    @Override
    public void goNext() {
        // On success the screen ends, returning to the one that opened it.
        finish();
    }

    @Override
    public void logInFailed() {
        // The presenter may call back from another thread, so the dialog work is moved to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unloadProgress();
                DialogBuilder.newInstance(getFragmentManager(),
                        new DialogBuilder.DialogParameter(DialogBuilder.DialogType.LogInFailed));
            }
        });
    }

    private void initData() {
        mILogInPresenter = new LogInPresenter(this, getApplicationContext());
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.account_info_title);

        mIp = (EditText) findViewById(R.id.ipEditText);
        mPort = (EditText) findViewById(R.id.portEditText);
        mUsername = (EditText) findViewById(R.id.usernameTextView);
        mPassword = (EditText) findViewById(R.id.passwordTextView);

        Button createAccountButton = (Button) findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address and port are trimmed, but the username and password are taken
                // exactly as typed, spaces included.
                String ip = mIp.getText().toString().trim();
                String port = mPort.getText().toString().trim();
                String username = mUsername.getText().toString();
                String password = mPassword.getText().toString();
                // An empty address, username or password makes the tap do nothing, with no
                // message; the port alone may be empty.
                if (mILogInPresenter == null || ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
                    return;
                }
                ILogInPresenter.Action action = new ILogInPresenter.Action();
                action.actionType = ILogInPresenter.Action.ActionType.CreateAccount;
                action.ip = ip;
                // An empty port becomes null rather than an empty string, while a value such as
                // 8443 is passed on as the string "8443".
                action.port = port.isEmpty() ? null : port;
                action.username = username;
                action.password = password;
                mILogInPresenter.setAction(action);
                // The progress stays up for at most TIMER milliseconds; logInFailed or onPause
                // takes it down sooner.
                loadProgress(TIMER);
            }
        });
    }
}
