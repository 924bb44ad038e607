/*
 * Full-screen prompt whose settings button opens the system Settings screen and then closes this
 * activity. A NetworkEnabledPresenter is created in onCreate and receives the resume, pause and
 * destroy callbacks.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.NetworkEnabledPresenter;
import com.alvavia.unifi.presenter.interfaces.INetworkEnabledPresenter;
import com.alvavia.unifi.view.interfaces.INetworkEnabledView;

public class NetworkEnabledActivity extends BaseActivity implements INetworkEnabledView {

    private INetworkEnabledPresenter mINetworkEnabledPresenter;

    //#region override Activity function.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why the window setup
        // runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_network_enabled);

        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mINetworkEnabledPresenter != null) {
            mINetworkEnabledPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The presenter is paused before super.onPause and destroyed before super.onDestroy,
        // whereas in onResume it resumes after super.
        if (mINetworkEnabledPresenter != null) {
            mINetworkEnabledPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mINetworkEnabledPresenter != null) {
            mINetworkEnabledPresenter.onDestroy();
        }
        super.onDestroy();
    }
    //#endregion

    //#region init
    private void initData() {
        mINetworkEnabledPresenter = new NetworkEnabledPresenter(this, getApplicationContext());
    }

    private void initView() {
        Button typeSSIDButton = (Button) findViewById(R.id.wifiSettingButton);
        typeSSIDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SETTINGS opens the general system settings screen. finish removes this
                // prompt, so going back from Settings lands on the screen beneath it.
                NetworkEnabledActivity.this.startActivity(new Intent(Settings.ACTION_SETTINGS));
                finish();
            }
        });
    }
    //#endregion
}
