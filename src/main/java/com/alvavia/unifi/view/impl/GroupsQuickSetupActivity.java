/*
 * Shows the groups of one light, named by the intent extra "device_name", in a list built by
 * GroupsQuickSetupPresenter. Besides the groups, the list holds an add row of type None. getView
 * draws every row, and ticking a group's box updates its item and sends SetGroup. A tap on any row
 * goes to clickItem, which opens a name dialog; a confirmed, non-empty name goes back as SetName
 * with the tapped item. The lifecycle calls pass straight to the presenter.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.GroupsQuickSetupPresenter;
import com.alvavia.unifi.presenter.interfaces.IGroupsQuickSetupPresenter;
import com.alvavia.unifi.view.interfaces.IGroupsQuickSetupView;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;

import java.util.Locale;

/**
 * Quick setup of a light: the groups it belongs to. A tap on a group renames it, the last row creates a new group.
 */
public class GroupsQuickSetupActivity extends BaseActivity implements IGroupsQuickSetupView {
    private static final String TAG = "GroupsQuickSetupActivity";

    /**
     * initView calls setAdapter on this without a null check, so initData must run first.
     */
    private IGroupsQuickSetupPresenter mIGroupsQuickSetupPresenter;
    private String mDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_quick_setup);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIGroupsQuickSetupPresenter != null) {
            mIGroupsQuickSetupPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIGroupsQuickSetupPresenter != null) {
            mIGroupsQuickSetupPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIGroupsQuickSetupPresenter != null) {
            mIGroupsQuickSetupPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object object) {
        final IGroupsQuickSetupPresenter.GroupsQuickSetup groupsQuickSetup = (IGroupsQuickSetupPresenter.GroupsQuickSetup) object;
        // A new row is inflated on every call and convertView is ignored, so each listener belongs
        // only to its own item.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_device_editor, parent, false);

        final ImageView icon = (ImageView) view.findViewById(R.id.iconImageView);
        TextView name = (TextView) view.findViewById(R.id.nameTextView);
        TextView abbreviation = (TextView) view.findViewById(R.id.abbreviationTextView);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.powerCheckBox);
        // The shared device-editor layout's locate and Wi-Fi buttons are hidden on every row, the
        // add row included.
        view.findViewById(R.id.locateImageButton).setVisibility(View.GONE);
        view.findViewById(R.id.wifiImageButton).setVisibility(View.GONE);

        // A None item is the add row: a plus icon and fixed text, with no count or box. It returns
        // early, so no check listener is set and mDeviceGroup is never read.
        if (groupsQuickSetup.mGroupsQuickSetupType == IGroupsQuickSetupPresenter.GroupsQuickSetup.GroupsQuickSetupType.None) {
            icon.setImageResource(R.drawable.ic_add);
            name.setText(R.string.groups_quick_setup_new_group);
            abbreviation.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            return view;
        }

        icon.setImageResource(groupsQuickSetup.mSelected ? R.drawable.listview_light_on : R.drawable.listview_light_off);
        name.setText(groupsQuickSetup.mDeviceGroup.getShowingName());
        // The abbreviation field shows the number of lights in the group
        abbreviation.setText(String.format(Locale.getDefault(), "%d", groupsQuickSetup.mSize));
        // The box is checked before the listener is attached, so drawing a row sends no SetGroup
        // action.
        checkBox.setChecked(groupsQuickSetup.mSelected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The presenter applies the selection to the groups when the screen pauses.
                groupsQuickSetup.mSelected = isChecked;
                icon.setImageResource(isChecked ? R.drawable.listview_light_on : R.drawable.listview_light_off);
                if (mIGroupsQuickSetupPresenter != null) {
                    IGroupsQuickSetupPresenter.Action action = new IGroupsQuickSetupPresenter.Action();
                    action.mActionType = IGroupsQuickSetupPresenter.Action.ActionType.SetGroup;
                    action.mGroupsQuickSetup = groupsQuickSetup;
                    mIGroupsQuickSetupPresenter.setAction(action);
                }
            }
        });
        return view;
    }

    @Override
    public void clickItem(final IGroupsQuickSetupPresenter.GroupsQuickSetup item) {
        if (item == null) {
            return;
        }
        // An item with no group opens the dialog with an empty name; any other item starts from
        // its group's shown name.
        String name = (item.mDeviceGroup != null) ? item.mDeviceGroup.getShowingName() : "";
        // Of the dialog's callbacks only the one that receives a name acts; the plain confirm and
        // the cancel do nothing.
        DialogFragmentBuilder.newInstance(getFragmentManager(),
                new DialogFragmentBuilder.NameChangeParameter(DialogFragmentBuilder.DialogType.NameChange, name),
                new DialogFragmentBuilder.INameChangeDialogBuilderUser() {
                    @Override
                    public void onPositiveClicked(String name) {
                        // A null or empty name is dropped, so confirming a cleared field sends no
                        // SetName action.
                        if (mIGroupsQuickSetupPresenter == null || name == null || name.isEmpty()) {
                            return;
                        }
                        IGroupsQuickSetupPresenter.Action action = new IGroupsQuickSetupPresenter.Action();
                        action.mActionType = IGroupsQuickSetupPresenter.Action.ActionType.SetName;
                        // The action carries the tapped item itself, which for the add row is the
                        // None item; SetName's effect in either case is left to the presenter.
                        action.mGroupsQuickSetup = item;
                        action.mName = name;
                        mIGroupsQuickSetupPresenter.setAction(action);
                    }

                    @Override
                    public void onPositiveClicked() {
                    }

                    @Override
                    public void onNegativeClicked() {
                    }
                });
    }

    private void initData() {
        mDeviceName = getIntent().getStringExtra("device_name");
        // getStringExtra gives null when the extra is absent, and the presenter then receives null
        // as the name.
        mIGroupsQuickSetupPresenter = new GroupsQuickSetupPresenter(this, getApplicationContext(), mDeviceName);
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.groups_quick_setup_title);

        ListView listView = (ListView) findViewById(R.id.listView);
        mIGroupsQuickSetupPresenter.setAdapter(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter by position, so the add row reaches clickItem
                // like any group; clickItem ignores a null item.
                clickItem((IGroupsQuickSetupPresenter.GroupsQuickSetup) parent.getItemAtPosition(position));
            }
        });
    }
}
