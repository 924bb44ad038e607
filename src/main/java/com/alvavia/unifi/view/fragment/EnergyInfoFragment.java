/*
 * Shows one page of energy-consumption charts (daily, monthly or yearly), chosen by the page index
 * in the fragment arguments. The host must call setData before onCreateView runs. Otherwise the
 * presenter is still null there and this fragment never registers itself with it. After
 * registration the presenter calls updateStatus, which pulls the statistics list for this page,
 * turns each entry into a labelled chart item, and hands the items to the line graph on the UI
 * thread. When the graph reports that drawing has finished, the daily page dismisses the
 * activity's progress dialog if it holds any data.
 */
package com.alvavia.unifi.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.IEnergyInfoPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.impl.EnergyInfoActivity;
import com.alvavia.unifi.view.utility.AbstractChartView;
import com.alvavia.unifi.view.utility.LineGraph;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements the graph listener so that onDrawFinished is called back after the graph draws.
 */
public class EnergyInfoFragment extends Fragment implements LineGraph.ILineGraphListener {
    public static final String TAG = "EnergyInfoFragment";
    /**
     * Values stored under PAGE_INDEX in the arguments. Each selects the presenter slot and the
     * statistics list this instance uses. Any other value registers nothing and posts an empty
     * chart.
     */
    public static final int DAILY_INDEX = 0;
    public static final int MONTHLY_INDEX = 1;
    public static final int YEARLY_INDEX = 2;
    public static final String PAGE_INDEX = "page_index";

    private static final String DEFAULT_ABBREVIATION = "U";
    private IEnergyInfoPresenter mIEnergyInfoPresenter;
    private EnergyInfoActivity mEnergyInfoActivity;
    private LineGraph mLineGraph;
    private int mIndex;
    /**
     * Lists last fetched from the presenter. Each stays null until updateStatus runs. Only the
     * list matching mIndex is ever assigned in a given instance.
     */
    private List<IEnergyInfoPresenter.Energy> mDailyStatistics;
    private List<IEnergyInfoPresenter.Energy> mMonthlyStatistics;
    private List<IEnergyInfoPresenter.Energy> mYearlyStatistics;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // A missing PAGE_INDEX key reads as 0, so such a fragment behaves as the daily page.
        mIndex = getArguments().getInt(PAGE_INDEX);
        View view = inflater.inflate(R.layout.fragment_energy_info, container, false);
        mLineGraph = view.findViewById(R.id.lineGraph);
        // mEnergyInfoActivity is null here unless setData has already run.
        mLineGraph.setActivity(mEnergyInfoActivity);
        mLineGraph.setLineGraphListener(this);
        mLineGraph.setUnit("W\u2022h");

