/*
 * Lists device groups, each with a checkbox, for the group named by the "group_name" intent extra.
 * Checkbox changes go to the presenter as ChangeGroup actions. The menu item sends ImportGroup
 * with save true and closes the screen. Pausing while the presenter does not report the import as
 * done sends ImportGroup with save false. The presenter fills the list through setAdapter and
 * calls getView for each row.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.GroupSelectorPresenter;
import com.alvavia.unifi.presenter.interfaces.IGroupSelectorPresenter;
import com.alvavia.unifi.view.interfaces.IGroupSelectorView;

import java.util.Locale;

public class GroupSelectorActivity extends BaseActivity implements IGroupSelectorView {

    private IGroupSelectorPresenter mIGroupSelectorPresenter;
    private String mGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_selector);

        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIGroupSelectorPresenter != null) {
            mIGroupSelectorPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIGroupSelectorPresenter != null) {
            // Unless the presenter's data say the import already happened, leaving sends
            // ImportGroup with save false, the counterpart of the menu item's save true.
            if (!mIGroupSelectorPresenter.getData().mImported) {
                IGroupSelectorPresenter.Action dataAction = new IGroupSelectorPresenter.Action();
                dataAction.actionType = IGroupSelectorPresenter.Action.ActionType.ImportGroup;
                dataAction.save = false;
                mIGroupSelectorPresenter.setAction(dataAction);
            }
            mIGroupSelectorPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIGroupSelectorPresenter != null) {
            mIGroupSelectorPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action is sent and the screen finished only when a presenter exists. True is
        // returned either way, so the item is always treated as handled.
        if (id == R.id.menu_group_selector) {
            if (mIGroupSelectorPresenter != null) {
                IGroupSelectorPresenter.Action dataAction = new IGroupSelectorPresenter.Action();
                dataAction.actionType = IGroupSelectorPresenter.Action.ActionType.ImportGroup;
                dataAction.save = true;
                mIGroupSelectorPresenter.setAction(dataAction);

                finish();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object object) {
        final IGroupSelectorPresenter.GroupSelector groupSelector = (IGroupSelectorPresenter.GroupSelector) object;
        // Rows reuse the device-editor layout and are freshly inflated on every call, so any
        // passed convertView is ignored.
        convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_device_editor, parent,
                false);

        LinearLayout root = (LinearLayout) convertView.findViewById(R.id.backgroundLinearLayout);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iconImageView);
        icon.setImageResource(groupSelector.mSelected ? R.drawable.listview_light_on : R.drawable.listview_light_off);

        TextView name = (TextView) convertView.findViewById(R.id.nameTextView);
        name.setText(groupSelector.mDeviceGroup.getShowingName());
        // The abbreviation field shows the number of devices in the group
        TextView abbreviation = (TextView) convertView.findViewById(R.id.abbreviationTextView);
        abbreviation.setTextColor(ContextCompat.getColor(getApplicationContext(), groupSelector.mSelected
                ? R.color.colorDevicesConnectedText
                : R.color.colorDevicesDisconnectedText));
        abbreviation.setText(String.format(Locale.getDefault(), "%d", groupSelector.mDeviceGroup.getDevices().size()));

        CheckBox power = (CheckBox) convertView.findViewById(R.id.powerCheckBox);
        // The checkbox gets its own quick-selector background, unlike the device editor's rows.
        power.setBackground(ContextCompat.getDrawable(getApplication(), R.drawable.quick_selector_checkbox));
        power.setVisibility(View.VISIBLE);
        power.setChecked(groupSelector.mSelected);
        power.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the device editor, this listener neither changes mSelected nor redraws
                // the row. It only hands the selector to the presenter as ChangeGroup.
                if (groupSelector.mDeviceGroup != null) {
                    if (mIGroupSelectorPresenter != null) {
                        IGroupSelectorPresenter.Action dataAction = new IGroupSelectorPresenter.Action();
                        dataAction.actionType = IGroupSelectorPresenter.Action.ActionType.ChangeGroup;
                        dataAction.groupSelector = groupSelector;
                        mIGroupSelectorPresenter.setAction(dataAction);
                    }
                }
            }
        });

        ImageButton locate = (ImageButton) convertView.findViewById(R.id.locateImageButton);
        // Group rows have no locate or wifi controls, so both are hidden.
        locate.setVisibility(View.GONE);

        ImageView wifi = (ImageView) convertView.findViewById(R.id.wifiImageButton);
        wifi.setVisibility(View.GONE);

        return convertView;
    }

    private void initData() {
        Intent intent = getIntent();
        mGroupName = intent.getStringExtra("group_name");
        mIGroupSelectorPresenter = new GroupSelectorPresenter(this, getApplicationContext(), mGroupName);
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.group_selector_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is replaced with a cancel icon.
            actionBar.setHomeAsUpIndicator(R.drawable.btn_cancel);
        }

        ListView groupsListView = (ListView) findViewById(R.id.listView);
        // initData must already have created the presenter, since this call has no null check.
        mIGroupSelectorPresenter.setAdapter(groupsListView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh only stops the spinner; no reload is requested.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
