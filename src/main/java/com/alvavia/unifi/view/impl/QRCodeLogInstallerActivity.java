/*
 * Shows the second quick-setup instructions and opens QRCodePurposeDescriptorActivity when Next is
 * pressed. initData creates a QRCodeLogInstallerPresenter. The lifecycle methods forward to that
 * presenter, and Next sends it a DonNotShow action when the checkbox is ticked. The presenter can
 * skip or close this screen itself through goNextView and destroy.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.QRCodeLogInstallerPresenter;
import com.alvavia.unifi.presenter.interfaces.IQRCodeLogInstallerPresenter;
import com.alvavia.unifi.view.interfaces.IQRCodeLogInstallerView;

/**
 * The second step of the QR-code quick setup: tells the user to install the devices along the log, then leads to
 * QRCodePurposeDescriptorActivity. The presenter skips it when the user asked not to see it again; it closes when
 * the quick setup is over.
 */
public class QRCodeLogInstallerActivity extends BaseActivity implements IQRCodeLogInstallerView {
    /**
     * Set in initData, which onCreate runs before initView builds the Next listener.
     */
    private IQRCodeLogInstallerPresenter mIQRCodeLogInstallerPresenter;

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
        if (mIQRCodeLogInstallerPresenter != null) {
            mIQRCodeLogInstallerPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIQRCodeLogInstallerPresenter != null) {
            mIQRCodeLogInstallerPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIQRCodeLogInstallerPresenter != null) {
            mIQRCodeLogInstallerPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void goNextView() {
        // The purpose screen needs no extras, so the intent is empty.
        goNextActivity(new Intent(), QRCodePurposeDescriptorActivity.class);
    }

    @Override
    public void destroy() {
        finish();
    }

    private void initData() {
        mIQRCodeLogInstallerPresenter = new QRCodeLogInstallerPresenter(this, getApplicationContext());
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.qr_code_log_installer_title);
        ((TextView) findViewById(R.id.content)).setText(R.string.qr_code_log_installer_content);
        // The layout is shared with the other instruction screens, and only the text set above
        // differs; the checkbox stays visible here.
        final CheckBox doNotShow = (CheckBox) findViewById(R.id.doNotShowCheckBox);
        Button next = (Button) findViewById(R.id.nextButton);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ticked box sends DonNotShow before navigating, so the preference is recorded
                // before the screen is left. An unticked box only navigates.
                if (doNotShow.isChecked() && mIQRCodeLogInstallerPresenter != null) {
                    IQRCodeLogInstallerPresenter.Action action = new IQRCodeLogInstallerPresenter.Action();
                    action.actionType = IQRCodeLogInstallerPresenter.Action.ActionType.DonNotShow;
                    mIQRCodeLogInstallerPresenter.setAction(action);
                }
                goNextView();
            }
        });
    }
}
