/*
 * Shows the about screen: the app version, a pending firmware-upgrade badge, a
 * sync-from-controller switch, and entries for feedback, quick setup, firmware upgrade and the
 * account screen. onCreate builds the presenter before wiring views, and the presenter is
 * forwarded resume, pause and destroy. The presenter calls updateStatus, which takes a snapshot of
 * its data and applies it to the views on the UI thread. User actions go back to the presenter as
 * Action objects. The check-update button shows a progress dialog and posts a TimerRunnable built
 * with this activity after 2000 ms. onTimeUp clears that runnable and dismisses the dialog.
 */
package com.alvavia.unifi.view.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.impl.AboutPresenter;
import com.alvavia.unifi.presenter.interfaces.IAboutPresenter;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.IAboutView;

public class AboutActivity extends BaseActivity implements IAboutView, TimerRunnable.ITimerRegistration {
    private IAboutPresenter mIAboutPresenter;
    private TextView mVersion;
    private TextView mFirmwareUpgradeCount;
    private Switch mSyncFromController;
    private TimerRunnable mTimerRunnable;
    private Dialog mProgressDialog;
    /**
     * Delay in milliseconds for the check-update timer passed to postDelayed.
     */
    private static final int CHECK_UPDATE_TIMER = 2000;
    /**
     * Static and bound to the main looper, so it is shared by every instance. This is why
     * onDestroy must remove this activity's pending runnable itself.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final String EMAIL_TYPE = "text/email";
    private static final String MAIL_ADDRESS = "feedback@company.example";
    private static final String SEND_EMAIL = "Send Email";
    private static final String USER_FEEDBACK = "User Feedback";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mIAboutPresenter) {
            mIAboutPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The presenter is paused before super.onPause, so it stops work while the activity is
        // still in its resumed state.
        if (null != mIAboutPresenter) {
            mIAboutPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timer first keeps onTimeUp from running against a destroyed
        // activity.
        if (null != mTimerRunnable) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
        if (null != mIAboutPresenter) {
            mIAboutPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open navigation drawer first. It leaves the screen only when the drawer
        // is closed or absent.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void onTimeUp() {
        // Dropping the reference means a later click or onDestroy does not try to remove a
        // runnable that has already run.
        mTimerRunnable = null;
        cancelDialog();
    }

    @Override
    public void updateStatus() {
        if (null == mIAboutPresenter) {
            return;
        }

        // A new AboutData is built from the presenter's data on the calling thread. The UI
        // Runnable reads this object.
        final IAboutPresenter.AboutData aboutData = new IAboutPresenter.AboutData(mIAboutPresenter.getAboutData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(aboutData);
            }
        });
    }

    private void updateStatusInner(final IAboutPresenter.AboutData aboutData) {
        if (mVersion != null) {
            // For version "1.2.0" and version code 45 the label reads "1.2.0(45)".
            mVersion.setText(aboutData.mVersion + "(" + Integer.toString(aboutData.mVersionCode) + ")");
        }

        if (null != mFirmwareUpgradeCount) {
            // The badge is hidden for a count of 0 and shows any other value as text. For example,
            // a count of 3 shows "3".
            if (0 != aboutData.mFirmwareUpgradeCount) {
                mFirmwareUpgradeCount.setVisibility(View.VISIBLE);
                mFirmwareUpgradeCount.setText(String.valueOf(aboutData.mFirmwareUpgradeCount));
            } else {
                mFirmwareUpgradeCount.setVisibility(View.GONE);
            }
        }

        // Reads the presenter's live value rather than the snapshot. A setChecked that changes
        // state also fires the switch listener, which sends a SyncFromController action with the
        // new value back to the presenter.
        if (null != mSyncFromController && mSyncFromController.isChecked() !=
                mIAboutPresenter.getAboutData().mSyncFromController) {
            mSyncFromController.setChecked(mIAboutPresenter.getAboutData().mSyncFromController);
        }
    }

    private void initData() {
        // The presenter gets this activity as its view plus the application context. It is created
        // before initView so listeners and updateStatus find it.
        mIAboutPresenter = new AboutPresenter(this, getApplicationContext());
    }

    protected void initView() {
        setTitle(R.string.about_title);
        // Passes this screen's navigation item id to the base drawer setup.
        super.initDrawer(R.id.nav_about);
        mVersion = (TextView) findViewById(R.id.version);
        final Button button = (Button) findViewById(R.id.feedback);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (null != mIAboutPresenter) {
                    // Feedback is handled entirely by the presenter, which receives this activity
                    // along with the action.
                    final IAboutPresenter.Action action = new IAboutPresenter.Action();
                    action.actionType = IAboutPresenter.Action.ActionType.SendFeedback;
                    mIAboutPresenter.setAction(action, AboutActivity.this);
                }
            }
        });

        final Button quickSetup = (Button) findViewById(R.id.quickSetup);
        quickSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                // Tells the QR code screen which product to set up, as the integer value of the
                // Light product.
                bundle.putInt("product", Device.Product.Light.value());
                intent.putExtras(bundle);
                goNextActivity(intent, QRCodeLogGeneratorActivity.class);
            }
        });

        final LinearLayout quickSetupLinearLayout = (LinearLayout) findViewById(R.id.quickSetupLinearLayout);
        final ImageView quickSetupSeparator = (ImageView) findViewById(R.id.quickSetupSeparator);
        // Quick setup and its separator are hidden when connected through a controller and shown
        // for any other connection point.
        if (ConnectionPoint.Controller == ConnectionManager.getConnectionPoint()) {
            quickSetupLinearLayout.setVisibility(View.GONE);
            quickSetupSeparator.setVisibility(View.GONE);
        } else {
            quickSetupLinearLayout.setVisibility(View.VISIBLE);
            quickSetupSeparator.setVisibility(View.VISIBLE);
        }

        final Button checkUpdate = (Button) findViewById(R.id.checkUpdate);
        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Removes any earlier pending timer, so at most one is queued and the 2000 ms
                // restart from this click.
                if (null != mTimerRunnable) {
                    mHandler.removeCallbacks(mTimerRunnable);
                    mTimerRunnable = null;
                }
                mProgressDialog = createProgress();
                mProgressDialog.show();

                mTimerRunnable = new TimerRunnable(AboutActivity.this);
                mHandler.postDelayed(mTimerRunnable, CHECK_UPDATE_TIMER);
            }
        });

        final LinearLayout checkUpdateLinearLayout = (LinearLayout) findViewById(R.id.checkUpdateLinearLayout);
        checkUpdateLinearLayout.setVisibility(View.GONE);

        final LinearLayout firmwareUpgrade = (LinearLayout) findViewById(R.id.firmwareUpgrade);
        firmwareUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                goNextActivity(intent, FirmwareUpdaterActivity.class);
            }
        });

        mFirmwareUpgradeCount = (TextView) findViewById(R.id.firmwareUpgradeCount);
        // Hidden until updateStatus reports a nonzero upgrade count.
        mFirmwareUpgradeCount.setVisibility(View.GONE);

        // Energy menu entries are shown for a LAN connection and hidden for a controller. Any
        // other connection point leaves the menu as inflated.
        if (ConnectionPoint.Lan == ConnectionManager.getConnectionPoint()) {
            if (null != getNavigationView()) {
                final Menu menu = getNavigationView().getMenu();
                menu.findItem(R.id.nav_energy).setVisible(true);
                menu.findItem(R.id.nav_energy_group).setVisible(true);
            }
        } else if (ConnectionPoint.Controller == ConnectionManager.getConnectionPoint()) {
            if (null != getNavigationView()) {
                final Menu menu = getNavigationView().getMenu();
                menu.findItem(R.id.nav_energy).setVisible(false);
                menu.findItem(R.id.nav_energy_group).setVisible(false);
            }
        }

        mSyncFromController = (Switch) findViewById(R.id.syncFromControllerSwitcher);
        // Fires for user taps and also for programmatic changes made in updateStatusInner. Either
        // way the new state is sent to the presenter.
        mSyncFromController.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (null != mIAboutPresenter) {
                    final IAboutPresenter.Action action = new IAboutPresenter.Action();
                    action.actionType = IAboutPresenter.Action.ActionType.SyncFromController;
                    action.mSyncFromController = isChecked;
                    mIAboutPresenter.setAction(action, AboutActivity.this);
                }
            }
        });

        final Button account = (Button) findViewById(R.id.account);
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                goNextActivity(intent, AccountActivity.class);
            }
        });

        // The account entry is shown only in internal builds
        final LinearLayout accountLinearLayout = (LinearLayout) findViewById(R.id.accountLinearLayout);
        if ("official".equals("internal")) {
            accountLinearLayout.setVisibility(View.VISIBLE);
        } else {
            accountLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a progress dialog that consumes the back key and ignores outside touches, so only
     * cancelDialog closes it. ColorDrawable(0) makes the window background fully transparent,
     * leaving only the dialog_progress layout visible.
     */
    private Dialog createProgress() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_progress);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                return KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (null != dialog.getWindow()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        return dialog;
    }

    /**
     * Clearing the field after dismissing makes a repeat call, such as one from onTimeUp, do
     * nothing.
     */
    public void cancelDialog() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
