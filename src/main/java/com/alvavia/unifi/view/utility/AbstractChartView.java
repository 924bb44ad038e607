/*
 * Base for a custom chart view: it holds the ChartItem list and a shared anti-aliased text paint,
 * and each subclass must draw them in onDraw. setChartItems replaces the list with a new ArrayList
 * built from the given collection and calls invalidate, so the view redraws with the new items.
 */
package com.alvavia.unifi.view.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A chart of items, each a value with its title and time stamp; the subclass draws them.
 */
public abstract class AbstractChartView extends View {

    /**
     * One chart entry with public, mutable fields; mHasData is kept beside the value for the
     * subclass to read when drawing.
     */
    public static class ChartItem {
        public int color;
        public double value;
        public String title;
        public String timestamp;
        public boolean mHasData;

        public ChartItem(int color, double value, String title, String timestamp, boolean hasData) {
            this.color = color;
            this.value = value;
            this.title = title;
            this.timestamp = timestamp;
            this.mHasData = hasData;
        }
    }

    /** The items, in the order they are drawn. **/
    protected List<ChartItem> chartItems = new ArrayList<>();
    /** The paint of the chart's texts. **/
    protected Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbstractChartView(Context context) {
        super(context);
    }

    public AbstractChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setChartItems(Collection<ChartItem> items) {
        // The new list copies the collection's references, so adding to or removing from the
        // caller's collection later leaves the chart unchanged, while the items themselves stay
        // shared; a null collection throws NullPointerException.
        chartItems = new ArrayList<>(items);
        // invalidate makes the view call onDraw again.
        invalidate();
    }

    @Override
    protected abstract void onDraw(Canvas canvas);
}
