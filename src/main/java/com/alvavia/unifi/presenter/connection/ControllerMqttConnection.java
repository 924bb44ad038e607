/*
 * An MQTT connection to a controller broker that reuses all of the base class's connect, publish
 * and teardown logic. It replaces only the subscription step, which the base class runs after a
 * successful connect. Instead of the plain v2 response filter, it subscribes to v2 responses one
 * topic level down and to every controller event topic. Subscription results are only logged, so a
 * failed subscribe leaves the connection up and silently receives fewer messages.
 */
package com.alvavia.unifi.presenter.connection;

import android.content.Context;
import android.os.Handler;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.Log;

public class ControllerMqttConnection extends MqttConnection {

    private static final String TAG = "ControllerMqttConnection";

    /**
     * A "#" is appended when subscribing, so the filter covers every subtopic, for example
     * "/controller/event/a/b". Because of the leading slash, the first topic level is empty.
     */
    public static final String CONTROLLER_TOPIC = "/controller/event/";

    public ControllerMqttConnection(Context context, IMainService iMainService, Handler senderHandler, Handler receiverHandler,
                                    IMqttUser iMqttUser, IMqttListener iMqttListener) {
        // The base constructor calls connect() immediately, and this subclass adds no fields, so
        // there is no state that still needs initializing at that point.
        super(context, iMainService, senderHandler, receiverHandler, iMqttUser, iMqttListener);
    }

    @Override
    protected void subscribe(IMqttUser iMqttUser) {
        if (getMqttAndroidClient() == null) {
            Log.d(TAG, "subscribe(), getMqttAndroidClient() is null");
            return;
        }

        try {
            // The "+" wildcard takes exactly one level, so this filter matches
            // "dev1/v2/rsp/status" but not "v2/rsp/status", which is the topic the base class
            // subscribes to.
            getMqttAndroidClient().subscribe("+/" + SUBSCRIBE_TOPIC_V2, QOS_DEFAULT_VALUE).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "IMqttActionListener, onSuccess(), subscribe topic v2 successfully");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "IMqttActionListener, onFailure(), subscribe topic v2 failed, exception = " + exception);
                }
            });
            // Issued right after the first subscribe. Both requests are asynchronous, so their
            // callbacks may arrive in either order.
            getMqttAndroidClient().subscribe(CONTROLLER_TOPIC + "#", QOS_DEFAULT_VALUE).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "IMqttActionListener, onSuccess(), subscribe topic controller successfully");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "IMqttActionListener, onFailure(), subscribe topic controller failed, exception = " + exception);
                }
            });

        } catch (MqttException e) {
            Log.e(TAG, "IMqttActionListener, get MqttException");
            e.printStackTrace();
        }
    }
}
