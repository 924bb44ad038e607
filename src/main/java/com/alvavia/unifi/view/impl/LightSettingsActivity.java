/*
 * Shows and edits the settings of one light, named by the "device_name" intent extra, and passes
 * every user request to a presenter as an Action. The presenter calls updateStatus, which reads
 * its data and repaints the rows, title and buttons on the UI thread. Reboot, factory reset and
 * firmware upgrade open a confirmation dialog and record its type in mDialogFragmentType, so the
 * shared onPositiveClicked knows which Action to send. Confirming a dialog, or pressing back with
 * unsaved changes, shows a progress dialog and posts a timer that finishes the activity after five
 * seconds.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.LightSettingsPresenter;
import com.alvavia.unifi.presenter.interfaces.ILightSettingsPresenter;
import com.alvavia.unifi.presenter.interfaces.ILightSettingsPresenter.Action;
import com.alvavia.unifi.presenter.interfaces.ILightSettingsPresenter.Action.ActionType;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.Utility;
import com.alvavia.unifi.view.interfaces.ILightSettingsView;
import com.alvavia.unifi.view.utility.DialogBuilder;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder.DialogType;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder.FactoryResetParameter;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder.FirmwareUpdateChannelChangeParameter;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder.FirmwareUpgradeAdoptedByControllerParameter;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder.FirmwareUpgradeParameter;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder.IDialogBuilderUser;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder.IFirmwareUpdateChannelChangeDialogBuilderUser;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder.RebootParameter;
import com.alvavia.unifi.view.utility.SettingsItem;
import com.alvavia.unifi.view.utility.SettingsItem.ISettingsItemOperation;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

/**
 * Implements the presenter's view contract plus the dialog and settings-row callbacks, so one
 * instance receives both presenter updates and user events.
 */
public class LightSettingsActivity extends BaseActivity implements ILightSettingsView, IDialogBuilderUser, ISettingsItemOperation {
    private static final String TAG = "LightSettingsActivity";
    /**
     * Static and bound to the main looper, so the delayed finish runs on the UI thread; any
     * pending runnable must be removed in onDestroy.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between showing the progress dialog and finishing the activity.
     */
    private static final int TIMER = 5000;

    private String mDeviceName;

    private DialogBuilder mDialogBuilder;
    /**
     * Set together with mDialogBuilder in createProgress.
     */
    private DialogBuilder.DialogType mDialogType;

    private DialogFragmentBuilder mDialogFragmentBuilder;
    /**
     * Records which dialog was opened last, so onPositiveClicked can map the confirmation to the
     * matching Action.
     */
    private DialogType mDialogFragmentType;

    private SettingsItem mName;
    private SettingsItem mWifi;
    private SettingsItem mMac;
    private SettingsItem mModel;
    private SettingsItem mIp;
    private SettingsItem mTime;
    private SettingsItem mEnergy;
    private SettingsItem mFirmware;
    private SettingsItem mNetwork;
    private SettingsItem mConnectionType;
    private SettingsItem mNetworkInterface;
    private SettingsItem mBluetooth;

    private Button mLocate;
    private Button mReboot;
    private Button mFactoryReset;

    private TimerRunnable mTimerRunnable;

    private ILightSettingsPresenter mILightSettingsPresenter;

