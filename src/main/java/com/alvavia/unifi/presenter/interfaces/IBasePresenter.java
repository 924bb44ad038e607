/*
 * Lifecycle hooks for pause, resume and destroy, inherited by each presenter interface that
 * extends this one.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IBasePresenter {
    void onPause();

    void onResume();

    void onDestroy();
}
