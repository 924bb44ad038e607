package com.alvavia.unifi.presenter.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * @description class to conveniently create list view with any list of objects. Implement IGenericAdapterView interface to set
 * the view for given object.
 */

public class GenericAdapter extends BaseAdapter {
    private final List<Object> mList = new ArrayList<>();
    private IGenericAdapterView mIGenericAdapterView;

    public GenericAdapter(IGenericAdapterView genericAdapterView) {
        mIGenericAdapterView = genericAdapterView;
    }

    public void notifyDataSetChanged(List<?> list) {
        // the presenters refresh from their worker thread: the list view takes its data on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final List<?> copy = list == null ? null : new ArrayList<>(list);
            new Handler(Looper.getMainLooper()).post(() -> notifyDataSetChanged(copy));
            return;
        }
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Binds again the one row of the list view that shows the item at the position, if that row is on screen.
     */
    public void notifyDataSetChanged(final ListView listView, final int position) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> notifyDataSetChanged(listView, position));
            return;
        }
        if (listView == null || position < 0 || position >= mList.size()) {
            return;
        }
        int childIndex = position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition();
        if (childIndex < 0 || childIndex >= listView.getChildCount()) {
            return;
        }
        getView(position, listView.getChildAt(childIndex), listView);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mIGenericAdapterView.getView(parent, convertView, mList.get(position));
    }
}
