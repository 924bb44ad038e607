/*
 * Drives a QR-code scanning screen that picks devices for a group and for quick setup of dimmers.
 * The constructor binds to MainService. Once it connects, every device known to the DeviceManager
 * gets a DeviceSelector, and the shared QRCodeScannerData counts are filled per product. A
 * selector starts selected when its device belongs to the group named at construction. Scanned
 * codes arrive through the barcode callback, are dropped when repeated, and are parsed on the
 * service's worker thread into a MAC address that matches an existing device or creates a new one.
 * setAction applies view commands to the selectors, the counts and the DeviceManager, and the view
 * reads the data back after each updateStatus call.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.interfaces.IQRCodeScannerPresenter;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.view.interfaces.IQRCodeScannerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter that owns the selection state; onDestroy must be called to clear the quick-setup
 * dimmers and release the service binding made in the constructor.
 */
public class QRCodeScannerPresenter implements IQRCodeScannerPresenter {

    private IQRCodeScannerView mIQRCodeScannerView;
    private Context mContext;
    private MainService mMainService;
    private DeviceManager mDeviceManager;
    private String mGroupName;
    /**
     * One entry per known device plus any created from scans; entries are appended and never
     * removed, so the order is the DeviceManager order followed by scan order.
     */
    private List<DeviceSelector> mDeviceSelectors = new ArrayList<>();
    /**
     * Group whose name matched mGroupName on connection; stays null when no name was given or none
     * matched, and then group updates in Save, SetName and Finish are skipped.
     */
    private DeviceGroup mDeviceGroup;
    /**
     * Text of the latest scan, used to ignore the same code seen on consecutive frames.
     */
    private String mLastText;
    /**
     * Indexed by Device.Product.value(); only the Light and Dimmer slots can become true, from the
     * product list passed to the constructor, and they decide which three-line codes are accepted.
     */
    private boolean[] mProductSupported = new boolean[Device.Product.values().length];
    private QRCodeScannerData mQRCodeScannerData;
    /**
     * Selector of the device from the most recent accepted scan; SelectDevice actions act on it,
     * so a scan must be accepted before one is sent.
     */
    private DeviceSelector mCurrentDeviceSelector;
    private IQRCodeScannerView.Mode mMode;
    private ArrayList<Integer> mProductList;

