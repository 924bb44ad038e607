/*
 * Presenter contract that adds only the binding of a generic adapter view to a ListView.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IEnergyPresenter extends IBasePresenter {
    void setAdapter(final IGenericAdapterView iGenericAdapterView, ListView listView);
}
