/*
 * Builds the wizard page where the user picks the lights the sensor dims. The presenter draws the
 * device list through this fragment's getView as its IGenericAdapterView, once onCreateView has
 * called setAdapter and refresh. Every row checkbox, locate button and the select-all text become
 * an Action passed to presenter.setAction, and updateStatus shows the resulting count and
 * select-all label. Next hands control back to the activity's onAssigned, and quick select opens
 * GroupSelectorActivity.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.Action;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.DeviceSelector;
import com.alvavia.unifi.presenter.interfaces.ISensorDaylightPolicyPresenter.SensorDaylightPolicyData;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

/** The page of the daylight-policy wizard that chooses the lights the sensor dims. **/
public class SensorDaylightPolicyAssignmentFragment extends SensorDaylightPolicyFragment implements IGenericAdapterView {
    /**
     * Null until onCreateView runs; updateStatus uses it to tell whether the views exist yet.
     */
    private TextView mNumber;
    private TextView mSelectAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_daylight_policy_assignment, container, false);
        mNumber = (TextView) view.findViewById(R.id.numberTextView);
        mSelectAll = (TextView) view.findViewById(R.id.selectAllTextView);
        mSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is SelectAll whichever label shows; updateStatus switches the label
                // between select and deselect from mAllSelected.
                setAction(Action.ActionType.SelectAll, null);
            }
        });
        view.findViewById(R.id.quickSelectTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSensorDaylightPolicyActivity != null) {
                    // Opens GroupSelectorActivity with an empty intent; no result is handled on
                    // this page.
                    mSensorDaylightPolicyActivity.goNextActivity(new Intent(), GroupSelectorActivity.class);
                }
            }
        });
        view.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSensorDaylightPolicyActivity != null) {
                    // The activity decides here whether a processor run links the lights or
                    // calibration follows.
                    mSensorDaylightPolicyActivity.onAssigned();
                }
            }
        });
        if (mISensorDaylightPolicyPresenter != null) {
            // The rows of listView are built by getView below.
            mISensorDaylightPolicyPresenter.setAdapter(this, (ListView) view.findViewById(R.id.listView));
            mISensorDaylightPolicyPresenter.refresh();
        }
        return view;
    }

    @Override
    public void updateStatus(SensorDaylightPolicyData data) {
        // updateStatus can arrive before onCreateView has bound the views; then there is nothing
        // to show yet.
        if (mNumber == null) {
            return;
        }
        // String.valueOf turns the count into text; TextView.setText with a bare int would take it
        // as a string resource id instead.
        mNumber.setText(String.valueOf(data.mNumber));
        mSelectAll.setText(data.mAllSelected ? R.string.dimmer_assigner_deselect_all : R.string.dimmer_assigner_select_all);
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object adapterObject) {
        // The presenter's adapter objects must be DeviceSelector; any other type throws
        // ClassCastException here.
        final DeviceSelector deviceSelector = (DeviceSelector) adapterObject;
        // Each call inflates a new row; convertView is not reused.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device_editor, parent, false);
        ((TextView) view.findViewById(R.id.nameTextView)).setText(deviceSelector.mDevice.getShowingName());
        view.findViewById(R.id.wifiImageButton).setVisibility(View.GONE);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.powerCheckBox);
        checkBox.setChecked(deviceSelector.mSelected);
        // A light that is not connected shows its selection but cannot be toggled, and its locate
        // button is hidden below.
        checkBox.setEnabled(deviceSelector.mDevice.getConnected());
        // The listener is attached after setChecked, so setting the starting state does not send a
        // SelectDevice action.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The selector is changed in place before the action, so the presenter reads the
                // new state on the same object it passed to the adapter.
                deviceSelector.mSelected = isChecked;
                setAction(Action.ActionType.SelectDevice, deviceSelector);
            }
        });

        ImageButton locate = (ImageButton) view.findViewById(R.id.locateImageButton);
        // The icon reflects the locate state when the row is built and changes only when the row
        // is built again.
        locate.setImageResource(deviceSelector.mLocateController.getIsLocating() ? R.drawable.btn_locate_on : R.drawable.btn_locate_off);
        locate.setVisibility(deviceSelector.mDevice.getConnected() ? View.VISIBLE : View.GONE);
        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAction(Action.ActionType.Locate, deviceSelector);
            }
        });
        return view;
    }

    /**
     * With no presenter the user's action is dropped.
     */
    private void setAction(Action.ActionType actionType, DeviceSelector deviceSelector) {
        if (mISensorDaylightPolicyPresenter != null) {
            Action action = new Action();
            action.mActionType = actionType;
            action.deviceSelector = deviceSelector;
            mISensorDaylightPolicyPresenter.setAction(action);
        }
    }
}