    /**
     * Callbacks for the MainService binding; until the connection arrives mMainService is null, no
     * selectors exist and scans are not processed.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder)service).getService();
            mDeviceManager = mMainService.getDeviceManager();
            // Searches for the group by name without breaking out of the loop, so if several
            // groups share the name the last one in the list wins; the cast expects each match to
            // be a DeviceGroup.
            List<IGroup> mGroups = mDeviceManager.getGroups();
            if (mGroupName != null) {
                for (IGroup group : mGroups) {
                    if (group.getName().equals(mGroupName)) {
                        mDeviceGroup = (DeviceGroup)group;
                    }
                }
            }
            List<Device> devices = mDeviceManager.getDevices();
            boolean result;
            // Membership is decided by device name, not identity: a device is pre-selected when
            // any group member has an equal name, and its product's count rises by one. For
            // example, a group holding two lights yields a Light count of 2.
            for (Device device : devices) {
                DeviceSelector deviceSelector = new DeviceSelector();
                deviceSelector.mDevice = device;
                result = false;
                if (mDeviceGroup != null) {
                    for (Device tmp : mDeviceGroup.getDevices()) {
                        if (device.getName().equals(tmp.getName())) {
                            result = true;
                            break;
                        }
                    }
                }
                if (result) {
                    deviceSelector.mSelected = true;
                    mQRCodeScannerData.mCounts[device.getProduct().value()]++;
                } else {
                    deviceSelector.mSelected = false;
                }
                mDeviceSelectors.add(deviceSelector);
            }
            // When a view is attached it first receives the group's display name, then refreshes
            // to show the counts.
            if (mIQRCodeScannerView != null) {
                if (mDeviceGroup != null) {
                    mIQRCodeScannerView.onNameGotten(mDeviceGroup.getShowingName());
                }
                mIQRCodeScannerView.updateStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; mDeviceManager and the selectors keep their
            // old values.
            mMainService = null;
        }
    };

    private BarcodeCallback mBarcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // A null text or one equal to the previous scan is ignored, yet the text is still
            // stored, so the same code is handled once until a different code is read. This also
            // applies when the service is not yet connected: the code is remembered but not
            // processed, and scanning it again right away does nothing.
            if (result.getText() == null || result.getText().equals(mLastText)) {
                mLastText = result.getText();
                return;
            }
            mLastText = result.getText();
            if (null != mMainService) {
                // Parsing and device lookups run on the service's worker thread rather than in the
                // scanner callback.
                mMainService.getWorkerThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onBarcodeResultGotten(result);
                    }
                });
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * productList holds Device.Product.value() numbers; only entries equal to the Light or Dimmer
     * values mark a product as supported, others are ignored, and a null list leaves none
     * supported so every three-line code is rejected.
     */
    public QRCodeScannerPresenter(IQRCodeScannerView iQRCodeScannerView, Context context, String groupName, ArrayList<Integer> productList, IQRCodeScannerView.Mode mode) {
        mIQRCodeScannerView = iQRCodeScannerView;
        mContext = context;
        mGroupName = groupName;
        mProductList = productList;
        mMode = mode;
        mQRCodeScannerData = new QRCodeScannerData();

        if (productList != null) {
            for (Integer product : productList) {
                if (product == Device.Product.Light.value()) {
                    mProductSupported[Device.Product.Light.value()] = true;
                }
                if (product == Device.Product.Dimmer.value()) {
                    mProductSupported[Device.Product.Dimmer.value()] = true;
                }
            }
        }

        // Binding is asynchronous; the selectors and counts stay empty until onServiceConnected
        // runs.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        // Runs only after the service connected and built selectors; recounts selected devices
        // from zero and deselects entries whose selection no longer holds.
        if (mDeviceManager != null && !mDeviceSelectors.isEmpty()) {
            for (int index = 0; index < mQRCodeScannerData.mCounts.length; index++) {
                mQRCodeScannerData.mCounts[index] = 0;
            }
            boolean result;
            for (DeviceSelector deviceSelector : mDeviceSelectors) {
                if (deviceSelector.mSelected) {
                    switch(deviceSelector.mDevice.getProduct()) {
                        // A selected light stays selected only if the group still holds a device
                        // with the same name; otherwise it is deselected and not counted.
                        case Light:
                            result = false;
                            for (Device dev : mDeviceGroup.getDevices()) {
                                if (deviceSelector.mDevice.getName().equals(dev.getName())) {
                                    result = true;
                                    break;
                                }
                            }
                            if (result) {
                                mQRCodeScannerData.mCounts[Device.Product.Light.value()]++;
                            } else {
                                deviceSelector.mSelected = false;
                            }
                            break;
                        case Dimmer:
                            // With no quick-setup dimmer list the method returns at once, so the
                            // remaining selectors are not counted and the view is not refreshed.
                            if (mDeviceManager.getQuickSetupDimmers() == null) {
                                return;
                            }
                            result = false;
                            // A selected dimmer stays selected only if a dimmer with the same name
                            // is in the quick-setup list stored by SetDimmers.
                            for (Dimmer dimmer : mDeviceManager.getQuickSetupDimmers()) {
                                if (deviceSelector.mDevice.getName().equals(dimmer.getName())) {
                                    result = true;
                                    break;
                                }
                            }
                            if (result) {
                                mQRCodeScannerData.mCounts[Device.Product.Dimmer.value()]++;
                            } else {
                                deviceSelector.mSelected = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (mIQRCodeScannerView != null) {
                mIQRCodeScannerView.updateStatus();
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Clears the quick-setup dimmer list so a later screen starts without this one's choices,
        // then releases the binding made in the constructor.
        if (mDeviceManager != null) {
            mDeviceManager.setQuickSetupDimmers(null);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void setDecoratedBarcodeView(DecoratedBarcodeView decoratedBarcodeView) {
        // A null view is ignored; otherwise decoding continues frame after frame and each result
        // goes to mBarcodeCallback.
        if (decoratedBarcodeView == null) {
            return;
        }
        decoratedBarcodeView.decodeContinuous(mBarcodeCallback);
    }

    @Override
    public QRCodeScannerData getData() {
        // Returns the object the presenter keeps mutating, so the view sees the counts and last
        // result as of its next read.
        return mQRCodeScannerData;
    }

    @Override
    public void setAction(Action action) {
        boolean haveDimmer;
        switch (action.mActionType) {
            case SelectDevice:
                // Selecting an already selected device, or deselecting an unselected one, changes
                // nothing and skips the refresh.
                if (mCurrentDeviceSelector.mSelected == action.mSelected) {
                    return;
                }
                switch (mCurrentDeviceSelector.mDevice.getProduct()) {
                    case Light:
                        // The count moves by one against the old state and is clamped at zero. For
                        // example, with a Light count of 2 and the current light selected, a
                        // deselect action gives 1; selecting an unselected light gives 3.
                        mQRCodeScannerData.mCounts[Device.Product.Light.value()] = mCurrentDeviceSelector.mSelected ?
                                mQRCodeScannerData.mCounts[Device.Product.Light.value()] - 1 :
                                mQRCodeScannerData.mCounts[Device.Product.Light.value()] + 1;
                        if (mQRCodeScannerData.mCounts[Device.Product.Light.value()] < 0) {
                            mQRCodeScannerData.mCounts[Device.Product.Light.value()] = 0;
                        }
                        break;
                    case Dimmer:
                        mQRCodeScannerData.mCounts[Device.Product.Dimmer.value()] = mCurrentDeviceSelector.mSelected ?
                                mQRCodeScannerData.mCounts[Device.Product.Dimmer.value()] - 1 :
                                mQRCodeScannerData.mCounts[Device.Product.Dimmer.value()] + 1;
                        if (mQRCodeScannerData.mCounts[Device.Product.Dimmer.value()] < 0) {
                            mQRCodeScannerData.mCounts[Device.Product.Dimmer.value()] = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Both the selector and the data's mSelected flag take the new state, so the
                // view's toggle matches the device shown from the last scan.
                mCurrentDeviceSelector.mSelected = action.mSelected;
                mQRCodeScannerData.mSelected = action.mSelected;
                if (mIQRCodeScannerView != null) {
                    mIQRCodeScannerView.updateStatus();
                }
                break;
            case Save:
                // Only selected lights become the group's members; selected dimmers are left out
                // and the group keeps its display name.
                List<Device> devices = new ArrayList<>();
                for (DeviceSelector deviceSelector : mDeviceSelectors) {
                    if (deviceSelector.mSelected &&
                            deviceSelector.mDevice.getProduct() == Device.Product.Light) {
                        devices.add(deviceSelector.mDevice);
                    }
                }
                if (mDeviceGroup != null) {
                    mDeviceManager.updateGroup(mDeviceGroup, mDeviceGroup.getShowingName(), devices);
                }
                // Records in private preferences that the scanner step was saved, whether or not a
                // group existed.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("ConfigurationSharedPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("qr_code_scanner", true);
                editor.apply();
                break;
            case SetName:
                if (mDeviceGroup != null) {
                    // Renames the group while passing a copy of its current device list, so
                    // membership stays the same.
                    mDeviceManager.updateGroup(mDeviceGroup, action.mName, new ArrayList<>(mDeviceGroup.getDevices()));
                }
                break;
            case SetDimmers:
                // Stores the selected dimmers in the DeviceManager; onResume later keeps a dimmer
                // selected only if it appears in this list.
                List<Dimmer> dimmers = new ArrayList<>();
                for (DeviceSelector deviceSelector : mDeviceSelectors) {
                    if (deviceSelector.mSelected &&
                            deviceSelector.mDevice.getProduct() == Device.Product.Dimmer) {
                        dimmers.add((Dimmer) deviceSelector.mDevice);
                    }
                }
                mDeviceManager.setQuickSetupDimmers(dimmers);
                break;
            case Finish:
                List<Dimmer> dimmerList = new ArrayList<>();
                List<Device> lights = new ArrayList<>();

                // Splits the selected devices by product; selected devices of any other product
                // are ignored.
                for (DeviceSelector deviceSelector : mDeviceSelectors) {
                    if (deviceSelector.mSelected &&
                            deviceSelector.mDevice.getProduct() == Device.Product.Dimmer) {
                        dimmerList.add((Dimmer) deviceSelector.mDevice);
                    }
                    if (deviceSelector.mSelected &&
                            deviceSelector.mDevice.getProduct() == Device.Product.Light) {
                        lights.add(deviceSelector.mDevice);
                    }
                }

                haveDimmer = false;

                // Each selected dimmer receives the selected lights along with its own linked list
                // and group id; only dimmers whose updateDevices returns true save their config
                // and set haveDimmer.
                for (Dimmer dimmer : dimmerList) {
                    if (dimmer.updateDevices(lights, dimmer.getLinkedDeviceList(), dimmer.getGroupId(), mDeviceManager)) {
                        dimmer.saveConfig();
                        haveDimmer = true;
                    }
                }

                // When at least one dimmer changed, every Light known to the DeviceManager saves
                // its config, not just the selected ones.
                if (haveDimmer) {
                    List<Device> dims = mDeviceManager.getDevices();
                    for (Device device : dims) {
                        if (device instanceof Light) {
                            ((Light) device).saveConfig();
                        }
                    }
                }

                // The group is replaced with the selected lights only if at least one light was
                // selected, so an empty selection leaves the group as it was.
                if (!lights.isEmpty() && mDeviceGroup != null) {
                    mDeviceManager.updateGroup(mDeviceGroup, mDeviceGroup.getShowingName(), lights);
                }

                if (mDeviceManager != null) {
                    mDeviceManager.setQuickSetupProcess(true);
                }

                // Tells the view whether any dimmer was updated.
                if (mIQRCodeScannerView != null) {
                    mIQRCodeScannerView.onFinish(haveDimmer);
                }

                break;
            case cancelFinish:
                // Deletes the group found at connection, then marks the quick-setup process as in
                // the Finish case.
                if (mDeviceManager != null) {
                    mDeviceManager.deleteGroup(mDeviceGroup);
                    mDeviceManager.setQuickSetupProcess(true);
                }
                break;
            default:
                break;
        }
    }

    private void onBarcodeResultGotten(BarcodeResult result) {
        // Splits the code on newlines; only one-line codes and three-line codes are handled, and
        // any other line count clears the shown result.
        String[] data = result.getText().split("\\n");
        if (data.length == 3 || data.length == 1) {
            String mac = null;

            // 灯泡的二维码进入以下逻辑
            if (data.length == 1) {
                // A one-line code must be exactly 19 characters, otherwise the result is cleared;
                // only its first 12 characters, read as pairs, form the MAC.
                if (data[0].length() == 19) {
                    data[0] = data[0].substring(0, 12);
                    mac = null;
                    // Format the first 12 hex characters as a colon-separated MAC address
                    for (int i = 0; i < data[0].length(); i+=2) {
                        // Each pair gets a trailing colon and the last colon is cut afterwards.
                        // For example, "AABBCCDDEEFF" builds "AA:BB:CC:DD:EE:FF:" and then
                        // "AA:BB:CC:DD:EE:FF".
                        mac = (i == 0 ? data[0].substring(i, i+2) : mac + data[0].substring(i, i+2)) +
                                ":";
                    }
                    if (mac != null) {
                        mac = mac.substring(0, mac.length() - 1);
                    }
                    boolean found = false;
                    // Known devices are matched by exact MAC string, so the case and separators
                    // must equal what getMacAddress returns.
                    for (DeviceSelector deviceSelector : mDeviceSelectors) {
                        if (deviceSelector.mDevice.getMacAddress().equals(mac)) {
                            found = true;
                            mCurrentDeviceSelector = deviceSelector;
                            break;
                        }
                    }
                    if (!found && mDeviceManager != null) {
                        // An unknown light gets a name made from the last six of the twelve
                        // characters, so "AABBCCDDEEFF" gives "ULED-AT-DDEEFF", passed as both
                        // names to createDevice; its new selector starts selected.
                        String ret = "ULED" + "-AT" + "-" + data[0].substring(6, 12);
                        Device device = mDeviceManager.createDevice(Device.Product.Light, ret, null, mac, ret, null, null, true);
                        DeviceSelector deviceSelector = new DeviceSelector();
                        deviceSelector.mDevice = device;
                        deviceSelector.mSelected = true;
                        mDeviceSelectors.add(deviceSelector);
                        mCurrentDeviceSelector = deviceSelector;
                    }

                    // The shown name and toggle state come from the matched or newly created
                    // device.
                    mQRCodeScannerData.mQRCodeResult = mCurrentDeviceSelector.mDevice.getShowingName();
                    mQRCodeScannerData.mSelected = mCurrentDeviceSelector.mSelected;
                    // Counts are rebuilt from all selectors rather than adjusted, so a newly
                    // created device is counted too.
                    for (int index = 0; index < mQRCodeScannerData.mCounts.length; index++) {
                        mQRCodeScannerData.mCounts[index] = 0;
                    }
                    for (DeviceSelector deviceSelector : mDeviceSelectors) {
                        if (deviceSelector.mSelected) {
                            switch(deviceSelector.mDevice.getProduct()) {
                                case Light:
                                    mQRCodeScannerData.mCounts[Device.Product.Light.value()]++;
                                    break;
                                case Dimmer:
                                    mQRCodeScannerData.mCounts[Device.Product.Dimmer.value()]++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // The view's enabled flag follows the device's connection state.
                    mQRCodeScannerData.mEnabled = mCurrentDeviceSelector.mDevice.getConnected();
                } else {
                    mQRCodeScannerData.mQRCodeResult = null;
                }
            }


            if (data.length == 3) {
                // A three-line code is rejected unless its second line names a supported product:
                // Light needs "ULED-AT" or "ULED-AC" in it, Dimmer needs "UDIM-AT" or "UDIM-AC".
                if (data[1] == null || (! (mProductSupported[Device.Product.Light.value()] &&
                        (data[1].contains("ULED" + "-AT") || data[1].contains("ULED" + "-AC")))) &&
                        ! (mProductSupported[Device.Product.Dimmer.value()] &&
                                (data[1].contains("UDIM" + "-AT") || data[1].contains("UDIM" + "-AC")))) {
                    mQRCodeScannerData.mQRCodeResult = null;
                } else if (data[0].length() >= 12) {
                    data[0] = data[0].substring(0, 12);
                    mac = null;
                    // Format the first 12 hex characters as a colon-separated MAC address
                    for (int i = 0; i < data[0].length(); i+=2) {
                        mac = (i == 0 ? data[0].substring(i, i+2) : mac + data[0].substring(i, i+2)) +
                                ":";
                    }
                    if (mac != null) {
                        mac = mac.substring(0, mac.length() - 1);
                    }
                    boolean found = false;
                    for (DeviceSelector deviceSelector : mDeviceSelectors) {
                        if (deviceSelector.mDevice.getMacAddress().equals(mac)) {
                            found = true;
                            mCurrentDeviceSelector = deviceSelector;
                            break;
                        }
                    }
                    if (!found && mDeviceManager != null) {
                        Device.Product product = Device.Product.Light;
                        // A new device's product comes from the second line, defaulting to Light,
                        // and that line also serves as both of its names.
                        if (data[1].contains("ULED")) {
                            product = Device.Product.Light;
                        } else if (data[1].contains("UDIM")) {
                            product = Device.Product.Dimmer;
                        }
                        Device device = mDeviceManager.createDevice(product, data[1], null, mac, data[1], null, null, true);
                        DeviceSelector deviceSelector = new DeviceSelector();
                        deviceSelector.mDevice = device;
                        deviceSelector.mSelected = true;
                        mDeviceSelectors.add(deviceSelector);
                        mCurrentDeviceSelector = deviceSelector;
                    }

                    mQRCodeScannerData.mQRCodeResult = mCurrentDeviceSelector.mDevice.getShowingName();
                    mQRCodeScannerData.mSelected = mCurrentDeviceSelector.mSelected;
                    for (int index = 0; index < mQRCodeScannerData.mCounts.length; index++) {
                        mQRCodeScannerData.mCounts[index] = 0;
                    }
                    for (DeviceSelector deviceSelector : mDeviceSelectors) {
                        if (deviceSelector.mSelected) {
                            switch(deviceSelector.mDevice.getProduct()) {
                                case Light:
                                    mQRCodeScannerData.mCounts[Device.Product.Light.value()]++;
                                    break;
                                case Dimmer:
                                    mQRCodeScannerData.mCounts[Device.Product.Dimmer.value()]++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    mQRCodeScannerData.mEnabled = mCurrentDeviceSelector.mDevice.getConnected();
                    // For a dimmer, its linked devices are fetched as well.
                    if (mCurrentDeviceSelector.mDevice.getProduct() == Device.Product.Dimmer) {
                        ((Dimmer) mCurrentDeviceSelector.mDevice).getLinkedDevices();
                    }
                } else {
                    mQRCodeScannerData.mQRCodeResult = null;
                }
            }

        } else {
            mQRCodeScannerData.mQRCodeResult = null;
        }

        // The view refreshes after every processed scan, including rejected ones, which show no
        // result.
        if (mIQRCodeScannerView != null) {
            mIQRCodeScannerView.updateStatus();
        }
    }
}
