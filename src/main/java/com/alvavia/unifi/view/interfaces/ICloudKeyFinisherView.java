/*
 * Contract with a status refresh and a boolean callback reporting the setup outcome.
 */
package com.alvavia.unifi.view.interfaces;

public interface ICloudKeyFinisherView extends IBaseView {

    void updateStatus();

    void onCloudKeySetup(boolean success);

}
