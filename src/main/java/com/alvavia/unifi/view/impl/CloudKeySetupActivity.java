/*
 * Runs a multi-step cloud key setup wizard as a stage machine. mStage picks which fragment or
 * dialog is shown, and a presenter holds the entered data and receives actions such as SSO login.
 * Button clicks and presenter status callbacks call getStage to work out the next stage. loadStage
 * then refreshes labels through updateStatus and either swaps in a cached per-stage fragment or
 * shows a dialog through setFragment. At the Next stage the gathered data is copied into the
 * CloudKeyInfo and sent, with the selected device MACs, to the configuration activity.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.CloudKeySetupPresenter;
import com.alvavia.unifi.presenter.interfaces.ICloudKeySetupPresenter;
import com.alvavia.unifi.view.interfaces.ICloudKeySetupView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CloudKeySetupActivity extends BaseActivity implements ICloudKeySetupView, DialogFragmentBuilder.IDialogBuilderUser {
    /**
     * The wizard starts at Controller. mPreviousStage is written only when leaving Controller,
     * SsoLogin or SsoLoginTwoFA, so SsoLoginFail can send the user back to wherever the login
     * attempt began.
     */
    private Stage mStage = Stage.Controller;
    private Stage mPreviousStage = Stage.Controller;

    private TextView mTitle;
    private TextView mContent;
    private Button mNext;
    private Button mOperation;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateStatusInner checks it before setting
     * the page-index title.
     */
    private MenuItem mMenuItem;

    private ICloudKeySetupPresenter mICloudKeySetupPresenter;

    private CloudKeySetupFragment mCurrentFragment;
    private FragmentManager mFragmentManager;
    /**
     * Each stage's fragment is built once and reused on every later visit, since entries are never
     * removed. Returning to a stage therefore shows the same instance with its earlier input.
     */
    private Map<Stage, CloudKeySetupFragment> mDevicesFragmentMap = new HashMap<>();
    private DialogFragmentBuilder mDialogBuilder;
    /**
     * Records which dialog was last built. The activity's own onPositiveClicked and
     * onNegativeClicked act only when this is CloudKeySetupExit, the one dialog that uses the
     * activity as its listener.
     */
    private DialogFragmentBuilder.DialogType mDialogType;

    /**
     * Read from the "cloud_key_info" intent extra and filled with the presenter's data only at the
     * Next stage.
     */
    private CloudKeyInfo mCloudKeyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_key_setup);
        // initData runs before initView so the presenter already exists when the buttons are wired
        // and when updateStatus is first called.
        initData();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mICloudKeySetupPresenter != null) {
            mICloudKeySetupPresenter.onResume();
        }
        // Re-applies the current stage on every resume. For dialog stages this rebuilds the dialog
        // that onPause dismissed; for fragment stages it re-commits the cached fragment.
        loadStage();
    }

    @Override
    protected void onPause() {
        // Dialogs are not kept across a pause. Because mStage is unchanged, the loadStage call in
        // onResume recreates the right dialog.
        dismissDialog();
        if (mICloudKeySetupPresenter != null) {
            mICloudKeySetupPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mICloudKeySetupPresenter != null) {
            mICloudKeySetupPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cloud_key_setup, menu);
        mMenuItem = menu.findItem(R.id.menu_cloud_key_setup);
        // The page-index item stays hidden, but its title is still kept current. updateStatus is
        // called here because earlier calls found mMenuItem null and skipped the title.
        mMenuItem.setVisible(false);
        updateStatus();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back moves one stage backward through getStage(false, false). From Controller this leads
        // to None, which shows the exit confirmation instead of closing at once.
        setStage(false, false);
    }

    @Override
    public void updateStatus() {
        if (mICloudKeySetupPresenter == null)
            return;

        // A CloudKeySetupData built from the presenter's current data is captured here and handed
        // to the UI-thread task. runOnUiThread runs the task at once when already on the UI thread
        // and posts it otherwise.
        final ICloudKeySetupPresenter.CloudKeySetupData cloudKeySetupData = new ICloudKeySetupPresenter.CloudKeySetupData(
                mICloudKeySetupPresenter.getData());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(cloudKeySetupData);
            }
        });
    }

    /**
     * Sets the title, content, Next label and enabled colour (white when enabled, 50% transparent
     * white when disabled) and the operation button for the five fragment stages. Dialog and
     * transition stages match no case, so only the current fragment is refreshed for them.
     */
    private void updateStatusInner(ICloudKeySetupPresenter.CloudKeySetupData data) {
        switch (mStage) {
            case Controller:
                if (null != mTitle) {
                    mTitle.setText(R.string.cloud_key_setup_led_setup);
                }
                if (null != mContent) {
                    mContent.setText(R.string.cloud_key_setup_content);
                }
                if (null != mNext) {
                    mNext.setText(R.string.log_in_next);
                    // Next is enabled only once a non-empty controller name has been entered.
                    if ((data.mControllerName != null && !data.mControllerName.isEmpty())) {
                        mNext.setEnabled(true);
                        mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                    } else {
                        mNext.setEnabled(false);
                        mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite50Transparent));
                    }
                }
                if (null != mOperation) {
                    mOperation.setVisibility(View.GONE);
                }
                if (mMenuItem != null) {
                    // The page index is formatted from Controller's enum value and the number of
                    // Stage constants minus two.
                    mMenuItem.setTitle(String.format(getString(R.string.cloud_key_setup_page_index), ICloudKeySetupView.Stage.Controller.value(),
                            ICloudKeySetupView.Stage.values().length - 2));
                }
                break;
            case SsoLogin:
                if (null != mTitle) {
                    mTitle.setText(R.string.cloud_key_setup_sso_login_title);
                }
                if (null != mContent) {
                    mContent.setText(R.string.cloud_key_setup_sso_login_content);
                }
                if (null != mNext) {
                    mNext.setText(R.string.cloud_key_setup_sso_sign_in);
                    // Both the SSO email and the SSO password must be non-empty before sign-in is
                    // allowed.
                    if ((data.mSsoMail != null && !data.mSsoMail.isEmpty()) &&
                            (data.mSsoPassword != null && !data.mSsoPassword.isEmpty())) {
                        mNext.setEnabled(true);
                        mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                    } else {
                        mNext.setEnabled(false);
                        mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite50Transparent));
                    }
                }
                if (null != mOperation) {
                    mOperation.setVisibility(View.VISIBLE);
                    // The "advanced" button appears only on the SSO stages; its click is a skip,
                    // which getStage turns into the Local stage.
                    mOperation.setText(R.string.cloud_key_setup_advanced);
                }
                break;
            case SsoAccount:
                if (null != mTitle) {
                    mTitle.setText(R.string.cloud_key_setup_sso_account_title);
                }
                if (null != mContent) {
                    mContent.setText(R.string.cloud_key_setup_sso_account_content);
                }
                if (null != mNext) {
                    mNext.setText(R.string.log_in_next);
                    mNext.setEnabled(true);
                    mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                }
                if (null != mOperation) {
                    mOperation.setVisibility(View.VISIBLE);
                    mOperation.setText(R.string.cloud_key_setup_advanced);
                }
                break;
            case Local:
                if (null != mTitle) {
                    mTitle.setText(R.string.cloud_key_setup_local_title);
                }
                if (null != mContent) {
                    // The Local stage hides the content text instead of setting it.
                    mContent.setVisibility(View.GONE);
                }
                if (null != mNext) {
                    mNext.setText(R.string.cloud_key_setup_local_apply);
                    // Local credentials are required only when neither SSO is enabled nor the SSO
                    // account is in use. Otherwise Next is always enabled so the user can apply
                    // without filling them.
                    if (!data.mSsoEnabled && !data.mUseSsoAccount) {
                        if ((data.mLocalName != null && !data.mLocalName.isEmpty()) &&
                                (data.mLocalPassword != null && !data.mLocalPassword.isEmpty()) &&
                                (data.mMail != null && !data.mMail.isEmpty())) {
                            mNext.setEnabled(true);
                            mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        } else {
                            mNext.setEnabled(false);
                            mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite50Transparent));
                        }
                    } else {
                        mNext.setEnabled(true);
                        mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                    }
                }
                if (null != mOperation) {
                    mOperation.setVisibility(View.GONE);
                }
                break;
            case Devices:
                if (null != mTitle) {
                    mTitle.setText(R.string.cloud_key_setup_select_led);
                }
                if (null != mContent) {
                    // The device-selection prompt includes the controller name entered on the
                    // first stage.
                    mContent.setText(String.format(getString(R.string.cloud_key_setup_choose_led), data.mControllerName));
                }
                if (null != mNext) {
                    mNext.setText(R.string.log_in_next);
                    mNext.setEnabled(true);
                    mNext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                }
                if (null != mOperation) {
                    mOperation.setVisibility(View.GONE);
                }
                break;
        }

        // Runs after the activity's own views so the fragment can refresh its fields; it targets
        // whichever fragment is current at this moment.
        if (mCurrentFragment != null) {
            mCurrentFragment.updateStatus();
        }
    }

    protected void initView() {
        super.initView(true);
        setTitle(null);
        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);
        mNext = (Button) findViewById(R.id.nextButton);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mICloudKeySetupPresenter != null) {
                    // Each stage first sends its matching action to the presenter, then the wizard
                    // advances. Controller sends an SSO login only when an account exists but is
                    // not logged in, matching getStage's move to SsoLoginProgressing. SsoAccount
                    // sends SSOEnabled true, and Local sends SSOEnabled false.
                    switch (mStage) {
                        case Controller:
                            if (mICloudKeySetupPresenter.getData().mAccount != null
                                    && !mICloudKeySetupPresenter.getData().mAccount.isLogin()) {
                                ICloudKeySetupPresenter.Action action = new ICloudKeySetupPresenter.Action();
                                action.mActionType = ICloudKeySetupPresenter.Action.ActionType.SSOLogin;
                                action.mSsoMail = mICloudKeySetupPresenter.getData().mSsoMail;
                                action.mSsoPassword = mICloudKeySetupPresenter.getData().mSsoPassword;
                                mICloudKeySetupPresenter.setAction(action);
                            }
                            break;
                        case SsoLogin:
                            ICloudKeySetupPresenter.Action action = new ICloudKeySetupPresenter.Action();
                            action.mActionType = ICloudKeySetupPresenter.Action.ActionType.SSOLogin;
                            action.mSsoMail = mICloudKeySetupPresenter.getData().mSsoMail;
                            action.mSsoPassword = mICloudKeySetupPresenter.getData().mSsoPassword;
                            mICloudKeySetupPresenter.setAction(action);
                            break;
                        case SsoAccount:
                            ICloudKeySetupPresenter.Action ssoAction = new ICloudKeySetupPresenter.Action();
                            ssoAction.mActionType = ICloudKeySetupPresenter.Action.ActionType.SSOEnabled;
                            ssoAction.mSSOEnabled = true;
                            mICloudKeySetupPresenter.setAction(ssoAction);
                            break;
                        case Local:
                            ICloudKeySetupPresenter.Action localAction = new ICloudKeySetupPresenter.Action();
                            localAction.mActionType = ICloudKeySetupPresenter.Action.ActionType.SSOEnabled;
                            localAction.mSSOEnabled = false;
                            mICloudKeySetupPresenter.setAction(localAction);
                            break;
                    }
                }
                // The stage advances even when the presenter is null.
                getStage(true, false);
                loadStage();
            }
        });
        mOperation = (Button) findViewById(R.id.operationButton);
        mOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A forward skip: from SsoLogin or SsoAccount this jumps to Local, and from
                // SsoLoginProgressing it would mean 2FA.
                getStage(true, true);
                loadStage();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        mCloudKeyInfo = (CloudKeyInfo) intent.getSerializableExtra("cloud_key_info");
        // The presenter receives this activity as its view, so status changes come back through
        // onStatusChange and updateStatus.
        mICloudKeySetupPresenter = new CloudKeySetupPresenter(this, getApplicationContext(), mCloudKeyInfo);
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    /**
     * Tells the presenter to disconnect before finishing; it is reached from the positive button
     * of the exit dialog.
     */
    @Override
    public void destroy() {
        if (mICloudKeySetupPresenter != null) {
            ICloudKeySetupPresenter.Action action = new ICloudKeySetupPresenter.Action();
            action.mActionType = ICloudKeySetupPresenter.Action.ActionType.Disconnect;
            mICloudKeySetupPresenter.setAction(action);
        }
        finish();
    }

    @Override
    public void onNegativeClicked() {
        // Cancelling the exit dialog happens while mStage is None, where a forward step returns to
        // Controller.
        switch (mDialogType) {
            case CloudKeySetupExit:
                getStage(true, false);
                loadStage();
                break;
        }
    }

    @Override
    public void onPositiveClicked() {
        // Confirming the exit dialog ends the wizard through destroy.
        switch (mDialogType) {
            case CloudKeySetupExit:
                destroy();
                break;
        }
    }

    /**
     * Labels are refreshed first, then the fragment or dialog for mStage is shown.
     */
    private void loadStage() {
        updateStatus();
        setFragment();
    }

    private void setFragment() {
        // While the activity is not visible nothing is shown; the loadStage call in onResume shows
        // it later.
        if (!getVisibility()) {
            return;
        }
        switch (mStage) {
            case Controller:
            case SsoLogin:
            case SsoAccount:
            case Local:
            case Devices:
                if (mStage == Stage.SsoAccount) {
                    // SsoAccount is reached after a successful login, so the progress shown during
                    // SsoLoginProgressing is removed here.
                    unloadProgress();
                }
                if (mFragmentManager == null) {
                    mFragmentManager = getSupportFragmentManager();
                }
                if (mFragmentManager == null) {
                    return;
                }
                if (mDevicesFragmentMap.containsKey(mStage)) {
                    mCurrentFragment = mDevicesFragmentMap.get(mStage);
                } else {
                    createFragment();
                    // The presenter is attached only when the fragment is first created; cached
                    // fragments keep the one they got.
                    mCurrentFragment.setICloudKeySetupPresenter(mICloudKeySetupPresenter);
                    mDevicesFragmentMap.put(mStage, mCurrentFragment);
                }

                // Slide animation
                mCurrentFragment.setEnterTransition(new Slide(Gravity.END));
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                // replace swaps out whatever fragment occupies frameLayout, and the new fragment
                // slides in from the end edge.
                transaction.replace(R.id.frameLayout, mCurrentFragment);
                transaction.commit();

                // The earlier updateStatus call in loadStage refreshed the previous fragment. This
                // call reaches the fragment that was just set as current.
                updateStatus();
                break;
            case SsoLoginProgressing:
                // The stage stays here until the presenter reports success, a 2FA request or
                // failure through onStatusChange.
                loadProgress(5 * 1000);
                break;
            case SsoLoginTwoFA:
                unloadProgress();
                dismissDialog();
                // The token entered in this dialog is sent as an SSOLoginTwoFA action. The
                // presenter's SSOLoginTwoFAInputed status then moves the wizard forward to
                // SsoLoginProgressing again.
                mDialogBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(),
                        new DialogFragmentBuilder.DialogParameter(DialogFragmentBuilder.DialogType.SSOTokenInput),
                        new DialogFragmentBuilder.ISSOTokenInputDialogBuilderUser() {
                            @Override
                            public void onPositiveClicked(String token) {
                                if (mICloudKeySetupPresenter != null) {
                                    ICloudKeySetupPresenter.Action action = new ICloudKeySetupPresenter.Action();
                                    action.mActionType = ICloudKeySetupPresenter.Action.ActionType.SSOLoginTwoFA;
                                    action.mToken = token;
                                    mICloudKeySetupPresenter.setAction(action);
                                }
                            }

                            @Override
                            public void onNegativeClicked() {

                            }

                            @Override
                            public void onPositiveClicked() {

                            }
                        });
                mDialogType = DialogFragmentBuilder.DialogType.SSOTokenInput;
                break;
            case SsoLoginFail:
                unloadProgress();
                dismissDialog();
                // Both buttons step backward, which from SsoLoginFail returns to mPreviousStage.
                // When that stage is SsoLoginTwoFA, the token dialog is shown again.
                mDialogBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(),
                        new DialogFragmentBuilder.DialogParameter(DialogFragmentBuilder.DialogType.LogInFailed),
                        new DialogFragmentBuilder.IDialogBuilderUser() {
                            @Override
                            public void onPositiveClicked() {
                                setStage(false, false);
                            }

                            @Override
                            public void onNegativeClicked() {
                                setStage(false, false);
                            }
                        });
                mDialogType = DialogFragmentBuilder.DialogType.LogInFailed;
                break;
            case None:
                dismissDialog();
                // The exit confirmation uses the activity itself as its listener, so the choice
                // lands in onPositiveClicked or onNegativeClicked.
                mDialogBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(),
                        new DialogFragmentBuilder.CloudKeySetupExitParameter(DialogFragmentBuilder.DialogType.CloudKeySetupExit),
                        this);
                mDialogType = DialogFragmentBuilder.DialogType.CloudKeySetupExit;
                break;
            case Next:
                if (mICloudKeySetupPresenter != null) {
                    // Copies every field collected across the stages into the CloudKeyInfo that
                    // travels to the next activity.
                    mCloudKeyInfo.setControllerName(mICloudKeySetupPresenter.getData().mControllerName);
                    mCloudKeyInfo.setLocalUsername(mICloudKeySetupPresenter.getData().mLocalName);
                    mCloudKeyInfo.setLocalPassword(mICloudKeySetupPresenter.getData().mLocalPassword);
                    mCloudKeyInfo.setMail(mICloudKeySetupPresenter.getData().mMail);
                    mCloudKeyInfo.setSSOMail(mICloudKeySetupPresenter.getData().mSsoMail);
                    mCloudKeyInfo.setSSOUsername(mICloudKeySetupPresenter.getData().mSsoUsername);
                    mCloudKeyInfo.setSSOPassword(mICloudKeySetupPresenter.getData().mSsoPassword);
                    mCloudKeyInfo.setSSOEnabled(mICloudKeySetupPresenter.getData().mSsoEnabled);
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putSerializable("cloud_key_info", mCloudKeyInfo);
                    // The selected device MACs are copied into an ArrayList because
                    // Bundle.putStringArrayList requires that type.
                    b.putStringArrayList("mac_list", new ArrayList<>(mICloudKeySetupPresenter.getSelectedDevices()));
                    intent.putExtras(b);
                    goNextActivity(intent, CloudKeyConfigurationActivity.class);
                    // Steps mStage back to Devices without loading it. When the user returns, the
                    // loadStage call in onResume shows the device selection rather than running
                    // Next again.
                    getStage(false, false);
                }
                break;
        }
    }

    /**
     * Only the five fragment stages produce a fragment; setFragment calls this only for them.
     */
    private void createFragment() {
        switch (mStage) {
            case Controller:
                mCurrentFragment = new CloudKeySetupControllerFragment();
                break;
            case SsoLogin:
                mCurrentFragment = new CloudKeySetupSsoLoginFragment();
                break;
            case SsoAccount:
                mCurrentFragment = new CloudKeySetupSsoAccountFragment();
                break;
            case Local:
                mCurrentFragment = new CloudKeySetupLocalFragment();
                break;
            case Devices:
                mCurrentFragment = new CloudKeySetupDevicesFragment();
                break;
        }
    }

    /**
     * Holds the transition table: forward is a Next-style step, skip means "advanced" or 2FA, and
     * neither means back. For example, Controller with no account moves forward to SsoLogin.
     * SsoLogin then moves forward to SsoLoginProgressing, and an SSOLoginSuccess status moves it
     * on to SsoAccount.
     */
    private void getStage(boolean forward, boolean skip) {
        switch (mStage) {
            case Controller:
                if (forward) {
                    // Forward from Controller goes to SsoAccount when the account is logged in,
                    // and to SsoLoginProgressing when an account exists but is not logged in. With
                    // no account it goes to the SsoLogin form.
                    if (mICloudKeySetupPresenter.getData().mAccount != null) {
                        if (mICloudKeySetupPresenter.getData().mAccount.isLogin()) {
                            mStage = Stage.SsoAccount;
                        } else {
                            mStage = Stage.SsoLoginProgressing;
                        }
                    } else {
                        mStage = Stage.SsoLogin;
                    }
                } else {
                    // Back from the first stage goes to None, the exit confirmation.
                    mStage = Stage.None;
                }
                mPreviousStage = Stage.Controller;
                break;
            case SsoLogin:
                if (skip) {
                    // Skip is checked before forward, so an "advanced" click goes to Local
                    // regardless of the forward flag.
                    mStage = Stage.Local;
                } else if (forward) {
                    mStage = Stage.SsoLoginProgressing;
                } else {
                    mStage = Stage.Controller;
                }
                mPreviousStage = Stage.SsoLogin;
                break;
            case SsoAccount:
                if (skip) {
                    mStage = Stage.Local;
                } else if (forward) {
                    mStage = Stage.Devices;
                } else {
                    mStage = Stage.Controller;
                }
                // SsoAccount leaves mPreviousStage unchanged, since no login failure can follow
                // it.
                break;
            case Local:
                if (forward) {
                    mStage = Stage.Devices;
                } else {
                    // Going back from Local or Devices returns to SsoAccount when an account
                    // exists and to the SsoLogin form otherwise.
                    if (mICloudKeySetupPresenter.getData().mAccount != null) {
                        mStage = Stage.SsoAccount;
                    } else {
                        mStage = Stage.SsoLogin;
                    }
                }
                break;
            case Devices:
                if (forward) {
                    mStage = Stage.Next;
                } else {
                    if (mICloudKeySetupPresenter.getData().mAccount != null) {
                        mStage = Stage.SsoAccount;
                    } else {
                        mStage = Stage.SsoLogin;
                    }
                }
                break;
            case SsoLoginProgressing:
                // The presenter's statuses map here: a 2FA request arrives as skip, success as
                // forward, and failure as back.
                if (skip) {
                    mStage = Stage.SsoLoginTwoFA;
                } else if (forward) {
                    mStage = Stage.SsoAccount;
                } else {
                    mStage = Stage.SsoLoginFail;
                }
                break;
            case SsoLoginTwoFA:
                if (forward) {
                    mStage = Stage.SsoLoginProgressing;
                } else {
                    mStage = Stage.SsoLoginFail;
                }
                mPreviousStage = Stage.SsoLoginTwoFA;
                break;
            case SsoLoginFail:
                // Returns to the stage the login started from. With any other previous stage the
                // wizard stays in SsoLoginFail, and loadStage shows the failure dialog again.
                if (mPreviousStage == Stage.SsoLogin || mPreviousStage == Stage.SsoLoginTwoFA
                        || mPreviousStage == Stage.Controller) {
                    mStage = mPreviousStage;
                }
                break;
            case None:
                // Forward (cancelling the exit dialog) goes back to Controller; a back step leaves
                // the wizard in None.
                if (forward) {
                    mStage = Stage.Controller;
                }
                break;
            case Next:
                if (!forward) {
                    mStage = Stage.Devices;
                }
                break;
        }
    }

    @Override
    public void onStatusChange(final Status status) {
        switch (status) {
            case SSOLoginSuccess:
                setStage(true, false);
                break;
            case SSOLoginTwoFARequired:
                setStage(true, true);
                break;
            case SSOLoginFailed:
                setStage(false, false);
                break;
            case SSOLoginTwoFAInputed:
                setStage(true, false);
                break;
            case PictureGotten:
                // The bitmap is applied only if the user is still on the SSO account stage with
                // that fragment showing; otherwise the picture is dropped.
                if (mStage == Stage.SsoAccount && (mCurrentFragment instanceof CloudKeySetupSsoAccountFragment)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((CloudKeySetupSsoAccountFragment) mCurrentFragment)
                                    .setPicture(mICloudKeySetupPresenter.getData().mPictureBitmap);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Computes the next stage and shows it at once; use this instead of getStage alone whenever
     * the screen must change.
     */
    private void setStage(boolean forward, boolean skip) {
        getStage(forward, skip);
        loadStage();
    }

    /**
     * Only the most recently built dialog is tracked. Building a new dialog without calling this
     * first would leave the old one open with no reference.
     */
    private void dismissDialog() {
        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
        }
    }
}
