/*
 * Contract adding nothing beyond the visibility query from IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IQuickSetupCheckerView extends IBaseView {
}
