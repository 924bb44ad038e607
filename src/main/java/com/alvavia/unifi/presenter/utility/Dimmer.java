/*
 * Models a dimmer that is itself a device and also acts as a group of the devices it controls.
 * Commands go out as JSON over the device's MQTT connection, each tagged with the connection's
 * client ID as token, and each command method first returns quietly when the dimmer is
 * disconnected or has no connection. Replies reach messageArrived, which updates power, rim state,
 * switch mode, mode and the linked device list before passing the message on to Device.
 * updateDevices rebuilds the dimmer's group on the lights when membership changed or the dimmer
 * was in Pnp mode. cacheAttributes and compareAttributes detect changes to the dimmer-specific
 * flags.
 */
package com.alvavia.unifi.presenter.utility;

import com.alvavia.unifi.presenter.connection.MqttConnection;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.service.DeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Dimmer extends Device implements IGroup {
    private static final String TAG = "Dimmer";
    private static final String APP = "APP";
    private static final String PNP = "PNP";
    /**
     * Number of leading digits dropped from the timestamp when building a group ID.
     */
    private static final int SUBSTRING_START_INDEX = 3;
    /**
     * Pause in milliseconds passed to Thread.sleep between group commands.
     */
    private static final long COMMAND_TIME_INTERVAL = 5;

    /**
     * Pnp or App is taken from the mode in an info reply and stays None until one arrives;
     * updateDevices sets it to App.
     */
    public enum Mode {
        None, Pnp, App
    }

    /**
     * Member devices. setDevices replaces the list as a whole, and prepareDevices appends to it
     * from mDevicesNames.
     */
    private List<Device> mDevices = new ArrayList<Device>();
    private List<String> mDevicesNames;
    private List<DeviceGroup> mQuickSetupGroups;
    private boolean mGroupChanged = false;
    private boolean mRimState = false;
    private Mode mMode = Mode.None;
    /**
     * Group ID and linked client keys as last reported in a linked_devices reply.
     */
    private String mGroupId;
    private List<String> mLinkedDevices = new ArrayList<String>();
    private boolean mSwitchMode = false;

    private DeviceManager mDeviceManager;

    /**
     * Snapshots taken by cacheAttributes for compareAttributes.
     */
    private boolean mRimStateCache = false;
    private boolean mSwitchModeCache = false;

    public Dimmer(Product product, String id, String ip, String name, DeviceManager deviceManager) {
        super(product, id, ip, name, deviceManager);
        mDeviceManager = deviceManager;
    }

    /**
     * Clears the old list before adopting the given one, so anyone still holding the old list sees
     * it empty.
     */
    @Override
    public void setDevices(List<Device> devices) {
        mDevices.clear();
        mDevices = devices;
    }

    @Override
    public List<Device> getDevices() {
        return mDevices;
    }

    public void addDevice(Device device) {
        mDevices.add(device);

    }

    public void removeDevice(Device device) {
        mDevices.remove(device);
    }

    /**
     * Renaming through this method has no effect.
     */
    @Override
    public void setName(String name) { }

    public List<String> getDevicesName() {
        List<String> devicesNames = new ArrayList<String>();
        for (Device device : mDevices) {
            devicesNames.add(device.getName());
        }
        return devicesNames;
    }

    public void setDevicesNames(List<String> devicesNames) {
        mDevicesNames = devicesNames;
    }

    /**
     * Looks up each stored name through the manager, skips names it cannot find, and appends the
     * found devices to the current members. Does nothing if no names were set.
     */
    public void prepareDevices(DeviceManager deviceManager) {
        if (mDevicesNames == null) {
            return;
        }

        for (String name : mDevicesNames) {
            Device device = deviceManager.getDevice(name);
            if (device != null) {
                mDevices.add(device);
            }
        }
    }

    /**
     * Returns false without change when disconnected or without a connection. clients holds MAC
     * addresses without colons, so aabbccddeeff matches a device whose MAC is aa:bb:cc:dd:ee:ff.
     * Membership counts as changed if the sizes differ or any client matches no device. A regroup
     * runs when membership changed or the dimmer was in Pnp mode, and the mode becomes App either
     * way. The return value says whether a regroup was attempted, even if it was interrupted.
     */
    public synchronized boolean updateDevices(List<Device> dimmerDevices, List<String> clients, String filterName, DeviceManager deviceManager) {
        boolean group = false;

        if (!getConnected()) {
            return false;
        }

        if (getMqttConnection() == null) {
            return false;
        }

        boolean groupChanged = false;
        if (dimmerDevices.size() != clients.size()) {
            groupChanged = true;
        } else {
            for (String client : clients) {
                boolean clientExist = false;

                for (Device device : dimmerDevices) {
                    if (client.equals(device.getMacAddress().replaceAll(":", ""))) {
                        clientExist = true;
                        break;
                    }
                }

                if (!clientExist) {
                    groupChanged = true;
                    break;
                }
            }
        }

        if (mMode == Mode.Pnp || groupChanged) {
            group = true;
        }

        mMode = Mode.App;

        if (group) {
            try {

                Thread.sleep(COMMAND_TIME_INTERVAL);
                // Remove old group
                for (Device device : deviceManager.getDevices()) {
                    if (device instanceof Light) {
                        ((Light) device).deleteDimmerGroup(filterName);
                    }
                }
                Thread.sleep(COMMAND_TIME_INTERVAL);
                for (Device device : deviceManager.getDevices()) {
                    if (device instanceof Light) {
                        ((Light) device).deleteDimmerGroup(filterName);
                    }
                }
                Thread.sleep(COMMAND_TIME_INTERVAL);

                // The new group ID is the dimmer's name plus the timestamp without its first three
                // digits, so 1234567890123 gives 4567890123.
                long timestamp = Utility.getTimeStamp();
                String timestampSubstring = String.valueOf(timestamp).substring(SUBSTRING_START_INDEX);

                // Add new group
                String id = getName() + timestampSubstring;
                // Only the new member lights get the group, along with the dimmer's IP, MAC and
                // name. The dimmer is then sent the same ID and member list, the members are
                // replaced and the manager is updated.
                for (Device device : dimmerDevices) {
                    if (device instanceof Light) {
                        ((Light) device).addDimmerGroup(id, getIp(), getMacAddress(), getName());
                    }
                }

                setGroupList(getName() + timestampSubstring, dimmerDevices);

                setDevices(dimmerDevices);
                deviceManager.updateDevice(this);

                // Flag read through getGroupChanged; only setGroupChanged resets it.
                setGroupChanged(true);
            } catch (InterruptedException e) {
                Log.e(TAG, "updateDevices(), InterruptedException = " + e);
            }
        }
        return group;
    }

    public boolean getGroupChanged() {
        return mGroupChanged;
    }

    public void setGroupChanged(boolean change) {
        mGroupChanged = change;
    }
    // controls
    @Override
    public void power(boolean on) {
        if (!getConnected()) {
            return;
        }

        if (getMqttConnection() == null) {
            return;
        }

        getMqttConnection().publish("v2/req/set/dimmer/dimmer_output", String.format(Locale.getDefault(),
                                                                                     "{\"token\":\"%s\",\"ts\":12345,\"target\":\"dimmer_output\",\"value\":%s}",
                                                                                     getMqttConnection().getClientId(),
                                                                                     on ? "1" : "0"));
        setPower(on);
    }

    @Override
    public void dim(int dim) {
        if (!getConnected()) {
            return;
        }

        if (getMqttConnection() == null) {
            return;
        }

        getMqttConnection().publish("v2/req/set/dimmer/dimmer_led", String.format(Locale.ROOT,
                                                                                  "{\"token\":\"%s\",\"ts\":12345,\"target\":\"dimmer_led\",\"value\":%d}",
                                                                                  getMqttConnection().getClientId(),
                                      dim));
        setDim(dim);
        if (!getPower()) {
            power(true);
        }
    }

    @Override
    public void synchronization() {
        if (!getConnected()) {
            return;
        }

        if (getMqttConnection() == null) {
            return;
        }

        getMqttConnection().publish("v2/req/set/dimmer/dimmer_sync_led", String.format(Locale.ROOT,
                                                                                       "{\"token\":\"%s\",\"target\":\"dimmer_sync_led\",\"ts\":12345,\"value\":%d}",
                                                                                       getMqttConnection().getClientId(),
                                                                                       getDim()));
    }

    /**
     * Only sends the request. The answer arrives in messageArrived under linked_devices and is
     * read through getLinkedDeviceList and getGroupId.
     */
    public void getLinkedDevices() {
        if (!getConnected()) {
            return;
        }

        if (getMqttConnection() == null) {
            return;
        }

        getMqttConnection().publish("v2/req/get/device/linked_devices", String.format(Locale.getDefault(),
                                                                                      "{\"token\":\"%s\",\"target\":\"linked_devices\",\"ts\":12345}",
                                                                                      getMqttConnection().getClientId()));
    }

    @Override
    public List<String> getDevicesNames() {
        return new ArrayList<String>();
    }

    @Override
    public void setStatus() {

    }

    public boolean getRimState() {
        return mRimState;
    }

    /**
     * Publishes only when the value differs and a connection exists. The local flag is set in
     * every case, so a call while disconnected still changes mRimState.
     */
    public void setRimState(boolean open) {
        if (getRimState() != open) {
            if (getConnected()) {
                if (getMqttConnection() != null) {
                    getMqttConnection().publish("v2/req/set/dimmer/rim_state", String.format(Locale.getDefault(),
                                                                                                  "{\"token\":\"%s\",\"ts\":12345,\"target\":\"rim_state\",\"value\":\"%s\"}",
                                                                                                  getMqttConnection().getClientId(),
                                                                                                  open ? "1" : "0"));
                }
            }
        }

        mRimState = open;
    }



    // Message handle
    private void setGroupList(String id, List<Device> devices) {
        // Appends each member's MAC after a pipe, so ID G1 with two members gives G1|aa:bb|cc:dd,
        // then sends the result as set_group_list.
        for (Device device : devices) {
            id = id + "|" + device.getMacAddress();
        }

        if (!getConnected()) {
            return;
        }
        if (getMqttConnection() == null) {
            return;
        }
        getMqttConnection().publish("v2/req/set/dimmer/set_group_list", String.format(Locale.getDefault(),
                                                                                  "{\"token\":\"%s\",\"ts\":12345,\"target\":\"set_group_list\",\"value\":\"%s\"}",
                                                                                  getMqttConnection().getClientId(),
                                                                                  id));
    }

    @Override
    public void messageArrived(MqttConnection.IMqttUser iMqttUser, String topic, String message) {
        // Status, info and linked_devices replies apply only when their token equals this
        // connection's client ID. Set replies apply only with status 200, and their rim_state and
        // dimmer_mode values only when the token differs from this client's ID; this client's own
        // changes are recorded locally when sent.
        int status;
        String value;
        switch (topic) {
        case "v2/rsp/get/device":
            switch (ConnectionMessageParser.getString(message, "target")) {
            case "status":
                value = ConnectionMessageParser.getString(message, "token");
                if (getMqttConnection() != null && getMqttConnection().getClientId().equals(value)) {
                    status = ConnectionMessageParser.getInt(message, "output");
                    // Output 1 means on; any other value means off.
                    boolean power = (Integer.parseInt("1") == status);
                    if (power != getPower()) {
                        setPower(power);
                    }
                }

                if (getMqttConnection() != null && getMqttConnection().getClientId().equals(value)) {
                    status = ConnectionMessageParser.getInt(message, "rim_state");
                    mRimState = (Integer.parseInt("1") == status);

                    String mode = ConnectionMessageParser.getString(message, "dimmer_mode");
                    mSwitchMode = "switch".equals(mode);
                }
                break;
            case "info":
                value = ConnectionMessageParser.getString(message, "token");
                if (getMqttConnection() != null && getMqttConnection().getClientId().equals(value)) {
                    String mode = ConnectionMessageParser.getString(message, "mode");
                    if (mode != null) {
                        // APP gives App, any other non-null mode gives Pnp, and a null mode leaves
                        // the mode unchanged.
                        mMode = APP.equals(mode) ? Mode.App : Mode.Pnp;
                    }
                }
                break;
            case "linked_devices":
                value = ConnectionMessageParser.getString(message, "token");
                if (getMqttConnection() != null && getMqttConnection().getClientId().equals(value)) {
                    mGroupId = ConnectionMessageParser.getString(message, "group_id");
                    String clients = ConnectionMessageParser.getString(message, "clients");
                    // clients is parsed as a map and only its keys are kept, replacing the
                    // previous list.
                    Set<String> keySet = ConnectionMessageParser.getMap(clients).keySet();
                    mLinkedDevices.clear();
                    mLinkedDevices.addAll(keySet);
                }
                break;
            default:
                break;
            }
            break;
        case "v2/rsp/set/dimmer":
            status = ConnectionMessageParser.getInt(message, "status");
            if (status == 200) {
                switch (ConnectionMessageParser.getString(message, "target")) {
                case "rim_state":
                    value = ConnectionMessageParser.getString(message, "token");
                    if (getMqttConnection() != null && !getMqttConnection().getClientId().equals(value)) {
                        status = ConnectionMessageParser.getInt(message, "rsp");
                        mRimState = (Integer.parseInt("1") == status);
                    }

                    break;
                case "dimmer_mode":
                    value = ConnectionMessageParser.getString(message, "token");
                    if (getMqttConnection() != null && !getMqttConnection().getClientId().equals(value)) {
                        String mode = ConnectionMessageParser.getString(message, "dimmer_mode");
                        mSwitchMode = "switch".equals(mode);
                    }

                    break;
                default:
                    break;
                }
            }
            break;

        default:
            break;
        }

        // Every message, whether handled here or not, is also passed on to Device.
        super.messageArrived(iMqttUser, topic, message);
    }


    public void setQuickSetupGroups(List<DeviceGroup> deviceGroups) {
        mQuickSetupGroups = deviceGroups;
    }

    public List<DeviceGroup> getQuickSetupGroups() {
        return mQuickSetupGroups;
    }

    public Mode getMode() {
        return mMode;
    }

    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Returns the live list, which the next matching linked_devices reply clears and refills.
     */
    public List<String> getLinkedDeviceList() {
        return mLinkedDevices;
    }

    public boolean getSwitchMode() {
        return mSwitchMode;
    }

    public void setSwitchMode(boolean on) {
        mSwitchMode = on;
    }

    /**
     * Sends switch or dimmer only when the value differs and the dimmer is connected, and updates
     * the local flag only after publishing. setSwitchMode, by contrast, changes only the local
     * flag.
     */
    public void switchMode(boolean on) {
        if (getSwitchMode() != on) {
            if (getConnected()) {
                if (getMqttConnection() == null) {
                    return;
                }
                getMqttConnection().publish("v2/req/set/dimmer/dimmer_mode", String.format(Locale.getDefault(),
                                                                                             "{\"token\":\"%s\",\"ts\":12345,\"target\":\"dimmer_mode\",\"value\":\"%s\"}",
                                                                                             getMqttConnection().getClientId(),
                                                                                             on ? "switch" : "dimmer"));
                setSwitchMode(on);
            }
        }
    }



    // Cache
    @Override
    public void cacheAttributes() {
        // Snapshots the base attributes first, then the dimmer's own flags.
        super.cacheAttributes();

        mRimStateCache = mRimState;
        mSwitchModeCache = mSwitchMode;
    }

    @Override
    public boolean compareAttributes() {
        // Reports a change if either dimmer flag differs from its snapshot; the base comparison
        // runs only when neither does.
        boolean changed = false;

        if (mRimStateCache != mRimState) changed = true;
        if (mSwitchModeCache != mSwitchMode) changed = true;

        if (!changed && super.compareAttributes()) changed = true;

        return changed;
    }
}
