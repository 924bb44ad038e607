/*
 * Holds one saved device's values as a read-only snapshot: its product type, names, addresses,
 * pass code and the names it controls, all set once by the constructor and read back through
 * getters.
 */
package com.alvavia.unifi.model.utility;

import com.alvavia.unifi.presenter.utility.Device;

import java.util.List;

/**
 * A row of DatabaseStorage's device table
 */
public class ModelDevice {

    /**
     * The product comes from the presenter's Device type; it is the only field not held as text or
     * as a list.
     */
    private Device.Product mProduct;
    private String mName;
    private String mIp;
    private String mMacAddress;
    private String mShowingName;
    private List<String> mDevices;
    private String mPassCode;

    public ModelDevice(Device.Product product, String name, String ip, String macAddress, String showingName,
                       List<String> devices, String passCode) {
        mProduct = product;
        mName = name;
        mIp = ip;
        mMacAddress = macAddress;
        mShowingName = showingName;
        // Stores the caller's list itself, not a copy, so later changes to that list show through
        // getDevices(); null stays null.
        mDevices = devices;
        mPassCode = passCode;
    }

    public Device.Product getProduct() {
        return mProduct;
    }

    public String getName() {
        return mName;
    }

    public String getIp() {
        return mIp;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getShowingName() {
        return mShowingName;
    }

    /**
     * Names of the devices a dimmer controls
     */
    public List<String> getDevices() {
        return mDevices;
    }

    public String getPassCode() {
        return mPassCode;
    }
}
