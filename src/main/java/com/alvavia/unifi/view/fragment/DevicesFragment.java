/*
 * Shows one page of a device list, chosen by the PAGE_INDEX argument (0 to 3), and swaps that list
 * for a settings prompt when Wi-Fi or Bluetooth is off. The host activity supplies itself and the
 * presenter through setData. onCreateView then gives the page's ListView and a row-rendering
 * callback to the matching presenter setter. onResume and updateStatus both run loadMode, which
 * decides between the list and the notification panel from the presenter's availability flags.
 * Pull-to-refresh starts a presenter refresh and posts a TimerRunnable on a shared main-thread
 * Handler; onTimeUp later hides the spinner and stops the refresh. Rows are drawn by
 * GenericAdapterView, and taps on row buttons become presenter Action objects.
 */
package com.alvavia.unifi.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.device.ControllerSensor;
import com.alvavia.unifi.presenter.interfaces.IDevicesPresenter;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.utility.BleDevice;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.impl.DevicesActivity;
import com.alvavia.unifi.view.impl.NetworkSelectorActivity;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.DeviceViewHolder;

/**
 * Implements the timer callback so that a TimerRunnable built with this fragment can end the
 * pull-to-refresh spinner.
 */
public class DevicesFragment extends Fragment implements TimerRunnable.ITimerRegistration {
    /**
     * Argument key for the page index, read with getInt in onCreateView; if the key is absent,
     * getInt returns 0, which selects the all-devices page.
     */
    public static final String PAGE_INDEX = "page_index";
    /**
     * Page index: 0 is all devices, 1 nearby, 2 scanned, 3 controller. It picks the adapter
     * setter, the availability checks in loadMode and the settings screen opened by the
     * notification button.
     */
    private int mIndex;

    // Data
    private IDevicesPresenter mIDevicesPresenter;

