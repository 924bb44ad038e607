package com.alvavia.unifi.model.utility;

import java.util.List;

/**
 * A row of DatabaseStorage's group table
 */
public class ModelGroup {

    private String mName;
    private String mShowingName;
    private List<String> mDevices;

    public ModelGroup(String name, String showingName, List<String> devices) {
        mName = name;
        mShowingName = showingName;
        mDevices = devices;
    }

    public String getName() {
        return mName;
    }

    public String getShowingName() {
        return mShowingName;
    }

    /**
     * Names of the devices in the group
     */
    public List<String> getDevices() {
        return mDevices;
    }
}