    /**
     * True while the name row has focus; updateStatusInner then leaves the title and name field
     * alone so the user's typing is not overwritten by data the presenter has not yet synced.
     */
    private boolean mNameFocus = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_settings);
        // initData must run first: initView uses mDeviceName as the name hint, and the presenter
        // must exist before any row callbacks fire.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mILightSettingsPresenter != null) {
            mILightSettingsPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Dialogs are dismissed before the activity is paused.
        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
        }

        if (mDialogFragmentBuilder != null) {
            mDialogFragmentBuilder.dismissDialog();
        }

        // Leaving the screen commits whatever is in the name field as a SetName action before the
        // presenter is paused.
        if (mName != null && mName.getContent() != null && mILightSettingsPresenter != null) {
            /*
            We assume that if user input new name or keyboard, then the name and keyboard cannot be null
             */
            Action action = new Action();
            action.actionType = ActionType.SetName;
            action.name = mName.getContent();
            mILightSettingsPresenter.setAction(action);
            mILightSettingsPresenter.onPause();
            // Clearing focus triggers onFocusChanged(false), which sets mNameFocus back to false.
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
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        if (mILightSettingsPresenter != null) {
            mILightSettingsPresenter.onDestroy();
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
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_firmware_update_channel_change:
                // The channel-change dialog gets its own callback object, so the chosen channel is
                // delivered straight to the presenter instead of going through this activity's
                // onPositiveClicked.
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new FirmwareUpdateChannelChangeParameter(DialogType.FirmwareUpdateChannelChange), new IFirmwareUpdateChannelChangeDialogBuilderUser() {
                    @Override
                    public void onPositiveClicked(Utility.FirmwareUpdateChannel firmwareUpdateChannel) {
                        if (mILightSettingsPresenter != null) {
                            Action action = new Action();
                            action.actionType = ActionType.FirmwareUpdateChannelChange;
                            action.firmwareUpdateChannel = firmwareUpdateChannel;
                            mILightSettingsPresenter.setAction(action);
                        }
                    }

                    @Override
                    public void onNegativeClicked() {

                    }

                    @Override
                    public void onPositiveClicked() {

                    }
                });
                mDialogFragmentType = DialogType.FirmwareUpdateChannelChange;
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With pending changes, back does not leave at once: a SaveConfig action is sent and the
        // progress dialog's timer finishes the activity five seconds later.
        if (mILightSettingsPresenter != null
                && mILightSettingsPresenter.isAttributeChange()) {
            Action action = new Action();
            action.actionType = ActionType.SaveConfig;
            mILightSettingsPresenter.setAction(action);
            createProgress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void updateStatus() {
        if (mILightSettingsPresenter == null) {
            return;
        }

        // The data object is built on the calling thread and only that object is handed to the UI
        // thread.
        final ILightSettingsPresenter.LightSettingsData lightSettingsData = new ILightSettingsPresenter.LightSettingsData(mILightSettingsPresenter.getData());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(lightSettingsData);
            }
        });
    }

    /**
     * Repaints every row from the data; each row is checked for null, so a call before initView
     * changes nothing.
     */
    private void updateStatusInner(final ILightSettingsPresenter.LightSettingsData data) {
        /*
        To update toolbar title, after user update the name, the new title may won't update immediately.
        This because user need sync this new name which user created on local to cloud.
        Here we simply use boolean to indicate is user operating the name.
         */
        if (!mNameFocus
                && data.mName != null
                && getTitle() != null
                && !data.mName.equals(getTitle().toString())) {

            // When offline the title becomes the name plus "(Offline)", which never equals
            // data.mName, so the title is set again on every later update while offline.
            if (data.mOnline) {
                setTitle(data.mName);
            } else {
                setTitle(data.mName + "(Offline)");
            }
        }

        // The field is only replaced when it already has content that differs from the presenter's
        // name and the user is not editing it.
        if (mName != null
                && !mNameFocus
                && data.mName != null
                && mName.getContent() != null
                && !data.mName.equals(mName.getContent())) {
            mName.setContent(data.mName);
        }

        if (mWifi != null) {
            mWifi.setContent(data.mWifi);

            // The "not connected" text wins over the quality value. Otherwise quality picks the
            // icon: 80 gives the four-bar icon, 50 three bars, 20 two bars; a value below 0 or
            // above 100 leaves the current icon unchanged.
            if (getString(R.string.light_settings_wifi_not_connected).equals(data.mWifi)) {
                mWifi.setIcon(R.drawable.ic_wifi_1_c);
            } else if (data.mWifiQuality > 66
                    && data.mWifiQuality <= 100) {
                mWifi.setIcon(R.drawable.ic_wifi_4_c);
            } else if (data.mWifiQuality > 33
                    && data.mWifiQuality <= 66) {
                mWifi.setIcon(R.drawable.ic_wifi_3_c);
            } else if (data.mWifiQuality >= 0
                    && data.mWifiQuality <= 33) {
                mWifi.setIcon(R.drawable.ic_wifi_2_c);
            }
        }

        if (mMac != null) {
            mMac.setContent(data.mMac);
        }

        if (mModel != null) {
            mModel.setContent(data.mModel);
        }

        if (mIp != null) {
            mIp.setContent(data.mIp);
        }

        // The empty array is always replaced before it is read, because arr is only indexed inside
        // the mTime check.
        int[] arr = new int[]{};
        String time = "";
        if (mTime != null) {
            // Only non-zero parts are printed. For 3725.9 seconds the parts are 1, 2, 5, giving
            // "1h 2m 5s". With zero hours the text starts with a space, as in " 2m 5s", and zero
            // seconds overall gives an empty string.
            arr = splitToComponentTimes(data.mTime);

            if (0 != arr[0]) {
                time += Integer.toString(arr[0]) + "h";
            }
            if (0 != arr[1]) {
                time += " " + Integer.toString(arr[1]) + "m";
            }
            if (0 != arr[2]) {
                time += " " + Integer.toString(arr[2]) + "s";
            }

            mTime.setContent(time);
        }

        if (mEnergy != null) {
            mEnergy.setContent(data.mEnergy + " Watts");
        }

        if (mFirmware != null) {
            mFirmware.setContent(data.mFirmware);

            // The firmware row's operation button is shown only when an update is needed; for an
            // adopted device its colour is changed as well.
            if (data.mFirmwareNeedUpdate) {
                mFirmware.setOperationVisibility(true);

                if (data.mAdopted) {
                    mFirmware.setOperationColor(R.color.colorLightSettingsBorder);
                }
            } else {
                mFirmware.setOperationVisibility(false);
            }
        }

        if (mNetwork != null) {
            mNetwork.setContent(data.mNetwork);
        }

        if (mLocate != null) {
            // Locate and reboot are enabled only while the device is online; the locate button is
            // highlighted while a locate is in progress.
            mLocate.setEnabled(data.mOnline);
            mLocate.setBackgroundResource(data.mLocateController.getIsLocating() ? R.drawable.light_settings_border_highlight : R.drawable.light_settings_border);
            mLocate.setTextColor(ContextCompat.getColor(data.mLocateController.getIsLocating()? getApplicationContext() : getApplicationContext(), data.mLocateController.getIsLocating() ? R.color.colorPrimary : R.color.colorTextLedModel));
        }

        if (mReboot != null) {
            mReboot.setEnabled(data.mOnline);
        }

        if (mBluetooth != null) {
            mBluetooth.setSwitcher(data.mBluetooth);
        }

        // Each map key is used as a regular expression searched within the raw connection type;
        // the first key in the map's iteration order that matches sets the label and stops the
        // loop. If no key matches, the row keeps its earlier content.
        if (mConnectionType != null && data.mConnectionType != null) {
            for (String key : com.alvavia.unifi.view.utility.Utility.CONNECTION_TYPE_MAP.keySet()) {
                if (Pattern.compile(key).matcher(data.mConnectionType).find()) {
                    mConnectionType.setContent(com.alvavia.unifi.view.utility.Utility.CONNECTION_TYPE_MAP.get(key));
                    break;
                }
            }
        }

        if (mNetworkInterface != null) {
            // Unlike the row above, this one shows the raw connection type string without mapping.
            mNetworkInterface.setContent(data.mConnectionType);
        }
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void onNegativeClicked() {

    }

    @Override
    public void onPositiveClicked() {
        // Only factory reset, firmware upgrade and reboot send an Action here; any other dialog
        // type sends nothing.
        switch (mDialogFragmentType) {
            case FactoryReset:
                if (mILightSettingsPresenter != null) {
                    Action action = new Action();
                    action.actionType = ActionType.FactoryReset;
                    mILightSettingsPresenter.setAction(action);
                }
                break;

            case FirmwareUpgrade:
                if (mILightSettingsPresenter != null) {
                    Action action = new Action();
                    action.actionType = ActionType.FirmwareUpgrade;
                    mILightSettingsPresenter.setAction(action);
                }
                break;

            case Reboot:
                if (mILightSettingsPresenter != null) {
                    Action action = new Action();
                    action.actionType = ActionType.Reboot;
                    mILightSettingsPresenter.setAction(action);
                }
                break;

            default:
                break;
        }

        // The progress dialog and the five-second finish timer start for every confirmation,
        // including types that sent no Action.
        createProgress();
    }


    @Override
    public void onSelectionSelected(String selected, SettingsItem item) {

    }

    /**
     * Called when a row's operation control is used; only the firmware row is given this activity
     * as its operation target in initView, so this opens the upgrade dialog.
     */
    @Override
    public void onOperated() {
        if (mILightSettingsPresenter != null) {
            // An adopted device gets a different dialog type, which onPositiveClicked does not
            // turn into an Action.
            if (mILightSettingsPresenter.getData().mAdopted) {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(),
                        new FirmwareUpgradeAdoptedByControllerParameter(DialogType.FirmwareUpgradeAdoptedByController), this);
                mDialogFragmentType = DialogType.FirmwareUpgradeAdoptedByController;
            } else {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(),
                        new FirmwareUpgradeParameter(DialogType.FirmwareUpgrade), this);
                mDialogFragmentType = DialogType.FirmwareUpgrade;
            }
        }
    }

    @Override
    public void onSwitcherChecked(boolean isChecked, SettingsItem item) {
        if (mILightSettingsPresenter != null && item != null) {
            // Compared by reference, since this activity is the operation target of several rows
            // and only the Bluetooth switch sends an action.
            if (item == mBluetooth) {
                Action action = new Action();
                action.actionType = ActionType.EnableBluetooth;
                action.mBluetoothEnabled = isChecked;
                mILightSettingsPresenter.setAction(action);
            }
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        /*
        Local name changed will affect the toolbar title, but after user submit the name, the value may won't changed immediately.
        We use this to avoid name which user enter rewrite by old name which the old name got from controller not synced yet.
        */
        mNameFocus = hasFocus;
        // Losing focus ends editing: the keyboard is hidden and the current text is sent as the
        // new name.
        if (!hasFocus) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mName.getWindowToken(), 0);

            if (mName != null && mName.getContent() != null && mILightSettingsPresenter != null) {
                Action action = new Action();
                action.actionType = ActionType.SetName;
                action.name = mName.getContent();
                mILightSettingsPresenter.setAction(action);
            }
        }
    }

    protected void initData() {
        mDeviceName = getIntent().getStringExtra("device_name");
        // The presenter gets this activity as its view and the application context, so it does not
        // need to hold the activity as a context.
        mILightSettingsPresenter = new LightSettingsPresenter(this, getApplicationContext(), mDeviceName);
    }

    protected void initView() {
        // Must follow setContentView, because every row and button is looked up from the inflated
        // layout.
        super.initView(true);

        mName = (SettingsItem) findViewById(R.id.name);
        // The device name from the intent is shown as a hint until the presenter supplies the real
        // name.
        mName.setContentHint(mDeviceName);
        mName.setOperation(this);

        mWifi = (SettingsItem) findViewById(R.id.wifi);

        mMac = (SettingsItem) findViewById(R.id.mac);

        mModel = (SettingsItem) findViewById(R.id.model);

        mIp = (SettingsItem) findViewById(R.id.ip);

        mTime = (SettingsItem) findViewById(R.id.time);

        mEnergy = (SettingsItem) findViewById(R.id.energy);

        mFirmware = (SettingsItem) findViewById(R.id.firmware);
        mFirmware.setOperation(this);

        mNetwork = (SettingsItem) findViewById(R.id.network);

        mConnectionType = (SettingsItem) findViewById(R.id.connectionType);

        mNetworkInterface = (SettingsItem) findViewById(R.id.networkInterface);

        mBluetooth = (SettingsItem) findViewById(R.id.bluetooth);
        mBluetooth.setOperation(this);

        mLocate = (Button) findViewById(R.id.locateButton);
        mLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mILightSettingsPresenter != null) {
                    Action action = new Action();
                    action.actionType = ActionType.Locate;
                    mILightSettingsPresenter.setAction(action);
                }
            }
        });

        mReboot = (Button) findViewById(R.id.rebootButton);
        mReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog type is recorded after the builder is created; onPositiveClicked
                // reads it when the dialog is confirmed.
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new RebootParameter(DialogType.Reboot), LightSettingsActivity.this);
                mDialogFragmentType = DialogType.Reboot;
            }
        });

        mFactoryReset = (Button) findViewById(R.id.factoryResetButton);
        mFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new FactoryResetParameter(DialogType.FactoryReset), LightSettingsActivity.this);
                mDialogFragmentType = DialogType.FactoryReset;
            }
        });
    }

    /**
     * Splits a duration in seconds into hours, minutes and seconds. The fraction is dropped by the
     * int cast, so 3725.9 becomes 3725: hours 1, remainder 125, minutes 2, seconds 5.
     */
    public static int[] splitToComponentTimes(double seconds) {
        int longVal = (int) seconds;
        int hours = longVal / 3600;
        int remainder = longVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        int[] ints = { hours, mins, secs };
        return ints;
    }

    /**
     * Shows a progress dialog and schedules the activity to finish after TIMER milliseconds on the
     * main-looper handler; onDestroy removes the runnable stored in mTimerRunnable.
     */
    private void createProgress() {
        mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.Progress));
        mDialogType = DialogBuilder.DialogType.Progress;
        mTimerRunnable = new TimerRunnable(LightSettingsActivity.this);
        mHandler.postDelayed(mTimerRunnable, TIMER);
    }

    /**
     * Static with a weak reference so that the runnable waiting in the static handler does not
     * keep a destroyed activity in memory.
     */
    private static final class TimerRunnable implements Runnable {
        private final WeakReference<LightSettingsActivity> mLightSettingsActivity;

        private TimerRunnable(LightSettingsActivity lightSettingsActivity) {
            mLightSettingsActivity = new WeakReference<>(lightSettingsActivity);
        }

        @Override
        public void run() {
            LightSettingsActivity lightSettingsActivity = mLightSettingsActivity.get();
            // If the activity has already been collected there is nothing to finish.
            if (lightSettingsActivity != null) {
                lightSettingsActivity.finish();
            }
        }
    }
}
