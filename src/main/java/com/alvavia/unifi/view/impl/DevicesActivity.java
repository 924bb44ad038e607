/*
 * Hosts the device list screen, which shows a splash first and then one cached DevicesFragment per
 * view index inside a navigation drawer. The activity is the view half of a presenter pair. It
 * forwards lifecycle events and user actions to IDevicesPresenter as Action objects, and the
 * presenter calls back through IDevicesView to refresh counts, status, login results and update
 * prompts. ConnectionManager's global connection point (Lan or Controller) decides which fragment
 * index, filter list, counts and drawer entries are shown. A static main-thread Handler runs the
 * splash timer, and onTimeUp ends the splash and starts normal loading.
 */
package com.alvavia.unifi.view.impl;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.impl.DevicesPresenter;
import com.alvavia.unifi.presenter.interfaces.IDevicesPresenter;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.utility.BleDevice;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.SiteHelper;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.fragment.DevicesFragment;
import com.alvavia.unifi.view.interfaces.IDevicesView;
import com.alvavia.unifi.view.utility.ConnectionPointSwitcher;
import com.alvavia.unifi.view.utility.DialogBuilder;
import com.alvavia.unifi.view.utility.DialogFragmentBuilder;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DevicesActivity extends BaseActivity implements IDevicesView, ConnectionPointSwitcher.ISiteSelectorUser,
		TimerRunnable.ITimerRegistration {
	/**
	 * Splash duration in milliseconds, passed to postDelayed: 5 * 1000 = 5000 ms.
	 */
	private final static int SPLASH_TIMER = 5 * 1000;
	/**
	 * Request code sent with the batched permission request; onRequestPermissionsResult ignores
	 * results carrying any other code.
	 */
	private final static int REQUEST_PERMISSION_CODE = 1000;
	/**
	 * Label pattern for a product filter, a name and a count, so an upper-cased name "ABC" with
	 * count 3 renders as "ABC(3)".
	 */
	private final static String FILTER_FORMAT = "%s(%d)";
	private final static String TAG = "DevicesActivity";

	/**
	 * Filled from the "connection_point" intent extra in initData, with Lan as the fallback;
	 * screen logic reads ConnectionManager.getConnectionPoint() instead of this field.
	 */
	private ConnectionPoint mConnectionPoint = ConnectionPoint.Lan;
	private ConnectionPointSwitcher mConnectionPointSwitcher;
	private DevicesFragment mCurrentDevicesFragment;
	private FragmentManager mFragmentManager;
	private DrawerLayout mDrawerLayout;
	private LinearLayout mSplash;
	/**
	 * Static, so it is shared by every instance and outlives any one activity; pending splash
	 * callbacks must be removed in onDestroy.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null only while a splash timer is pending; onResume and onTimeUp rely on null meaning
	 * the splash has ended.
	 */
	private TimerRunnable mSplashRunnable;
	private TextView mFilterTextView;
	private ImageView mFilterImageView;
	private IDevicesPresenter mIDevicesPresenter;
	private Menu mMenu;
	private DialogBuilder.DialogType mDialogType;
	private DialogBuilder mDialogBuilder;
	private DialogFragmentBuilder mDialogFragmentBuilder;
	private DialogFragmentBuilder.DialogType mDialogFragmentBuilderType;
	/**
	 * Caches one fragment per view index (0 and 1 for the Lan views, 3 for Controller) so
	 * switching views reuses a fragment instead of rebuilding it.
	 */
	private Map<Integer, DevicesFragment> mDevicesFragmentMap = new HashMap<Integer, DevicesFragment>();
	/**
	 * Reused for each filter dialog: it is cleared and refilled on every click of the filter bar
	 * before being handed to the dialog.
	 */
	private List<DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem> mDevicesFilterItems = new ArrayList<DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Crash reporting is started before the layout is set, so failures during view setup are
		// also reported.
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_devices);

		// initData must run before initView, because the presenter it creates is used by the
		// filter listener, by reload and by the permission result path.
		initData();
		initView();

		// Callers that pass "without_splash" as true skip the five-second splash; by default the
		// splash is shown.
		showSplash(!getIntent().getBooleanExtra("without_splash", false));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The presenter resumes first so that the reload below reads fresh data.
		if (this.mIDevicesPresenter != null) {
			this.mIDevicesPresenter.onResume();
		}
		this.reload();
		// While the splash timer is still pending the switcher stays hidden; showSplash(false)
		// makes it visible once the splash ends.
		if (this.mSplashRunnable == null) {
			this.mConnectionPointSwitcher.setVisibility(true);
		}
	}

	@Override
	protected void onPause() {
		// Open dialogs are dismissed before the activity leaves the foreground, so none stay
		// attached to a paused screen.
		this.dismissDialog();

		if (this.mConnectionPointSwitcher != null) {
			this.mConnectionPointSwitcher.setVisibility(false);
		}

		if (this.mIDevicesPresenter != null) {
			// A SaveState action is sent before the presenter's onPause so that the presenter can
			// store the current view and filters while it is still active.
			IDevicesPresenter.Action action = new IDevicesPresenter.Action();
			action.actionType = IDevicesPresenter.Action.ActionType.SaveState;
			this.mIDevicesPresenter.setAction(action);
			this.mIDevicesPresenter.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The handler is static and runs on the main looper, so a pending splash callback would
		// otherwise fire onTimeUp on a destroyed activity.
		if (this.mSplashRunnable != null) {
			mHandler.removeCallbacks(this.mSplashRunnable);
			this.mSplashRunnable = null;
		}
		if (this.mConnectionPointSwitcher != null) {
			this.mConnectionPointSwitcher.destroy();
		}
		if (this.mIDevicesPresenter != null) {
			this.mIDevicesPresenter.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and only leaves the screen when the drawer is already
		// closed.
		if (this.mDrawerLayout != null && this.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			this.mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.devices, menu);
		// Kept so that reload can find the nearby item; until this runs, mMenu is null and reload
		// skips menu updates.
		this.mMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_devices:
				Intent intent = new Intent();
				this.goNextActivity(intent, DevicesScannerActivity.class);
				return true;
			case R.id.menu_devices_nearby: {
				// The nearby button sends a SetView action, which switches between the all and
				// nearby views, and reload then shows the fragment for the new mLanIndex and swaps
				// the button icon.
				IDevicesPresenter.Action action = new IDevicesPresenter.Action();
				action.actionType = IDevicesPresenter.Action.ActionType.SetView;
				this.mIDevicesPresenter.setAction(action);
				this.reload();
			}
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Wires the drawer, the connection point switcher and the filter bar, then asks for any
	 * missing permissions.
	 */
	protected void initView() {
		this.setTitle(R.string.devices_title);
		super.initDrawer(R.id.nav_lights);

		this.mSplash = (LinearLayout) this.findViewById(R.id.activity_splash);
		this.mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		this.mConnectionPointSwitcher = (ConnectionPointSwitcher) this.findViewById(R.id.connectionPointSwitcher);
		this.mConnectionPointSwitcher.setISiteSelectorUser(this);
		LinearLayout LinearLayout = (LinearLayout) this.findViewById(R.id.filterLinearLayout);
		LinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays -1 when the connection point is neither Lan nor Controller, or mLanIndex
				// is neither 0 nor 1; the dialog then gets an empty list.
				int selectedIndex = -1;

				mDevicesFilterItems.clear();
				// The first entry is the "all" or "nearby" summary with index 0, so it maps to the
				// first Filter value when chosen.
				DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem devicesFilterItem = new DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem();

				if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
					switch (mIDevicesPresenter.getDevicesData().mLanIndex) {
						case 0:
							// Counts are shown as 0 when the network is unavailable, whatever the
							// presenter holds.
							devicesFilterItem.mName = String.format(getString(R.string.devices_tab_all), mIDevicesPresenter.getDevicesData().mNetworkAvailable ? Integer.toString(mIDevicesPresenter.getAllDevicesCount()) : Integer.toString(0));
							devicesFilterItem.mIndex = 0;
							mDevicesFilterItems.add(devicesFilterItem);

							for (int i = 0; i < Device.Product.values().length; i++) {
								// The right side of the third test is always false because the two
								// literals are equal, so Sensor is left out along with Product1
								// and Product2.
								if (Device.Product.values()[i] != Device.Product.Product1 &&
										Device.Product.values()[i] != Device.Product.Product2 &&
										(Device.Product.values()[i] != Device.Product.Sensor || !"official".equals("official"))) {
									DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem item = new DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem();
									item.mName = String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.values()[i]).toUpperCase(), mIDevicesPresenter.getDevicesData().mNetworkAvailable ? mIDevicesPresenter.getAllProductCounts(i) : 0);
									// Entry indexes are shifted by one past the summary entry: the
									// product at ordinal 2 gets index 3 and, when chosen, selects
									// Filter.values()[3] in onDevicesFiltered.
									item.mIndex = i + 1;
									mDevicesFilterItems.add(item);
								}
							}

							selectedIndex = mIDevicesPresenter.getDevicesData().mAllFilter.value();
							break;
						case 1:
							// The nearby view counts Bluetooth devices, so it falls back to 0 when
							// Bluetooth is unavailable rather than when the network is.
							devicesFilterItem.mName = String.format(getString(R.string.devices_tab_nearby), mIDevicesPresenter.getDevicesData().mBluetoothAvailable ? Integer.toString(mIDevicesPresenter.getNearbyDevicesCount()) : Integer.toString(0));
							devicesFilterItem.mIndex = 0;
							mDevicesFilterItems.add(devicesFilterItem);

							for (int i = 0; i < Device.Product.values().length; i++) {
								if (Device.Product.values()[i] != Device.Product.Product1 &&
										Device.Product.values()[i] != Device.Product.Product2 &&
										(Device.Product.values()[i] != Device.Product.Sensor || !"official".equals("official"))) {
									DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem item = new DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem();
									item.mName = String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.values()[i]).toUpperCase(), mIDevicesPresenter.getDevicesData().mBluetoothAvailable ? mIDevicesPresenter.getNearbyProductCounts(i) : 0);
									item.mIndex = i + 1;
									mDevicesFilterItems.add(item);
								}
							}

							selectedIndex = mIDevicesPresenter.getDevicesData().mNearbyFilter.value();
							break;
						default:
							break;
					}

				} else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
					// Controller mode has a single view, so there is no mLanIndex switch; counts
					// come from the controller totals and fall back to 0 without network.
					devicesFilterItem.mName = String.format(getString(R.string.devices_tab_all), mIDevicesPresenter.getDevicesData().mNetworkAvailable ? Integer.toString(mIDevicesPresenter.getControllerDevicesCount()) : Integer.toString(0));
					devicesFilterItem.mIndex = 0;
					mDevicesFilterItems.add(devicesFilterItem);

					for (int i = 0; i < Device.Product.values().length; i++) {
						if (Device.Product.values()[i] != Device.Product.Product1 &&
								Device.Product.values()[i] != Device.Product.Product2 &&
								(Device.Product.values()[i] != Device.Product.Sensor || !"official".equals("official"))) {
							DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem item = new DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem();
							item.mName = String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.values()[i]).toUpperCase(), mIDevicesPresenter.getDevicesData().mNetworkAvailable ? mIDevicesPresenter.getControllerProductCounts(i) : 0);
							item.mIndex = i + 1;
							mDevicesFilterItems.add(item);
						}
					}

					selectedIndex = mIDevicesPresenter.getDevicesData().mControllerFilter.value();
				}

				// The preselected entry is the current filter's value, and mDevicesFilterItems is
				// passed to the dialog as built above.
				mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.DevicesFilterParameter(DialogFragmentBuilder.DialogType.DevicesFilter, mDevicesFilterItems, selectedIndex), new DialogFragmentBuilder.IDevicesFilterDialogBuilderUser() {
					@Override
					public void onPositiveClicked() {
					}

					@Override
					public void onNegativeClicked() {
					}

					@Override
					public void onOutsideClicked() {
						// The arrow icon goes back to the expanded look when the dialog closes
						// without a choice.
						if (mFilterImageView != null) {
							mFilterImageView.setImageResource(R.drawable.ic_expanded);
						}
					}

					@Override
					public void onDevicesFiltered(DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem item) {
						IDevicesPresenter.Action action = new IDevicesPresenter.Action();
						action.actionType = IDevicesPresenter.Action.ActionType.Filter;
						// The chosen entry's index picks the Filter by position, which depends on
						// the index layout set when the list was built.
						action.mFilter = IDevicesPresenter.Filter.values()[item.mIndex];
						mIDevicesPresenter.setAction(action);
						if (mFilterImageView != null) {
							mFilterImageView.setImageResource(R.drawable.ic_expanded);
						}
					}
				});
				mDialogFragmentBuilderType = DialogFragmentBuilder.DialogType.DevicesFilter;
				if (mFilterImageView != null) {
					// The arrow shows the collapse icon while the dialog is open.
					mFilterImageView.setImageResource(R.drawable.ic_collapse);
				}
			}
		});
		mFilterTextView = (TextView) this.findViewById(R.id.filter);
		mFilterImageView = (ImageView) this.findViewById(R.id.filterImageView);

		this.checkPermission();
	}

	private void initData() {
		// A missing or null extra falls back to Lan.
		this.mConnectionPoint = (ConnectionPoint) this.getIntent().getSerializableExtra("connection_point");
		if (this.mConnectionPoint == null) {
			this.mConnectionPoint = ConnectionPoint.Lan;
		}
		// Built with the application context, and with this activity as the view it calls back.
		this.mIDevicesPresenter = new DevicesPresenter(this, this.getApplicationContext());
	}

	@Override
	public void clickItem(BleDevice bleDevice) {
		// Taps are ignored unless the device is connected; controller devices must also be adopted
		// before their screen can open.
		if (bleDevice != null && bleDevice.mDevice != null && bleDevice.mDevice.getConnected()) {
			if (bleDevice.mDevice instanceof ControllerDevice) {
				if (!((ControllerDevice) bleDevice.mDevice).isAdopted()) {
					return;
				}
			}
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			// The next screen receives only the device name, under "device_name".
			extras.putString("device_name", bleDevice.mDevice.getName());
			intent.putExtras(extras);
			// Only Dimmer, Light and Sensor open a screen; any other product does nothing.
			switch (bleDevice.mDevice.getProduct()) {
				case Dimmer:
					this.goNextActivity(intent, DimmerControllerActivity.class);
					break;
				case Light:
					this.goNextActivity(intent, LightControllerActivity.class);
					break;
				case Sensor:
					this.goNextActivity(intent, SensorActivity.class);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void updateDevicesCount() {
		if (this.mIDevicesPresenter == null) {
			return;
		}
		// The presenter's data and every count are copied into final locals on the calling thread,
		// so the UI runnable works on one consistent snapshot even if the presenter changes
		// meanwhile.
		final IDevicesPresenter.DevicesData devicesData = new IDevicesPresenter.DevicesData(this.mIDevicesPresenter.getDevicesData());
		final boolean bluetoothAvailable = devicesData.mBluetoothAvailable;
		final boolean networkAvailable = devicesData.mNetworkAvailable;
		final int nearbyDevicesCount = this.mIDevicesPresenter.getNearbyDevicesCount();
		final int nearbyLightCount = this.mIDevicesPresenter.getNearbyProductCounts(Device.Product.Light.value());
		final int nearbyDimmerCount = this.mIDevicesPresenter.getNearbyProductCounts(Device.Product.Dimmer.value());
		final int nearbySensorCount = this.mIDevicesPresenter.getNearbyProductCounts(Device.Product.Sensor.value());
		final int allDevicesCount = this.mIDevicesPresenter.getAllDevicesCount();
		final int allLightCount = this.mIDevicesPresenter.getAllProductCounts(Device.Product.Light.value());
		final int allDimmerCount = this.mIDevicesPresenter.getAllProductCounts(Device.Product.Dimmer.value());
		final int allSensorCount = this.mIDevicesPresenter.getAllProductCounts(Device.Product.Sensor.value());
		final int controllerDevicesCount = this.mIDevicesPresenter.getControllerDevicesCount();
		final int controllerLightCount = this.mIDevicesPresenter.getControllerProductCounts(Device.Product.Light.value());
		final int controllerDimmerCount = this.mIDevicesPresenter.getControllerProductCounts(Device.Product.Dimmer.value());
		final int controllerSensorCount = this.mIDevicesPresenter.getControllerProductCounts(Device.Product.Sensor.value());

		DevicesActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "updateDevicesCount(), all counts = " + allDevicesCount + ", nearby counts = " + nearbyDevicesCount);
				// The label follows the current view and filter: in Lan view 0 with the Light
				// filter it shows the Light name and allLightCount, or 0 without network.
				if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
					switch (devicesData.mLanIndex) {
						case 0:
							switch (devicesData.mAllFilter) {
								case All:
									mFilterTextView.setText(String.format(getString(R.string.devices_tab_all), networkAvailable ? Integer.toString(allDevicesCount) : Integer.toString(0)));
									break;
								case Light:
									mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Light).toUpperCase(), networkAvailable ? allLightCount : 0));
									break;
								case Dimmer:
									mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Dimmer).toUpperCase(), networkAvailable ? allDimmerCount : 0));
									break;
								case Sensor:
									mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Sensor).toUpperCase(), networkAvailable ? allSensorCount : 0));
									break;
								default:
									break;
							}
							break;
						case 1:
							switch (devicesData.mNearbyFilter) {
								case All:
									// In the nearby view, Bluetooth availability decides whether
									// real counts are shown, as in the filter dialog.
									mFilterTextView.setText(String.format(getString(R.string.devices_tab_nearby), bluetoothAvailable ? Integer.toString(nearbyDevicesCount) : Integer.toString(0)));
									break;
								case Light:
									mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Light).toUpperCase(), bluetoothAvailable ? nearbyLightCount : 0));
									break;
								case Dimmer:
									mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Dimmer).toUpperCase(), bluetoothAvailable ? nearbyDimmerCount : 0));
									break;
								case Sensor:
									mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Sensor).toUpperCase(), bluetoothAvailable ? nearbySensorCount : 0));
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
				} else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
					switch (devicesData.mControllerFilter) {
						case All:
							mFilterTextView.setText(String.format(getString(R.string.devices_tab_all), networkAvailable ? Integer.toString(controllerDevicesCount) : Integer.toString(0)));
							break;
						case Light:
							mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Light).toUpperCase(), networkAvailable ? controllerLightCount : 0));
							break;
						case Dimmer:
							mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Dimmer).toUpperCase(), networkAvailable ? controllerDimmerCount : 0));
							break;
						case Sensor:
							mFilterTextView.setText(String.format(Locale.getDefault(), FILTER_FORMAT, Configuration.PRODUCT_SHOWING_NAME_MAP.get(Device.Product.Sensor).toUpperCase(),  networkAvailable ? controllerSensorCount : 0));
							break;
						default:
							break;
					}
				}
			}
		});
	}

	@Override
	public void updateStatus() {
		// Presenter status callbacks may come from other threads, so the reload is posted to the
		// UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DevicesActivity.this.reload();
			}
		});
	}

	@Override
	public void logInSuccess() {
		// A successful login stops the switcher's spinner and refreshes its list of connection
		// points.
		if (this.mConnectionPointSwitcher != null) {
			this.mConnectionPointSwitcher.cancelLoading();
			this.mConnectionPointSwitcher.refreshConnectionPoints();
		}
	}

	@Override
	public void logInFailed() {
		// Failures are ignored while the screen is hidden or in Lan mode, since only controller
		// access needs a login.
		if (!this.getVisibility() || ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
			return;
		}
		if (this.mConnectionPointSwitcher != null) {
			this.mConnectionPointSwitcher.cancelLoading();
		}

		// Any open dialog is closed first, so the login prompt is the only one showing.
		this.dismissDialog();

		this.mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.LoginModificationParameter(DialogFragmentBuilder.DialogType.LoginModification), new DialogFragmentBuilder.IDialogBuilderUser() {
			@Override
			public void onPositiveClicked() {
				// The listeners read mDialogFragmentBuilderType when they are clicked; it is set
				// just after the dialog is created, so it already names this dialog by then.
				switch (mDialogFragmentBuilderType) {
					case LoginModification:
						Intent intent = new Intent();
						DevicesActivity.this.goNextActivity(intent, ControllerInfoActivity.class);
						break;
					default:
						break;
				}
			}

			@Override
			public void onNegativeClicked() {
				switch (mDialogFragmentBuilderType) {
					case LoginModification:
						// Declining the prompt drops back to Lan mode, reloads the screen for it
						// and has the switcher show the matching site.
						ConnectionManager.setConnectionPoint(ConnectionPoint.Lan);
						DevicesActivity.this.reload();
						mConnectionPointSwitcher.setSite();
						break;
					default:
						break;
				}
			}
		});
		this.mDialogFragmentBuilderType = DialogFragmentBuilder.DialogType.LoginModification;
	}

	@Override
	public boolean getVisibility() {
		return super.getVisibility();
	}

	@Override
	public void onClick(SiteHelper.SiteInfo siteInfo) {
		// A site with no connection point opens a setup screen; the literals differ, so the
		// ControllerInfoActivity branch is always the one taken.
		if (siteInfo.mConnectionPoint == ConnectionPoint.None) {
			Intent intent = new Intent();

			if ("official".equals("internal")) {
				this.goNextActivity(intent, CloudKeyRadarActivity.class);
			} else {
				this.goNextActivity(intent, ControllerInfoActivity.class);
			}
		} else {
			if (this.mIDevicesPresenter != null) {
				// When switching to a real site, the old site's devices are cleared before reload
				// so that they are not shown under the new connection point.
				this.mIDevicesPresenter.clearDevices();
			}
			this.reload();
		}
	}

	@Override
	public void onTimeUp() {
		Log.d(TAG, "onTimeUp()");
		// Cleared before showSplash(false) so that onResume sees the splash as finished.
		this.mSplashRunnable = null;
		this.showSplash(false);
		this.reload();
		if (this.mIDevicesPresenter != null) {
			IDevicesPresenter.Action action = new IDevicesPresenter.Action();
			// The InitAppCenter action is sent only after the splash ends.
			action.actionType = IDevicesPresenter.Action.ActionType.InitAppCenter;
			this.mIDevicesPresenter.setAction(action);
		}
	}

	@Override
	public int getVisibleFragment() {
		int index = 0;
		if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
			index = this.mIDevicesPresenter.getDevicesData().mLanIndex;
		} else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
			index = 3;
		}
		Log.d(TAG, "getVisibleFragment(), index = " + index);
		return index;
	}

	@Override
	public void onNewVersionAvailable() {
		if (!this.getVisibility()) {
			return;
		}

		this.mDialogFragmentBuilder = DialogFragmentBuilder.newInstance(getFragmentManager(), new DialogFragmentBuilder.NewVersionAvailableParameter(DialogFragmentBuilder.DialogType.NewVersionAvailable), new DialogFragmentBuilder.IDialogBuilderUser() {
			@Override
			public void onPositiveClicked() {
				switch (mDialogFragmentBuilderType) {
					case NewVersionAvailable:
						String appPackageName = DevicesActivity.this.getPackageName();
						try {
							// The store app is tried first through a market URI; if no activity
							// handles it, the store's web page is opened instead.
							DevicesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							Log.d(TAG, "onNewVersionAvailable(), exception = " + anfe);
							DevicesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void onNegativeClicked() {
				// Declining the update closes this activity.
				DevicesActivity.this.finish();
			}
		});
		this.mDialogFragmentBuilderType = DialogFragmentBuilder.DialogType.NewVersionAvailable;
	}

	public void createDialog(IBleCommand.CommandError commandError) {
		// Each command error opens the dialog type of the same name; any other error leaves
		// mDialogBuilder unchanged and shows nothing.
		switch (commandError) {
			case ConnectionTimeout:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.ConnectionTimeout));
				break;
			case ConnectionFailed:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.ConnectionFailed));
				break;
			case ScanTimeout:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.ScanTimeout));
				break;
			case ScanFailed:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.ScanFailed));
				break;
			case WifiConnectionTimeout:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.WifiConnectionTimeout));
				break;
			case WifiConnectionDeviceReturnError:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.WifiConnectionDeviceReturnError));
				break;
			case WifiConnectionDifferentWifi:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.WifiConnectionDifferentWifi));
				break;
			case WifiConnectionNotConnectToWifi:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.WifiConnectionNotConnectToWifi));
				break;
			case DisconnectionTimeout:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.DisconnectionTimeout));
				break;
			case DisconnectionFailed:
				this.mDialogBuilder = DialogBuilder.newInstance(this.getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.DisconnectionFailed));
				break;
			default:
				break;
		}
	}

	public IDevicesPresenter getIDevicesPresenter() {
		return this.mIDevicesPresenter;
	}

	/**
	 * Shows the fragment for the current connection point, updates the nearby menu item and the
	 * filter label, asks the presenter to reload devices, and shows the energy drawer entries only
	 * in Lan mode.
	 */
	private void reload() {
		MenuItem menuItem = null;
		if (this.mMenu != null) {
			menuItem = this.mMenu.findItem(R.id.menu_devices_nearby);
		}
		if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
			// Assumes the presenter exists, which holds once initData has run in onCreate.
			this.setFragment(this.mIDevicesPresenter.getDevicesData().mLanIndex);
			if (menuItem != null) {
				menuItem.setVisible(true);
				switch (this.mIDevicesPresenter.getDevicesData().mLanIndex) {
					case 0:
						menuItem.setIcon(R.drawable.btn_nearby_off);
						// The label is reset to the plain all or nearby count here;
						// updateDevicesCount later replaces it with the text for the active
						// filter.
						this.mFilterTextView.setText(String.format(this.getString(R.string.devices_tab_all), Integer.toString(this.mIDevicesPresenter.getAllDevicesCount())));
						break;
					case 1:
						menuItem.setIcon(R.drawable.btn_nearby_on);
						mFilterTextView.setText(String.format(this.getString(R.string.devices_tab_nearby), Integer.toString(this.mIDevicesPresenter.getNearbyDevicesCount())));
						break;
					default:
						break;
				}
			}
		} else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
			// Controller mode always uses fragment index 3 and hides the nearby toggle, since it
			// has no nearby view.
			this.setFragment(3);
			if (menuItem != null) {
				menuItem.setVisible(false);
			}
		}

		this.mIDevicesPresenter.reloadDevices();

		if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
			if (this.getNavigationView() != null) {
				Menu menu = this.getNavigationView().getMenu();
				menu.findItem(R.id.nav_energy).setVisible(true);
				menu.findItem(R.id.nav_energy_group).setVisible(true);
			}
		} else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
			if (this.getNavigationView() != null) {
				Menu menu = this.getNavigationView().getMenu();
				menu.findItem(R.id.nav_energy).setVisible(false);
				menu.findItem(R.id.nav_energy_group).setVisible(false);
			}
		}
	}

	private void showSplash(boolean visible) {
		if (visible) {
			// Splash mode hides the drawer and goes fullscreen; the else branch reverses both
			// flags and shows the switcher.
			this.mSplash.setVisibility(View.VISIBLE);
			this.mDrawerLayout.setVisibility(View.GONE);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// Any pending timer is cancelled first, so repeated calls never leave two callbacks
			// that would each run onTimeUp.
			if (this.mSplashRunnable != null) {
				mHandler.removeCallbacks(this.mSplashRunnable);
				this.mSplashRunnable = null;
			}
			// The activity is passed to the runnable as its ITimerRegistration, and onTimeUp is
			// the callback that ends the splash.
			this.mSplashRunnable = new TimerRunnable(this);
			mHandler.postDelayed(this.mSplashRunnable, SPLASH_TIMER);
		} else {
			this.mSplash.setVisibility(View.GONE);
			this.mDrawerLayout.setVisibility(View.VISIBLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (this.mConnectionPointSwitcher != null) {
				this.mConnectionPointSwitcher.setVisibility(true);
			}
		}
	}

	private void setFragment(int index) {
		// No transaction is attempted while the activity is not visible; the next reload from
		// onResume shows the right fragment.
		if (!this.getVisibility()) {
			return;
		}
		if (this.mFragmentManager == null) {
			this.mFragmentManager = this.getSupportFragmentManager();
		}
		if (this.mFragmentManager == null) {
			return;
		}
		if (this.mDevicesFragmentMap.containsKey(index)) {
			// A cached fragment only refreshes its status; a new one gets the activity and
			// presenter plus its page index as the "page_index" argument.
			this.mCurrentDevicesFragment = this.mDevicesFragmentMap.get(index);
			this.mCurrentDevicesFragment.updateStatus();
		} else {
			this.mCurrentDevicesFragment = new DevicesFragment();
			this.mCurrentDevicesFragment.setData(this, this.mIDevicesPresenter);
			Bundle bundle = new Bundle();
			bundle.putInt("page_index", index);
			this.mCurrentDevicesFragment.setArguments(bundle);
			this.mDevicesFragmentMap.put(index, this.mCurrentDevicesFragment);
		}

		FragmentTransaction fragmentTransaction = this.mFragmentManager.beginTransaction();
		// Replace swaps out whatever fragment is in the frame, so exactly one devices page is
		// attached at a time.
		fragmentTransaction.replace(R.id.frameLayout, this.mCurrentDevicesFragment);
		fragmentTransaction.commit();
	}

	private void dismissDialog() {
		// Both dialog holders are dismissed and cleared, so a later call finds nothing left to
		// close.
		if (this.mDialogBuilder != null) {
			this.mDialogBuilder.dismissDialog();
			this.mDialogBuilder = null;
		}

		if (this.mDialogFragmentBuilder != null) {
			this.mDialogFragmentBuilder.dismissDialog();
			this.mDialogFragmentBuilder = null;
		}
	}

	private void checkPermission() {
		// A result of 0 equals PackageManager.PERMISSION_GRANTED, so each flag is true when that
		// permission is held.
		boolean bluetoothPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.BLUETOOTH) == 0;
		Log.d(TAG, "checkPermission(), bluetoothPermission = " + bluetoothPermission);
		boolean bluetoothAdminPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN) == 0;
		Log.d(TAG, "checkPermission(), bluetoothAdminPermission = " + bluetoothAdminPermission);
		boolean accessCoarseLocationPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == 0;
		Log.d(TAG, "checkPermission(), accessCoarseLocationPermission = " + accessCoarseLocationPermission);
		boolean accessFineLocationPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == 0;
		Log.d(TAG, "checkPermission(), accessFineLocationPermission = " + accessFineLocationPermission);
		boolean accessWifiStatePermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_WIFI_STATE) == 0;
		Log.d(TAG, "checkPermission(), accessWifiStatePermission = " + accessWifiStatePermission);
		boolean accessNetworkStatePermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) == 0;
		Log.d(TAG, "checkPermission(), accessNetworkStatePermission = " + accessNetworkStatePermission);
		boolean changeWifiStatePermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CHANGE_WIFI_STATE) == 0;
		Log.d(TAG, "checkPermission(), changeWifiStatePermission = " + changeWifiStatePermission);
		boolean internetPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.INTERNET) == 0;
		Log.d(TAG, "checkPermission(), internetPermission = " + internetPermission);
		boolean wakeLockPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WAKE_LOCK) == 0;
		Log.d(TAG, "checkPermission(), wakeLockPermission = " + wakeLockPermission);
		boolean readPhoneStatePermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == 0;
		Log.d(TAG, "checkPermission(), readPhoneStatePermission = " + readPhoneStatePermission);
		boolean readLogsPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_LOGS) == 0;
		Log.d(TAG, "checkPermission(), readLogsPermission = " + readLogsPermission);
		boolean cameraPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA) == 0;
		Log.d(TAG, "checkPermission(), cameraPermission = " + cameraPermission);
		boolean writeExternalStoragePermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0;
		Log.d(TAG, "checkPermission(), writeExternalStoragePermission = " + writeExternalStoragePermission);

		// Only permissions not yet held are collected, in a fixed order, so the user gets one
		// combined request.
		List<String> permissions = new ArrayList<String>();
		if (!bluetoothPermission) {
			permissions.add(Manifest.permission.BLUETOOTH);
		}
		if (!bluetoothAdminPermission) {
			permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
		}
		if (!accessCoarseLocationPermission) {
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (!accessFineLocationPermission) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (!accessWifiStatePermission) {
			permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
		}
		if (!accessNetworkStatePermission) {
			permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (!changeWifiStatePermission) {
			permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
		}
		if (!internetPermission) {
			permissions.add(Manifest.permission.INTERNET);
		}
		if (!wakeLockPermission) {
			permissions.add(Manifest.permission.WAKE_LOCK);
		}
		if (!readPhoneStatePermission) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (!readLogsPermission) {
			permissions.add(Manifest.permission.READ_LOGS);
		}
		if (!cameraPermission) {
			permissions.add(Manifest.permission.CAMERA);
		}
		if (!writeExternalStoragePermission) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		// When everything is already granted, no request is made and onRequestPermissionsResult is
		// not called for it.
		if (!permissions.isEmpty()) {
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_PERMISSION_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_CODE) {
			// Empty or mismatched arrays are ignored; the system can return empty arrays when the
			// request is interrupted.
			if (permissions.length == 0 || grantResults.length == 0 || permissions.length != grantResults.length) {
				return;
			}
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "onRequestPermissionsResult(), user doesn't grant " + permissions[i]);
				} else {
					// Coarse location is the grant that restarts a device scan; a refusal of any
					// permission is only logged.
					if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
						if (this.mIDevicesPresenter != null) {
							this.mIDevicesPresenter.scanDevices();
						}
					}
				}
			}
		}
	}
}
