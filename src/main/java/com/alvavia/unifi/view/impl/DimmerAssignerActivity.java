/*
 * Screen for choosing which devices belong to one dimmer and for renaming that dimmer. initData
 * reads the "device_name" extra and builds the presenter, and initView wires the views to it. Each
 * user action becomes an Action passed to setAction. The presenter calls back updateStatus, which
 * builds a DimmerAssignerData from getData() and applies it on the UI thread. The activity also
 * builds the list rows through getView, because it is handed to setAdapter. The name field stays
 * read-only until the edit button focuses it, and mNameFocus keeps presenter updates from
 * overwriting text while the user types.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.DimmerAssignerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDimmerAssignerPresenter;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.view.interfaces.IDimmerAssignerView;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public class DimmerAssignerActivity extends BaseActivity implements IDimmerAssignerView, IGenericAdapterView {

    /**
     * Shown as a row's abbreviation when the device's showing name is null or empty.
     */
    private static final String DEFAULT_ABBREVIATION = "U";

    private IDimmerAssignerPresenter mIDimmerAssignerPresenter;
    private String mDeviceName;

    private ImageView mIcon;
    private EditText mName;
    private TextView mNumber;
    private TextView mSelectAllTextView;
    private ImageView mSelectAllImageView;
    private ImageButton mEdit;
    /**
     * True only while the name field is in edit mode; the focus listener sets and clears it, and
     * updateStatusInner reads it.
     */
    private boolean mNameFocus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dimmer_assigner);

        // initData must run first, because initView calls setAdapter on the presenter and the text
        // watcher reads mDeviceName.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIDimmerAssignerPresenter != null) {
            mIDimmerAssignerPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIDimmerAssignerPresenter != null) {

            // One Action object carries two requests: it is sent as UpdateName with the current
            // text, then its type is switched to UpdateDevices and it is sent again with the name
            // still set.
            final IDimmerAssignerPresenter.Action action = new IDimmerAssignerPresenter.Action();

            action.actionType = IDimmerAssignerPresenter.Action.ActionType.UpdateName;
            action.name = mName.getText().toString();
            mIDimmerAssignerPresenter.setAction(action);

            action.actionType = IDimmerAssignerPresenter.Action.ActionType.UpdateDevices;
            mIDimmerAssignerPresenter.setAction(action);

            // The presenter is paused only after it has received the latest name and device
            // selection.
            mIDimmerAssignerPresenter.onPause();

            // Clearing focus runs the focus listener, which hides the keyboard, makes the field
            // read-only again and sends another UpdateName.
            if (mName.hasFocus()) {
                mName.clearFocus();
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIDimmerAssignerPresenter != null) {
            mIDimmerAssignerPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void updateStatus() {

        if (mIDimmerAssignerPresenter == null) {
            return;
        }

        // The data is built on the calling thread, and the view changes are posted to the UI
        // thread because views may only be touched there.
        final IDimmerAssignerPresenter.DimmerAssignerData dimmerAssignerData = new IDimmerAssignerPresenter.DimmerAssignerData(mIDimmerAssignerPresenter.getData());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(dimmerAssignerData);
            }
        });
    }

    private void updateStatusInner(final IDimmerAssignerPresenter.DimmerAssignerData dimmerAssignerData) {

        if (mIcon != null) {
            // A count of 0 selects the "off" icon, and any other count selects "on". The same test
            // picks the number's text color below.
            mIcon.setImageResource((dimmerAssignerData.mNumber == 0) ? R.drawable.gridview_dimmer_off : R.drawable.gridview_dimmer_on);
        }

        // The name is overwritten only when the user is not editing and the text actually differs.
        // Setting identical text would still fire the TextWatcher and reset the cursor.
        if ((mName != null) && (!mNameFocus) && (dimmerAssignerData.mName != null) &&
                (mName.getText() != null) && (!dimmerAssignerData.mName.equals(mName.getText().toString()))) {
            mName.setText(dimmerAssignerData.mName);
        }

        if (mNumber != null) {
            mNumber.setText(String.valueOf(dimmerAssignerData.mNumber));
            mNumber.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    (dimmerAssignerData.mNumber == 0) ? R.color.colorPurpleGrey : R.color.colorTextAzure));
        }

        if (mSelectAllTextView != null) {
            mSelectAllTextView.setText((dimmerAssignerData.mAllSelected) ?
                    R.string.dimmer_assigner_deselect_all : R.string.dimmer_assigner_select_all);
        }

        if (mSelectAllImageView != null) {
            mSelectAllImageView.setImageResource((dimmerAssignerData.mAllSelected) ?
                    R.drawable.ic_deselect : R.drawable.btn_select);
        }

        if (mEdit != null) {
            // Sensor products hide the edit button. The focus listener shows it again whenever the
            // field loses focus.
            mEdit.setVisibility((dimmerAssignerData.mProduct == Device.Product.Sensor) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    /**
     * Called by the list adapter for each row. A fresh row is inflated every time and convertView
     * is not reused. The row's listeners capture this DeviceSelector and change it in place.
     */
    @Override
    public View getView(ViewGroup parent, View convertView, Object item) {
        final IDimmerAssignerPresenter.DeviceSelector deviceSelector = (IDimmerAssignerPresenter.DeviceSelector)item;

        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());

        View view = layoutInflater.inflate(R.layout.list_item_device_editor, parent, false);

        final LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.backgroundLinearLayout);
        final ImageView iconImageView = (ImageView)view.findViewById(R.id.iconImageView);
        iconImageView.setImageResource((deviceSelector.mSelected) ? R.drawable.listview_light_on : R.drawable.listview_light_off);

        final TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
        nameTextView.setText(deviceSelector.mDevice.getShowingName());
        final TextView abbreviationTextView = (TextView)view.findViewById(R.id.abbreviationTextView);
        abbreviationTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),
                (deviceSelector.mSelected) ? R.color.colorDevicesConnectedText : R.color.colorDevicesDisconnectedText));
        String showingName = deviceSelector.mDevice.getShowingName();

        // The abbreviation is the first character of the showing name, so "Kitchen" gives "K". A
        // null or empty name gives DEFAULT_ABBREVIATION.
        if ((showingName == null) || showingName.isEmpty()) {
            abbreviationTextView.setText(DEFAULT_ABBREVIATION);
        } else {
            final char shortName = showingName.charAt(0);
            abbreviationTextView.setText(String.valueOf(shortName));
        }

        final CheckBox powerCheckBox = (CheckBox)view.findViewById(R.id.powerCheckBox);

        powerCheckBox.setVisibility(View.VISIBLE);
        // The initial state is set before the listener is attached, so building a row never sends
        // SelectDevice.
        powerCheckBox.setChecked(deviceSelector.mSelected);
        powerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Toggles on disconnected devices are ignored. For those rows the checkbox is also
                // disabled at setEnabled below.
                if ((deviceSelector.mDevice == null) || (!deviceSelector.mDevice.getConnected())) {
                    return;
                }

                // The row's icon and abbreviation color are redrawn directly from the new state
                // without rebuilding the list, and only then is the presenter told.
                deviceSelector.mSelected = isChecked;
                iconImageView.setImageResource((deviceSelector.mSelected) ? R.drawable.listview_light_on : R.drawable.listview_light_off);
                abbreviationTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),
                        (deviceSelector.mSelected) ? R.color.colorDevicesConnectedText : R.color.colorDevicesDisconnectedText));

                if (mIDimmerAssignerPresenter != null) {

                    final IDimmerAssignerPresenter.Action action = new IDimmerAssignerPresenter.Action();

                    action.actionType = IDimmerAssignerPresenter.Action.ActionType.SelectDevice;
                    action.deviceSelector = deviceSelector;
                    mIDimmerAssignerPresenter.setAction(action);
                }
            }
        });

        powerCheckBox.setEnabled((deviceSelector.mDevice != null) && (deviceSelector.mDevice.getConnected()));

        final ImageButton locateImageButton = (ImageButton)view.findViewById(R.id.locateImageButton);

        // The locate icon reflects the locating state at the moment the row is built. A click only
        // sends a Locate action for this device.
        locateImageButton.setImageResource((deviceSelector.mLocateController.getIsLocating()) ? R.drawable.btn_locate_on : R.drawable.btn_locate_off);

        locateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceSelector.mDevice != null) {
                    if (mIDimmerAssignerPresenter != null) {

                        final IDimmerAssignerPresenter.Action action = new IDimmerAssignerPresenter.Action();

                        action.actionType = IDimmerAssignerPresenter.Action.ActionType.Locate;
                        action.deviceSelector = deviceSelector;

                        mIDimmerAssignerPresenter.setAction(action);
                    }
                }
            }
        });

        final ImageView wifiImageView = (ImageView)view.findViewById(R.id.wifiImageButton);
        wifiImageView.setVisibility(View.GONE);

        // Disconnected rows get the disconnected background and lose the locate button.
        if (!deviceSelector.mDevice.getConnected()) {
            linearLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisconnectedBackground));
            locateImageButton.setVisibility(View.GONE);
        }

        return view;
    }

    private void initData() {
        // DimmerControllerActivity puts this extra in its intent; getStringExtra returns null if
        // the extra is absent.
        mDeviceName = getIntent().getStringExtra("device_name");
        mIDimmerAssignerPresenter = new DimmerAssignerPresenter(this, getApplicationContext(), mDeviceName);
    }

    private void initView() {
        super.initView(true);

        setTitle(R.string.dimmer_assigner_title);

        mIcon = (ImageView)findViewById(R.id.iconImageView);
        mName = (EditText)findViewById(R.id.nameTextView);
        // With no key listener, the EditText ignores typing until the focus listener installs one.
        mName.setKeyListener(null);
        mName.setEllipsize(TextUtils.TruncateAt.END);
        // Swallow touches until the name field is put into edit mode
        mName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once the field has focus, touches pass through normally so the user can place
                // the cursor.
                return !mName.hasFocus();
            }
        });
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving edit mode restores the gray color, the edit button and the ellipsized
                // read-only state, hides the keyboard and sends the final name.
                if (!hasFocus) {
                    final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                    // If no input method service is available, the whole exit step is skipped and
                    // mNameFocus stays true.
                    if (inputMethodManager == null) {
                        return;
                    }

                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextGray));
                    mEdit.setVisibility(View.VISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    mNameFocus = false;
                    mName.setKeyListener(null);
                    mName.setEllipsize(TextUtils.TruncateAt.END);

                    if (mName.getText() != null) {

                        final IDimmerAssignerPresenter.Action action = new IDimmerAssignerPresenter.Action();

                        action.actionType = IDimmerAssignerPresenter.Action.ActionType.UpdateName;
                        action.name = mName.getText().toString();
                        mIDimmerAssignerPresenter.setAction(action);
                    }

                } else {
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextAzure));
                    mNameFocus = true;
                    // A key listener with no capitalization and no auto-text makes the field
                    // editable. Ellipsizing is dropped so the full name is visible while editing.
                    mName.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                    mName.setEllipsize(null);
                }
            }
        });

        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint appears only while the text is empty. It is the intent's device name,
                // or the presenter's current name when the intent had none.
                if (!TextUtils.isEmpty(mName.getText().toString())) {
                    mName.setHint("");
                } else {

                    if (mIDimmerAssignerPresenter != null) {
                        if (mDeviceName != null) {
                            mName.setHint(mDeviceName);
                        } else {
                            mName.setHint(mIDimmerAssignerPresenter.getData().mName);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mNumber = (TextView)findViewById(R.id.numberTextView);

        final ListView listView = (ListView)findViewById(R.id.listView);
        // The presenter builds the list's adapter with this activity as the row builder, so rows
        // come from getView.
        mIDimmerAssignerPresenter.setAdapter(this, listView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only stops the spinner at once and requests nothing.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        mEdit = (ImageButton)findViewById(R.id.editImageButton);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mName != null) {

                    final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                    if (inputMethodManager == null) {
                        return;
                    }

                    // The cursor goes to the end, then focus is requested, which enters edit mode
                    // through the focus listener, and then the keyboard is shown.
                    mName.setSelection(mName.getText().length());
                    mName.requestFocus();
                    inputMethodManager.showSoftInput(mName, InputMethodManager.SHOW_IMPLICIT);
                    mEdit.setVisibility(View.GONE);
                }
            }
        });

        ((LinearLayout)findViewById(R.id.oneTabQuickSelectLinearLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent intent = new Intent();
                goNextActivity(intent, GroupSelectorActivity.class);
            }
        });

        ((LinearLayout)findViewById(R.id.oneTabSelectAllLinearLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIDimmerAssignerPresenter != null) {

                    final IDimmerAssignerPresenter.Action action = new IDimmerAssignerPresenter.Action();

                    // No selection state goes with this action. The label and icon follow
                    // mAllSelected in updateStatusInner.
                    action.actionType = IDimmerAssignerPresenter.Action.ActionType.SelectAll;
                    mIDimmerAssignerPresenter.setAction(action);
                }
            }
        });

        // These are assigned last; updateStatusInner skips them while they are still null.
        mSelectAllTextView = (TextView)findViewById(R.id.oneTabSelectAllTextView);
        mSelectAllImageView = (ImageView)findViewById(R.id.oneTabSelectAllImageView);
    }
}
