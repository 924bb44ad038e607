/*
 * Shows a barcode camera view and reports scans and user choices to a QRCodeScannerPresenter,
 * which keeps the scan state and calls back through updateStatus, onNameGotten and onFinish. The
 * launching intent supplies the group name, a product list and a mode index. A product list
 * containing Dimmer switches the screen into quick-setup mode, which enables the name field, the
 * dimmer count and the review button. Each user choice is sent to the presenter as an Action. In
 * quick setup, Done and Back end the scan through the presenter, and otherwise Done saves and
 * closes at once.
 */
package com.alvavia.unifi.view.impl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.QRCodeScannerPresenter;
import com.alvavia.unifi.presenter.interfaces.IQRCodeScannerPresenter;
import com.alvavia.unifi.presenter.interfaces.IQRCodeScannerPresenter.Action;
import com.alvavia.unifi.presenter.interfaces.IQRCodeScannerPresenter.QRCodeScannerData;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.view.interfaces.IQRCodeScannerView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;

/**
 * Scans the QR codes of devices into a group. From the group editor it scans lights and saves them into the group;
 * in the quick setup (which scans dimmers too) it names the new group, lets the user review the selection in
 * QuickSetupCheckerActivity, and finishes by linking the dimmers to the lights, or cancels by deleting the group.
 */
public class QRCodeScannerActivity extends BaseActivity implements IQRCodeScannerView {
    /**
     * Request code passed with the camera permission prompt.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    private IQRCodeScannerPresenter mIQRCodeScannerPresenter;
    private String mGroupName;
    /**
     * True only when the product list includes Dimmer. It decides which controls show and how Done
     * and Back end the scan.
     */
    private boolean mQuickSetup;

