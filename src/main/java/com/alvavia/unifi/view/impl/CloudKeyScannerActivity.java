/*
 * Shows devices found by a scan as pages of a swipeable carousel, with dot tabs, and moves on to
 * connect to the page the user picks. initData must run before initView, because initView hands
 * the presenter this activity, the fragment manager and the carousel through setAdapter. The
 * adapter then asks getItem for one fragment per item. The presenter reports each result count
 * through onCloudKeyScanned, which stores it in mSize and switches the texts, Next button and tabs
 * on the UI thread. Lifecycle calls are forwarded to the presenter, and Next passes the chosen
 * CloudKeyInfo with Connecting mode to CloudKeyProcessorActivity.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.CloudKeyScannerPresenter;
import com.alvavia.unifi.presenter.interfaces.ICloudKeyScannerPresenter;
import com.alvavia.unifi.view.interfaces.ICloudKeyProcessorView;
import com.alvavia.unifi.view.interfaces.ICloudKeyScannerView;
import com.alvavia.unifi.view.interfaces.IGenericViewPagerAdapterView;
import com.alvavia.unifi.view.utility.CarouselViewPager;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

public class CloudKeyScannerActivity extends BaseActivity implements ICloudKeyScannerView, IGenericViewPagerAdapterView {

    /**
     * Passed to the carousel's setFadeFactor in initView.
     */
    private static final float FADE_FACTOR = 0.6f;

    private TextView mTitle;
    private TextView mContent;
    private TabLayout mTabLayout;
    private CarouselViewPager mCarouselViewPager;
    private Button mNext;

    /**
     * The latest count from onCloudKeyScanned. It is read later both by the UI runnable and by
     * getItem, so a page's fragment gets the count in effect when that page is built.
     */
    private int mSize;

    private ICloudKeyScannerPresenter mICloudKeyScannerPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_key_scanner);

        initData();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mICloudKeyScannerPresenter != null) {
            mICloudKeyScannerPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mICloudKeyScannerPresenter != null) {
            mICloudKeyScannerPresenter.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mICloudKeyScannerPresenter != null) {
            mICloudKeyScannerPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onCloudKeyScanned(int size) {
        // The runnable reads this field when it runs, not a copy, so a newer count that arrives
        // before it runs wins.
        mSize = size;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNext != null) {
                    // Next appears for any positive count. GONE removes it from the layout when
                    // nothing was found.
                    mNext.setVisibility(mSize > 0 ? View.VISIBLE : View.GONE);
                }

                // Three cases. Above 1 (e.g. 3) shows the "multiple" texts and the dot tabs.
                // Exactly 1 shows the "one device" texts with the tabs hidden. Anything else, 0 or
                // negative, shows the "no device" texts with the tabs hidden.
                if (mSize > 1) {
                    if (mTitle != null) {
                        mTitle.setText(R.string.cloud_key_scanner_multiple_devices_found);
                    }

                    if (mContent != null) {
                        mContent.setText(R.string.cloud_key_scanner_multiple_devices_found_content);
                    }

                    if (mTabLayout != null) {
                        mTabLayout.setVisibility(View.VISIBLE);
                    }
                }
                else if (mSize == 1) {
                    if (mTitle != null) {
                        mTitle.setText(R.string.cloud_key_scanner_one_device_found);
                    }

                    if (mContent != null) {
                        mContent.setText(R.string.cloud_key_scanner_one_device_found_content);
                    }

                    if (mTabLayout != null) {
                        mTabLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    if (mTitle != null) {
                        mTitle.setText(R.string.cloud_key_scanner_no_device_found);
                    }

                    if (mContent != null) {
                        mContent.setText(R.string.cloud_key_scanner_no_device_found_content);
                    }

                    if (mTabLayout != null) {
                        mTabLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public Fragment getItem(int position, Object item) {
        // Items of any other type produce no page. Each fragment gets the current mSize, which
        // selects its image.
        if (item instanceof CloudKeyInfo) {
            CloudKeyScannerFragment cloudKeyScannerFragment = new CloudKeyScannerFragment();
            CloudKeyScannerFragment.CloudKeyScannerFragmentData cloudKeyScannerFragmentData = new CloudKeyScannerFragment.CloudKeyScannerFragmentData();
            cloudKeyScannerFragmentData.mCloudKeyInfo = (CloudKeyInfo)item;
            cloudKeyScannerFragmentData.mSize = mSize;

            cloudKeyScannerFragment.setData(cloudKeyScannerFragmentData);

            return cloudKeyScannerFragment;
        }

        return null;
    }

    protected void initView() {
        super.initView(true);

        // Passing null resolves to setTitle(CharSequence), which blanks the window title; the
        // title text comes from the layout's own view instead.
        setTitle(null);

        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);
        mNext = (Button) findViewById(R.id.nextButton);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen device is looked up by the carousel's current page index. The bundle
                // keys "cloud_key_info" and "processor_mode" are what the next screen must read.
                // putSerializable requires CloudKeyInfo to be Serializable.
                if (mICloudKeyScannerPresenter != null && mCarouselViewPager != null) {
                    CloudKeyInfo cloudKeyInfo = mICloudKeyScannerPresenter.getCurrentCloudKeyInfo(mCarouselViewPager.getCurrentPage());

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cloud_key_info", cloudKeyInfo);
                    bundle.putInt("processor_mode", ICloudKeyProcessorView.ProcessorMode.Connecting.value());
                    intent.putExtras(bundle);
                    goNextActivity(intent, CloudKeyProcessorActivity.class);

                    // This screen is finished so that Back from the next screen skips it.
                    finish();
                }
            }
        });

        Button manualButton = (Button) findViewById(R.id.manualButton);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextActivity(new Intent(), ControllerInfoActivity.class);

                finish();
            }
        });

        mCarouselViewPager = (CarouselViewPager) findViewById(R.id.carouselViewPager);

        // This is called with no null check, so it depends on onCreate calling initData before
        // initView.
        mICloudKeyScannerPresenter.setAdapter(this, getSupportFragmentManager(), mCarouselViewPager);

        mCarouselViewPager.setAnimationEnabled(true);
        mCarouselViewPager.setFadeEnabled(true);
        mCarouselViewPager.setFadeFactor(FADE_FACTOR);

        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // The tabs are linked only after the adapter is set. The true flag lets them follow later
        // adapter changes, such as new scan results.
        mTabLayout.setupWithViewPager(mCarouselViewPager, true);
    }

    private void initData() {
        mICloudKeyScannerPresenter = new CloudKeyScannerPresenter(this, getApplicationContext());
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

}
