/*
 * Models one networked device: it caches the device's state, owns its MQTT connection, sends
 * commands as publishes on v2/req topics and folds v2/rsp replies back into its fields. A caller
 * constructs it, then calls connect() to build the connection, with the Device as both user and
 * listener. A successful connect triggers a status request, and messageArrived updates fields from
 * replies and passes relevant ones on to the ConnectionManager. firmwareUpgrade starts a
 * five-minute timer that onTimeUp resolves, and onPublished drops the connection after a reset,
 * reboot or upgrade request has gone out.
 */
package com.alvavia.unifi.presenter.utility;

import android.os.Handler;

import com.alvavia.unifi.model.listener.IStatisticsListener;
import com.alvavia.unifi.presenter.connection.MqttConnection;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device implements Serializable, MqttConnection.IMqttUser, MqttConnection.IMqttListener, TimerRunnable.ITimerRegistration {
    /**
     * Sentinel value that setPassCode turns into a null pass code; it is compared by exact string
     * equality.
     */
    public static final String NULL_PASS_CODE = "^@^@^@";
    private static final String TAG = "Device";
    /**
     * Delay before the firmware-upgrade timer fires: 1000 * 60 * 5 = 300000 ms, or five minutes.
     */
    private static final int CHECK_UPDATE_TIMER = 1000 * 60 * 5;
    /**
     * Fixed prefix of the key that getKey builds for encrypting the firmware channel name.
     */
    private static final String ULED_KEY = "UleD";
    /**
     * Milliseconds that saveConfig sleeps on the calling thread before it publishes.
     */
    private static final long COMMAND_TIME_INTERVAL = 5;
    // Record the Adopt status of the device, true is adopted.
    private boolean mAdopted = false;
    private Product mProduct;
    private String mName;
    /**
     * Display name, which can be null when the constructor's name matches no MODEL_NAME_MAP
     * pattern; setShowingName passes every later value through DeviceManager validation.
     */
    private String mShowingName;
    private int mDim;
    private String mIp;
    private String mMacAddress;
    private String mPassCode;
    /**
     * Null until connect() runs, and null again after onConnectFailure or disconnect(); every
     * publishing method checks for null first.
     */
    private MqttConnection mMqttConnection;
    /**
     * Set only by connect(), and only when the app is in the foreground; until then, connection
     * and message callbacks have no one to notify.
     */
    private ConnectionManager mConnectionManager;
    private boolean mPower;
    // mConnectedWifi and mConnectedWifiQuality are used to record the connected wifi info of device.
    private String mConnectedWifi;
    private int mConnectedWifiQuality;
    private double mUptime;
    private String mEnergy;
    private String mFirmware;
    private int mFirmwareState;
    private String mFirmwareNewVersion;
    /**
     * Pending upgrade check; non-null only from firmwareUpgrade until onTimeUp clears it.
     */
    private TimerRunnable mTimerRunnable;
    /**
     * Starts at Idle; this class moves it to NeedUpdate or Latest on an info reply, to Processing
     * in firmwareUpgrade, and to Success or TimeOut on reconnect or when the timer fires.
     */
    private FirmwareUpdateStatus mFirmwareUpdateStatus = FirmwareUpdateStatus.Idle;
    private DeviceManager mDeviceManager;
    private double mInstantPowerConsumption;
    private boolean mBleEnabled;
    // Record the original ble status.
    private boolean mBleEnabledCache = false;
    private String mOutgoingInterface;
    private StatisticsUtility mStatisticsUtility;

    /**
     * deviceManager must be non-null, because its MainService context is read at once to build the
     * StatisticsUtility.
     */
    public Device(Product product, String name, String ip, String macAddress, DeviceManager deviceManager) {
        this.mProduct = product;
        // A name that matches a MODEL_NAME_MAP pattern is stored rewritten; otherwise the raw name
        // is kept, so mName is never made null here unless name is.
        this.mName = getDefaultName(name) == null ? name : getDefaultName(name);
        this.mDim = 0;
        this.mIp = ip;
        this.mMacAddress = macAddress;
        // Unlike mName there is no fallback here, so an unmatched name leaves mShowingName null.
        this.mShowingName = getDefaultName(name);
        this.mPower = false;
        this.mDeviceManager = deviceManager;
        mStatisticsUtility = new StatisticsUtility(this, deviceManager.getMainService().getApplicationContext(), deviceManager.getMainService());
    }

    public Product getProduct() {
        return this.mProduct;
    }

    @Override
    public String getName() {
        return this.mName;
    }

    public String getShowingName() {
        return this.mShowingName;
    }

    /**
     * Set showing name of device.
     *
     * @param showingName
     */
    public void setShowingName(String showingName) {
        // A null or empty input falls back to the default derived from mName; that result can
        // itself be null if mName matches no pattern.
        if (showingName == null || showingName.isEmpty()) {
            this.mShowingName = getDefaultName(mName);
        } else {
            if (getDefaultName(showingName) != null) {
                this.mShowingName = getDefaultName(showingName);
            } else {
                this.mShowingName = showingName;
            }
        }

        // The DeviceManager checks the name against the collection this device belongs to,
        // controller or standalone, and its result, not the computed one, is what gets stored.
        if (this instanceof ControllerDevice) {
            this.mShowingName = mDeviceManager.validateShowingName(this, this.mShowingName, DeviceManager.Collection.ControllerDevice);
        } else {
            this.mShowingName = mDeviceManager.validateShowingName(this, this.mShowingName, DeviceManager.Collection.StandaloneDevice);
        }
    }

    public void setDim(int dim) {
        this.mDim = dim;
    }

    public int getDim() {
        return this.mDim;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }

    @Override
    public String getIp() {
        return this.mIp;
    }

    public void setMacAddress(String macAddress) {
        this.mMacAddress = macAddress;
    }

    public String getMacAddress() {
        return this.mMacAddress;
    }

    public void setPassCode(String passCode) {
        // Example: setPassCode(NULL_PASS_CODE) stores null, while any other string, including the
        // empty string, is stored as given.
        if (NULL_PASS_CODE.equals(passCode)) {
            this.mPassCode = null;
        } else {
            this.mPassCode = passCode;
        }
    }

    public String getPassCode() {
        return this.mPassCode;
    }

    public void setConnected(boolean state) {
        if (mMqttConnection != null) {
            mMqttConnection.setConnection(state);
        }
    }

    public boolean getConnected() {
        // A missing connection counts as disconnected, so callers never need their own null check.
        return mMqttConnection != null ? mMqttConnection.getConnection() : false;
    }

    public void setPower(boolean state) {
        this.mPower = state;
    }

    public boolean getPower() {
        return this.mPower;
    }

    public void setConnectedWifi(String wifiName) {
        mConnectedWifi = wifiName;
    }

    public String getConnectedWifi() {
        return mConnectedWifi;
    }

    public void setConnectedWifiQuality(int quality) {
        mConnectedWifiQuality = quality;
    }

    public int getConnectedWifiQuality() {
        return mConnectedWifiQuality;
    }

    public void setUptime(double uptime) {
        this.mUptime = uptime;
    }

    public double getUptime() {
        return this.mUptime;
    }

    public void setEnergy(String energy) {
        this.mEnergy = energy;
    }

    public String getEnergy() {
        return this.mEnergy;
    }

    public void setFirmware(String firmware) {
        this.mFirmware = firmware;
    }

    public String getFirmware() {
        return this.mFirmware;
    }

    public void setFirmwareState(int firmwareState) {
        this.mFirmwareState = firmwareState;
    }

    public int getFirmwareState() {
        return this.mFirmwareState;
    }

    public void setFirmwareNewVersion(String firmware) {
        this.mFirmwareNewVersion = firmware;
    }

    public String getFirmwareNewVersion() {
        return this.mFirmwareNewVersion;
    }

    /**
     * Does nothing when the value is unchanged. With echo true the new value is also published to
     * the device, but only when connected; local state and the DeviceManager are updated either
     * way. Reply handling calls this with echo false, so a change reported by the device is not
     * sent back to it.
     */
    public void setBleEnabled(boolean enabled, boolean echo) {
        if (getBleEnabled() != enabled) {
            if (echo) {
                if (getConnected() && getMqttConnection() != null) {
                    // The payload carries this client's id as token, so the device's set reply can
                    // be told apart from changes made by other clients. Locale.ROOT keeps the %d
                    // digits ASCII; for example, enabled=true gives "value":1.
                    getMqttConnection().publish("v2/req/set/device/ble_enable",
                            String.format(Locale.ROOT, "{\"token\":\"%s\",\"ts\":12345,\"target\":\"ble_enable\",\"value\":%d}",
                                    getMqttConnection().getClientId(), enabled ? 1 : 0));
                }
            }

            mBleEnabled = enabled;

            // The DeviceManager is told of each real change, whether it came from the user or from
            // the device.
            mDeviceManager.setBleStatus(this, enabled);
        }
    }

    public boolean getBleEnabled() {
        return mBleEnabled;
    }


    public void setOutgoingInterface(String outgoingInterface) {
        mOutgoingInterface = outgoingInterface;
    }

    public String getOutgoingInterface() {
        return mOutgoingInterface;
    }

    /**
     * Get default name of device by model name.
     *
     * @param modelName
     * @return name or null
     */
    public static String getDefaultName(String modelName) {
        // Every entry's key is compiled as a regular expression and searched anywhere in
        // modelName. The first entry that matches, in the map's iteration order, wins and returns
        // modelName with every match of that key replaced by its value. A null input, or no match,
        // yields null.
        if (modelName != null) {
            for (Map.Entry<String, String> s : Configuration.MODEL_NAME_MAP.entrySet()) {
                Pattern pattern = Pattern.compile(s.getKey());
                Matcher m = pattern.matcher(modelName);
                if (m.find()) {
                    return modelName.replaceAll(s.getKey(), s.getValue());
                }
            }
        }
        return null;
    }

    /**
     * Get product via hostname.
     *
     * @param hostname
     * @return product
     */
    public static Product getProductViaHostname(String hostname) {
        // Light is the default, so a hostname that matches no pattern is treated as a light.
        Product product = Product.Light;
        // There is no break, so when several patterns match, the last one in the map's iteration
        // order decides the product. hostname must be non-null, since Pattern.matcher rejects
        // null.
        for (Map.Entry<String, Product> s : Configuration.PRODUCT_NAME_MAP.entrySet()) {
            Pattern pattern = Pattern.compile(s.getKey());
            Matcher m = pattern.matcher(hostname);
            if (m.find()) {
                product = s.getValue();
            }
        }
        return product;
    }

    @Override
    public void onConnectSuccess(MqttConnection.IMqttUser user) {
        // A connect that succeeds while an upgrade is in progress means the device came back after
        // the upgrade disconnect, so the upgrade counts as a success.
        if (mFirmwareUpdateStatus == FirmwareUpdateStatus.Processing) {
            mFirmwareUpdateStatus = FirmwareUpdateStatus.Success;
        }

        if (mConnectionManager != null) {
            mConnectionManager.onConnectionChanged(this, true);
        }

        // Asks for fresh state right after each connect; the reply arrives in messageArrived under
        // v2/rsp/get/device with target status.
        getStatus();
    }

    @Override
    public void onConnectFailure(MqttConnection.IMqttUser user) {
        // The failed connection is destroyed and cleared so that the next connect() builds a new
        // one instead of reusing it.
        if (mMqttConnection != null) {
            mMqttConnection.destroy();
            mMqttConnection = null;
        }

        if (mConnectionManager != null) {
            mConnectionManager.onConnectionChanged(this, false);
        }
    }

    @Override
    public void connectionLost(MqttConnection.IMqttUser user, Throwable cause) {
        // Unlike onConnectFailure, the connection object is kept; connect() later replaces it
        // because it is neither connecting nor connected.
        if (mConnectionManager != null) {
            mConnectionManager.onConnectionChanged(this, false);
        }
    }

    @Override
    public void messageArrived(MqttConnection.IMqttUser user, String topic, String message) {
        // Set only when a reply is accepted; only then is the whole message forwarded to the
        // ConnectionManager at the end.
        boolean needCheck = false;
        String token;

        // topic must be non-null, because a Java switch on a null String throws
        // NullPointerException; the same holds for each inner switch on target.
        switch (topic) {
            case "v2/rsp/get/device":
                // Get replies are accepted only when their token equals this connection's client
                // id, so only answers to this client's own requests count.
                switch (ConnectionMessageParser.getString(message, "target")) {
                    case "status":
                        token = ConnectionMessageParser.getString(message, "token");
                        if (mMqttConnection != null && mMqttConnection.getClientId().equals(token)) {
                            needCheck = true;
                            int newDim = ConnectionMessageParser.getInt(message, "led");
                            if (newDim != getDim()) {
                                setDim(newDim);
                            }

                            boolean isBleEnabled = false;
                            if (ConnectionMessageParser.getInt(message, "ble_enable") == Integer.parseInt("1")) {
                                isBleEnabled = true;
                            }
                            // The field is written directly rather than through setBleEnabled, so
                            // a status reply neither publishes nor notifies the DeviceManager.
                            mBleEnabled = isBleEnabled;

                            setInstantPowerConsumption(ConnectionMessageParser.getDouble(message, "power"));
                        }
                        break;

                    case "linked_devices":
                        token = ConnectionMessageParser.getString(message, "token");
                        if (mMqttConnection != null && mMqttConnection.getClientId().equals(token)) {
                            needCheck = true;
                        }
                        break;

                    case "info":
                        token = ConnectionMessageParser.getString(message, "token");
                        if (mMqttConnection != null && mMqttConnection.getClientId().equals(token)) {
                            needCheck = true;
                            setFirmware(ConnectionMessageParser.getString(message, "version"));
                            setFirmwareNewVersion(ConnectionMessageParser.getString(message, "devfw_upgrade"));
                            setFirmwareState(ConnectionMessageParser.getInt(message, "devfw_state"));

                            // A devfw_state of 30 is read as NeedUpdate; every other value,
                            // including 0 when the field is absent, is read as Latest.
                            if (getFirmwareState() == 30) {
                                // Need update
                                mFirmwareUpdateStatus = FirmwareUpdateStatus.NeedUpdate;
                            } else {
                                // Is the latest
                                mFirmwareUpdateStatus = FirmwareUpdateStatus.Latest;
                            }
                            setOutgoingInterface(ConnectionMessageParser.getString(message, "outgoing_iface"));
                        }
                        break;

                    case "statistics":
                        // Statistics replies go to StatisticsUtility without any token check and
                        // never set needCheck, so the ConnectionManager does not get them here.
                        mStatisticsUtility.onStatisticsArrived(topic, message);
                        break;

                    default:
                        break;
                }
                break;

            case "v2/rsp/set/device":
                switch (ConnectionMessageParser.getString(message, "target")) {
                    case "ble_enable":
                        token = ConnectionMessageParser.getString(message, "token");
                        // Set replies are the reverse of get replies: they are accepted only when
                        // the token differs from this client's id. This ignores the echo of this
                        // client's own commands and picks up changes made elsewhere.
                        if (mMqttConnection != null && !mMqttConnection.getClientId().equals(token)) {
                            boolean isEnabled = false;
                            if (ConnectionMessageParser.getInt(message, "rsp") == 1) {
                                isEnabled = true;
                            }

                            if (isEnabled != getBleEnabled()) {
                                needCheck = true;
                                // echo is false so the value reported by the device is not
                                // published back to it.
                                setBleEnabled(isEnabled, false);
                            }
                        }
                        break;
                }
                break;

            case "v2/rsp/set/ledlamp":
                // Lamp set replies are looked at only when status is 200; any other status leaves
                // state untouched.
                if (ConnectionMessageParser.getInt(message, "status") == 200) {
                    switch (ConnectionMessageParser.getString(message, "target")) {
                        case "output":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (mMqttConnection != null && !mMqttConnection.getClientId().equals(token)) {
                                // A rsp of 1 means power on; any other value means off, so
                                // needCheck is set only on a real change.
                                boolean newPower = ConnectionMessageParser.getInt(message, "rsp") == Integer.parseInt("1");
                                if (newPower != getPower()) {
                                    needCheck = true;
                                    setPower(newPower);
                                }
                            }
                            break;
                        case "led":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (mMqttConnection != null && !mMqttConnection.getClientId().equals(token)) {
                                int newDim = ConnectionMessageParser.getInt(message, "rsp");
                                if (newDim != getDim()) {
                                    needCheck = true;
                                    setDim(newDim);
                                }
                            }
                            break;
                        case "sync_led":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (mMqttConnection != null && !mMqttConnection.getClientId().equals(token)) {
                                int newDim = ConnectionMessageParser.getInt(message, "rsp");
                                if (newDim != getDim()) {
                                    needCheck = true;
                                    setDim(newDim);
                                }
                            }
                            break;
                    }
                }
                break;

            case "v2/rsp/set/dimmer":
                if (ConnectionMessageParser.getInt(message, "status") == 200) {
                    String target = ConnectionMessageParser.getString(message, "target");
                    switch (target) {
                        case "dimmer_output":
                            token = ConnectionMessageParser.getString(message, "token");
                            // This case alone also requires a non-null token before comparing it
                            // with the client id.
                            if (mMqttConnection != null && token != null && !mMqttConnection.getClientId().equals(token)) {
                                boolean newPower = ConnectionMessageParser.getInt(message, "rsp") == Integer.parseInt("1");
                                if (newPower != getPower()) {
                                    needCheck = true;
                                    setPower(newPower);
                                }
                            }
                            break;

                        case "dimmer_led":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (mMqttConnection != null && !mMqttConnection.getClientId().equals(token)) {
                                int newDim = ConnectionMessageParser.getInt(message, "rsp");
                                if (newDim != getDim()) {
                                    needCheck = true;
                                    setDim(newDim);
                                }
                            }
                            break;

                        case "dimmer_sync_led":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (mMqttConnection != null && !mMqttConnection.getClientId().equals(token)) {
                                int newDim = ConnectionMessageParser.getInt(message, "rsp");
                                if (newDim != getDim()) {
                                    needCheck = true;
                                    setDim(newDim);
                                }
                            }
                            break;

                        // rim_state changes no field here; a foreign reply is only forwarded to
                        // the ConnectionManager.
                        case "rim_state":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (getMqttConnection() != null && !getMqttConnection().getClientId().equals(token)) {
                                needCheck = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case "v2/rsp/set/uleds":
                if (ConnectionMessageParser.getInt(message, "status") == 200) {
                    switch (ConnectionMessageParser.getString(message, "target")) {
                        // The cases below share one handler: a foreign token forwards the reply,
                        // and no field of this class changes.
                        case "light_duration":
                        case "pir_enable":
                        case "pir_sense":
                        case "pir_policy":
                        case "light_on_timeout":
                        case "trigger_mode":
                        case "delay_trigger_duration":
                        case "led_indicator":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (getMqttConnection() != null && !getMqttConnection().getClientId().equals(token)) {
                                needCheck = true;
                            }
                            break;
                    }
                }
                break;

            case "v2/rsp/get/uleds":
                // Echo GetInfo
                if (ConnectionMessageParser.getInt(message, "status") == 200) {
                    switch (ConnectionMessageParser.getString(message, "target")) {
                        case "daylight_policy":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (getMqttConnection() != null && getMqttConnection().getClientId().equals(token)) {
                                needCheck = true;
                            }
                            break;

                        case "pir_policy":
                            token = ConnectionMessageParser.getString(message, "token");
                            if (getMqttConnection() != null && getMqttConnection().getClientId().equals(token)) {
                                needCheck = true;
                            }
                            break;
                    }
                }
                break;

            default:
                break;
        }

        // Each accepted reply is forwarded once with its original topic and payload; without a
        // ConnectionManager it is dropped after the local update.
        if (needCheck && mConnectionManager != null) {
            mConnectionManager.onMessageGotten(this, topic, message);
        }
    }

    @Override
    public void onTimeUp() {
        // Cleared first so that a later firmwareUpgrade does not try to cancel a timer that has
        // already run.
        mTimerRunnable = null;
        // Five minutes after the upgrade request, a device that is connected again counts as
        // upgraded; otherwise the upgrade has timed out. Either way, listeners receive a
        // connection change.
        if (getConnected()) {
            mFirmwareUpdateStatus = FirmwareUpdateStatus.Success;
            if (mConnectionManager != null) {
                mConnectionManager.onConnectionChanged(this, true);
            }
        } else {
            mFirmwareUpdateStatus = FirmwareUpdateStatus.TimeOut;
            if (mConnectionManager != null) {
                mConnectionManager.onConnectionChanged(this, false);
            }
        }
    }

    public void connect(MainService service, ConnectionManager connectionManager) {
        // Null arguments make the call return silently without touching any state.
        if (service == null || connectionManager == null) return;

        if (!Utility.checkAppInForeground(service.getApplicationContext())) {
            // if app is closing when this method is calling,
            // we should set a flag and reconnect devices when app is opened up.
            if (service.getDeviceManager() != null) {
                // Connecting is deferred: a flag on the DeviceManager marks devices for
                // reconnection, and mConnectionManager is left unchanged.
                service.getDeviceManager().setNeedToReConnectDevices(true);
            }
            return;
        }

        this.mConnectionManager = connectionManager;

        // An existing connection is replaced only when it is idle, meaning neither connecting nor
        // connected. A connection still connecting or already up is kept, so repeated calls do not
        // open duplicates.
        if (mMqttConnection != null && !mMqttConnection.isConnecting() && !mMqttConnection.getConnection()) {
            mMqttConnection.destroy();
            mMqttConnection = null;

            // The Device is passed as both the MQTT user and the listener, so all connection and
            // message callbacks come back to this object.
            mMqttConnection = new MqttConnection(
                    service.getApplicationContext(),
                    service,
                    service.getConnectionSenderHandler(),
                    service.getConnectionReceiverHandler(),
                    this,
                    this);
        } else if (mMqttConnection == null) {
            mMqttConnection = new MqttConnection(
                    service.getApplicationContext(),
                    service,
                    service.getConnectionSenderHandler(),
                    service.getConnectionReceiverHandler(),
                    this,
                    this);
        }
    }

    protected MqttConnection getMqttConnection() {
        return mMqttConnection;
    }

    public void getStatus() {
        if (getConnected() && getMqttConnection() != null) {
            // Every request method like this one drops the request silently when the device is not
            // connected.
            getMqttConnection().publish("v2/req/get/device/status", "");
        }
    }

    public void getInfo() {
        if (getConnected() && getMqttConnection() != null) {
            getMqttConnection().publish("v2/req/get/device/info", "");
        }
    }

    public void locate() {
        if (getConnected() && getMqttConnection() != null) {
            getMqttConnection().publish("v2/req/set/device/locate", "");
        }
    }

    public void stopLocate() {
        if (getConnected() && getMqttConnection() != null) {
            getMqttConnection().publish("v2/req/set/device/stop_blink", "");
        }
    }

    public void factoryReset() {
        if (getConnected() && getMqttConnection() != null) {
            getMqttConnection().publish("v2/req/set/device/factory_reset", "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"factory_reset\"}");
        }
    }

    /**
     * Unlike the other commands, this one needs only a non-null connection, not a confirmed one.
     * The same handler must be passed every time, since removeCallbacks cancels only a timer
     * posted on that handler.
     */
    public void firmwareUpgrade(Handler handler) {
        if (handler == null) return;

        if (getMqttConnection() != null) {
            getMqttConnection().publish("v2/req/set/device/fw_upgrade", "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"fw_upgrade\"}");

            // Processing is set before any reply arrives; onConnectSuccess or onTimeUp later
            // settles it.
            mFirmwareUpdateStatus = FirmwareUpdateStatus.Processing;

            // A previous timer is cancelled so that only one upgrade check is ever pending for
            // this device.
            if (mTimerRunnable != null) {
                handler.removeCallbacks(mTimerRunnable);
                mTimerRunnable = null;
            }
            mTimerRunnable = new TimerRunnable(this);
            handler.postDelayed(mTimerRunnable, CHECK_UPDATE_TIMER);
        }
    }

    public void reboot() {
        if (getConnected() && getMqttConnection() != null) {
            getMqttConnection().publish("v2/req/set/device/reboot", "");
        }
    }

    /**
     * The channel string is encrypted with a key built from the last four characters of getName(),
     * so the name must be at least four characters long or substring throws. A channel that
     * matches no case sends an empty value.
     */
    public void firmwareUpdateChannelChange(Utility.FirmwareUpdateChannel channel) {
        if (getConnected() && getMqttConnection() != null) {
            String changedChannel = "";

            switch (channel) {
                case Internal:
                    // Example: a name ending in "abcd" gives the tail "abcd", which getKey turns
                    // into ULED_KEY followed by "AbcD".
                    changedChannel = Cipher.encrypt("eot-intr", getKey(getName().substring(getName().length() - 4, getName().length())));
                    break;

                case InternalBeta:
                    changedChannel = Cipher.encrypt("eot-intb", getKey(getName().substring(getName().length() - 4, getName().length())));
                    break;

                case External:
                    changedChannel = Cipher.encrypt("eot-extr", getKey(getName().substring(getName().length() - 4, getName().length())));
                    break;

                case ExternalBeta:
                    changedChannel = Cipher.encrypt("eot-extb", getKey(getName().substring(getName().length() - 4, getName().length())));
                    break;

                case Clean:
                    changedChannel = Cipher.encrypt("clean", getKey(getName().substring(getName().length() - 4, getName().length())));
                    break;
            }

            getMqttConnection().publish("v2/req/set/device/fwup_channel",
                    String.format(Locale.getDefault(),
                            "{\"token\":\"%s\",\"ts\":12345,\"target\":\"fwup_channel\",\"value\":\"%s\"}", getMqttConnection().getClientId(), changedChannel));
        }
    }

    public double getInstantPowerConsumption() {
        return mInstantPowerConsumption;
    }

    public void setInstantPowerConsumption(double powerConsumption) {
        mInstantPowerConsumption = powerConsumption;
    }

    public void getStatistics(IStatisticsListener listener) {
        mStatisticsUtility.getStatistics(listener);
    }

    public List<Statistics> getCurrentStatistics() {
        return mStatisticsUtility.getCurrentStatistics();
    }

    public void clearStatistics() {
        mStatisticsUtility.clearStatistics();
    }

    /**
     * cmdString is inserted unquoted as the JSON value, so the caller must pass valid JSON value
     * text, such as an object or a number.
     */
    public void statistics(String cmdString) {
        if (getConnected() && getMqttConnection() != null) {
            getMqttConnection().publish("v2/req/get/device/statistics",
                    String.format(Locale.getDefault(), "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"statistics\", \"value\":%s}", cmdString));
        }
    }

    public void saveConfig() {
        if (getConnected() && getMqttConnection() != null) {
            try {
                // If the sleep is interrupted, the exception is logged and the save request is not
                // published at all.
                Thread.sleep(COMMAND_TIME_INTERVAL);
                getMqttConnection().publish("v2/req/set/device/save_config",
                        String.format(Locale.getDefault(), "{\"token\":\"%s\",\"ts\":12345,\"target\":\"save_config\"}", getMqttConnection().getClientId()));
            } catch (InterruptedException e) {
                Log.e(TAG, "saveConfig(), InterruptedException = " + e);
            }
        }
    }

    /**
     * Does nothing here; a subclass may override it.
     */
    public void saveState() {
        // No-op by default.
    }

    public void dim(int value) {
        // No-op by default.
    }

    public void power(boolean on) {
        // No-op by default.
    }

    public void synchronization() {
        // No-op by default.
    }

    /**
     * Destroying and clearing the connection makes getConnected() false, and a later connect()
     * builds a new connection.
     */
    public void disconnect() {
        if (mMqttConnection != null) {
            mMqttConnection.destroy();
            mMqttConnection = null;
        }
    }

    public FirmwareUpdateStatus getFirmwareUpdateStatus() {
        return mFirmwareUpdateStatus;
    }

    public void setFirmwareUpdateStatus(FirmwareUpdateStatus firmwareUpdateStatus) {
        mFirmwareUpdateStatus = firmwareUpdateStatus;
    }

    @Override
    public void onPublished(String topic) {
        // Called after a publish completes. The device goes offline after a reset, upgrade or
        // reboot, so the connection is dropped only once the request has been sent.
        switch (topic) {
            case "v2/req/set/device/factory_reset":
                disconnect();

                // After a reset the device is removed from the DeviceManager and from every
                // DeviceGroup that lists it; other kinds of group are left as they are.
                if (mDeviceManager != null) {
                    mDeviceManager.deleteDevice(this);

                    for (IGroup group : mDeviceManager.getGroups()) {
                        if (group instanceof DeviceGroup) {
                            ((DeviceGroup) group).removeDevice(this);
                        }
                    }
                }
                break;

            case "v2/req/set/device/fw_upgrade":
            case "v2/req/set/device/reboot":
                disconnect();
                break;
        }
    }

    /**
     * tail must have at least four characters. The first and fourth become upper case and the
     * middle two lower case; for example, "abcd" and "ABCD" both become "AbcD", which is appended
     * to ULED_KEY.
     */
    private String getKey(String tail) {
        String changedTail = tail.substring(0, 1).toUpperCase()
                + tail.substring(1, 2).toLowerCase()
                + tail.substring(2, 3).toLowerCase()
                + tail.substring(3, 4).toUpperCase();
        return ULED_KEY + changedTail;
    }

    public void setAdopted(boolean adopted) {
        mAdopted = adopted;
    }

    public boolean getAdopted() {
        return mAdopted;
    }

    /**
     * Cache original ble attribute.
     */
    public void cacheAttributes() {
        // Takes a snapshot for compareAttributes; call it before the user edits so that only
        // changes made after the snapshot are detected.
        mBleEnabledCache = mBleEnabled;
    }

    /**
     * Compare current attributes with cached one, return true if one value changed.
     *
     * @return
     */
    public boolean compareAttributes() {
        // Only check ble attibute.
        if (mBleEnabled != mBleEnabledCache) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each product carries a fixed integer code from 0 to 4 that value() returns; the codes follow
     * declaration order.
     */
    public enum Product {
        Light(0),
        Dimmer(1),
        Product1(2),
        Product2(3),
        Sensor(4);

        private int value;

        Product(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Progress of a firmware upgrade as this class tracks it, from its initial Idle state to the
     * final Success or TimeOut.
     */
    public enum FirmwareUpdateStatus {
        Idle,
        NeedUpdate,
        Latest,
        Start,
        Processing,
        Success,
        Fail,
        TimeOut
    }
}
