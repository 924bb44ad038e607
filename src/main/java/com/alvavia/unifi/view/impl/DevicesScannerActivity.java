/*
 * Shows nearby Bluetooth devices in a list, switching between a progress panel, a device list and
 * a message panel with a retry button as the scanner presenter reports status. onCreate builds the
 * presenter before wiring views, because initView registers this activity as the row renderer for
 * the presenter's ListView adapter. Status callbacks are posted to the UI thread with
 * runOnUiThread, where the view type is stored for later use by the retry button. Each row is
 * filled from a BleInfo with an icon, an abbreviation, a pass code button, a locate button and a
 * Wi-Fi icon that opens a dialog for the device's last command error or network. Lifecycle events
 * are forwarded to the presenter, and onPause also dismisses the dialog that is open.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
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
import com.alvavia.unifi.presenter.command.LocateCommand;
import com.alvavia.unifi.presenter.impl.DevicesScannerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDevicesScannerPresenter;
import com.alvavia.unifi.presenter.utility.BleInfo;
import com.alvavia.unifi.view.interfaces.IDevicesScannerView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.DeviceViewHolder;
import com.alvavia.unifi.view.utility.DialogBuilder;

public class DevicesScannerActivity extends BaseActivity implements IDevicesScannerView, IGenericAdapterView {

    /**
     * Abbreviation shown when a device's name is null or empty.
     */
    private final static String DEFAULT_ABBREVIATION = "U";

    /**
     * Created once in initData during onCreate; the lifecycle callbacks and updateStatus skip the
     * presenter while it is null.
     */
    private IDevicesScannerPresenter mIDevicesScannerPresenter;

    /**
     * Last status applied by updateStatusInner; the retry button's click handler reads it to
     * decide between rescanning and opening Bluetooth settings.
     */
    private ViewType mViewType;
    /**
     * Holds only the dialog most recently made by createDialog, so onPause can dismiss it; earlier
     * dialogs are no longer referenced here.
     */
    private DialogBuilder mDialogBuilder;
    private ListView mListView;
    private LinearLayout mDevicesLinearLayout;
    private LinearLayout mMessageLinearLayout;
    private LinearLayout mProgressLinearLayout;
    private TextView mMessage;
    private Button mRetry;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devices_scanner);

        // initData must run first, since initView calls setAdapter on the presenter and would hit
        // a null field otherwise.
        initData();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIDevicesScannerPresenter != null) {
            mIDevicesScannerPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed before the presenter pauses and before super.onPause, so no
        // dialog from this screen stays on top after it leaves the foreground.
        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
        }
        if (mIDevicesScannerPresenter != null) {
            mIDevicesScannerPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the base class finishes tearing the activity down.
        if (mIDevicesScannerPresenter != null) {
            mIDevicesScannerPresenter.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Adapter callback for one row: a recycled convertView is reused together with the
     * DeviceViewHolder stored in its tag, and a new row is inflated only when none is given.
     * Inflating with the parent but attachToRoot false gives correct layout params while letting
     * the ListView attach the row itself.
     */
    @Override
    public View getView(ViewGroup parent, View convertView, Object item) {
        View view = convertView;
        DeviceViewHolder deviceViewHolder = null;
        BleInfo bleInfo = (BleInfo) item;

        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            view = layoutInflater.inflate(R.layout.list_item_device, parent, false);
            deviceViewHolder = new DeviceViewHolder(view);
            view.setTag(deviceViewHolder);
        } else {
            deviceViewHolder = (DeviceViewHolder) view.getTag();
        }

        // For a null item the returned view is left as it was, so a recycled row keeps its
        // previous contents.
        if (bleInfo != null) {
            getBleView(bleInfo, deviceViewHolder);
        }

        return view;
    }

    /**
     * Sets the title, registers the adapter, then hides the device and message panels and shows
     * the progress panel until the first status update arrives.
     */
    protected void initView() {
        super.initView(true);
        setTitle(R.string.devices_scanner_title);

        mListView = (ListView) findViewById(R.id.listView);
        mIDevicesScannerPresenter.setAdapter(this, mListView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        // The pull-to-refresh spinner is cleared at once and the rescan is left to the presenter,
        // whose status updates then drive which panel is shown.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(false);
                mIDevicesScannerPresenter.refreshDevices();
            }
        });

        mDevicesLinearLayout = (LinearLayout) findViewById(R.id.devicesLinearLayout);
        mDevicesLinearLayout.setVisibility(View.GONE);

        mMessageLinearLayout = (LinearLayout) findViewById(R.id.messageLinearLayout);
        mMessageLinearLayout.setVisibility(View.GONE);
        mMessage = (TextView) findViewById(R.id.messageTextView);

        mRetry = (Button) findViewById(R.id.retryButton);
        // The one button serves two states: for NoDevice it asks the presenter to rescan, for
        // BluetoothDisabled it opens the system Bluetooth settings, and for any other view type a
        // click does nothing.
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mViewType) {
                    case NoDevice:
                        mIDevicesScannerPresenter.refreshDevices();
                        break;
                    case BluetoothDisabled:
                        startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                        break;
                    default:
                        break;
                }
            }
        });

        mProgressLinearLayout = (LinearLayout) findViewById(R.id.progressLinearLayout);
        mProgressLinearLayout.setVisibility(View.VISIBLE);
    }

    private void initData() {
        mIDevicesScannerPresenter = new DevicesScannerPresenter(this, getApplicationContext());
    }

    /**
     * Required by the view interface; it delegates to BaseActivity.
     */
    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    /**
     * Binds one BleInfo to a row. Because rows are recycled, each bind sets the visibility, images
     * and click listeners again from the current device state rather than relying on the view's
     * previous values.
     */
    private void getBleView(final BleInfo bleInfo, DeviceViewHolder deviceViewHolder) {
        // The name picks the icon and abbreviation colour by substring: "UDIM-AT" or "UDIM-AC"
        // gives the dimmer icon with white text, "ULED-AT" or "ULED-AC" gives the light icon with
        // the connected-text colour.
        if (bleInfo.mBleUtility.getName() != null) {
            if (bleInfo.mBleUtility.getName().contains("UDIM-AT") || bleInfo.mBleUtility.getName().contains("UDIM-AC")) {
                deviceViewHolder.mIcon.setImageResource(R.drawable.listview_dimmer_on);
                deviceViewHolder.mAbbreviation.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            } else if (bleInfo.mBleUtility.getName().contains("ULED-AT") || bleInfo.mBleUtility.getName().contains("ULED-AC")) {
                deviceViewHolder.mIcon.setImageResource(R.drawable.listview_light_on);
                deviceViewHolder.mAbbreviation.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDevicesConnectedText));
            }
        }

        // The abbreviation is the name's first character, e.g. "ULED-AC" gives "U"; a null or
        // empty name falls back to DEFAULT_ABBREVIATION, which avoids charAt(0) on an empty
        // string.
        if (bleInfo.mBleUtility.getName() == null || bleInfo.mBleUtility.getName().isEmpty()) {
            deviceViewHolder.mAbbreviation.setText(DEFAULT_ABBREVIATION);
        } else {
            deviceViewHolder.mAbbreviation.setText(String.valueOf(bleInfo.mBleUtility.getName().charAt(0)));
        }
        deviceViewHolder.mName.setText(bleInfo.mBleUtility.getName());
        // Opens PassCodeSetterActivity with the device name in the extras under the given key;
        // when the name is null the click does nothing.
        deviceViewHolder.mPowerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bleInfo.mBleUtility.getName() != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("data_from_devices_activity_to_network_selector_activity", bleInfo.mBleUtility.getName());
                    intent.putExtras(bundle);
                    goNextActivity(intent, PassCodeSetterActivity.class);
                }
            }
        });
        deviceViewHolder.mAdoptButton.setVisibility(View.GONE);

        // The locate icon mirrors the device's current locating state at bind time.
        deviceViewHolder.mLocateImageButton.setImageResource(bleInfo.mLocateController.getIsLocating() ? R.drawable.btn_locate_on : R.drawable.btn_locate_off);
        // Sends a BleLocate action carrying this row's BleInfo; the presenter decides what to do
        // with it.
        deviceViewHolder.mLocateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIDevicesScannerPresenter != null) {
                    IDevicesScannerPresenter.Action action = new IDevicesScannerPresenter.Action();
                    action.actionType = IDevicesScannerPresenter.Action.ActionType.BleLocate;
                    action.bleInfo = bleInfo;
                    mIDevicesScannerPresenter.setAction(action);
                }
            }
        });

        // An empty command queue means the device is idle: the add button and locate button show
        // and the progress bar hides. A non-empty queue swaps the add button for the progress bar.
        if (bleInfo.mBleUtility.mIBleCommands.size() == 0) {
            deviceViewHolder.mPowerImageButton.setVisibility(View.VISIBLE);
            deviceViewHolder.mProgressBar.setVisibility(View.GONE);
            deviceViewHolder.mPowerImageButton.setImageResource(R.drawable.btn_add_off);
            deviceViewHolder.mLocateImageButton.setVisibility(View.VISIBLE);
        } else {
            deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
            deviceViewHolder.mProgressBar.setVisibility(View.VISIBLE);

            // keep the locate button visible only while a locate command is pending
            boolean isLocateCommand = false;
            // The command list itself is used as the lock, so the loop sees a consistent list
            // relative to other code that locks the same list while changing it.
            synchronized (bleInfo.mBleUtility.mIBleCommands) {
                for (IBleCommand ibleCommand : bleInfo.mBleUtility.mIBleCommands) {
                    // Any LocateCommand in the queue sets the flag; the loop does not stop early,
                    // so the result is the same wherever it sits in the queue.
                    if (ibleCommand instanceof LocateCommand) {
                        isLocateCommand = true;
                    }
                }
            }

            deviceViewHolder.mLocateImageButton.setVisibility(isLocateCommand ? View.VISIBLE : View.GONE);
        }

        // The Wi-Fi icon follows a priority: any command error shows it first, with the error icon
        // for WifiConnectionDifferentWifi and the notice icon for other errors. Otherwise it hides
        // when no SSID is known or commands are pending, and in the remaining case it shows one of
        // two connected icons.
        if (bleInfo.mBleUtility.getCommandError() != IBleCommand.CommandError.NoError) {
            deviceViewHolder.mWifiImageButton.setVisibility(View.VISIBLE);

            if (bleInfo.mBleUtility.getCommandError() == IBleCommand.CommandError.WifiConnectionDifferentWifi) {
                deviceViewHolder.mWifiImageButton.setImageResource(R.drawable.ic_connected_error);
            } else {
                deviceViewHolder.mWifiImageButton.setImageResource(R.drawable.ic_notice);
            }
            deviceViewHolder.mWifiImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The error is read again at click time, so the dialog reflects the device's
                    // current error rather than the one seen when the row was bound; only
                    // WifiConnectionDifferentWifi passes the SSID.
                    if (bleInfo.mBleUtility.getCommandError() == IBleCommand.CommandError.WifiConnectionDifferentWifi) {
                        createDialog(bleInfo.mBleUtility.getCommandError(), bleInfo.mBleUtility.getSsid());
                    } else {
                        createDialog(bleInfo.mBleUtility.getCommandError(), null);
                    }
                }
            });
        } else if (bleInfo.mBleUtility.getSsid() == null || bleInfo.mBleUtility.mIBleCommands.size() != 0) {
            // Hidden when there is no SSID to report or commands are still queued, since the
            // connection state is not settled yet.
            deviceViewHolder.mWifiImageButton.setVisibility(View.GONE);
        } else {
            // mSameConnectedSsid only chooses between the two connected icons; both clicks open
            // the same dialog, which for NoError is the Wi-Fi success dialog with the SSID.
            if (bleInfo.mSameConnectedSsid) {
                deviceViewHolder.mWifiImageButton.setVisibility(View.VISIBLE);
                deviceViewHolder.mWifiImageButton.setImageResource(R.drawable.ic_connected_ac);
                deviceViewHolder.mWifiImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createDialog(bleInfo.mBleUtility.getCommandError(), bleInfo.mBleUtility.getSsid());
                    }
                });
            } else {
                deviceViewHolder.mWifiImageButton.setVisibility(View.VISIBLE);
                deviceViewHolder.mWifiImageButton.setImageResource(R.drawable.ic_connected);
                deviceViewHolder.mWifiImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createDialog(bleInfo.mBleUtility.getCommandError(), bleInfo.mBleUtility.getSsid());
                    }
                });
            }
        }

        // Every row uses the thin separator and never the thick one.
        deviceViewHolder.mSeparatorRelativeLayout.setVisibility(View.VISIBLE);
        deviceViewHolder.mThinSeparator.setVisibility(View.VISIBLE);
        deviceViewHolder.mThickSeparator.setVisibility(View.GONE);
    }

    /**
     * Maps each command error to the dialog type of the same name, except NoError, which shows
     * WifiConnectionSuccess. The SSID reaches the dialog only for WifiConnectionDifferentWifi and
     * NoError; all other types get null. Each new dialog replaces the reference in mDialogBuilder.
     */
    public void createDialog(IBleCommand.CommandError commandError, String ssid) {
        switch (commandError) {
            case ConnectionTimeout:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.ConnectionTimeout, null));
                break;
            case ConnectionFailed:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.ConnectionFailed, null));
                break;
            case ScanTimeout:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.ScanTimeout, null));
                break;
            case ScanFailed:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.ScanFailed, null));
                break;
            case WifiConnectionTimeout:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.WifiConnectionTimeout, null));
                break;
            case WifiConnectionDeviceReturnError:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.WifiConnectionDeviceReturnError, null));
                break;
            case WifiConnectionAuthenticationFailed:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.WifiConnectionAuthenticationFailed, null));
                break;
            case WifiConnectionDifferentWifi:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.WifiConnectionDifferentWifi, ssid));
                break;
            case WifiConnectionNotConnectToWifi:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.WifiConnectionNotConnectToWifi, null));
                break;
            case DisconnectionTimeout:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.DisconnectionTimeout, null));
                break;
            case DisconnectionFailed:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.DisconnectionFailed, null));
                break;
            case LocateTimeout:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.LocateTimeout, null));
                break;
            case LocateFailed:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.LocateFailed, null));
                break;
            case NoError:
                // NoError is the success case, so the connected network's SSID is shown rather
                // than an error.
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.WifiConnectionSuccess, ssid));
                break;
            case PassCodeCheckTimeout:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.PassCodeCheckTimeout, null));
                break;
            case PassCodeCheckFailed:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.PassCodeCheckFailed, null));
                break;
            case PassCodeVerificationTimeout:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.PassCodeVerificationTimeout, null));
                break;
            case PassCodeVerificationFailed:
                mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.BleParameter(DialogBuilder.DialogType.PassCodeVerificationFailed, null));
                break;

        }
    }

    /**
     * Calls that come before the presenter exists are ignored; the rest are posted to the UI
     * thread because they change views.
     */
    @Override
    public void updateStatus(final ViewType viewType) {
        if (mIDevicesScannerPresenter == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(viewType);
            }
        });
    }

    /**
     * Exactly one of the three panels is visible for each view type. NoDevice and
     * BluetoothDisabled share the message panel but set different message text and retry labels;
     * Progressing and Devices leave the message text as it was.
     */
    private void updateStatusInner(ViewType viewType) {
        mViewType = viewType;
        // handle view
        switch (mViewType) {
            case NoDevice:
                mProgressLinearLayout.setVisibility(View.GONE);
                mDevicesLinearLayout.setVisibility(View.GONE);
                mMessageLinearLayout.setVisibility(View.VISIBLE);
                mMessage.setText(R.string.devices_scanner_no_device);
                // The retry label here is reused from the network selector's strings.
                mRetry.setText(R.string.network_selector_retry);
                break;
            case BluetoothDisabled:
                mProgressLinearLayout.setVisibility(View.GONE);
                mDevicesLinearLayout.setVisibility(View.GONE);
                mMessageLinearLayout.setVisibility(View.VISIBLE);
                mMessage.setText(R.string.devices_notification_turn_on_bluetooth);
                mRetry.setText(R.string.devices_notification_bluetooth_setting);
                break;
            case Progressing:
                mProgressLinearLayout.setVisibility(View.VISIBLE);
                mDevicesLinearLayout.setVisibility(View.GONE);
                mMessageLinearLayout.setVisibility(View.GONE);
                break;
            case Devices:
                mProgressLinearLayout.setVisibility(View.GONE);
                mDevicesLinearLayout.setVisibility(View.VISIBLE);
                mMessageLinearLayout.setVisibility(View.GONE);
                break;
        }
    }

}
