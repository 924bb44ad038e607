// Stand-in for a new UniFi LED device (not yet on Wi-Fi) as a BLE peripheral: its GATT server (service 5546 of the
// legacy devices, messages as they are; the app writes its JSON requests to 2a24 and hears the answers as notifications
// of 2a05, also readable from 2a25) answers the legacy GATT JSON protocol that the app's BleUtility speaks from the
// device's own state: sys/info, sys/psc exist and verify, wifi/list, wifi/connect and wifi/status, light/locate.
// Pass codes and Wi-Fi passwords come AES/CBC-encrypted (IV first, Base64) under "UleD" and the name's last 4 letters.
package com.alvavia.stubs.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each write to the request characteristic goes to the single radio thread, where answer runs 50
 * ms later: it parses the JSON, logs cat/act/arg and the time, echoes those three and fills the
 * reply from the device's state. Each reply becomes the read characteristic's value but is
 * notified only while a central is set, the link is up and notifications are enabled on the
 * descriptor; a disconnect turns them off. Callbacks answer through mServer, so open must come
 * first. Non-JSON input gets no reply, and a cipher text that fails to decrypt counts as a wrong
 * pass code or password.
 */
public class BleLedDevice implements BlePeripheral {
    public static final UUID SERVICE = UUID.fromString("00005546-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** the pass code of a device that has none of its own **/
    public static final String DEFAULT_PASS_CODE = "^@ubnttw";

    private final String mName;
    private final String mAddress;
    private volatile String mPassCode;
    /** the Wi-Fi networks around it: ssid -> {security, signal, password} **/
    private final Map<String, String[]> mNetworks = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String mSsid;
    private volatile int mLocates;
    private volatile boolean mConnected;
    private volatile boolean mNotifying;
    private volatile long mLastRequestMillis;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService mRadio = Executors.newSingleThreadScheduledExecutor();
    private BluetoothGattServer mServer;
    private BluetoothGattCharacteristic mNotify;
    private BluetoothGattCharacteristic mRead;
    private volatile Central mCentral;

    public BleLedDevice(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /** Gives the device a pass code of its own (null: none). **/
    public BleLedDevice setPassCode(String passCode) {
        mPassCode = passCode;
        return this;
    }

    /** A Wi-Fi network that the device hears; security is "none", "wep", "wpa" or "wpa2". **/
    public BleLedDevice addNetwork(String ssid, String security, int signal, String password) {
        mNetworks.put(ssid, new String[]{security, String.valueOf(signal), password});
        return this;
    }

    /** The network the device joined, or null. **/
    public String getSsid() {
        return mSsid;
    }

    /** How many times it was asked to blink. **/
    public int getLocates() {
        return mLocates;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public long getLastRequestMillis() {
        return mLastRequestMillis;
    }

    /** The requests heard, each as "cat/act/arg". **/
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    @Override
    public ScheduledExecutorService radio() {
        return mRadio;
    }

    /** Opens the device's GATT server, as a peripheral does on Android. **/
    @Override
    public BluetoothGattServer open(Context context) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mRead = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(mRead);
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
            mConnected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!mConnected) {
                mNotifying = false;
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (CLIENT_CONFIGURATION.equals(descriptor.getUuid())) {
                mNotifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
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
                String request = new String(value, StandardCharsets.UTF_8);
                mRadio.schedule(() -> answer(request), 50, TimeUnit.MILLISECONDS);
            }
        }
    };

    private void answer(String request) {
        try {
            JSONObject in = new JSONObject(request);
            String cat = in.optString("cat");
            String act = in.optString("act");
            String arg = in.optString("arg");
            mRequests.add(cat + "/" + act + "/" + arg);
            mLastRequestMillis = System.currentTimeMillis();
            JSONObject out = new JSONObject().put("cat", cat).put("act", act).put("arg", arg);
            switch (cat + "/" + act) {
                case "sys/info":
                    out.put("ack", "ok").put("fwversion", "1.5.9");
                    break;
                case "sys/psc":
                    if ("exist".equals(arg)) {
                        out.put("ack", mPassCode != null ? "ok" : "not exist");
                    } else {
                        out.put("ack", passCodeFits(in.optString("pc")) ? "ok" : "error");
                    }
                    break;
                case "light/locate":
                    mLocates++;
                    out.put("ack", "ok");
                    break;
                case "wifi/list":
                    StringBuilder list = new StringBuilder();
                    synchronized (mNetworks) {
                        for (Map.Entry<String, String[]> network : mNetworks.entrySet()) {
                            list.append(network.getKey()).append('\t').append(network.getValue()[0]).append('\t')
                                    .append(network.getValue()[1]).append('\n');
                        }
                    }
                    out.put("rsp", list.toString()).put("re", "n");
                    break;
                case "wifi/connect":
                    String[] network = mNetworks.get(in.optString("ssid"));
                    if (!passCodeFits(in.optString("pc"))) {
                        out.put("ack", "error").put("rsp", "pass code verification failed");
                    } else if (network == null || !("y".equals(in.optString("ci"))
                            ? network[2].equals(decrypt(in.optString("pswd"))) : network[2] == null)) {
                        out.put("ack", "error").put("rsp", "connection failed");
                    } else {
                        mSsid = in.optString("ssid");
                        out.put("ack", "ok");
                    }
                    break;
                case "wifi/status":
                    out.put("ssid", mSsid == null ? "" : mSsid).put("state", mSsid == null ? "IDLE" : "RUNNING")
                            .put("ip", mSsid == null ? "" : "192.168.1.77").put("fbip", "169.254.1.1");
                    break;
                default:
                    out.put("ack", "error");
            }
            send(out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // not a request of the protocol: the device stays silent
        }
    }

    private boolean passCodeFits(String cipherText) {
        String passCode = decrypt(cipherText);
        return passCode != null && passCode.equals(mPassCode == null ? DEFAULT_PASS_CODE : mPassCode);
    }

    private void send(byte[] message) {
        Central central = mCentral;
        mRead.setValue(message);
        if (mConnected && mNotifying && central != null) {
            central.notify(mNotify, message);
        }
    }

    private String decrypt(String cipherText) {
        try {
            String suffix = mName.substring(mName.length() - 4);
            String key = "UleD" + suffix.substring(0, 1).toUpperCase() + suffix.substring(1, 3).toLowerCase()
                    + suffix.substring(3).toUpperCase();
            byte[] bytes = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(bytes, 0, 16));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
