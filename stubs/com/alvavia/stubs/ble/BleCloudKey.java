// Stand-in for a UniFi Cloud Key (UCK-G2) not yet set up, as a BLE peripheral: it advertises its name and, under the
// user data service 181c, its IPv4 address (that of the controller stand-in, which runs on it). Its GATT server takes
// the app's packets on d587c47f... and sends its own as notifications of 9280f26c..., in chunks of the MTU less 3; a
// packet is its length (2 bytes, itself included), then the XSalsa20-Poly1305 box (libsodium's secretbox) of the
// protocol byte and the message, under a nonce of the packet's number and 22 zero bytes. The first packet (number 0,
// under the firmware's access key) brings the app's X25519 public key; the Cloud Key answers with its own, and both use
// the hash (BLAKE2b) of the shared secret, the app's and the Cloud Key's key from packet 1 on. Each request is two
// blocks (header JSON, body; deflated when so marked), and so is its response. It answers the HTTP requests from its
// own state: POST /api/v1/login (its user, "ubnt"/"ubnt" until changed; 403 otherwise), GET /api/v1/services/, and
// POST /api/v1/services/<id>/proxy/ carrying a request to the service (Base64 body, answered likewise): for the
// Cloud Key service GET /info.php and POST /api/umc/setup (which makes the local user, or with SSO on the SSO account,
// a user of the controller), for the UniFi LED service GET /v1/devices (the controller's devices) and PUT
// /v1/devices/adopt-multiple.
package com.alvavia.stubs.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.alvavia.stubs.controller.ControllerStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libsodium.jni.Sodium;
import org.libsodium.jni.crypto.SecretBox;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.Inflater;

public class BleCloudKey implements BlePeripheral {
    public static final UUID SERVICE = UUID.fromString("5a8ec1c4-8a29-4d73-a5b6-1b7c2f0e3d41");
    public static final UUID WRITE = UUID.fromString("d587c47f-ac6e-4388-a31c-e6cd380ba043");
    public static final UUID NOTIFY = UUID.fromString("9280f26c-a56f-43ea-b769-d5d732e1ac67");
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** the firmware's key of the key exchange packets **/
    private static final byte[] ACCESS_KEY = HexFormat.of().parseHex(
            "2ba0ad4c5c3f3ec4e2b8ba3df30a2c3e6e1e5a0e9c6f58a4b2d7c3e18f04b6d9");
    public static final String CLOUD_KEY_SERVICE = "cloudkey-5c3f";
    public static final String LED_SERVICE = "uled-5c3f";

    private final String mName;
    private final String mAddress;
    private final ControllerStandIn mController;
    private volatile String mUsername = "ubnt";
    private volatile String mPassword = "ubnt";
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> mAdopted = ConcurrentHashMap.newKeySet();
    private volatile JSONObject mSetup;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private volatile long mLastRequestMillis;
    private final ScheduledExecutorService mRadio = Executors.newSingleThreadScheduledExecutor();
    private BluetoothGattServer mServer;
    private BluetoothGattCharacteristic mNotify;
    private volatile Central mCentral;
    private volatile int mMtu = 23;
    // the link, on the radio thread only: the frame being received, the shared key and the next packet's number
    private ByteArrayOutputStream mFrame;
    private int mFrameLength;
    private byte[] mKey;
    private int mSequence;

