/*
 * Lists the Wi-Fi networks a presenter finds and passes the chosen one on to the next setup
 * screen. onCreate reads a Bluetooth device name from the launching intent and builds a
 * NetworkSelectorPresenter with it. It then wires the views and gives the presenter this activity
 * and the ListView, so rows are drawn through getView and taps arrive in clickItem. The presenter
 * reports status through onInfoReceived, which switches between the progress, error and list
 * panels. Every forward path puts a WifiInfo and the device name under the same two bundle keys.
 */
package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.NetworkSelectorPresenter;
import com.alvavia.unifi.presenter.interfaces.INetworkSelectorPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.WifiInfo;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.interfaces.INetworkSelectorView;

public class NetworkSelectorActivity extends BaseActivity implements INetworkSelectorView, IGenericAdapterView {
    private static final String TAG = "NetworkSelectorActivity";

    /**
     * Read from the intent in initData and forwarded unchanged to every next activity, under the
     * same key it arrived with.
     */
    private String mBluetoothDeviceName;
    /**
     * Stays null when the intent has no device name; lifecycle and button handlers check for null,
     * but getView, clickItem and the Initialized branch call it directly.
     */
    private INetworkSelectorPresenter mINetworkSelectorPresenter = null;

    /**
     * Shown only after the presenter reports Initialized and says a previous configuration exists;
     * it is never hidden again.
     */
    private LinearLayout mConfigLinearLayout;
    /**
     * Progress, info and swipe-refresh panels act as three states: each onInfoReceived case and
     * the retry button leave exactly one of them visible.
     */
    private LinearLayout mProgressLinearLayout;
    private LinearLayout mInfoLinearLayout;
    private TextView mInfo;
    private SwipeRefreshLayout mNetworkSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_selector);

        // initData must run first because initView hands the presenter the list view; finish()
        // inside initData does not stop initView from running.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mINetworkSelectorPresenter != null) {
            mINetworkSelectorPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the framework's onPause, and in onDestroy it is torn down
        // before super.onDestroy.
        if (mINetworkSelectorPresenter != null) {
            mINetworkSelectorPresenter.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mINetworkSelectorPresenter != null) {
            mINetworkSelectorPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object item) {
        // A null item returns convertView as is; otherwise a new row is inflated on every call and
        // convertView is never reused.
        WifiInfo info = (WifiInfo) item;
        if (info == null) {
            return convertView;
        }

        View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_network, parent, false);

        ImageView selectImageView = (ImageView) itemView.findViewById(R.id.selectImageView);

        LinearLayout twoLineLinearLayout = (LinearLayout) itemView.findViewById(R.id.twoLineLinearLayout);
        LinearLayout oneLineLinearLayout = (LinearLayout) itemView.findViewById(R.id.oneLineLinearLayout);

        // Only the row whose name equals the connected network's name gets the two-line layout;
        // when the connected name is null every row is one-line.
        String connectedWifiName = mINetworkSelectorPresenter.getConnectedWifiName();
        if (connectedWifiName != null && connectedWifiName.equals(info.getName())) {
            twoLineLinearLayout.setVisibility(View.VISIBLE);
            oneLineLinearLayout.setVisibility(View.GONE);

            TextView twoLineNameTextView = (TextView) itemView.findViewById(R.id.twoLineNameTextView);
            twoLineNameTextView.setText(info.getName());
        }
        else {
            twoLineLinearLayout.setVisibility(View.GONE);
            oneLineLinearLayout.setVisibility(View.VISIBLE);

            TextView oneLineNameTextView = (TextView) itemView.findViewById(R.id.oneLineNameTextView);
            oneLineNameTextView.setText(info.getName());
        }

        ImageView signalImageView = (ImageView) itemView.findViewById(R.id.signalImageView);
        // Signal is bucketed by quarters with upper bounds inclusive: 80 gives ic_wifi_4, 75 gives
        // ic_wifi_3, 26 gives ic_wifi_2 and 0 gives ic_wifi_1. A value below 0 or above 100 leaves
        // the image from the layout.
        if (info.getSignal() > 75 && info.getSignal() <= 100) {
            signalImageView.setImageResource(R.drawable.ic_wifi_4);
        }
        else if (info.getSignal() > 50 && info.getSignal() <= 75) {
            signalImageView.setImageResource(R.drawable.ic_wifi_3);
        }
        else if (info.getSignal() > 25 && info.getSignal() <= 50) {
            signalImageView.setImageResource(R.drawable.ic_wifi_2);
        }
        else if (info.getSignal() >= 0 && info.getSignal() <= 25) {
            signalImageView.setImageResource(R.drawable.ic_wifi_1);
        }

        ImageView encryptionImageView = (ImageView) itemView.findViewById(R.id.encryptionImageView);
        // Only secured networks get the lock image; open ones keep whatever the row layout
        // supplies.
        if (info.getSecurityType() != WifiInfo.SecurityType.None) {
            encryptionImageView.setImageResource(R.drawable.ic_lock);
        }

        return itemView;
    }

    @Override
    public void clickItem(Object o) {
        // A null item is ignored, so a tap on an empty entry does nothing.
        WifiInfo info = (WifiInfo) o;
        if (info == null) {
            return;
        }

        WifiInfo storedWifi = mINetworkSelectorPresenter.getStoredWifi();
        // The saved entry is reused only when it exists, has both a name and a password, and
        // matches the tapped network by name; any other case falls through to the tapped network.
        if (storedWifi == null || storedWifi.getName() == null || storedWifi.getPassword() == null || !storedWifi.getName().equals(info.getName())) {
            // Open networks need no password, so they skip the password editor and go straight to
            // configuration.
            if (info.getSecurityType() == WifiInfo.SecurityType.None){
                info.setPassCode(mINetworkSelectorPresenter.getPassCode());

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data_from_network_selector_activity_to_password_editor_activity", info);
                bundle.putString("data_from_devices_activity_to_network_selector_activity", mBluetoothDeviceName);
                intent.putExtras(bundle);
                goNextActivity(intent, NetworkConfigurationActivity.class);
            }
            else {
                // Secured networks without a matching saved password go to the password editor,
                // carrying the presenter's pass code.
                info.setPassCode(mINetworkSelectorPresenter.getPassCode());

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data_from_network_selector_activity_to_password_editor_activity", info);
                bundle.putString("data_from_devices_activity_to_network_selector_activity", mBluetoothDeviceName);
                intent.putExtras(bundle);
                goNextActivity(intent, PasswordEditorActivity.class);
            }
        }
        else {
            // The saved entry, with its stored password, is forwarded instead of the tapped one,
            // so the user is not asked for the password again.
            storedWifi.setPassCode(mINetworkSelectorPresenter.getPassCode());

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("data_from_network_selector_activity_to_password_editor_activity", storedWifi);
            bundle.putString("data_from_devices_activity_to_network_selector_activity", mBluetoothDeviceName);
            intent.putExtras(bundle);
            goNextActivity(intent, NetworkConfigurationActivity.class);
        }
    }

    @Override
    public void onBackPressed() {
        if (mINetworkSelectorPresenter != null) {
            // The Bluetooth device is disconnected before leaving, so going back from this screen
            // ends the device session.
            mINetworkSelectorPresenter.disconnectBleDevice();
        }

        super.onBackPressed();
    }

    @Override
    public void onInfoReceived(final INetworkSelectorPresenter.Info info) {
        // Views may only be changed on the UI thread, so each status report is posted there
        // whatever thread the presenter reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (info) {
                    case Initialized:{
                        // Initialized never hides the panel, so once shown it stays visible for
                        // the life of the activity.
                        if (mINetworkSelectorPresenter.isPreviousNetworkConfiguration()) {
                            mConfigLinearLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case WifiScanned:{
                        if (mProgressLinearLayout != null) {
                            mProgressLinearLayout.setVisibility(View.GONE);
                        }

                        if (mInfoLinearLayout != null) {
                            mInfoLinearLayout.setVisibility(View.GONE);
                        }

                        if (mNetworkSwipeRefreshLayout != null) {
                            mNetworkSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case WifiScanFailed:{
                        if (mProgressLinearLayout != null) {
                            mProgressLinearLayout.setVisibility(View.GONE);
                        }

                        if (mInfoLinearLayout != null) {
                            mInfoLinearLayout.setVisibility(View.VISIBLE);

                            // mInfo is set only inside the info-panel check, so it is assumed to
                            // exist whenever that layout does.
                            mInfo.setText(R.string.network_selector_device_scan_wifi_fail);
                        }

                        if (mNetworkSwipeRefreshLayout != null) {
                            mNetworkSwipeRefreshLayout.setVisibility(View.GONE);
                        }
                        break;
                    }

                    case ConnectFailed:{
                        if (mProgressLinearLayout != null) {
                            mProgressLinearLayout.setVisibility(View.GONE);
                        }

                        if (mInfoLinearLayout != null) {
                            mInfoLinearLayout.setVisibility(View.VISIBLE);

                            mInfo.setText(R.string.network_selector_device_connection_fail);
                        }

                        if (mNetworkSwipeRefreshLayout != null) {
                            mNetworkSwipeRefreshLayout.setVisibility(View.GONE);
                        }
                        break;
                    }

                    // Any other Info value leaves the panels as they are.
                    default:{
                        break;
                    }
                }

            }
        });
    }

    @Override
    public void destroy() {
        // Lets the presenter close this screen through the view interface.
        finish();
    }

    @Override
    public boolean getVisibility() {
        // Delegates to BaseActivity so the presenter can ask whether this screen is showing.
        return super.getVisibility();
    }

    private void initData() {
        // The extra key names the devices screen as sender, and the same key is reused when this
        // screen forwards the name.
        mBluetoothDeviceName = getIntent().getStringExtra("data_from_devices_activity_to_network_selector_activity");
        // A null or empty name is logged and the activity finishes; the presenter is left null,
        // which the later null checks handle.
        if (mBluetoothDeviceName == null || mBluetoothDeviceName.isEmpty()) {
            Log.e(TAG, "initData(), intent parameters are invalid");
            finish();
            return;
        }

        mINetworkSelectorPresenter = new NetworkSelectorPresenter(this, getApplicationContext(), mBluetoothDeviceName);
    }

    private void initView() {
        super.initView(true);

        setTitle(R.string.network_selector_title);

        mConfigLinearLayout = (LinearLayout) findViewById(R.id.configLinearLayout);
        // Hidden until the Initialized report says a previous configuration exists.
        mConfigLinearLayout.setVisibility(View.GONE);
        Button previousConfiguration = (Button) findViewById(R.id.previousConfiguration);
        previousConfiguration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mINetworkSelectorPresenter == null) {
                    return;
                }

                // Unlike clickItem, no name match is needed here: a saved entry with both name and
                // password goes to configuration, and one missing either goes to the password
                // editor.
                WifiInfo storedWifi = mINetworkSelectorPresenter.getStoredWifi();
                if (storedWifi == null) {
                    return;
                }
                storedWifi.setPassCode(mINetworkSelectorPresenter.getPassCode());

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data_from_network_selector_activity_to_password_editor_activity", storedWifi);
                bundle.putString("data_from_devices_activity_to_network_selector_activity", mBluetoothDeviceName);
                intent.putExtras(bundle);
                if (storedWifi.getName() != null && storedWifi.getPassword() != null) {
                    goNextActivity(intent, NetworkConfigurationActivity.class);
                }
                else {
                    goNextActivity(intent, PasswordEditorActivity.class);
                }
            }
        });

        mProgressLinearLayout = (LinearLayout) findViewById(R.id.progressLinearLayout);

        mInfoLinearLayout = (LinearLayout) findViewById(R.id.infoLinearLayout);
        mInfoLinearLayout.setVisibility(View.GONE);
        mInfo = (TextView) findViewById(R.id.infoTextView);
        Button retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mINetworkSelectorPresenter == null) {
                    return;
                }

                // Retry asks the presenter for a new scan and puts the screen back into the
                // progress state; the panels stay that way until onInfoReceived changes them.
                INetworkSelectorPresenter.Action action = new INetworkSelectorPresenter.Action();
                action.actionType = INetworkSelectorPresenter.Action.ActionType.Scan;

                mINetworkSelectorPresenter.setAction(action);

                if (mProgressLinearLayout != null) {
                    mProgressLinearLayout.setVisibility(View.VISIBLE);
                }

                if (mInfoLinearLayout != null) {
                    mInfoLinearLayout.setVisibility(View.GONE);
                }

                if (mNetworkSwipeRefreshLayout != null) {
                    mNetworkSwipeRefreshLayout.setVisibility(View.GONE);
                }
            }
        });

        mNetworkSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.networkSwipeRefreshLayout);
        mNetworkSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only clears the spinner and sends no Scan action; the retry
                // button is the only control on this screen that starts a rescan.
                mNetworkSwipeRefreshLayout.setRefreshing(false);
            }
        });

        ListView networkListView = (ListView) findViewById(R.id.networkListView);
        // The presenter is missing when initData() rejected the intent and the activity is finishing
        if (mINetworkSelectorPresenter != null) {
            mINetworkSelectorPresenter.setAdapter(this, networkListView);
        }
    }
}
