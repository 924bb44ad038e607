/*
 * Shows the quick setup of one dimmer, named by the intent extra "device_name": an editable name,
 * a count, a select-all label and a list of groups with check boxes. The DimmerQuickSetupPresenter
 * built in initData fills the list through getView and pushes changes by calling updateStatus,
 * which hands a data object to the UI thread. Check boxes and the select-all label send actions at
 * once. The typed name reaches the presenter only in onPause, followed by an UpdateGroups action
 * and then the presenter's own onPause.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.DimmerQuickSetupPresenter;
import com.alvavia.unifi.presenter.interfaces.IDimmerQuickSetupPresenter;
import com.alvavia.unifi.view.interfaces.IDimmerQuickSetupView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.Locale;

/**
 * Quick setup of a dimmer: its name and the groups whose lights it dims.
 */
public class DimmerQuickSetupActivity extends BaseActivity implements IDimmerQuickSetupView, IGenericAdapterView {
    private static final String TAG = "DimmerQuickSetupActivity";

    /**
     * initView calls setAdapter on this without a null check, so initData must run first.
     */
    private IDimmerQuickSetupPresenter mIDimmerQuickSetupPresenter;
    /**
     * getStringExtra gives null when the extra is absent, and the presenter then receives null as
     * the name.
     */
    private String mDeviceName;

    private EditText mName;
    private TextView mNumber;
    private TextView mSelectAllTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dimmer_quick_setup);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIDimmerQuickSetupPresenter != null) {
            mIDimmerQuickSetupPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIDimmerQuickSetupPresenter != null) {
            // One Action object is sent twice, first as UpdateName and then as UpdateGroups with
            // the name still set; anything that reads it later sees only the second type.
            IDimmerQuickSetupPresenter.Action action = new IDimmerQuickSetupPresenter.Action();
            action.actionType = IDimmerQuickSetupPresenter.Action.ActionType.UpdateName;
            action.name = mName.getText().toString();
            mIDimmerQuickSetupPresenter.setAction(action);

            action.actionType = IDimmerQuickSetupPresenter.Action.ActionType.UpdateGroups;
            mIDimmerQuickSetupPresenter.setAction(action);

            mIDimmerQuickSetupPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIDimmerQuickSetupPresenter != null) {
            mIDimmerQuickSetupPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void updateStatus() {
        if (mIDimmerQuickSetupPresenter == null) {
            return;
        }
        // A new DimmerQuickSetupData is built from the presenter's data here, on the calling
        // thread, and only that object goes to the UI thread.
        final IDimmerQuickSetupPresenter.DimmerQuickSetupData dimmerQuickSetupData =
                new IDimmerQuickSetupPresenter.DimmerQuickSetupData(mIDimmerQuickSetupPresenter.getData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(dimmerQuickSetupData);
            }
        });
    }

    private void updateStatusInner(IDimmerQuickSetupPresenter.DimmerQuickSetupData dimmerQuickSetupData) {
        // The name is not overwritten while the field has focus, so an update does not replace
        // what the user is typing; a null name leaves the field as it is.
        if (mName != null && !mName.hasFocus() && dimmerQuickSetupData.mName != null) {
            mName.setText(dimmerQuickSetupData.mName);
        }
        if (mNumber != null) {
            mNumber.setText(getString(R.string.quick_setup_checker_light_count, dimmerQuickSetupData.mNumber));
        }
        if (mSelectAllTextView != null) {
            // The label offers the opposite of the current state: Deselect all when mAllSelected
            // is true, otherwise Select all. A tap sends the same SelectAll action either way.
            mSelectAllTextView.setText(dimmerQuickSetupData.mAllSelected ?
                    R.string.dimmer_assigner_deselect_all : R.string.dimmer_assigner_select_all);
        }
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object object) {
        final IDimmerQuickSetupPresenter.GroupSelector groupSelector = (IDimmerQuickSetupPresenter.GroupSelector) object;
        // A new row is inflated on every call and convertView is ignored, so each listener stays
        // tied to its own GroupSelector.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_device_editor, parent, false);

        final ImageView icon = (ImageView) view.findViewById(R.id.iconImageView);
        icon.setImageResource(groupSelector.mSelected ? R.drawable.listview_light_on : R.drawable.listview_light_off);
        ((TextView) view.findViewById(R.id.nameTextView)).setText(groupSelector.mDeviceGroup.getShowingName());
        // The abbreviation field shows the number of lights in the group
        ((TextView) view.findViewById(R.id.abbreviationTextView)).setText(
                String.format(Locale.getDefault(), "%d", groupSelector.mDeviceGroup.getDevices().size()));

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.powerCheckBox);
        // The box is checked before the listener is set, so building a row sends no SelectGroup
        // action.
        checkBox.setChecked(groupSelector.mSelected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The selector is changed in place and the icon swapped at once; SelectGroup then
                // carries that same selector object to the presenter.
                groupSelector.mSelected = isChecked;
                icon.setImageResource(isChecked ? R.drawable.listview_light_on : R.drawable.listview_light_off);
                if (mIDimmerQuickSetupPresenter != null) {
                    IDimmerQuickSetupPresenter.Action action = new IDimmerQuickSetupPresenter.Action();
                    action.actionType = IDimmerQuickSetupPresenter.Action.ActionType.SelectGroup;
                    action.groupSelector = groupSelector;
                    mIDimmerQuickSetupPresenter.setAction(action);
                }
            }
        });
        // The shared device-editor row layout has locate and Wi-Fi buttons, and this screen hides
        // both.
        view.findViewById(R.id.locateImageButton).setVisibility(View.GONE);
        view.findViewById(R.id.wifiImageButton).setVisibility(View.GONE);
        return view;
    }

    private void initData() {
        mDeviceName = getIntent().getStringExtra("device_name");
        mIDimmerQuickSetupPresenter = new DimmerQuickSetupPresenter(this, getApplicationContext(), mDeviceName);
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.dimmer_quick_setup_title);

        mName = (EditText) findViewById(R.id.nameTextView);
        mNumber = (TextView) findViewById(R.id.numberTextView);
        mSelectAllTextView = (TextView) findViewById(R.id.selectAllTextView);
        mSelectAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIDimmerQuickSetupPresenter != null) {
                    IDimmerQuickSetupPresenter.Action action = new IDimmerQuickSetupPresenter.Action();
                    action.actionType = IDimmerQuickSetupPresenter.Action.ActionType.SelectAll;
                    mIDimmerQuickSetupPresenter.setAction(action);
                }
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        // From here on the presenter's adapter builds its rows through getView above.
        mIDimmerQuickSetupPresenter.setAdapter(this, listView);
    }
}
