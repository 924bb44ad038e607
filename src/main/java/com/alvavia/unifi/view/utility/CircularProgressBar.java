/*
 * Draws a faint full-circle track and, over it, an arc whose shape follows mState. start runs an
 * endless animator that turns a 90-degree arc once a second; finish replaces it with a half-second
 * animator that widens the arc from its current sweep to 360 degrees, then sets Finished and tells
 * the user. cancel returns to Idle and stop also drops the user. Each of these first calls
 * stopAnimator, so only one animator writes the angles that onDraw reads.
 */
package com.alvavia.unifi.view.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.alvavia.unifi.R;

/**
 * A circular progress: an arc that turns round the circle until finish() closes it to a full circle, then tells
 * its user that the animation has finished. cancel() takes the arc away.
 */
public class CircularProgressBar extends View {

    /**
     * onAnimationFinished is called only when finish's animation ends without being cancelled.
     */
    public interface ICircularProgressBarUser {
        void onAnimationFinished();
    }

    /**
     * In dp; setup multiplies by the screen density, so at density 2.0 the stroke is 6 pixels.
     */
    private static final float STROKE_WIDTH_DP = 3.0f;
    private static final float SPINNING_SWEEP = 90.0f;
    private static final long TURN_DURATION = 1000;
    private static final long FINISH_DURATION = 500;

    private enum State {
        Idle,
        Spinning,
        Finishing,
        Finished
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    /**
     * Idle draws only the track; Spinning and Finishing draw the arc, Finished the full circle.
     */
    private State mState = State.Idle;
    /**
     * -90 puts the arc's start at 12 o'clock, since Canvas angles start at 3 o'clock and grow
     * clockwise.
     */
    private float mStartAngle = -90.0f;
    /**
     * Stays 90 while spinning; only finish's animator changes it, and start sets it back.
     */
    private float mSweepAngle = SPINNING_SWEEP;
    private ValueAnimator mAnimator;
    private ICircularProgressBarUser mICircularProgressBarUser;

    public CircularProgressBar(Context context) {
        super(context);
        setup();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;

        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(Color.parseColor("#33a2a2a2"));

        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(strokeWidth);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    public void setICircularProgressBarUser(ICircularProgressBarUser iCircularProgressBarUser) {
        mICircularProgressBarUser = iCircularProgressBarUser;
    }

    /** Turns the arc round the circle until finish or cancel. **/
    public void start() {
        // Cancelling the old animator first keeps two animators from writing the angles; starting
        // again after Finished resets the sweep to 90.
        stopAnimator();
        mState = State.Spinning;
        mSweepAngle = SPINNING_SWEEP;

        mAnimator = ValueAnimator.ofFloat(0.0f, 360.0f);
        mAnimator.setDuration(TURN_DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The start angle runs from -90 to 270 over each second and repeats; an animated
                // value of 90 puts it at 0, at 3 o'clock.
                mStartAngle = -90.0f + (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    /** Closes the arc to a full circle, then calls the user's onAnimationFinished. **/
    public void finish() {
        stopAnimator();
        mState = State.Finishing;

        // Grows from the current sweep, 90 after start, to 360 over 500 ms while the start angle
        // stays where spinning left it; a second finish starts from wherever the sweep had
        // reached, and a finish after Finished animates 360 to 360 and notifies again.
        mAnimator = ValueAnimator.ofFloat(mSweepAngle, 360.0f);
        mAnimator.setDuration(FINISH_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSweepAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel calls onAnimationCancel and then onAnimationEnd; the flag keeps
            // a finish cut short by start, cancel or stop from setting Finished and calling the
            // user.
            private boolean mCanceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) {
                    return;
                }
                mState = State.Finished;
                invalidate();
                if (mICircularProgressBarUser != null) {
                    mICircularProgressBarUser.onAnimationFinished();
                }
            }
        });
        mAnimator.start();
    }

    /** Takes the arc away, leaving the empty circle. **/
    public void cancel() {
        stopAnimator();
        // The sweep angle is left as it is; start resets it.
        mState = State.Idle;
        invalidate();
    }

    /** Stops all animation and forgets the user, when the screen goes away. **/
    public void stop() {
        stopAnimator();
        // With the user cleared no callback can come later; the state stays as it was.
        mICircularProgressBarUser = null;
    }

    private void stopAnimator() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the stroke inside the view, since a stroke is centred
        // on the oval's edge.
        float inset = mArcPaint.getStrokeWidth() / 2.0f;
        // The largest square inside the padding, centred: a 200 by 120 view without padding gives
        // size 120, left 40, top 0, and with a 6-pixel stroke the rect 43, 3, 157, 117.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2.0f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2.0f;
        mArcRect.set(left + inset, top + inset, left + size - inset, top + size - inset);

        // The track is drawn in every state, under the arc.
        canvas.drawOval(mArcRect, mTrackPaint);
        switch (mState) {
            case Spinning:
            case Finishing:
                canvas.drawArc(mArcRect, mStartAngle, mSweepAngle, false, mArcPaint);
                break;
            case Finished:
                // Finished draws the whole circle in the arc paint, so the result does not depend
                // on the last start angle.
                canvas.drawOval(mArcRect, mArcPaint);
                break;
            default:
                break;
        }
    }
}
