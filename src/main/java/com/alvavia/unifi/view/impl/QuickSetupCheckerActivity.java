/*
 * Shows the lights and dimmers of one group as a list in which each device can be toggled, with a
 * presenter supplying the rows and receiving the taps. onCreate reads the "group_name" extra into
 * a new QuickSetupCheckerPresenter, then hands it the inner adapter callback and the ListView.
 * initData must run before initView because initView uses the presenter. Each row reaches getView
 * as a DeviceSelector: Light and Dimmer header rows show a count, and None rows show one device.
 * Lifecycle calls are forwarded to the presenter, and pausing sends a Save action just before the
 * presenter's own onPause.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.QuickSetupCheckerPresenter;
import com.alvavia.unifi.presenter.interfaces.IQuickSetupCheckerPresenter;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.interfaces.IQuickSetupCheckerView;

public class QuickSetupCheckerActivity extends BaseActivity implements IQuickSetupCheckerView {
    /**
     * Set in initData. Every lifecycle method and click handler null-checks it before calling it.
     */
    private IQuickSetupCheckerPresenter mIQuickSetupCheckerPresenter;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_quick_setup_checker);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIQuickSetupCheckerPresenter != null) {
            mIQuickSetupCheckerPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIQuickSetupCheckerPresenter != null) {
            // Save is sent before the presenter's onPause, so it reaches the presenter ahead of
            // the pause call.
            IQuickSetupCheckerPresenter.Action action = new IQuickSetupCheckerPresenter.Action();
            action.mActionType = IQuickSetupCheckerPresenter.Action.ActionType.Save;
            mIQuickSetupCheckerPresenter.setAction(action);
            mIQuickSetupCheckerPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIQuickSetupCheckerPresenter != null) {
            mIQuickSetupCheckerPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    /**
     * Kept as fields and handed to the presenter together in initView.
     */
    private ListView mListView;

    private GenericAdapterView mGenericAdapterView;

    private void initData() {
        // A missing "group_name" extra yields null, which is passed to the presenter as is.
        mIQuickSetupCheckerPresenter = new QuickSetupCheckerPresenter(this, getApplicationContext(), getIntent().getStringExtra("group_name"));
    }

    private void initView() {
        super.initView(true);
        this.setTitle(R.string.quick_setup_checker_title);
        mListView = (ListView) findViewById(R.id.listView);
        mGenericAdapterView = new GenericAdapterView();
        // Passing both lets the presenter drive the list. getView below casts each params it
        // receives to a DeviceSelector.
        mIQuickSetupCheckerPresenter.setAdapter(mGenericAdapterView, mListView);
    }

    /**
     * Turns one DeviceSelector into a row view. A fresh layout is inflated on every call, whatever
     * convertView holds, and mHeaderType chooses that layout. A header type outside the three
     * cases returns convertView as it came in.
     */
    private class GenericAdapterView implements IGenericAdapterView {
        @Override
        public View getView(ViewGroup parent, View convertView, Object params) {
            // The cast throws ClassCastException if params is anything other than a
            // DeviceSelector.
            final IQuickSetupCheckerPresenter.DeviceSelector deviceSelector = (IQuickSetupCheckerPresenter.DeviceSelector) params;
            switch (deviceSelector.mHeaderType) {
                case Light:
                    // Header rows format mCount into the string resource, so a count of 3 fills
                    // the placeholder with 3.
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_header, parent, false);
                    ((TextView) convertView.findViewById(R.id.content)).setText(String.format(getString(R.string.quick_setup_checker_light_count), deviceSelector.mCount));
                    break;
                case Dimmer:
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_header, parent, false);
                    ((TextView) convertView.findViewById(R.id.content)).setText(String.format(getString(R.string.quick_setup_checker_dimmer_count), deviceSelector.mCount));
                    break;
                case None:
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_device, parent, false);

                    TextView mNameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                    mNameTextView.setText(deviceSelector.mDevice.getShowingName());

                    TextView mAbbreviationTextView = (TextView) convertView.findViewById(R.id.abbreviationTextView);
                    // Sets the badge initial: a name such as "Kitchen" gives "K", and a null or
                    // empty name falls back to "U".
                    mAbbreviationTextView.setText(deviceSelector.mDevice.getShowingName() != null && !deviceSelector.mDevice.getShowingName().isEmpty() ? String.valueOf(deviceSelector.mDevice.getShowingName().charAt(0)) : "U");
                    // Light and Dimmer get their own initial colour and icon. Other products keep
                    // the layout's defaults for both.
                    switch (deviceSelector.mDevice.getProduct()) {
                        case Light:
                            mAbbreviationTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDevicesConnectedText));
                            break;
                        case Dimmer:
                            mAbbreviationTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                            break;
                        default:
                            break;
                    }

                    ImageView mIconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
                    switch (deviceSelector.mDevice.getProduct()) {
                        case Light:
                            mIconImageView.setImageResource(R.drawable.listview_light_on);
                            break;
                        case Dimmer:
                            mIconImageView.setImageResource(R.drawable.listview_dimmer_on);
                            break;
                        default:
                            break;
                    }

                    ImageButton mPowerImageButton = (ImageButton) convertView.findViewById(R.id.powerImageButton);
                    // The listener captures this row's final deviceSelector, so a tap sends a
                    // SelectDevice action for exactly that entry. Nothing is sent if the presenter
                    // is null.
                    mPowerImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mIQuickSetupCheckerPresenter != null) {
                                IQuickSetupCheckerPresenter.Action action = new IQuickSetupCheckerPresenter.Action();
                                action.mActionType = IQuickSetupCheckerPresenter.Action.ActionType.SelectDevice;
                                action.mDeviceSelector = deviceSelector;
                                mIQuickSetupCheckerPresenter.setAction(action);
                            }
                        }
                    });
                    // mSelected picks the image: true shows btn_remove and false shows
                    // btn_removed. The click handler does not change the image, so the row shows a
                    // new state only when it is drawn again.
                    mPowerImageButton.setImageResource(deviceSelector.mSelected ? R.drawable.btn_remove : R.drawable.btn_removed);

                    ImageButton mLocateImageButton = (ImageButton) convertView.findViewById(R.id.locateImageButton);
                    // The locate, progress, wifi and adopt controls of the shared device row are
                    // hidden, leaving only the selection button active.
                    mLocateImageButton.setVisibility(View.GONE);

                    ProgressBar mProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    mProgressBar.setVisibility(View.GONE);

                    ImageButton mWifiImageButton = (ImageButton) convertView.findViewById(R.id.wifiImageButton);
                    mWifiImageButton.setVisibility(View.GONE);

                    Button mAdoptButton = (Button) convertView.findViewById(R.id.adoptButton);
                    mAdoptButton.setVisibility(View.GONE);

                    RelativeLayout mSeparatorRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.separatorRelativeLayout);
                    ImageView mSeparatorThinImageView = (ImageView) convertView.findViewById(R.id.separatorThin);
                    ImageView mSeparatorThickImageView = (ImageView) convertView.findViewById(R.id.separatorThick);
                    // Each device row shows only the thin separator. The thick one stays hidden.
                    mSeparatorRelativeLayout.setVisibility(View.VISIBLE);
                    mSeparatorThinImageView.setVisibility(View.VISIBLE);
                    mSeparatorThickImageView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return convertView;
        }
    }
}
