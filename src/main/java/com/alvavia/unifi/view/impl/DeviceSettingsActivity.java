/*
 * Shows and edits the settings of one device, whose name comes from the "device_name" intent extra
 * and is used to build a presenter. Taps, switches, dialogs and the back key are turned into
 * Action objects and sent to the presenter through setAction. The presenter pushes changes back
 * through updateStatus, which copies its data and redraws the rows on the UI thread. Each path
 * that opens a confirmation dialog sets mDialogFragmentType right after creating the dialog, so
 * onPositiveClicked knows which action to send. Reboot, reset, upgrade and save show a progress
 * dialog and post a timer on a shared main-thread handler that finishes the activity after five
 * seconds; onDestroy removes that timer.
 */
package com.alvavia.unifi.view.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.impl.DeviceSettingsPresenter;
import com.alvavia.unifi.presenter.interfaces.IDeviceSettingsPresenter;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.Utility;
import com.alvavia.unifi.view.interfaces.IDeviceSettingsView;
import com.alvavia.unifi.view.utility.DialogBuilder;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;
import com.alvavia.unifi.view.utility.SettingsItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts as the presenter's view, as the listener for confirmation dialogs, and as the
 * ISettingsItemOperation listener for every row that calls setOperation(this).
 */
public class DeviceSettingsActivity extends BaseActivity implements IDeviceSettingsView,
        DialogFragmentBuilder.IDialogBuilderUser, SettingsItem.ISettingsItemOperation {

    /**
     * Log tag for this activity's error messages.
     */
    private static final String TAG = "DeviceSettingsActivity";

    /**
     * True while the name row has input focus. onFocusChanged sets it and updateStatusInner reads
     * it, so presenter updates do not overwrite the title or the name the user is typing.
     */
    private boolean mNameFocus = false;

    /**
     * Device name read from the launching intent. It is passed to the presenter, used as the name
     * row's hint and forwarded to the two sub-screens. It is null when the extra is absent.
     */
    private String mDeviceName;

    /**
     * Rows of the settings layout, bound in initView; onSwitcherChecked and onSelectionSelected
     * tell them apart by reference identity, not by id.
     */
    private SettingsItem mName, mMac, mIp, mBluetooth, mNetworkInterface, mLightDuration, mLightBrightness,
            mSetDevices, mSensorSettings, mFirmware, mWifi, mModel, mTime, mEnergy, mNetwork, mConnectionType,
            mSensorDelayTime, mSensorIndicatorLed, mBuzzer, mBuzzerDuration, mLightSensitivity, mPirEnabled;
    /**
     * Buttons for locate, factory reset and reboot; only locate sends an action directly, the
     * other two first open a confirmation dialog.
     */
    private Button mLocate, mFactoryReset, mReboot;
    /**
     * The finish timer most recently posted by createProgress, kept so onDestroy can cancel it.
     */
    private TimerRunnable mTimerRunnable;
    /**
     * Text views that updateStatusInner hides for sensor devices.
     */
    private TextView mOverview, mAutoSettings;

    /**
     * Delay in milliseconds, as Handler.postDelayed expects, before a progress dialog's activity
     * is finished.
     */
    private static final int TIMER = 5000;// 5 second
    /**
     * Static and bound to the main looper, so it outlives any single activity instance; this is
     * why the queued runnable keeps only a weak reference to the activity.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Finishes the activity when the progress timeout fires. Because it holds the activity through
     * a WeakReference, the activity can be garbage collected while the runnable still waits in the
     * static handler's queue.
     */
    private static final class TimerRunnable implements Runnable {
        private final WeakReference<DeviceSettingsActivity> mDeviceSettingsActivity;

        private TimerRunnable(DeviceSettingsActivity activity) {
            // The strong reference from the caller is not kept; only the weak one is stored.
            mDeviceSettingsActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            DeviceSettingsActivity deviceSettingsActivity = mDeviceSettingsActivity.get();

            // The activity may already have been collected; in that case the timeout does nothing.
            if (deviceSettingsActivity != null) {
                deviceSettingsActivity.finish();
            }
        }
    }

    /**
     * Builder for the progress dialog created by createProgress; onPause dismisses it.
     */
    private DialogBuilder mDialogBuilder;
    /**
     * Records that the current DialogBuilder dialog is a progress dialog.
     */
    private DialogBuilder.DialogType mDialogType;
    /**
     * Builder for the latest confirmation or selector dialog. Each new dialog replaces it, and
     * onPause dismisses whichever one it holds.
     */
    private DialogFragmentBuilder mDialogFragmentBuilder;
    /**
     * Kind of the last dialog opened through DialogFragmentBuilder. onPositiveClicked switches on
     * it to choose the action, so every path that opens a dialog with this activity as listener
     * sets it right after building the dialog.
     */
    private DialogFragmentBuilder.DialogType mDialogFragmentType;

    /**
     * Created in initData during onCreate. Lifecycle events and user actions are forwarded to it.
     */
    private IDeviceSettingsPresenter mIDeviceSettingsPresenter;

    /**
     * Entry list shared by every selector dialog. Each selector path clears and refills this same
     * list before building its dialog, so it only ever holds one selector's entries.
     */
    private List<DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem>
            mSettingsSelectorSelectionItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up its rows. initData runs first because
        // initView reads mDeviceName for the name hint.
        setContentView(R.layout.activity_device_settings);

        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forwards resume only when initData has created a presenter.
        if (mIDeviceSettingsPresenter != null) {
            mIDeviceSettingsPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Both dialog builders are dismissed on every pause, including a progress dialog whose
        // finish timer is still pending; the timer itself keeps running.
        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
        }
        if (mDialogFragmentBuilder != null) {
            mDialogFragmentBuilder.dismissDialog();
        }

        // Whatever is in the name row is sent as a SetName action before the presenter's onPause
        // call, so the presenter receives the edit first. The presenter's onPause is called only
        // inside this branch; when the row, its content or the presenter is null, only the error
        // is logged.
        if (mName != null && mName.getContent() != null && mIDeviceSettingsPresenter != null) {
            IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
            action.actionType = IDeviceSettingsPresenter.Action.ActionType.SetName;
            action.name = mName.getContent();
            mIDeviceSettingsPresenter.setAction(action);
            mIDeviceSettingsPresenter.onPause();

            // Focus is dropped only after the name has been sent.
            if (mName.hasFocus()) {
                mName.clearFocus();
            }
        } else {
            Log.e(TAG, "onPause(), prepare to set new name but the new name is invalid");
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending finish timer so it cannot run against this destroyed instance; the
        // static handler would otherwise keep the runnable queued.
        if (mTimerRunnable != null) {
            // removeCallbacks removes only this runnable, so timers posted by other instances on
            // the shared handler are untouched.
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
        if (mIDeviceSettingsPresenter != null) {
            mIDeviceSettingsPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ("official".equals("internal")) {
            getMenuInflater().inflate(R.menu.firmware_update_channel_change, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the channel-change entry gets the default handling.
        if (item.getItemId() != R.id.menu_firmware_update_channel_change) {
            return super.onOptionsItemSelected(item);
        }

        // Opens the channel chooser with its own anonymous listener. Only the overload that
        // receives a channel sends an action; the plain positive and negative callbacks do
        // nothing.
        mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                getFragmentManager(),
                new DialogFragmentBuilder.FirmwareUpdateChannelChangeParameter(
                        DialogFragmentBuilder.DialogType.FirmwareUpdateChannelChange
                ),
                new DialogFragmentBuilder.IFirmwareUpdateChannelChangeDialogBuilderUser() {
                    @Override
                    public void onPositiveClicked() {

                    }

                    @Override
                    public void onPositiveClicked(Utility.FirmwareUpdateChannel channel) {
                        // The chosen channel is passed through unchanged in the action.
                        if (mIDeviceSettingsPresenter != null) {
                            IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                            action.actionType =
                                    IDeviceSettingsPresenter.Action.ActionType.FirmwareUpdateChannelChange;
                            action.firmwareUpdateChannel = channel;
                            mIDeviceSettingsPresenter.setAction(action);
                        }
                    }

                    @Override
                    public void onNegativeClicked() {

                    }
                }
        );
        // Recorded as the current dialog kind; the activity's own onPositiveClicked has no case
        // for it and would return without sending anything.
        mDialogFragmentType = DialogFragmentBuilder.DialogType.FirmwareUpdateChannelChange;

        return true;
    }

    @Override
    public void onBackPressed() {
        // When attributes have unsaved changes, the back key does not leave at once. A SaveConfig
        // action is sent and the progress dialog's five-second timer finishes the activity. With
        // no changes, or with no presenter, back behaves normally.
        if (mIDeviceSettingsPresenter != null && mIDeviceSettingsPresenter.isAttributeChange()) {
            IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
            action.actionType = IDeviceSettingsPresenter.Action.ActionType.SaveConfig;
            mIDeviceSettingsPresenter.setAction(action);
            createProgress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void updateStatus() {
        // With no presenter there is no data to copy, so the update is dropped.
        if (mIDeviceSettingsPresenter == null) return;

        // Copy the data before handing it to the UI thread.
        final IDeviceSettingsPresenter.DeviceSettingsData
                data = new IDeviceSettingsPresenter.DeviceSettingsData(mIDeviceSettingsPresenter.getData());

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so updateStatus can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(data);
            }
        });
    }

    /**
     * Applies one copied snapshot to the views. Each row is refreshed only if it was bound. The
     * title and name row are left alone while the user edits the name.
     */
    private void updateStatusInner(IDeviceSettingsPresenter.DeviceSettingsData data) {
        //ITEM TITLE
        if (!mNameFocus && data.mName != null && getTitle() != null) {
            // An offline device gets the suffix: the name Lamp while offline gives the title
            // Lamp(Offline). setTitle runs only when the text differs from the current title.
            String title = data.mOnline ? data.mName : data.mName + "(Offline)";
            if (!title.equals(getTitle().toString())) {
                setTitle(title);
            }
        }

        //NAME BAR
        if (mName != null && !mNameFocus && data.mName != null
                && mName.getContent() != null && !data.mName.equals(mName.getContent())) {
            // The name row is overwritten only when it is not focused, its current content is
            // non-null and that content differs from the presenter's name.
            mName.setContent(data.mName);
        }

        //WIFI BAR
        if (mWifi != null) {
            mWifi.setContent(data.mWifi);
            // The not-connected string takes precedence over the quality value. Otherwise the
            // quality picks one of three icons: 70 gives ic_wifi_4_c, 66 or 50 gives ic_wifi_3_c,
            // and 33 or 0 gives ic_wifi_2_c. A value below 0 or above 100 leaves the previous icon
            // in place.
            if (getString(R.string.light_settings_wifi_not_connected).equals(data.mWifi)) {
                mWifi.setIcon(R.drawable.ic_wifi_1_c);
            } else if (data.mWifiQuality > 66 && data.mWifiQuality <= 100) {
                mWifi.setIcon(R.drawable.ic_wifi_4_c);
            } else if (data.mWifiQuality > 33 && data.mWifiQuality <= 66) {
                mWifi.setIcon(R.drawable.ic_wifi_3_c);
            } else if (data.mWifiQuality >= 0 && data.mWifiQuality <= 33) {
                mWifi.setIcon(R.drawable.ic_wifi_2_c);
            }
        }

        //MAC BAR
        if (mMac != null) {
            // MAC, model and IP are copied as given, even when null.
            mMac.setContent(data.mMac);
        }

        //MODEL BAR
        if (mModel != null) {
            mModel.setContent(data.mModel);
        }

        //IP BAR
        if (mIp != null) {
            mIp.setContent(data.mIp);
        }

        //TIME BAR
        if (mTime != null) {
            // Uptime is shown in compact form: 3725 seconds becomes 1h 2m 5s, and 0 becomes Off.
            mTime.setContent(getTimeString(data.mTime, new String[]{"h", "m", "s"},
                    new String[]{"h", "m", "s"}));
        }

        //ENERGY BAR
        if (mEnergy != null) {
            mEnergy.setContent(data.mEnergy + " Watts");
        }

        //FIRMWARE BAR
        if (mFirmware != null) {
            mFirmware.setContent(data.mFirmware);
            // The firmware row's operation control is visible only while an update is pending. Its
            // color is changed only for adopted devices and is not reset in the other cases.
            if (data.mFirmwareNeedUpdate) {
                mFirmware.setOperationVisibility(true);
                if (data.mAdopted) {
                    mFirmware.setOperationColor(R.color.colorLightSettingsBorder);
                }
            } else {
                mFirmware.setOperationVisibility(false);
            }
        }

        //NETWORK BAR
        if (mNetwork != null) {
            // Network text is shown as the presenter reports it.
            mNetwork.setContent(data.mNetwork);
        }

        //LOCATE BUTTON
        if (mLocate != null) {
            // Locate is disabled while offline. The border and text color show whether the locate
            // controller reports an active locate.
            mLocate.setEnabled(data.mOnline);
            mLocate.setBackgroundResource(
                    data.mLocateController.getIsLocating()
                            ? R.drawable.light_settings_border_highlight
                            : R.drawable.light_settings_border
            );
            mLocate.setTextColor(
                    ContextCompat.getColor(
                            data.mLocateController.getIsLocating()
                                    ? getApplicationContext()
                                    : getApplicationContext(),
                            data.mLocateController.getIsLocating()
                                    ? R.color.colorPrimary
                                    : R.color.colorTextLedModel
                    )
            );
        }

        //REBOOT BUTTON
        if (mReboot != null) {
            // Reboot follows the online state in the same way as locate; factory reset is never
            // toggled here.
            mReboot.setEnabled(data.mOnline);
        }

        //BLUTOOTH BAR
        if (mBluetooth != null) {
            mBluetooth.setSwitcher(data.mBluetooth);
        }

        //CONNECTION TYPE BAR
        if (mConnectionType != null && data.mConnectionType != null) {
            // Each map key is compiled as a regular expression and searched for anywhere in the
            // reported type. The first key, in the map's iteration order, that matches supplies
            // the label. With no match the row keeps its old content. The patterns are compiled
            // again on every update.
            for (String key : com.alvavia.unifi.view.utility.Utility.CONNECTION_TYPE_MAP.keySet()) {
                if (Pattern.compile(key).matcher(data.mConnectionType).find()) {
                    mConnectionType.setContent(com.alvavia.unifi.view.utility.Utility.CONNECTION_TYPE_MAP.get(key));
                    break;
                }
            }
        }

        //NETWORK INTERWACE BAR
        if (mNetworkInterface != null) {
            // The interface row shows the raw reported string rather than the mapped label above.
            mNetworkInterface.setContent(data.mConnectionType);
        }

        //IF THIS DEVICE IS SENSOR
        if (data.mProduct == Device.Product.Sensor) {
            if (mOverview != null) {
                mOverview.setVisibility(View.GONE);
            }
            if (mAutoSettings != null) {
                mAutoSettings.setVisibility(View.GONE);
            }
            if (mLightDuration != null) {
                // Content is set before the row is hidden.
                mLightDuration.setContent(getTimeString((double) data.mLightDuration,
                        new String[]{"h", "m", "s"}, new String[]{"h", "m", "s"}));
                mLightDuration.setVisibility(View.GONE);
            }
            if (mBuzzer != null) {
                mBuzzer.setVisibility(View.GONE);
            }
            if (mBuzzerDuration != null) {
                mBuzzerDuration.setVisibility(View.GONE);
            }
            if (mLightBrightness != null) {
                mLightBrightness.setVisibility(View.GONE);
            }
            if (mPirEnabled != null) {
                // Only the switch state is set; the PIR row's visibility is decided in initView.
                mPirEnabled.setSwitcher(data.mPirEnabled);
            }
            if (mLightSensitivity != null) {
                mLightSensitivity.setContent(data.mPirSensitivity.toString());
                mLightSensitivity.setVisibility(View.GONE);
            }
            if (mSensorDelayTime != null) {
                // Delay time uses the same compact format, for example 30 becomes 30s.
                mSensorDelayTime.setContent(getTimeString((double) data.mDelayTime,
                        new String[]{"h", "m", "s"}, new String[]{"h", "m", "s"}));
            }
            if (mSensorIndicatorLed != null) {
                mSensorIndicatorLed.setSwitcher(data.mSensorIndicatorLed);
            }
            if (mBluetooth != null) {
                mBluetooth.setVisibility(View.GONE);
            }
            if (mConnectionType != null) {
                mConnectionType.setVisibility(View.GONE);
            }
            if (mNetworkInterface != null) {
                mNetworkInterface.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean getVisibility() {
        // Delegates the view-interface query to BaseActivity.
        return super.getVisibility();
    }

    @Override
    public void onPositiveClicked() {
        // Switches on the kind recorded when the confirmation dialog was opened. Firmware upgrade,
        // reboot and factory reset each send their action. Every other kind, including the
        // adopted-by-controller upgrade notice, returns without sending an action and without
        // showing a progress dialog.
        switch (mDialogFragmentType) {
            case FirmwareUpgrade:
                if (mIDeviceSettingsPresenter != null) {
                    IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                    action.actionType = IDeviceSettingsPresenter.Action.ActionType.FirmwareUpgrade;
                    mIDeviceSettingsPresenter.setAction(action);
                }
                break;
            case Reboot:
                if (mIDeviceSettingsPresenter != null) {
                    IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                    action.actionType = IDeviceSettingsPresenter.Action.ActionType.Reboot;
                    mIDeviceSettingsPresenter.setAction(action);
                }
                break;
            case FactoryReset:
                if (mIDeviceSettingsPresenter != null) {
                    IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                    action.actionType = IDeviceSettingsPresenter.Action.ActionType.FactoryReset;
                    mIDeviceSettingsPresenter.setAction(action);
                }
                break;
            default:
                return;
        }
        // Reached for the three handled kinds even when there is no presenter, so the progress
        // dialog and its finish timer start in any case.
        createProgress();
    }

    /**
     * Cancelling a confirmation sends nothing.
     */
    @Override
    public void onNegativeClicked() {
    }

    /************************************************
     * SettingsItem.ISettingsItemOperation Functions
     ***********************************************/
    @Override
    public void onOperated() {
        // Opens a firmware-upgrade dialog no matter which row raised the operation. Adopted
        // devices get the adopted-by-controller variant, which onPositiveClicked ignores; other
        // devices get the plain upgrade confirmation. Nothing opens when there is no presenter.
        if (mIDeviceSettingsPresenter != null) {
            if (mIDeviceSettingsPresenter.getData().mAdopted) {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.FirmwareUpgradeAdoptedByControllerParameter(
                                DialogFragmentBuilder.DialogType.FirmwareUpgradeAdoptedByController
                        ),
                        this
                );
                mDialogFragmentType = DialogFragmentBuilder.DialogType.FirmwareUpgradeAdoptedByController;
            } else {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.FirmwareUpgradeParameter(
                                DialogFragmentBuilder.DialogType.FirmwareUpgrade
                        ),
                        this
                );
                mDialogFragmentType = DialogFragmentBuilder.DialogType.FirmwareUpgrade;
            }
        }
    }

    @Override
    public void onSwitcherChecked(boolean on, SettingsItem settingsItem) {
        if (mIDeviceSettingsPresenter != null && settingsItem != null) {
            // Rows are matched by reference. A toggle from any row not listed here is ignored.
            if (settingsItem == mBluetooth) {
                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                action.actionType = IDeviceSettingsPresenter.Action.ActionType.EnableBluetooth;
                // The new switch state is sent as given; the switch is not reverted here if the
                // presenter rejects it.
                action.mBluetoothEnabled = on;
                mIDeviceSettingsPresenter.setAction(action);
            } else if (settingsItem == mBuzzer) {
                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                action.actionType = IDeviceSettingsPresenter.Action.ActionType.EnableBuzzer;
                action.mBuzzer = on;
                mIDeviceSettingsPresenter.setAction(action);
            } else if (settingsItem == mPirEnabled) {
                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                action.actionType = IDeviceSettingsPresenter.Action.ActionType.PirEnabled;
                action.mPirEnabled = on;
                mIDeviceSettingsPresenter.setAction(action);
            } else if (settingsItem == mSensorIndicatorLed) {
                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                action.actionType = IDeviceSettingsPresenter.Action.ActionType.IndicatorLed;
                action.mSensorIndicatorLed = on;
                mIDeviceSettingsPresenter.setAction(action);
            }
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Stored first, so updateStatusInner stops or resumes overwriting the title and name right
        // away.
        mNameFocus = hasFocus;
        if (!hasFocus) {
            // Losing focus closes the soft keyboard and sends the typed name as a SetName action,
            // the same action onPause sends.
            InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(mName.getWindowToken(), 0);
            if (mName != null && mName.getContent() != null && mIDeviceSettingsPresenter != null) {
                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                action.actionType = IDeviceSettingsPresenter.Action.ActionType.SetName;
                action.name = mName.getContent();
                mIDeviceSettingsPresenter.setAction(action);
            }
        }
    }

    @Override
    public void onSelectionSelected(String text, SettingsItem settingsItem) {
        if (mIDeviceSettingsPresenter != null && settingsItem != null) {
            // Each selector row builds its entries from a presenter constant array and stores the
            // array index in mIndex, which the positive callback maps back to the value. The entry
            // equal to the current setting is preselected; if none is equal, nothing is
            // preselected.
            if (settingsItem == mLightDuration) {
                mSettingsSelectorSelectionItems.clear();

                for (int i = 0; i < IDeviceSettingsPresenter.LIGHT_DURATION.length; i++) {
                    DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item
                            = new DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem();
                    // Light duration values are formatted as seconds with long suffixes: 90
                    // becomes 1 minute 30 seconds, 3600 becomes 1 hour, and 0 becomes Off.
                    item.mName = getTimeString((double) IDeviceSettingsPresenter.LIGHT_DURATION[i],
                            new String[]{" hour", " minute", " second"}, new String[]{" hours", " minutes", " seconds"});
                    item.mIndex = i;

                    if (IDeviceSettingsPresenter.LIGHT_DURATION[i] == mIDeviceSettingsPresenter.getData().mLightDuration) {
                        item.mSelected = true;
                    }

                    mSettingsSelectorSelectionItems.add(item);
                }

                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.SettingsSelectorSelectionParameter(
                                DialogFragmentBuilder.DialogType.SettingsSelectorSelection,
                                getString(R.string.device_settings_light_duration),
                                mSettingsSelectorSelectionItems
                        ),
                        new DialogFragmentBuilder.ISettingsSelectorSelectionDialogBuilderUser() {
                            @Override
                            public void onPositiveClicked() {
                            }

                            @Override
                            public void onPositiveClicked(DialogFragmentBuilder.SettingsSelectorSelectionParameter
                                                                  .SettingsSelectorSelectionItem item) {
                                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                                action.actionType = IDeviceSettingsPresenter.Action.ActionType.SetLightDuration;
                                // item.mIndex is the array index stored above, so it maps straight
                                // back to the chosen duration.
                                action.mLightDuration = IDeviceSettingsPresenter.LIGHT_DURATION[item.mIndex];
                                mIDeviceSettingsPresenter.setAction(action);
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        }
                );
                mDialogFragmentType = DialogFragmentBuilder.DialogType.SettingsSelectorSelection;
            } else if (settingsItem == mLightSensitivity) {
                // The sensitivity chooser opens only for sensor devices; for other products the
                // tap does nothing.
                if (mIDeviceSettingsPresenter.getData().mProduct == Device.Product.Sensor) {
                    mSettingsSelectorSelectionItems.clear();

                    for (Sensor.PirSensitivity sensitivity : Sensor.PirSensitivity.values()) {
                        DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item
                                = new DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem();
                        item.mName = sensitivity.toString();
                        // Here mIndex holds the enum's value() instead of a position, and the
                        // callback converts it back with getPirSensitivity.
                        item.mIndex = sensitivity.value();

                        // Enum constants are compared by identity, so the current sensitivity is
                        // preselected.
                        if (sensitivity == mIDeviceSettingsPresenter.getData().mPirSensitivity) {
                            item.mSelected = true;
                        }

                        mSettingsSelectorSelectionItems.add(item);
                    }

                    mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                            getFragmentManager(),
                            new DialogFragmentBuilder.SettingsSelectorSelectionParameter(
                                    DialogFragmentBuilder.DialogType.SettingsSelectorSelection,
                                    getString(R.string.device_settings_light_sensitivity),
                                    mSettingsSelectorSelectionItems
                            ),
                            new DialogFragmentBuilder.ISettingsSelectorSelectionDialogBuilderUser() {
                                @Override
                                public void onPositiveClicked() {
                                }

                                @Override
                                public void onPositiveClicked(DialogFragmentBuilder.SettingsSelectorSelectionParameter
                                                                      .SettingsSelectorSelectionItem item) {
                                    IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                                    action.actionType = IDeviceSettingsPresenter.Action.ActionType.SetPirSensitivity;
                                    action.mPirSensitivity = Sensor.PirSensitivity.getPirSensitivity(item.mIndex);
                                    mIDeviceSettingsPresenter.setAction(action);
                                }

                                @Override
                                public void onNegativeClicked() {
                                }
                            }
                    );
                    mDialogFragmentType = DialogFragmentBuilder.DialogType.SettingsSelectorSelection;
                }
            } else if (settingsItem == mBuzzerDuration) {
                mSettingsSelectorSelectionItems.clear();

                for (int i = 0; i < IDeviceSettingsPresenter.BUZZER_DURATION.length; i++) {
                    DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item
                            = new DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem();
                    // Buzzer durations are divided by 1000 before they are formatted as seconds,
                    // so a stored 5000 shows as 5 seconds.
                    item.mName = getTimeString(IDeviceSettingsPresenter.BUZZER_DURATION[i] / 1000,
                            new String[]{" hour", " minute", " second"}, new String[]{" hours", " minutes", " seconds"});
                    item.mIndex = i;

                    // The match uses the raw stored value, not the divided one.
                    if (IDeviceSettingsPresenter.BUZZER_DURATION[i] == mIDeviceSettingsPresenter.getData().mBuzzerDuration) {
                        item.mSelected = true;
                    }

                    mSettingsSelectorSelectionItems.add(item);
                }

                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.SettingsSelectorSelectionParameter(
                                DialogFragmentBuilder.DialogType.SettingsSelectorSelection,
                                getString(R.string.device_settings_buzzer_duration),
                                mSettingsSelectorSelectionItems
                        ),
                        new DialogFragmentBuilder.ISettingsSelectorSelectionDialogBuilderUser() {
                            @Override
                            public void onPositiveClicked() {
                            }

                            @Override
                            public void onPositiveClicked(DialogFragmentBuilder.SettingsSelectorSelectionParameter
                                                                  .SettingsSelectorSelectionItem item) {
                                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                                action.actionType = IDeviceSettingsPresenter.Action.ActionType.SetBuzzerDuration;
                                action.mBuzzerDuration = IDeviceSettingsPresenter.BUZZER_DURATION[item.mIndex];
                                mIDeviceSettingsPresenter.setAction(action);
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        }
                );
                mDialogFragmentType = DialogFragmentBuilder.DialogType.SettingsSelectorSelection;
            } else if (settingsItem == mLightBrightness) {
                mSettingsSelectorSelectionItems.clear();

                for (int i = 0; i < IDeviceSettingsPresenter.LIGHT_BRIGHTNESS.length; i++) {
                    DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item
                            = new DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem();
                    // Brightness entries show the plain number with no unit.
                    item.mName = String.valueOf(IDeviceSettingsPresenter.LIGHT_BRIGHTNESS[i]);
                    item.mIndex = i;

                    if (IDeviceSettingsPresenter.LIGHT_BRIGHTNESS[i] == mIDeviceSettingsPresenter.getData().mLightBrightness) {
                        item.mSelected = true;
                    }

                    mSettingsSelectorSelectionItems.add(item);
                }

                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.SettingsSelectorSelectionParameter(
                                DialogFragmentBuilder.DialogType.SettingsSelectorSelection,
                                getString(R.string.device_settings_dim),
                                mSettingsSelectorSelectionItems
                        ),
                        new DialogFragmentBuilder.ISettingsSelectorSelectionDialogBuilderUser() {
                            @Override
                            public void onPositiveClicked() {
                            }

                            @Override
                            public void onPositiveClicked(DialogFragmentBuilder.SettingsSelectorSelectionParameter
                                                                  .SettingsSelectorSelectionItem item) {
                                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                                action.actionType = IDeviceSettingsPresenter.Action.ActionType.SetLightBrightness;
                                action.mLightBrightness = IDeviceSettingsPresenter.LIGHT_BRIGHTNESS[item.mIndex];
                                mIDeviceSettingsPresenter.setAction(action);
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        }
                );
                mDialogFragmentType = DialogFragmentBuilder.DialogType.SettingsSelectorSelection;
            } else if (settingsItem == mSetDevices) {
                // The set-devices and sensor-settings rows open sub-screens instead of dialogs.
                // They pass the device name under the same device_name key that this activity
                // reads.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("device_name", mDeviceName);
                intent.putExtras(bundle);
                goNextActivity(intent, DimmerAssignerActivity.class);
            } else if (settingsItem == mSensorSettings) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("device_name", mDeviceName);
                intent.putExtras(bundle);
                goNextActivity(intent, SensorSettingsActivity.class);
            } else if (settingsItem == mSensorDelayTime) {
                mSettingsSelectorSelectionItems.clear();

                for (int i = 0; i < IDeviceSettingsPresenter.DELAY_TIME.length; i++) {
                    DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem item
                            = new DialogFragmentBuilder.SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem();
                    // Delay entries use singular suffixes for a part of exactly 1: 1 gives 1
                    // second, 60 gives 1 minute, and 120 gives 2 minutes.
                    item.mName = getTimeString((double) IDeviceSettingsPresenter.DELAY_TIME[i],
                            new String[]{" hour", " minute", " second"}, new String[]{" hours", " minutes", " seconds"});
                    item.mIndex = i;

                    if (IDeviceSettingsPresenter.DELAY_TIME[i] == mIDeviceSettingsPresenter.getData().mDelayTime) {
                        item.mSelected = true;
                    }

                    mSettingsSelectorSelectionItems.add(item);
                }

                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.SettingsSelectorSelectionParameter(
                                DialogFragmentBuilder.DialogType.SettingsSelectorSelection,
                                getString(R.string.device_settings_sensor_delay_time),
                                mSettingsSelectorSelectionItems
                        ),
                        new DialogFragmentBuilder.ISettingsSelectorSelectionDialogBuilderUser() {
                            @Override
                            public void onPositiveClicked() {
                            }

                            @Override
                            public void onPositiveClicked(DialogFragmentBuilder.SettingsSelectorSelectionParameter
                                                                  .SettingsSelectorSelectionItem item) {
                                IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                                action.actionType = IDeviceSettingsPresenter.Action.ActionType.SetDelayTime;
                                // The chosen delay is looked up by the stored array index.
                                action.mDelayTime = IDeviceSettingsPresenter.DELAY_TIME[item.mIndex];
                                mIDeviceSettingsPresenter.setAction(action);
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        }
                );
                mDialogFragmentType = DialogFragmentBuilder.DialogType.SettingsSelectorSelection;
            }
        }
    }

    /*************************
     * Internal Functions
     ************************/
    protected void initData() {
        // getStringExtra returns null when the extra is missing, and that null then reaches the
        // presenter and the name hint.
        mDeviceName = getIntent().getStringExtra("device_name");

        // The presenter receives this activity as its view and the application context rather than
        // the activity context.
        mIDeviceSettingsPresenter = new DeviceSettingsPresenter(this, getApplicationContext(), mDeviceName);
    }

    protected void initView() {
        super.initView(true);

        //NAME BAR
        mName = (SettingsItem) findViewById(R.id.name);
        // The hint shows the launch name; the row's content is filled later by presenter updates.
        mName.setContentHint(mDeviceName);
        // Registers this activity as the row's ISettingsItemOperation listener.
        mName.setOperation(this);
        //WIFI BAR
        mWifi = (SettingsItem) findViewById(R.id.wifi);
        //MAC BAR
        mMac = (SettingsItem) findViewById(R.id.mac);
        //MODEL BAR
        mModel = (SettingsItem) findViewById(R.id.model);
        //IP BAR
        mIp = (SettingsItem) findViewById(R.id.ip);
        //TIME BAR
        mTime = (SettingsItem) findViewById(R.id.time);
        //ENERGY BAR
        mEnergy = (SettingsItem) findViewById(R.id.energy);
        //FIRMWARE BAR
        mFirmware = (SettingsItem) findViewById(R.id.firmware);
        // Firmware, Bluetooth and the rows below report to the same listener methods, which tell
        // them apart by reference.
        mFirmware.setOperation(this);
        //NETWORK BAR
        mNetwork = (SettingsItem) findViewById(R.id.network);
        //BLUTOOTH BAR
        mBluetooth = (SettingsItem) findViewById(R.id.bluetooth);
        mBluetooth.setOperation(this);
        // The row is shown only when every clause holds, the last one requiring a connection point
        // other than Controller; otherwise it is hidden.
        if (!"official".equals("official")
                && !"official".equals("alpha")
                && !"official".equals("beta")
                && ConnectionManager.getConnectionPoint() != ConnectionPoint.Controller) {
            mBluetooth.setVisibility(View.VISIBLE);
        } else {
            mBluetooth.setVisibility(View.GONE);
        }
        //CONNECTION TYPE BAR
        mConnectionType = (SettingsItem) findViewById(R.id.connectionType);
        //NETWORK INTERFACE BAR
        mNetworkInterface = (SettingsItem) findViewById(R.id.networkInterface);
        //LOCATE BUTTON
        mLocate = (Button) findViewById(R.id.locateButton);
        // Locate needs no confirmation and sends its action directly.
        mLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIDeviceSettingsPresenter != null) {
                    IDeviceSettingsPresenter.Action action = new IDeviceSettingsPresenter.Action();
                    action.actionType = IDeviceSettingsPresenter.Action.ActionType.Locate;
                    mIDeviceSettingsPresenter.setAction(action);
                }
            }
        });
        //REBOOT BUTTON
        mReboot = (Button) findViewById(R.id.rebootButton);
        mReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reboot and factory reset only open confirmation dialogs with this activity as
                // listener; the actions themselves are sent from onPositiveClicked.
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.RebootParameter(
                                DialogFragmentBuilder.DialogType.Reboot
                        ),
                        DeviceSettingsActivity.this
                );
                // Without this assignment onPositiveClicked would not send Reboot.
                mDialogFragmentType = DialogFragmentBuilder.DialogType.Reboot;
            }
        });
        //FACTORY RESET BUTTON
        mFactoryReset = (Button) findViewById(R.id.factoryResetButton);
        mFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                        getFragmentManager(),
                        new DialogFragmentBuilder.FactoryResetParameter(
                                DialogFragmentBuilder.DialogType.FactoryReset
                        ),
                        DeviceSettingsActivity.this
                );
                mDialogFragmentType = DialogFragmentBuilder.DialogType.FactoryReset;
            }
        });

        //LIGHT DURATION BAR
        mLightDuration = (SettingsItem) findViewById(R.id.lightDuration);
        mLightDuration.setOperation(this);
        //LIGHT SENSITIVITY BAR
        mLightSensitivity = (SettingsItem) findViewById(R.id.lightSensitivity);
        mLightSensitivity.setOperation(this);
        //BUZZER BAR
        mBuzzer = (SettingsItem) findViewById(R.id.buzzer);
        mBuzzer.setOperation(this);
        //BUZZER DURATION BAR
        mBuzzerDuration = (SettingsItem) findViewById(R.id.buzzerDuration);
        mBuzzerDuration.setOperation(this);

        //LIGHT BRIGHTNESS BAR
        mLightBrightness = (SettingsItem) findViewById(R.id.lightBrightness);
        mLightBrightness.setOperation(this);

        //SET DEVICES BAR
        mSetDevices = (SettingsItem) findViewById(R.id.setDevices);
        mSetDevices.setOperation(this);
        mSetDevices.setContent(getString(R.string.device_settings_led_combination));
        // The set-devices, PIR and sensor-settings rows start hidden. No method in this class
        // makes them visible, though updateStatusInner sets the PIR switch.
        mSetDevices.setVisibility(View.GONE);

        //PIR ENABLED BAR
        mPirEnabled = (SettingsItem) findViewById(R.id.pirEnabled);
        mPirEnabled.setOperation(this);
        mPirEnabled.setVisibility(View.GONE);

        //SET SENSOR BAR
        mSensorSettings = (SettingsItem) findViewById(R.id.sensorSettings);
        mSensorSettings.setOperation(this);
        mSensorSettings.setContent(getString(R.string.device_settings_sensor_settings));
        mSensorSettings.setVisibility(View.GONE);

        //SENSOR DELAY TIME BAR
        mSensorDelayTime = (SettingsItem) findViewById(R.id.sensorDelayTime);
        mSensorDelayTime.setOperation(this);

        //SENSOR INDICATOR LED
        mSensorIndicatorLed = (SettingsItem) findViewById(R.id.sensorIndicatorLed);
        mSensorIndicatorLed.setOperation(this);

        // Over a controller connection, the sensor delay and indicator-LED rows are hidden for
        // every product.
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            mSensorDelayTime.setVisibility(View.GONE);
            mSensorIndicatorLed.setVisibility(View.GONE);
        }

        //auto settings text view
        mOverview = (TextView) findViewById(R.id.overview);
        mAutoSettings = (TextView) findViewById(R.id.autoSettings);

        LinearLayout test = (LinearLayout) findViewById(R.id.locateLinearLayout);
    }

    /**
     * Splits a seconds count into whole hours, minutes and seconds. The cast drops any fraction,
     * so 3725.9 becomes 3725, which gives 1 hour, a remainder of 125, 2 minutes and 5 seconds.
     * Values beyond the int range clamp to its limits.
     */
    private int[] splitToComponentTimes(double totalSeconds) {
        int seconds = (int) totalSeconds;
        int hours = seconds / 3600;
        int remainder = seconds - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        // The order is hours, minutes, seconds, matching the suffix arrays' indexes.
        return new int[] {hours , mins , secs};
    }

    /**
     * Builds a label from the nonzero parts only, joined by single spaces. single[i] is used when
     * a part is exactly 1 and plural[i] otherwise. With long suffixes, 3660 gives 1 hour 1 minute
     * and 7200 gives 2 hours.
     */
    private String getTimeString(double totalSeconds, String[] single, String[] plural) {
        String time = "";

        // Suffix arrays shorter than three give an empty string instead of indexing past their
        // end.
        if (single.length < 3 || plural.length < 3) return time;

        int[] hms = splitToComponentTimes(totalSeconds);
        if (hms[0] != 0) {
            if (hms[0] == 1) {
                time = Integer.toString(hms[0]) + single[0];
            } else {
                time = Integer.toString(hms[0]) + plural[0];
            }
        }
        if (hms[1] != 0) {
            // A space is added only when an earlier part was written, so 65 gives 1 minute 5
            // seconds with no leading space.
            if (!time.isEmpty()) {
                time += " ";
            }
            if (hms[1] == 1) {
                time += Integer.toString(hms[1]) + single[1];
            } else {
                time += Integer.toString(hms[1]) + plural[1];
            }
        }
        if (hms[2] != 0) {
            if (!time.isEmpty()) {
                time += " ";
            }
            if (hms[2] == 1) {
                time += Integer.toString(hms[2]) + single[2];
            } else {
                time += Integer.toString(hms[2]) + plural[2];
            }
        }
        // A total under one second leaves every part at zero and shows Off.
        if (time.isEmpty()) {
            time = "Off";
        }

        return time;
    }

    private void createProgress() {
        // Shows the progress dialog and posts a new finish timer. Each call replaces
        // mTimerRunnable with the new runnable.
        mDialogBuilder = DialogBuilder.newInstance(
                getFragmentManager(),
                new DialogBuilder.DialogParameter(
                        DialogBuilder.DialogType.Progress
                )
        );
        // Records that the current DialogBuilder dialog is the progress dialog.
        mDialogType = DialogBuilder.DialogType.Progress;

        // Finish the activity once the timeout has passed.
        mTimerRunnable = new TimerRunnable(this);
        // After TIMER milliseconds the runnable finishes the activity if it still exists, whether
        // or not the presenter has answered in the meantime.
        mHandler.postDelayed(mTimerRunnable, TIMER);
    }
}
