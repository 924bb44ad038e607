/*
 * Shows the signed-in account's picture, user name and mail on one page of the setup flow, filling
 * them from the presenter's shared setup data. onCreateView binds the three views and then calls
 * updateStatus, which can be called again later; both paths go through the same null guards.
 */
package com.alvavia.unifi.view.impl;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ICloudKeySetupPresenter;

/** The page of the Cloud Key setup that shows the signed-in Ubiquiti account the controller will use. **/
public class CloudKeySetupSsoAccountFragment extends CloudKeySetupFragment {
    private ImageView mPicture;
    private TextView mUsername;
    private TextView mMail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_key_setup_sso_account, container, false);
        mPicture = (ImageView) view.findViewById(R.id.pictureImageView);
        mUsername = (TextView) view.findViewById(R.id.usernameTextView);
        mMail = (TextView) view.findViewById(R.id.mailTextView);
        updateStatus();
        return view;
    }

    @Override
    public void updateStatus() {
        // mUsername stands for all three views, because onCreateView assigns them together. An
        // update before the view exists, or before the presenter field is set, does nothing.
        if (mICloudKeySetupPresenter == null || mUsername == null) {
            return;
        }
        ICloudKeySetupPresenter.CloudKeySetupData data = mICloudKeySetupPresenter.getData();
        mUsername.setText(data.mSsoUsername);
        mMail.setText(data.mSsoMail);
        setPicture(data.mPictureBitmap);
    }

    public void setPicture(Bitmap bitmap) {
        // A null bitmap leaves the picture already shown in place instead of clearing it.
        if (mPicture != null && bitmap != null) {
            mPicture.setImageBitmap(bitmap);
        }
    }
}
