/*
 * Device group whose actions go to a Controller as group commands and are mirrored onto the local
 * group and member fields. Methods ending in Sync set only local state and send nothing, while the
 * plain setters and actions also call the Controller. setController must run before any method
 * that forwards.
 */
package com.alvavia.unifi.presenter.device;

import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.controller.SerializableControllerGroup;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;

import java.util.ArrayList;
import java.util.List;

public class ControllerGroup extends DeviceGroup implements ControllerObject {
    private Controller mController;
    /**
     * Stored and returned here only; nothing in this class reads it.
     */
    private SerializableControllerGroup mSerializableControllerGroup;

    public ControllerGroup(String groupId, String name, List<Device> devices, DeviceManager deviceManager) {
        super(groupId, name, devices, deviceManager, false);
    }

    public void setController(Controller controller) {
        mController = controller;
    }

    public void setSerializableControllerGroup(SerializableControllerGroup serializableControllerGroup) {
        mSerializableControllerGroup = serializableControllerGroup;
    }

    public SerializableControllerGroup getSerializableControllerGroup() {
        return mSerializableControllerGroup;
    }

    @Override
    public boolean getConnected() {
        return super.getConnected();
    }

    @Override
    public void setShowingName(String showingName) {
        super.setShowingName(showingName);

        mController.setGroupName(getShowingName(), this);
    }

    public void setShowingNameSync(String showingName) {
        super.setShowingName(showingName);
    }

    /**
     * Diffs current members against the new list by device name. Current members missing from the
     * list give remove ids, and new entries not matched by a kept member give add ids. Only
     * ControllerDevice entries contribute ids, and removeAll drops kept members by equals, not by
     * name. E.g. current {A,B}, new {B,C}, with B the same object in both: remove [A], add [C].
     */
    @Override
    public void setDevices(List<Device> devices) {
        List<String> add = new ArrayList<>();
        List<String> remove  = new ArrayList<>();
        List<Device> keep = new ArrayList<>();
        List<Device> addDevices = new ArrayList<>();

        for (Device device : devices) {
            addDevices.add(device);
        }

        for (Device device1 : getDevices()) {
            boolean exist = false;
            for (Device device2 : devices) {
                if (device1.getName().equals(device2.getName())) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                if (device1 instanceof ControllerDevice) {
                    remove.add(((ControllerDevice)device1).getSerializableControllerDevice().getId());
                }
            } else {
                keep.add(device1);
            }
        }
        addDevices.removeAll(keep);
        for (Device device : addDevices) {
            if (device instanceof ControllerDevice) {
                add.add(((ControllerDevice)device).getSerializableControllerDevice().getId());
            }
        }

        // The diff is sent before the new list is stored, since the loop above needs getDevices to
        // return the old members.
        mController.setGroupDevices(add, remove, this);

        super.setDevices(devices);
    }

    /**
     * Sends one group command, then sets power locally on the group and on each current member.
     */
    @Override
    public void power(boolean power) {
        mController.groupPower(power, this);

        setPowerManually(power);
    }

    /**
     * A level equal to the group's current one sends nothing. Otherwise dimming an off group also
     * turns it on through power(true).
     */
    @Override
    public synchronized void dim(int level) {
        if (level != getDim()) {
            mController.groupDim(level, this);
            setDimManually(level);
            if (!getPower()) {
                power(true);
            }
        }
    }

    public void setDevicesSync(List<Device> devices) {
        super.setDevices(devices);
    }

    @Override
    public void synchronization() {
        mController.groupSynchronization(this);
    }

    /**
     * Calls setDim rather than dim on each member, because the single group command has already
     * been sent.
     */
    private void setDimManually(int level) {
        setDim(level);
        for (Device device : getDevices()) {
            device.setDim(level);
        }
    }

    private void setPowerManually(boolean power) {
        setPower(power);
        for (Device device : getDevices()) {
            device.setPower(power);
        }
    }
}
