/*
 * Contract adding updateStatus and destroy to the visibility query from IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IDimmerView extends IBaseView {

    void updateStatus();

    void destroy();
}
