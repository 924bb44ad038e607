/*
 * Contract that adds no members beyond the visibility query from IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IControllerInfoView extends IBaseView {
}
