/*
 * Wraps one MQTT client that talks to a broker at the user's IP on port 1883 and forwards events
 * to a listener. The constructor connects at once. The connect outcome arrives asynchronously:
 * success records the client's connected state, calls subscribe (which subclasses override), then
 * notifies the listener; every failure path calls onConnectFailure. Incoming messages and lost
 * connections are passed to the listener as the current IMqttUser. Publishing runs either on the
 * service's sender handler, waiting after the send, or on the caller's thread without waiting.
 * destroy() clears the user and listener before closing the client, so late callbacks find nothing
 * to notify.
 */
package com.alvavia.unifi.presenter.connection;

import android.content.Context;
import android.os.Handler;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import com.alvavia.unifi.presenter.libs.mqtt.service.MqttAndroidClient;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.Log;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class MqttConnection {

    private static final String TAG = "MqttConnection";

    /**
     * QoS 0 is MQTT's at-most-once delivery: there is no acknowledgement and no redelivery.
     */
    protected static final int QOS_DEFAULT_VALUE = 0;
    /**
     * The trailing "#" matches every level below v2/rsp.
     */
    protected static final String SUBSCRIBE_TOPIC_V2 = "v2/rsp/#";
    private static final int PORT = 1883;
    /**
     * Paho takes this value in seconds.
     */
    private static final int KEEP_ALIVE_DURATION = 30;
    private static final String URI_PREFIX = "tcp://";
    private static final String SEPARATE_SIGNAL = ":";

    private IMainService mIMainService;
    private MqttAndroidClient mMqttAndroidClient;
    private Context mContext;
    private Handler mSenderHandler;
    private Handler mReceiverHandler;
    /**
     * Kept only so destroy() can detach its action callback.
     */
    private IMqttToken mConnectionToken;
    private IMqttUser mIMqttUser;
    private IMqttListener mIMqttListener;
    private MqttCallback mMqttCallback;
    /**
     * Recorded state, not a live query. It is set from the client's isConnected() on each connect
     * outcome and on connection loss, and setConnection() can overwrite it.
     */
    private boolean mConnected;
    /**
     * Also sent as the token in the info and status request payloads, so it changes whenever
     * connect() runs.
     */
    private String mClientId;
    /**
     * Set to true only after connect() returns a token and cleared by either outcome callback. If
     * connect throws, it stays at its previous value.
     */
    private boolean mIsConnecting = false;

    /**
     * Supplies the broker address and a name for logging. onPublished is called after each publish
     * call returns.
     */
    public interface IMqttUser {
        String getName();

        String getIp();

        void onPublished(String topic);
    }

    public interface IMqttListener {
        void onConnectSuccess(IMqttUser iMqttUser);

        void onConnectFailure(IMqttUser iMqttUser);

        void connectionLost(IMqttUser iMqttUser, Throwable cause);

        void messageArrived(IMqttUser iMqttUser, String topic, String message);
    }

    /**
     * connect() runs last because it reads mIMqttUser, mContext and mIMainService, which must
     * already be assigned. A null user here throws a NullPointerException in connect().
     */
    public MqttConnection(Context mContext, IMainService iMainService, Handler mSenderHandler, Handler mReceiverHandler, IMqttUser mIMqttUser, IMqttListener mIMqttListener) {
        this.mContext = mContext;
        this.mIMainService = iMainService;
        this.mSenderHandler = mSenderHandler;
        this.mReceiverHandler = mReceiverHandler;
        this.mIMqttUser = mIMqttUser;
        this.mIMqttListener = mIMqttListener;

        connect();
    }

    protected void connect() {
        String url = URI_PREFIX + mIMqttUser.getIp() + SEPARATE_SIGNAL + PORT;
        // A fresh client id is generated for every connection attempt
        mClientId = MqttClient.generateClientId();
        Log.d(TAG, "connect(), name = " + mIMqttUser.getName() + ", ip = " + mIMqttUser.getIp() + ", mClientId = " + mClientId + ", this" + this);
        mMqttAndroidClient = new MqttAndroidClient(mContext, url, mClientId, mIMainService);
        // The callback captures this user and this client instance, but it reads the listener from
        // the field, so events stop reaching anyone once destroy() clears it.
        mMqttCallback = createMqttCallback(mIMqttUser, mMqttAndroidClient);
        mMqttAndroidClient.setCallback(mMqttCallback);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setKeepAliveInterval(KEEP_ALIVE_DURATION);
        try {
            // Returns at once with a token. The result is delivered only through the action
            // callback set just below.
            mConnectionToken = mMqttAndroidClient.connect(options);
            mIsConnecting = true;
            mConnectionToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    mIsConnecting = false;
                    // Covers a callback that arrives after destroy() has cleared these fields. The
                    // listener is then null too, so only mConnected is updated.
                    if (mIMqttUser == null || mMqttAndroidClient == null) {
                        Log.e(TAG, "IMqttActionListener, onSuccess(), mIMqttUser = null || mMqttAndroidClient = null");
                        mConnected = false;
                        if (mIMqttListener != null) {
                            mIMqttListener.onConnectFailure(mIMqttUser);
                        }
                    } else {
                        String name = mIMqttUser.getName();
                        Log.d(TAG, "IMqttActionListener, onSuccess(), connect successfully, MqttAndroidClient.isConnected = " + mMqttAndroidClient.isConnected() + ", mConnected = " + mConnected + ", mane = " + name + ", this = " + this);
                        // Taken from the client rather than assumed true.
                        mConnected = mMqttAndroidClient.isConnected();
                        // Subscription is requested before the listener hears of success. The
                        // subscribe itself completes asynchronously, so messages may not yet be
                        // flowing when onConnectSuccess runs.
                        subscribe(mIMqttUser);
                        if (mIMqttListener != null) {
                            mIMqttListener.onConnectSuccess(mIMqttUser);
                        }
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    mIsConnecting = false;
                    if (mIMqttUser == null || mMqttAndroidClient == null) {
                        Log.e(TAG, "IMqttActionListener, onFailure(), mIMqttUser = null ||  mMqttAndroidClient = null");
                        mConnected = false;
                        if (mIMqttListener != null) {
                            mIMqttListener.onConnectFailure(mIMqttUser);
                        }
                    } else {
                        String name = mIMqttUser.getName();
                        Log.d(TAG, "IMqttActionListener, onFailure(), exception = " + exception + ", MqttAndroidClient.isConnected = " + mMqttAndroidClient.isConnected() + ", mConnected = " + mConnected + ", name = " + name + ", this = " + this);
                        // Even on failure the flag follows the client's own state, not a
                        // hard-coded false.
                        mConnected = mMqttAndroidClient.isConnected();
                        if (mIMqttListener != null) {
                            mIMqttListener.onConnectFailure(mIMqttUser);
                        }
                    }
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "IMqttActionListener, get MqttException");
            e.printStackTrace();
            // A synchronous throw is reported like an asynchronous failure, but mIsConnecting and
            // mConnected are left untouched.
            if (mIMqttListener != null) {
                mIMqttListener.onConnectFailure(mIMqttUser);
            }
        }
    }

    /**
     * Builds the client callback bound to one user and client. connectionLost is forwarded only if
     * that client reports itself disconnected. Arriving messages are forwarded with their payload
     * as text.
     */
    private MqttCallback createMqttCallback(final IMqttUser iMqttUser, final MqttAndroidClient mqttAndroidClient) {
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                if (mqttAndroidClient == null) {
                    return;
                }
                Log.d(TAG, "connectionLost(), iMqttUser = " + iMqttUser.getName() + ", mqttAndroidClient.isConnected() = " + mqttAndroidClient.isConnected() + ", cause = " + cause);
                // If the client already reports connected again, the loss is ignored and neither
                // the flag nor the listener changes.
                if (!mqttAndroidClient.isConnected()) {
                    mConnected = mqttAndroidClient.isConnected();

                    if (mIMqttListener != null) {
                        mIMqttListener.connectionLost(iMqttUser, cause);
                    }
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.d(TAG, "MqttCallback, messageArrived(), iMqttUser = " + iMqttUser.getName() + ", topic = " + topic + ", message = " + message);

                if (mIMqttListener != null)
                    mIMqttListener.messageArrived(iMqttUser, topic, message.toString());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        };
    }

    /**
     * Base subscription to the v2 response topics only. It is called from the connect success
     * callback, and ControllerMqttConnection overrides it with its own filters.
     */
    protected void subscribe(IMqttUser iMqttUser) {
        if (mMqttAndroidClient == null) {
            Log.d(TAG, "subscribe(), mMqttAndroidClient is null");
            return;
        }

        try {
            mMqttAndroidClient.subscribe(SUBSCRIBE_TOPIC_V2, QOS_DEFAULT_VALUE).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "IMqttActionListener, onSuccess(), subscribe topic v2 successfully");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "IMqttActionListener, onFailure(), subscribe topic v2 failed, exception = " + exception);
                }
            });
        } catch (MqttException | IllegalArgumentException e) {
            Log.e(TAG, "subscribe(), get Exception");
            e.printStackTrace();
        }
    }

    /**
     * Queues the send on the service's sender handler and returns before it runs. It does nothing
     * when no service is set, and the queued run uses wait = true.
     */
    public void publish(final String topic, final String message) {
        if (mIMainService == null) {
            return;
        }
        mIMainService.getConnectionSenderHandler().post(new Runnable() {
            @Override
            public void run() {
                publishInner(topic, message, true);
            }
        });
    }

    /**
     * Runs on the caller's thread and does not call publishSync(). A later publishSync() call can
     * be used for that step.
     */
    public void publishAsync(String topic, String message) {
        publishInner(topic, message, false);
    }

    public void publishSync() {
        if (mMqttAndroidClient != null) {
            mMqttAndroidClient.publishSync();
        }
    }

    private void publishInner(String topic, String message, boolean wait) {
        if (mMqttAndroidClient == null) {
            Log.d(TAG, "publishInner(), mMqttAndroidClient is null");
            return;
        }
        try {
            MqttMessage mqttMessage;
            // Known request topics get a fixed payload; others send the given message
            switch (topic) {
                // Info and status requests embed the current client id as the token, so the
                // message argument is ignored for them. For a client id "c1", the info payload is
                // {"token":"c1","target":"info","ts":12345}.
                case "v2/req/get/device/info":
                    mqttMessage = new MqttMessage(String.format(Locale.getDefault(), "{\"token\":\"%s\",\"target\":\"info\",\"ts\":12345}", mClientId).getBytes("UTF-8"));
                    break;
                case "v2/req/get/device/status":
                    mqttMessage = new MqttMessage(String.format(Locale.getDefault(), "{\"token\":\"%s\",\"target\":\"status\",\"ts\":12345}", mClientId).getBytes("UTF-8"));
                    break;
                // The set-device topics send constant payloads with a fixed token and also ignore
                // the message argument.
                case "v2/req/set/device/reboot":
                    mqttMessage = new MqttMessage("{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"reboot\"}".getBytes("UTF-8"));
                    break;
                case "v2/req/set/device/locate":
                    mqttMessage = new MqttMessage("{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"locate\"}".getBytes("UTF-8"));
                    break;
                case "v2/req/set/device/stop_blink":
                    mqttMessage = new MqttMessage("{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"stop_blink\"}".getBytes("UTF-8"));
                    break;
                default:
                    // Any other topic sends the caller's message as UTF-8 bytes, so message must
                    // be non-null here.
                    mqttMessage = new MqttMessage(message.getBytes("UTF-8"));
                    break;
            }

            mqttMessage.setQos(QOS_DEFAULT_VALUE);
            // onPublished follows the publish call directly, not a delivery acknowledgement. The
            // user is re-checked because destroy() may have cleared it.
            mMqttAndroidClient.publish(topic, mqttMessage);
            if (wait) {
                mMqttAndroidClient.publishSync();
            }
            if (mIMqttUser != null) {
                mIMqttUser.onPublished(topic);
            }
        } catch (UnsupportedEncodingException | MqttException | IllegalArgumentException e) {
            Log.e(TAG, "publishInner(), get exception = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Teardown order matters. The user and listener are cleared first, so in-flight callbacks
     * report to no one. The token callback is detached, and the client callback is removed before
     * disconnecting so the disconnect does not fire connectionLost. Exceptions from disconnect or
     * close are only logged, and the client reference is dropped regardless.
     */
    public void destroy() {
        mIMqttUser = null;
        mIMqttListener = null;
        if (mConnectionToken != null) {
            mConnectionToken.setActionCallback(null);
            mConnectionToken = null;
        }
        if (mMqttAndroidClient != null) {
            try {
                mMqttAndroidClient.setCallback(null);
                mMqttAndroidClient.disconnect();
                mMqttAndroidClient.close();
            } catch (Exception e) {
                Log.e(TAG, "destroy(), MqttAndroidClient.close() throw exception: " + e);
            }
            mMqttAndroidClient = null;
        }
        mMqttCallback = null;
    }

    //MARK : Getter & Setter
    public boolean getConnection() {
        return mConnected;
    }

    public void setConnection(boolean iConnected) {
        mConnected = iConnected;
    }

    protected MqttAndroidClient getMqttAndroidClient() {
        return mMqttAndroidClient;
    }

    public String getClientId() {
        return mClientId;
    }

    /**
     * True only between a connect() that returned a token and the arrival of its success or
     * failure callback.
     */
    public boolean isConnecting() {
        return mIsConnecting;
    }
}