    // Other
    private DevicesActivity mDevicesActivity;
    /**
     * The refresh timeout that is currently posted, or null when none is pending; onTimeUp and
     * onDestroy set it back to null.
     */
    private TimerRunnable mTimerRunnable;
    /**
     * Static, so every instance of this fragment shares one Handler bound to the main looper;
     * removeCallbacks in onDestroy removes only the runnable this instance still references.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    // View
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Notification
    private Button mNotificationButton;
    private TextView mNotificationTextView;

    // Layout
    private LinearLayout mDevicesLinearLayout;
    private LinearLayout mNotificationLinearLayout;

    // Static variable
    private static final int REFRESH_TIMER = 7000;
    private static final String TAG = "DevicesFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must return a Bundle here, so the fragment has to be created with
        // arguments.
        Bundle bundle = getArguments();
        mIndex = bundle.getInt(PAGE_INDEX);

        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull does nothing until a presenter is set. Each accepted pull starts a
                // refresh and posts a fresh timer 7000 ms later, which ends in onTimeUp.
                if (mIDevicesPresenter != null) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    mIDevicesPresenter.refreshDevices();
                    mTimerRunnable = new TimerRunnable(DevicesFragment.this);
                    mHandler.postDelayed(mTimerRunnable, REFRESH_TIMER);
                }
            }
        });

        ListView listView = rootView.findViewById(R.id.listView);
        mNotificationTextView = rootView.findViewById(R.id.notificationTextView);
        mNotificationButton = rootView.findViewById(R.id.notificationButton);
        mNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the settings screen that matches the prompt loadMode shows: Wi-Fi settings
                // for pages 0 and 3, Bluetooth for page 2. Page 1 opens Bluetooth settings when
                // Bluetooth is off and Wi-Fi settings otherwise, the same order loadMode checks.
                switch (mIndex) {
                    case 0: {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        break;
                    }
                    case 1: {
                        if (!mIDevicesPresenter.getDevicesData().mBluetoothAvailable) {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        }
                        else {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                        break;
                    }
                    case 2: {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        break;
                    }
                    case 3: {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        break;
                    }
                }
            }
        });
        mDevicesLinearLayout = rootView.findViewById(R.id.devicesLinearLayout);
        mNotificationLinearLayout = rootView.findViewById(R.id.notificationLinearLayout);

        // Adapters are attached only if setData ran before the view was built. If loadMode later
        // fetches the presenter from the activity, this method attaches no adapter for the
        // ListView.
        if (mIDevicesPresenter != null) {
            switch (mIndex) {
                case 0: {
                    mIDevicesPresenter.setAllAdapter(new GenericAdapterView(), listView);
                    break;
                }
                case 1: {
                    mIDevicesPresenter.setNearbyAdapter(new GenericAdapterView(), listView);
                    break;
                }
                case 2: {
                    mIDevicesPresenter.setScannedAdapter(new GenericAdapterView(), listView);
                    break;
                }
                case 3: {
                    mIDevicesPresenter.setControllerAdapter(new GenericAdapterView(), listView);
                    break;
                }
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the list or prompt reflects any Wi-Fi or Bluetooth change made
        // in the settings screens this fragment opens.
        loadMode();
    }

    @Override
    public void onDestroy() {
        // The pending timeout is removed from the shared handler only while a presenter is set;
        // the reference is cleared in either case.
        if (mTimerRunnable != null) {
            if (mIDevicesPresenter != null) {
                mHandler.removeCallbacks(mTimerRunnable);
            }
            mTimerRunnable = null;
        }
        super.onDestroy();
    }

    /**
     * The reference is cleared first so onDestroy does not remove a timer that has already fired.
     * runOnUiThread runs the spinner update at once on the main thread and posts it from any other
     * thread.
     */
    @Override
    public void onTimeUp() {
        mTimerRunnable = null;
        if (mDevicesActivity != null) {
            mDevicesActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
        if (mIDevicesPresenter != null) {
            mIDevicesPresenter.stopRefreshDevices();
        }
    }

    /**
     * Should be called before onCreateView, because adapter wiring there depends on
     * mIDevicesPresenter. loadMode can still fetch the presenter from the activity, but
     * mDevicesActivity must be set for that.
     */
    public void setData(DevicesActivity devicesActivity, IDevicesPresenter iDevicesPresenter) {
        mDevicesActivity = devicesActivity;
        mIDevicesPresenter = iDevicesPresenter;
    }

    /**
     * Row renderer passed to the presenter. Recycled rows keep their DeviceViewHolder in the view
     * tag. A row with mDevice is drawn as a known device even if mBleInfo is also present. A row
     * with neither is returned with whatever its recycled holder last showed.
     */
    private class GenericAdapterView implements IGenericAdapterView {

        @Override
        public View getView(ViewGroup viewGroup, View view, Object object) {
            // Every item the presenter passes must be a BleDevice (or null); any other type fails
            // this cast.
            BleDevice bleDevice = (BleDevice)object;
            DeviceViewHolder deviceViewHolder;
            if (view == null) {
                // Inflated against the parent for layout params but not attached, which is what
                // ListView expects from an adapter view.
                view = LayoutInflater.from(mDevicesActivity.getApplicationContext()).inflate(R.layout.list_item_device, viewGroup, false);
                deviceViewHolder = new DeviceViewHolder(view);
                view.setTag(deviceViewHolder);
            }
            else {
                deviceViewHolder = (DeviceViewHolder)view.getTag();
            }
            if (bleDevice != null && bleDevice.mDevice != null) {
                getDeviceView(bleDevice, deviceViewHolder);
            }
            else if (bleDevice != null && bleDevice.mBleInfo != null) {
                getBleView(bleDevice, deviceViewHolder);
            }
            return view;
        }
    }

    /**
     * Sets every widget of the holder because rows are recycled and would otherwise keep another
     * device's state. The abbreviation is the first character of the showing name, for example
     * "Kitchen" gives "K", or "U" when the name is null or empty.
     */
    private void getDeviceView(final BleDevice bleDevice, DeviceViewHolder deviceViewHolder) {
        // Name
        deviceViewHolder.mName.setText(bleDevice.mDevice.getShowingName());

        // Abbreviation
        deviceViewHolder.mAbbreviation.setText(bleDevice.mDevice.getShowingName() == null || bleDevice.mDevice.getShowingName().isEmpty() ? "U" : String.valueOf(bleDevice.mDevice.getShowingName().charAt(0)));

        // ColorTextAbbreviation
        switch (bleDevice.mDevice.getProduct()) {
            // The abbreviation colour differs by product: for a Light it shows the connected
            // colour only when the device is both connected and powered; a Dimmer always uses
            // white; a Sensor hides the abbreviation.
            case Light: {
                deviceViewHolder.mAbbreviation.setVisibility(View.VISIBLE);
                deviceViewHolder.mAbbreviation.setTextColor(ContextCompat.getColor(mDevicesActivity.getApplicationContext(), bleDevice.mDevice.getConnected() && bleDevice.mDevice.getPower() ? R.color.colorDevicesConnectedText : R.color.colorDevicesDisconnectedText));
                break;
            }
            case Dimmer: {
                deviceViewHolder.mAbbreviation.setVisibility(View.VISIBLE);
                deviceViewHolder.mAbbreviation.setTextColor(ContextCompat.getColor(mDevicesActivity.getApplicationContext(), R.color.colorWhite));
                break;
            }
            case Sensor: {
                deviceViewHolder.mAbbreviation.setVisibility(View.GONE);
                break;
            }
        }

        // A connected row keeps focus on the row itself, is enabled and has a transparent
        // background. A disconnected row lets child widgets take focus, is disabled and uses the
        // disconnected background colour.
        deviceViewHolder.mBackgroundLinearLayout.setDescendantFocusability(bleDevice.mDevice.getConnected() ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
        deviceViewHolder.mBackgroundLinearLayout.setEnabled(bleDevice.mDevice.getConnected());
        deviceViewHolder.mBackgroundLinearLayout.setBackgroundColor(ContextCompat.getColor(mDevicesActivity.getApplicationContext(), bleDevice.mDevice.getConnected() ? android.R.color.transparent : R.color.colorDisconnectedBackground));

        switch (bleDevice.mDevice.getProduct()) {
            case Light: {
                // The "on" icon needs both connection and power; a powered but disconnected light
                // still shows "off".
                deviceViewHolder.mIcon.setImageResource(!bleDevice.mDevice.getConnected() || !bleDevice.mDevice.getPower() ? R.drawable.listview_light_off : R.drawable.listview_light_on);
                break;
            }
            case Dimmer: {
                deviceViewHolder.mIcon.setImageResource(!bleDevice.mDevice.getConnected() || !bleDevice.mDevice.getPower() ? R.drawable.listview_dimmer_off : R.drawable.listview_dimmer_on);
                break;
            }
            case Sensor: {
                // Sensors always use the dimmer "on" icon, whatever their connection or power
                // state.
                deviceViewHolder.mIcon.setImageResource(R.drawable.listview_dimmer_on);
                break;
            }
        }

        // Power
        deviceViewHolder.mPowerImageButton.setOnClickListener(new View.OnClickListener() {
            // The power value is read when the tap happens, not when the row is drawn, so the
            // action requests the opposite of the device's current power.
            @Override
            public void onClick(View view) {
                if (mIDevicesPresenter != null) {
                    IDevicesPresenter.Action action = new IDevicesPresenter.Action();
                    action.actionType = IDevicesPresenter.Action.ActionType.Power;
                    action.bleDevice = bleDevice;
                    action.power = !bleDevice.mDevice.getPower();
                    mIDevicesPresenter.setAction(action);
                }
            }
        });

        // By default the power button shows only for connected devices and is always hidden for
        // sensors; the ControllerDevice branches below can override this.
        deviceViewHolder.mPowerImageButton.setVisibility(bleDevice.mDevice.getConnected() ? View.VISIBLE : View.GONE);
        switch (bleDevice.mDevice.getProduct()) {
            case Light:
            case Dimmer: {
                deviceViewHolder.mPowerImageButton.setImageResource(bleDevice.mDevice.getPower() ? R.drawable.btn_pwr_on : R.drawable.btn_pwr_off);
                break;
            }
            case Sensor: {
                deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
                break;
            }
        }

        // Adopt
        deviceViewHolder.mAdoptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIDevicesPresenter != null) {
                    IDevicesPresenter.Action action = new IDevicesPresenter.Action();
                    action.actionType = IDevicesPresenter.Action.ActionType.Adopt;
                    action.bleDevice = bleDevice;
                    mIDevicesPresenter.setAction(action);
                }
            }
        });
        // The adopt button and the progress bar start hidden, and only the ControllerDevice states
        // below show them.
        deviceViewHolder.mAdoptButton.setVisibility(View.GONE);

        // Progress bar
        deviceViewHolder.mProgressBar.setVisibility(View.GONE);

        // Locate
        deviceViewHolder.mLocateImageButton.setImageResource(bleDevice.mLocateController.getIsLocating() ? R.drawable.btn_locate_on : R.drawable.btn_locate_off);
        deviceViewHolder.mLocateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIDevicesPresenter != null) {
                    IDevicesPresenter.Action action = new IDevicesPresenter.Action();
                    action.actionType = IDevicesPresenter.Action.ActionType.Locate;
                    action.bleDevice = bleDevice;
                    mIDevicesPresenter.setAction(action);
                }
            }
        });
        // The locate button gets its image and listener but is then hidden, so device rows never
        // show it.
        deviceViewHolder.mLocateImageButton.setVisibility(View.GONE);

        // Wifi
        deviceViewHolder.mWifiImageButton.setVisibility(View.GONE);

        // Separator
        boolean allDevices = false;
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            switch (mIDevicesPresenter.getDevicesData().mLanIndex) {
                case 0: {
                    allDevices = mIDevicesPresenter.getDevicesData().mAllFilter == IDevicesPresenter.Filter.All;
                    break;
                }
                case 1: {
                    allDevices = mIDevicesPresenter.getDevicesData().mNearbyFilter == IDevicesPresenter.Filter.All;
                    break;
                }
            }
        }
        else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            allDevices = mIDevicesPresenter.getDevicesData().mControllerFilter == IDevicesPresenter.Filter.All;
        }
        deviceViewHolder.mSeparatorRelativeLayout.setVisibility(View.VISIBLE);
        if (bleDevice.mSeparator && allDevices) {
            deviceViewHolder.mThinSeparator.setVisibility(View.GONE);
            deviceViewHolder.mThickSeparator.setVisibility(View.VISIBLE);
        }
        else {
            deviceViewHolder.mThinSeparator.setVisibility(View.VISIBLE);
            deviceViewHolder.mThickSeparator.setVisibility(View.GONE);
        }

        // Controller states are tested in a fixed order: ADOPTED_BY_ANOTHER, then ADOPTING, then
        // the adopted flag, and otherwise un-adopted. Each branch overrides the power-button
        // visibility set above; an adopted non-sensor shows power even when disconnected.
        if (bleDevice.mDevice instanceof ControllerDevice) {

            ControllerDevice controllerDevice = (ControllerDevice)bleDevice.mDevice;

            // Filter + Adopt
            if ("ADOPTED_BY_ANOTHER".equals(controllerDevice.getSerializableControllerDevice().getState())) {
                Log.d(TAG, "getDeviceView(), state = ADOPTED_BY_ANOTHER, devices = " + bleDevice.mDevice.getName());
                deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
                deviceViewHolder.mAdoptButton.setVisibility(View.VISIBLE);
                deviceViewHolder.mProgressBar.setVisibility(View.GONE);
                deviceViewHolder.mAdoptButton.setBackgroundResource(R.drawable.light_settings_border);
                deviceViewHolder.mAdoptButton.setText(R.string.list_item_device_adopted_by_another);
                deviceViewHolder.mAdoptButton.setTextColor(ContextCompat.getColor(mDevicesActivity.getApplicationContext(), R.color.colorLightSettingsBorder));
                // The adopt button stays visible as a label, but being disabled it cannot send an
                // Adopt action.
                deviceViewHolder.mAdoptButton.setEnabled(false);
            }
            else if ("ADOPTING".equals(controllerDevice.getSerializableControllerDevice().getState())) {
                Log.d(TAG, "getDeviceView(), state = ADOPTING, devices = " + bleDevice.mDevice.getName());
                deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
                deviceViewHolder.mAdoptButton.setVisibility(View.GONE);
                deviceViewHolder.mProgressBar.setVisibility(View.VISIBLE);
            }
            else if (controllerDevice.getSerializableControllerDevice().getAdopted()) {
                Log.d(TAG, "getDeviceView(), state = ADOPTED, devices = " + bleDevice.mDevice.getName());
                if (controllerDevice instanceof ControllerSensor) {
                    deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
                }
                else {
                    deviceViewHolder.mPowerImageButton.setVisibility(View.VISIBLE);
                }
                deviceViewHolder.mAdoptButton.setVisibility(View.GONE);
                deviceViewHolder.mProgressBar.setVisibility(View.GONE);
            }
            else {
                Log.d(TAG, "getDeviceView(), state = UN-ADOPTED, devices = " + bleDevice.mDevice.getName());
                deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
                deviceViewHolder.mAdoptButton.setVisibility(View.VISIBLE);
                deviceViewHolder.mProgressBar.setVisibility(View.GONE);
                deviceViewHolder.mAdoptButton.setBackgroundResource(R.drawable.light_settings_border_highlight);
                deviceViewHolder.mAdoptButton.setText(R.string.list_item_device_adopt);
                deviceViewHolder.mAdoptButton.setTextColor(ContextCompat.getColor(mDevicesActivity.getApplicationContext(), R.color.colorTextAzure));
                deviceViewHolder.mAdoptButton.setEnabled(true);
            }
        }
    }

    /**
     * Draws a row from raw BLE information with no device model. The icon is always the "off"
     * light, and the abbreviation uses the disconnected colour, with the same "U" fallback as
     * device rows.
     */
    private void getBleView(final BleDevice bleDevice, DeviceViewHolder deviceViewHolder) {
        // Icon
        deviceViewHolder.mIcon.setImageResource(R.drawable.listview_light_off);

        // ColorTextAbbreviation + Abbreviation
        deviceViewHolder.mAbbreviation.setTextColor(ContextCompat.getColor(mDevicesActivity.getApplicationContext(), R.color.colorDevicesDisconnectedText));
        deviceViewHolder.mAbbreviation.setText(bleDevice.mBleInfo.mName == null || bleDevice.mBleInfo.mName.isEmpty() ? "U" : String.valueOf(bleDevice.mBleInfo.mName.charAt(0)));

        deviceViewHolder.mName.setText(bleDevice.mBleInfo.mName);

        // Power
        deviceViewHolder.mPowerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bleDevice.mBleInfo.mName != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("data_from_devices_activity_to_network_selector_activity", bleDevice.mBleInfo.mName);
                    intent.putExtras(bundle);
                    mDevicesActivity.goNextActivity(intent, NetworkSelectorActivity.class);
                }
            }
        });

        deviceViewHolder.mAdoptButton.setVisibility(View.GONE);
        // Unlike device rows, the locate button here keeps whatever visibility the recycled row
        // had, and its tap sends BleLocate rather than Locate.
        deviceViewHolder.mLocateImageButton.setImageResource(bleDevice.mLocateController.getIsLocating() ? R.drawable.btn_locate_on : R.drawable.btn_locate_off);
        deviceViewHolder.mLocateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIDevicesPresenter != null) {
                    IDevicesPresenter.Action action = new IDevicesPresenter.Action();
                    action.actionType = IDevicesPresenter.Action.ActionType.BleLocate;
                    action.bleDevice = bleDevice;
                    mIDevicesPresenter.setAction(action);
                }
            }
        });
        // With no pending commands, the add button is shown. Any positive count, for example 2
        // queued commands, replaces it with the progress bar.
        if (bleDevice.mBleInfo.mCommandSize == 0) {
            deviceViewHolder.mPowerImageButton.setVisibility(View.VISIBLE);
            deviceViewHolder.mProgressBar.setVisibility(View.GONE);
            deviceViewHolder.mPowerImageButton.setImageResource(R.drawable.btn_add_off);
        }
        else {
            deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
            deviceViewHolder.mProgressBar.setVisibility(View.VISIBLE);
        }

        // Any error other than NoError shows a notice icon in the Wi-Fi slot, and tapping it opens
        // the activity's dialog for that error. The listener is only set here, so rows without an
        // error just hide the button.
        if (bleDevice.mBleInfo.mCommandError != IBleCommand.CommandError.NoError) {
            deviceViewHolder.mWifiImageButton.setVisibility(View.VISIBLE);
            deviceViewHolder.mWifiImageButton.setImageResource(R.drawable.ic_notice);
            deviceViewHolder.mWifiImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDevicesActivity.createDialog(bleDevice.mBleInfo.mCommandError);
                }
            });
        }
        else {
            deviceViewHolder.mWifiImageButton.setVisibility(View.GONE);
        }
        // BLE rows always use the thin separator, with no filter check.
        deviceViewHolder.mSeparatorRelativeLayout.setVisibility(View.VISIBLE);
        deviceViewHolder.mThinSeparator.setVisibility(View.VISIBLE);
        deviceViewHolder.mThickSeparator.setVisibility(View.GONE);
    }

    /**
     * Gets the presenter from the activity when setData did not provide one, and returns without
     * touching any view if neither exists. It then shows either the list or the notification
     * panel, and asks the presenter to redraw only when the list ends up visible.
     */
    private void loadMode() {
        if (mIDevicesPresenter == null) {
            Log.e(TAG, "loadMode(), mIDevicesPresenter is null");
            if (mDevicesActivity == null) {
                Log.e(TAG, "loadMode(), mDevicesActivity is null");
                return;
            }
            mIDevicesPresenter = mDevicesActivity.getIDevicesPresenter();
            if (mIDevicesPresenter == null) {
                Log.e(TAG, "loadMode(), IDevicesPresenter in mDevicesActivity is still null");
                return;
            }
        }

        // Pages 0 and 3 need only the network, page 2 only Bluetooth, and page 1 needs both, with
        // Bluetooth checked first. Example: page 1 with Bluetooth on and network off shows the
        // Wi-Fi prompt.
        switch (mIndex) {
            case 0:
            case 3: {
                // The prompt texts are set even when the list ends up visible; they are only seen
                // once the panel is shown.
                mNotificationTextView.setText(R.string.devices_notification_turn_on_wifi);
                mNotificationButton.setText(R.string.devices_notification_wifi_setting);
                mDevicesLinearLayout.setVisibility(mIDevicesPresenter.getDevicesData().mNetworkAvailable ? View.VISIBLE : View.GONE);
                mNotificationLinearLayout.setVisibility(mIDevicesPresenter.getDevicesData().mNetworkAvailable ? View.GONE : View.VISIBLE);

                break;
            }
            case 1: {
                if (mIDevicesPresenter.getDevicesData().mBluetoothAvailable) {
                    if (mIDevicesPresenter.getDevicesData().mNetworkAvailable) {
                        mDevicesLinearLayout.setVisibility(View.VISIBLE);
                        mNotificationLinearLayout.setVisibility(View.GONE);
                    }
                    else {
                        mNotificationTextView.setText(R.string.devices_notification_turn_on_wifi);
                        mNotificationButton.setText(R.string.devices_notification_wifi_setting);
                        mDevicesLinearLayout.setVisibility(View.GONE);
                        mNotificationLinearLayout.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    mNotificationTextView.setText(R.string.devices_notification_turn_on_bluetooth);
                    mNotificationButton.setText(R.string.devices_notification_bluetooth_setting);
                    mDevicesLinearLayout.setVisibility(View.GONE);
                    mNotificationLinearLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                if (mIDevicesPresenter.getDevicesData().mBluetoothAvailable) {
                    mDevicesLinearLayout.setVisibility(View.VISIBLE);
                    mNotificationLinearLayout.setVisibility(View.GONE);
                }
                else {
                    mNotificationTextView.setText(R.string.devices_notification_turn_on_bluetooth);
                    mNotificationButton.setText(R.string.devices_notification_bluetooth_setting);
                    mDevicesLinearLayout.setVisibility(View.GONE);
                    mNotificationLinearLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        // Reads back the visibility set in the switch, so only a page that is showing its list
        // triggers notifyDataSetChanged.
        if (mDevicesLinearLayout.getVisibility() == View.VISIBLE) {
            mIDevicesPresenter.notifyDataSetChanged();
        }
    }

    /**
     * Entry point for the host to re-run loadMode when network or Bluetooth availability changes.
     * It uses the views created in onCreateView.
     */
    public void updateStatus() {
        loadMode();
    }
}
