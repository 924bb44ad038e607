/*
 * Shows a list of devices in the energy section and opens EnergyInfoActivity for a tapped device,
 * passing its name as "device_name". EnergyPresenter owns the list and receives a
 * GenericAdapterView that draws each row. Resuming, pull-to-refresh and picking a site with a
 * connection point all call the presenter's onResume to reload. The ConnectionPointSwitcher is
 * shown on resume, hidden on pause and destroyed with the activity.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.impl.EnergyPresenter;
import com.alvavia.unifi.presenter.interfaces.IEnergyPresenter;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.SiteHelper;
import com.alvavia.unifi.view.interfaces.IEnergyView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.ConnectionPointSwitcher;
import com.alvavia.unifi.view.utility.DeviceViewHolder;

public class EnergyActivity extends BaseActivity implements IEnergyView, ConnectionPointSwitcher.ISiteSelectorUser {
    private IEnergyPresenter mIEnergyPresenter;
    private ConnectionPointSwitcher mConnectionPointSwitcher;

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

        // Resuming the presenter is also the reload path used by refresh and site selection below.
        if (null != mIEnergyPresenter) {
            mIEnergyPresenter.onResume();
        }
        if (null != mConnectionPointSwitcher) {
            mConnectionPointSwitcher.setVisibility(true);
        }
    }

    @Override
    protected void onPause() {
        // The switcher is hidden before the presenter pauses, the reverse of the order in
        // onResume.
        if (null != mConnectionPointSwitcher) {
            mConnectionPointSwitcher.setVisibility(false);
        }
        if (null != mIEnergyPresenter) {
            mIEnergyPresenter.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != mConnectionPointSwitcher) {
            mConnectionPointSwitcher.destroy();
        }
        if (null != mIEnergyPresenter) {
            mIEnergyPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open navigation drawer is closed first, and only a closed drawer lets back leave the
        // screen.
        if (null != drawer &&
                drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void clickItem(Device device) {
        // A null device is ignored.
        if (null == device) {
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        intent.putExtras(bundle);

        goNextActivity(intent, EnergyInfoActivity.class);
    }

    @Override
    public void onClick(SiteHelper.SiteInfo siteInfo) {
        // With no connection point the user is sent to CloudKeyRadarActivity; otherwise the
        // presenter reloads for the chosen site.
        if (ConnectionPoint.None == siteInfo.mConnectionPoint) {
            Intent intent = new Intent();
            goNextActivity(intent, CloudKeyRadarActivity.class);
        } else {
            mIEnergyPresenter.onResume();
        }
    }

    private void initData() {
        mIEnergyPresenter = new EnergyPresenter(this, getApplicationContext());
    }

    private void initView() {
        setTitle(R.string.energy_title);
        super.initDrawer(R.id.nav_energy);

        final ListView listView = (ListView)findViewById(R.id.listView);
        GenericAdapterView genericAdapterView = new GenericAdapterView();
        // The presenter keeps the adapter and list view and fills the list itself.
        mIEnergyPresenter.setAdapter(genericAdapterView, listView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped at once, so the reload runs without a visible
                        // refresh indicator.
                        swipeRefreshLayout.setRefreshing(false);
                        if (null != mIEnergyPresenter) {
                            mIEnergyPresenter.onResume();
                        }
                    }
                }
        );

        mConnectionPointSwitcher = (ConnectionPointSwitcher) findViewById(R.id.connectionPointSwitcher);
        mConnectionPointSwitcher.setISiteSelectorUser(this);
        mConnectionPointSwitcher.setDisableClick(true);
    }

    /**
     * Builds each list row through a view holder kept as the view's tag.
     */
    private class GenericAdapterView implements IGenericAdapterView{
        @Override
        public View getView(ViewGroup parent, View convertView, Object element) {
            View view;
            Device device = (Device)element;

            // A row is inflated and given its holder only when no recycled view is passed in;
            // recycled rows reuse the holder they already carry.
            if (null == convertView) {
                LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
                view = layoutInflater.inflate(R.layout.list_item_device, parent, false);

                DeviceViewHolder deviceViewHolder = new DeviceViewHolder(view);
                view.setTag(deviceViewHolder);
            } else {
                view = convertView;
            }

            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) view.getTag();
            deviceViewHolder.mName.setText(device.getShowingName());
            // The badge shows the first character of the shown name, such as "H" for "Hallway", or
            // "U" when the name is null or empty.
            if (null == device.getShowingName() ||
                    device.getShowingName().isEmpty()) {
                deviceViewHolder.mAbbreviation.setText("U");
            } else {
                deviceViewHolder.mAbbreviation.setText(String.valueOf(device.getShowingName().charAt(0)));
            }
            // All per-device controls are hidden, so rows here serve only to open the energy
            // detail.
            deviceViewHolder.mPowerImageButton.setVisibility(View.GONE);
            deviceViewHolder.mLocateImageButton.setVisibility(View.GONE);
            deviceViewHolder.mProgressBar.setVisibility(View.GONE);
            deviceViewHolder.mWifiImageButton.setVisibility(View.GONE);
            deviceViewHolder.mAdoptButton.setVisibility(View.GONE);

            return view;
        }
    }
}
