/*
 * A vertical dimmer control that draws a bar against the right edge of the view, with 10% to 100%
 * labels to its left and an indicator drawable at the current level, and turns vertical touches on
 * the bar into a level from 10 to 100 for a listener. onSizeChanged computes the geometry.
 * setProgress and onTouchEvent convert between the level and the indicator's y position
 * (mProgressScale), then setIndicatorPosition moves the indicator band. onDraw paints from that
 * state. setStatus picks the on or off drawables from the current level, and setOnline switches
 * touch, text and status together.
 */
package com.alvavia.unifi.view.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.utility.Log;

import java.util.ArrayList;

public class DimSeekBar extends View {

    private static final String TAG = "DimSeekBar";

    private static final int MIN_DIM = 10;
    /**
     * Number of ten-percent steps; it fixes the label count, the size of mHeightSegment and the
     * step height h / SEGMENT.
     */
    private static final int SEGMENT = 10;

    // The context
    private Context mContext;

    // Listener
    private OnCircularSeekBarChangeListener mOnCircularSeekBarChangeListener;

    private float mBarWidthProportion;

    // Colors of the bar gradient.
    private int mGradientDeepColor = Color.BLACK, mGradientShallowColor = Color.BLACK;

    /**
     * Pixel width of the bar, which sits flush against the right edge; onSizeChanged sets it to
     * w*108/158.
     */
    private float mBarWidth = 0f;

    private RectF mBarRect;

    /**
     * Current level in percent: touches give 10 to 100 and setProgress lifts anything below 10 to
     * 10. It is 0 until first set, which onSizeChanged uses to decide whether to reapply it.
     */
    private int mProgress;

    /**
     * Y coordinate of the indicator centre, kept in step with mProgress by setProgress and
     * onTouchEvent.
     */
    private float mProgressScale;

    /**
     * Y centre of each step from the bottom up: index 0 is the 10% row and index SEGMENT - 1 the
     * 100% row.
     */
    private ArrayList<Float> mHeightSegment = new ArrayList<Float>(SEGMENT);

    private float mSegment;

    /**
     * Half a step, so each row centre sits in the middle of its step.
     */
    private float mPadding;

    /**
     * Last value given to setStatus, which setOnline(true) replays.
     */
    private boolean mStatus;

    /**
     * Band one step tall around mProgressScale; its top and bottom give the indicator drawable its
     * vertical bounds.
     */
    private RectF mIndicatorBackgroundRectF = new RectF();

    private RectF mIndicatorForegroundRectF = new RectF();

    // Cache the border
    private RectF mBarBorderRectF = new RectF();

    private RectF mBarBorderMaskRectF = new RectF();

    // Boundaries
    private float mLeft, mTop, mRight, mBottom;

    // Boolean
    private boolean mIsTouchEnabled = false;

    /**
     * Chooses between the percentage text and the OFFLINE text in onDraw.
     */
    private boolean mIsOnline;

    /**
     * True between ACTION_DOWN and ACTION_UP; while it is set, setProgress ignores a repeat of the
     * current value.
     */
    private boolean mIsTouched = false;

    //scale text bounds
    private Rect mScaleTextBounds = new Rect();

    private Rect mIndicatorTextBounds = new Rect();

    // Paintbrushes
    private Paint mBarPaint = new Paint();
    private Paint mBarDividerPaint = new Paint();
    private Paint mScalePaint = new Paint();
    private Paint mIndicatorBackgroundPaint = new Paint();
    private Paint mIndicatorTextPaint = new Paint();
    private Paint mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mBarBorderMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mBarBorderMaskInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //Drawable
    private Drawable mBarBackgroundDrawable;

    private Drawable mBarBorderMaskDrawable;

    private Drawable mBarBackgroundOnDrawable;

    private Drawable mBarBackgroundOffDrawable;

    private Drawable mIndicatorDrawable;

    private Drawable mIndicatorOnHighDrawable;

    private Drawable mIndicatorOffHighDrawable;

