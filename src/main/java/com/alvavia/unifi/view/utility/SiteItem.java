package com.alvavia.unifi.view.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The current site of the connection point switcher: the icon of its connection point, its name, and the arrow that
 * shows whether the site list is open (hidden when the switcher can't be opened).
 */
public class SiteItem extends LinearLayout {

    private static final int PADDING_DP = 8;

    private ImageView mIcon;
    private TextView mSite;
    private ImageView mDirection;

    public SiteItem(Context context) {
        super(context);
        setup(context);
    }

    public SiteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public SiteItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (PADDING_DP * getResources().getDisplayMetrics().density);

        mIcon = new ImageView(context);
        addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSite = new TextView(context);
        mSite.setSingleLine(true);
        mSite.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mSite.setPadding(padding, 0, padding, 0);
        addView(mSite, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        mDirection = new ImageView(context);
        addView(mDirection, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSite(String site) {
        mSite.setText(site);
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    public void setDirection(Drawable direction) {
        mDirection.setImageDrawable(direction);
    }

    /** A switcher that can't be opened shows no arrow. **/
    public void setDisableClick(boolean disableClick) {
        mDirection.setVisibility(disableClick ? GONE : VISIBLE);
    }
}
