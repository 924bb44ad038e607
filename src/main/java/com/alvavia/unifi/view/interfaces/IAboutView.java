/*
 * Contract for a view that adds updateStatus to the getVisibility query inherited from IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IAboutView extends IBaseView {

    void updateStatus();

}
