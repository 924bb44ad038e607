/*
 * Shows a light controller, named by the "device_name" extra, with a power button, a settings
 * button and a DeviceControllerFragment in R.id.frameLayout. The fragment reports its own
 * presenter through onIDeviceControllerPresenterCreated, and this activity passes that presenter
 * on to its LightControllerPresenter. initData runs before initView, so the light presenter
 * already exists when the fragment is added. Power taps become Power actions, and the presenter
 * calls updateStatus back, which refreshes the two buttons on the UI thread.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.LightControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.ILightControllerPresenter;
import com.alvavia.unifi.view.interfaces.IDeviceControllerView;
import com.alvavia.unifi.view.interfaces.ILightControllerView;

public class LightControllerActivity extends BaseActivity implements ILightControllerView, IDeviceControllerView.IDeviceControllerViewUser {
    private static final String TAG = "LightControllerActivity";

    private ImageButton mPower;
    private ImageButton mSettings;
    private String mDeviceName;
    private ILightControllerPresenter mILightControllerPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_controller);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mILightControllerPresenter != null) {
            mILightControllerPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mILightControllerPresenter != null) {
            // SaveState is sent before the presenter's onPause.
            ILightControllerPresenter.Action action = new ILightControllerPresenter.Action();
            action.actionType = ILightControllerPresenter.Action.ActionType.SaveState;
            mILightControllerPresenter.setAction(action);
            mILightControllerPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mILightControllerPresenter != null) {
            mILightControllerPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void updateStatus() {
        if (mILightControllerPresenter == null) {
            return;
        }
        // The data is captured on the calling thread, and the buttons are changed only inside the
        // UI-thread runnable.
        final ILightControllerPresenter.LightControllerData lightControllerData = new ILightControllerPresenter.LightControllerData(mILightControllerPresenter.getData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(lightControllerData);
            }
        });
    }

    private void updateStatusInner(ILightControllerPresenter.LightControllerData lightControllerData) {
        if (mPower != null) {
            // The on icon needs both power and online, the same rule the single-light screen uses.
            mPower.setImageResource(lightControllerData.mPower && lightControllerData.mOnline ? R.drawable.btn_pwr_l_on : R.drawable.btn_pwr_l_off);
        }
        if (mSettings != null) {
            // Settings can be opened only while the controller is online.
            mSettings.setEnabled(lightControllerData.mOnline);
        }
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void destroy() {
        finish();
    }

    @Override
    public void onIDeviceControllerPresenterCreated(IDeviceControllerPresenter iDeviceControllerPresenter) {
        // Links the fragment's presenter to the light controller presenter; the call is dropped if
        // this activity has no presenter.
        if (mILightControllerPresenter != null) {
            mILightControllerPresenter.setIDeviceControllerPresenter(iDeviceControllerPresenter);
        }
    }

    protected void initView() {
        super.initView(true);
        setTitle(R.string.light_title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            DeviceControllerFragment deviceControllerFragment = new DeviceControllerFragment();
            // The view user is set before the commit so the fragment can call
            // onIDeviceControllerPresenterCreated on this activity.
            deviceControllerFragment.setIDeviceControllerViewUser(this);
            // replace swaps out any fragment already in R.id.frameLayout, so the container holds a
            // single DeviceControllerFragment.
            fragmentTransaction.replace(R.id.frameLayout, deviceControllerFragment);
            fragmentTransaction.commit();
        }
        mPower = (ImageButton)findViewById(R.id.powerImageButton);
        mPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mILightControllerPresenter != null) {
                    ILightControllerPresenter.Action action = new ILightControllerPresenter.Action();
                    action.actionType = ILightControllerPresenter.Action.ActionType.Power;
                    mILightControllerPresenter.setAction(action);
                }
            }
        });
        mSettings = (ImageButton)findViewById(R.id.settingsButton);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mILightControllerPresenter != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The same "device_name" key that initData reads, so the settings screen gets
                    // the same device.
                    bundle.putString("device_name", mDeviceName);
                    intent.putExtras(bundle);
                    goNextActivity(intent, LightSettingsActivity.class);
                }
            }
        });
    }

    private void initData() {
        mDeviceName = getIntent().getStringExtra("device_name");
        // The presenter gets this activity as its view, which lets it call updateStatus and
        // destroy.
        mILightControllerPresenter = new LightControllerPresenter(LightControllerActivity.this, getApplicationContext(), mDeviceName);
    }
}
