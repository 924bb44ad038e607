/*
 * Contract with a status refresh, a boolean connection-result callback and a destroy hook, on top
 * of IBaseView's visibility query.
 */
package com.alvavia.unifi.view.interfaces;

public interface ICloudKeyConnectorView extends IBaseView {

    void updateStatus();

    void onCloudKeyConnected(boolean success);

    void destroy();

}
