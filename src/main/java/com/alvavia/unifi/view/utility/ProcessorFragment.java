package com.alvavia.unifi.view.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.impl.BaseActivity;

/**
 * Shows a circular progress animation with an item image and texts. After allDone, onAllDone
 * reaches the user one second later.
 */
public class ProcessorFragment extends Fragment
        implements CircularProgressBar.ICircularProgressBarUser, TimerRunnable.ITimerRegistration {

    // Argument key for the item data: item image, item string and processor string.
    public static final String PROCESSOR_FRAGMENT_DATA = "processor_fragment_data";

    // Progress bar displayed circle and fill.
    private CircularProgressBar mProgressBar;

    // Display item image.
    private ImageView mImageView;

    // Display item string.
    private TextView mItemTextView;

    // Display processor string.
    private TextView mProgressTextView;

    // Processor data, including item image, item string and processor string.
    private ProcessorFragmentData mProcessorFragmentData;

    /**
     * Optional. While it is null, animation and completion events are dropped.
     */
    private IProcessorFragmentUser mIProcessorFragmentUser;

    // The base activity this fragment is attached to.
    private BaseActivity mBaseActivity;

    private TimerRunnable mTimerRunnable;

    // Handler for timer run.
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            mBaseActivity = (BaseActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment must be created with arguments holding PROCESSOR_FRAGMENT_DATA.
        mProcessorFragmentData = (ProcessorFragmentData) getArguments().getSerializable(PROCESSOR_FRAGMENT_DATA);

        if (mProcessorFragmentData == null) {
            this.finish();
        }

        View v = inflater.inflate(R.layout.fragment_processor, container, false);

        mProgressBar = (CircularProgressBar) v.findViewById(R.id.progressBar);
        mProgressBar.setICircularProgressBarUser(this);
        mProgressBar.start();

        mImageView = (ImageView) v.findViewById(R.id.itemImageView);
        mImageView.setImageResource(mProcessorFragmentData.mImageResource);

        mItemTextView = (TextView) v.findViewById(R.id.itemTextView);
        mItemTextView.setText(mProcessorFragmentData.mItemString);

        mProgressTextView = (TextView) v.findViewById(R.id.progressTextView);
        mProgressTextView.setText(mProcessorFragmentData.mProcessorString);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mProgressBar != null) {
            mProgressBar.stop();
        }
        // Removing the pending timer keeps onTimeUp from reaching the user after destroy.
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAnimationFinished() {
        // If current activity become invisible, we will not go ahead.
        if (!mBaseActivity.getVisibility()) return;

        if (mIProcessorFragmentUser != null) {
            mIProcessorFragmentUser.onAnimationFinished();
        }
    }

    @Override
    public void onTimeUp() {
        // The timer has already run, so the reference is cleared and onDestroy has nothing to
        // remove.
        mTimerRunnable = null;

        if (mIProcessorFragmentUser != null) {
            mIProcessorFragmentUser.onAllDone();
        }
    }

    public void setIProcessorFragmentUser(IProcessorFragmentUser iProcessorFragmentUser) {
        mIProcessorFragmentUser = iProcessorFragmentUser;
    }

    /**
     * Tells the progress bar to finish its work.
     */
    public void finish() {
        if (mProgressBar != null) {
            mProgressBar.finish();
        }
    }

    /**
     * Cancels the progress bar.
     */
    public void cancel() {
        if (mProgressBar != null) {
            mProgressBar.cancel();
        }
    }

    /**
     * Switches to the check icon and done text, then posts a timer for 1000 ms. Each call posts a
     * new timer, and only the latest one is tracked for removal.
     */
    public void allDone() {
        if (mImageView != null) {
            mImageView.setImageResource(R.drawable.check_icon);
        }

        if (mProgressTextView != null) {
            mProgressTextView.setText(R.string.cloud_key_finisher_done);
        }

        mTimerRunnable = new TimerRunnable(this);
        mHandler.postDelayed(mTimerRunnable, 1000);
    }

    /**
     * An interface when user want to use ProcessorFragment should implement this interface to
     * accomplish their task.
     */
    public interface IProcessorFragmentUser {
        /**
         * When fragment's progress bar animation finished.
         */
        void onAnimationFinished();

        /**
         * When all done.
         */
        void onAllDone();
    }
}
