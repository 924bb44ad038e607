/*
 * Edits one device group: reads a group name from the launching intent, builds a presenter with
 * it, and forwards each user gesture to that presenter as an Action (Save, UpdateName, CreateName,
 * SelectDevice, SelectAll, Locate). The presenter drives the device list through setAdapter and
 * calls back into getView for each row and into updateStatus when its data change. The name field
 * stays read-only until the edit button focuses it, and losing focus sends the typed name. The
 * connection point (Controller or Lan) decides which tab of buttons appears and whether the name
 * is saved on back press or on pause.
 */
package com.alvavia.unifi.view.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.impl.GroupEditorPresenter;
import com.alvavia.unifi.presenter.interfaces.IGroupEditorPresenter;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.view.interfaces.IGroupEditorView;
import com.alvavia.unifi.view.interfaces.IQRCodeScannerView;

import java.util.ArrayList;
import java.util.Collections;

public class GroupEditorActivity extends BaseActivity implements IGroupEditorView {

    /**
     * Letter shown in a row's badge when the device's showing name is null or empty.
     */
    private static final String DEFAULT_ABBREVIATION = "U";

    /**
     * Created in initData. initView calls setAdapter on it without a null check, so initData must
     * run first.
     */
    private IGroupEditorPresenter mIGroupEditorPresenter;
    private ImageButton mEdit;
    private EditText mName;
    private ImageView mIcon;
    private TextView mNumber;
    /**
     * Value of the "group_name" extra. When it is null, losing focus sends CreateName instead of
     * UpdateName, and the empty-field hint comes from the presenter's data instead.
     */
    private String mGroupName;
    /**
     * True while the name field holds focus. updateStatusInner then leaves the text alone so
     * incoming data cannot overwrite what the user is typing.
     */
    private boolean mNameFocus = false;

    /**
     * Bound in initView to the widgets of whichever tab is shown. It stays null if the connection
     * point is neither Controller nor Lan, which updateStatusInner checks for.
     */
    private TextView mSelectAllTextView;

