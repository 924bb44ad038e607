/*
 * Keeps the splash view and context it is given; all three lifecycle callbacks are empty, so it
 * has no behaviour beyond holding those references.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.Context;

import com.alvavia.unifi.presenter.interfaces.ISplashPresenter;
import com.alvavia.unifi.view.interfaces.ISplashView;

public class SplashPresenter implements ISplashPresenter {
    private ISplashView mISplashView;
    private Context mContext;

    public SplashPresenter(ISplashView splashView, Context context) {
        mContext = context;
        mISplashView = splashView;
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
