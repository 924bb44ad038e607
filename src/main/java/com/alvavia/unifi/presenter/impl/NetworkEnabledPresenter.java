/*
 * Presenter for the network-enabled screen. It only keeps the view and context it is given, and
 * its onResume, onPause and onDestroy callbacks do nothing.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.Context;

import com.alvavia.unifi.presenter.interfaces.INetworkEnabledPresenter;
import com.alvavia.unifi.view.interfaces.INetworkEnabledView;

public class NetworkEnabledPresenter implements INetworkEnabledPresenter {

    private Context mContext;
    private INetworkEnabledView mINetworkEnabledView;

    public NetworkEnabledPresenter(INetworkEnabledView iNetworkEnabledView, Context context) {
        mINetworkEnabledView = iNetworkEnabledView;
        mContext = context;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
