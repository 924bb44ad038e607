/*
 * Runs each blocking connection step of a Paho MqttAsyncClient on the service's sender handler,
 * one after another, so a disconnect() posted before close() also runs before it. connect() hands
 * back a ConnectToken before anything is tried and completes it later. subscribe(), publish(),
 * publishSync() and isConnected() call the client directly on the caller's thread. Incoming
 * callbacks, except delivery completion, are posted again to the receiver handler.
 */
package com.alvavia.unifi.presenter.libs.mqtt.service;

import android.content.Context;

import com.alvavia.unifi.presenter.service.IMainService;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT client on Paho's MqttAsyncClient: connecting and closing run on the service's connection sender thread,
 * and the callback is handed its messages on the connection receiver thread. A connect's result is told on the worker
 * thread, where the devices found on the LAN are connected (Device.connect), so that no result is told while the device
 * replaces the connection that it is told for.
 */
public class MqttAndroidClient {
    /** How long publishSync() waits for each pending delivery. **/
    private static final long PUBLISH_TIMEOUT = 5000;

    private IMainService mIMainService;
    private MqttAsyncClient mClient;

    public MqttAndroidClient(Context context, String serverUri, String clientId, IMainService iMainService) {
        mIMainService = iMainService;
        try {
            // Messages in flight are kept in memory only, so they are lost with the process.
            mClient = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            // A bad server URI or client id surfaces here as an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Connects on the sender thread; the listener that the caller sets on the returned token hears the result on the
     * worker thread, also when it is set after the result came.
     */
    public IMqttToken connect(final MqttConnectOptions options) throws MqttException {
        // The token is returned before the connection is tried, so its result can only come
        // through the listener.
        final ConnectToken token = new ConnectToken(mClient.getClientId());
        mIMainService.getConnectionSenderHandler().post(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                try {
                    // Blocks the sender thread until the broker answers, so later posts to that
                    // handler wait behind it.
                    mClient.connect(options).waitForCompletion();
                } catch (MqttException e) {
                    failure = e;
                }
                // A final copy lets the inner Runnable capture the result; null means success.
                final Throwable result = failure;
                mIMainService.getWorkerThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        token.complete(result);
                    }
                });
            }
        });
        return token;
    }

    /**
     * Holds one connect's outcome. complete() sets mDone and mFailure once, and both, together
     * with the action callback, are read under the token's lock, so a listener set during
     * completion is told exactly once.
     */
    private class ConnectToken extends MqttToken {
        private boolean mDone;
        private Throwable mFailure;

        ConnectToken(String clientId) {
            super(clientId);
        }

        @Override
        public void setActionCallback(final IMqttActionListener listener) {
            synchronized (this) {
                super.setActionCallback(listener);
                // Not done yet: complete() will read this listener and tell it.
                if (!mDone) {
                    return;
                }
            }
            // Already done: the listener is told on the worker handler, the same as a result that
            // comes after it is set.
            mIMainService.getWorkerThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    tell(listener);
                }
            });
        }

        void complete(Throwable failure) {
            IMqttActionListener listener;
            synchronized (this) {
                mDone = true;
                mFailure = failure;
                listener = getActionCallback();
            }
            // Called after the lock is released, so the listener's own work never holds up
            // setActionCallback().
            tell(listener);
        }

        private void tell(IMqttActionListener listener) {
            if (listener == null) {
                return;
            }
            if (mFailure == null) {
                listener.onSuccess(this);
            } else {
                listener.onFailure(this, mFailure);
            }
        }
    }

    public void setCallback(final MqttCallback callback) {
        // A null callback clears the client's callback instead of wrapping null.
        if (callback == null) {
            mClient.setCallback(null);
            return;
        }
        mClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
                // Posted to the receiver handler, so the caller's callback runs off the Paho
                // thread.
                mIMainService.getConnectionReceiverHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.connectionLost(cause);
                    }
                });
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                mIMainService.getConnectionReceiverHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // An exception from the callback is printed and dropped, so it does not
                        // escape the posted Runnable onto the receiver thread.
                        try {
                            callback.messageArrived(topic, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // Passed straight through on the client's own thread, not posted like the other
                // two callbacks.
                callback.deliveryComplete(token);
            }
        });
    }

    public boolean isConnected() {
        return mClient.isConnected();
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        return mClient.subscribe(topic, qos);
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException {
        return mClient.publish(topic, message);
    }

    /**
     * Waits until the messages published so far are delivered.
     */
    public void publishSync() {
        // Only tokens pending at this call are waited on; messages published in the meantime are
        // not. Each wait lasts up to PUBLISH_TIMEOUT, so three pending deliveries can block for up
        // to 15 seconds.
        for (IMqttDeliveryToken token : mClient.getPendingDeliveryTokens()) {
            try {
                token.waitForCompletion(PUBLISH_TIMEOUT);
            } catch (MqttException e) {
                // A timeout or failure is printed, and the next token is still waited on.
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        mIMainService.getConnectionSenderHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skipped when not connected, so no exception is raised for that case.
                    if (mClient.isConnected()) {
                        mClient.disconnect().waitForCompletion();
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void close() {
        mIMainService.getConnectionSenderHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs after any disconnect() posted earlier, because both go to the same
                    // sender handler.
                    mClient.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
