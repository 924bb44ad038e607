/*
 * Callback contract that returns a View, given a parent, a reusable convertView and one untyped
 * model object.
 */
package com.alvavia.unifi.view.interfaces;

import android.view.View;
import android.view.ViewGroup;

public interface IGenericAdapterView {

    View getView(final ViewGroup parent, final View convertView, final Object adapterObject);

}
