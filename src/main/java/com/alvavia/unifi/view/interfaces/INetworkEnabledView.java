/*
 * Empty marker contract that does not extend IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface INetworkEnabledView {

}
