/*
 * Shows and edits the settings of one dimmer device, named by the "device_name" intent extra, as
 * the view side of a presenter pair. onCreate builds a DimmerSettingsPresenter and the activity
 * passes its lifecycle calls on to it. Each user gesture (a switch toggle, a name edit, a button
 * press, a dialog confirmation) becomes an IDimmerSettingsPresenter.Action handed to setAction.
 * The presenter calls back updateStatus, which snapshots its data and repaints the rows on the UI
 * thread. Confirmation dialogs share mDialogFragmentType so the common onPositiveClicked knows
 * which action to send, and a confirmed action or a pending save shows a progress dialog and then
 * finishes the screen after a delay.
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

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.DimmerSettingsPresenter;
import com.alvavia.unifi.presenter.interfaces.IDimmerSettingsPresenter;
import com.alvavia.unifi.presenter.utility.Utility;
import com.alvavia.unifi.view.interfaces.IDimmerSettingsView;
import com.alvavia.unifi.view.utility.DialogBuilder;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;
import com.alvavia.unifi.view.utility.SettingsItem;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DimmerSettingsActivity extends BaseActivity implements IDimmerSettingsView,
        DialogFragmentBuilder.IDialogBuilderUser,
        SettingsItem.ISettingsItemOperation{
    private static final String TAG = DimmerSettingsActivity.class.getSimpleName();
    /**
     * Delay in milliseconds between showing the progress dialog and TimerRunnable finishing the
     * activity.
     */
    private static final int TIMER = 5000;
    private IDimmerSettingsPresenter mIDimmerSettingsPresenter;
    /**
     * True while the name row holds focus; updateStatusInner then leaves the title and the name
     * text alone, so a refresh from the presenter does not overwrite what the user is typing.
     */
    private boolean mNameFocus = false;

    private SettingsItem mName;
    private SettingsItem mMac;
    private SettingsItem mModel;
    private SettingsItem mIp;
    private SettingsItem mEnergy;
    private SettingsItem mAssignGroup;
    private SettingsItem mRimState;
    private SettingsItem mUpTime;
    private SettingsItem mFirmware;
    private SettingsItem mBluetooth;
    private SettingsItem mConnectionType;
    private SettingsItem mNetworkInterface;
    private SettingsItem mSwitchMode;
    private Button mLocate;
    private Button mReboot;
    private Button mFactoryReset;
    /**
     * Read from the intent in initData; it identifies the device to the presenter and becomes the
     * name row's hint.
     */
    private String mDeviceName;
    private DialogFragmentBuilder mDialogFragmentBuilder;
    /**
     * Which confirmation dialog was opened last; onPositiveClicked switches on it, so it is set
     * every time mDialogFragmentBuilder is replaced.
     */
    private DialogFragmentBuilder.DialogType mDialogFragmentType;
    private DialogBuilder mDialogBuilder;
    private DialogBuilder.DialogType mDialogType;
    /**
     * Static handler on the main looper, so the delayed finish runs on the UI thread;
     * TimerRunnable keeps only a weak reference, so the pending post does not hold the activity
     * itself.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private TimerRunnable mTimerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dimmer_settings);

        // initData runs first because initView reads mDeviceName for the name hint.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != mIDimmerSettingsPresenter) {
            mIDimmerSettingsPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Open dialogs are dismissed when the screen leaves the foreground.
        if (null != mDialogBuilder) {
            mDialogBuilder.dismissDialog();
        }

        if (null != mDialogFragmentBuilder) {
            mDialogFragmentBuilder.dismissDialog();
        }

        // A name typed but not yet committed by a focus change is still sent as SetName before the
        // presenter pauses; the presenter's onPause is reached only inside this branch.
        if (mName != null
                && mName.getContent() != null
                && mIDimmerSettingsPresenter != null) {
            IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
            action.actionType = IDimmerSettingsPresenter.Action.ActionType.SetName;
            action.name = mName.getContent();

            mIDimmerSettingsPresenter.setAction(action);
            mIDimmerSettingsPresenter.onPause();

            // Focus is dropped after the name has been handed to the presenter.
            if (mName.hasFocus()) {
                mName.clearFocus();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != mIDimmerSettingsPresenter) {
            mIDimmerSettingsPresenter.onDestroy();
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
        // Only the firmware update channel entry is handled here; any other item goes to the base
        // class.
        if (id != R.id.menu_firmware_update_channel_change) {
            return super.onOptionsItemSelected(item);
        }

        // This dialog gets its own anonymous listener, so the chosen channel arrives as an
        // argument and never passes through the activity's shared onPositiveClicked switch; the
        // argument-less callbacks do nothing.
        mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(
                getFragmentManager(),
                new DialogFragmentBuilder.FirmwareUpdateChannelChangeParameter(DialogFragmentBuilder.DialogType.FirmwareUpdateChannelChange),
                new DialogFragmentBuilder.IFirmwareUpdateChannelChangeDialogBuilderUser() {
                    @Override
                    public void onPositiveClicked(Utility.FirmwareUpdateChannel firmwareUpdateChannel) {
                        if (null != mIDimmerSettingsPresenter) {
                            IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                            action.actionType = IDimmerSettingsPresenter.Action.ActionType.FirmwareUpdateChannelChange;
                            action.mFirmwareUpdateChannel = firmwareUpdateChannel;
                            mIDimmerSettingsPresenter.setAction(action);
                        }
                    }

                    @Override
                    public void onPositiveClicked() {

                    }

                    @Override
                    public void onNegativeClicked() {

                    }
                });
        mDialogFragmentType = DialogFragmentBuilder.DialogType.FirmwareUpdateChannelChange;

        return true;
    }

    @Override
    public void onBackPressed() {
        // When the presenter reports a changed attribute, back sends SaveConfig and shows progress
        // instead of leaving; the screen then closes through TimerRunnable after TIMER. With
        // nothing changed it behaves as a normal back press.
        if (mIDimmerSettingsPresenter != null && mIDimmerSettingsPresenter.isAttributeChange()) {
            IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
            action.actionType = IDimmerSettingsPresenter.Action.ActionType.SaveConfig;
            mIDimmerSettingsPresenter.setAction(action);

            createProgress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void updateStatus() {
        if(mIDimmerSettingsPresenter == null){
            return;
        }
        // A new DimmerSettingsData is built from the presenter's data here, on the calling thread,
        // and the UI-thread runnable reads only that object.
        final IDimmerSettingsPresenter.DimmerSettingsData dimmerSettingsData = new IDimmerSettingsPresenter.DimmerSettingsData(mIDimmerSettingsPresenter.getData());

        // Views are touched only inside runOnUiThread, which runs at once when already on the UI
        // thread and otherwise posts to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(dimmerSettingsData);
            }
        });
    }

    private void updateStatusInner(IDimmerSettingsPresenter.DimmerSettingsData data){
        // The title follows the device name unless the name row is focused. An offline device
        // named "Kitchen" gets "Kitchen(Offline)", which never equals mName, so that title is set
        // again on each update.
        if (mNameFocus == false && data.mName != null && getTitle() != null && !data.mName.equals(getTitle().toString())) {
            if (data.mOnline) {
                setTitle(data.mName);
            } else {
                String deviceName = data.mName + "(Offline)";
                setTitle(deviceName);
            }
        }

        // The name row is replaced only when it is not being edited and differs from the
        // presenter's name.
        if (mName != null
                && mNameFocus == false
                && data.mName != null
                && mName.getContent() != null
                && !data.mName.equals(mName.getContent())) {
            mName.setContent(data.mName);
        }

        if (mRimState != null) {
            mRimState.setSwitcher(data.mRimState);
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

        if (mAssignGroup != null) {
            // Groups are joined one per line, each prefixed with "-": ["A", "B"] gives "-A\n-B",
            // and an empty list gives an empty row.
            String groups = "";
            for(int i = 0; i < data.mControllableGroup.size(); i++){
                if(i == data.mControllableGroup.size()-1){
                    groups +=  "-" + data.mControllableGroup.get(i);
                }else{
                    groups +=  "-" + data.mControllableGroup.get(i) + "\n";
                }

            }
            mAssignGroup.setContent(groups);
        }

        if (mEnergy != null) {
            mEnergy.setContent(data.mEnergy);
        }

        if (mUpTime != null) {
            String upTime = "";
            // Seconds are split into hours, minutes and seconds and zero parts are left out:
            // 3725.9 becomes 3725, then [1, 2, 5], then "1h 2m 5s". With zero hours the text
            // starts with a space, so 60 gives " 1m", and 0 gives an empty string.
            int[] timesInt = splitToComponentTimes(data.mUpTime);
            if (timesInt[0] != 0) {
                upTime = Integer.toString(timesInt[0]) + "h";
            }
            if (timesInt[1] != 0) {
                upTime += " ";
                upTime += Integer.toString(timesInt[1]) + "m";
            }
            if (timesInt[2] != 0) {
                upTime += " ";
                upTime += Integer.toString(timesInt[2]) + "s";
            }
            mUpTime.setContent(upTime);
        }

        // This later write adds the " Watts" unit and replaces the plain value written above, so
        // it is what the row shows.
        if (mEnergy != null) {
            mEnergy.setContent(data.mEnergy + " Watts");
        }

        if (mFirmware != null) {
            mFirmware.setContent(data.mFirmware);
            // The firmware row's operation appears only when an update is needed. Adopted devices
            // also get the border colour, which nothing here sets back.
            if (data.mFirmwareNeedUpdate) {
                mFirmware.setOperationVisibility(true);
                if (true == data.mAdopted) {
                    mFirmware.setOperationColor(R.color.colorLightSettingsBorder);
                }
            } else {
                mFirmware.setOperationVisibility(false);
            }
        }

        // Reboot and Locate can be pressed only while the device is online.
        if (mReboot != null) {
            mReboot.setEnabled(data.mOnline);
        }

        Button mFactoryReset = this.mFactoryReset;

        if (mLocate != null) {
            mLocate.setEnabled(data.mOnline);
            // While locating, the button uses the highlighted border and primary text colour;
            // otherwise it uses the plain border and model text colour.
            mLocate.setBackgroundResource(data.mLocateController.getIsLocating()?
                    R.drawable.light_settings_border_highlight:
                    R.drawable.light_settings_border);
            mLocate.setTextColor(data.mLocateController.getIsLocating()?
                    ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary):
                    ContextCompat.getColor(getApplicationContext(), R.color.colorTextLedModel));
        }

        if (mBluetooth != null) {
            mBluetooth.setSwitcher(data.mBluetooth);
        }

        // Each key of CONNECTION_TYPE_MAP is compiled as a regular expression and searched for
        // anywhere in the connection string. The first key that matches, in the map's iteration
        // order, supplies the label and ends the loop. If no key matches, the row keeps its
        // previous content.
        if (mConnectionType != null && data.mConnectionType != null) {
            for (String type : com.alvavia.unifi.view.utility.Utility.CONNECTION_TYPE_MAP.keySet()) {
                Pattern pattern = Pattern.compile(type);
                Matcher matcher = pattern.matcher(data.mConnectionType);

                if (matcher.find()) {
                    mConnectionType.setContent(com.alvavia.unifi.view.utility.Utility.CONNECTION_TYPE_MAP.get(type));
                    break;
                }
            }
        }

        // The network interface row shows the raw connection string, unlike the mapped label
        // above.
        if (mNetworkInterface != null) {
            mNetworkInterface.setContent(data.mConnectionType);
        }

        if (mSwitchMode != null) {
            // The switch is written only when its state differs. The row title names the current
            // mode, switch or dimmer.
            if (mSwitchMode.getSwitcher() != data.mSwitchMode) {
                mSwitchMode.setSwitcher(data.mSwitchMode);
            }
            mSwitchMode.setTitle(data.mSwitchMode ?
                    getResources().getString(R.string.dimmer_settings_switch_mode) :
                    getResources().getString(R.string.dimmer_settings_dimmer_mode));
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
    public void onSelectionSelected(String content, SettingsItem settingsItem) {
        return;
    }

    @Override
    public void onPositiveClicked() {
        // Shared confirm callback for dialogs opened with this activity as listener; the recorded
        // dialog type selects the action. FirmwareUpgradeAdoptedByController reaches the default
        // case, so it sends nothing but still shows progress.
        switch (mDialogFragmentType) {
            case FactoryReset:
                if (null != mIDimmerSettingsPresenter) {
                    IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                    action.actionType = IDimmerSettingsPresenter.Action.ActionType.FactoryReset;
                    mIDimmerSettingsPresenter.setAction(action);
                }
                break;
            case Reboot:
                if (null != mIDimmerSettingsPresenter) {
                    IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                    action.actionType = IDimmerSettingsPresenter.Action.ActionType.Reboot;
                    mIDimmerSettingsPresenter.setAction(action);
                }
                break;
            case FirmwareUpgrade:
                if (null != mIDimmerSettingsPresenter) {
                    IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                    action.actionType = IDimmerSettingsPresenter.Action.ActionType.FirmwareUpgrade;
                    mIDimmerSettingsPresenter.setAction(action);
                }
                break;
            default:
                break;
        }

        // Runs for every dialog type, so each confirmation also starts the timed finish.
        createProgress();
    }

    @Override
    public void onOperated(){
        if (null != mIDimmerSettingsPresenter) {
            if (mIDimmerSettingsPresenter.getData().mAdopted) {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.FirmwareUpgradeAdoptedByControllerParameter(DialogFragmentBuilder.DialogType.FirmwareUpgradeAdoptedByController), this);
                mDialogFragmentType = DialogFragmentBuilder.DialogType.FirmwareUpgradeAdoptedByController;
            } else {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.FirmwareUpgradeParameter(DialogFragmentBuilder.DialogType.FirmwareUpgrade), this);
                mDialogFragmentType = DialogFragmentBuilder.DialogType.FirmwareUpgrade;
            }
        }
    }

    @Override
    public void onSwitcherChecked(boolean isChecked, SettingsItem settingsItem){
        // The row is recognised by reference comparison with the stored fields, and the new switch
        // state goes into the matching Action field.
        if (null != mIDimmerSettingsPresenter &&
                null != settingsItem) {
            if (settingsItem == mRimState) {
                IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                action.actionType = IDimmerSettingsPresenter.Action.ActionType.RimState;
                action.mRimState = isChecked;
                mIDimmerSettingsPresenter.setAction(action);
            } else if (settingsItem == mBluetooth) {
                IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                action.actionType = IDimmerSettingsPresenter.Action.ActionType.EnableBluetooth;
                action.mBluetoothEnabled = isChecked;
                mIDimmerSettingsPresenter.setAction(action);
            } else if (settingsItem == mSwitchMode) {
                IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                action.actionType = IDimmerSettingsPresenter.Action.ActionType.SwitchMode;
                action.mSwitchMode = isChecked;
                mIDimmerSettingsPresenter.setAction(action);
            }
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        mNameFocus = hasFocus;
        if (hasFocus == false) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);

            if (mName != null
                    && mName.getContent() != null
                    && mIDimmerSettingsPresenter != null) {
                IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                action.actionType = IDimmerSettingsPresenter.Action.ActionType.SetName;
                action.name = mName.getContent();

                mIDimmerSettingsPresenter.setAction(action);
            }
        }
    }


    private void initData() {
        Intent intent;
        intent = getIntent();
        // Null if the extra is absent; the presenter and the hint then receive null.
        mDeviceName = intent.getStringExtra("device_name");

        mIDimmerSettingsPresenter = new DimmerSettingsPresenter(this, getApplicationContext(), mDeviceName);
    }

    private void initView() {
        super.initView(true);

        mName = (SettingsItem)findViewById(R.id.name);
        // The device name is shown as the hint, so an empty name field still shows the current
        // name.
        mName.setContentHint(mDeviceName);
        mName.setOperation(this);

        // Rows without setOperation only display values; the rows given this activity report back
        // through onSwitcherChecked, onFocusChanged or onOperated.
        mAssignGroup = (SettingsItem)findViewById(R.id.assignGroup);

        mRimState = (SettingsItem)findViewById(R.id.rimState);
        mRimState.setOperation(this);
        mMac = (SettingsItem)findViewById(R.id.mac);
        mModel = (SettingsItem)findViewById(R.id.model);
        mIp = (SettingsItem)findViewById(R.id.ip);
        mUpTime = (SettingsItem)findViewById(R.id.time);
        mEnergy = (SettingsItem)findViewById(R.id.energy);
        mFirmware = (SettingsItem)findViewById(R.id.firmware);
        mFirmware.setOperation(this);
        mBluetooth = (SettingsItem)findViewById(R.id.bluetooth);
        mBluetooth.setOperation(this);

        mConnectionType = (SettingsItem)findViewById(R.id.connectionType);
        mNetworkInterface = (SettingsItem)findViewById(R.id.networkInterface);

        mSwitchMode = (SettingsItem)findViewById(R.id.switchMode);
        mSwitchMode.setOperation(this);

        mLocate = (Button) findViewById(R.id.locateButton);
        // Locate is sent straight to the presenter, with no confirmation dialog.
        mLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mIDimmerSettingsPresenter) {
                    IDimmerSettingsPresenter.Action action = new IDimmerSettingsPresenter.Action();
                    action.actionType = IDimmerSettingsPresenter.Action.ActionType.Locate;
                    mIDimmerSettingsPresenter.setAction(action);
                }
            }
        });

        mReboot = (Button) findViewById(R.id.rebootButton);
        // Reboot and factory reset only open a confirmation dialog; the action itself is sent from
        // onPositiveClicked once the user confirms.
        mReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.RebootParameter(DialogFragmentBuilder.DialogType.Reboot), DimmerSettingsActivity.this);
                mDialogFragmentType = DialogFragmentBuilder.DialogType.Reboot;
            }
        });

        mFactoryReset = (Button) findViewById(R.id.factoryResetButton);
        mFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.FactoryResetParameter(DialogFragmentBuilder.DialogType.FactoryReset), DimmerSettingsActivity.this);
                mDialogFragmentType = DialogFragmentBuilder.DialogType.FactoryReset;
            }
        });
    }

    /**
     * The fractional part is truncated, so 59.9 seconds gives [0, 0, 59].
     */
    private static int[] splitToComponentTimes(double secContent)
    {
        int sec = (int) secContent;
        int hour = sec / 3600;
        int leftSec = sec - hour * 3600;

        int min = leftSec / 60;
        int leftSecond = leftSec - min * 60;

        return new int[]{hour, min, leftSecond};
    }

    private void createProgress() {
        // Shows a progress dialog and schedules TimerRunnable, which finishes the activity after
        // TIMER whether or not the presenter has finished its work.
        mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(),
                new DialogBuilder.DialogParameter(DialogBuilder.DialogType.Progress));
        mDialogType = DialogBuilder.DialogType.Progress;
        mTimerRunnable = new TimerRunnable(DimmerSettingsActivity.this);
        mHandler.postDelayed(mTimerRunnable, TIMER);
    }

    /**
     * Holds the activity weakly so the pending post alone does not keep it in memory.
     */
    private static final class TimerRunnable implements Runnable {
        private final WeakReference<DimmerSettingsActivity> mDimmerSettingsActivity;

        private TimerRunnable(final DimmerSettingsActivity dimmerSettingsActivity) {
            mDimmerSettingsActivity = new WeakReference<>(dimmerSettingsActivity);
        }

        @Override
        public void run() {
            final DimmerSettingsActivity dimmerSettingsActivity = mDimmerSettingsActivity.get();
            // If the activity has already been collected, there is nothing to finish.
            if (dimmerSettingsActivity != null) {
                dimmerSettingsActivity.finish();
            }
        }
    }
}
