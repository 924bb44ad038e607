/*
 * A serializable bundle of an image resource id and two strings, which ProcessorFragment reads
 * from its arguments.
 */
package com.alvavia.unifi.view.utility;

import java.io.Serializable;

public class ProcessorFragmentData implements Serializable {
    public int mImageResource;

    public String mItemString;

    public String mProcessorString;
}
