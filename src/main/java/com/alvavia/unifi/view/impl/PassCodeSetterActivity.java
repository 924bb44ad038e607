/*
 * Hosts the pass-code step for one BLE device named by an intent extra, leaving the connection
 * work to a PassCodeSetterPresenter and drawing whatever state that presenter reports. The
 * presenter calls setPassCode, updateStatus, goNext and destroy, and the first three post their
 * work to the UI thread. The Next and Retry buttons send Action objects back to the presenter.
 * Every lifecycle call and button checks the presenter for null, because initData leaves it unset
 * and finishes the activity when the device name is missing or empty.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.impl.PassCodeSetterPresenter;
import com.alvavia.unifi.presenter.interfaces.IPassCodeSetterPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IPassCodeSetterView;

/**
 * Connects to a new device over BLE and asks for its pass code: the existing one, which the device verifies, or a new
 * one. Then the device's Wi-Fi network is chosen.
 */
public class PassCodeSetterActivity extends BaseActivity implements IPassCodeSetterView {
    private static final String TAG = "PassCodeSetterActivity";

    /**
     * Stays null when the launching intent had no usable device name, so every use is guarded.
     */
    private IPassCodeSetterPresenter mIPassCodeSetterPresenter;
    /**
     * Read from the intent once; it is the title, it is given to the presenter, and goNext
     * forwards it under the same extra key.
     */
    private String mBluetoothDeviceName;

