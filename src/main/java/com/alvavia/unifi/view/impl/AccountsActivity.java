/*
 * A list screen of accounts whose data and actions live in an AccountsPresenter; the activity only
 * draws rows and turns taps into actions. The presenter gets this activity both as its view and as
 * the adapter's row builder, calling getView for each row and onStateChange when a sign-in step
 * ends. Adding an account runs as a chain: the username and password dialog sends a Login action,
 * and if the presenter reports SSOLoginTwoFA a token dialog follows and sends a TokenInput action.
 * Each step is shown behind a 20-second progress dialog.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.AccountsPresenter;
import com.alvavia.unifi.presenter.interfaces.IAccountsPresenter;
import com.alvavia.unifi.view.interfaces.IAccountsView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;
import com.alvavia.unifi.view.utility.Utility;

/**
 * The Ubiquiti accounts: a tap makes one the current account, a long tap offers to delete it, and the button signs in
 * to one more (with a two-factor token when the account asks for it).
 */
public class AccountsActivity extends BaseActivity implements IAccountsView, IGenericAdapterView {
    private static final String TAG = "AccountsActivity";
    /**
     * Milliseconds a sign-in step may take before the progress dialog goes away by itself.
     */
    private static final int TIMER = 20000;

    private IAccountsPresenter mIAccountsPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        initData();
        // initView calls setAdapter on the presenter, so initData must run first or that call
        // would hit a null presenter.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIAccountsPresenter != null) {
            mIAccountsPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The progress dialog is taken down before the presenter pauses, so a sign-in still in
        // progress does not leave it showing.
        unloadProgress();
        if (mIAccountsPresenter != null) {
            mIAccountsPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIAccountsPresenter != null) {
            mIAccountsPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void updateStatus() {
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void destroy() {
        // Lets the presenter close this screen.
        finish();
    }

    @Override
    public void onStateChange(final State state) {
        // Presenter callbacks may arrive off the UI thread, so the switch runs on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case SSOLogin:
                        // Sign-in finished without a second factor, so only the progress is
                        // removed here.
                        unloadProgress();
                        break;
                    case SSOLoginTwoFA:
                        unloadProgress();
                        // The progress goes first, then the token dialog asks for the second
                        // factor; its positive button starts the progress again.
                        showTokenInput();
                        break;
                    case DeleteMode:
                    default:
                        // The list shows the delete button of the account marked for deletion.
                        break;
                }
            }
        });
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object adapterObject) {
        // adapterObject must be an AccountInfo; anything else throws ClassCastException here.
        final IAccountsPresenter.AccountInfo accountInfo = (IAccountsPresenter.AccountInfo) adapterObject;
        // A fresh row is inflated on every call and convertView is not used, so no state from
        // another row carries over.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_account, parent, false);

        ImageView photo = (ImageView) view.findViewById(R.id.iconImageView);
        // A photo, when present, is drawn rounded; without one the default profile image is shown.
        if (accountInfo.mAccountPhoto != null) {
            photo.setImageDrawable(Utility.getRoundedBitmap(getApplicationContext(), accountInfo.mAccountPhoto));
        } else {
            photo.setImageResource(R.drawable.profile_large);
        }
        ((TextView) view.findViewById(R.id.nameTextView)).setText(
                accountInfo.mAccountFirstName + " " + accountInfo.mAccountLastName);
        ((TextView) view.findViewById(R.id.usernameTextView)).setText(accountInfo.mAccountUserName);
        // The mark shows only on the current account's row.
        view.findViewById(R.id.currentImageView).setVisibility(accountInfo.mCurrent ? View.VISIBLE : View.GONE);

        ImageButton delete = (ImageButton) view.findViewById(R.id.deleteImageButton);
        // mDeleted marks the row picked for deletion, so only that row shows its delete button.
        delete.setVisibility(accountInfo.mDeleted ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIAccountsPresenter != null) {
                    IAccountsPresenter.Action action = new IAccountsPresenter.Action();
                    action.mActionType = IAccountsPresenter.Action.ActionType.DeleteAccount;
                    // The account is identified by the id captured from this row's AccountInfo
                    // when the row was built.
                    action.mId = accountInfo.mAccountId;
                    mIAccountsPresenter.setAction(action);
                }
            }
        });
        return view;
    }

    private void initData() {
        mIAccountsPresenter = new AccountsPresenter(this, getApplicationContext());
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.accounts_title);

        ListView listView = (ListView) findViewById(R.id.listView);
        // The activity is passed as the IGenericAdapterView, so the list's rows come from getView
        // above.
        mIAccountsPresenter.setAdapter(this, listView);

        Button addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUsernamePasswordInput();
            }
        });
    }

    private void showUsernamePasswordInput() {
        // Both titles come from string resources; only the callback with username and password
        // acts, and the plain positive and negative callbacks do nothing.
        DialogFragmentBuilder.newInstance(getFragmentManager(),
                new DialogFragmentBuilder.UsernamePasswordInputParameter(DialogFragmentBuilder.DialogType.UsernamePasswordInput,
                        getString(R.string.accounts_add), getString(R.string.cloud_key_setup_sso_sign_in)),
                new DialogFragmentBuilder.IUsernamePasswordInputDialogBuilderUser() {
                    @Override
                    public void onPositiveClicked(String username, String password) {
                        // With no presenter the input is dropped and no progress is shown.
                        if (mIAccountsPresenter != null) {
                            IAccountsPresenter.Action action = new IAccountsPresenter.Action();
                            action.mActionType = IAccountsPresenter.Action.ActionType.Login;
                            action.mUsername = username;
                            action.mPassword = password;
                            mIAccountsPresenter.setAction(action);
                            // Progress begins only after the action is sent; the SSOLogin or
                            // SSOLoginTwoFA state, onPause or the timeout removes it.
                            loadProgress(TIMER);
                        }
                    }

                    @Override
                    public void onPositiveClicked() {
                    }

                    @Override
                    public void onNegativeClicked() {
                    }
                });
    }

    private void showTokenInput() {
        DialogFragmentBuilder.newInstance(getFragmentManager(),
                new DialogFragmentBuilder.DialogParameter(DialogFragmentBuilder.DialogType.SSOTokenInput),
                new DialogFragmentBuilder.ISSOTokenInputDialogBuilderUser() {
                    @Override
                    public void onPositiveClicked(String token) {
                        if (mIAccountsPresenter != null) {
                            IAccountsPresenter.Action action = new IAccountsPresenter.Action();
                            action.mActionType = IAccountsPresenter.Action.ActionType.TokenInput;
                            // The token is passed on exactly as typed, with no check here for an
                            // empty value.
                            action.mToken = token;
                            mIAccountsPresenter.setAction(action);
                            // The same TIMER applies to the token step, so a slow second factor
                            // still drops the dialog after 20 seconds.
                            loadProgress(TIMER);
                        }
                    }

                    @Override
                    public void onPositiveClicked() {
                    }

                    @Override
                    public void onNegativeClicked() {
                    }
                });
    }
}
