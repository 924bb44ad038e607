// Stand-in for a UniFi LED controller, its REST API and its MQTT broker. The REST API: HTTPS on 127.0.0.1 (the app's
// default port 20443) with a self-signed certificate made at start. It answers the paths of the app's RestfulApi that
// adding a controller and logging in to it call: POST v1/login (a JWT whose exp the app reads for its re-login timer; 401
// for a wrong user name or password), POST v1/register (creates the user in memory and answers as v1/login does; 409 for
// a user name it holds), GET v1/devices and v1/groups (from its in-memory state: the LAN stand-in's light, dimmer and
// sensor, and a group), and PUT v1/devices/{id} with the command config-name (the app's rename), and the device commands adopt, config-output (on/off), config-led (dim level) and locate, and a sensor's
// pir_enable, pir_sense, light_on_timeout and trigger_mode, applied to its in-memory devices (v1/devices lists a sensor's
// as pirEnable, pirSense, lightOnTimeout, triggerMode). The lights a dimmer or sensor commands: GET|PUT v1/devices/dimmer/devices/{id}
// ({"dimmerId","devices"} of ids) and PUT v1/devices/motion_sensor_devices/{id} ({"devices"}); a sensor's motion policy:
// GET|PUT v1/motion-sensor-policies/{id} ({"action"|"postAction":{"enable","brightness"}} in, answered as
// {"id","DeviceId","Actions","PostActions"} of {"target":"output"|"led","value"}). Its groups: POST v1/group (a new
// group of the devices named), DELETE v1/group/{id}, and PUT v1/group/{id} with the commands config-name, config-devices
// (devices added and removed), config-output, config-led and sync (the level the app last dimmed the group to), the last
// three applied to the group and to its member devices.
// Its MQTT broker (Moquette, tcp://127.0.0.1:1883, anonymous, as the app connects) tells the apps of each change to a
// device, in the shapes that the app's Controller.messageArrived reads: adopt and config-name as
// /controller/event/DEVICE_UPDATED {"id","name","state","adopted","token"}, config-output and config-led as the device's
// own reply <hostname>/v2/rsp/set/ledlamp {"target":"output"|"sync_led","rsp","token"} (a dimmer's: .../set/dimmer
// with dimmer_output, dimmer_sync_led); "token" is the MQTT client id that the changing app sent in its request.
// Loopback only.
package com.alvavia.stubs.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ControllerStandIn {
    public static final String IP = "127.0.0.1";
    public static final int PORT = 20443;
    public static final int MQTT_PORT = 1883;
    /** the token of the changes made by another user's app, not by the app under test **/
    public static final String ANOTHER_USER_TOKEN = "another-users-app";
    public static final String USERNAME = "admin";
    public static final String PASSWORD = "Light-up-2019";

    /** A device the controller has adopted, as v1/devices lists it. **/
    public static class Device {
        public final String id;
        public final String hostname;
        public final String ip;
        public final String mac;
        private volatile String mName;
        private volatile boolean mAdopted = true;
        private volatile int mOutput = 0;
        private volatile int mLed = 100;
        /** how often the app asked the device to blink (locate starts and stops it alike) **/
        private volatile int mLocates = 0;
        /** the lights a dimmer or sensor commands **/
        private volatile List<Device> mLinkedDevices = Collections.emptyList();
        /** a sensor's motion detection: on, its sensitivity (1-3) and how long it keeps the lights on (s) **/
        private volatile boolean mPirEnabled = true;
        private volatile int mPirSense = 2;
        private volatile int mLightOnTimeout = 60;
        /** a sensor's mode, a SensorMode value: what it detects (2: motion) **/
        private volatile int mTriggerMode = 2;
        /** a sensor's motion policy: output and LED level on motion, then after it **/
        private volatile boolean mPirOutput = true;
        private volatile int mPirLed = 100;
        private volatile boolean mPostPirOutput = false;
        private volatile int mPostPirLed = 0;

        Device(String id, String hostname, String ip, String mac, String name) {
            this.id = id;
            this.hostname = hostname;
            this.ip = ip;
            this.mac = mac;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public boolean isAdopted() {
            return mAdopted;
        }

        public int getOutput() {
            return mOutput;
        }

        public int getLed() {
            return mLed;
        }

        public int getLocates() {
            return mLocates;
        }

        public List<Device> getLinkedDevices() {
            return mLinkedDevices;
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

        public int getTriggerMode() {
            return mTriggerMode;
        }

        public boolean isPirOutput() {
            return mPirOutput;
        }

        /** Lists the device as found but not adopted, as a controller does with a new device on its network. **/
        public void unadopt() {
            mAdopted = false;
        }

        String state() {
            return mAdopted ? "ONLINE" : "UNADOPTED";
        }

        JSONObject toJson() throws JSONException {
            JSONObject status = new JSONObject().put("output", mOutput).put("led", mLed);
            if (hostname.startsWith("ULEDS-")) {
                status.put("pirEnable", mPirEnabled ? 1 : 0).put("pirSense", mPirSense).put("lightOnTimeout", mLightOnTimeout)
                        .put("triggerMode", String.valueOf(mTriggerMode));
            }
            return new JSONObject()
                    .put("id", id)
                    .put("hostname", hostname)
                    .put("name", mName)
                    .put("ip", ip)
                    .put("mac", mac)
                    .put("model", hostname.substring(0, hostname.lastIndexOf('-')))
                    .put("state", state())
                    .put("isOnline", true)
                    .put("adopted", mAdopted)
                    .put("status", status);
        }

        /** Its motion policy, as v1/motion-sensor-policies/{id} answers it. **/
        JSONObject policyJson() throws JSONException {
            return new JSONObject().put("id", id).put("DeviceId", id)
                    .put("Actions", policyActions(mPirOutput, mPirLed)).put("PostActions", policyActions(mPostPirOutput, mPostPirLed));
        }

        private static JSONArray policyActions(boolean output, int led) throws JSONException {
            return new JSONArray().put(new JSONObject().put("target", "output").put("value", output ? "1" : "0"))
                    .put(new JSONObject().put("target", "led").put("value", String.valueOf(led)));
        }
    }

    public final Device light = new Device("5c3f0a0000000000000000d1", "ULED-AT-Kitchen", "127.0.0.11", "f0:9f:c2:00:00:11", "Kitchen");
    public final Device dimmer = new Device("5c3f0a0000000000000000d2", "UDIM-AT-Hallway", "127.0.0.12", "f0:9f:c2:00:00:12", "Hallway");
    public final Device sensor = new Device("5c3f0a0000000000000000d3", "ULEDS-AT-Porch", "127.0.0.13", "f0:9f:c2:00:00:13", "Porch");
    private final List<Device> mDevices = Collections.unmodifiableList(Arrays.asList(light, dimmer, sensor));

    /** A group of the controller's devices, as v1/groups lists it. **/
    public static class Group {
        public final String id;
        private volatile String mName;
        private final List<Device> mDevices = new CopyOnWriteArrayList<>();
        private volatile int mOutput = 0;
        private volatile int mLed = 100;

        Group(String id, String name, List<Device> devices) {
            this.id = id;
            mName = name;
            mDevices.addAll(devices);
        }

        public String getName() {
            return mName;
        }

        public List<Device> getDevices() {
            return mDevices;
        }

        public int getOutput() {
            return mOutput;
        }

        public int getLed() {
            return mLed;
        }

        JSONObject toJson() throws JSONException {
            JSONArray devices = new JSONArray();
            for (Device device : mDevices) {
                devices.put(device.toJson());
            }
            return new JSONObject().put("id", id).put("name", mName).put("devices", devices);
        }
    }

    /** its first group: the light and the dimmer **/
    public final Group group = new Group("5c3f0a0000000000000000g1", "Ground floor", Arrays.asList(light, dimmer));
    private final List<Group> mGroups = new CopyOnWriteArrayList<>(Collections.singletonList(group));
    private final AtomicInteger mGroupCount = new AtomicInteger(1);

    /** its users: user name -> password **/
    private final Map<String, String> mUsers = new ConcurrentHashMap<>(Collections.singletonMap(USERNAME, PASSWORD));
    private volatile long mTokenLifetimeSeconds = 3600;
    private final byte[] mTokenKey = new byte[32];
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final List<String> mLogInUsernames = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile long mLastRequestMillis;
    private HttpsServer mServer;
    private volatile Server mBroker;
    private final Set<String> mSubscriptions = ConcurrentHashMap.newKeySet();

    public List<Device> getDevices() {
        return mDevices;
    }

    public List<Group> getGroups() {
        return mGroups;
    }

    /** The group of that name, or null. **/
    public Group getGroup(String name) {
        for (Group g : mGroups) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    /** The user names of every log-in the app sent, in order. **/
    public List<String> getLogInUsernames() {
        return mLogInUsernames;
    }

    /** Every request the app sent, as "METHOD /path". **/
    public List<String> getRequests() {
        return mRequests;
    }

    /** When the app sent its last request. **/
    public long getLastRequestMillis() {
        return mLastRequestMillis;
    }

    /** Whether an app has subscribed to the controller's events on its broker. **/
    public boolean hasEventSubscriber() {
        return mSubscriptions.contains("/controller/event/#");
    }

    /** Changes the device as another user of the controller does (command and value as in PUT v1/devices/{id}). **/
    public void change(Device device, String command, Object value) throws JSONException {
        deviceCommand(device, new JSONObject().put("command", command).put("value", value).put("token", ANOTHER_USER_TOKEN));
    }

    /** Changes the user's password, as its owner does on the controller; the tokens given out so far end with it. **/
    public void setPassword(String password) {
        mUsers.put(USERNAME, password);
        mTokens.clear();
    }

    /** Makes a user, as the setup of the Cloud Key that the controller runs on does. **/
    public void addUser(String username, String password) {
        mUsers.put(username, password);
    }

    /** The password of the user, or null if the controller has no such user. **/
    public String getPassword(String username) {
        return mUsers.get(username);
    }

    /** How long the tokens given out from now on last (exp - iat). **/
    public void setTokenLifetimeSeconds(long seconds) {
        mTokenLifetimeSeconds = seconds;
    }

    public synchronized ControllerStandIn start() throws IOException, GeneralSecurityException {
        InetAddress address = InetAddress.getByName(IP);
        new SecureRandom().nextBytes(mTokenKey);
        mServer = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException | GeneralSecurityException | RuntimeException e) {
                    send(exchange, 500, "{\"result\":\"error\",\"message\":\"" + e.getClass().getSimpleName() + "\"}");
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();

        Properties config = new Properties();
        config.setProperty("host", IP);
        config.setProperty("port", String.valueOf(MQTT_PORT));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("use_metrics", "false");
        config.setProperty("use_bugsnag", "false");
        config.setProperty("netty.epoll", "false");
        mBroker = new Server();
        mBroker.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "controller-stand-in";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                mSubscriptions.add(message.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        // a broker just started may drop the first connections (the LAN devices' do): it is ready once a client gets through
        for (int attempt = 1; ; attempt++) {
            try {
                MqttClient probe = new MqttClient("tcp://" + IP + ":" + MQTT_PORT, "controller-stand-in", new MemoryPersistence());
                probe.connect();
                probe.disconnect();
                probe.close();
                return this;
            } catch (MqttException e) {
                if (attempt == 5) throw new IOException(e);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
        if (mBroker != null) {
            mBroker.stopServer();
            mBroker = null;
        }
    }

    /**
     * Publishes the message on its broker, as the controller itself. Not synchronized: stop() holds the lock while it waits
     * for the request being answered, which publishes.
     */
    private void publish(String topic, JSONObject message) {
        Server broker = mBroker;
        if (broker != null) {
            broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE).retained(false)
                    .payload(Unpooled.copiedBuffer(message.toString().getBytes(StandardCharsets.UTF_8))).build(), "controller");
        }
    }

    /** A key pair and a certificate of its own for its address, as a controller makes at its first start. **/
    public static SSLContext selfSignedContext() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + IP);
        long now = System.currentTimeMillis();
        Certificate certificate;
        try {
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                    BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 24 * 3600 * 1000L), subject,
                    keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("controller", keyPair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException, GeneralSecurityException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        mRequests.add(method + " " + path);
        mLastRequestMillis = System.currentTimeMillis();

        if ("POST".equals(method) && ("/v1/login".equals(path) || "/v1/register".equals(path))) {
            JSONObject logIn = new JSONObject(body);
            String username = logIn.optString("username");
            if ("/v1/register".equals(path)) {
                if (username.isEmpty() || logIn.optString("password").isEmpty()
                        || mUsers.putIfAbsent(username, logIn.optString("password")) != null) {
                    send(exchange, 409, "{\"result\":\"error\",\"message\":\"username taken or missing\"}");
                    return;
                }
            } else {
                mLogInUsernames.add(username);
            }
            if (!logIn.optString("password").equals(mUsers.get(username))) {
                send(exchange, 401, "{\"result\":\"error\",\"message\":\"invalid username or password\"}");
                return;
            }
            String token = token(username);
            mTokens.add(token);
            send(exchange, 200, new JSONObject().put("result", "success").put("apiVersion", "v1")
                    .put("access_token", token).toString());
            return;
        }

        // A token counts here as long as mTokens holds it, so one past its exp still passes until
        // setPassword clears the set; a server that checks a JWT's exp turns it away once that
        // time has passed.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !mTokens.contains(authorization.substring("Bearer ".length()))) {
            send(exchange, 401, "{\"result\":\"error\",\"message\":\"unauthorized\"}");
            return;
        }

        if ("GET".equals(method) && "/v1/devices".equals(path)) {
            JSONArray devices = new JSONArray();
            for (Device device : mDevices) {
                devices.put(device.toJson());
            }
            send(exchange, 200, devices.toString());
        } else if ("GET".equals(method) && "/v1/groups".equals(path)) {
            JSONArray groups = new JSONArray();
            for (Group g : mGroups) {
                groups.put(g.toJson());
            }
            send(exchange, 200, groups.toString());
        } else if ("POST".equals(method) && "/v1/group".equals(path)) {
            JSONObject create = new JSONObject(body);
            JSONArray ids = create.optJSONArray("devices");
            List<Device> devices = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (device(ids.getString(i)) != null) {
                    devices.add(device(ids.getString(i)));
                }
            }
            Group created = new Group(String.format("5c3f0a0000000000000000g%d", mGroupCount.incrementAndGet()),
                    create.getJSONObject("group").getString("name"), devices);
            mGroups.add(created);
            send(exchange, 200, created.toJson().toString());
        } else if (path.startsWith("/v1/group/") && ("PUT".equals(method) || "DELETE".equals(method))) {
            Group found = null;
            for (Group g : mGroups) {
                if (path.equals("/v1/group/" + g.id)) {
                    found = g;
                }
            }
            if (found == null) {
                send(exchange, 404, "{\"result\":\"error\",\"message\":\"no such group\"}");
            } else if ("DELETE".equals(method)) {
                mGroups.remove(found);
                send(exchange, 200, "{\"result\":\"success\"}");
            } else if (groupCommand(found, new JSONObject(body))) {
                send(exchange, 200, "{\"result\":\"success\"}");
            } else {
                send(exchange, 400, "{\"result\":\"error\",\"message\":\"command not stood in\"}");
            }
        } else if ("GET".equals(method) && path.startsWith("/v1/devices/dimmer/devices/")) {
            Device device = device(path.substring("/v1/devices/dimmer/devices/".length()));
            if (device == null) {
                send(exchange, 404, "{\"result\":\"error\",\"message\":\"no such device\"}");
                return;
            }
            JSONArray ids = new JSONArray();
            for (Device linked : device.mLinkedDevices) {
                ids.put(linked.id);
            }
            send(exchange, 200, new JSONObject().put("dimmerId", device.id).put("devices", ids).toString());
        } else if ("PUT".equals(method) && (path.startsWith("/v1/devices/dimmer/devices/")
                || path.startsWith("/v1/devices/motion_sensor_devices/"))) {
            Device device = device(path.substring(path.lastIndexOf('/') + 1));
            if (device == null) {
                send(exchange, 404, "{\"result\":\"error\",\"message\":\"no such device\"}");
                return;
            }
            JSONArray ids = new JSONObject(body).optJSONArray("devices");
            List<Device> linked = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (device(ids.getString(i)) != null) {
                    linked.add(device(ids.getString(i)));
                }
            }
            device.mLinkedDevices = Collections.unmodifiableList(linked);
            send(exchange, 200, "{\"result\":\"success\"}");
        } else if (path.startsWith("/v1/motion-sensor-policies/") && ("GET".equals(method) || "PUT".equals(method))) {
            Device device = device(path.substring("/v1/motion-sensor-policies/".length()));
            if (device == null) {
                send(exchange, 404, "{\"result\":\"error\",\"message\":\"no such device\"}");
                return;
            }
            if ("PUT".equals(method)) {
                JSONObject policy = new JSONObject(body);
                device.mPirOutput = policy.getJSONObject("action").getBoolean("enable");
                device.mPirLed = policy.getJSONObject("action").getInt("brightness");
                device.mPostPirOutput = policy.getJSONObject("postAction").getBoolean("enable");
                device.mPostPirLed = policy.getJSONObject("postAction").getInt("brightness");
            }
            send(exchange, 200, device.policyJson().toString());
        } else if ("PUT".equals(method) && path.startsWith("/v1/devices/")) {
            Device device = null;
            for (Device d : mDevices) {
                if (path.equals("/v1/devices/" + d.id)) {
                    device = d;
                }
            }
            JSONObject command = new JSONObject(body);
            if (device == null) {
                send(exchange, 404, "{\"result\":\"error\",\"message\":\"no such device\"}");
            } else if (deviceCommand(device, command)) {
                send(exchange, 200, "{\"result\":\"success\"}");
            } else {
                send(exchange, 400, "{\"result\":\"error\",\"message\":\"command not stood in\"}");
            }
        } else {
            send(exchange, 404, "{\"result\":\"error\",\"message\":\"not found\"}");
        }
    }

    /**
     * Applies a device command (config-name, adopt, config-output, config-led, and a sensor's pir_enable, pir_sense,
     * light_on_timeout and trigger_mode) to the device, telling the apps of the first four on its broker; false for any other command.
     **/
    private boolean deviceCommand(Device device, JSONObject command) throws JSONException {
        boolean dimmer = device.hostname.startsWith("UDIM-");
        String reply = device.hostname + "/v2/rsp/set/" + (dimmer ? "dimmer" : "ledlamp");
        String token = command.optString("token", null);
        switch (command.optString("command")) {
            case "config-name":
                device.mName = command.getString("value");
                publishDeviceUpdated(device, token);
                return true;
            case "adopt":
                device.mAdopted = true;
                publishDeviceUpdated(device, token);
                return true;
            case "config-output":
                device.mOutput = command.getInt("value");
                publish(reply, new JSONObject().put("target", dimmer ? "dimmer_output" : "output").put("rsp", device.mOutput)
                        .put("token", token));
                return true;
            case "config-led":
                device.mLed = command.getInt("value");
                publish(reply, new JSONObject().put("target", dimmer ? "dimmer_sync_led" : "sync_led").put("rsp", device.mLed)
                        .put("token", token));
                return true;
            case "locate":
                device.mLocates++;
                return true;
            case "pir_enable":
                device.mPirEnabled = command.getInt("value") == 1;
                return true;
            case "pir_sense":
                device.mPirSense = command.getInt("value");
                return true;
            case "light_on_timeout":
                device.mLightOnTimeout = command.getInt("value");
                return true;
            case "trigger_mode":
                device.mTriggerMode = command.getInt("value");
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies a group command (config-name, config-devices, config-output, config-led, sync) to the group, the last
     * three to its devices too; false for any other command.
     */
    private boolean groupCommand(Group group, JSONObject command) throws JSONException {
        switch (command.optString("command")) {
            case "config-name":
                group.mName = command.getString("value");
                return true;
            case "config-devices": {
                JSONObject value = command.getJSONObject("value");
                JSONArray add = value.optJSONArray("add");
                JSONArray remove = value.optJSONArray("remove");
                for (int i = 0; add != null && i < add.length(); i++) {
                    Device device = device(add.getString(i));
                    if (device != null && !group.mDevices.contains(device)) {
                        group.mDevices.add(device);
                    }
                }
                for (int i = 0; remove != null && i < remove.length(); i++) {
                    group.mDevices.remove(device(remove.getString(i)));
                }
                return true;
            }
            case "config-output":
                group.mOutput = command.getInt("value");
                for (Device device : group.mDevices) {
                    device.mOutput = group.mOutput;
                }
                return true;
            case "config-led":
            case "sync":
                group.mLed = command.getInt("value");
                for (Device device : group.mDevices) {
                    device.mLed = group.mLed;
                }
                return true;
            default:
                return false;
        }
    }

    /** The device of that id, or null. **/
    private Device device(String id) {
        for (Device d : mDevices) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private void publishDeviceUpdated(Device device, String token) throws JSONException {
        publish("/controller/event/DEVICE_UPDATED", new JSONObject().put("id", device.id).put("name", device.mName)
                .put("state", device.state()).put("adopted", device.mAdopted).put("token", token));
    }

    /** A JWT (HS256) naming the user, with its issue and expiry times in seconds. **/
    private String token(String username) throws JSONException, GeneralSecurityException {
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(new JSONObject().put("sub", username).put("iat", now)
                .put("exp", now + mTokenLifetimeSeconds).toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mTokenKey, "HmacSHA256"));
        return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
    }

    /** A request's body as text (the SSO stand-in reads its requests so too). **/
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
