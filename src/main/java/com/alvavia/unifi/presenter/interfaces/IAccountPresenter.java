/*
 * Presenter for one account's details: the view reads name parts, username, photo and the number
 * of accounts through getData, and sends requests through setAction.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.graphics.Bitmap;

public interface IAccountPresenter extends IBasePresenter {
    class AccountData {
        public boolean mAccount = false;
        public int mAccountsSize = 0;

        public Bitmap mAccountPhoto;
        public String mAccountFirstName;
        public String mAccountLastName;
        public String mAccountUserName;

        public AccountData() {
        }

        /**
         * Copies field by field; the photo Bitmap and the strings are shared references, not
         * cloned objects.
         */
        public AccountData(AccountData accountData) {
            this.mAccount = accountData.mAccount;
            this.mAccountsSize = accountData.mAccountsSize;

            this.mAccountPhoto = accountData.mAccountPhoto;
            this.mAccountFirstName = accountData.mAccountFirstName;
            this.mAccountLastName = accountData.mAccountLastName;
            this.mAccountUserName = accountData.mAccountUserName;
        }
    }

    class Action {
        public enum ActionType {

        }

        public ActionType actionType;
    }

    AccountData getData();

    void setAction(Action action);
}