    private ImageView mSelectAllImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_editor);
        // Order matters: initView relies on the presenter that initData creates.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIGroupEditorPresenter != null) {
            mIGroupEditorPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIGroupEditorPresenter != null) {
            // On Lan the current name is saved each time the screen leaves the foreground. Under
            // Controller the same save happens only in onBackPressed.
            if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
                IGroupEditorPresenter.Action dataAction = new IGroupEditorPresenter.Action();
                dataAction.actionType = IGroupEditorPresenter.Action.ActionType.Save;
                dataAction.name = mName.getText().toString();
                mIGroupEditorPresenter.setAction(dataAction);
            }
            // Clearing focus runs the focus listener before the presenter pauses, so it sends
            // UpdateName or CreateName and hides the keyboard.
            if (mName.hasFocus()) {
                mName.clearFocus();
            }
            mIGroupEditorPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIGroupEditorPresenter != null) {
            mIGroupEditorPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mIGroupEditorPresenter != null) {
            // Under Controller the name is saved when the user leaves with back. The action is
            // sent before super.onBackPressed finishes the activity.
            if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
                IGroupEditorPresenter.Action dataAction = new IGroupEditorPresenter.Action();
                dataAction.actionType = IGroupEditorPresenter.Action.ActionType.Save;
                dataAction.name = mName.getText().toString();
                mIGroupEditorPresenter.setAction(dataAction);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void updateStatus() {
        if (mIGroupEditorPresenter == null) {
            return;
        }
        // Builds a new GroupEditorData from the presenter's data on the calling thread, so the
        // runnable works from that object and does not query the presenter again.
        final IGroupEditorPresenter.GroupEditorData data = new IGroupEditorPresenter.GroupEditorData(
                mIGroupEditorPresenter.getGroupEditorData());
        // Views are changed only inside runOnUiThread, which runs the work at once on the UI
        // thread and otherwise posts it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(data);
            }
        });
    }

    private void updateStatusInner(IGroupEditorPresenter.GroupEditorData data) {
        if (mIcon != null) {
            // A count of zero marks the group as off. For example, mNumber 0 gives the off
            // background and a purple-grey count, while mNumber 3 gives the on icon and an azure
            // "3".
            mIcon.setImageResource(data.mNumber == 0 ? R.drawable.listview_group_bg_off : R.drawable.listview_group_on_5);
        }
        // Text is replaced only when the field is not being edited and the value differs. Equal
        // text is left alone, so the cursor is not reset and the text watcher is not triggered
        // again.
        if (mName != null && !mNameFocus && data.mName != null && mName.getText() != null) {
            if (!data.mName.equals(mName.getText().toString())) {
                mName.setText(data.mName);
            }
        }
        if (mNumber != null) {
            mNumber.setText(String.valueOf(data.mNumber));
            mNumber.setTextColor(ContextCompat.getColor(getApplicationContext(), data.mNumber == 0
                    ? R.color.colorPurpleGrey
                    : R.color.colorTextAzure));
        }
        if (mSelectAllTextView != null) {
            // When every device is selected, the label and icon switch to their deselect-all
            // forms.
            mSelectAllTextView.setText(data.mAllSelected
                    ? R.string.dimmer_assigner_deselect_all
                    : R.string.dimmer_assigner_select_all);
        }
        if (mSelectAllImageView != null) {
            mSelectAllImageView.setImageResource(data.mAllSelected ? R.drawable.ic_deselect : R.drawable.btn_select);
        }
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object object) {
        // The presenter passes a DeviceSelector as object; any other type makes this cast throw.
        final IGroupEditorPresenter.DeviceSelector deviceSelector = (IGroupEditorPresenter.DeviceSelector) object;
        // Every call inflates a fresh row and ignores the passed convertView, so listeners are
        // only ever attached to new views.
        convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_device_editor, parent,
                false);

        LinearLayout root = (LinearLayout) convertView.findViewById(R.id.backgroundLinearLayout);
        final ImageView icon = (ImageView) convertView.findViewById(R.id.iconImageView);
        // The initial icon uses the LED background drawables, while the checkbox listener below
        // switches to the light on/off drawables.
        icon.setImageResource(deviceSelector.mSelected ? R.drawable.listview_led_bg_on : R.drawable.listview_led_bg_off);

        TextView name = (TextView) convertView.findViewById(R.id.nameTextView);
        name.setText(deviceSelector.mDevice.getShowingName());
        final TextView abbreviation = (TextView) convertView.findViewById(R.id.abbreviationTextView);
        abbreviation.setTextColor(ContextCompat.getColor(getApplicationContext(), deviceSelector.mSelected
                ? R.color.colorDevicesConnectedText
                : R.color.colorDevicesDisconnectedText));
        // The badge shows the first character of the showing name. For example, "Kitchen" gives
        // "K", and a null or empty name gives "U".
        if (deviceSelector.mDevice.getShowingName() == null || deviceSelector.mDevice.getShowingName().isEmpty()) {
            abbreviation.setText(DEFAULT_ABBREVIATION);
        } else {
            abbreviation.setText(String.valueOf(deviceSelector.mDevice.getShowingName().charAt(0)));
        }

        CheckBox power = (CheckBox) convertView.findViewById(R.id.powerCheckBox);
        power.setVisibility(View.VISIBLE);
        // The initial state is set before the listener is attached, so drawing the row does not
        // send SelectDevice.
        power.setChecked(deviceSelector.mSelected);
        power.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The shared selector object is changed in place, the row's icon and badge colour
                // are refreshed at once, and that same object is then handed to the presenter.
                deviceSelector.mSelected = isChecked;
                icon.setImageResource(deviceSelector.mSelected ? R.drawable.listview_light_on : R.drawable.listview_light_off);
                abbreviation.setTextColor(ContextCompat.getColor(getApplicationContext(), deviceSelector.mSelected
                        ? R.color.colorDevicesConnectedText
                        : R.color.colorDevicesDisconnectedText));
                if (mIGroupEditorPresenter != null) {
                    IGroupEditorPresenter.Action dataAction = new IGroupEditorPresenter.Action();
                    dataAction.actionType = IGroupEditorPresenter.Action.ActionType.SelectDevice;
                    dataAction.deviceSelector = deviceSelector;
                    mIGroupEditorPresenter.setAction(dataAction);
                }
            }
        });

        ImageButton locate = (ImageButton) convertView.findViewById(R.id.locateImageButton);
        // The locate icon reflects the locating state at inflate time and only changes when the
        // row is rebuilt.
        locate.setImageResource(deviceSelector.mLocateController.getIsLocating() ? R.drawable.btn_locate_on
                : R.drawable.btn_locate_off);
        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Locate action is sent only when the selector has a device and a presenter
                // exists.
                if (deviceSelector.mDevice != null) {
                    if (mIGroupEditorPresenter != null) {
                        IGroupEditorPresenter.Action dataAction = new IGroupEditorPresenter.Action();
                        dataAction.actionType = IGroupEditorPresenter.Action.ActionType.Locate;
                        dataAction.deviceSelector = deviceSelector;
                        mIGroupEditorPresenter.setAction(dataAction);
                    }
                }
            }
        });

        ImageView wifi = (ImageView) convertView.findViewById(R.id.wifiImageButton);
        wifi.setVisibility(View.GONE);
        // Disconnected devices get a grey background and lose the locate button, but their
        // selection checkbox stays usable.
        if (!deviceSelector.mDevice.getConnected()) {
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisconnectedBackground));
            locate.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void initData() {
        Intent intent = getIntent();
        // This is null when the activity is started without the extra, which puts the screen into
        // create mode.
        mGroupName = intent.getStringExtra("group_name");
        mIGroupEditorPresenter = new GroupEditorPresenter(this, getApplicationContext(), mGroupName);
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.groups_title);

        mIcon = (ImageView) findViewById(R.id.iconImageView);

        mName = (EditText) findViewById(R.id.nameTextView);
        // A null key listener makes the field read-only. The focus listener installs a
        // TextKeyListener while editing and removes it again afterwards.
        mName.setKeyListener(null);
        mName.setEllipsize(TextUtils.TruncateAt.END);
        // Touches are consumed until editing has been started via the edit button
        mName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes touches while the field is unfocused, so tapping it
                // cannot start editing. Once the edit button has given it focus, touches pass
                // through normally.
                return !mName.hasFocus();
            }
        });

        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the field returns to grey, ellipsized and read-only, the edit
                // button reappears, the keyboard is hidden, and the name is sent. The send uses
                // the presenter without a null check.
                if (!hasFocus) {
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextGray));
                    mEdit.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    }
                    mNameFocus = false;
                    mName.setKeyListener(null);
                    mName.setEllipsize(TextUtils.TruncateAt.END);
                    if (mName.getText() != null) {
                        IGroupEditorPresenter.Action dataAction = new IGroupEditorPresenter.Action();
                        // An existing group name from the intent means rename; without one the
                        // name creates a group.
                        if (mGroupName != null) {
                            dataAction.actionType = IGroupEditorPresenter.Action.ActionType.UpdateName;
                        } else {
                            dataAction.actionType = IGroupEditorPresenter.Action.ActionType.CreateName;
                        }
                        dataAction.name = mName.getText().toString();
                        mIGroupEditorPresenter.setAction(dataAction);
                    }
                } else {
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextAzure));
                    mNameFocus = true;
                    mName.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                    mName.setEllipsize(null);
                }
            }
        });
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the previous name as a hint: the intent's group name, or
                // when creating, the presenter's current name. Any text clears the hint.
                if (TextUtils.isEmpty(mName.getText().toString())) {
                    if (mIGroupEditorPresenter != null) {
                        if (mGroupName != null) {
                            mName.setHint(mGroupName);
                        } else {
                            mName.setHint(mIGroupEditorPresenter.getGroupEditorData().mName);
                        }
                    }
                } else {
                    mName.setHint("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mNumber = (TextView) findViewById(R.id.numberTextView);

        ListView groupsListView = (ListView) findViewById(R.id.groupsListView);
        mIGroupEditorPresenter.setAdapter(groupsListView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.groupsRefreshLayout);
        // Pulling to refresh only stops the spinner; it asks the presenter for nothing.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        mEdit = (ImageButton) findViewById(R.id.editImageButton);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mName != null) {
                    // The cursor is moved to the end before focusing so typing appends to the
                    // existing name. Focusing then runs the focus listener, which enables key
                    // input.
                    mName.setSelection(mName.getText().length());
                    mName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(mName, InputMethodManager.SHOW_IMPLICIT);
                    }
                    mEdit.setVisibility(View.GONE);
                }
            }
        });

        // Controller shows the first tab, with quick select and select all. Lan shows the second
        // tab, which also adds the QR scanner.
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            LinearLayout one = (LinearLayout) findViewById(R.id.oneTabLinearLayout);
            LinearLayout two = (LinearLayout) findViewById(R.id.twoTabLinearLayout);
            one.setVisibility(View.VISIBLE);
            two.setVisibility(View.GONE);

            LinearLayout quickSelector = (LinearLayout) findViewById(R.id.oneTabQuickSelectLinearLayout);
            quickSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The selector screen receives the presenter's current group name under the
                    // same "group_name" key this screen reads.
                    bundle.putString("group_name", mIGroupEditorPresenter.getGroupEditorData().mGroupName);
                    intent.putExtras(bundle);
                    goNextActivity(intent, GroupSelectorActivity.class);
                }
            });

            LinearLayout selectAll = (LinearLayout) findViewById(R.id.oneTabSelectAllLinearLayout);
            selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIGroupEditorPresenter != null) {
                        IGroupEditorPresenter.Action dataAction = new IGroupEditorPresenter.Action();
                        dataAction.actionType = IGroupEditorPresenter.Action.ActionType.SelectAll;
                        mIGroupEditorPresenter.setAction(dataAction);
                    }
                }
            });
            mSelectAllTextView = (TextView) findViewById(R.id.oneTabSelectAllTextView);
            mSelectAllImageView = (ImageView) findViewById(R.id.oneTabSelectAllImageView);
        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            LinearLayout one = (LinearLayout) findViewById(R.id.oneTabLinearLayout);
            LinearLayout two = (LinearLayout) findViewById(R.id.twoTabLinearLayout);
            one.setVisibility(View.GONE);
            two.setVisibility(View.VISIBLE);

            LinearLayout scanner = (LinearLayout) findViewById(R.id.twoTabScannerLinearLayout);
            scanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("group_name", mIGroupEditorPresenter.getGroupEditorData().mGroupName);
                    // The scanner is opened in Generic mode and limited to the Light product type.
                    ArrayList<Integer> arrayList = new ArrayList<>(Collections.singletonList(
                            Device.Product.Light.value()
                    ));
                    bundle.putIntegerArrayList("product_list", arrayList);
                    bundle.putInt("mode", IQRCodeScannerView.Mode.Generic.value());
                    intent.putExtras(bundle);
                    goNextActivity(intent, QRCodeScannerActivity.class);
                }
            });

            LinearLayout quickSelector = (LinearLayout) findViewById(R.id.twoTabQuickSelectLinearLayout);
            quickSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("group_name", mIGroupEditorPresenter.getGroupEditorData().mGroupName);
                    intent.putExtras(bundle);
                    goNextActivity(intent, GroupSelectorActivity.class);
                }
            });

            LinearLayout selectAll = (LinearLayout) findViewById(R.id.twoTabSelectAllLinearLayout);
            selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIGroupEditorPresenter != null) {
                        IGroupEditorPresenter.Action dataAction = new IGroupEditorPresenter.Action();
                        dataAction.actionType = IGroupEditorPresenter.Action.ActionType.SelectAll;
                        mIGroupEditorPresenter.setAction(dataAction);
                    }
                }
            });
            mSelectAllTextView = (TextView) findViewById(R.id.twoTabSelectAllTextView);
            mSelectAllImageView = (ImageView) findViewById(R.id.twoTabSelectAllImageView);
        }
    }
}
