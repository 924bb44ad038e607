// Stand-in for one UniFi LED device on the LAN (an LED lamp, a dimmer or a motion sensor): it answers the UniFi discovery
// probe on <its address>:10001 and runs its own MQTT broker on <its address>:1883 (Moquette), where the device itself,
// an MQTT client subscribed to v2/req/#, answers each request the app publishes with its v2/rsp/... reply, computed from
// and applied to the device's own state. Loopback addresses only.
package com.alvavia.stubs.lan;

import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Properties;

/**
 * Imitates a device whose state lives in memory. start opens things in this order: the discovery
 * socket and its daemon listener thread, then the broker, then the device's own client. The client
 * tries to connect and subscribe up to five times, one second apart, and calls stop if the last
 * try fails; stop closes these in the reverse order. Each request topic is split into action,
 * group and target. A get reads the volatile fields. A set goes through apply, which changes the
 * state and returns the value echoed as rsp, while a null from apply becomes status 404. Replies
 * are published at QoS 0 without waiting, and the public accessors read or change the same state
 * from the caller's thread.
 */
public class LanDevice {
    public static final int DISCOVERY_PORT = 10001;
    public static final int MQTT_PORT = 1883;

    public enum Kind {
        Light("ULED-AT", "ledlamp"),
        Dimmer("UDIM-AT", "dimmer"),
        Sensor("ULEDS-AT", "uleds");

        final String model;
        final String topicGroup;

        Kind(String model, String topicGroup) {
            this.model = model;
            this.topicGroup = topicGroup;
        }
    }

    private final Kind mKind;
    private final String mIp;
    private final byte[] mMac;
    private final String mHostname;
    private volatile String mFirmware;

    // the device's own state
    private volatile boolean mOutput;
    private volatile int mLed = 100;
    private volatile boolean mBleEnabled = true;
    private volatile boolean mLocating;
    private volatile boolean mRimState = true;
    private volatile String mDimmerMode = "dimmer";
    private volatile int mTriggerMode = 2;
    private volatile boolean mPirEnabled = true;
    private volatile int mPirSense = 2;
    private volatile int mLightOnTimeout = 60;
    private volatile int mDelayTriggerDuration = 0;
    private volatile boolean mLedIndicator = true;
    private volatile int mAls = 300;
    private volatile int mDaylightDim = 50;
    private volatile long mDaylightCalTime = 0;
    /** the sensor's motion policy: output and LED level on motion, then after it **/
    private volatile boolean mPirOutput = true;
    private volatile int mPirLed = 100;
    private volatile boolean mPostPirOutput = false;
    private volatile int mPostPirLed = 0;
    private volatile String mFirmwareChannel = "eot-extr";
    /** a newer firmware that the device's update channel offers, or null when it runs the latest **/
    private volatile String mFirmwareOffered;
    /** a dimmer's or sensor's group: its id and the MAC addresses of the lights in it **/
    private volatile String mGroupId = "GROUP-ALL";
    private volatile long mLastRequestMillis;
    private final List<String> mLinkedDevices = new CopyOnWriteArrayList<>();
    /** the groups of dimmers and sensors a light has joined: id -> "ip|mac|name" of the dimmer or sensor **/
    private final Map<String, String> mGroups = new ConcurrentHashMap<>();
    private final long mStartTime = System.currentTimeMillis() / 1000;

    private DatagramSocket mDiscoverySocket;
    private Thread mDiscoveryThread;
    private Server mBroker;
    private MqttAsyncClient mClient;

    /**
     * @param kind     light, dimmer or sensor
     * @param ip       its loopback address, 127.x.x.x
     * @param mac      its MAC address, 6 bytes
     * @param hostname its host name, beginning with the model (ULED-AT..., UDIM-AT..., ULEDS-AT...)
     */
    public LanDevice(Kind kind, String ip, byte[] mac, String hostname) {
        mKind = kind;
        mIp = ip;
        mMac = mac.clone();
        mHostname = hostname;
        mFirmware = kind.model.replace("-", "") + ".qca956x.v1.4.7.57.a1b2c3d.190410.1234";
    }