    private Drawable mIndicatorOnMiddleDrawable;

    private Drawable mIndicatorOffMiddleDrawable;

    private Drawable mIndicatorOnLowDrawable;

    private Drawable mIndicatorOffLowDrawable;

    /**
     * Each constructor stores the context before setUp, which needs it to load drawables and
     * colours.
     */
    public DimSeekBar(Context context) {
        super(context);
        mContext = context;

        setUp(null);
    }

    public DimSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        setUp(attrs);
    }

    public DimSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        setUp(attrs);
    }

    private void setUp(AttributeSet attrs) {

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DimSeekBar);
            // TypedArray indices 0 to 2 follow the attribute order in the DimSeekBar styleable, so
            // reordering that declaration changes which value lands in each field.
            mGradientDeepColor = a.getColor(1, Color.BLACK);
            mGradientShallowColor = a.getColor(2, Color.BLACK);
            mBarWidthProportion = a.getFloat(0, 0.0f);

            a.recycle();
        }

        //set Divider
        mBarDividerPaint.setColor(Color.parseColor("#4a4a4a"));
        mBarDividerPaint.setStyle(Paint.Style.FILL);
        mBarDividerPaint.setStrokeWidth(convertDpToPixel(0.5f));

        //set Scale
        mScalePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mScalePaint.setTextSize(spToPx(11));
        mScalePaint.setColor(Color.parseColor("#9b9b9b"));
        mScalePaint.setTextAlign(Paint.Align.RIGHT);

        //set Indicator
        mIndicatorBackgroundPaint.setColor(Color.parseColor("#0a8bbe"));
        mIndicatorBackgroundPaint.setStyle(Paint.Style.FILL);

        mBarBorderMaskDrawable = ContextCompat.getDrawable(mContext, R.drawable.dim_seek_bar_bar_border_mask);

        //set Indicator Text
        mIndicatorTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mIndicatorTextPaint.setTextSize(spToPx(12));
        mIndicatorTextPaint.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        mIndicatorTextPaint.setTextAlign(Paint.Align.CENTER);

        // set Bar Border
        mBarBorderPaint.setColor(Color.parseColor("#4a4a4a"));
        mBarBorderPaint.setStyle(Paint.Style.STROKE);
        mBarBorderPaint.setStrokeWidth(convertDpToPixel(0.5f));

        // Lets draw some shadows on the edges of the borders.
        mBarBorderPaint.setShadowLayer(convertDpToPixel(3f), 0.0f, 0.0f, Color.parseColor("#80000000"));

        mBarBorderMaskPaint.setColor(Color.parseColor("#fbfbfb"));
        mBarBorderMaskPaint.setStyle(Paint.Style.FILL);
        mBarBorderMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mBarBorderMaskInnerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        //set background
        mBarBackgroundOnDrawable = ContextCompat.getDrawable(mContext, R.drawable.dimmer_gradient_on);
        mBarBackgroundOffDrawable = ContextCompat.getDrawable(mContext, R.drawable.dimmer_gradient_off);

        mIndicatorOnHighDrawable = ContextCompat.getDrawable(mContext, R.drawable.dimmer_btn_on_h);
        mIndicatorOffHighDrawable = ContextCompat.getDrawable(mContext, R.drawable.dimmer_btn_off_h);

        mIndicatorOnMiddleDrawable = ContextCompat.getDrawable(mContext, R.drawable.dimmer_btn_on_m);
        mIndicatorOffMiddleDrawable = ContextCompat.getDrawable(mContext, R.drawable.dimmer_btn_off_m);

        mIndicatorOnLowDrawable = ContextCompat.getDrawable(mContext, R.drawable.dimmer_btn_on_l);
        mIndicatorOffLowDrawable = ContextCompat.getDrawable(mContext, R.drawable.dimmer_btn_off_l);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // mLeft and mTop are never assigned, so they stay 0 and all geometry is in the view's own
        // coordinates.
        mRight = mLeft + w;
        mBottom = mTop + h;

        // Integer arithmetic: w = 316 gives 316*108/158 = 216 px of bar.
        mBarWidth = (w * 108) / 158;

        //set Padding & Segment
        mSegment = h / SEGMENT;
        // mSegment comes from integer division, so h = 205 gives 20 and a padding of 10.
        mPadding = 0.5f * mSegment;

        mHeightSegment.clear();
        // With h = 200 (step 20, padding 10) the entries are 190, 170, ... down to 10.
        for (int i = 0; i < SEGMENT; i++) {
            mHeightSegment.add(i, mBottom - (mPadding + i * mSegment));
        }

        mBarRect = new RectF(mRight - mBarWidth, mTop, mRight, mBottom);

        mBarPaint.setShader(new LinearGradient(mRight - mBarWidth, mTop, mLeft, mBottom, mGradientDeepColor, mGradientShallowColor, Shader.TileMode.CLAMP));

        mBarBorderRectF.left = mRight - mBarWidth;
        mBarBorderRectF.bottom = mBottom;
        mBarBorderRectF.right = mRight;
        mBarBorderRectF.top = mTop;

        mBarBorderMaskRectF.left = mBarBorderRectF.left - convertDpToPixel(10f);
        mBarBorderMaskRectF.bottom = mBarBorderRectF.bottom + convertDpToPixel(10f);
        mBarBorderMaskRectF.right = mBarBorderRectF.right + convertDpToPixel(10f);
        mBarBorderMaskRectF.top = mBarBorderRectF.top - convertDpToPixel(10f);

        // This runs on every size change while the level is non-zero, not only on the first
        // layout. It redoes positions that were computed while mBottom was still 0.
        if (mProgress != 0) {
            setProgress(mProgress);

            // A progress was set before the size was known, so report initialization
            if (mOnCircularSeekBarChangeListener != null) {
                mOnCircularSeekBarChangeListener.onInitialized();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled the event is declined, so the view gets nothing further from that
        // gesture.
        if (!mIsTouchEnabled) return false;

        // Let's judge how we should respond to the event reported by Android.
        int action = event.getAction();

        // A touch outside the bar rectangle is declined, and a press already in progress is
        // reported as stopped.
        if (event.getX() < mRight - mBarWidth || event.getX() > mRight || event.getY() < mTop || event.getY() > mBottom) {
            Log.e(TAG, "onTouchEvent(), out of area");
            if (mIsTouched && mOnCircularSeekBarChangeListener != null) {
                mOnCircularSeekBarChangeListener.onStopTrackingTouch(this);
            }
            return false;
        }

        // ACTION_MOVE matches no case here, but it still falls through to the level update below,
        // like every accepted event.
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                mIsTouched = true;

                // Inform the listener that tracking of the touch has started.
                if (mOnCircularSeekBarChangeListener != null) {
                    mOnCircularSeekBarChangeListener.onStartTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_UP:
                mIsTouched = false;
                // While on ACTION_UP we simply reset the flag and the callback informs the touch has been released.
                if (mOnCircularSeekBarChangeListener != null) {
                    mOnCircularSeekBarChangeListener.onStopTrackingTouch(this);
                }

                break;
        }

        // Set the progress according to the vertical position of the touch
        mProgressScale = event.getY();

        // Clamps the touch between the 100% row centre (smallest y) and the 10% row centre
        // (largest y).
        if (mProgressScale < mHeightSegment.get(mHeightSegment.size() - 1)) {
            mProgressScale = mHeightSegment.get(mHeightSegment.size() - 1);
        } else if (mProgressScale > mHeightSegment.get(0)) {
            mProgressScale = mHeightSegment.get(0);
        }

        if (mProgressScale == mHeightSegment.get(mHeightSegment.size() - 1)) {
            mProgress = 100;
        } else {
            // With h = 200 and padding 10, y = 100 gives round((200-100-10)*100/200 + 10) = 55,
            // and y = 190 gives 10.
            mProgress = Math.round(((mBottom - mProgressScale - mPadding) * 100) / (mBottom - mTop) + 10);
        }

        // Snaps the indicator to the end rows, so a level of 100 or 10 always shows it in the top
        // or bottom step.
        if (mProgress == 100) {
            mProgressScale = mTop + mSegment / 2;
        } else if (mProgress == 10) {
            mProgressScale = mBottom - mSegment / 2;
        }

        // Report the changed progress value
        if (mOnCircularSeekBarChangeListener != null) {
            // Sent for every accepted event, including the down and up events, always with
            // fromUser true.
            mOnCircularSeekBarChangeListener.onProgressChanged(this, mProgress, true);
        }

        // Update the indicator position
        setIndicatorPosition();

        // Consuming the event keeps the following move and up events of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the background bar
        if (mBarBackgroundDrawable != null) {
            // The bar and indicator drawables stay null until setStatus or setOnline runs, and
            // until then they are skipped.
            mBarBackgroundDrawable.setBounds((int) mBarRect.left, (int) mBarRect.top, (int) mBarRect.right, (int) mBarRect.bottom);
            mBarBackgroundDrawable.draw(canvas);
        }

        for (int i = 0; i < SEGMENT; i++) {
            // For i = 0 this draws "10%" on row 0. Subtracting the midpoint of the text bounds,
            // whose top is negative, centres the text on the row, and right alignment puts its end
            // 28 dp from the left edge.
            mScalePaint.getTextBounds(String.valueOf(10 * (i + 1)) + "%", 0, (String.valueOf(10 * (i + 1)) + "%").length(), mScaleTextBounds);
            canvas.drawText(String.valueOf(10 * (i + 1)) + "%", mLeft + convertDpToPixel(28), mHeightSegment.get(i) - (mScaleTextBounds.bottom + mScaleTextBounds.top) / 2.0f, mScalePaint);
        }

        // Draw indicator
        if (mIndicatorDrawable != null) {
            // The indicator covers the full bar width and the one-step band around the current
            // level.
            mIndicatorDrawable.setBounds((int) mBarRect.left, (int) mIndicatorBackgroundRectF.top, (int) mBarRect.right, (int) mIndicatorBackgroundRectF.bottom);
            mIndicatorDrawable.draw(canvas);
        }

        // These bounds of the percentage text also centre the OFFLINE text vertically.
        mIndicatorTextPaint.getTextBounds(String.valueOf(mProgress) + "%", 0, (String.valueOf(mProgress) + "%").length(), mIndicatorTextBounds);

        // x is the bar's horizontal centre, since this paint uses centre alignment.
        if (mIsOnline)
            canvas.drawText(String.valueOf(mProgress) + "%", mRight - mBarWidth / 2, mProgressScale - ((mIndicatorTextBounds.bottom + mIndicatorTextBounds.top) / 2.0f), mIndicatorTextPaint);
        else
            canvas.drawText("OFFLINE", mRight - mBarWidth / 2, mProgressScale - ((mIndicatorTextBounds.bottom + mIndicatorTextBounds.top) / 2.0f), mIndicatorTextPaint);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mOnCircularSeekBarChangeListener = listener;
    }

    public void setProgress(int progress) {
        // While a press is active, a repeat of the current value is ignored so the drag position
        // stays in place.
        if (mProgress == progress && mIsTouched) return;

        if (progress < 10) progress = 10;
        mProgress = progress;
        // The inverse of the touch mapping: with h = 200 and padding 10, progress 55 gives 200 -
        // (45*200/100 + 10) = 100, and progress 100 gives 10.
        mProgressScale = mBottom - ((progress - 10) * (mBottom - mTop) / 100 + mPadding);

        // The indicator drawable variant is left as it was; call setStatus again to pick the high,
        // low or middle image for the new level.
        setIndicatorPosition();
    }

    /**
     * This method will enable the ability to touch on DimSeekBar,
     * meaning the progress will also be changed.
     *
     * @param isEnabled
     */
    public void setIsTouchEnabled(boolean isEnabled) {
        mIsTouchEnabled = isEnabled;
    }

    /**
     * Picks the on or off bar background and an indicator variant: high at 100, low at 10 and
     * middle otherwise. Nothing here calls invalidate(), so the change shows on the next draw
     * pass.
     */
    public void setStatus(boolean status) {
        mStatus = status;

        if (status) {
            mBarBackgroundDrawable = mBarBackgroundOnDrawable;

            if (mProgress == 100) {
                mIndicatorDrawable = mIndicatorOnHighDrawable;
            } else if (mProgress == 10) {
                mIndicatorDrawable = mIndicatorOnLowDrawable;
            } else {
                mIndicatorDrawable = mIndicatorOnMiddleDrawable;
            }
        } else {
            mBarBackgroundDrawable = mBarBackgroundOffDrawable;

            if (mProgress == 100) {
                mIndicatorDrawable = mIndicatorOffHighDrawable;
            } else if (mProgress == 10) {
                mIndicatorDrawable = mIndicatorOffLowDrawable;
            } else {
                mIndicatorDrawable = mIndicatorOffMiddleDrawable;
            }
        }
    }

    /**
     * Going offline calls setStatus(false), which also overwrites mStatus. A later setOnline(true)
     * therefore keeps the off look until setStatus(true) is called.
     */
    public void setOnline(boolean isOnline) {
        mIsOnline = isOnline;
        if (mIsOnline) {
            setIsTouchEnabled(true);
            setStatus(mStatus);

            mIndicatorTextPaint.setColor(Color.parseColor("#9b9b9b"));
        } else {
            setIsTouchEnabled(false);
            setStatus(false);

            mIndicatorTextPaint.setColor(Color.parseColor("#f97006"));
        }
    }

    /**
     * Rebuilds the indicator rectangles around mProgressScale. The background band is one step
     * tall, and the foreground is inset 5 dp on each side and 24 dp tall.
     */
    private void setIndicatorPosition() {
        mIndicatorBackgroundRectF.left = mRight - mBarWidth;
        mIndicatorBackgroundRectF.bottom = mProgressScale + mSegment / 2;
        mIndicatorBackgroundRectF.right = mRight;
        mIndicatorBackgroundRectF.top = mProgressScale - mSegment / 2;

        mIndicatorForegroundRectF.left = mIndicatorBackgroundRectF.left + convertDpToPixel(5f);
        mIndicatorForegroundRectF.bottom = mProgressScale + convertDpToPixel(12f);
        mIndicatorForegroundRectF.right = mIndicatorBackgroundRectF.right - convertDpToPixel(5f);
        mIndicatorForegroundRectF.top = mProgressScale - convertDpToPixel(12f);
    }

    public float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * 11 sp at a scaled density of 2 gives 22.5 px; the added 0.5 remains in the float result.
     */
    public float spToPx(int sp) {
        return sp * mContext.getResources().getDisplayMetrics().scaledDensity + 0.5f;
    }

    /**
     * 0.5 dp at a density of 3 gives 1.5 px.
     */
    public float convertDpToPixel(float dp) {
        return dp * getDensity();
    }

    /**
     * Change listener
     */
    public interface OnCircularSeekBarChangeListener {

        /**
         * Called by onTouchEvent for each accepted event with the new level; setProgress never
         * calls it.
         */
        void onProgressChanged(DimSeekBar seekBar, int progress, boolean fromUser);

        /**
         * Called on ACTION_DOWN inside the bar.
         */
        void onStartTrackingTouch(DimSeekBar seekBar);

        /**
         * Called on ACTION_UP inside the bar, or when an event lands outside the bar while a press
         * is active.
         */
        void onStopTrackingTouch(DimSeekBar seekBar);

        /**
         * Called from onSizeChanged whenever the size changes while the level is non-zero.
         */
        void onInitialized();
    }
}
