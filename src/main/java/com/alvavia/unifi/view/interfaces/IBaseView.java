/*
 * Root view contract: every interface that extends it must report visibility as a plain boolean.
 */
package com.alvavia.unifi.view.interfaces;

public interface IBaseView {

    boolean getVisibility();
}
