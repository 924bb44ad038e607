package com.alvavia.unifi.presenter.utility;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Keeps the locating (blinking) state of a device or group for a list item or a screen.
 * setTimer(registration) toggles the state: it starts locating and arms a timer, or stops it.
 * When the timer ends, the state returns to not locating and the registration is told.
 * setTimer(null) stops locating without telling anyone.
 */
public class LocateController {
    private static final String TAG = "LocateController";
    private static final int LOCATE_TIMER = 60 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mIsLocating = false;
    private LocateRunnable mLocateRunnable;

    public synchronized boolean getIsLocating() {
        return mIsLocating;
    }

    public void setTimer(ITimerRegistration iTimerRegistration) {
        setTimer(iTimerRegistration, LOCATE_TIMER);
    }

    public synchronized void setTimer(ITimerRegistration iTimerRegistration, int time) {
        if (mLocateRunnable != null) {
            mHandler.removeCallbacks(mLocateRunnable);
            mLocateRunnable = null;
        }

        if (iTimerRegistration == null || mIsLocating) {
            mIsLocating = false;
            return;
        }

        mIsLocating = true;
        mLocateRunnable = new LocateRunnable(this, iTimerRegistration);
        mHandler.postDelayed(mLocateRunnable, time);
    }

    private synchronized void onTimeUp(LocateRunnable locateRunnable) {
        if (mLocateRunnable != locateRunnable) {
            return;
        }
        mLocateRunnable = null;
        mIsLocating = false;
        Log.d(TAG, "onTimeUp(), locating ends");
    }

    public interface ITimerRegistration {
        void onTimeUp();
    }

    private static final class LocateRunnable implements Runnable {
        private final LocateController mLocateController;
        private final WeakReference<ITimerRegistration> mITimerRegistration;

        private LocateRunnable(LocateController locateController, ITimerRegistration iTimerRegistration) {
            mLocateController = locateController;
            mITimerRegistration = new WeakReference<>(iTimerRegistration);
        }

        @Override
        public void run() {
            mLocateController.onTimeUp(this);

            ITimerRegistration iTimerRegistration = mITimerRegistration.get();
            if (iTimerRegistration != null) {
                iTimerRegistration.onTimeUp();
            }
        }
    }
}
