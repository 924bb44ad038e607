/*
 * Marker contract that adds nothing to INewBaseView's updateStatus, getVisibility and destroy.
 */
package com.alvavia.unifi.view.interfaces;

public interface IAccountView extends INewBaseView {

}