    public synchronized void start() throws IOException {
        InetAddress address = InetAddress.getByName(mIp);
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("the stand-in binds loopback addresses only: " + mIp);
        }

        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
        mDiscoverySocket = socket;
        mDiscoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[64];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                        socket.receive(probe);
                        if (isProbe(Arrays.copyOf(probe.getData(), probe.getLength()))) {
                            answerProbe(probe.getSocketAddress());
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "LanDevice-discovery-" + mIp);
        mDiscoveryThread.setDaemon(true);
        mDiscoveryThread.start();

        Properties config = new Properties();
        config.setProperty("host", mIp);
        config.setProperty("port", String.valueOf(MQTT_PORT));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("use_metrics", "false");
        config.setProperty("use_bugsnag", "false");
        config.setProperty("netty.epoll", "false");
        mBroker = new Server();
        mBroker.startServer(config);

        try {
            mClient = new MqttAsyncClient("tcp://" + mIp + ":" + MQTT_PORT, "device-" + mHostname, new MemoryPersistence());
            mClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    handleRequest(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            // a broker just started may drop the first connection, even once it is up: try again, after a pause (a busy
            // machine's broker dropped three at once)
            for (int attempt = 1; ; attempt++) {
                try {
                    mClient.connect(options).waitForCompletion(5000);
                    // replies are published without waiting: a wait inside Paho's callback would block its own thread
                    mClient.subscribe("v2/req/#", 0).waitForCompletion(5000);
                    break;
                } catch (MqttException e) {
                    if (attempt == 5) throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        } catch (MqttException e) {
            stop();
            throw new IOException("device MQTT client: " + e, e);
        }
    }

    public synchronized void stop() {
        if (mClient != null) {
            try {
                mClient.disconnectForcibly(0, 1000);
                mClient.close();
            } catch (MqttException ignored) {
            }
            mClient = null;
        }
        if (mBroker != null) {
            mBroker.stopServer();
            mBroker = null;
        }
        if (mDiscoverySocket != null) {
            mDiscoverySocket.close();
            mDiscoverySocket = null;
        }
    }

    static boolean isProbe(byte[] data) {
        return data.length == 4 && data[0] == 0x01 && data[1] == 0x00;
    }

    /** Sends the discovery reply from the device's own address to whoever probed. */
    void answerProbe(SocketAddress prober) throws IOException {
        DatagramSocket socket = mDiscoverySocket;
        if (socket == null) return;
        byte[] reply = discoveryReply();
        socket.send(new DatagramPacket(reply, reply.length, prober));
    }

    /** The v1 info reply: version, command, 2-byte length, then type / 2-byte length / value items. */
    byte[] discoveryReply() throws IOException {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        byte[] ip = InetAddress.getByName(mIp).getAddress();
        byte[] macIp = Arrays.copyOf(mMac, 10);
        System.arraycopy(ip, 0, macIp, 6, 4);
        item(items, 1, mMac);
        item(items, 2, macIp);
        item(items, 3, mFirmware.getBytes(StandardCharsets.US_ASCII));
        item(items, 10, new byte[]{0, 1, 0x51, (byte) 0x80});
        item(items, 11, mHostname.getBytes(StandardCharsets.US_ASCII));
        item(items, 12, mKind.model.replace("-", "").getBytes(StandardCharsets.US_ASCII));
        // default config: no controller has adopted the device, the app manages it on the LAN
        item(items, 23, new byte[]{1});
        byte[] body = items.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x01, 0x00, (byte) (body.length >> 8), (byte) body.length});
        out.write(body);
        return out.toByteArray();
    }

