/*
 * Draws a line chart of the chart items inside a custom view. Values run top to bottom over a
 * vertical gradient, and a flat fill masks the area above the line. Grid lines are labelled in
 * four bands, and the first and last timestamps sit under the plot. A callout (vertical line,
 * label box, concentric circles) marks one point: the largest value by default, or the point
 * nearest the last touch once the finger has gone down. setChartItems finds the first index with
 * data, which onDraw uses to clamp touched indices. onDraw stores the plot's left padding, which
 * onTouchEvent then uses as its hit bounds. setUnit should be called before drawing, because both
 * the axis caption and the callout text concatenate the unit.
 */
package com.alvavia.unifi.view.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.impl.EnergyInfoActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Chart view that reads its layout attributes once in setUp, then rebuilds the whole drawing from
 * chartItems, the scale and the last touch on every onDraw; no geometry is cached except
 * mPaddingLeft.
 */
public class LineGraph extends AbstractChartView {

    private static final String TAG = "LineGraph";
    /**
     * Height in dp kept free under the plot for the timestamp row; the plot bottom is getHeight()
     * minus this value converted to pixels.
     */
    private static final float BOTTOM_PADDING = 47.5f;
    /**
     * Sentinel default for dimension attributes that were not supplied, so later code can test for
     * a negative value.
     */
    private static final int INITIAL_VALUE = -1;
    /**
     * Number of horizontal bands the plot height is split into. Grid lines sit at start + diff * i
     * for i = 1..4, and the top band stays free as headroom for the callout.
     */
    private static final int PART = 4;
    private static final int INDICATOR_RADIUS = 23;
    /**
     * Text size in sp shared by the energy, timestamp and axis paints, converted through spToPx.
     */
    private static final int TEXT_SIZE = 12;

    /**
     * Stroke paint for the horizontal grid lines.
     */
    private Paint axisPaint = new Paint();
    /**
     * Fill paint for the callout box behind the timestamp and value text, despite its name.
     */
    private Paint circlePaint = new Paint();
    /**
     * Drawing paint for the data polyline and for the vertical indicator line of the callout.
     */
    private Paint linePaint = new Paint();
    private Paint connectedLinePaint = new Paint();
    private Paint connectedDottedLinePaint = new Paint();

    /**
     * Context kept for display metrics (dp and sp conversion) and for resolving the primary
     * colour.
     */
    private Context mContext;
    /**
     * Layout settings read from the styleable attributes in setUp; when no attribute set is given
     * they keep these defaults.
     */
    private int spaceCount = 0;
    boolean autoSpace = true;

    private boolean mBarIndicator = false;

    int barWidth = 0;
    int spaceWidth = 0;
    int dottedline_space = INITIAL_VALUE;
    int iconSize = 0;

    /**
     * Text of the longest LEFT-gravity reference line, computed in setLines.
     */
    String lengthestText = "";
    /**
     * Text of the reference line with the tallest measured bounds, computed in setLines.
     */
    String heightsestText = "A";

    /**
     * Notified at the very end of each onDraw pass, after every element has been painted.
     */
    private ILineGraphListener mILineGraphListener;

    /**
     * Optional floor for the top of the value scale; onDraw uses it only when it exceeds the
     * largest item value.
     */
    private float mMaxValue;
    private String mUnit;
    private int mGradientDeepColor = Color.BLACK;
    private int mGradientShallowColor = Color.WHITE;

    /**
     * Right padding of the plot from the attribute set, and the fallback left touch bound before
     * mPaddingLeft is known.
     */
    private int mPaddingWidth = 0;
    /**
     * Left edge of the plot in pixels, rewritten by every onDraw as the widest y-axis label plus
     * 7.8dp; onTouchEvent reads the value from the last draw.
     */
    private float mPaddingLeft = 0;

    /**
     * Becomes true on the first setMaxValue call and is never cleared here. It also switches the
     * touch lookup in onDraw to the variant that handles touches outside the point range.
     */
    private boolean mMaxSet = false;

    /**
     * Callback for code that must react once the chart has been painted, such as reading the
     * rendered layout.
     */
    public interface ILineGraphListener {
        void onDrawFinished();
    }

    /**
     * Description of a horizontal reference line. setLines compares the horizontal bits of gravity
     * and the text length or height across lines.
     */
    public static class Line {
        private int lineColor;
        private boolean useDottedLine;
        private String text;
        private int icon;
        private int gravity;
        private float value;

        /**
         * Full form taking both a text and an icon resource.
         */
        public Line(int lineColor, boolean useDottedLine, String text, int icon, int gravity, float value) {
            this.lineColor = lineColor;
            this.useDottedLine = useDottedLine;
            this.text = text;
            this.gravity = gravity;
            this.icon = icon;
            this.value = value;
        }

        /**
         * Text-only form; icon is set to -1 to mean no icon.
         */
        public Line(int lineColor, boolean useDottedLine, String text, int gravity, float value) {
            this.lineColor = lineColor;
            this.useDottedLine = useDottedLine;
            this.text = text;
            this.gravity = gravity;
            this.icon = -1;
            this.value = value;
        }

        /**
         * Icon-only form; text is set to the empty string so length and bounds checks in setLines
         * still work.
         */
        public Line(int lineColor, boolean useDottedLine, int icon, int gravity, float value) {
            this.lineColor = lineColor;
            this.useDottedLine = useDottedLine;
            this.text = "";
            this.gravity = gravity;
            this.icon = icon;
            this.value = value;
        }
    }

    /**
     * Reference lines set through setLines; the field holds a private copy of the caller's
     * collection.
     */
    private ArrayList<Line> lines = new ArrayList<>();

    /**
     * Visible rectangle of this view, refreshed by getLocalVisibleRect. onDraw then overwrites its
     * left with the plot's left edge, so callouts clamp between the plot start and the visible
     * right edge.
     */
    private Rect mViewRect = new Rect();
    /**
     * Last touch position in view coordinates, kept between events so onDraw can place the
     * callout.
     */
    private PointF mTouchPoint = new PointF();
    /**
     * Set on the first ACTION_DOWN inside the plot; from then on onDraw places the callout by
     * mTouchPoint instead of at the maximum value.
     */
    private boolean touchDown = false;
    /**
     * Bold paint for the value and unit text inside the callout.
     */
    private Paint mEnergyPaint = new Paint();
    /**
     * Regular-weight paint for the timestamp inside the callout.
     */
    private Paint mTimestampPaint = new Paint();
    /**
     * Paint for the y-axis labels, the unit caption and the two timestamps under the plot.
     */
    private Paint mXAxisPaint = new Paint();

