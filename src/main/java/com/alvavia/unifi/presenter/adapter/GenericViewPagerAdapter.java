package com.alvavia.unifi.presenter.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alvavia.unifi.view.interfaces.IGenericViewPagerAdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * @description class to conveniently create view pager with any list of objects. Implement IGenericViewPagerAdapterView interface to set
 * the fragment for given object.
 */

public class GenericViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds its own copy of the caller's elements, so later adds or removals on the caller's list
     * do not change the page count.
     */
    private List<Object> mList = new ArrayList<>();
    private IGenericViewPagerAdapterView mIGenericViewPagerAdapterView;

    public GenericViewPagerAdapter(FragmentManager manager, IGenericViewPagerAdapterView viewPagerAdapterView, List<?> list) {
        super(manager);
        mIGenericViewPagerAdapterView = viewPagerAdapterView;
        // A null list throws NullPointerException here. An empty list gives an adapter with zero
        // pages.
        mList.addAll(list);
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes the copied list, and the callback builds the page fragment for that
        // element.
        return this.mIGenericViewPagerAdapterView.getItem(position, mList.get(position));
    }

    @Override
    public int getCount() {
        return mList.size();
    }
}
