/*
 * Asks for a controller's address and port and picks the next screen. The lifecycle calls go to a
 * ControllerInfoPresenter created in onCreate. When Next is tapped, the screen trims both fields,
 * ignores an empty address and asks the presenter whether that controller is already logged in. If
 * it is, the screen just closes. Otherwise it starts LogInActivity with the address and port as
 * extras, then closes.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.ControllerInfoPresenter;
import com.alvavia.unifi.presenter.interfaces.IControllerInfoPresenter;
import com.alvavia.unifi.view.interfaces.IControllerInfoView;

public class ControllerInfoActivity extends BaseActivity implements IControllerInfoView {
    private static final String TAG = "ControllerInfoActivity";

    private IControllerInfoPresenter mIControllerInfoPresenter;
    private EditText mIp;
    private EditText mPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_info);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIControllerInfoPresenter != null) {
            mIControllerInfoPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIControllerInfoPresenter != null) {
            mIControllerInfoPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIControllerInfoPresenter != null) {
            mIControllerInfoPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    private void initData() {
        mIControllerInfoPresenter = new ControllerInfoPresenter(this, getApplicationContext());
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.controller_info_title);

        mIp = (EditText) findViewById(R.id.ipEditText);
        mPort = (EditText) findViewById(R.id.portEditText);

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed first, so a field of only spaces counts as empty: an
                // empty address ends the click, and an empty port becomes null.
                String ip = mIp.getText().toString().trim();
                String port = mPort.getText().toString().trim();
                if (ip.isEmpty()) {
                    return;
                }
                // An empty port leaves LogInPresenter to take the controller's default port.
                if (port.isEmpty()) {
                    port = null;
                }
                // A controller that is already logged in closes this screen at once, and no log-in
                // screen is started.
                if (mIControllerInfoPresenter != null && mIControllerInfoPresenter.isControllerLogIn(ip, port)) {
                    finish();
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The next screen reads the extras under the keys "ip" and "port"; the port can be
                // null here.
                bundle.putString("ip", ip);
                bundle.putString("port", port);
                intent.putExtras(bundle);
                goNextActivity(intent, LogInActivity.class);
                // Closing after the hand-off keeps Back from returning to this screen.
                finish();
            }
        });
    }
}
