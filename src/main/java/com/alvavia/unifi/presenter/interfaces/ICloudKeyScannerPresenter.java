/*
 * Presenter for a paged view: setAdapter ties a pager adapter view, a FragmentManager and a
 * ViewPager together, and getCurrentCloudKeyInfo returns the CloudKeyInfo for a given page
 * position.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.alvavia.unifi.view.interfaces.IGenericViewPagerAdapterView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

public interface ICloudKeyScannerPresenter extends IBasePresenter {
    class Action {
        public enum ActionType {

        }

        public ActionType actionType;
    }

    void setAdapter(IGenericViewPagerAdapterView genericViewPagerAdapterView, FragmentManager fragmentManager, ViewPager viewPager);

    void setAction(Action action);

    CloudKeyInfo getCurrentCloudKeyInfo(int position);
}
