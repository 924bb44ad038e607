/*
 * Light whose state lives in a SerializableControllerDevice record and whose actions are forwarded
 * to a Controller. setSerializableControllerDevice stores the record and copies its name, power,
 * dim, energy, BLE and info fields into the light through syncStatus. Action methods send the
 * command first and then set the local field. setState and setFirmwareNewVersion derive the
 * firmware update status from the record, which, like the Controller, must be set before the
 * methods that read it.
 */
package com.alvavia.unifi.presenter.device;

import android.os.Handler;

import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.controller.SerializableControllerDevice;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.Log;

public class ControllerLight extends Light implements ControllerDevice {
    private final static String TAG = "ControllerLight";

    private Controller mController;
    /**
     * getState, getConnected and isAdopted read this record with no null check.
     */
    private SerializableControllerDevice mSerializableControllerDevice;

    private FirmwareUpdateStatus mFirmwareUpdateStatus = FirmwareUpdateStatus.Idle;

    public ControllerLight(Product product, String mac, String name, String showingName, DeviceManager deviceManager) {
        super(product, mac, name, showingName, deviceManager);
    }

    @Override
    public void setController(Controller controller) {
        mController = controller;
    }

    @Override
    public void setSerializableControllerDevice(SerializableControllerDevice serializableControllerDevice) {
        mSerializableControllerDevice = serializableControllerDevice;
        // The field is assigned before syncStatus runs because syncStatus, and
        // setFirmwareNewVersion inside it, read from it.
        syncStatus();
    }

    @Override
    public SerializableControllerDevice getSerializableControllerDevice() {
        return mSerializableControllerDevice;
    }

    @Override
    public boolean getConnected() {
        boolean connected = false;
        // A null state counts as disconnected. Only online, locating, adopting, unadopted and
        // adopted-by-another give true; every other string, known or not, gives false.
        if (mSerializableControllerDevice.getState() != null) {
            switch (mSerializableControllerDevice.getState()) {
                case "ADOPTED_BY_ANOTHER":
                case "ADOPTING":
                case "ONLINE":
                case "LOCATING":
                case "UNADOPTED":
                    connected = true;
                    break;
                case "RESETTING":
                case "RESTARTING":
                case "UPGRADING":
                case "OFFLINE":
                default:
                    break;
            }
        }
        return connected;
    }

    @Override
    public void getStatus() {
        mController.getStatus(this);
    }

    @Override
    public void getInfo() {
        mController.getInfo(this);
    }

    @Override
    public void setShowingName(String showingName) {
        super.setShowingName(showingName);

        Log.d(TAG, "setShowingName(), device = " + getName() + ", showingName = " + showingName + ", getShowingName() = " + getShowingName());
        // The name sent is read back through getShowingName after the superclass stores it.
        mController.setDeviceName(getShowingName(), this);
    }

    @Override
    public void setShowingNameSync(String showingName) {
        // Local only, so syncStatus can load the record's name without sending it back.
        super.setShowingName(showingName);
    }

    @Override
    public void power(boolean power) {
        mController.power(power, this);

        // Set locally right after sending, not from a reply.
        setPower(power);
    }

    @Override
    public void dim(int level) {
        mController.dim(level, this);

        setDim(level);
        // Dimming while off also powers on: dim(60) on an off light sends the dim command and then
        // a power(true) command.
        if (!getPower()) {
            power(true);
        }
    }

    @Override
    public void locate() {
        mController.locate(this);
    }

    @Override
    public void stopLocate() {
        mController.stopLocate(this);
    }

    @Override
    public void reboot() {
        mController.reboot(this);
    }

    @Override
    public void factoryReset() {
        mController.factoryReset(this);
    }

    @Override
    public void setFirmwareNewVersion(String firmwareNewVersion) {
        // Idle unless connected and adopted; in that case the literal string "null" gives Latest
        // and anything else gives NeedUpdate. E.g. an online, adopted light offered a version
        // string gets NeedUpdate.
        if (getConnected() && isAdopted()) {
            if (!"null".equals(firmwareNewVersion)) {
                setFirmwareUpdateStatus(FirmwareUpdateStatus.NeedUpdate);
            } else {
                setFirmwareUpdateStatus(FirmwareUpdateStatus.Latest);
            }
        } else {
            setFirmwareUpdateStatus(FirmwareUpdateStatus.Idle);
        }

        super.setFirmwareNewVersion(firmwareNewVersion);
    }

