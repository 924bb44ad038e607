/*
 * Defines what the about screen's presenter offers its view: getAboutData returns a snapshot of
 * the version, the sync flag, the firmware upgrade count and account details. setAction carries a
 * user request, either sending feedback or a controller sync with the wanted sync state, together
 * with a Context.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

public interface IAboutPresenter extends IBasePresenter {
    class AboutData {

        public String mVersion;
        public int mVersionCode;
        public boolean mSyncFromController;
        public int mFirmwareUpgradeCount;
        public boolean mAccount = false;

        public Bitmap mAccountPhoto;
        public String mAccountName;

        /**
         * Copies each field by assignment, so the new object shares the same Bitmap as the source
         * rather than a duplicate.
         */
        public AboutData(AboutData aboutData) {
            this.mVersion = aboutData.mVersion;
            this.mVersionCode = aboutData.mVersionCode;
            this.mFirmwareUpgradeCount = aboutData.mFirmwareUpgradeCount;
            this.mSyncFromController = aboutData.mSyncFromController;
            this.mAccount = aboutData.mAccount;

            this.mAccountPhoto = aboutData.mAccountPhoto;
            this.mAccountName = aboutData.mAccountName;
        }

        public AboutData() {
        }
    }

    class Action {
        public enum ActionType {
            SendFeedback,
            SyncFromController
        }

        public ActionType actionType;
        public boolean mSyncFromController;
    }

    AboutData getAboutData();

    void setAction(Action action, Context context);
}
