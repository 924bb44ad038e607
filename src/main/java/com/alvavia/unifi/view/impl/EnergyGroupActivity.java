/*
 * Shows the energy device groups in a pull-to-refresh list and opens a detail screen for the
 * tapped group. onCreate builds the presenter first and then hands it the list and a row renderer,
 * so the presenter decides which rows appear. Lifecycle callbacks are forwarded to both the
 * presenter and the connection-point switcher. A refresh gesture, a resume, or choosing a site
 * that has a connection point all reload through the presenter's onResume. Choosing a site with no
 * connection point opens the radar screen instead.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.impl.EnergyGroupPresenter;
import com.alvavia.unifi.presenter.interfaces.IEnergyGroupPresenter;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.SiteHelper;
import com.alvavia.unifi.view.interfaces.IEnergyGroupView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.ConnectionPointSwitcher;
import com.alvavia.unifi.view.utility.DeviceViewHolder;

public class EnergyGroupActivity extends BaseActivity
        implements IEnergyGroupView, ConnectionPointSwitcher.ISiteSelectorUser {

    private ConnectionPointSwitcher mConnectionPointSwitcher;
    private IEnergyGroupPresenter mIEnergyGroupPresenter;

    /**
     * Renders one DeviceGroup row. A recycled view carries its holder in its tag, so inflation and
     * view lookup happen only for fresh rows.
     */
    private class GenericAdapterView implements IGenericAdapterView {

        @Override
        public View getView(ViewGroup viewGroup, View view, Object data) {
            DeviceViewHolder deviceViewHolder = null;
            // The cast is unchecked, so the presenter must supply DeviceGroup items; any other
            // type throws ClassCastException here.
            DeviceGroup deviceGroup = (DeviceGroup)data;
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.list_item_device, viewGroup, false);
                deviceViewHolder = new DeviceViewHolder(view);
                view.setTag(deviceViewHolder);
            } else {
                deviceViewHolder = (DeviceViewHolder) view.getTag();
            }

            deviceViewHolder.mName.setText(deviceGroup.getShowingName());
            // The abbreviation badge is the first character of the display name, so "Kitchen"
            // gives "K". A null or empty name falls back to "U".
            if (deviceGroup.getShowingName() != null &&
                    !deviceGroup.getShowingName().isEmpty()) {
                deviceViewHolder.mAbbreviation.setText(String.valueOf(deviceGroup.getShowingName().charAt(0)));
            } else {
                deviceViewHolder.mAbbreviation.setText("U");
            }
            // The shared device row layout includes per-device controls and a progress bar that do
            // not apply to a group. They are hidden on every bind, so a recycled row never shows
            // them.
            deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
            deviceViewHolder.mLocateImageButton.setVisibility(View.GONE);
            deviceViewHolder.mProgressBar.setVisibility(View.GONE);
            deviceViewHolder.mWifiImageButton.setVisibility(View.GONE);
            deviceViewHolder.mAdoptButton.setVisibility(View.GONE);

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIEnergyGroupPresenter != null) {
            mIEnergyGroupPresenter.onResume();
        }
        if (mConnectionPointSwitcher != null) {
            mConnectionPointSwitcher.setVisibility(true);
        }
    }

    @Override
    protected void onPause() {
        // Teardown runs in the reverse order of onResume: the switcher is hidden before the
        // presenter pauses.
        if (mConnectionPointSwitcher != null) {
            mConnectionPointSwitcher.setVisibility(false);
        }
        if (mIEnergyGroupPresenter != null) {
            mIEnergyGroupPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mConnectionPointSwitcher != null) {
            mConnectionPointSwitcher.destroy();
        }
        if (mIEnergyGroupPresenter!=null)
            mIEnergyGroupPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer. Only when no drawer is open does it fall
        // through to the default behaviour and leave the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer!=null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean getVisibility()
    {
        return super.getVisibility();
    }

    @Override
    public void clickItem(DeviceGroup deviceGroup){
        if (deviceGroup == null){
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // EnergyInfoActivity reads "group_name" only when "device_name" is absent, and that
        // absence is what switches it into group mode.
        bundle.putString("group_name", deviceGroup.getName());
        intent.putExtras(bundle);
        goNextActivity(intent, EnergyInfoActivity.class);
    }

    @Override
    public void onClick(SiteHelper.SiteInfo siteInfo) {
        // ConnectionPoint.None sends the user to the radar screen. Any other connection point
        // keeps this screen and reloads the groups through the presenter.
        if (siteInfo.mConnectionPoint == ConnectionPoint.None) {
            goNextActivity(new Intent(), CloudKeyRadarActivity.class);
        } else {
            mIEnergyGroupPresenter.onResume();
        }
    }

    /**
     * Must run before initView, which passes the row renderer and list to this presenter.
     */
    private void initData(){
        mIEnergyGroupPresenter = new EnergyGroupPresenter(this, getApplicationContext());
    }

    private void initView(){
        setTitle(R.string.energy_group);
        super.initDrawer(R.id.nav_energy_group);

        final ListView gridView = (ListView) this.findViewById(R.id.listView);
        GenericAdapterView genericAdapterView = new GenericAdapterView();
        mIEnergyGroupPresenter.setAdapter(genericAdapterView, gridView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, so it does not track the reload that the
                // presenter's onResume starts.
                swipeRefreshLayout.setRefreshing(false);
                if (mIEnergyGroupPresenter!=null)
                    mIEnergyGroupPresenter.onResume();
            }
        });

        mConnectionPointSwitcher = (ConnectionPointSwitcher)findViewById(R.id.connectionPointSwitcher);
        // Registers this activity so that site selections from the switcher arrive in onClick.
        mConnectionPointSwitcher.setISiteSelectorUser(this);
        mConnectionPointSwitcher.setDisableClick(true);
    }
}
