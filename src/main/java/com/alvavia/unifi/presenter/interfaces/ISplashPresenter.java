/*
 * Adds nothing to IBasePresenter; the splash presenter's contract is exactly that interface.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface ISplashPresenter extends IBasePresenter {
}
