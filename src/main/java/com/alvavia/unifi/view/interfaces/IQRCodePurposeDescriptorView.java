/*
 * Contract whose single callback receives a created name string.
 */
package com.alvavia.unifi.view.interfaces;

public interface IQRCodePurposeDescriptorView extends IBaseView {

    void onNameCreated(String name);

}