    /** A Cloud Key whose controller (its address, its devices, the user its setup makes) is the controller stand-in. **/
    public BleCloudKey(String name, String address, ControllerStandIn controller) {
        mName = name;
        mAddress = address;
        mController = controller;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public byte[] getServiceData() {
        return new byte[]{127, 0, 0, 1};
    }

    /** Changes its log-in, as its owner does. **/
    public BleCloudKey setLogIn(String username, String password) {
        mUsername = username;
        mPassword = password;
        return this;
    }

    /** The ids of the devices it adopted. **/
    public Set<String> getAdopted() {
        return mAdopted;
    }

    /** The setup it was given (POST /api/umc/setup), or null. **/
    public JSONObject getSetup() {
        return mSetup;
    }

    /** The requests heard, each as "METHOD path", a proxied one as "METHOD path METHOD sub-path". **/
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public long getLastRequestMillis() {
        return mLastRequestMillis;
    }

    @Override
    public ScheduledExecutorService radio() {
        return mRadio;
    }

    @Override
    public BluetoothGattServer open(Context context) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mNotify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mNotify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotify);
        mServer = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(context, mCallback);
        mServer.addService(service);
        return mServer;
    }

    @Override
    public void setCentral(Central central) {
        mCentral = central;
    }

    @Override
    public void close() {
        mRadio.shutdownNow();
        if (mServer != null) {
            mServer.close();
        }
    }

    private final BluetoothGattServerCallback mCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // a new link starts with a new key exchange
            mRadio.execute(() -> {
                mKey = null;
                mFrame = null;
            });
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            mMtu = mtu;
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (responseNeeded) {
                mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (responseNeeded) {
                mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            if (WRITE.equals(characteristic.getUuid()) && value != null) {
                byte[] chunk = value.clone();
                mRadio.execute(() -> receive(chunk));
            }
        }
    };

    /** A chunk of the app's frame: the frame's first one starts with its length. **/
    private void receive(byte[] chunk) {
        if (mFrame == null) {
            mFrame = new ByteArrayOutputStream();
            mFrameLength = ((chunk[0] & 0xff) << 8) | (chunk[1] & 0xff);
        }
        mFrame.write(chunk, 0, chunk.length);
        if (mFrame.size() >= mFrameLength) {
            byte[] frame = mFrame.toByteArray();
            mFrame = null;
            try {
                packet(Arrays.copyOfRange(frame, 2, mFrameLength));
            } catch (Exception e) {
                // a packet it cannot open or read: the Cloud Key stays silent
            }
        }
    }

    private void packet(byte[] box) throws Exception {
        if (mKey == null) {
            byte[] appKey = open(box, ACCESS_KEY, 0);
            byte[] privateKey = new byte[32];
            Sodium.randombytes(privateKey, privateKey.length);
            byte[] publicKey = new byte[32];
            Sodium.crypto_scalarmult_base(publicKey, privateKey);
            byte[] shared = new byte[Sodium.crypto_scalarmult_bytes()];
            Sodium.crypto_scalarmult(shared, privateKey, appKey);
            byte[] state = new byte[Sodium.crypto_generichash_statebytes()];
            byte[] key = new byte[Sodium.crypto_generichash_bytes()];
            Sodium.crypto_generichash_init(state, new byte[0], 0, key.length);
            Sodium.crypto_generichash_update(state, shared, shared.length);
            Sodium.crypto_generichash_update(state, appKey, appKey.length);
            Sodium.crypto_generichash_update(state, publicKey, publicKey.length);
            Sodium.crypto_generichash_final(state, key, key.length);
            send(publicKey, ACCESS_KEY, 0);
            mKey = key;
            mSequence = 1;
            return;
        }
        ByteBuffer request = ByteBuffer.wrap(open(box, mKey, mSequence));
        JSONObject header = new JSONObject(block(request));
        String body = block(request);
        mLastRequestMillis = System.currentTimeMillis();
        JSONObject headers = new JSONObject();
        String[] answer = answer(header.getString("method"), header.getString("path"),
                header.optJSONObject("headers"), body, headers);
        byte[] head = new JSONObject().put("type", "response").put("requestId", header.getInt("requestId"))
                .put("status", Integer.parseInt(answer[0])).put("headers", headers).toString().getBytes(StandardCharsets.UTF_8);
        byte[] data = answer[1].getBytes(StandardCharsets.UTF_8);
        ByteBuffer response = ByteBuffer.allocate(16 + head.length + data.length);
        response.put(new byte[]{1, 1, 0, 0}).putInt(head.length).put(head).put(new byte[]{2, 1, 0, 0}).putInt(data.length).put(data);
        send(response.array(), mKey, mSequence++);
    }

    /** The answer to an HTTP request: {status, body}; the response's headers go into headers. **/
    private String[] answer(String method, String path, JSONObject requestHeaders, String body, JSONObject headers) throws JSONException {
        if ("POST".equals(method) && "/api/v1/login".equals(path)) {
            mRequests.add(method + " " + path);
            JSONObject logIn = new JSONObject(body);
            if (!mUsername.equals(logIn.optString("username")) || !mPassword.equals(logIn.optString("password"))) {
                return new String[]{"403", "{\"error\":\"invalid credentials\"}"};
            }
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            headers.put("x-auth-token", token);
            return new String[]{"200", "{}"};
        }
        if (requestHeaders == null || !mTokens.contains(requestHeaders.optString("x-auth-token"))) {
            mRequests.add(method + " " + path);
            return new String[]{"401", "{\"error\":\"unauthorized\"}"};
        }
        if ("GET".equals(method) && "/api/v1/services/".equals(path)) {
            mRequests.add(method + " " + path);
            return new String[]{"200", new JSONArray()
                    .put(service(CLOUD_KEY_SERVICE, "cloudkey", "Cloud Key"))
                    .put(service(LED_SERVICE, "uled", "UniFi LED")).toString()};
        }
        String proxy = path.replaceFirst("^/api/v1/services/([^/]+)/proxy/$", "$1");
        if (!"POST".equals(method) || proxy.equals(path)) {
            mRequests.add(method + " " + path);
            return new String[]{"404", "{}"};
        }
        JSONObject inner = new JSONObject(body);
        String innerBody = new String(Base64.getDecoder().decode(inner.optString("body")), StandardCharsets.UTF_8);
        String[] answer = proxied(proxy, inner.getString("method"), inner.getString("path"), innerBody);
        mRequests.add(method + " " + path + " " + inner.getString("method") + " " + inner.getString("path"));
        return new String[]{"200", new JSONObject().put("status", Integer.parseInt(answer[0])).put("headers", new JSONObject())
                .put("body", Base64.getEncoder().encodeToString(answer[1].getBytes(StandardCharsets.UTF_8))).toString()};
    }

    private String[] proxied(String service, String method, String path, String body) throws JSONException {
        switch (service + " " + method + " " + path) {
            case CLOUD_KEY_SERVICE + " GET /info.php":
                JSONArray systems = new JSONArray().put(new JSONObject().put("id", "unifi")
                        .put("url", "https://" + ControllerStandIn.IP + ":" + ControllerStandIn.PORT));
                return new String[]{"200", new JSONObject().put("data",
                        new JSONArray().put(new JSONObject().put("name", mName).put("systems", systems)).toString()).toString()};
            case CLOUD_KEY_SERVICE + " POST /api/umc/setup":
                JSONObject setup = new JSONObject(body);
                // the controller's users: the SSO account when SSO is on, and the local user when one is given
                if (setup.optBoolean("ssoLoginEnabled")) {
                    mController.addUser(setup.getString("ssoUsername"), setup.getString("ssoPassword"));
                }
                if (!setup.optString("localUsername").isEmpty()) {
                    mController.addUser(setup.getString("localUsername"), setup.getString("localPassword"));
                }
                mSetup = setup;
                return new String[]{"200", new JSONObject().put("services", setup.getJSONArray("services")).toString()};
            case LED_SERVICE + " GET /v1/devices":
                JSONArray devices = new JSONArray();
                for (ControllerStandIn.Device device : mController.getDevices()) {
                    devices.put(new JSONObject().put("isOnline", true).put("id", device.id).put("name", device.hostname)
                            .put("hostname", device.hostname).put("mac", device.mac).put("ip", device.ip)
                            .put("adopted", mAdopted.contains(device.id)).put("state", "connected"));
                }
                return new String[]{"200", devices.toString()};
            case LED_SERVICE + " PUT /v1/devices/adopt-multiple":
                JSONArray ids = new JSONObject(body).getJSONArray("devices");
                for (int i = 0; i < ids.length(); i++) {
                    mAdopted.add(ids.getString(i));
                }
                return new String[]{"200", "{\"success\":true}"};
            default:
                return new String[]{"404", "{}"};
        }
    }

    private static JSONObject service(String id, String type, String name) throws JSONException {
        return new JSONObject().put("host", ControllerStandIn.IP).put("type", type).put("name", name).put("id", id);
    }

    /** A block of a request: type, format, compression (1: deflated), reserved, size, data. **/
    private static String block(ByteBuffer buffer) throws Exception {
        buffer.get();
        buffer.get();
        byte compression = buffer.get();
        buffer.get();
        byte[] data = new byte[buffer.getInt()];
        buffer.get(data);
        if (compression == 1) {
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && inflater.needsInput()) {
                    break;
                }
                out.write(chunk, 0, n);
            }
            inflater.end();
            data = out.toByteArray();
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] nonce(int sequence) {
        return ByteBuffer.allocate(24).putShort((short) sequence).array();
    }

    /** The message of a packet: the box opened, the protocol byte dropped. **/
    private static byte[] open(byte[] box, byte[] key, int sequence) {
        byte[] plain = new SecretBox(key).decrypt(nonce(sequence), box);
        return Arrays.copyOfRange(plain, 1, plain.length);
    }

    /** Sends a message as a packet (binary protocol) in notifications of the MTU less 3. **/
    private void send(byte[] message, byte[] key, int sequence) {
        byte[] plain = new byte[message.length + 1];
        plain[0] = 1;
        System.arraycopy(message, 0, plain, 1, message.length);
        byte[] box = new SecretBox(key).encrypt(nonce(sequence), plain);
        byte[] frame = ByteBuffer.allocate(box.length + 2).putShort((short) (box.length + 2)).put(box).array();
        int size = mMtu - 3;
        Central central = mCentral;
        for (int i = 0; i < frame.length && central != null; i += size) {
            central.notify(mNotify, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + size)));
        }
    }
}
