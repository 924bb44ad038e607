/*
 * Contract with only destroy; it does not extend IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IPasswordEditorView {

    void destroy();
}
