/*
 * Single callback signalled once a controller has been obtained.
 */
package com.alvavia.unifi.presenter.listener;

public interface IControllerListener {

    void onControllerGotten();

}
