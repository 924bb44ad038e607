/*
 * Draws three faint concentric rings centred in the view and, while the radar is on, a beam that
 * turns round them once every two seconds. setRadar(true) starts an endless linear ValueAnimator
 * whose value, from 0 to 360 degrees, goes into mAngle and redraws the view on each frame. It also
 * posts mRadarEndedRunnable on the main looper to fire after three turns (6000 ms). onDraw uses
 * mRadar and mAngle to rotate a sweep gradient. setRadar(false) and destroy() both go through
 * stop(), which removes the pending end callback and cancels the animator, so a radar switched off
 * early never reports its end.
 */
package com.alvavia.unifi.view.utility;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.alvavia.unifi.R;

/**
 * A radar: while the radar is on, a beam sweeps round the rings; after a while of searching it tells its user that
 * the radar has ended.
 */
public class RadarView extends View {

    public interface IRadarViewUser {
        void onRadarEnded();
    }

    private static final int RINGS = 3;
    private static final long TURN_DURATION = 2000;
    private static final long RADAR_DURATION = 3 * TURN_DURATION;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mSweepMatrix = new Matrix();

    private IRadarViewUser mIRadarViewUser;
    private ValueAnimator mAnimator;
    private boolean mRadar = false;
    private float mAngle = 0.0f;
    private int mSweepColor;

    /**
     * Posted by setRadar(true) and removed by stop(). The null check covers a user that was never
     * set or was cleared by destroy(); in that case the end passes silently.
     */
    private final Runnable mRadarEndedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIRadarViewUser != null) {
                mIRadarViewUser.onRadarEnded();
            }
        }
    };

    public RadarView(Context context) {
        super(context);
        setup();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        mSweepColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);

        mRingPaint.setStyle(Paint.Style.STROKE);
        // The ring stroke is one density-independent pixel, for example 3 px at density 3.0.
        // onDraw subtracts this width from the radius so the outer ring is not clipped at the
        // view's edge.
        mRingPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mRingPaint.setColor(Color.parseColor("#33a2a2a2"));

        mSweepPaint.setStyle(Paint.Style.FILL);
    }

    public void setIRadarViewUser(IRadarViewUser iRadarViewUser) {
        mIRadarViewUser = iRadarViewUser;
    }

    /**
     * Turns the radar on or off.
     * @param on whether it searches (Bluetooth is on)
     */
    public void setRadar(boolean on) {
        // Asking for the current state again does nothing, so a second setRadar(true) neither
        // starts another animator nor posts another end callback.
        if (on == mRadar) {
            return;
        }
        mRadar = on;
        if (on) {
            mAnimator = ValueAnimator.ofFloat(0.0f, 360.0f);
            mAnimator.setDuration(TURN_DURATION);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mAngle = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
            // The end is reported once, RADAR_DURATION after switching on, while the beam keeps
            // turning until setRadar(false) or destroy().
            mHandler.postDelayed(mRadarEndedRunnable, RADAR_DURATION);
        } else {
            stop();
        }
        // Redraws once more so that switching off removes the beam at once, since no animator is
        // left to invalidate the view.
        invalidate();
    }

    /** Stops the radar and forgets the user, when the screen goes away. **/
    public void destroy() {
        stop();
        // mRadar is cleared here so that a later setRadar(true) is not skipped by the same-state
        // check.
        mRadar = false;
        mIRadarViewUser = null;
    }

    private void stop() {
        mHandler.removeCallbacks(mRadarEndedRunnable);
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // For example, a 200 x 120 px view with a 3 px stroke gives cx 100, cy 60 and radius 57,
        // so the rings are drawn at radii 19, 38 and 57.
        float radius = Math.min(cx, cy) - mRingPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }

        for (int i = 1; i <= RINGS; i++) {
            canvas.drawCircle(cx, cy, radius * i / RINGS, mRingPaint);
        }

        if (mRadar) {
            SweepGradient sweepGradient = new SweepGradient(cx, cy,
                    new int[]{Color.TRANSPARENT, mSweepColor & 0x00ffffff | 0x80000000},
                    new float[]{0.75f, 1.0f});
            mSweepMatrix.setRotate(mAngle, cx, cy);
            sweepGradient.setLocalMatrix(mSweepMatrix);
            mSweepPaint.setShader(sweepGradient);
            canvas.drawCircle(cx, cy, radius, mSweepPaint);
        }
    }
}
