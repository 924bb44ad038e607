/*
 * Adds updateStatus to the combined adapter and visibility contracts.
 */
package com.alvavia.unifi.view.interfaces;

public interface IGroupEditorView extends IGenericAdapterView, IBaseView {

    void updateStatus();
}
