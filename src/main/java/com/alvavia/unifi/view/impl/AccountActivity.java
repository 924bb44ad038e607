/*
 * Shows the current account as a single tappable row that opens the accounts list. The presenter
 * is created in onCreate and receives the lifecycle calls. When it calls updateStatus, the
 * activity snapshots its data and applies it on the UI thread. A signed-in account shows a photo,
 * full name and user name, and otherwise the row shows a tinted placeholder and a one-line prompt.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.AccountPresenter;
import com.alvavia.unifi.presenter.interfaces.IAccountPresenter;
import com.alvavia.unifi.view.interfaces.IAccountView;
import com.alvavia.unifi.view.utility.ImageTextItem;
import com.alvavia.unifi.view.utility.Utility;

public class AccountActivity extends BaseActivity implements IAccountView {
    private IAccountPresenter mIAccountPresenter;
    private ImageTextItem mAccount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mIAccountPresenter) {
            mIAccountPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (null != mIAccountPresenter) {
            mIAccountPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != mIAccountPresenter) {
            mIAccountPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void updateStatus() {
        if (null == mIAccountPresenter) {
            return;
        }

        // The snapshot is taken on the calling thread, and the UI Runnable reads only this copy.
        final IAccountPresenter.AccountData accountData =
                new IAccountPresenter.AccountData(mIAccountPresenter.getData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(accountData);
            }
        });
    }

    private void updateStatusInner(final IAccountPresenter.AccountData accountData) {
        if (null != mAccount) {
            // Switches between the two-line layout for a signed-in account and the one-line
            // prompt. The visibility of both is set on every update, so stale layouts never remain
            // visible.
            if (accountData.mAccount) {
                mAccount.setTwoLineLinearLayoutVisibility(true);
                mAccount.setOneLineTextVisibility(false);
                // A photo is drawn rounded. Without one, the placeholder is used as in the
                // signed-out branch.
                if (null != accountData.mAccountPhoto) {
                    mAccount.setImage(Utility.getRoundedBitmap(AccountActivity.this, accountData.mAccountPhoto));
                } else {
                    // Wrapping the drawable lets DrawableCompat apply the blue tint on platform
                    // versions without native tinting.
                    Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getApplicationContext(),
                            R.drawable.profile_large));
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(),
                            R.color.colorMainBlue));
                    mAccount.setImage(drawable);
                }
                // Names are joined with a single space. A null part is concatenated as the text
                // "null".
                mAccount.setTwoLineUpText(accountData.mAccountFirstName + " " + accountData.mAccountLastName);
                mAccount.setTwoLineBottomText(accountData.mAccountUserName);
            } else {
                mAccount.setTwoLineLinearLayoutVisibility(false);
                mAccount.setOneLineTextVisibility(true);
                Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getApplicationContext(),
                        R.drawable.profile_large));
                DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(),
                        R.color.colorMainBlue));
                mAccount.setImage(drawable);
                // With no stored accounts the row asks the user to log in. Otherwise it reports
                // that no account is current.
                if (0 == accountData.mAccountsSize) {
                    mAccount.setOneLineText(getString(R.string.account_login_to_ubnt_account));
                } else {
                    mAccount.setOneLineText(getString(R.string.account_empty_current_account));
                }
            }
        }
    }

    private void initData() {
        mIAccountPresenter = new AccountPresenter(this, getApplicationContext());
    }

    protected void initView() {
        super.initView(false);
        // Clears the title so only the account row identifies the screen.
        setTitle(null);
        mAccount = (ImageTextItem) findViewById(R.id.account);
        mAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                goNextActivity(intent, AccountsActivity.class);
            }
        });
    }
}
