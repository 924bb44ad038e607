/*
 * Shows a radar-style Bluetooth search screen whose title, message, radar animation and icon all
 * follow one availability flag read from the presenter. The presenter is created first and is
 * handed this activity's resume, pause and destroy calls. It calls back into updateStatus, which
 * moves the work onto the UI thread. The RadarView is registered as the caller of onRadarEnded,
 * which replaces this screen with the scanner screen. A cancel button just closes the screen, and
 * a manual button goes to ControllerInfoActivity instead.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.CloudKeyRadarPresenter;
import com.alvavia.unifi.presenter.interfaces.ICloudKeyRadarPresenter;
import com.alvavia.unifi.view.interfaces.ICloudKeyRadarView;
import com.alvavia.unifi.view.utility.RadarView;

public class CloudKeyRadarActivity extends BaseActivity implements ICloudKeyRadarView, RadarView.IRadarViewUser {

    private TextView mTitle;
    private TextView mContent;
    private RadarView mRadar;
    private ImageView mBleImageView;

    private ICloudKeyRadarPresenter mICloudKeyRadarPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_key_radar);

        // The presenter exists before any view is looked up, so an updateStatus call that comes
        // before initView has run is absorbed by the null checks in updateStatusInner.
        initData();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mICloudKeyRadarPresenter != null) {
            mICloudKeyRadarPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the base class pauses, and on resume it is resumed only
        // after super.onResume, so it is active only while the activity is.
        if (mICloudKeyRadarPresenter != null) {
            mICloudKeyRadarPresenter.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The radar is stopped before the presenter and the base class are torn down, so it cannot
        // call onRadarEnded on a destroyed screen.
        if (mRadar != null) {
            mRadar.destroy();
        }

        if (mICloudKeyRadarPresenter != null) {
            mICloudKeyRadarPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onRadarEnded() {
        // Finishing after the hand-off removes this screen from the back stack, so Back from the
        // scanner does not return to the radar.
        goNextActivity(new Intent(), CloudKeyScannerActivity.class);

        finish();
    }

    @Override
    public void updateStatus() {
        if (mICloudKeyRadarPresenter == null) {
            return;
        }

        // The data is read from the presenter on the calling thread and held in a final local,
        // because the runnable needs it as a captured value.
        final ICloudKeyRadarPresenter.CloudKeyRadarData cloudKeyRadarData = new ICloudKeyRadarPresenter.CloudKeyRadarData(mICloudKeyRadarPresenter.getData());

        // Widgets may only be changed on the UI thread; runOnUiThread runs the work at once if
        // already there, or posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(cloudKeyRadarData);
            }
        });
    }

    /**
     * One flag drives four widgets. When it is true: normal title, message hidden, radar on, BLE
     * icon. When it is false: disabled title, message shown, radar off, "none" icon. INVISIBLE
     * keeps the message's space in the layout, so the layout does not shift when it toggles.
     */
    private void updateStatusInner(ICloudKeyRadarPresenter.CloudKeyRadarData cloudKeyRadarData) {
        if (mTitle != null) {
            mTitle.setText(cloudKeyRadarData.mBluetoothAvailable ? R.string.cloud_key_radar_title : R.string.cloud_key_radar_title_disabled);
        }

        if (mContent != null) {
            mContent.setVisibility(cloudKeyRadarData.mBluetoothAvailable ? View.INVISIBLE : View.VISIBLE);
        }

        if (mRadar != null) {
            mRadar.setRadar(cloudKeyRadarData.mBluetoothAvailable);
        }

        if (mBleImageView != null) {
            mBleImageView.setImageResource(cloudKeyRadarData.mBluetoothAvailable ? R.drawable.device_discovery_ble : R.drawable.device_discovery_none);
        }
    }

    protected void initView() {
        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRadar = (RadarView) findViewById(R.id.radarView);

        // Without this registration the radar has no one to notify, and onRadarEnded would never
        // move the flow on.
        mRadar.setIRadarViewUser(this);

        mBleImageView = (ImageView) findViewById(R.id.bleImageView);

        Button manualButton = (Button) findViewById(R.id.manualButton);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips discovery and goes to manual controller entry, finishing this screen as
                // the radar end does.
                goNextActivity(new Intent(), ControllerInfoActivity.class);

                finish();
            }
        });
    }

    private void initData() {
        mICloudKeyRadarPresenter = new CloudKeyRadarPresenter(this, getApplicationContext());
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

}
