/*
 * Contract adding goNextView and destroy to the visibility query from IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IQRCodeLogGeneratorView extends IBaseView {

    void goNextView();

    void destroy();
}
