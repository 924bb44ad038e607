/*
 * Models a lighting sensor reached over MQTT. Each command method publishes a JSON request on a
 * v2/req topic, with the connection's client id as token. It does so only when the sensor is
 * connected and has a connection, and then stores the new value locally without waiting for a
 * reply. messageArrived feeds replies back into the same fields: set replies are applied only when
 * their token differs from this client's id, and get replies only when it matches. updateDevices
 * rebuilds the light group across every Light the DeviceManager knows, and cacheAttributes and
 * compareAttributes snapshot the fields so a later call can detect changes.
 */
package com.alvavia.unifi.presenter.device;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.alvavia.unifi.presenter.connection.MqttConnection;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Sensor extends Device {

    private static final String TAG = "Sensor";
    /**
     * Passed to Thread.sleep, so this is a pause in milliseconds between the batches of group
     * commands in updateDevices.
     */
    private static final long COMMAND_TIME_INTERVAL = 5;
    /**
     * Number of leading characters cut from the timestamp string that forms the group name suffix;
     * for example "1234567890" becomes "4567890".
     */
    private static final int SUBSTRING_START_INDEX = 3;
    /**
     * Devices of the current group, replaced by updateDevices through setDevices.
     */
    private List<Device> mDevices = new ArrayList<>();

    /**
     * One step of a motion policy: mPower is sent as the "output" value 1 or 0, and mDim as the
     * "led" value.
     */
    public static class PirPolicyAction {
        public boolean mPower;
        public int mDim;
    }

    public static class PirPolicy {
        public PirPolicyAction mAction = new PirPolicyAction();
        public PirPolicyAction mPostAction = new PirPolicyAction();

        /**
         * Defaults are power on at dim 100 on motion and power off at dim 10 afterwards;
         * parseMotionPolicy keeps these for any target a reply leaves out.
         */
        public PirPolicy() {
            mAction.mPower = true;
            mAction.mDim = 100;
            mPostAction.mPower = false;
            mPostAction.mDim = 10;
        }
    }

    /**
     * Set to true by updateDevices after a group rebuild and cleared only through setGroupChanged.
     */
    private boolean mGroupChanged = false;

    /**
     * Maps the wire integers 1 to 3 used by pir_sense requests and replies.
     */
    public enum PirSensitivity {
        Low(1), Medium(2), High(3);
        private int value;
        private PirSensitivity(int value) {
            this.value = value;
        }
        public int value() { return this.value; }
        /**
         * Any value other than 1, 2 or 3 falls back to Low, so 0 or 4 from a reply still yields a
         * non-null sensitivity.
         */
        public static PirSensitivity getPirSensitivity(int value) {
            switch(value) {
                case 1:
                    return Low;
                case 2:
                    return Medium;
                case 3:
                    return High;
                default:
                    return Low;
            }
        }
    }

    private boolean mPirEnabled = false;
    private PirSensitivity mPirSensitivity = PirSensitivity.Low;
    private PirPolicy mPirPolicy = new PirPolicy();
    private SensorMode mSensorMode = SensorMode.None;
    private int mLightDuration;

    private int mDelayTime = 0;
    private boolean mIndicatorLed = false;
    /**
     * Filled from the "als" field of a status reply only.
     */
    private int mLux;
    /**
     * Ids taken from the keys of the "clients" map in a linked_devices reply; updateDevices
     * compares them against device MAC addresses with the colons removed.
     */
    private List<String> mLinkedDevices = new ArrayList<>();
    private String mGroupId;

    /**
     * Holds either the last dim sent by daylightDim or the group_led value of a daylight_policy
     * reply.
     */
    private int mDaylightDim;

    // Cache part
    private SensorMode mSensorModeCache = SensorMode.None;
    /**
     * A separate instance whose fields are copied in cacheAttributes, so the snapshot stays put
     * when setPirPolicy swaps in another policy object.
     */
    private PirPolicy mPirPolicyCache = new PirPolicy();
    private int mLightDurationCache;
    private PirSensitivity mPirSensitivityCache = PirSensitivity.Low;
    private int mDelayTimeCache = 0;
    private boolean mIndicatorLedCache = false;
    private int mDaylightDimCache;
    /**
     * Set from the daylight_cal_time field of a daylight_policy reply.
     */
    private long mDaylightPolicyUpdateTimestamp;

    /**
     * Kept to reach the worker thread handler in sensorMode.
     */
    private DeviceManager mDeviceManager;

    public Sensor(Product product, String ip, String macAddress, String initAsName,
                  DeviceManager deviceManager) {
        super(product, ip, macAddress, initAsName, deviceManager);
        this.mDeviceManager = deviceManager;
    }

    /**
     * Returns nothing: it only publishes the request, and the answer arrives later as a
     * v2/rsp/get/device reply with target linked_devices, which fills mLinkedDevices and mGroupId.
     */
    public void getLinkedDevices() {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"target\":\"linked_devices\",\"ts\":12345}", getMqttConnection().getClientId());
            getMqttConnection().publish("v2/req/get/device/linked_devices", text);
        }
    }

    /**
     * Rebuilds the group only when devices and linkedDevices differ and the sensor is connected.
     * Returns true once a difference is found; isUpdated is set before the sleeps, so an
     * interruption part way still returns true.
     */
    public synchronized boolean updateDevices(List<Device> devices, List<String> linkedDevices, String ledId,
                                 DeviceManager deviceManager) {
        boolean isUpdated = false;
        if (getConnected() && getMqttConnection() != null) {
            boolean diff = false;
            // Sizes differ means changed. Otherwise every linked id must equal some device MAC
            // with the colons stripped, e.g. "AA:BB:CC:DD:EE:FF" matches "AABBCCDDEEFF"; with
            // equal sizes, a repeated id is matched by the same device each time.
            if (devices.size() != linkedDevices.size()) {
                diff = true;
            } else {
                for (String device : linkedDevices) {
                    boolean find = false;
                    for (Device d : devices) {
                        String items = d.getMacAddress().replaceAll(":", "");
                        if (device.equals(items)) {
                            find = true;
                            break;
                        }
                    }
                    if (find == false) {
                        diff = true;
                        break;
                    }
                }
            }
            // Order is: drop the old group ledId from every Light in two passes, build a new
            // timestamped group name, add it to each Light in devices, publish the light list,
            // then store the list and notify the manager.
            if (diff == true) {
                isUpdated = true;
                // Remove old light group
                try {
                    Thread.sleep(COMMAND_TIME_INTERVAL);
                    // Walks all devices held by the manager, not only the new list, so lights
                    // leaving the group also drop ledId.
                    for (Device item : deviceManager.getDevices()) {
                        if (item instanceof Light) {
                            Light light = (Light)item;
                            light.deleteDimmerGroup(ledId);
                        }
                    }
                    Thread.sleep(COMMAND_TIME_INTERVAL);
                    for (Device item : deviceManager.getDevices()) {
                        if (item instanceof Light) {
                            Light light = (Light) item;
                            // delete the group twice
                            light.deleteDimmerGroup(ledId);
                        }
                    }
                    Thread.sleep(COMMAND_TIME_INTERVAL);
                    // The suffix makes the new group name differ from earlier ones; a timestamp of
                    // 1700000000123 gives "0000000123".
                    long ts = Utility.getTimeStamp();
                    String time = String.valueOf(ts).substring(SUBSTRING_START_INDEX);

                    // Only Light entries receive addDimmerGroup, but setGroupList still lists the
                    // MAC of every entry in devices.
                    for (Device item : devices) {
                        if (item instanceof Light) {
                            Light light = (Light) item;
                            light.addDimmerGroup(getName() + time, getIp(), getMacAddress(), getName());
                        }
                    }         
                    setGroupList(getName() + time, devices);
                    // Set LED group

                    setDevices(devices);

                    // Hands this sensor back to the manager once the new device list is stored.
                    deviceManager.updateDevice(this);
                    mGroupChanged = true;
                } catch (InterruptedException e) {
                    Log.e(TAG, "updateDevices(), InterruptedException = " + e);
                }
            }
        }
        return isUpdated;
    }

    /**
     * The old list is emptied and the caller's list object is kept by reference, so later changes
     * the caller makes to that list show up here.
     */
    public void setDevices(List<Device> devices) {
        mDevices.clear();
        mDevices = devices;
    }

    /**
     * Local only; duration() is the call that also sends the value to the device.
     */
    public void setDuration(int duration) {
        mLightDuration = duration;
    }

    public int getDuration() {
        return mLightDuration;
    }

    /**
     * The value is formatted with %s, so it goes out as a quoted string, e.g. 30 becomes
     * "value":"30". Nothing is stored when not connected.
     */
    public void duration(int duration) {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"light_on_timeout\",\"value\":\"%s\"}",
                    getMqttConnection().getClientId(),
                    duration);
            getMqttConnection().publish("v2/req/set/uleds/light_on_timeout", text);
            setDuration(duration);
        }
    }

    public void setPirEnabled(boolean enabled) {
        mPirEnabled = enabled;
    }

    public boolean getPirEnabled() {
        return mPirEnabled;
    }

    /**
     * Sends 1 or 0 as a quoted string and then stores the flag locally.
     */
    public void pirEnabled(boolean enabled) {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"pir_enable\",\"value\":\"%s\"}",
                    getMqttConnection().getClientId(),
                    enabled ? 1 : 0);
            getMqttConnection().publish("v2/req/set/uleds/pir_enable", text);
            setPirEnabled(enabled);
        }
    }

    public void setPirSensitivity(PirSensitivity sensitivity) {
        mPirSensitivity = sensitivity;
    }

    public PirSensitivity getPirSensitivity() {
        return mPirSensitivity;
    }

    /**
     * Unlike most setters here, the value goes out unquoted through %d, e.g. High is sent as
     * "value":3.
     */
    public void pirSensitivity(PirSensitivity sensitivity) {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"pir_sense\",\"value\":%d}",
                    getMqttConnection().getClientId(),
                    sensitivity.value());
            getMqttConnection().publish("v2/req/set/uleds/pir_sense", text);
            setPirSensitivity(sensitivity);
        }
    }

    public void setPirPolicy(PirPolicy policy) {
        mPirPolicy = policy;
    }

    public PirPolicy getPirPolicy() {
        return mPirPolicy;
    }

    /**
     * The reply comes on v2/rsp/get/uleds with target pir_policy and is parsed by
     * parseMotionPolicy only when its token is this client's id.
     */
    public void getPirPolicySync() {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"pir_policy\"}",
                    getMqttConnection().getClientId());
            getMqttConnection().publish("v2/req/get/uleds/pir_policy", text);
        }
    }

    /**
     * Packs both steps into one string; the default policy is sent as
     * "output=1,led=100|output=0,led=10". The given object itself becomes mPirPolicy, so later
     * edits to it change the stored policy.
     */
    public void setPirPolicySync(PirPolicy policy) {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"pir_policy\",\"value\":\"output=%s,led=%d|output=%s,led=%d\"}",
                    getMqttConnection().getClientId(),
                    policy.mAction.mPower ? "1" : "0",
                    policy.mAction.mDim,
                    policy.mPostAction.mPower ? "1" : "0",
                    policy.mPostAction.mDim);
            getMqttConnection().publish("v2/req/set/uleds/pir_policy", text);
            setPirPolicy(policy);
        }
    }

    /**
     * The reply fills mDaylightDim and mDaylightPolicyUpdateTimestamp through messageArrived.
     */
    public void getDaylightPolicySync() {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"daylight_policy\"}",
                    getMqttConnection().getClientId());
            getMqttConnection().publish("v2/req/get/uleds/daylight_policy", text);
        }
    }

    /**
     * Takes no argument and always sends the value "0"; sensorModeInternal calls it when the ALS
     * bit is set.
     */
    public void setDaylightPolicySync() {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"daylight_policy\",\"value\":\"0\"}",
                    getMqttConnection().getClientId());
            getMqttConnection().publish("v2/req/set/uleds/daylight_policy", text);
        }
    }

    /**
     * Publishes only when dim differs from the stored value; with 40 stored, daylightDim(40) sends
     * nothing.
     */
    public void daylightDim(int dim) {
        if (getConnected() && getMqttConnection() != null) {
            if (dim != getDaylightDim()) {
                String text = String.format(Locale.getDefault(),
                        "{\"token\":\"%s\",\"ts\":12345,\"target\":\"als_dim\",\"value\":\"%s\"}",
                        getMqttConnection().getClientId(),
                        String.valueOf(dim));
                getMqttConnection().publish("v2/req/set/uleds/als_dim", text);
                setDaylightDim(dim);
            }
        }
    }

    public int getDaylightDim() {
        return mDaylightDim;
    }

    /**
     * Private, so the value changes only through daylightDim or a daylight_policy reply.
     */
    private void setDaylightDim(int dim) {
        mDaylightDim = dim;
    }

    public void setSensorMode(SensorMode sensorMode) {
        mSensorMode = sensorMode;
    }

    public SensorMode getSensorMode() {
        return mSensorMode;
    }

    /**
     * Stores the mode at once on the caller's thread and posts the publish to the worker thread.
     * If the manager, service or handler is missing, only the local value changes.
     */
    public void sensorMode(final SensorMode sensorMode) {
        setSensorMode(sensorMode);
        if (mDeviceManager != null &&
                mDeviceManager.getMainService() != null &&
                mDeviceManager.getMainService().getWorkerThreadHandler() != null) {
            mDeviceManager.getMainService().getWorkerThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    sensorModeInternal(sensorMode);
                }
            });
        }
    }

    /**
     * Runs on the worker thread. It publishes trigger_mode, waits 100 ms, sends the daylight
     * policy if the ALS bit is set, waits 100 ms again, then sends a PIR policy if the PIR bit is
     * set. An interrupt skips the remaining steps and is only logged.
     */
    private void sensorModeInternal(SensorMode sensorMode) {
        if (getConnected() && getMqttConnection() != null) {
            try {
                String text = String.format(Locale.getDefault(),
                        "{\"token\":\"%s\",\"ts\":12345,\"target\":\"trigger_mode\",\"value\":\"%s\"}",
                        getMqttConnection().getClientId(),
                        String.valueOf(sensorMode.value()));
                getMqttConnection().publish("v2/req/set/uleds/trigger_mode", text);
                Thread.sleep(100L);
                // Bit test on the mode value, so a mode carrying both the ALS and the PIR bit
                // triggers both follow-up requests.
                if ((sensorMode.value() & SensorMode.Als.value()) == SensorMode.Als.value()) {
                    setDaylightPolicySync();
                }
                Thread.sleep(100L);
                if ((sensorMode.value() & SensorMode.Pir.value()) == SensorMode.Pir.value()) {
                    // Differs from the constructor defaults only in a post-action dim of 0.
                    // setPirPolicySync also makes this object the stored policy.
                    PirPolicy pirPolicy = new PirPolicy();
                    pirPolicy.mAction.mPower = true;
                    pirPolicy.mAction.mDim = 100;
                    pirPolicy.mPostAction.mPower = false;
                    pirPolicy.mPostAction.mDim = 0;
                    setPirPolicySync(pirPolicy);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "updateDevices(), InterruptedException = " + e);
            }
        }
    }

    /**
     * -1 is ignored and the previous value kept; this applies both to replies and to
     * delayTime(-1), which still publishes -1.
     */
    public void setDelayTime(int delayTime) {
        if (delayTime != -1) {
            mDelayTime = delayTime;
        }
    }

    public int getDelayTime() {
        return mDelayTime;
    }

    /**
     * Sends the value as a quoted string, then stores it through setDelayTime, which ignores -1.
     */
    public void delayTime(int delayTime) {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"delay_trigger_duration\",\"value\":\"%s\"}",
                    getMqttConnection().getClientId(),
                    String.valueOf(delayTime));
            getMqttConnection().publish("v2/req/set/uleds/delay_trigger_duration", text);
            setDelayTime(delayTime);
        }
    }

    public void setIndicatorLed(boolean enabled) {
        mIndicatorLed = enabled;
    }

    public boolean getIndicatorLed() {
        return mIndicatorLed;
    }

    /**
     * Sends 1 or 0 unquoted, then stores the flag.
     */
    public void indicatorLed(boolean enabled) {
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"led_indicator\",\"value\":%d}",
                    getMqttConnection().getClientId(),
                    enabled ? 1 : 0);
            getMqttConnection().publish("v2/req/set/uleds/led_indicator", text);
            setIndicatorLed(enabled);
        }
    }

    public void setDaylightPolicyUpdateTimestamp(long ts) {
        mDaylightPolicyUpdateTimestamp = ts;
    }

    public long getDaylightPolicyUpdateTimestamp() {
        return mDaylightPolicyUpdateTimestamp;
    }

    public void setLux(int lux) {
        mLux = lux;
    }

    public int getLux() {
        return mLux;
    }

    /**
     * Returns the live list; a linked_devices reply clears and refills this same object in place.
     */
    public List<String> getLinkedDeviceList() {
        return mLinkedDevices;
    }

    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Builds "name|MAC1|MAC2…" with the colons kept, e.g. "Hall4567890|AA:BB:CC:DD:EE:FF". An
     * empty list sends just the name. Nothing is published when not connected.
     */
    private void setGroupList(String ledGroup, List<Device> devices) {
        for (Device device : devices) {
            ledGroup += "|" + device.getMacAddress();
        }
        if (getConnected() && getMqttConnection() != null) {
            String text = String.format(Locale.getDefault(),
                    "{\"token\":\"%s\",\"ts\":12345,\"target\":\"light_list\",\"value\":\"%s\"}",
                    getMqttConnection().getClientId(),
                    ledGroup);
            getMqttConnection().publish("v2/req/set/uleds/light_list", text);
        }
    }

    public boolean getGroupChanged() {
        return mGroupChanged;
    }

    public void setGroupChanged(boolean change) {
        mGroupChanged = change;
    }

    /**
     * Dispatches on topic, then target, and always passes the message on to Device.messageArrived
     * at the end.
     */
    @Override
    public void messageArrived(MqttConnection.IMqttUser user, String topic, String message) {
        switch (topic) {
            case "v2/rsp/set/uleds": {
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    // A set reply carrying this client's own token is ignored, because the command
                    // method already stored the value. Only changes made by another client are
                    // applied from "rsp".
                    case "pir_enable": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                !getMqttConnection().getClientId().equals(token)) {
                            int pirEnabled = ConnectionMessageParser.getInt(message, "rsp");
                            // Integer.parseInt("1") is simply 1, so any other rsp value means
                            // disabled.
                            setPirEnabled(pirEnabled == Integer.parseInt("1"));
                        }
                        break;
                    }
                    case "pir_sense": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                !getMqttConnection().getClientId().equals(token)) {
                            int pirSensitivity = ConnectionMessageParser.getInt(message, "rsp");
                            setPirSensitivity(PirSensitivity.getPirSensitivity(pirSensitivity));
                        }
                        break;
                    }
                    case "trigger_mode": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                !getMqttConnection().getClientId().equals(token)) {
                            int sensorMode = ConnectionMessageParser.getInt(message, "rsp");
                            setSensorMode(SensorMode.getSensorMode(sensorMode));
                        }
                        break;
                    }
                    // Another client's policy change is read with the same parser used for get
                    // replies.
                    case "pir_policy": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                !getMqttConnection().getClientId().equals(token)) {
                            parseMotionPolicy(message);
                        }
                        break;
                    }
                    case "light_on_timeout": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                !getMqttConnection().getClientId().equals(token)) {
                            int lightDuration = ConnectionMessageParser.getInt(message, "rsp");
                            setDuration(lightDuration);
                        }
                        break;
                    }
                    case "delay_trigger_duration": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                !getMqttConnection().getClientId().equals(token)) {
                            int delayTime = ConnectionMessageParser.getInt(message, "rsp");
                            // Goes through setDelayTime, so a reply of -1 leaves the current delay
                            // unchanged.
                            setDelayTime(delayTime);
                        }
                        break;
                    }
                    case "led_indicator": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                !getMqttConnection().getClientId().equals(token)) {
                            int rsp = ConnectionMessageParser.getInt(message, "rsp");
                            setIndicatorLed(rsp == 1);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Get replies are the reverse of set replies: they are applied only when the token is
            // this client's id, i.e. answers to requests this client sent.
            case "v2/rsp/get/uleds": {
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "pir_policy": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                getMqttConnection().getClientId().equals(token)) {
                            parseMotionPolicy(message);
                        }
                        break;
                    }
                    case "daylight_policy": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                getMqttConnection().getClientId().equals(token)) {
                            // group_led becomes the daylight dim and daylight_cal_time the policy
                            // timestamp.
                            int rsp = ConnectionMessageParser.getInt(message, "group_led");
                            setDaylightDim(rsp);
                            long lux = ConnectionMessageParser.getLong(message, "daylight_cal_time");
                            setDaylightPolicyUpdateTimestamp(lux);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case "v2/rsp/get/device": {
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    // A status reply refreshes duration, PIR flag, sensitivity, mode, delay,
                    // indicator and lux in one pass.
                    case "status": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                getMqttConnection().getClientId().equals(token)) {
                            int lightDuration = ConnectionMessageParser.getInt(message, "light_on_timeout");
                            setDuration(lightDuration);
                            int pirEnabled = ConnectionMessageParser.getInt(message, "pir_enable");
                            setPirEnabled(pirEnabled == Integer.parseInt("1"));
                            int pirSensitivity = ConnectionMessageParser.getInt(message, "pir_sense");
                            setPirSensitivity(PirSensitivity.getPirSensitivity(pirSensitivity));
                            int sensorMode = ConnectionMessageParser.getInt(message, "trigger_mode");
                            setSensorMode(SensorMode.getSensorMode(sensorMode));
                            int delayTime = ConnectionMessageParser.getInt(message, "delay_trigger_duration");
                            setDelayTime(delayTime);
                            int indicatorLED = ConnectionMessageParser.getInt(message, "led_indicator");
                            setIndicatorLed(indicatorLED == 1);
                            int lux = ConnectionMessageParser.getInt(message, "als");
                            setLux(lux);
                        }
                        break;
                    }
                    case "linked_devices": {
                        String token = ConnectionMessageParser.getString(message, "token");
                        if (getMqttConnection() != null &&
                                getMqttConnection().getClientId().equals(token)) {
                            // mGroupId and the linked list are replaced together; clear then
                            // addAll keeps the same list object that getLinkedDeviceList returned
                            // earlier.
                            mGroupId = ConnectionMessageParser.getString(message, "group_id");
                            String clientsStr = ConnectionMessageParser.getString(message, "clients");
                            Map<String, String> map = ConnectionMessageParser.getMap(clientsStr);
                            Set<String> s = map.keySet();
                            mLinkedDevices.clear();
                            mLinkedDevices.addAll(s);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        super.messageArrived(user, topic, message);
    }

    /**
     * Expects "actions" and "post_actions" to be JSON objects whose values each hold "target" and
     * "value" strings; "output" sets power when the value is "1", "led" sets the dim. For example,
     * {"a":{"target":"led","value":"80"}} sets the dim to 80 and leaves power at its default. A
     * non-numeric led value makes Integer.valueOf throw.
     */
    public void parseMotionPolicy(String message) {
        String action = ConnectionMessageParser.getString(message, "actions");
        String postAction = ConnectionMessageParser.getString(message, "post_actions");
        if (action != null && postAction != null) {
            Gson gson = new Gson();
            @SuppressWarnings("unchecked")
            Map<String, LinkedTreeMap<String, String>> actionMap = gson.fromJson(
                    action, new TypeToken<Map<String, LinkedTreeMap<String, String>>>() {}.getType());
            @SuppressWarnings("unchecked")
            Map<String, LinkedTreeMap<String, String>> postActionMap = gson.fromJson(
                    postAction, new TypeToken<Map<String, LinkedTreeMap<String, String>>>() {}.getType());
            if (actionMap != null && postActionMap != null) {
                // Starts from the defaults, so a target missing from the reply yields on/100 or
                // off/10 rather than the stored value.
                PirPolicy policy = new PirPolicy();
                for (LinkedTreeMap<String, String> item : actionMap.values()) {
                    String target = item.get("target");
                    if ("output".equals(target)) {
                        policy.mAction.mPower = "1".equals(item.get("value"));
                    }
                    if ("led".equals(target)) {
                        policy.mAction.mDim = Integer.valueOf(item.get("value"));
                    }
                }
                for (LinkedTreeMap<String, String> item : postActionMap.values()) {
                    String target = item.get("target");
                    if ("output".equals(target)) {
                        policy.mPostAction.mPower = "1".equals(item.get("value"));
                    }
                    if ("led".equals(target)) {
                        policy.mPostAction.mDim = Integer.valueOf(item.get("value"));
                    }
                }
                // The stored policy is swapped only when one of the four values differs, which
                // leaves the existing object untouched on an identical reply.
                boolean update = getPirPolicy().mAction.mPower != policy.mAction.mPower ||
                        getPirPolicy().mAction.mDim != policy.mAction.mDim ||
                        getPirPolicy().mPostAction.mPower != policy.mPostAction.mPower ||
                        getPirPolicy().mPostAction.mDim != policy.mPostAction.mDim;
                if (update) {
                    setPirPolicy(policy);
                }
            } else {
                Log.e(TAG, "parseMotionPolicy(), actionMap = null || postActionMap = null");
            }
        } else {
            Log.e(TAG, "parseMotionPolicy(), action = null || postAction = null");
        }
    }

    /**
     * Snapshots the current values after the base class has done the same, so compareAttributes
     * can later report any change.
     */
    @Override
    public void cacheAttributes() {
        super.cacheAttributes();
        mSensorModeCache = mSensorMode;
        mPirPolicyCache.mAction.mPower = mPirPolicy.mAction.mPower;
        mPirPolicyCache.mAction.mDim = mPirPolicy.mAction.mDim;
        mPirPolicyCache.mPostAction.mPower = mPirPolicy.mPostAction.mPower;
        mPirPolicyCache.mPostAction.mDim = mPirPolicy.mPostAction.mDim;
        mLightDurationCache = mLightDuration;
        mPirSensitivityCache = mPirSensitivity;
        mDelayTimeCache = mDelayTime;
        mIndicatorLedCache = mIndicatorLed;
        mDaylightDimCache = mDaylightDim;
    }

    @Override
    public boolean compareAttributes() {
        // Because of ||, super.compareAttributes() runs only when every field checked here matches
        // its cached value.
        boolean result = mSensorModeCache != mSensorMode ||
                mPirPolicyCache.mAction.mPower != mPirPolicy.mAction.mPower ||
                mPirPolicyCache.mAction.mDim != mPirPolicy.mAction.mDim ||
                mPirPolicyCache.mPostAction.mPower != mPirPolicy.mPostAction.mPower ||
                mPirPolicyCache.mPostAction.mDim != mPirPolicy.mPostAction.mDim ||
                mLightDurationCache != mLightDuration ||
                mPirSensitivityCache != mPirSensitivity ||
                mDelayTimeCache != mDelayTime ||
                mIndicatorLedCache != mIndicatorLed ||
                super.compareAttributes();
        // Only a sensor mode change is logged; the other differences only affect the result.
        if (mSensorModeCache != mSensorMode) {
            Log.d(TAG, "compareAttributes(), mSensorModeCache = " + mSensorModeCache + ", mSensorMode = " + mSensorMode);
        }
        return result;
    }
}
