/*
 * Completes a network configuration for a Bluetooth device. It shows the device name from the
 * intent, offers apply and save check boxes, and passes both choices to an
 * INetworkConfigurationPresenter when Finish is pressed. The presenter is built from the WifiInfo
 * and device-name extras, and lifecycle calls are forwarded to it only when it exists.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.NetworkConfigurationPresenter;
import com.alvavia.unifi.presenter.interfaces.INetworkConfigurationPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.INetworkConfigurationView;

public class NetworkConfigurationActivity extends BaseActivity implements INetworkConfigurationView {

    private static final String TAG = "NetworkConfigurationActivity";

    private WifiInfo mWifiInfo;
    private String mBluetoothDeviceName;
    private INetworkConfigurationPresenter mINetworkConfigurationPresenter;

    //#region override Activity function.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_configuration);

        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mINetworkConfigurationPresenter != null) {
            mINetworkConfigurationPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mINetworkConfigurationPresenter != null) {
            mINetworkConfigurationPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mINetworkConfigurationPresenter != null) {
            mINetworkConfigurationPresenter.onDestroy();
        }
        super.onDestroy();
    }
    //#endregion

    //#region initData() and initView()
    private void initData() {
        // Both extras are required. A missing WifiInfo, or a null or empty device name, logs an
        // error and closes the screen without creating a presenter, which is why every later
        // presenter use is null-checked. finish() only schedules the close, so onCreate still goes
        // on to initView.
        mWifiInfo = (WifiInfo) getIntent().getSerializableExtra("data_from_network_selector_activity_to_password_editor_activity");
        mBluetoothDeviceName = getIntent().getStringExtra("data_from_devices_activity_to_network_selector_activity");
        if (mWifiInfo == null || mBluetoothDeviceName == null || mBluetoothDeviceName.isEmpty()) {
            Log.e(TAG, "initData(), intent parameters are invalid");
            finish();
            return;
        }

        mINetworkConfigurationPresenter = new NetworkConfigurationPresenter(this, getApplicationContext(), mWifiInfo, mBluetoothDeviceName);
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.network_configuration_title);

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(mBluetoothDeviceName);

        CheckBox applyCheckBox = (CheckBox) findViewById(R.id.applyCheckBox);
        // Apply starts unchecked and save starts checked. The Finish handler reads both boxes'
        // state at the moment of the click.
        applyCheckBox.setChecked(false);
        CheckBox saveCheckBox = (CheckBox) findViewById(R.id.saveCheckBox);
        saveCheckBox.setChecked(true);

        Button finishButton = (Button) findViewById(R.id.finishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mINetworkConfigurationPresenter != null) {
                    // Passes the apply and save choices in that order, then closes the screen. If
                    // initData never created the presenter, the click does nothing and the screen
                    // stays open.
                    mINetworkConfigurationPresenter.completeConfiguration(((CheckBox) findViewById(R.id.applyCheckBox)).isChecked(), ((CheckBox) findViewById(R.id.saveCheckBox)).isChecked());
                    finish();
                }
            }
        });
    }
    //#endregion
}
