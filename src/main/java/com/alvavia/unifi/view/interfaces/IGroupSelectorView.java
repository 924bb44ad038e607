/*
 * Combines IBaseView and IGenericAdapterView without adding members.
 */
package com.alvavia.unifi.view.interfaces;

public interface IGroupSelectorView extends IBaseView, IGenericAdapterView {


}