        // Registration ties this instance to one presenter slot. Without a presenter, updateStatus
        // is never driven for this page.
        if (null != mIEnergyInfoPresenter) {
            switch (mIndex) {
                case DAILY_INDEX:
                    mIEnergyInfoPresenter.setDailyFragment(this);
                    break;

                case MONTHLY_INDEX:
                    mIEnergyInfoPresenter.setMonthlyFragment(this);
                    break;

                case YEARLY_INDEX:
                    mIEnergyInfoPresenter.setYearlyFragment(this);
                    break;

                default:
                    break;
            }
        }
        return view;
    }

    @Override
    public void onDrawFinished() {
        // Only the daily page dismisses the progress dialog. Because this instance fills only its
        // own list, in practice that is the daily list.
        if (mIndex == DAILY_INDEX) {
            if (mEnergyInfoActivity == null) {
                return;
            }
            // A null or empty list leaves the dialog showing, so the dialog closes only once real
            // statistics have been charted.
            if ((null != mDailyStatistics && !mDailyStatistics.isEmpty())
                    ||
                    (null != mMonthlyStatistics && !mMonthlyStatistics.isEmpty())
                    ||
                    (null != mYearlyStatistics && !mYearlyStatistics.isEmpty())) {
                mEnergyInfoActivity.cancelDialog();
            }
        }
    }

    /**
     * Stores the activity and presenter shared by all pages. Both are read later by onCreateView,
     * onDrawFinished and updateStatus.
     */
    public void setData(final EnergyInfoActivity activity, final IEnergyInfoPresenter presenter) {
        mEnergyInfoActivity = activity;
        mIEnergyInfoPresenter = presenter;
    }

    /**
     * Builds the chart items on the calling thread and posts only the graph update to the UI
     * thread, where view changes must happen.
     */
    public void updateStatus() {
        if (null == mIEnergyInfoPresenter) {
            return;
        }

        // Final because the posted Runnable captures it. A fresh list is built on every call, so
        // no items carry over between updates.
        final ArrayList<AbstractChartView.ChartItem> chartItems = new ArrayList<>();
        AbstractChartView.ChartItem chartItem;
        switch (mIndex) {
            case DAILY_INDEX:
                mDailyStatistics = mIEnergyInfoPresenter.getDailyStatistics();
                // A null list returns before anything is posted, so the graph keeps whatever it
                // showed before.
                if (null == mDailyStatistics) {
                    return;
                }
                // The first entry is labelled "Yesterday, " plus its hour, the last is labelled
                // "Now", and the rest get their hour. For hourly entries starting at 3 PM, the
                // labels run "Yesterday, 3 PM", "4 PM", … "Now".
                for (int i = 0; i < mDailyStatistics.size(); i++) {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(mDailyStatistics.get(i).mTimestamp);
                    // Hour plus AM/PM marker, with Locale.US so the marker is always in English.
                    final SimpleDateFormat format = new SimpleDateFormat("h a", Locale.US);
                    Log.d(TAG, "consumption = " +
                            mDailyStatistics.get(i).mConsumption + ", date = " + format.format(calendar.getTime()));
                    if (0 == i) {
                        // The value label is rounded to two places (12.3456 becomes "12.35").
                        // String.format uses the default locale here, so the decimal separator can
                        // differ from the US-formatted time label.
                        chartItems.add(new AbstractChartView.ChartItem(
                                Color.parseColor("#f06c9a"), mDailyStatistics.get(i).mConsumption,
                                String.format("%.2f", mDailyStatistics.get(i).mConsumption),
                                "Yesterday, " + format.format(calendar.getTime()),
                                mDailyStatistics.get(i).mHasData));
                        // The continue skips the later branches. A one-entry list is therefore
                        // labelled "Yesterday, …" and never "Now".
                        continue;
                    }

                    if (i == mDailyStatistics.size() - 1) {
                        chartItems.add(new AbstractChartView.ChartItem(
                                Color.parseColor("#f06c9a"), mDailyStatistics.get(i).mConsumption,
                                String.format("%.2f", mDailyStatistics.get(i).mConsumption),
                                "Now",
                                mDailyStatistics.get(i).mHasData));
                        continue;
                    }
                    chartItem = new AbstractChartView.ChartItem(
                            Color.parseColor("#f06c9a"), mDailyStatistics.get(i).mConsumption,
                            String.format("%.2f", mDailyStatistics.get(i).mConsumption),
                            format.format(calendar.getTime()), mDailyStatistics.get(i).mHasData);
                    chartItems.add(chartItem);
                }
                break;

            case MONTHLY_INDEX:
                mMonthlyStatistics = mIEnergyInfoPresenter.getMonthlyStatistics();
                if (null == mMonthlyStatistics) {
                    return;
                }
                for (int i = 0; i < mMonthlyStatistics.size(); i++) {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(mMonthlyStatistics.get(i).mTimestamp);
                    // Middle entries show only the two-digit day of the month.
                    final SimpleDateFormat format = new SimpleDateFormat("dd", Locale.US);
                    Log.d(TAG, "consumption = " +
                            mMonthlyStatistics.get(i).mConsumption + ", date = " + format.format(calendar.getTime()));
                    // The first entry adds the month abbreviation so the chart starts with a full
                    // date. The last shows "Now". In this if/else chain a single entry again takes
                    // the first-entry label.
                    if (0 == i) {
                        final SimpleDateFormat firstFormat = new SimpleDateFormat("MMM dd", Locale.US);
                        chartItems.add(new AbstractChartView.ChartItem(
                                Color.parseColor("#f06c9a"), mMonthlyStatistics.get(i).mConsumption,
                                String.format("%.2f", mMonthlyStatistics.get(i).mConsumption),
                                firstFormat.format(calendar.getTime()), mMonthlyStatistics.get(i).mHasData));
                    } else if (i == mMonthlyStatistics.size() - 1) {
                        chartItems.add(new AbstractChartView.ChartItem(
                                Color.parseColor("#f06c9a"), mMonthlyStatistics.get(i).mConsumption,
                                String.format("%.2f", mMonthlyStatistics.get(i).mConsumption),
                                "Now",
                                mMonthlyStatistics.get(i).mHasData));
                    } else {
                        chartItem = new AbstractChartView.ChartItem(
                                Color.parseColor("#f06c9a"), mMonthlyStatistics.get(i).mConsumption,
                                String.format("%.2f", mMonthlyStatistics.get(i).mConsumption),
                                format.format(calendar.getTime()), mMonthlyStatistics.get(i).mHasData);
                        chartItems.add(chartItem);
                    }
                }
                break;

            case YEARLY_INDEX:
                mYearlyStatistics = mIEnergyInfoPresenter.getYearlyStatistics();
                if (null == mYearlyStatistics) {
                    return;
                }
                for (int i = 0; i < mYearlyStatistics.size(); i++) {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(mYearlyStatistics.get(i).mTimestamp);
                    // Middle entries show only the month abbreviation. The first entry below adds
                    // a four-digit year, and the last again reads "Now".
                    final SimpleDateFormat format = new SimpleDateFormat("MMM", Locale.US);
                    Log.d(TAG, "consumption = " +
                            mYearlyStatistics.get(i).mConsumption + ", date = " + format.format(calendar.getTime()));
                    if (0 == i) {
                        final SimpleDateFormat firstFormat = new SimpleDateFormat("MMM, yyyy", Locale.US);
                        chartItems.add(new AbstractChartView.ChartItem(
                                Color.parseColor("#f06c9a"), mYearlyStatistics.get(i).mConsumption,
                                String.format("%.2f", mYearlyStatistics.get(i).mConsumption),
                                firstFormat.format(calendar.getTime()), mYearlyStatistics.get(i).mHasData));

                    } else if (i == mYearlyStatistics.size() - 1) {
                        chartItems.add(new AbstractChartView.ChartItem(
                                Color.parseColor("#f06c9a"), mYearlyStatistics.get(i).mConsumption,
                                String.format("%.2f", mYearlyStatistics.get(i).mConsumption),
                                "Now",
                                mYearlyStatistics.get(i).mHasData));
                    } else {
                        chartItem = new AbstractChartView.ChartItem(
                                Color.parseColor("#f06c9a"), mYearlyStatistics.get(i).mConsumption,
                                String.format("%.2f", mYearlyStatistics.get(i).mConsumption),
                                format.format(calendar.getTime()), mYearlyStatistics.get(i).mHasData);
                        chartItems.add(chartItem);
                    }
                }
                break;

            // An unknown index still falls through to the post below. The graph then receives an
            // empty item list.
            default:
                break;
        }
        // getActivity is null once the fragment is detached. In that case the computed items are
        // dropped.
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusInner(chartItems);
                }
            });
        }
    }

    private void updateStatusInner(final ArrayList<AbstractChartView.ChartItem> chartItems) {
        // Checked again on the UI thread because the fragment may detach between posting the
        // Runnable and running it.
        if (null != mLineGraph && null != getActivity() && this.isAdded()) {
            mLineGraph.setChartItems(chartItems);
            mLineGraph.invalidate();
        }
    }
}
