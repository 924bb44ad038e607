/*
 * Alternate base contract bundling updateStatus, getVisibility and destroy, independent of
 * IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface INewBaseView {

    void updateStatus();

    boolean getVisibility();

    void destroy();

}
