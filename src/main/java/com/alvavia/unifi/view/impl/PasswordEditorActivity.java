/*
 * Collects the password for the Wi-Fi network chosen earlier and passes it on to
 * NetworkConfigurationActivity. initData reads the network and the device name from the intent and
 * creates a PasswordEditorPresenter only when both are valid. Otherwise it finishes, and initView
 * stops after setting the title. The lock button switches the field between hidden and visible
 * text, and Next stores the typed password in the same WifiInfo before forwarding it with the
 * device name.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.PasswordEditorPresenter;
import com.alvavia.unifi.presenter.interfaces.IPasswordEditorPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.IPasswordEditorView;

/**
 * The password of the Wi-Fi network chosen for a new device, before the device's network configuration.
 */
public class PasswordEditorActivity extends BaseActivity implements IPasswordEditorView {
    private static final String TAG = "PasswordEditorActivity";

    /**
     * Null when the intent extras were invalid; each lifecycle method checks it before forwarding.
     */
    private IPasswordEditorPresenter mIPasswordEditorPresenter;
    /**
     * The network from the previous screen. Next writes the password into this object and forwards
     * the same object under the key it was read from.
     */
    private WifiInfo mWifiInfo;
    private String mBluetoothDeviceName;
    private EditText mPassword;
    /**
     * Starts false so the password is hidden, and flips on each press of the lock button.
     */
    private boolean mShowPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_editor);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIPasswordEditorPresenter != null) {
            mIPasswordEditorPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIPasswordEditorPresenter != null) {
            mIPasswordEditorPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIPasswordEditorPresenter != null) {
            mIPasswordEditorPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void destroy() {
        finish();
    }

    private void initData() {
        mWifiInfo = (WifiInfo) getIntent().getSerializableExtra("data_from_network_selector_activity_to_password_editor_activity");
        mBluetoothDeviceName = getIntent().getStringExtra("data_from_devices_activity_to_network_selector_activity");
        // Both extras are needed: a missing network or a null or empty device name ends the screen
        // before any presenter exists.
        if (mWifiInfo == null || mBluetoothDeviceName == null || mBluetoothDeviceName.isEmpty()) {
            Log.e(TAG, "initData(), intent parameters are invalid");
            finish();
            return;
        }
        mIPasswordEditorPresenter = new PasswordEditorPresenter(this, getApplicationContext(), mWifiInfo);
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.password_editor_title);
        // Without a network the screen is already finishing, so the views are not looked up and no
        // listener is set.
        if (mWifiInfo == null) {
            return;
        }

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(mWifiInfo.getName());

        mPassword = (EditText) findViewById(R.id.passwordTextView);

        ImageButton showPasswordButton = (ImageButton) findViewById(R.id.lockImageButton);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting a new input type can move the cursor, so the selection end is saved
                // first. It is restored only when it is not negative, because getSelectionEnd
                // returns -1 when there is no selection.
                int position = mPassword.getSelectionEnd();
                mShowPassword = !mShowPassword;
                // The text class is always kept, and only the password variation changes between
                // visible and hidden.
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | (mShowPassword ?
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                if (position >= 0) {
                    mPassword.setSelection(position);
                }
            }
        });

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password leaves the screen unchanged and sends nothing.
                if (mPassword.getText().toString().isEmpty()) {
                    return;
                }
                mWifiInfo.setPassword(mPassword.getText().toString());

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data_from_network_selector_activity_to_password_editor_activity", mWifiInfo);
                bundle.putString("data_from_devices_activity_to_network_selector_activity", mBluetoothDeviceName);
                intent.putExtras(bundle);
                // Unlike the pass-code step, this screen does not finish here, so Back from the
                // configuration screen can return to it.
                goNextActivity(intent, NetworkConfigurationActivity.class);
            }
        });
    }
}
