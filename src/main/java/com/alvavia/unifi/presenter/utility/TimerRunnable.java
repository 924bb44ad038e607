/*
 * Runnable posted with a delay that calls onTimeUp on its registration when it runs. It holds the
 * registration through a WeakReference, so a pending timer does not keep the registration alive;
 * once the registration is collected, running does nothing.
 */
package com.alvavia.unifi.presenter.utility;

import java.lang.ref.WeakReference;

public class TimerRunnable implements Runnable {

    private final WeakReference<ITimerRegistration> mITimerRegistration;

    public TimerRunnable(ITimerRegistration iTimerRegistration) {
        mITimerRegistration = new WeakReference<>(iTimerRegistration);
    }

    @Override
    public void run() {
        ITimerRegistration iTimerRegistration = mITimerRegistration.get();
        if (iTimerRegistration != null) {
            iTimerRegistration.onTimeUp();
        }
    }

    public interface ITimerRegistration {
        void onTimeUp();
    }
}
