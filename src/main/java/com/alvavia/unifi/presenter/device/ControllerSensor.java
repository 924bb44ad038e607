/*
 * Represents a sensor whose state mirrors a record kept by a controller and whose commands are
 * forwarded to that controller. Handing it a new SerializableControllerDevice runs syncStatus,
 * which copies name, power, dim, energy, PIR settings, sensor mode and device info into the Sensor
 * base state. Most command methods call the Controller first and then update the matching
 * base-class value locally. Both setController and setSerializableControllerDevice need to have
 * run before other methods, because mController and mSerializableControllerDevice are dereferenced
 * without null checks.
 */
package com.alvavia.unifi.presenter.device;

import android.os.Handler;

import com.alvavia.unifi.presenter.connection.RestfulApi;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.controller.SerializableControllerDevice;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControllerSensor extends Sensor implements ControllerDevice {

    private static final String TAG = "ControllerSensor";

    /**
     * Receives every outgoing command, with this sensor passed as the target device.
     */
    private Controller mController;
    /**
     * Controller-side record that getState, isAdopted, getConnected and syncStatus read from;
     * setState writes into it.
     */
    private SerializableControllerDevice mSerializableControllerDevice;
    /**
     * Local BLE flag kept apart from the base class; because it starts false, the first
     * setBleEnabled(true) reaches the controller.
     */
    private boolean mBleEnabled = false;

    public ControllerSensor(Device.Product product, String name, String mac, String version,
                            DeviceManager deviceManager) {
        super(product, name, mac, version, deviceManager);
    }

    @Override
    public void setController(Controller controller) {
        this.mController = controller;
    }

    @Override
    public void setSerializableControllerDevice(SerializableControllerDevice serializableControllerDevice) {
        this.mSerializableControllerDevice = serializableControllerDevice;
        // Each new record is pushed into the local fields at once, so getters reflect the latest
        // controller data.
        syncStatus();
    }

    @Override
    public SerializableControllerDevice getSerializableControllerDevice() {
        return mSerializableControllerDevice;
    }

    @Override
    public boolean getConnected()
    {
        // A null state counts as disconnected; of the non-null states, only the five listed below
        // count as connected, so for example "UPGRADING" yields false.
        String state = mSerializableControllerDevice.getState();
        if (state == null) {
            return false;
        }

        boolean isConnected = false;
        switch (mSerializableControllerDevice.getState()) {
            case "ADOPTED_BY_ANOTHER":
            case "ADOPTING":
            case "LOCATING":
            case "ONLINE":
            case "UNADOPTED":
                isConnected = true;
                break;
        }
        return isConnected;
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
        Log.d(TAG, "setShowingName(), device = " + getName() + ", showingName = " + showingName
                + ", getShowingName() = " + getShowingName());
        // Sends the value read back through getShowingName, so the controller receives whatever
        // the base setter actually stored.
        mController.setDeviceName(getShowingName(), this);
    }

    @Override
    public void setShowingNameSync(String showingName) {
        // Updates only the local name without calling the controller; syncStatus uses this so that
        // syncing from the controller does not send the name back.
        super.setShowingName(showingName);
    }

    @Override
    public void power(boolean power) {
        mController.power(power, this);

        // Local state is updated right after sending, without waiting for a reply.
        setPower(power);
    }

    @Override
    public void dim(int dim) {
        mController.dim(dim, this);

        setDim(dim);
        // Dimming a device that is off also powers it on, which sends a second, separate power
        // command.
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
    public void setFirmwareNewVersion(String newVersion)
    {
        // Update status needs both a connected and an adopted device; otherwise it is Idle
        // whatever the version. When both hold, the literal text "null" gives Latest and any other
        // string gives NeedUpdate.
        if (getConnected() && isAdopted()) {
            if (!"null".equals(newVersion)) {
                setFirmwareUpdateStatus(Device.FirmwareUpdateStatus.NeedUpdate);
            }
            else
            {
                setFirmwareUpdateStatus(Device.FirmwareUpdateStatus.Latest);
            }
        } else {
            setFirmwareUpdateStatus(Device.FirmwareUpdateStatus.Idle);
        }

        // The base class stores the version after the status has been chosen.
        super.setFirmwareNewVersion(newVersion);
    }

    @Override
    public void firmwareUpgrade(Handler handler) {
        mController.firmwareUpgrade(this, handler);
    }

    @Override
    public void adopt() {
        mController.adopt(this);
    }

    @Override
    public void synchronization() {
        mController.synchronization(this);
    }

    @Override
    public void getLinkedDevices() {
        mController.getLinkedDevices(this);
    }

    @Override
    public synchronized boolean updateDevices(List<Device> linkedDevices, List<String> linkedDeviceIds,
                                              String ssid, DeviceManager deviceManager) {
        List<String> linkedDeviceIdsTmp = new ArrayList<>();
        for (Device d : linkedDevices) {
            if (!(d instanceof ControllerDevice)) {
                continue;
            }

            linkedDeviceIdsTmp.add(((ControllerDevice) d).getSerializableControllerDevice().getId());
        }

        boolean linkedDeviceSizeEqual = (linkedDeviceIdsTmp.size() == linkedDeviceIds.size());
        // Despite its name, this flag is true when the lists differ; a size mismatch sets it
        // before any ids are compared.
        boolean linkedDeviceEqual = !linkedDeviceSizeEqual;
        if (linkedDeviceSizeEqual) {
            for (String id : linkedDeviceIds) {
                boolean isEqual = false;
                for (String idTmp : linkedDeviceIdsTmp) {
                    if (id.equals(idTmp)) {
                        isEqual = true;
                        break;
                    }
                }

                if (!isEqual) {
                    linkedDeviceEqual = true;
                    break;
                }
            }
        }

        if (linkedDeviceEqual) {
            mController.setSensorLinkedDevices(linkedDeviceIdsTmp, this);
            setGroupChanged(true);
        }

        return linkedDeviceEqual;
    }

    @Override
    public boolean isAdopted() {
        return mSerializableControllerDevice.getAdopted();
    }

    @Override
    public void setBleEnabled(boolean enabled, boolean isEventFromHw) {
        // Only a real change is sent, and it updates both the local flag and the base class.
        if (getBleEnabled() != enabled) {
            mController.bleEnabled(enabled, this);
            mBleEnabled = enabled;
            super.setBleEnabled(enabled, isEventFromHw);
        }
    }

    @Override
    public boolean getBleEnabled() {
        return mBleEnabled;
    }

    @Override
    public void duration(int duration) {
        mController.motionDuration(duration, this);
        super.setDuration(duration);
    }

    @Override
    public void pirEnabled(boolean enabled) {
        mController.motionEnabled(enabled, this);
        super.setPirEnabled(enabled);
    }

    @Override
    public void pirSensitivity(PirSensitivity sensitivity) {
        // The controller receives the numeric sensitivity value, while the base class keeps the
        // enum.
        mController.motionSensitivity(sensitivity.value(), this);
        super.setPirSensitivity(sensitivity);
    }

    @Override
    public void getPirPolicySync() {
        mController.getPirPolicySync(this);
    }

    @Override
    public void setPirPolicySync(PirPolicy policy) {
        mController.setPirPolicySync(policy, this);
        super.setPirPolicy(policy);
    }

    /**
     * Converts a controller PIR policy reply into a PirPolicy and stores it locally without
     * sending anything back. A null reply, or an empty or null actions or postActions list, is
     * logged and leaves the policy unchanged. Target "output" with value "1" means power on;
     * target "led" is parsed as an integer dim level, so a non-numeric value throws
     * NumberFormatException. A later entry for the same target overwrites an earlier one.
     */
    public void setPirPolicy(RestfulApi.GetPirPolicySyncResponse getPirPolicySyncResponse) {
        if (getPirPolicySyncResponse == null) {
            Log.e(TAG, "setPirPolicy(), getPirPolicySyncResponse is invalid");
            return;
        }

        List<RestfulApi.GetPirPolicySyncAction> actions = getPirPolicySyncResponse.getActions();
        List<RestfulApi.GetPirPolicySyncAction> postActions = getPirPolicySyncResponse.getPostActions();
        if (actions == null || actions.isEmpty() || postActions == null || postActions.isEmpty()) {
            Log.e(TAG, "setPirPolicy(), actions or postActions is invalid");
            return;
        }

        PirPolicy policy = new PirPolicy();
        for (RestfulApi.GetPirPolicySyncAction action : actions) {
            if ("output".equals(action.getTarget())) {
                policy.mAction.mPower = "1".equals(action.getValue());
            }
            if ("led".equals(action.getTarget())) {
                policy.mAction.mDim = Integer.valueOf(action.getValue());
            }
        }

        for (RestfulApi.GetPirPolicySyncAction action : postActions) {
            if ("output".equals(action.getTarget())) {
                policy.mPostAction.mPower = "1".equals(action.getValue());
            }
            if ("led".equals(action.getTarget())) {
                policy.mPostAction.mDim = Integer.valueOf(action.getValue());
            }
        }

        super.setPirPolicy(policy);
    }

    @Override
    public void sensorMode(SensorMode mode) {
        // The mode goes out as the decimal string of its value, for example Pir becomes "2".
        mController.sensorMode(String.valueOf(mode.value()), this);
        super.setSensorMode(mode);
    }

    /**
     * Each field is copied only when it is non-null, so fields missing from the record keep their
     * previous local values.
     */
    private void syncStatus() {
        setShowingNameSync(mSerializableControllerDevice.getName());

        if (mSerializableControllerDevice.getControllerDeviceStatus() != null) {
            if (mSerializableControllerDevice.getControllerDeviceStatus().getOutput() != null) {
                // An output of 1 means on; any other number means off.
                setPower(mSerializableControllerDevice.getControllerDeviceStatus().getOutput() == 1);
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getLed() != null) {
                setDim(mSerializableControllerDevice.getControllerDeviceStatus().getLed());
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getEnergy() != null) {
                // Energy is divided by 1000 and stored as text, for example 2500 becomes "2.5".
                setEnergy(String.valueOf(mSerializableControllerDevice.getControllerDeviceStatus().getEnergy().doubleValue() / 1000.0));
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getPirEnable() != null) {
                setPirEnabled(mSerializableControllerDevice.getControllerDeviceStatus().getPirEnable() == 1);
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getPirSense() != null) {
                setPirSensitivity(PirSensitivity.getPirSensitivity(mSerializableControllerDevice.getControllerDeviceStatus().getPirSense()));
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getLightOnTimeout() != null) {
                setDuration(mSerializableControllerDevice.getControllerDeviceStatus().getLightOnTimeout());
            }
            if (mSerializableControllerDevice.getControllerDeviceStatus().getTriggerMode() != null) {
                // The trigger mode is applied only when every character is a digit, and it is then
                // used as an index into SensorMode, for example "2" gives Pir.
                char[] numbers = mSerializableControllerDevice.getControllerDeviceStatus().getTriggerMode().toCharArray();
                boolean isNumber = true;
                for (char number : numbers) {
                    if (!Character.isDigit(number)) {
                        isNumber = false;
                        break;
                    }
                }
                if (isNumber) {
                    setSensorMode(SensorMode.values()[Integer.valueOf(mSerializableControllerDevice.getControllerDeviceStatus().getTriggerMode())]);
                }
            }
        }

        if (mSerializableControllerDevice.getControllerDeviceInfo() != null) {
            if (mSerializableControllerDevice.getControllerDeviceInfo().getLinkedSsid() != null) {
                setConnectedWifi(mSerializableControllerDevice.getControllerDeviceInfo().getLinkedSsid());
            }
            if (mSerializableControllerDevice.getControllerDeviceInfo().getUptime() != null) {
                setUptime(mSerializableControllerDevice.getControllerDeviceInfo().getUptime().intValue());
            }
            if (mSerializableControllerDevice.getControllerDeviceInfo().getDevfwUpgrade() != null) {
                // This goes through the overridden setter, so the update status is derived from
                // the connectivity and adoption state at the time of syncing.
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
     * Writes the state into the record and advances the firmware update status: UPGRADING sets
     * Processing, and ONLINE turns Processing into Success. Any other state leaves the status as
     * it is.
     */
    @Override
    public void setState(String state) {
        mSerializableControllerDevice.setState(state);

        switch (state) {
            case "ONLINE":
                if (getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.Processing) {
                    setFirmwareUpdateStatus(Device.FirmwareUpdateStatus.Success);
                }
                break;
            case "UPGRADING":
                setFirmwareUpdateStatus(Device.FirmwareUpdateStatus.Processing);
                break;
        }
    }
}