    @Override
    public void firmwareUpgrade(Handler handler) {
        mController.firmwareUpgrade(this, handler);
    }

    @Override
    public void adopt() {
        mController.adopt(this);
    }

    /**
     * Adoption comes only from the record, not from any local field.
     */
    @Override
    public boolean isAdopted() {
        return mSerializableControllerDevice.getAdopted();
    }

    @Override
    public void synchronization() {
        mController.synchronization(this);
    }

    @Override
    public void setBleEnabled(boolean ble_enabled, boolean controller) {
        // Unchanged values are ignored; the controller flag decides whether a change is also sent,
        // and syncStatus passes false.
        if (getBleEnabled() != ble_enabled) {
            if (controller) {
                mController.bleEnabled(ble_enabled, this);
            }

            super.setBleEnabled(ble_enabled, controller);
        }
    }

    /**
     * Copies every non-null status and info field of the record into the light, leaving absent
     * ones unchanged. Output and BLE enable are 1 for on, and energy is divided by 1000, so 750
     * becomes "0.75".
     */
    private void syncStatus() {
        setShowingNameSync(mSerializableControllerDevice.getName());

        if (mSerializableControllerDevice.getControllerDeviceStatus() != null) {
            if (mSerializableControllerDevice.getControllerDeviceStatus().getOutput() != null) {
                setPower(mSerializableControllerDevice.getControllerDeviceStatus().getOutput() == 1);
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getLed() != null) {
                setDim(mSerializableControllerDevice.getControllerDeviceStatus().getLed());
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getEnergy() != null) {
                setEnergy(String.valueOf((double)mSerializableControllerDevice.getControllerDeviceStatus().getEnergy()/1000.0));
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getBleEnable() != null) {
                setBleEnabled(mSerializableControllerDevice.getControllerDeviceStatus().getBleEnable() == 1, false);
            }
        }

        if (mSerializableControllerDevice.getControllerDeviceInfo() != null) {
            if (mSerializableControllerDevice.getControllerDeviceInfo().getLinkedSsid() != null) {
                setConnectedWifi(mSerializableControllerDevice.getControllerDeviceInfo().getLinkedSsid());
            }
            if (mSerializableControllerDevice.getControllerDeviceInfo().getUptime() != null) {
                setUptime(mSerializableControllerDevice.getControllerDeviceInfo().getUptime());
            }
            if (mSerializableControllerDevice.getControllerDeviceInfo().getDevfwUpgrade() != null) {
                // Runs the firmware status logic, which needs the record's state and adoption
                // flag.
                setFirmwareNewVersion(mSerializableControllerDevice.getControllerDeviceInfo().getDevfwUpgrade());
            }
            if (mSerializableControllerDevice.getControllerDeviceInfo().getVersion() != null) {
                setFirmware(mSerializableControllerDevice.getControllerDeviceInfo().getVersion());
            }
            if (mSerializableControllerDevice.getControllerDeviceInfo().getOutgoingIface() != null) {
                setOutgoingInterface(mSerializableControllerDevice.getControllerDeviceInfo().getOutgoingIface());
            }
        }
    }

    @Override
    public String getState() {
        return mSerializableControllerDevice.getState();
    }

    /**
     * Stores the state in the record before reacting: UPGRADING sets the update status to
     * Processing, and ONLINE after that turns it into Success. A null state throws at the switch.
     */
    @Override
    public void setState(String state) {
        mSerializableControllerDevice.setState(state);

        switch (state) {
            case "ONLINE":
                if (getFirmwareUpdateStatus() == FirmwareUpdateStatus.Processing) {
                    setFirmwareUpdateStatus(FirmwareUpdateStatus.Success);
                }
                break;
            case "UPGRADING":
                setFirmwareUpdateStatus(FirmwareUpdateStatus.Processing);
                break;
        }
    }
}