    private static void item(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /** Answers v2/req/{get|set}/{group}/{target}: applies a set to the state, replies on v2/rsp/{get|set}/{group}. */
    void handleRequest(String topic, String payload) {
        mLastRequestMillis = System.currentTimeMillis();
        String[] parts = topic.split("/");
        if (parts.length != 5) return;
        String action = parts[2];
        String group = parts[3];
        String target = parts[4];

        JSONObject request;
        try {
            request = payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
        } catch (JSONException e) {
            return;
        }
        // a device's JSON numbers are of Latin digits only (Android's org.json also takes other scripts' digits)
        if (payload.matches("(?s).*:\\s*-?[\\p{Nd}&&[^0-9]].*")) {
            return;
        }
        String token = request.optString("token", "XXXX");
        Object value = request.opt("value");

        JSONObject reply = new JSONObject();
        try {
            reply.put("token", token);
            reply.put("target", target);
            reply.put("ts", request.optLong("ts", 12345));
            reply.put("status", 200);
            if ("get".equals(action) && "device".equals(group)) {
                switch (target) {
                    case "status":
                        reply.put("output", mOutput ? 1 : 0);
                        reply.put("led", mLed);
                        reply.put("ble_enable", mBleEnabled ? 1 : 0);
                        reply.put("power", mOutput ? 0.1 * mLed : 0.0);
                        if (mKind == Kind.Dimmer) {
                            reply.put("rim_state", mRimState ? 1 : 0);
                            reply.put("dimmer_mode", mDimmerMode);
                        }
                        if (mKind == Kind.Sensor) {
                            reply.put("light_on_timeout", mLightOnTimeout);
                            reply.put("pir_enable", mPirEnabled ? 1 : 0);
                            reply.put("pir_sense", mPirSense);
                            reply.put("trigger_mode", mTriggerMode);
                            reply.put("delay_trigger_duration", mDelayTriggerDuration);
                            reply.put("led_indicator", mLedIndicator ? 1 : 0);
                            reply.put("als", mAls);
                        }
                        break;
                    case "info":
                        reply.put("model", mKind.model);
                        reply.put("version", mFirmware);
                        // devfw_state 30: a newer firmware is ready to install
                        String offered = mFirmwareOffered;
                        reply.put("devfw_upgrade", offered != null ? offered : mFirmware);
                        reply.put("devfw_state", offered != null ? 30 : 0);
                        reply.put("outgoing_iface", "wlan0");
                        reply.put("mode", "app");
                        break;
                    case "linked_devices": {
                        // the lights' MAC addresses as the device reports them, without colons
                        JSONObject clients = new JSONObject();
                        for (String mac : mLinkedDevices) {
                            String reported = mac.replace(":", "");
                            clients.put(reported, reported);
                        }
                        reply.put("group_id", mGroupId);
                        reply.put("clients", clients.toString());
                        break;
                    }
                    case "statistics":
                        reply.put("rsp", statistics(asLong(value, 0)));
                        break;
                    default:
                        reply.put("status", 404);
                        break;
                }
            } else if ("get".equals(action) && "uleds".equals(group) && mKind == Kind.Sensor) {
                switch (target) {
                    case "pir_policy":
                        reply.put("actions", policyActions(mPirOutput, mPirLed));
                        reply.put("post_actions", policyActions(mPostPirOutput, mPostPirLed));
                        break;
                    case "daylight_policy":
                        reply.put("group_led", mDaylightDim);
                        reply.put("daylight_cal_time", mDaylightCalTime);
                        reply.put("als", mAls);
                        break;
                    default:
                        reply.put("status", 404);
                        break;
                }
            } else if ("set".equals(action)) {
                Object rsp = apply(group, target, value);
                if (rsp == null) {
                    reply.put("status", 404);
                } else {
                    reply.put("rsp", rsp);
                    if ("dimmer_mode".equals(target)) {
                        reply.put("dimmer_mode", mDimmerMode);
                    }
                }
            } else {
                reply.put("status", 404);
            }
        } catch (JSONException e) {
            return;
        }

        try {
            MqttAsyncClient client = mClient;
            if (client != null) {
                client.publish("v2/rsp/" + action + "/" + group, reply.toString().getBytes(StandardCharsets.UTF_8), 0, false);
            }
        } catch (MqttException ignored) {
        }
    }

    /** Applies a set request to the state; returns what the device now holds, or null for a topic it lacks. */
    private Object apply(String group, String target, Object value) {
        if ("device".equals(group)) {
            switch (target) {
                case "locate":
                    mLocating = true;
                    return 1;
                case "stop_blink":
                    mLocating = false;
                    return 0;
                case "ble_enable":
                    mBleEnabled = asInt(value, mBleEnabled ? 1 : 0) == 1;
                    return mBleEnabled ? 1 : 0;
                case "fwup_channel":
                    // the app sends the channel name encrypted with the device's key; the stand-in keeps it as sent
                    mFirmwareChannel = String.valueOf(value);
                    return mFirmwareChannel;
                case "fw_upgrade":
                    // installs the offered firmware (a real device then reboots into it)
                    if (mFirmwareOffered != null) {
                        mFirmware = mFirmwareOffered;
                        mFirmwareOffered = null;
                    }
                    return 1;
                case "save_config":
                case "reboot":
                case "factory_reset":
                    return 1;
                default:
                    return null;
            }
        }
        if (mKind == Kind.Light && "ledlamp".equals(group)) {
            switch (target) {
                case "output":
                    mOutput = asInt(value, mOutput ? 1 : 0) == 1;
                    return mOutput ? 1 : 0;
                case "led":
                    mLed = asInt(value, mLed);
                    return mLed;
                case "sync_led":
                    return mLed;
                case "add_dimmer_group":
                case "add_sensor_group": {
                    String[] fields = String.valueOf(value).split("\\|", 2);
                    mGroups.put(fields[0], fields.length > 1 ? fields[1] : "");
                    return String.valueOf(value);
                }
                case "delete_dimmer_group":
                case "delete_sensor_group":
                    mGroups.remove(String.valueOf(value));
                    return String.valueOf(value);
                default:
                    return null;
            }
        }
        if (mKind == Kind.Dimmer && "dimmer".equals(group)) {
            switch (target) {
                case "dimmer_output":
                    mOutput = asInt(value, mOutput ? 1 : 0) == 1;
                    return mOutput ? 1 : 0;
                case "dimmer_led":
                    mLed = asInt(value, mLed);
                    return mLed;
                case "dimmer_sync_led":
                    mLed = asInt(value, mLed);
                    return mLed;
                case "rim_state":
                    mRimState = asInt(value, mRimState ? 1 : 0) == 1;
                    return mRimState ? 1 : 0;
                case "dimmer_mode":
                    mDimmerMode = String.valueOf(value);
                    return mDimmerMode;
                case "set_group_list":
                    setGroupList(String.valueOf(value));
                    return String.valueOf(value);
                default:
                    return null;
            }
        }
        if (mKind == Kind.Sensor && "uleds".equals(group)) {
            switch (target) {
                case "pir_enable":
                    mPirEnabled = asInt(value, mPirEnabled ? 1 : 0) == 1;
                    return mPirEnabled ? 1 : 0;
                case "pir_sense":
                    mPirSense = asInt(value, mPirSense);
                    return mPirSense;
                case "trigger_mode":
                    mTriggerMode = asInt(value, mTriggerMode);
                    return mTriggerMode;
                case "light_on_timeout":
                    mLightOnTimeout = asInt(value, mLightOnTimeout);
                    return mLightOnTimeout;
                case "delay_trigger_duration":
                    mDelayTriggerDuration = asInt(value, mDelayTriggerDuration);
                    return mDelayTriggerDuration;
                case "led_indicator":
                    mLedIndicator = asInt(value, mLedIndicator ? 1 : 0) == 1;
                    return mLedIndicator ? 1 : 0;
                case "als_dim":
                    mDaylightDim = asInt(value, mDaylightDim);
                    return mDaylightDim;
                case "daylight_policy":
                    // calibrate: the current light level becomes the policy's reference
                    mDaylightCalTime = System.currentTimeMillis() / 1000;
                    return mAls;
                case "pir_policy": {
                    // "output=1,led=100|output=0,led=0": on motion, then after it
                    String[] halves = String.valueOf(value).split("\\|");
                    if (halves.length != 2) return null;
                    mPirOutput = "1".equals(field(halves[0], "output"));
                    mPirLed = asInt(field(halves[0], "led"), mPirLed);
                    mPostPirOutput = "1".equals(field(halves[1], "output"));
                    mPostPirLed = asInt(field(halves[1], "led"), mPostPirLed);
                    return String.valueOf(value);
                }
                case "light_list":
                    setGroupList(String.valueOf(value));
                    return String.valueOf(value);
                default:
                    return null;
            }
        }
        return null;
    }

    /** "id|mac|mac...": the group's id and the lights in it. */
    private void setGroupList(String value) {
        String[] fields = value.split("\\|");
        mGroupId = fields[0];
        mLinkedDevices.clear();
        mLinkedDevices.addAll(Arrays.asList(fields).subList(1, fields.length));
    }

    private static String field(String pairs, String key) {
        for (String pair : pairs.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(key)) return kv[1].trim();
        }
        return null;
    }

