/*
 * Holds the child views of one device row, each looked up once by id in the constructor, so list
 * code can reuse them without repeated findViewById calls. The fields are public and plain:
 * callers read and set the views directly. A field is null when the inflated layout has no view
 * with that id, and each cast expects the matching widget type, so the layout and these casts must
 * change together.
 */
package com.alvavia.unifi.view.utility;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavia.unifi.R;

public class DeviceViewHolder {
    public LinearLayout mBackgroundLinearLayout;
    public ImageView    mIcon;
    public TextView     mName;
    public TextView     mAbbreviation;

    public ImageButton mPowerImageButton;
    public ImageButton mLocateImageButton;
    public ProgressBar mProgressBar;

    public ImageButton mWifiImageButton;
    public Button mAdoptButton;

    public RelativeLayout mSeparatorRelativeLayout;

    public ImageView mThinSeparator;
    public ImageView mThickSeparator;


    /**
     * Takes the row's root view. Call once per inflated row and keep the holder with that row, for
     * example as its tag.
     */
    public DeviceViewHolder(View view) {
        mBackgroundLinearLayout = (LinearLayout)view.findViewById(R.id.backgroundLinearLayout);
        mIcon =             (ImageView)                                                           view.findViewById(R.id.iconImageView);
        mName =             (TextView)                                                            view.findViewById(R.id.nameTextView);
        mAbbreviation   =   (TextView)                                                            view.findViewById(R.id.abbreviationTextView);

        mPowerImageButton =   (ImageButton)    view.findViewById(R.id.powerImageButton);
        mLocateImageButton =  (ImageButton)    view.findViewById(R.id.locateImageButton);
        mProgressBar =        (ProgressBar)    view.findViewById(R.id.progressBar);
        mWifiImageButton =    (ImageButton)    view.findViewById(R.id.wifiImageButton);
        mAdoptButton =        (Button)         view.findViewById(R.id.adoptButton);

        mSeparatorRelativeLayout = (RelativeLayout) view.findViewById(R.id.separatorRelativeLayout);

        mThinSeparator =       (ImageView) view.findViewById(R.id.separatorThin);
        mThickSeparator =      (ImageView) view.findViewById(R.id.separatorThick);
    }
}
