/*
 * Shows energy details for one device or one device group: a header with model, current usage and
 * time figures, plus three tabbed pages of EnergyInfoFragment. If the intent lacks a "device_name"
 * extra, "group_name" is used instead, a group presenter is built, and the uptime row is hidden.
 * The presenter calls updateStatus, which builds an EnergyInfoData from the presenter's data and
 * applies it on the UI thread. A settled page swipe also asks the presenter to update. A progress
 * dialog shown at start is dismissed by the public cancelDialog or by onTimeUp, which fires ten
 * seconds later and also marks loading done.
 */
package com.alvavia.unifi.view.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.EnergyGroupInfoPresenter;
import com.alvavia.unifi.presenter.impl.EnergyInfoPresenter;
import com.alvavia.unifi.presenter.interfaces.IEnergyInfoPresenter;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.fragment.EnergyInfoFragment;
import com.alvavia.unifi.view.interfaces.IEnergyInfoView;
import com.alvavia.unifi.view.utility.CustomScrollView;
import com.alvavia.unifi.view.utility.CustomViewPager;

public class EnergyInfoActivity extends BaseActivity
        implements IEnergyInfoView, TimerRunnable.ITimerRegistration, CustomScrollView.ICustomScrollViewUser {

    private static final String TAG = "EnergyInfoActivity";
    // Constants
    private static final int TAB_COUNTS = 3;
    /**
     * Delay in milliseconds passed to Handler.postDelayed before loading is given up.
     */
    private static final int CANCEL_LOADING_TIMER = 10000;
    private static final String DEVICE = "device";
    private static final String GROUP = "group";

    /**
     * Starts as DEVICE and is switched to GROUP in onCreate only when no "device_name" extra is
     * present. initView and initData both branch on it.
     */
    private String mEnergyType = DEVICE;
    private TextView mDateTextView;
    private TextView mModelTextView;
    private TextView mCurrentUsageTextView;
    private TextView mTotalUpTimeTextView;
    private TextView mLightOnTimeTextView;
    private Dialog mProgressDialog;
    private TimerRunnable mCancelLoadingTimerRunnable;

    private TabLayout mTabLayout;
    private CustomViewPager mViewPager;
    private String mDeviceName;
    /**
     * Starts true. setScrollable changes it, and getScrollable reports it to CustomScrollView
     * through the ICustomScrollViewUser interface.
     */
    private boolean mScrollable = true;

    private IEnergyInfoPresenter mIEnergyInfoPresenter;

    // Runnables
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_info);

        String deviceName = getIntent().getStringExtra("device_name");
        if (deviceName == null) {
            deviceName = getIntent().getStringExtra("group_name");
            mEnergyType = GROUP;
        }
        mDeviceName = deviceName;

        // initView runs before initData, so the loading timer and pager adapter exist before the
        // presenter does. onTimeUp therefore null-checks the presenter, and the adapter reads
        // mIEnergyInfoPresenter only when pages are instantiated.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIEnergyInfoPresenter != null) {
            mIEnergyInfoPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIEnergyInfoPresenter != null) {
            mIEnergyInfoPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timer keeps onTimeUp from running against a destroyed activity.
        if (null != mCancelLoadingTimerRunnable) {
            mHandler.removeCallbacks(mCancelLoadingTimerRunnable);
            mCancelLoadingTimerRunnable = null;
        }
        if (mIEnergyInfoPresenter!=null)
            mIEnergyInfoPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void onTimeUp() {
        // Clearing the field marks the timer as spent, so onDestroy does not try to remove it
        // again.
        mCancelLoadingTimerRunnable = null;
        if (mIEnergyInfoPresenter != null) {
            mIEnergyInfoPresenter.loadingDone();
            mIEnergyInfoPresenter.updateStatus();
        }
        cancelDialog();
    }

    @Override
    public void updateStatus() {
        if (mIEnergyInfoPresenter == null)
            return;
        // The EnergyInfoData is built on the calling thread. The posted runnable applies that
        // final reference on the UI thread, because views may only be touched there.
        final IEnergyInfoPresenter.EnergyInfoData energyInfoData = new
                IEnergyInfoPresenter.EnergyInfoData(mIEnergyInfoPresenter.getEnergyInfoData());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(energyInfoData);
            }
        });
    }

    private void updateStatusInner(IEnergyInfoPresenter.EnergyInfoData energyInfoData) {
        setTitle(energyInfoData.mName);
        if (mDateTextView != null) {
            mDateTextView.setText(energyInfoData.mDate);
        }

        if (mModelTextView != null) {
            mModelTextView.setText(String.format(getString(R.string.light_model), energyInfoData.mModel));
        }

        if (mCurrentUsageTextView!=null) {
            mCurrentUsageTextView.setText(
                    String.format(getString(R.string.energy_info_current_usage_unit), energyInfoData.mUsage));
        }

        if (mTotalUpTimeTextView!=null) {
            // splitToComponentTimes breaks the value into parts. Example: 93784 gives 1 day, 2
            // hours, 3 minutes and 4 seconds, shown as "1D 2H 3M". Zero parts are skipped and
            // seconds are never shown, so 7200 gives " 2H" with a leading space, and anything
            // under 60 gives empty text.
            int[] times = splitToComponentTimes(energyInfoData.mTotalUpTime);
            String text = "";
            if (times[0] != 0) {
                text = Integer.toString(times[0]) + "D";
            }
            if (times[1] != 0) {
                text += " " + Integer.toString(times[1]) + "H";
            }
            if (times[2] != 0) {
                text += " " + Integer.toString(times[2]) + "M";
            }
            mTotalUpTimeTextView.setText(text);
        }

        if (mLightOnTimeTextView != null){
            // Formatted exactly like the total uptime above, with the same leading-space and
            // empty-text cases.
            int[] times = splitToComponentTimes(energyInfoData.mLightOnTime);
            String text = "";
            if (times[0] != 0) {
                text = Integer.toString(times[0]) + "D";
            }
            if (times[1] != 0) {
                text += " " + Integer.toString(times[1]) + "H";
            }
            if (times[2] != 0) {
                text += " " + Integer.toString(times[2]) + "M";
            }
            mLightOnTimeTextView.setText(text);
        }
    }


    /**
     * Group mode gets EnergyGroupInfoPresenter and device mode gets EnergyInfoPresenter. Both are
     * keyed by the same name string taken from the intent.
     */
    private void initData() {
        if (GROUP.equals(mEnergyType))
            mIEnergyInfoPresenter =
                    new EnergyGroupInfoPresenter(this, getApplicationContext(), mDeviceName);
        else
            mIEnergyInfoPresenter =
                    new EnergyInfoPresenter(this, getApplicationContext(), mDeviceName);
    }

    private void initView() {
        super.initView(true);
        initViewPager();

        CustomScrollView customScrollView = (CustomScrollView) findViewById(R.id.activity_energy_info);
        if (customScrollView!=null)
            customScrollView.setActivity(this);

        mDateTextView = (TextView)findViewById(R.id.dateTextView);
        mModelTextView = (TextView) findViewById(R.id.modelTextView);
        mCurrentUsageTextView = (TextView) findViewById(R.id.currentUsageTextView);
        mTotalUpTimeTextView = (TextView) findViewById(R.id.totalUpTimeTextView);
        LinearLayout totalUpTimeLinearLayout = (LinearLayout)findViewById(R.id.totalUpTimeLinearLayout);
        // Only the row is hidden for groups. mTotalUpTimeTextView is still found and still written
        // in updateStatusInner.
        if (GROUP.equals(mEnergyType))
            totalUpTimeLinearLayout.setVisibility(View.GONE);
        mLightOnTimeTextView = (TextView) findViewById(R.id.lightOnTimeTextView);

        // The dialog appears before the presenter exists. It ignores outside touches and swallows
        // the back key, so only cancelDialog dismisses it.
        mProgressDialog = createProgress();
        mProgressDialog.show();

        // Any earlier pending timer is removed first, so at most one timeout is queued.
        if (mCancelLoadingTimerRunnable != null) {
            mHandler.removeCallbacks(mCancelLoadingTimerRunnable);
            mCancelLoadingTimerRunnable = null;
        }
        // hide the progress and show old data or empty if no data after 10 seconds
        mCancelLoadingTimerRunnable = new TimerRunnable(this);
        mHandler.postDelayed(mCancelLoadingTimerRunnable, CANCEL_LOADING_TIMER);
    }

    private void initViewPager() {
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.energy_info_tab_daily));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.energy_info_tab_monthly));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.energy_info_tab_yearly));

        mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
        GenericPagerAdapter adapter = new GenericPagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // Tabs and pager stay in sync both ways: swipes move the tab indicator through the
        // page-change listener, and tab taps move the pager here.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once a swipe settles into the idle state, the presenter is asked to update
                // status.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    mIEnergyInfoPresenter.updateStatus();
            }
        });
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public boolean getScrollable() {
        return mScrollable;
    }

    /**
     * Truncates the value to whole units and splits it into {days, hours, minutes, seconds}.
     * Example: 3725.9 becomes 3725, and 3725 splits into 0 days, 1 hour (3600, leaving 125), 2
     * minutes (120, leaving 5) and 5 seconds.
     */
    private static int[] splitToComponentTimes(double value) {
        int time = (int)value;
        int days = time / (60 * 60 * 24);
        time -= days * (60 * 60 * 24);
        int hours = time / (60 * 60);
        time -= hours * (60 * 60);
        int minutes = time / 60;
        time -= minutes * 60;
        int seconds = time;
        return new int[]{days, hours, minutes, seconds};
    }


    private Dialog createProgress() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_progress);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Returning true for KEYCODE_BACK consumes the back key, so it cannot close the
                // dialog.
                return i == KeyEvent.KEYCODE_BACK;
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // A fully transparent window background leaves only the dialog_progress layout
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        return dialog;
    }

    public void cancelDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulling the field makes a second call do nothing, for example when onTimeUp fires
            // after the dialog was already dismissed.
            mProgressDialog = null;
        }
    }

    /**
     * Creates one EnergyInfoFragment per tab and passes its position as "page_index" in the
     * arguments.
     */
    private class GenericPagerAdapter extends FragmentPagerAdapter {
        public GenericPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            EnergyInfoFragment energyInfoFragment = new EnergyInfoFragment();
            energyInfoFragment.setData(EnergyInfoActivity.this, mIEnergyInfoPresenter);
            Bundle bundle = new Bundle();
            bundle.putInt("page_index", position);
            // Set the bundle to the fragment
            energyInfoFragment.setArguments(bundle);
            return energyInfoFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can return an existing fragment without calling getItem, for
            // example after the activity is recreated. The activity and presenter are therefore
            // set again on every instantiation.
            Object item = super.instantiateItem(container, position);
            if (item instanceof EnergyInfoFragment) {
                ((EnergyInfoFragment) item).setData(EnergyInfoActivity.this, mIEnergyInfoPresenter);
            }
            return item;
        }

        @Override
        public int getCount() {
            // Must equal the three tabs added in initViewPager so that pages and tabs line up.
            return TAB_COUNTS;
        }
    }
}
