/*
 * Presenter for the account list. The view hands over its adapter view and ListView through
 * setAdapter, then sends Login, DeleteAccount or TokenInput requests through setAction with
 * credentials, a token or an id. Each row is described by an AccountInfo keyed by an id, with
 * flags for the current account and its deletion state.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IAccountsPresenter extends IBasePresenter {
    String LOCAL_ACCOUNT = "local_account";

    class AccountsData {
        public AccountsData() {
        }

        public AccountsData(AccountsData accountsData) {
        }
    }

    class Action {
        public enum ActionType {
            Login,
            DeleteAccount,
            TokenInput,
        }

        public ActionType mActionType;
        public String mUsername;
        public String mPassword;
        public String mToken;
        public String mId;
    }

    class AccountInfo {
        public String mAccountId;

        public String mAccountFirstName;
        public String mAccountLastName;
        public String mAccountUserName;

        public Bitmap mAccountPhoto;

        public boolean mAccount = false;
        public boolean mCurrent = false;
        public boolean mDeleted = false;
        public boolean mIsDeletingCycle = false;

        /**
         * The id is the only value set here; names, photo and flags start as null or false until
         * filled in.
         */
        public AccountInfo(String id) {
            mAccountId = id;
        }
    }

    void setAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    AccountsData getData();

    void setAction(Action action);
}