    private DecoratedBarcodeView mDecoratedBarcodeView;
    private EditText mName;
    private TextView mResult;
    private CheckBox mSelected;
    private TextView mLightCount;
    private TextView mDimmerCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);
        initData();
        initView();
        // The permission is only requested here. The request does not block, so the views and the
        // presenter are already set up when the prompt appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview follows the activity: it resumes here before the presenter and is
        // paused first in onPause.
        mDecoratedBarcodeView.resume();
        if (mIQRCodeScannerPresenter != null) {
            mIQRCodeScannerPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        mDecoratedBarcodeView.pause();
        if (mIQRCodeScannerPresenter != null) {
            mIQRCodeScannerPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIQRCodeScannerPresenter != null) {
            mIQRCodeScannerPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // leaving the quick setup before its end drops the group it created
        if (mQuickSetup) {
            // Sends cancelFinish to the presenter before the default back handling closes the
            // screen.
            setAction(Action.ActionType.cancelFinish);
        }
        super.onBackPressed();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void updateStatus() {
        if (mIQRCodeScannerPresenter == null) {
            return;
        }
        // The presenter's data is read on the calling thread and wrapped in a new
        // QRCodeScannerData, which the posted runnable then reads.
        final QRCodeScannerData data = new QRCodeScannerData(mIQRCodeScannerPresenter.getData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no scan result the checkbox shows unchecked and disabled, whatever
                // mSelected and mEnabled hold. With a result it mirrors those two flags.
                mResult.setText(data.mQRCodeResult != null ? data.mQRCodeResult : getString(R.string.qr_code_scanner_no_result));
                mSelected.setChecked(data.mQRCodeResult != null && data.mSelected);
                mSelected.setEnabled(data.mQRCodeResult != null && data.mEnabled);
                // The count array is indexed by product value. For example, the entry at Light's
                // value fills the light-count format string, and the entry at Dimmer's value fills
                // the dimmer count.
                mLightCount.setText(String.format(getString(R.string.qr_code_scanner_light_count),
                        data.mCounts[Device.Product.Light.value()]));
                mDimmerCount.setText(String.format(getString(R.string.qr_code_scanner_dimmer_count),
                        data.mCounts[Device.Product.Dimmer.value()]));
            }
        });
    }

    @Override
    public void onNameGotten(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mName.setText(name);
            }
        });
    }

    @Override
    public void onFinish(boolean haveDimmer) {
        // With dimmers, the screen shows progress for 7 * 1000 = 7000 ms and finishes later, in
        // onProgressUnloaded. Without dimmers it finishes at once.
        if (haveDimmer) {
            // the dimmers and lights save their links: give them the time
            loadProgress(7 * 1000);
        } else {
            finish();
        }
    }

    @Override
    protected void onProgressUnloaded() {
        // Finishing here completes the dimmer branch of onFinish, which showed progress instead of
        // closing.
        finish();
    }

    /**
     * A click fires after the checkbox has toggled, so isChecked gives the new state, which is
     * sent as a SelectDevice action.
     */
    private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIQRCodeScannerPresenter != null) {
                Action action = new Action();
                action.mActionType = Action.ActionType.SelectDevice;
                action.mSelected = mSelected.isChecked();
                mIQRCodeScannerPresenter.setAction(action);
            }
        }
    };

    /**
     * Builds an action with only its type set, for the actions that carry no name and no
     * selection.
     */
    private void setAction(Action.ActionType actionType) {
        if (mIQRCodeScannerPresenter != null) {
            Action action = new Action();
            action.mActionType = actionType;
            mIQRCodeScannerPresenter.setAction(action);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        mGroupName = intent.getStringExtra("group_name");
        ArrayList<Integer> productList = intent.getIntegerArrayListExtra("product_list");
        // Quick setup depends on the list's contents, not on the mode. A list of Light and Dimmer
        // sets it, while a null list or a list of lights only leaves it false.
        mQuickSetup = productList != null && productList.contains(Device.Product.Dimmer.value());
        // The mode extra is used as an index into Mode.values(), and Generic's value is the
        // default when the extra is absent.
        Mode mode = Mode.values()[intent.getIntExtra("mode", Mode.Generic.value())];
        mIQRCodeScannerPresenter = new QRCodeScannerPresenter(this, getApplicationContext(), mGroupName, productList, mode);
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.qr_code_scanner_title);

        mDecoratedBarcodeView = (DecoratedBarcodeView) findViewById(R.id.barcodeView);
        // This call assumes initData has already created the presenter; unlike the other calls, it
        // has no null check.
        mIQRCodeScannerPresenter.setDecoratedBarcodeView(mDecoratedBarcodeView);

        mName = (EditText) findViewById(R.id.nameEditText);
        // The group name can be edited only in quick setup.
        mName.setEnabled(mQuickSetup);
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A non-empty name is sent when the field loses focus. Review and Done clear the
                // focus first, so the last edit reaches the presenter before their own actions.
                if (!hasFocus && mIQRCodeScannerPresenter != null && mName.getText().length() > 0) {
                    Action action = new Action();
                    action.mActionType = Action.ActionType.SetName;
                    action.mName = mName.getText().toString();
                    mIQRCodeScannerPresenter.setAction(action);
                }
            }
        });
        mResult = (TextView) findViewById(R.id.resultTextView);
        mSelected = (CheckBox) findViewById(R.id.selectedCheckBox);
        mSelected.setOnClickListener(mSelectedClickListener);
        mLightCount = (TextView) findViewById(R.id.lightCountTextView);
        mDimmerCount = (TextView) findViewById(R.id.dimmerCountTextView);
        mDimmerCount.setVisibility(mQuickSetup ? View.VISIBLE : View.GONE);

        Button review = (Button) findViewById(R.id.reviewButton);
        review.setVisibility(mQuickSetup ? View.VISIBLE : View.GONE);
        review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mName.clearFocus();
                // Save and then SetDimmers are sent in this order, before the checker opens with
                // the group name.
                setAction(Action.ActionType.Save);
                setAction(Action.ActionType.SetDimmers);
                Intent intent = new Intent();
                intent.putExtra("group_name", mGroupName);
                goNextActivity(intent, QuickSetupCheckerActivity.class);
            }
        });

        Button done = (Button) findViewById(R.id.doneButton);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In quick setup, Done only sends Finish, and the screen closes when the presenter
                // calls onFinish. Otherwise the selection is saved and the screen closes
                // immediately.
                if (mQuickSetup) {
                    mName.clearFocus();
                    setAction(Action.ActionType.Finish);
                } else {
                    setAction(Action.ActionType.Save);
                    finish();
                }
            }
        });
    }
}
