/*
 * Lists groups through a GroupsPresenter that owns the list adapter and calls back into getView to
 * draw each row. Each row shows whether its group is lit and offers power and locate buttons;
 * their clicks become Action objects handed to the presenter. The lifecycle methods forward to the
 * presenter in a fixed order: resume then reload, queue a state save then pause, and destroy the
 * switcher then the presenter. The ConnectionPointSwitcher's callbacks either clear and reload the
 * list or send the user to the controller info screen.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.impl.GroupsPresenter;
import com.alvavia.unifi.presenter.interfaces.IGroupsPresenter;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.utility.SiteHelper;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.interfaces.IGroupsView;
import com.alvavia.unifi.view.utility.ConnectionPointSwitcher;
import com.alvavia.unifi.view.utility.DeviceViewHolder;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;

/**
 * The group list, a top screen: each group can be turned on or off and located, a tap opens its controller, and the
 * menu adds a group.
 */
public class GroupsActivity extends BaseActivity implements IGroupsView, IGenericAdapterView,
        ConnectionPointSwitcher.ISiteSelectorUser {
    private static final String TAG = "GroupsActivity";
    /**
     * Letter shown in a row's badge when the group has no showing name.
     */
    private static final String DEFAULT_ABBREVIATION = "U";

    /**
     * Created in onCreate by initData. initView calls setAdapter on it without a null check, so
     * initData must run first.
     */
    private IGroupsPresenter mIGroupsPresenter;
    private ConnectionPointSwitcher mConnectionPointSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIGroupsPresenter != null) {
            // The presenter is resumed before the reload, and the reload runs on every return to
            // this screen, including from the editor or controller screens.
            mIGroupsPresenter.onResume();
            mIGroupsPresenter.reloadDevices();
        }
        if (mConnectionPointSwitcher != null) {
            // The switcher is visible only while this activity is in the foreground; onPause hides
            // it again.
            mConnectionPointSwitcher.setVisibility(true);
        }
    }

    @Override
    protected void onPause() {
        if (mConnectionPointSwitcher != null) {
            mConnectionPointSwitcher.setVisibility(false);
        }
        if (mIGroupsPresenter != null) {
            // The SaveState action is queued before onPause, while the presenter is still active.
            IGroupsPresenter.Action action = new IGroupsPresenter.Action();
            action.actionType = IGroupsPresenter.Action.ActionType.SaveState;
            mIGroupsPresenter.setAction(action);
            mIGroupsPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mConnectionPointSwitcher != null) {
            mConnectionPointSwitcher.destroy();
        }
        if (mIGroupsPresenter != null) {
            mIGroupsPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open navigation drawer; only when no drawer is open does it leave
        // the screen.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.groups, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_groups_add:
                // no group name: the editor makes a new group
                goNextActivity(new Intent(), GroupEditorActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean getVisibility() {
        // Exposes BaseActivity's visibility through the IGroupsView interface.
        return super.getVisibility();
    }

    @Override
    public void clickItem(IGroupsPresenter.GroupInfo groupInfo) {
        if (groupInfo == null || groupInfo.mIGroup == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The controller screen receives only the group's name, under the "group_name" extra.
        bundle.putString("group_name", groupInfo.mIGroup.getName());
        intent.putExtras(bundle);
        goNextActivity(intent, GroupControllerActivity.class);
    }

    @Override
    public void logInSuccess() {
        if (mConnectionPointSwitcher != null) {
            // After a login, the loading indicator stops and the list of connection points is
            // reloaded.
            mConnectionPointSwitcher.cancelLoading();
            mConnectionPointSwitcher.refreshConnectionPoints();
        }
    }

    @Override
    public void logInFailed() {
        if (mConnectionPointSwitcher != null) {
            mConnectionPointSwitcher.cancelLoading();
        }
        // On a failed login, a dialog offers two ways out. Positive opens the controller info
        // screen; negative falls back to the LAN connection point.
        DialogFragmentBuilder.newInstance(getFragmentManager(),
                new DialogFragmentBuilder.LoginModificationParameter(DialogFragmentBuilder.DialogType.LoginModification),
                new DialogFragmentBuilder.IDialogBuilderUser() {
                    @Override
                    public void onPositiveClicked() {
                        goNextActivity(new Intent(), ControllerInfoActivity.class);
                    }

                    @Override
                    public void onNegativeClicked() {
                        // The connection point is switched to Lan before reloadDevices, so the
                        // reload runs against LAN.
                        ConnectionManager.setConnectionPoint(ConnectionPoint.Lan);
                        if (mIGroupsPresenter != null) {
                            mIGroupsPresenter.reloadDevices();
                        }
                        mConnectionPointSwitcher.setSite();
                    }
                });
    }

    @Override
    public void onClick(SiteHelper.SiteInfo siteInfo) {
        // A site with no connection point opens controller info instead of reloading. Any other
        // site clears the current rows first, then reloads for the newly chosen site.
        if (siteInfo.mConnectionPoint == ConnectionPoint.None) {
            goNextActivity(new Intent(), ControllerInfoActivity.class);
        } else if (mIGroupsPresenter != null) {
            mIGroupsPresenter.clearDevices();
            mIGroupsPresenter.reloadDevices();
        }
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object adapterObject) {
        // Rows are recycled: a new view gets a DeviceViewHolder stored as its tag, and a recycled
        // view hands its holder back.
        final IGroupsPresenter.GroupInfo groupInfo = (IGroupsPresenter.GroupInfo) adapterObject;
        DeviceViewHolder deviceViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_device, parent, false);
            deviceViewHolder = new DeviceViewHolder(convertView);
            convertView.setTag(deviceViewHolder);
        } else {
            deviceViewHolder = (DeviceViewHolder) convertView.getTag();
        }

        // connected and power are captured as finals, so the listeners below act on the state
        // shown when the row was drawn. For example, a row drawn powered on sends power = false
        // when its button is tapped.
        final boolean connected = groupInfo.mIGroup.getConnected();
        final boolean power = groupInfo.mIGroup.getPower();
        String showingName = groupInfo.mIGroup.getShowingName();
        // The icon is lit only when the group is both connected and powered; a powered but
        // disconnected group shows as off.
        deviceViewHolder.mIcon.setImageResource(connected && power ? R.drawable.listview_light_on : R.drawable.listview_light_off);
        deviceViewHolder.mName.setText(showingName);
        // The badge is the first character of the showing name, so "Kitchen" gives "K"; a null or
        // empty name gives "U".
        deviceViewHolder.mAbbreviation.setText((showingName == null || showingName.isEmpty()) ?
                DEFAULT_ABBREVIATION : String.valueOf(showingName.charAt(0)));

        // A disconnected group has no power or locate button.
        deviceViewHolder.mPowerImageButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        deviceViewHolder.mPowerImageButton.setImageResource(power ? R.drawable.btn_pwr_on : R.drawable.btn_pwr_off);
        // The listener is replaced on every bind, because a recycled view would otherwise keep a
        // listener holding another row's groupInfo.
        deviceViewHolder.mPowerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIGroupsPresenter != null) {
                    IGroupsPresenter.Action action = new IGroupsPresenter.Action();
                    action.actionType = IGroupsPresenter.Action.ActionType.Power;
                    action.groupInfo = groupInfo;
                    action.power = !power;
                    mIGroupsPresenter.setAction(action);
                }
            }
        });

        deviceViewHolder.mLocateImageButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        // The locate icon follows the group's LocateController. The locate Action carries no
        // target state, only the group.
        deviceViewHolder.mLocateImageButton.setImageResource(groupInfo.mLocateController.getIsLocating() ?
                R.drawable.btn_locate_on : R.drawable.btn_locate_off);
        deviceViewHolder.mLocateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIGroupsPresenter != null) {
                    IGroupsPresenter.Action action = new IGroupsPresenter.Action();
                    action.actionType = IGroupsPresenter.Action.ActionType.Locate;
                    action.groupInfo = groupInfo;
                    mIGroupsPresenter.setAction(action);
                }
            }
        });

        // The shared device row layout has progress, Wi-Fi and adopt controls that group rows do
        // not use, so they are hidden on every bind.
        deviceViewHolder.mProgressBar.setVisibility(View.GONE);
        deviceViewHolder.mWifiImageButton.setVisibility(View.GONE);
        deviceViewHolder.mAdoptButton.setVisibility(View.GONE);
        deviceViewHolder.mSeparatorRelativeLayout.setVisibility(groupInfo.mSeparator ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private void initData() {
        // The presenter gets this activity as its view, plus the application context.
        mIGroupsPresenter = new GroupsPresenter(this, getApplicationContext());
    }

    private void initView() {
        setTitle(R.string.groups_title);
        // Sets up the navigation drawer with the groups item as the current one.
        super.initDrawer(R.id.nav_groups);

        ListView listView = (ListView) findViewById(R.id.listView);
        // The presenter builds the adapter, which draws rows by calling this activity's getView.
        mIGroupsPresenter.setAdapter(this, listView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once; any new rows come from the presenter after refresh.
                swipeRefreshLayout.setRefreshing(false);
                if (mIGroupsPresenter != null) {
                    mIGroupsPresenter.refresh();
                }
            }
        });

        mConnectionPointSwitcher = (ConnectionPointSwitcher) findViewById(R.id.connectionPointSwitcher);
        // Registers this activity so that onClick receives the sites picked in the switcher.
        mConnectionPointSwitcher.setISiteSelectorUser(this);
    }
}
