/*
 * Shows what the quick-setup scan is for, and on Next asks its presenter for a new group name with
 * a CreateName action. The presenter answers through onNameCreated, which starts
 * QRCodeScannerActivity with that name, the Light and Dimmer product values and the Generic mode,
 * then finishes this screen. Back sends an Exit action to the presenter before the default back
 * handling.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.QRCodePurposeDescriptorPresenter;
import com.alvavia.unifi.presenter.interfaces.IQRCodePurposeDescriptorPresenter;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.view.interfaces.IQRCodePurposeDescriptorView;
import com.alvavia.unifi.view.interfaces.IQRCodeScannerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The last step before scanning in the QR-code quick setup: tells what the scan is for. Going on creates the new
 * group, whose lights and dimmers QRCodeScannerActivity scans; going back leaves the quick setup.
 */
public class QRCodePurposeDescriptorActivity extends BaseActivity implements IQRCodePurposeDescriptorView {
    /**
     * Created in initData; the back handler and the Next listener each check it before sending
     * actions.
     */
    private IQRCodePurposeDescriptorPresenter mIQRCodePurposeDescriptorPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_log);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIQRCodePurposeDescriptorPresenter != null) {
            mIQRCodePurposeDescriptorPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIQRCodePurposeDescriptorPresenter != null) {
            mIQRCodePurposeDescriptorPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIQRCodePurposeDescriptorPresenter != null) {
            mIQRCodePurposeDescriptorPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back tells the presenter that the quick setup is being left, before the superclass
        // closes the screen.
        if (mIQRCodePurposeDescriptorPresenter != null) {
            IQRCodePurposeDescriptorPresenter.Action action = new IQRCodePurposeDescriptorPresenter.Action();
            action.actionType = IQRCodePurposeDescriptorPresenter.Action.ActionType.Exit;
            mIQRCodePurposeDescriptorPresenter.setAction(action);
        }
        super.onBackPressed();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void onNameCreated(String name) {
        // Called by the presenter once the group name exists; Next alone does not navigate.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("group_name", name);
        // Listing Dimmer alongside Light is what puts the scanner into quick-setup mode. For
        // example, a list of Light and Dimmer enables its name field, dimmer count and review
        // button.
        bundle.putIntegerArrayList("product_list", new ArrayList<>(Arrays.asList(
                Device.Product.Light.value(), Device.Product.Dimmer.value())));
        // The mode travels as an int, which the scanner uses to index its Mode values.
        bundle.putInt("mode", IQRCodeScannerView.Mode.Generic.value());
        intent.putExtras(bundle);
        goNextActivity(intent, QRCodeScannerActivity.class);
        // Finishing removes this screen, so Back from the scanner does not reach it and does not
        // send another Exit.
        finish();
    }

    private void initData() {
        mIQRCodePurposeDescriptorPresenter = new QRCodePurposeDescriptorPresenter(this, getApplicationContext());
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.qr_code_purpose_descriptor_title);
        ((TextView) findViewById(R.id.content)).setText(R.string.qr_code_purpose_descriptor_content);
        // This screen offers no do-not-show choice, so the shared layout's checkbox is hidden.
        findViewById(R.id.doNotShowCheckBox).setVisibility(View.GONE);
        Button next = (Button) findViewById(R.id.nextButton);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the action is sent here; the screen changes when the presenter answers with
                // onNameCreated.
                if (mIQRCodePurposeDescriptorPresenter != null) {
                    IQRCodePurposeDescriptorPresenter.Action action = new IQRCodePurposeDescriptorPresenter.Action();
                    action.actionType = IQRCodePurposeDescriptorPresenter.Action.ActionType.CreateName;
                    mIQRCodePurposeDescriptorPresenter.setAction(action);
                }
            }
        });
    }
}
