/*
 * Contract that returns a Fragment for a pager position and its untyped model object.
 */
package com.alvavia.unifi.view.interfaces;

import android.support.v4.app.Fragment;

public interface IGenericViewPagerAdapterView {

    Fragment getItem(final int position, final Object adapterObject);

}
