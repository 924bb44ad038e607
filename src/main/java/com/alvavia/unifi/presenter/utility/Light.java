package com.alvavia.unifi.presenter.utility;

import com.alvavia.unifi.presenter.connection.MqttConnection;
import com.alvavia.unifi.presenter.service.DeviceManager;

import java.util.Locale;

/**
 * The LED lamp. On the LAN it is driven over its own MQTT broker with the set/ledlamp topics;
 * its answers are parsed by Device. Controller mode overrides the controls in ControllerLight.
 */
public class Light extends Device {
    private static final String TAG = "Light";
    private static final String GROUP_VALUE_SEPARATOR = "|";

    public Light(Product product, String name, String ip, String macAddress, DeviceManager deviceManager) {
        super(product, name, ip, macAddress, deviceManager);
    }

    @Override
    public void messageArrived(MqttConnection.IMqttUser iMqttUser, String topic, String message) {
        // the status the light answers to its own request holds its output, as a dimmer's does
        if ("v2/rsp/get/device".equals(topic) && "status".equals(ConnectionMessageParser.getString(message, "target"))) {
            // Only a status that answers this connection's own request sets power: the token must
            // equal its client id. An output of 1 means on; anything else means off.
            String token = ConnectionMessageParser.getString(message, "token");
            if (getMqttConnection() != null && getMqttConnection().getClientId().equals(token)) {
                setPower(ConnectionMessageParser.getInt(message, "output") == 1);
            }
        }

        // Every message still goes to Device, after the power update.
        super.messageArrived(iMqttUser, topic, message);
    }

    // controls
    @Override
    public void power(boolean on) {
        // Does nothing while disconnected, and the local power state is left unchanged.
        if (!getConnected() || getMqttConnection() == null) {
            return;
        }

        getMqttConnection().publish(ConnectionMessageParser.SET_LIGHT_POWER, String.format(Locale.getDefault(),
                ConnectionMessageParser.PAYLOAD_REQUEST_LIGHT_POWER,
                getMqttConnection().getClientId(),
                on ? "1" : "0"));
        // Local state is set right after publishing, without waiting for the light to answer.
        setPower(on);
    }

    @Override
    public void dim(int dim) {
        // The level is sent before the power-on, so a light that is off is switched on after
        // getting the new level.
        dimAsync(dim);

        if (!getPower()) {
            power(true);
        }
    }

    /**
     * Send the dim level without waiting for the other lights; a group follows it with dimSync().
     *
     * @param dim
     */
    public void dimAsync(int dim) {
        if (!getConnected() || getMqttConnection() == null) {
            return;
        }

        // Locale.ROOT keeps the %d level in ASCII digits whatever the device language.
        getMqttConnection().publish(ConnectionMessageParser.SET_LIGHT_DIM, String.format(Locale.ROOT,
                ConnectionMessageParser.PAYLOAD_REQUEST_LIGHT_DIM,
                getMqttConnection().getClientId(),
                dim));
        setDim(dim);
    }

    /**
     * Synchronize the dim level sent by dimAsync().
     */
    public void dimSync() {
        synchronization();
    }

    @Override
    public void synchronization() {
        if (!getConnected() || getMqttConnection() == null) {
            return;
        }

        getMqttConnection().publish(ConnectionMessageParser.REQUEST_LIGHT_SYNCHRONIZATION, String.format(Locale.getDefault(),
                ConnectionMessageParser.PAYLOAD_REQUEST_LIGHT_SYNCHRONIZATION,
                getMqttConnection().getClientId()));
    }

    // groups of dimmers and sensors
    /**
     * Join the light to the group of a dimmer or sensor.
     *
     * @param id   group id
     * @param ip   ip of the dimmer or sensor
     * @param mac  mac address of the dimmer or sensor
     * @param name name of the dimmer or sensor
     */
    public void addDimmerGroup(String id, String ip, String mac, String name) {
        if (!getConnected() || getMqttConnection() == null) {
            return;
        }

        // The value order is id, ip, mac, name.
        String value = id + GROUP_VALUE_SEPARATOR + ip + GROUP_VALUE_SEPARATOR + mac + GROUP_VALUE_SEPARATOR + name;
        Log.d(TAG, "addDimmerGroup(), light = " + getName() + ", value = " + value);
        getMqttConnection().publish(ConnectionMessageParser.REQUEST_ADD_DIMMER_GROUP, String.format(Locale.getDefault(),
                ConnectionMessageParser.PAYLOAD_REQUEST_ADD_DIMMER_GROUP,
                getMqttConnection().getClientId(),
                value));
    }

    /**
     * Remove the light from a group of a dimmer or sensor.
     *
     * @param id group id
     */
    public void deleteDimmerGroup(String id) {
        if (!getConnected() || getMqttConnection() == null) {
            return;
        }

        getMqttConnection().publish(ConnectionMessageParser.REQUEST_DELETE_DIMMER_GROUP, String.format(Locale.getDefault(),
                ConnectionMessageParser.PAYLOAD_REQUEST_DELETE_DIMMER_GROUP,
                getMqttConnection().getClientId(),
                id));
    }
}