    /**
     * Three filled circles of 7.8dp, 4.2dp and 1.3dp radius, drawn largest first so each smaller
     * one stays visible on top.
     */
    private Paint mCrossPointCenterPaint = new Paint();
    private Paint mCrossPointSecondPaint = new Paint();
    private Paint mCrossPointThirdPaint = new Paint();

    /**
     * Optional host whose scrolling is switched off while a finger is down on the plot and
     * switched back on at UP or CANCEL.
     */
    private EnergyInfoActivity mEnergyInfoActivity;
    /**
     * Index of the first item with data that follows an item without it; touched indices in onDraw
     * are raised to at least this value.
     */
    private int mDataFirstIndex = 0;

    /**
     * Lets the superclass store the items, then recomputes mDataFirstIndex. The index stays 0 when
     * the list is empty, when the first item has data, or when no item has data. Otherwise it
     * takes the index of the first data item after the leading gap. For example, mHasData of
     * [false, false, true, true] gives 2, and [false, true, false, true] gives 1 because the loop
     * stops at the first match.
     */
    @Override
    public void setChartItems(Collection<ChartItem> items) {
        super.setChartItems(items);

        mDataFirstIndex = 0;
        if(!chartItems.isEmpty()) {
            if(!chartItems.get(0).mHasData) {
                for(int i = 1; i < chartItems.size() ; i++) {
                    if(!chartItems.get(i - 1).mHasData && chartItems.get(i).mHasData) {
                        mDataFirstIndex = i;
                        break;
                    }
                }
            } else {
                mDataFirstIndex = 0;
            }
        }
    }