    private static String policyActions(boolean output, int led) throws JSONException {
        JSONObject actions = new JSONObject();
        actions.put("0", new JSONObject().put("target", "output").put("value", output ? "1" : "0"));
        actions.put("1", new JSONObject().put("target", "led").put("value", String.valueOf(led)));
        return actions.toString();
    }

    /**
     * Energy records after the given time, one an hour since the device started: "ACCUM,time,current,voltage,energy"
     * separated by blanks; each record's energy is that hour's own use, while the output is on, with the LED level.
     */
    private String statistics(long after) {
        StringBuilder rsp = new StringBuilder();
        long now = System.currentTimeMillis() / 1000;
        long hour = 3600;
        double energy = mOutput ? 0.1 * mLed : 0;
        for (long time = (mStartTime / hour - 3) * hour; time <= now; time += hour) {
            if (time <= after) continue;
            if (rsp.length() > 0) rsp.append(' ');
            rsp.append("ACCUM,").append(time).append(',').append(mOutput ? 80 : 0).append(",230,")
                    .append(String.format(java.util.Locale.ROOT, "%.2f", energy));
        }
        return rsp.toString();
    }

    private static long asLong(Object value, long fallback) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    private static int asInt(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    public Kind getKind() {
        return mKind;
    }

    public String getIp() {
        return mIp;
    }

    public String getHostname() {
        return mHostname;
    }

    /** The firmware the device runs. **/
    public String getFirmware() {
        return mFirmware;
    }

    /** Makes the device's update channel offer a newer firmware, which its info reply then announces. **/
    public void offerFirmware(String version) {
        mFirmwareOffered = version;
    }

    /** When the app last sent the device a request. **/
    public long getLastRequestMillis() {
        return mLastRequestMillis;
    }

    public boolean getOutput() {
        return mOutput;
    }

    public void setOutput(boolean output) {
        mOutput = output;
    }

    public int getLed() {
        return mLed;
    }

    public boolean isLocating() {
        return mLocating;
    }

    public boolean isBleEnabled() {
        return mBleEnabled;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public List<String> getLinkedDevices() {
        return mLinkedDevices;
    }

    public Map<String, String> getGroups() {
        return mGroups;
    }

    public int getTriggerMode() {
        return mTriggerMode;
    }

    public boolean isPirEnabled() {
        return mPirEnabled;
    }

    public int getPirSense() {
        return mPirSense;
    }

    public int getLightOnTimeout() {
        return mLightOnTimeout;
    }

    public boolean isLedIndicator() {
        return mLedIndicator;
    }

    public int getDaylightDim() {
        return mDaylightDim;
    }

    public long getDaylightCalTime() {
        return mDaylightCalTime;
    }

    public boolean isRimState() {
        return mRimState;
    }

    public String getDimmerMode() {
        return mDimmerMode;
    }
}
