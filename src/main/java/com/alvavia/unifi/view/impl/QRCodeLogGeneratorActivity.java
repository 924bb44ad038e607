/*
 * Shows the first quick-setup instructions and opens QRCodeLogInstallerActivity when Next is
 * pressed. initData creates a QRCodeLogGeneratorPresenter. The lifecycle methods forward to that
 * presenter, and the Next listener sends it a DonNotShow action when the checkbox is ticked. The
 * presenter can also move on or close the screen through goNextView and destroy.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.QRCodeLogGeneratorPresenter;
import com.alvavia.unifi.presenter.interfaces.IQRCodeLogGeneratorPresenter;
import com.alvavia.unifi.view.interfaces.IQRCodeLogGeneratorView;

/**
 * The first step of the QR-code quick setup: tells the user to prepare the log of the devices' QR codes, then leads
 * to QRCodeLogInstallerActivity. The presenter skips it when the user asked not to see it again; it closes when the
 * quick setup is over.
 */
public class QRCodeLogGeneratorActivity extends BaseActivity implements IQRCodeLogGeneratorView {
    /**
     * Created in initData before initView sets the listener that uses it.
     */
    private IQRCodeLogGeneratorPresenter mIQRCodeLogGeneratorPresenter;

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
        if (mIQRCodeLogGeneratorPresenter != null) {
            mIQRCodeLogGeneratorPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIQRCodeLogGeneratorPresenter != null) {
            mIQRCodeLogGeneratorPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIQRCodeLogGeneratorPresenter != null) {
            mIQRCodeLogGeneratorPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void goNextView() {
        // The next step receives an empty intent because it needs no extras.
        goNextActivity(new Intent(), QRCodeLogInstallerActivity.class);
    }

    @Override
    public void destroy() {
        finish();
    }

    private void initData() {
        mIQRCodeLogGeneratorPresenter = new QRCodeLogGeneratorPresenter(this, getApplicationContext());
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.qr_code_log_generator_title);
        ((TextView) findViewById(R.id.content)).setText(R.string.qr_code_log_generator_content);
        // The checkbox belongs to the activity_qr_code_log layout, which the three instruction
        // screens share; this screen leaves it shown.
        final CheckBox doNotShow = (CheckBox) findViewById(R.id.doNotShowCheckBox);
        Button next = (Button) findViewById(R.id.nextButton);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is sent only when the box is ticked. An unticked box sends
                // nothing, and the screen moves on either way.
                if (doNotShow.isChecked() && mIQRCodeLogGeneratorPresenter != null) {
                    IQRCodeLogGeneratorPresenter.Action action = new IQRCodeLogGeneratorPresenter.Action();
                    action.actionType = IQRCodeLogGeneratorPresenter.Action.ActionType.DonNotShow;
                    mIQRCodeLogGeneratorPresenter.setAction(action);
                }
                goNextView();
            }
        });
    }
}