    /**
     * Each constructor stores the context before setUp, because setUp reads mContext for colours
     * and spToPx needs it for the paints. This one passes null, so attribute reading is skipped.
     */
    public LineGraph(Context context) {
        super(context);
        mContext = context;
        setUp(null);
    }

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setUp(attrs);
    }

    public LineGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        setUp(attrs);
    }

    /**
     * The four-argument View constructor exists only from API 21, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LineGraph(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        setUp(attrs);
    }

    /**
     * Reads the styleable attributes by index, then configures every paint and installs a default
     * reference line. The paints must be ready here because onDraw only reads them.
     */
    private void setUp(AttributeSet attrs) {

        int axisColor = Color.parseColor("#e3e3e3");
        float axisThickness = convertDpToPixel(0.5f);
        float valueThickness = convertDpToPixel(1.0f);

        if (attrs != null) {
            // attribute indices within R.styleable.BarChartView
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BarChartView);
            autoSpace = a.getBoolean(0, true);
            barWidth = a.getDimensionPixelSize(4, INITIAL_VALUE);
            // spaceWidth defaults to barWidth, so it is also -1 when neither attribute is present.
            spaceWidth = a.getDimensionPixelSize(10, barWidth);
            iconSize = a.getDimensionPixelSize(8, 10);
            dottedline_space = a.getDimensionPixelSize(5, INITIAL_VALUE);
            mBarIndicator = a.getBoolean(3, false);
            mGradientDeepColor = a.getColor(6, Color.BLACK);
            mGradientShallowColor = a.getColor(7, Color.BLACK);
            mPaddingWidth = a.getDimensionPixelSize(9, 0);
            // An unset barWidth borrows spaceWidth. After this, barWidth is negative only if
            // spaceWidth is too, which the next check uses to force automatic spacing.
            if (barWidth < 0) barWidth = spaceWidth;
            if (barWidth < 0 && spaceWidth < 0) {
                autoSpace = true;
            }
        }


        axisPaint.setColor(axisColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(axisThickness);

        circlePaint.setStyle(Paint.Style.STROKE);

        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(valueThickness);

        connectedLinePaint.setStyle(Paint.Style.FILL);
        connectedLinePaint.setStrokeWidth(valueThickness);
        connectedLinePaint.setColor(Color.parseColor("#159de2"));

        connectedDottedLinePaint.setStyle(Paint.Style.FILL);
        connectedDottedLinePaint.setStrokeWidth(valueThickness);
        connectedDottedLinePaint.setColor(axisColor);

        int gridColor = Color.parseColor("#414141");

        // Local list that shadows the field. setLines copies it, and because it has one entry,
        // lengthestText becomes that entry's text.
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(gridColor, true, "16,000", 5, 160000.0f));
        setLines(lines);

        Typeface fontFace = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        mEnergyPaint.setTypeface(fontFace);
        mEnergyPaint.setTextSize(spToPx(TEXT_SIZE));
        mEnergyPaint.setColor(Color.WHITE);

        Typeface fontFaceTimestamp = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        mTimestampPaint.setTypeface(fontFaceTimestamp);
        mTimestampPaint.setTextSize(spToPx(TEXT_SIZE));
        mTimestampPaint.setColor(Color.WHITE);

        mXAxisPaint.setTypeface(fontFaceTimestamp);
        mXAxisPaint.setTextSize(spToPx(TEXT_SIZE));
        mXAxisPaint.setColor(Color.parseColor("#a2a2a2"));

        mCrossPointCenterPaint.setStyle(Paint.Style.FILL);
        mCrossPointCenterPaint.setColor(Color.WHITE);

        mCrossPointSecondPaint.setStyle(Paint.Style.FILL);
        mCrossPointSecondPaint.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));

        mCrossPointThirdPaint.setStyle(Paint.Style.FILL);
        mCrossPointThirdPaint.setColor(Color.parseColor("#3300a0df"));

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.parseColor("#159de2"));

        // Draws this view into a software layer instead of through hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Returns the value last passed to setMaxValue, or 0 if it was never called.
     */
    public float getMaxValue() {
        return mMaxValue;
    }

    /**
     * Raises the scale floor and permanently switches the touch lookup to the mMaxSet variant in
     * onDraw.
     */
    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        mMaxSet = true;
    }

    /**
     * Copies the lines and derives lengthestText and heightsestText. With exactly one line,
     * lengthestText is that line's text whatever its gravity, and heightsestText keeps its old
     * value. An empty collection reaches get(0) and throws IndexOutOfBoundsException.
     */
    public void setLines(Collection<Line> lines) {
        this.lines = new ArrayList<>(lines);
        if (this.lines.size() > 1) {
            // The comparator ranks any non-LEFT line above every LEFT line, and ranks LEFT lines
            // by text length. So the maximum is a non-LEFT line whenever one exists, and
            // lengthestText then becomes empty. For example, LEFT "10" and LEFT "1,000" give
            // "1,000", but adding one RIGHT line gives "".
            Line line = Collections.max(lines, new Comparator<Line>() {
                @Override
                public int compare(Line o1, Line o2) {
                    if ((o1.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT
                            &&
                            (o2.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT
                            )
                        return 0;

                    if ((o1.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT)
                        return 1;

                    if ((o2.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT)
                        return -1;


                    return o1.text.length() - o2.text.length();
                }
            });

            lengthestText = (line.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT
                    ? line.text
                    : "";

            // Picks the line whose text has the tallest bounds under textPaint; the comparator
            // returns height(o1) - height(o2).
            line = Collections.max(lines, new Comparator<Line>() {
                @Override
                public int compare(Line o1, Line o2) {
                    Rect bound1 = new Rect(),
                            bound2 = new Rect();
                    textPaint.getTextBounds(o1.text, 0, o1.text.length(), bound1);
                    textPaint.getTextBounds(o2.text, 0, o2.text.length(), bound2);
                    return bound1.bottom - bound1.top - bound2.bottom + bound2.top;
                }
            });

            heightsestText = line.text;
        } else
            lengthestText = this.lines.get(0).text;
    }

    /**
     * Only one listener is kept; a new call replaces the old one, and null removes it.
     */
    public void setLineGraphListener(ILineGraphListener iListener) {
        mILineGraphListener = iListener;
    }

    /**
     * Accepts touches only inside the plot's horizontal span and stores the position for onDraw.
     * While a finger is down it also stops the host activity from scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        this.getLocalVisibleRect(mViewRect);

        // Uses mPaddingLeft from the last draw, falling back to mPaddingWidth only when getLeft()
        // + mPaddingLeft is exactly zero, for example before the first draw with the view at its
        // parent's left edge.
        float left = (this.getLeft() + mPaddingLeft) != 0 ? mPaddingLeft : mPaddingWidth;
        float top = this.getTop();
        float right = this.getWidth() - mPaddingWidth;
        float bottom = this.getBottom();

        int action = event.getAction();

        // Outside the span the event is not consumed. An UP or CANCEL there still restores
        // scrolling, so the host is not left locked when the finger lifts off the plot.
        if (event.getX() < left || event.getX() > right) {
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mEnergyInfoActivity != null) {
                mEnergyInfoActivity.setScrollable(true);
            }
            return false;
        }

        // The point is recorded for every action, including MOVE, so dragging moves the callout.
        mTouchPoint.set(event.getX(), event.getY());
        Log.d(TAG, "onTouchEvent(), x = " + event.getX() + ", y = " + event.getY());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                if (mEnergyInfoActivity != null) {
                    mEnergyInfoActivity.setScrollable(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mEnergyInfoActivity != null) {
                    mEnergyInfoActivity.setScrollable(true);
                }
                break;

            default:
                break;
        }


        // Each accepted event triggers a full redraw so the callout follows the finger.
        invalidate();

        return true;
    }

    /**
     * Paints in a fixed order: gradient, mask above the line, grid and labels, data line, callout,
     * then the timestamp row. Each layer covers the previous ones, so reordering changes what is
     * visible.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        this.getLocalVisibleRect(mViewRect);

        float value = 0;

        // Finds the largest item value and its index, keeping the first on ties. Because the
        // search starts from 0, a list whose values are all zero or negative leaves maxIndex at -1
        // and the scale at 0.
        int maxIndex = -1;

        for (int i = 0; i < this.chartItems.size(); i++) {
            if (this.chartItems.get(i).value > value) {
                value = (float) this.chartItems.get(i).value;
                maxIndex = i;
            }
        }

        // setMaxValue can only raise the scale, never shrink it below the largest item.
        if (mMaxSet && mMaxValue > value) {
            value = mMaxValue;
        }


        int maxAxisTextWidth = 0;
        Rect textBounds = new Rect();

        // Get width of y axis text
        for (int i = 1; i <= PART; i++) {
            // Label for band i is value * (4 - i) / 3, so a scale of 90 gives 90.00, 60.00, 30.00
            // and 0.00. The "0.00" is measured but not drawn. The default locale decides the
            // decimal separator, which can change widths.
            String label = String.format(Locale.getDefault(), "%.2f", (value / (PART - 1)) * (PART - i));
            mXAxisPaint.getTextBounds(label, 0, label.length(), textBounds);
            maxAxisTextWidth = Math.max(maxAxisTextWidth, textBounds.width());
        }

        Rect unitTextBounds = new Rect();
        // The unit caption is drawn in the same column above the top label, so its width also sets
        // the column width.
        mXAxisPaint.getTextBounds(getUnit(), 0, getUnit().length(), unitTextBounds);
        maxAxisTextWidth = maxAxisTextWidth > unitTextBounds.width() ? maxAxisTextWidth : unitTextBounds.width();

        // Stored so that onTouchEvent can use the same left edge as this draw.
        mPaddingLeft = maxAxisTextWidth + convertDpToPixel(7.8f);
        float left = mPaddingLeft;
        float top = 0;
        float right = this.getWidth() - mPaddingWidth;
        float bottom = this.getHeight();

        float start = top;
        // Bottom of the plot area; the BOTTOM_PADDING strip beneath it holds the timestamps.
        float stop = bottom - this.convertDpToPixel(BOTTOM_PADDING);
        // Band height. For example, a 400px-high plot gives 100px bands, with grid lines at 100,
        // 200, 300 and 400.
        float diff = (stop - start) / PART;

        // Calculate dotted line position offset
        float origin_dottedline_space = convertDpToPixel(41.0f) < diff - convertDpToPixel(4.0f) - textBounds.height()
                ? convertDpToPixel(41.0f)
                : (diff - convertDpToPixel(4.0f) - textBounds.height());

        Paint rectPaint = new Paint();
        RectF rectF = new RectF(left, top, right, stop);
        // Vertical gradient from the deep colour at the top to the shallow colour at the plot
        // bottom; it shows only below the data line once the mask is drawn.
        rectPaint.setShader(new LinearGradient(left, top, left, stop, mGradientDeepColor, mGradientShallowColor, Shader.TileMode.CLAMP));
        canvas.drawRect(rectF, rectPaint);

        // Path that traces the data points and then closes through the top corners, so filling it
        // covers everything above the line.
        final Path path = new Path();
        PointF startPoint = new PointF(),
                endPoint = new PointF(),
                prevEndPoint = new PointF();
        List<PointF> linePoints = new ArrayList<>();

        float xtimesWidth = 0;

        // Spreads n points so the first sits at left and the last at right. For example, left 60,
        // right 360 and 5 items give a spacing of 75 and x positions 60, 135, 210, 285 and 360. A
        // single item sits at left.
        if (this.chartItems.size() > 1) {
            xtimesWidth = (right - left) / (this.chartItems.size() - 1);
        } else if (this.chartItems.size() == 1) {
            xtimesWidth = (right - left) / (this.chartItems.size());
        }

        for (int i = 0; i < this.chartItems.size(); i++) {
            float x = 0;
            // first part is special
            if (i == 0) {
                x = left;
            } else {
                x = i * xtimesWidth + left;
            }
            // Maps a value linearly from the first grid line (value equals scale) down to stop
            // (value 0). With stop 400, diff 100 and scale 90, a value of 30 gives 100 + (300 /
            // 90) * 60 = 300, which is the line labelled 30.00. A scale of 0 puts every point at
            // stop so there is no division by zero.
            double y = value == 0 ? stop : start + diff + ((stop - (start + diff)) / value) * (value - this.chartItems.get(i).value);
            linePoints.add(new PointF(x, (float) y));
            int lineColor = this.chartItems.get(i).color;
        }

        boolean first = true;

        for (int i = 0; i < linePoints.size(); i++) {

            if (first) {
                first = false;

                path.moveTo(linePoints.get(i).x, linePoints.get(i).y);
                startPoint.set(linePoints.get(i).x, linePoints.get(i).y);

            } else {
                // Where a data run starts after a gap, the mask edge moves horizontally at the
                // previous height and then vertically, making a step instead of a slanted edge.
                if (!this.chartItems.get(i - 1).mHasData && this.chartItems.get(i).mHasData) {
                    path.lineTo(linePoints.get(i).x, linePoints.get(i - 1).y);
                    path.lineTo(linePoints.get(i).x, linePoints.get(i).y);
                    endPoint.set(linePoints.get(i).x, linePoints.get(i).y);
                } else {
                    path.lineTo(linePoints.get(i).x, linePoints.get(i).y);
                    endPoint.set(linePoints.get(i).x, linePoints.get(i).y);
                }
            }
        }

        Paint mRectPaintgray = new Paint();
        mRectPaintgray.setStyle(Paint.Style.FILL);
        mRectPaintgray.setColor(Color.parseColor("#fbfbfb"));

        // With one item the path would be a single point, so it is extended horizontally to the
        // right edge at that item's height.
        if (this.chartItems.size() == 1) {
            double y = value == 0 ? stop : start + diff + ((stop - (start + diff)) / value) * (value - this.chartItems.get(0).value);
            path.lineTo(right, (float) y);
        }

        // Closes the shape through the top-right and top-left corners back to the first point, so
        // the filled area is bounded by the data line below and the plot top above.
        path.lineTo(right, top);
        path.lineTo(left, top);
        path.lineTo(startPoint.x, startPoint.y);
        canvas.drawPath(path, mRectPaintgray);

        // Draws all four grid lines, but labels only the first three; the bottom line at stop has
        // no label.
        for (int i = 1; i <= PART; i++) {
            float offset = start + diff * i;
            canvas.drawLine(left, offset, right, offset, axisPaint);

            if (i < PART) {
                Rect rect = new Rect();
                Rect unitRect = new Rect();

                String units = getUnit();
                // left equals maxAxisTextWidth + 7.8dp, so x = left - half - width/2 - 7.8dp
                // centres each label in the column from 0 to maxAxisTextWidth. A column of 40 and
                // a label of 30 give x = 5.
                int halfTextSize = maxAxisTextWidth/2;
                String label = String.format(Locale.getDefault(), "%.2f", (value / (PART - 1)) * (PART - i));
                mXAxisPaint.getTextBounds(label, 0, label.length(), rect);
                mXAxisPaint.getTextBounds(units, 0, units.length(), unitRect);

                // The top line also carries the unit caption, placed 10dp plus its own height
                // above the label's baseline.
                if (i == 1) {
                    canvas.drawText(
                            label,
                            left - halfTextSize - rect.width()/2 - convertDpToPixel(7.8f),
                            offset + (rect.height() / 2),
                            mXAxisPaint);

                    canvas.drawText(
                            units,
                            left - halfTextSize - unitRect.width()/2 - convertDpToPixel(7.8f),
                            offset + (rect.height()/2 - unitRect.height() - convertDpToPixel(10f)),
                            mXAxisPaint);
                } else {
                    canvas.drawText(
                            (String.format(Locale.getDefault(), "%.2f", (value / (PART - 1)) * (PART - i))),
                            left - halfTextSize - rect.width()/2 - convertDpToPixel(7.8f),
                            offset + (rect.height() / 2),
                            mXAxisPaint);
                }
            }
        }

        first = true;

        // Draws a segment into point i only when item i - 1 has data. Segments leaving a no-data
        // item are skipped, while the segment from a data item into a no-data item is still drawn.
        for (int i = 0; i < linePoints.size(); i++) {
            if (!first && this.chartItems.get(i - 1).mHasData) {
                canvas.drawLine(prevEndPoint.x, prevEndPoint.y, linePoints.get(i).x, linePoints.get(i).y, connectedLinePaint);
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setColor(Color.parseColor("#159de2"));
            } else {
                first = false;
            }

            prevEndPoint.set(linePoints.get(i).x, linePoints.get(i).y);
        }

        // Indicator for the touched point
        mViewRect.left = (int) (left);
        // A touch that has landed places the callout by position; otherwise the callout marks the
        // largest value.
        if (touchDown) {

            if (linePoints.size() >= 2) {
                // Without a max set, only touches between the first and last point find a segment.
                // If no segment matches, no callout is drawn.
                if (!mMaxSet) {
                    for (int i = 0; i < linePoints.size() - 1; i++) {
                        if (mTouchPoint.x >= linePoints.get(i).x && mTouchPoint.x <= linePoints.get(i + 1).x) {

                            // Raises the segment index to mDataFirstIndex so the callout never
                            // lands on the leading no-data items. For example, with
                            // mDataFirstIndex 2, a touch on segment 0 selects point 2.
                            int index = i < mDataFirstIndex ? mDataFirstIndex : i;

                            // The last point has no following point to compare with, so the
                            // callout goes straight to it.
                            if (index == linePoints.size() - 1) {
                                canvas.drawLine(
                                        linePoints.get(linePoints.size() - 1).x,
                                        (bottom - this.convertDpToPixel(BOTTOM_PADDING)),
                                        linePoints.get(linePoints.size() - 1).x,
                                        top + origin_dottedline_space,
                                        connectedLinePaint);

                                // The box width is the value text width plus the timestamp text
                                // width plus 28dp, converted to pixels.
                                int circleRadius = 28;
                                Rect energyValueRect = new Rect();
                                mEnergyPaint.getTextBounds(getIndicatorString(chartItems.get(linePoints.size() - 1).title), 0, getIndicatorString(chartItems.get(linePoints.size() - 1).title).length(), energyValueRect);
                                Rect rect = new Rect();
                                // Sizes the timestamp together with a two-character separator,
                                // which is omitted when the timestamp is empty.
                                mTimestampPaint.getTextBounds(chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : " ,"), 0, (chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : " ,")).length(), rect);
                                RectF rectR = new RectF();

                                // Centres the 27dp-high box on the point, shifting it right to
                                // start at the plot's left edge, or left to end at the visible
                                // right edge, when it would overflow. With a box width of 150, a
                                // point at x = 70 and a plot left of 60, the centred left would be
                                // -5, so the box spans 60 to 210.
                                if ((linePoints.get(linePoints.size() - 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) < mViewRect.left) {
                                    rectR.left = mViewRect.left;
                                    rectR.bottom = top + origin_dottedline_space;
                                    rectR.right = mViewRect.left + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                    rectR.top = rectR.bottom - convertDpToPixel(27);
                                } else if ((linePoints.get(linePoints.size() - 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) > mViewRect.right) {
                                    rectR.left = mViewRect.right - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                    rectR.bottom = top + origin_dottedline_space;
                                    rectR.right = mViewRect.right;
                                    rectR.top = rectR.bottom - convertDpToPixel(27);
                                } else {
                                    rectR.left = linePoints.get(linePoints.size() - 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                    rectR.bottom = top + origin_dottedline_space;
                                    rectR.right = linePoints.get(linePoints.size() - 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                    rectR.top = rectR.bottom - convertDpToPixel(27);
                                }

                                canvas.drawRect(rectR, circlePaint);

                                // The timestamp starts origin_dottedline_space - 27dp inside the
                                // box, which is 14dp when that space is its 41dp cap. Both texts
                                // use the value text's height to centre their baselines
                                // vertically.
                                canvas.drawText(
                                        chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : ", "),
                                        rectR.left + origin_dottedline_space - convertDpToPixel(27), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mTimestampPaint);
                                // The value text starts 15dp in, plus the timestamp width, so it
                                // follows the timestamp on the same baseline.
                                canvas.drawText(
                                        getIndicatorString(chartItems.get(linePoints.size() - 1).title),
                                        rectR.left + convertDpToPixel(15) + rect.width(), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mEnergyPaint);


                                canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(7.8f), mCrossPointThirdPaint);
                                canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(4.2f), mCrossPointSecondPaint);
                                canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(1.3f), mCrossPointCenterPaint);

                            } else {
                                // Chooses the nearer endpoint of the segment, with ties going to
                                // the left point. Points at 135 and 210 with a touch at 170 give
                                // distances of 35 and 40, so point 135 is chosen.
                                if (mTouchPoint.x - linePoints.get(index).x <= linePoints.get(index + 1).x - mTouchPoint.x)
                                {
                                    canvas.drawLine(linePoints.get(index).x, (bottom - this.convertDpToPixel(BOTTOM_PADDING)), linePoints.get(index).x, top + origin_dottedline_space, connectedLinePaint);

                                    int circleRadius = 28;
                                    Rect energyValueRect = new Rect();
                                    mEnergyPaint.getTextBounds(getIndicatorString(chartItems.get(index).title), 0, getIndicatorString(chartItems.get(index).title).length(), energyValueRect);
                                    Rect rect = new Rect();
                                    mTimestampPaint.getTextBounds(chartItems.get(index).timestamp + ("".equals(chartItems.get(index).timestamp) ? "" : " ,"), 0, (chartItems.get(index).timestamp + ("".equals(chartItems.get(index).timestamp) ? "" : " ,")).length(), rect);
                                    RectF rectR = new RectF();

                                    if ((linePoints.get(index).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) < mViewRect.left) {
                                        rectR.left = mViewRect.left;
                                        rectR.bottom = top + origin_dottedline_space;
                                        rectR.right = mViewRect.left + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                        rectR.top = rectR.bottom - convertDpToPixel(27);
                                    } else if ((linePoints.get(index).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) > mViewRect.right) {
                                        rectR.left = mViewRect.right - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                        rectR.bottom = top + origin_dottedline_space;
                                        rectR.right = mViewRect.right;
                                        rectR.top = rectR.bottom - convertDpToPixel(27);
                                    } else {
                                        rectR.left = linePoints.get(index).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                        rectR.bottom = top + origin_dottedline_space;
                                        rectR.right = linePoints.get(index).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                        rectR.top = rectR.bottom - convertDpToPixel(27);
                                    }

                                    canvas.drawRect(rectR, circlePaint);

                                    canvas.drawText(
                                            chartItems.get(index).timestamp + ("".equals(chartItems.get(index).timestamp) ? "" : ", "),
                                            rectR.left + origin_dottedline_space - convertDpToPixel(27), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mTimestampPaint);
                                    canvas.drawText(
                                            getIndicatorString(chartItems.get(index).title),
                                            rectR.left + convertDpToPixel(15) + rect.width(), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mEnergyPaint);

                                    canvas.drawCircle(linePoints.get(index).x, linePoints.get(index).y, convertDpToPixel(7.8f), mCrossPointThirdPaint);
                                    canvas.drawCircle(linePoints.get(index).x, linePoints.get(index).y, convertDpToPixel(4.2f), mCrossPointSecondPaint);
                                    canvas.drawCircle(linePoints.get(index).x, linePoints.get(index).y, convertDpToPixel(1.3f), mCrossPointCenterPaint);
                                } else {
                                    canvas.drawLine(linePoints.get(index + 1).x, (bottom - this.convertDpToPixel(BOTTOM_PADDING)), linePoints.get(index + 1).x, top + origin_dottedline_space, connectedLinePaint);

                                    int circleRadius = 28;
                                    Rect energyValueRect = new Rect();
                                    mEnergyPaint.getTextBounds(getIndicatorString(chartItems.get(index + 1).title), 0, getIndicatorString(chartItems.get(index + 1).title).length(), energyValueRect);
                                    Rect rect = new Rect();
                                    mTimestampPaint.getTextBounds(chartItems.get(index + 1).timestamp + ("".equals(chartItems.get(index + 1).timestamp) ? "" : " ,"), 0, (chartItems.get(index + 1).timestamp + ("".equals(chartItems.get(index + 1).timestamp) ? "" : " ,")).length(), rect);
                                    RectF rectR = new RectF();

                                    if ((linePoints.get(index + 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) < mViewRect.left) {
                                        rectR.left = mViewRect.left;
                                        rectR.bottom = top + origin_dottedline_space;
                                        rectR.right = mViewRect.left + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                        rectR.top = rectR.bottom - convertDpToPixel(27);
                                    } else if ((linePoints.get(index + 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) > mViewRect.right) {
                                        rectR.left = mViewRect.right - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                        rectR.bottom = top + origin_dottedline_space;
                                        rectR.right = mViewRect.right;
                                        rectR.top = rectR.bottom - convertDpToPixel(27);
                                    } else {
                                        rectR.left = linePoints.get(index + 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                        rectR.bottom = top + origin_dottedline_space;
                                        rectR.right = linePoints.get(index + 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                        rectR.top = rectR.bottom - convertDpToPixel(27);
                                    }

                                    canvas.drawRect(rectR, circlePaint);

                                    canvas.drawText(
                                            chartItems.get(index + 1).timestamp + ("".equals(chartItems.get(index + 1).timestamp) ? "" : ", "),
                                            rectR.left + origin_dottedline_space - convertDpToPixel(27), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mTimestampPaint);
                                    canvas.drawText(
                                            getIndicatorString(chartItems.get(index + 1).title),
                                            rectR.left + convertDpToPixel(15) + rect.width(), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mEnergyPaint);

                                    canvas.drawCircle(linePoints.get(index + 1).x, linePoints.get(index + 1).y, convertDpToPixel(7.8f), mCrossPointThirdPaint);
                                    canvas.drawCircle(linePoints.get(index + 1).x, linePoints.get(index + 1).y, convertDpToPixel(4.2f), mCrossPointSecondPaint);
                                    canvas.drawCircle(linePoints.get(index + 1).x, linePoints.get(index + 1).y, convertDpToPixel(1.3f), mCrossPointCenterPaint);

                                }
                            }
                            break;

                        }

                    }
                } else {
                    // With a max set, touches beyond either end snap to an end: left of the first
                    // point selects mDataFirstIndex, right of the last selects the last index.
                    // Inside the range, the segment found is used as is, without the
                    // mDataFirstIndex raise.
                    int iIndex = mDataFirstIndex;

                    if (mTouchPoint.x < linePoints.get(0).x) {
                        iIndex = mDataFirstIndex;

                    } else {
                        if (mTouchPoint.x > linePoints.get(linePoints.size() - 1).x) {
                            iIndex = linePoints.size() - 1;
                        } else {
                            for (int i = 0; i < linePoints.size() - 1; i++) {
                                if (mTouchPoint.x >= linePoints.get(i).x && mTouchPoint.x <= linePoints.get(i + 1).x) {
                                    iIndex = i;
                                    break;
                                }
                            }
                        }
                    }

                    // Same last-point callout as in the other branch, since iIndex + 1 would be
                    // out of range.
                    if (iIndex == linePoints.size() - 1) {
                        canvas.drawLine(
                                linePoints.get(linePoints.size() - 1).x,
                                (bottom - this.convertDpToPixel(BOTTOM_PADDING)),
                                linePoints.get(linePoints.size() - 1).x,
                                top + origin_dottedline_space,
                                connectedLinePaint);

                        int circleRadius = 28;
                        Rect energyValueRect = new Rect();
                        mEnergyPaint.getTextBounds(getIndicatorString(chartItems.get(linePoints.size() - 1).title), 0, getIndicatorString(chartItems.get(linePoints.size() - 1).title).length(), energyValueRect);
                        Rect rect = new Rect();
                        mTimestampPaint.getTextBounds(chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : " ,"), 0, (chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : " ,")).length(), rect);
                        RectF rectR = new RectF();

                        if ((linePoints.get(linePoints.size() - 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) < mViewRect.left) {
                            rectR.left = mViewRect.left;
                            rectR.bottom = top + origin_dottedline_space;
                            rectR.right = mViewRect.left + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                            rectR.top = rectR.bottom - convertDpToPixel(27);
                        } else if ((linePoints.get(linePoints.size() - 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) > mViewRect.right) {
                            rectR.left = mViewRect.right - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                            rectR.bottom = top + origin_dottedline_space;
                            rectR.right = mViewRect.right;
                            rectR.top = rectR.bottom - convertDpToPixel(27);
                        } else {
                            rectR.left = linePoints.get(linePoints.size() - 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                            rectR.bottom = top + origin_dottedline_space;
                            rectR.right = linePoints.get(linePoints.size() - 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                            rectR.top = rectR.bottom - convertDpToPixel(27);
                        }

                        canvas.drawRect(rectR, circlePaint);

                        canvas.drawText(
                                chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : ", "),
                                rectR.left + origin_dottedline_space - convertDpToPixel(27), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mTimestampPaint);
                        canvas.drawText(
                                getIndicatorString(chartItems.get(linePoints.size() - 1).title),
                                rectR.left + convertDpToPixel(15) + rect.width(), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mEnergyPaint);


                        canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(7.8f), mCrossPointThirdPaint);
                        canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(4.2f), mCrossPointSecondPaint);
                        canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(1.3f), mCrossPointCenterPaint);
                    } else {

                        // Same nearer-endpoint rule as above, with ties going to the left point.
                        if (mTouchPoint.x - linePoints.get(iIndex).x <= linePoints.get(iIndex + 1).x - mTouchPoint.x)
                        {
                            canvas.drawLine(linePoints.get(iIndex).x, (bottom - this.convertDpToPixel(BOTTOM_PADDING)), linePoints.get(iIndex).x, top + origin_dottedline_space, connectedLinePaint);

                            int circleRadius = 28;
                            Rect energyValueRect = new Rect();
                            mEnergyPaint.getTextBounds(getIndicatorString(chartItems.get(iIndex).title), 0, getIndicatorString(chartItems.get(iIndex).title).length(), energyValueRect);
                            Rect rect = new Rect();
                            mTimestampPaint.getTextBounds(chartItems.get(iIndex).timestamp + ("".equals(chartItems.get(iIndex).timestamp) ? "" : " ,"), 0, (chartItems.get(iIndex).timestamp + ("".equals(chartItems.get(iIndex).timestamp) ? "" : " ,")).length(), rect);
                            RectF rectR = new RectF();

                            if ((linePoints.get(iIndex).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) < mViewRect.left) {
                                rectR.left = mViewRect.left;
                                rectR.bottom = top + origin_dottedline_space;
                                rectR.right = mViewRect.left + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                rectR.top = rectR.bottom - convertDpToPixel(27);
                            } else if ((linePoints.get(iIndex).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) > mViewRect.right) {
                                rectR.left = mViewRect.right - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                rectR.bottom = top + origin_dottedline_space;
                                rectR.right = mViewRect.right;
                                rectR.top = rectR.bottom - convertDpToPixel(27);
                            } else {
                                rectR.left = linePoints.get(iIndex).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                rectR.bottom = top + origin_dottedline_space;
                                rectR.right = linePoints.get(iIndex).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                rectR.top = rectR.bottom - convertDpToPixel(27);
                            }

                            canvas.drawRect(rectR, circlePaint);

                            canvas.drawText(
                                    chartItems.get(iIndex).timestamp + ("".equals(chartItems.get(iIndex).timestamp) ? "" : ", "),
                                    rectR.left + origin_dottedline_space - convertDpToPixel(27), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mTimestampPaint);
                            canvas.drawText(
                                    getIndicatorString(chartItems.get(iIndex).title),
                                    rectR.left + convertDpToPixel(15) + rect.width(), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mEnergyPaint);

                            canvas.drawCircle(linePoints.get(iIndex).x, linePoints.get(iIndex).y, convertDpToPixel(7.8f), mCrossPointThirdPaint);
                            canvas.drawCircle(linePoints.get(iIndex).x, linePoints.get(iIndex).y, convertDpToPixel(4.2f), mCrossPointSecondPaint);
                            canvas.drawCircle(linePoints.get(iIndex).x, linePoints.get(iIndex).y, convertDpToPixel(1.3f), mCrossPointCenterPaint);

                        } else {
                            canvas.drawLine(linePoints.get(iIndex + 1).x, (bottom - this.convertDpToPixel(BOTTOM_PADDING)), linePoints.get(iIndex + 1).x, top + origin_dottedline_space, connectedLinePaint);

                            int circleRadius = 28;
                            Rect energyValueRect = new Rect();
                            mEnergyPaint.getTextBounds(getIndicatorString(chartItems.get(iIndex + 1).title), 0, getIndicatorString(chartItems.get(iIndex + 1).title).length(), energyValueRect);
                            Rect rect = new Rect();
                            mTimestampPaint.getTextBounds(chartItems.get(iIndex + 1).timestamp + ("".equals(chartItems.get(iIndex + 1).timestamp) ? "" : " ,"), 0, (chartItems.get(iIndex + 1).timestamp + ("".equals(chartItems.get(iIndex + 1).timestamp) ? "" : " ,")).length(), rect);
                            RectF rectR = new RectF();

                            if ((linePoints.get(iIndex + 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) < mViewRect.left) {
                                rectR.left = mViewRect.left;
                                rectR.bottom = top + origin_dottedline_space;
                                rectR.right = mViewRect.left + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                rectR.top = rectR.bottom - convertDpToPixel(27);
                            } else if ((linePoints.get(iIndex + 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) > mViewRect.right) {
                                rectR.left = mViewRect.right - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                                rectR.bottom = top + origin_dottedline_space;
                                rectR.right = mViewRect.right;
                                rectR.top = rectR.bottom - convertDpToPixel(27);
                            } else {
                                rectR.left = linePoints.get(iIndex + 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                rectR.bottom = top + origin_dottedline_space;
                                rectR.right = linePoints.get(iIndex + 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                                rectR.top = rectR.bottom - convertDpToPixel(27);
                            }

                            canvas.drawRect(rectR, circlePaint);

                            canvas.drawText(
                                    chartItems.get(iIndex + 1).timestamp + ("".equals(chartItems.get(iIndex + 1).timestamp) ? "" : ", "),
                                    rectR.left + origin_dottedline_space - convertDpToPixel(27), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mTimestampPaint);
                            canvas.drawText(
                                    getIndicatorString(chartItems.get(iIndex + 1).title),
                                    rectR.left + convertDpToPixel(15) + rect.width(), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mEnergyPaint);

                            canvas.drawCircle(linePoints.get(iIndex + 1).x, linePoints.get(iIndex + 1).y, convertDpToPixel(7.8f), mCrossPointThirdPaint);
                            canvas.drawCircle(linePoints.get(iIndex + 1).x, linePoints.get(iIndex + 1).y, convertDpToPixel(4.2f), mCrossPointSecondPaint);
                            canvas.drawCircle(linePoints.get(iIndex + 1).x, linePoints.get(iIndex + 1).y, convertDpToPixel(1.3f), mCrossPointCenterPaint);

                        }
                    }
                }

            } else {
                // With one point there is no segment to search, so any touch shows the callout on
                // that point.
                if (linePoints.size() == 1) {
                    canvas.drawLine(linePoints.get(linePoints.size() - 1).x, (bottom - this.convertDpToPixel(BOTTOM_PADDING)), linePoints.get(linePoints.size() - 1).x, top + origin_dottedline_space, connectedLinePaint);

                    int circleRadius = 28;
                    Rect energyValueRect = new Rect();
                    mEnergyPaint.getTextBounds(getIndicatorString(chartItems.get(linePoints.size() - 1).title), 0, getIndicatorString(chartItems.get(linePoints.size() - 1).title).length(), energyValueRect);
                    Rect rect = new Rect();
                    mTimestampPaint.getTextBounds(chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : " ,"), 0, (chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : " ,")).length(), rect);
                    RectF rectR = new RectF();

                    if ((linePoints.get(linePoints.size() - 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) < mViewRect.left) {
                        rectR.left = mViewRect.left;
                        rectR.bottom = top + origin_dottedline_space;
                        rectR.right = mViewRect.left + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                        rectR.top = rectR.bottom - convertDpToPixel(27);
                    } else if ((linePoints.get(linePoints.size() - 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) > mViewRect.right) {
                        rectR.left = mViewRect.right - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                        rectR.bottom = top + origin_dottedline_space;
                        rectR.right = mViewRect.right;
                        rectR.top = rectR.bottom - convertDpToPixel(27);
                    } else {
                        rectR.left = linePoints.get(linePoints.size() - 1).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                        rectR.bottom = top + origin_dottedline_space;
                        rectR.right = linePoints.get(linePoints.size() - 1).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                        rectR.top = rectR.bottom - convertDpToPixel(27);
                    }

                    canvas.drawRect(rectR, circlePaint);

                    canvas.drawText(
                            chartItems.get(linePoints.size() - 1).timestamp + ("".equals(chartItems.get(linePoints.size() - 1).timestamp) ? "" : ", "),
                            rectR.left + origin_dottedline_space - convertDpToPixel(27), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mTimestampPaint);
                    canvas.drawText(
                            getIndicatorString(chartItems.get(linePoints.size() - 1).title),
                            rectR.left + convertDpToPixel(15) + rect.width(), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mEnergyPaint);

                    canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(7.8f), mCrossPointThirdPaint);
                    canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(4.2f), mCrossPointSecondPaint);
                    canvas.drawCircle(linePoints.get(linePoints.size() - 1).x, linePoints.get(linePoints.size() - 1).y, convertDpToPixel(1.3f), mCrossPointCenterPaint);
                }
            }
        } else {
            // Before any touch, the callout marks the first largest value. When no value is
            // positive, maxIndex stays -1 and no callout is drawn.
            if (!linePoints.isEmpty() && maxIndex > -1) {
                canvas.drawLine(linePoints.get(maxIndex).x, (bottom - this.convertDpToPixel(BOTTOM_PADDING)), linePoints.get(maxIndex).x, top + origin_dottedline_space, connectedLinePaint);
                int circleRadius = 28;
                Rect energyValueRect = new Rect();
                mEnergyPaint.getTextBounds(getIndicatorString(chartItems.get(maxIndex).title), 0, getIndicatorString(chartItems.get(maxIndex).title).length(), energyValueRect);
                Rect rect = new Rect();
                mTimestampPaint.getTextBounds(chartItems.get(maxIndex).timestamp + ("".equals(chartItems.get(maxIndex).timestamp) ? "" : " ,"), 0, (chartItems.get(maxIndex).timestamp + ("".equals(chartItems.get(maxIndex).timestamp) ? "" : " ,")).length(), rect);
                RectF rectR = new RectF();

                if ((linePoints.get(maxIndex).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) < mViewRect.left) {
                    rectR.left = mViewRect.left;
                    rectR.bottom = top + origin_dottedline_space;
                    rectR.right = mViewRect.left + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                    rectR.top = rectR.bottom - convertDpToPixel(27);
                } else if ((linePoints.get(maxIndex).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f) > mViewRect.right) {
                    rectR.left = mViewRect.right - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius));
                    rectR.bottom = top + origin_dottedline_space;
                    rectR.right = mViewRect.right;
                    rectR.top = rectR.bottom - convertDpToPixel(27);
                } else {
                    rectR.left = linePoints.get(maxIndex).x - (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                    rectR.bottom = top + origin_dottedline_space;
                    rectR.right = linePoints.get(maxIndex).x + (energyValueRect.width() + rect.width() + convertDpToPixel(circleRadius)) / 2.0f;
                    rectR.top = rectR.bottom - convertDpToPixel(27);
                }

                canvas.drawRect(rectR, circlePaint);

                canvas.drawText(
                        chartItems.get(maxIndex).timestamp + ("".equals(chartItems.get(maxIndex).timestamp) ? "" : ", "),
                        rectR.left + origin_dottedline_space - convertDpToPixel(27), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mTimestampPaint);
                canvas.drawText(
                        getIndicatorString(chartItems.get(maxIndex).title),
                        rectR.left + convertDpToPixel(15) + rect.width(), (rectR.top + rectR.bottom) / 2.0f + energyValueRect.height() / 2, mEnergyPaint);

                canvas.drawCircle(linePoints.get(maxIndex).x, linePoints.get(maxIndex).y, convertDpToPixel(7.8f), mCrossPointThirdPaint);
                canvas.drawCircle(linePoints.get(maxIndex).x, linePoints.get(maxIndex).y, convertDpToPixel(4.2f), mCrossPointSecondPaint);
                canvas.drawCircle(linePoints.get(maxIndex).x, linePoints.get(maxIndex).y, convertDpToPixel(1.3f), mCrossPointCenterPaint);
            }
        }


        // Writes the first timestamp left-aligned at the plot's left and the last right-aligned at
        // its right, 7dp below the plot plus the text height. With a single item, the same text
        // appears at both ends.
        if (!this.chartItems.isEmpty()) {
            Rect tempRect = new Rect();
            mXAxisPaint.getTextBounds(this.chartItems.get(0).timestamp, 0, this.chartItems.get(0).timestamp.length(), tempRect);
            canvas.drawText(this.chartItems.get(0).timestamp, left, bottom - this.convertDpToPixel(BOTTOM_PADDING) +convertDpToPixel(7.0f) + tempRect.height(), mXAxisPaint);
            mXAxisPaint.getTextBounds(this.chartItems.get(this.chartItems.size() - 1).timestamp, 0, this.chartItems.get(this.chartItems.size() - 1).timestamp.length(), tempRect);
            canvas.drawText(this.chartItems.get(this.chartItems.size() - 1).timestamp, right - tempRect.width(), bottom - this.convertDpToPixel(BOTTOM_PADDING) + convertDpToPixel(7.0f) + tempRect.height(), mXAxisPaint);
        }
        // Fires after the timestamp row, so a listener sees a finished frame.
        if (mILineGraphListener != null) {
            mILineGraphListener.onDrawFinished();
        }
    }

    /**
     * Scales both axes by newWidth / width, keeping the aspect ratio; a 200x100 bitmap with
     * newWidth 50 gives a scale of 0.25 and a 50x25 result.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleX = ((float) newWidth) / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleX);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Display density in pixels per dp.
     */
    public float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the font-scaled density and adds 0.5 without truncating, so 12sp at a
     * scaledDensity of 2 gives 24.5.
     */
    public float spToPx(int size) {
        float scalePixels = mContext.getResources().getDisplayMetrics().scaledDensity;

        return size * scalePixels + 0.5f;
    }

    /**
     * Plain dp-to-pixel conversion with no rounding; 7.8dp at density 2 gives 15.6px.
     */
    public float convertDpToPixel(float dp) {
        return dp * getDensity();
    }

    /**
     * The host whose scrolling onTouchEvent switches; without it, touches still move the callout
     * but scrolling is left alone.
     */
    public void setActivity(EnergyInfoActivity activity) {
        mEnergyInfoActivity = activity;
    }

    /**
     * Value text for the callout, for example a title of "3.2" and a unit of "X" give "3.2 X". A
     * unit that was never set concatenates as "null".
     */
    private String getIndicatorString(String title) {
        return title + " " + mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    /**
     * Unit caption in parentheses, used both to widen the y-axis column and as the text above the
     * top label; an unset unit shows as "(null)".
     */
    private String getUnit() {
        return "(" + mUnit + ")";
    }

}
