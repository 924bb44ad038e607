/*
 * An Android screen that shows and edits one named group's settings, passing user actions to a
 * presenter as Action objects and redrawing from data the presenter supplies. onCreate reads the
 * "group_name" extra, builds the presenter, then wires the views, and each lifecycle callback is
 * forwarded to the presenter. A name edit is sent when the name field loses focus and again on
 * pause. Factory reset and reboot first open a confirmation dialog; confirming sends the action,
 * shows a progress dialog and posts a timer on the main-looper handler that closes the screen.
 * updateStatus may arrive on any thread and applies its changes on the UI thread.
 */
package com.alvavia.unifi.view.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.GroupSettingsPresenter;
import com.alvavia.unifi.presenter.interfaces.IGroupSettingsPresenter;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.IGroupSettingsView;
import com.alvavia.unifi.view.utility.DialogBuilder;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;
import com.alvavia.unifi.view.utility.SettingsItem;

public class GroupSettingsActivity extends BaseActivity implements IGroupSettingsView, DialogFragmentBuilder.IDialogBuilderUser, SettingsItem.ISettingsItemOperation, TimerRunnable.ITimerRegistration {

    private IGroupSettingsPresenter mIGroupSettingsPresenter;
    private SettingsItem mName;
    private SettingsItem mEnergy;
    private SettingsItem mWifi;
    private Button mLocate;
    private Button mFactoryReset;
    private String mGroupName;
    private DialogBuilder mDialogBuilder;
    private DialogBuilder.DialogType mDialogType;
    private DialogFragmentBuilder mDialogFragmentBuilder;
    /**
     * Records which confirmation dialog was opened last, so onPositiveClicked knows whether to
     * send FactoryReset or Reboot.
     */
    private DialogFragmentBuilder.DialogType mDialogFragmentType;
    private LinearLayout mLocateLinearLayout;
    /**
     * True while the name field has focus; updateStatusInner then leaves the title and the name
     * field alone so presenter updates do not overwrite text being typed.
     */
    private boolean mNameFocus = false;
    /**
     * Pending close timer; kept so onDestroy can remove it from the handler before it fires.
     */
    private TimerRunnable mTimerRunnable;
    /**
     * Delay in milliseconds (five seconds) between confirming reset or reboot and onTimeUp
     * finishing the screen.
     */
    private final static int TIMER = 5000;
    /**
     * Static and bound to the main looper, so it is shared by every instance and posted runnables
     * run on the UI thread.
     */
    private final static Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_settings);

        // initData must come first: initView uses mGroupName as the name hint, and the click
        // handlers need the presenter.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIGroupSettingsPresenter != null) {
            mIGroupSettingsPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {

        // Open dialogs are dismissed before the screen pauses.
        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
        }

        if (mDialogFragmentBuilder != null) {
            mDialogFragmentBuilder.dismissDialog();
        }

        // The current name is handed over as a SetName action before the presenter's onPause call;
        // both happen only when the name item, its content and the presenter all exist.
        if (mName != null && mName.getContent() != null && mIGroupSettingsPresenter != null) {
            IGroupSettingsPresenter.Action action = new IGroupSettingsPresenter.Action();
            action.actionType = IGroupSettingsPresenter.Action.ActionType.SetName;
            action.name = mName.getContent();
            mIGroupSettingsPresenter.setAction(action);

            mIGroupSettingsPresenter.onPause();

            if (mName.hasFocus()) {
                mName.clearFocus();
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Cancels a pending close, so onTimeUp cannot call finish after the activity is destroyed.
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        if (mIGroupSettingsPresenter != null) {
            mIGroupSettingsPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPositiveClicked() {

        // Chooses the action from the dialog that was opened last; for any other type nothing is
        // sent, but the progress dialog and the timer below still start.
        switch (mDialogFragmentType) {

            case FactoryReset:

                if (mIGroupSettingsPresenter != null) {
                    IGroupSettingsPresenter.Action action = new IGroupSettingsPresenter.Action();
                    action.actionType = IGroupSettingsPresenter.Action.ActionType.FactoryReset;
                    mIGroupSettingsPresenter.setAction(action);
                }

                break;

            case Reboot:

                if (mIGroupSettingsPresenter != null) {
                    IGroupSettingsPresenter.Action action = new IGroupSettingsPresenter.Action();
                    action.actionType = IGroupSettingsPresenter.Action.ActionType.Reboot;
                    mIGroupSettingsPresenter.setAction(action);
                }

                break;

            default:
                break;
        }

        // Any confirmed action shows a progress dialog, and the screen closes TIMER milliseconds
        // later.
        mDialogBuilder = DialogBuilder.newInstance(getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.Progress));
        mDialogType = DialogBuilder.DialogType.Progress;

        // Show progress for a while, then close the screen via onTimeUp()
        mTimerRunnable = new TimerRunnable(GroupSettingsActivity.this);
        mHandler.postDelayed(mTimerRunnable, TIMER);
    }

    @Override
    public void onNegativeClicked() {

    }

    @Override
    public void updateStatus() {

        if (mIGroupSettingsPresenter == null) {
            return;
        }

        // The data object is built on the calling thread and captured by the runnable;
        // runOnUiThread runs it at once when already on the UI thread and otherwise posts it.
        final IGroupSettingsPresenter.GroupSettingsData groupSettingsData = new IGroupSettingsPresenter.GroupSettingsData(mIGroupSettingsPresenter.getGroupSettingsData());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                updateStatusInner(groupSettingsData);
            }
        });
    }

    private void updateStatusInner(IGroupSettingsPresenter.GroupSettingsData groupSettingsData) {

        // The title changes only when the group name differs and the user is not editing: with
        // title "Kitchen", data name "Hall" and no focus, the title becomes "Hall".
        if (!mNameFocus && groupSettingsData.mName != null && getTitle() != null && !groupSettingsData.mName.equals(getTitle().toString())) {
            setTitle(groupSettingsData.mName);
        }

        // The same rule applies to the name field, which must also already have non-null content
        // to be replaced.
        if (mName != null && !mNameFocus && groupSettingsData.mName != null && mName.getContent() != null && !groupSettingsData.mName.equals(mName.getContent())) {
            mName.setContent(groupSettingsData.mName);
        }

        if (mEnergy != null) {
            mEnergy.setContent(groupSettingsData.mEnergy);
        }

        if (mWifi != null) {
            mWifi.setContent(groupSettingsData.mWifi);
        }

        // The locate button's style is refreshed only while connected: a locating controller gives
        // the highlighted border and primary colour, otherwise the plain border and the default
        // text colour.
        if (mLocate != null && groupSettingsData.mConnected) {
            mLocate.setBackgroundResource(groupSettingsData.mLocateController.getIsLocating() ? R.drawable.light_settings_border_highlight : R.drawable.light_settings_border);
            mLocate.setTextColor(groupSettingsData.mLocateController.getIsLocating() ? ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary) : ContextCompat.getColor(getApplicationContext(), R.color.colorTextLedModel));
        }

        if (mLocateLinearLayout != null) {
            // The whole locate row is hidden while the group is not connected.
            mLocateLinearLayout.setVisibility(groupSettingsData.mConnected ? View.VISIBLE : View.GONE);
        }

        if (mFactoryReset != null) {
            // When adopted, factory reset is disabled and its label and colour say the device is
            // adopted by another.
            mFactoryReset.setEnabled(!groupSettingsData.mAdopted);
            mFactoryReset.setText(groupSettingsData.mAdopted ? R.string.device_settings_adopted_by_another : R.string.light_settings_factory_reset);
            mFactoryReset.setTextColor(groupSettingsData.mAdopted ? ContextCompat.getColor(getApplicationContext(), R.color.colorTextFactoryReset) : ContextCompat.getColor(getApplicationContext(), R.color.colorTextLedModel));
        }
    }

    @Override
    public void onOperated() {

    }

    @Override
    public boolean getVisibility() {
        // Delegates to BaseActivity's visibility state.
        return super.getVisibility();
    }

    @Override
    public void onSwitcherChecked(boolean checked, SettingsItem settingsItem) {

    }

    @Override
    public void onSelectionSelected(String selection, SettingsItem settingsItem) {

    }

    @Override
    public void onFocusChanged(boolean hasFocus) {

        // Stored first so updateStatusInner sees the current editing state.
        mNameFocus = hasFocus;

        // On focus loss the soft keyboard is hidden and the edited name is sent as SetName.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);

            if (mName != null && mName.getContent() != null && mIGroupSettingsPresenter != null) {
                IGroupSettingsPresenter.Action action = new IGroupSettingsPresenter.Action();
                action.actionType = IGroupSettingsPresenter.Action.ActionType.SetName;
                action.name = mName.getContent();
                mIGroupSettingsPresenter.setAction(action);
            }
        }
    }

    @Override
    public void onTimeUp() {

        // Called when the timer expires after a confirmed reset or reboot.
        finish();
    }

    private void initData() {

        // Null when the extra is absent; it is passed to the presenter as is.
        mGroupName = getIntent().getStringExtra("group_name");
        mIGroupSettingsPresenter = new GroupSettingsPresenter(this, getApplicationContext(), mGroupName);
    }

    private void initView() {

        super.initView(true);

        mName = (SettingsItem) findViewById(R.id.name);
        // The group name serves as the hint shown while the name field is empty.
        mName.setContentHint(mGroupName);
        mName.setOperation(this);

        mEnergy = (SettingsItem) findViewById(R.id.energy);

        mWifi = (SettingsItem) findViewById(R.id.wifi);

        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete sends its action and closes the screen at once, with no confirmation;
                // nothing happens without a presenter.
                if (mIGroupSettingsPresenter != null) {
                    IGroupSettingsPresenter.Action action = new IGroupSettingsPresenter.Action();
                    action.actionType = IGroupSettingsPresenter.Action.ActionType.Delete;
                    mIGroupSettingsPresenter.setAction(action);

                    finish();
                }
            }
        });

        mLocate = (Button) findViewById(R.id.locateButton);
        mLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mIGroupSettingsPresenter != null) {
                    IGroupSettingsPresenter.Action action = new IGroupSettingsPresenter.Action();
                    action.actionType = IGroupSettingsPresenter.Action.ActionType.Locate;
                    // Locate sends its action without closing; the button's look follows later
                    // status updates.
                    mIGroupSettingsPresenter.setAction(action);
                }
            }
        });

        mFactoryReset = (Button) findViewById(R.id.factoryResetButton);
        mFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the factory-reset confirmation with this activity as listener, and records
                // the type so onPositiveClicked dispatches FactoryReset.
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.FactoryResetParameter(DialogFragmentBuilder.DialogType.FactoryReset), GroupSettingsActivity.this);
                mDialogFragmentType = DialogFragmentBuilder.DialogType.FactoryReset;
            }
        });

        Button rebootButton = (Button) findViewById(R.id.rebootButton);
        rebootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same flow as factory reset, recording Reboot as the pending dialog type.
                mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.RebootParameter(DialogFragmentBuilder.DialogType.Reboot), GroupSettingsActivity.this);
                mDialogFragmentType = DialogFragmentBuilder.DialogType.Reboot;
            }
        });

        mLocateLinearLayout = (LinearLayout) findViewById(R.id.locateLinearLayout);
    }
}
