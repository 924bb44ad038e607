/*
 * Shows the firmware state of devices in three lists, each with a count above it, plus an Update
 * all button. The FirmwareUpdaterPresenter built in initData gets one list per group and uses this
 * activity's getView for the rows. It calls updateStatus to refresh the counts and the button, and
 * adapterReady with an Update value so that list is resized. Both callbacks move their work onto
 * the UI thread, so they may come from any thread. Taps on Update and Update all go back to the
 * presenter as actions.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.FirmwareUpdaterPresenter;
import com.alvavia.unifi.presenter.interfaces.IFirmwareUpdaterPresenter;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.view.interfaces.IFirmwareUpdaterView;

/**
 * The firmware of the connected devices in three lists: the devices to update (one by one or all at once), those
 * that their controller updates, and those up to date. The lists lie in one scroll view, each as tall as its rows.
 */
public class FirmwareUpdaterActivity extends BaseActivity implements IFirmwareUpdaterView {
    private static final String TAG = "FirmwareUpdaterActivity";

    /**
     * initView calls the three set…Adapter methods on this without a null check, so initData must
     * run first.
     */
    private IFirmwareUpdaterPresenter mIFirmwareUpdaterPresenter;

    private ListView mNeedUpdateListView;
    private ListView mAdoptedByControllerListView;
    private ListView mUpToDateListView;
    private TextView mNeedUpdateTextView;
    private TextView mAdoptedByControllerTextView;
    private TextView mUpToDateTextView;
    private Button mUpdateAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_updater);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIFirmwareUpdaterPresenter != null) {
            mIFirmwareUpdaterPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIFirmwareUpdaterPresenter != null) {
            mIFirmwareUpdaterPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIFirmwareUpdaterPresenter != null) {
            mIFirmwareUpdaterPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    @Override
    public void updateStatus() {
        if (mIFirmwareUpdaterPresenter == null) {
            return;
        }
        // A new FirmwareUpdaterData is built from the presenter's data on the calling thread, and
        // only that object is handed to the UI thread.
        final IFirmwareUpdaterPresenter.FirmwareUpdaterData firmwareUpdaterData =
                new IFirmwareUpdaterPresenter.FirmwareUpdaterData(mIFirmwareUpdaterPresenter.getFirmwareUpdaterData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(firmwareUpdaterData);
            }
        });
    }

    private void updateStatusInner(IFirmwareUpdaterPresenter.FirmwareUpdaterData firmwareUpdaterData) {
        mNeedUpdateTextView.setText(getString(R.string.firmware_updater_need_update, firmwareUpdaterData.mNeedUpdateCount));
        mAdoptedByControllerTextView.setText(getString(R.string.firmware_updater_adopted_by_controller,
                firmwareUpdaterData.mAdoptedByControllerCount));
        mUpToDateTextView.setText(getString(R.string.firmware_updater_up_to_date, firmwareUpdaterData.mUpToDateCount));
        // Update all is enabled only when at least one device needs an update and mAllUpdated is
        // false. For example, a count of 2 with mAllUpdated true keeps it disabled. initView
        // starts it disabled until the first update.
        mUpdateAllButton.setEnabled(firmwareUpdaterData.mNeedUpdateCount > 0 && !firmwareUpdaterData.mAllUpdated);
    }

    @Override
    public void adapterReady(final IFirmwareUpdaterPresenter.Update update) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The switch has no default, so any other Update value resizes nothing.
                switch (update) {
                    case NeedUpdate:
                        fitListView(mNeedUpdateListView);
                        break;
                    case AdoptedByController:
                        fitListView(mAdoptedByControllerListView);
                        break;
                    case UpToDate:
                        fitListView(mUpToDateListView);
                        break;
                }
            }
        });
    }

    /** Makes the list as tall as all of its rows, since it does not scroll inside the scroll view. **/
    private void fitListView(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Each row is measured up to the screen width with no height limit, so it reports its full
        // natural height.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built anew from the adapter, with no view to reuse, only so it can be
            // measured.
            View item = adapter.getView(i, null, listView);
            item.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // Dividers sit only between rows, so n rows add n − 1 divider heights. For example, three
        // rows of 60 px with 1 px dividers give 180 + 2 = 182 px, and an empty list gives 0.
        layoutParams.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        // The params are set again so the new height takes effect in the next layout pass.
        listView.setLayoutParams(layoutParams);
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object adapterObject) {
        final Device device = (Device) adapterObject;
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_firmware_update, parent, false);

        ((TextView) view.findViewById(R.id.nameTextView)).setText(device.getShowingName());

        TextView version = (TextView) view.findViewById(R.id.versionTextView);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        Button update = (Button) view.findViewById(R.id.updateButton);

        // A device whose update is in progress shows the progress bar in whichever of the three
        // lists it sits.
        boolean processing = device.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.Processing;
        progressBar.setVisibility(processing ? View.VISIBLE : View.GONE);
        // The parent list tells the rows apart, so one getView serves all three lists. Up-to-date
        // rows show only the current version and no button.
        if (parent == mUpToDateListView) {
            version.setText(device.getFirmware());
            update.setVisibility(View.GONE);
            return view;
        }

        // Rows in the other two lists show the current and the new version through one string
        // resource.
        version.setText(getString(R.string.firmware_updater_new_version, device.getFirmware(), device.getFirmwareNewVersion()));
        // The controller updates the devices it has adopted.
        update.setVisibility(parent == mNeedUpdateListView && !processing ? View.VISIBLE : View.GONE);
        // The listener is set even on hidden buttons, but only rows of the to-update list that are
        // not in progress show the button.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIFirmwareUpdaterPresenter != null) {
                    IFirmwareUpdaterPresenter.Action action = new IFirmwareUpdaterPresenter.Action();
                    action.actionType = IFirmwareUpdaterPresenter.Action.ActionType.Update;
                    // The Update action names the device by carrying this row's Device object.
                    action.device = device;
                    mIFirmwareUpdaterPresenter.setAction(action);
                }
            }
        });
        return view;
    }

    private void initData() {
        mIFirmwareUpdaterPresenter = new FirmwareUpdaterPresenter(this, getApplicationContext());
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.firmware_updater_title);

        mNeedUpdateTextView = (TextView) findViewById(R.id.needUpdateTextView);
        mAdoptedByControllerTextView = (TextView) findViewById(R.id.adoptedByControllerTextView);
        mUpToDateTextView = (TextView) findViewById(R.id.upToDateTextView);

        mNeedUpdateListView = (ListView) findViewById(R.id.needUpdateListView);
        mAdoptedByControllerListView = (ListView) findViewById(R.id.adoptedByControllerListView);
        mUpToDateListView = (ListView) findViewById(R.id.upToDateListView);
        // Each list goes to the presenter with this activity as row builder; adapterReady later
        // names one of these lists by its Update value.
        mIFirmwareUpdaterPresenter.setNeedUpdateAdapter(this, mNeedUpdateListView);
        mIFirmwareUpdaterPresenter.setAdoptedByControllerAdapter(this, mAdoptedByControllerListView);
        mIFirmwareUpdaterPresenter.setUpToDateAdapter(this, mUpToDateListView);

        mUpdateAllButton = (Button) findViewById(R.id.updateAllButton);
        mUpdateAllButton.setEnabled(false);
        mUpdateAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIFirmwareUpdaterPresenter != null) {
                    IFirmwareUpdaterPresenter.Action action = new IFirmwareUpdaterPresenter.Action();
                    // UpdateAll carries only its type and no device.
                    action.actionType = IFirmwareUpdaterPresenter.Action.ActionType.UpdateAll;
                    mIFirmwareUpdaterPresenter.setAction(action);
                }
            }
        });
    }
}
