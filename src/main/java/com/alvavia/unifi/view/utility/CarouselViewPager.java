package com.alvavia.unifi.view.utility;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view pager that shows its pages as a carousel: the pages beside the current one are smaller (animation) and
 * fainter (fade), the more the farther they are.
 */
public class CarouselViewPager extends ViewPager {

    private static final float SCALE_FACTOR = 0.2f;

    private boolean mAnimationEnabled = false;
    private boolean mFadeEnabled = false;
    private float mFadeFactor = 0.0f;

    public CarouselViewPager(Context context) {
        super(context);
        setup();
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float distance = Math.min(Math.abs(position), 1.0f);
                float scale = mAnimationEnabled ? 1.0f - SCALE_FACTOR * distance : 1.0f;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(mFadeEnabled ? 1.0f - mFadeFactor * distance : 1.0f);
            }
        });
    }

    public void setAnimationEnabled(boolean enabled) {
        mAnimationEnabled = enabled;
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    /** How much fainter a page beside the current one is, 0 to 1. **/
    public void setFadeFactor(float fadeFactor) {
        mFadeFactor = fadeFactor;
    }

    /** The index of the page in the middle. **/
    public int getCurrentPage() {
        return getCurrentItem();
    }
}