    /**
     * Looked up in initView; updateStatusInner shows or hides each of them according to the
     * ViewType the presenter reports.
     */
    private ProgressBar mProgressBar;
    private TextView mStatus;
    private EditText mPassCode;
    private Button mNext;
    private Button mRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_code_setter);
        // initData must come first because initView sets the title from the device name it reads.
        // A failed initData only requests finish(), so initView still runs and builds the views
        // around a null presenter.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIPassCodeSetterPresenter != null) {
            mIPassCodeSetterPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIPassCodeSetterPresenter != null) {
            mIPassCodeSetterPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIPassCodeSetterPresenter != null) {
            mIPassCodeSetterPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mIPassCodeSetterPresenter != null) {
            // Back leaves this step, so the presenter is asked to drop the BLE connection before
            // the default back handling closes the screen.
            mIPassCodeSetterPresenter.disconnectBleDevice();
        }
        super.onBackPressed();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void setPassCode(final String passCode) {
        // The presenter may call this off the UI thread, so the EditText is written in a posted
        // runnable. The null check covers a call that comes before initView has looked the field
        // up, since the presenter is created earlier, in initData.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPassCode != null) {
                    mPassCode.setText(passCode);
                }
            }
        });
    }

    @Override
    public void goNext() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The device name goes on under the key this activity read it from, so the next
                // screen receives it under the same name.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("data_from_devices_activity_to_network_selector_activity", mBluetoothDeviceName);
                intent.putExtras(bundle);
                goNextActivity(intent, NetworkSelectorActivity.class);
                // Finishing removes the pass-code screen from the back stack, so Back from the
                // network selector does not reopen it.
                finish();
            }
        });
    }

    @Override
    public void updateStatus(final ViewType viewType, final boolean isDisassociating, final IBleCommand.CommandError error) {
        // Posted to the UI thread like the other presenter callbacks, because the widgets may only
        // be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(viewType, isDisassociating, error);
            }
        });
    }

    /**
     * @param isDisassociating in the PassCode view, whether the device has a pass code already, which is to be entered
     */
    private void updateStatusInner(ViewType viewType, boolean isDisassociating, IBleCommand.CommandError error) {
        // The spinner shows only in the three waiting states. For example, Checking shows the
        // spinner and hides the field, Next and Retry. PassCode hides the spinner and shows the
        // field and Next. Message shows only Retry.
        boolean progress = viewType == ViewType.Connecting || viewType == ViewType.Checking || viewType == ViewType.Verifying;
        mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        mPassCode.setVisibility(viewType == ViewType.PassCode ? View.VISIBLE : View.GONE);
        mNext.setVisibility(viewType == ViewType.PassCode ? View.VISIBLE : View.GONE);
        mRetry.setVisibility(viewType == ViewType.Message ? View.VISIBLE : View.GONE);

        switch (viewType) {
            case Connecting:
                mStatus.setText(R.string.pass_code_setter_connecting);
                break;
            case Checking:
                mStatus.setText(R.string.pass_code_setter_checking);
                break;
            case PassCode:
                // In the PassCode state the prompt depends on isDisassociating: true asks for the
                // device's existing code, false asks for a new one.
                mStatus.setText(isDisassociating ? R.string.devices_dialog_enter_pass_code_title : R.string.pass_code_setter_new_pass_code);
                break;
            case Verifying:
                mStatus.setText(R.string.pass_code_setter_verifying);
                break;
            case Message:
                // Message is the error state, so its text comes from the error the presenter
                // passed.
                mStatus.setText(getErrorMessage(error));
                break;
        }
    }

    /**
     * Maps an error to a string resource. A null error and any unlisted error fall back to the
     * generic BLE error text, and the four check and verification errors share one message. For
     * example, PassCodeVerificationTimeout gives devices_dialog_pass_code_failed_title.
     */
    private int getErrorMessage(IBleCommand.CommandError error) {
        if (error == null) {
            return R.string.devices_dialog_ble_error_content;
        }
        switch (error) {
            case ConnectionTimeout:
                return R.string.devices_dialog_connection_timeout_title;
            case ConnectionFailed:
                return R.string.devices_dialog_connection_failed_title;
            case PassCodeCheckTimeout:
            case PassCodeCheckFailed:
            case PassCodeVerificationTimeout:
            case PassCodeVerificationFailed:
                return R.string.devices_dialog_pass_code_failed_title;
            default:
                return R.string.devices_dialog_ble_error_content;
        }
    }

    @Override
    public void destroy() {
        // Lets the presenter close this screen through the view interface.
        finish();
    }

    private void initData() {
        mBluetoothDeviceName = getIntent().getStringExtra("data_from_devices_activity_to_network_selector_activity");
        // An empty name is rejected like a null one, and the return skips creating the presenter.
        if (mBluetoothDeviceName == null || mBluetoothDeviceName.isEmpty()) {
            Log.e(TAG, "initData(), intent parameters are invalid");
            finish();
            return;
        }
        mIPassCodeSetterPresenter = new PassCodeSetterPresenter(this, getApplicationContext(), mBluetoothDeviceName);
    }

    private void initView() {
        super.initView(true);
        setTitle(mBluetoothDeviceName);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mStatus = (TextView) findViewById(R.id.statusTextView);
        mPassCode = (EditText) findViewById(R.id.passCodeEditText);

        mNext = (Button) findViewById(R.id.nextButton);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored. Otherwise the typed code is read again and sent to the
                // presenter as a SetPassCode action.
                if (mIPassCodeSetterPresenter != null && !mPassCode.getText().toString().isEmpty()) {
                    IPassCodeSetterPresenter.Action action = new IPassCodeSetterPresenter.Action();
                    action.mActionType = IPassCodeSetterPresenter.Action.ActionType.SetPassCode;
                    action.mPassCode = mPassCode.getText().toString();
                    mIPassCodeSetterPresenter.setAction(action);
                }
            }
        });

        mRetry = (Button) findViewById(R.id.retryButton);
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIPassCodeSetterPresenter != null) {
                    IPassCodeSetterPresenter.Action action = new IPassCodeSetterPresenter.Action();
                    // Retry carries only its action type, with no pass code.
                    action.mActionType = IPassCodeSetterPresenter.Action.ActionType.Retry;
                    mIPassCodeSetterPresenter.setAction(action);
                }
            }
        });

        // The screen opens in the Connecting state, so the spinner shows until the presenter's
        // first updateStatus replaces it.
        updateStatusInner(ViewType.Connecting, false, null);
    }
}
