/*
 * Acts as the client for one remote lighting controller. It signs in through a REST connection and
 * receives pushed updates over an MQTT connection. Outgoing commands go from the public methods to
 * a lazily created RestfulConnection. Replies come back through onResponse or onFailure, and MQTT
 * pushes come through messageArrived. Both paths update device and group objects held by
 * DeviceManager and forward each outcome to ConnectionManager. A successful login stores a JWT
 * access token and arms a TimerRunnable that logs in again just before the token expires; the same
 * re-login runs after a lost MQTT connection.
 */
package com.alvavia.unifi.presenter.controller;

import android.content.Context;
import android.os.Handler;

import com.auth0.android.jwt.JWT;
import com.google.gson.internal.LinkedTreeMap;
import com.alvavia.unifi.model.utility.Utility;
import com.alvavia.unifi.presenter.connection.ControllerMqttConnection;
import com.alvavia.unifi.presenter.connection.MqttConnection;
import com.alvavia.unifi.presenter.connection.RestfulApi;
import com.alvavia.unifi.presenter.connection.RestfulConnection;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.device.ControllerDimmer;
import com.alvavia.unifi.presenter.device.ControllerGroup;
import com.alvavia.unifi.presenter.device.ControllerSensor;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.device.SensorMode;
import com.alvavia.unifi.presenter.listener.IConnectionListener.Topic;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.TimerRunnable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Passes itself to both connections as the user (address, port, token) and as the listener for
 * their results, and to TimerRunnable as the target of onTimeUp. The connection objects, the login
 * flag, the dim latch and the token timer live only here, so logOut must run before the object is
 * dropped or a posted timer may still call logIn.
 */
public class Controller implements MqttConnection.IMqttUser,
                                   MqttConnection.IMqttListener,
                                   RestfulConnection.IRestfulUser,
                                   RestfulConnection.IRestfulListener,
                                   TimerRunnable.ITimerRegistration{

    private static final String TAG = "Morgan";

    /**
     * Public port string for callers that build a Controller without an explicit port; this class
     * never reads it itself.
     */
    public static final String DEFAULT_PORT = "20443";

    /**
     * Delay in milliseconds, as Handler.postDelayed expects, between a lost MQTT connection and
     * the next login attempt.
     */
    private static final int RECONNECT_TIMER = 500;

    /**
     * Controller identity and credentials as given to the constructor or setters; getId, getIp,
     * getPort and getUsername hand them back, and register or logIn read the name and password
     * fields when contacting the controller.
     */
    private String mId;
    private String mIp;
    private String mPort;
    private String mUsername;
    private String mPassword;
    private String mName;
    private String mMail;
    private String mTimeZone;
    private String mCountry;
    /**
     * Bearer token taken from a LogIn response, or set through setAccessToken before authorize;
     * getAccessToken returns it to the REST connection.
     */
    private String mAccessToken;
    /**
     * Token expiry as epoch milliseconds, from the JWT's expiry date in a LogIn response; it is
     * used to schedule the re-login timer.
     */
    private long mExpiredTime;

    private Context mContext;
    private IMainService mIMainService;
    private ControllerMqttConnection mMqttConnection;
    private RestfulConnection mRestfulConnection;
    /**
     * Both handlers are only forwarded to the MQTT connection when it is built; the timer and
     * getStatus use the service's connection sender handler instead.
     */
    private Handler mSenderHandler;
    private Handler mReceiverHandler;
    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;
    private ControllerManager mControllerManager;
    /**
     * Pending re-login task on the connection sender handler; it is non-null only between a
     * successful LogIn and either onTimeUp or logOut, and is removed before it is replaced so only
     * one timer is ever queued.
     */
    private TimerRunnable mTimerRunnable;
    /**
     * Set to true only as the last step of handling a successful LogIn response, and reset by
     * logOut.
     */
    private boolean mLogIn = false;
    /**
     * Latch that allows one dim request in flight. dim and groupDim set it after sending, and a
     * Dim response or any failure clears it, so dim calls made meanwhile are dropped instead of
     * queued.
     */
    private boolean mDimDisabled = false;

    /**
     * Only stores references; no connection is opened until register, logIn, authorize or a REST
     * command is called.
     */
    public Controller(String idTmp,
                      String ipTmp,
                      String nameTmp,
                      String portTmp,
                      String usernameTmp,
                      String passwordTmp,
                      Context context,
                      Handler senderHandler,
                      Handler receiverHandler,
                      ConnectionManager connectionManager,
                      DeviceManager deviceManager,
                      ControllerManager controllerManager,
                      IMainService IMainService)
    {
        mId = idTmp;
        mIp = ipTmp;

        // A missing display name falls back to the IP address, so getName never returns null
        // merely because nameTmp was null.
        if (nameTmp == null)
        {
            mName = ipTmp;
        }
        else
        {
            mName = nameTmp;
        }

        mPort = portTmp;
        mUsername = usernameTmp;
        mPassword = passwordTmp;
        mContext = context;
        mIMainService = IMainService;
        mSenderHandler = senderHandler;
        mReceiverHandler = receiverHandler;
        mDeviceManager = deviceManager;
        mConnectionManager = connectionManager;
        mControllerManager = controllerManager;
    }

    public String getId()
    {
        return mId;
    }

    @Override
    public String getIp()
    {
        return mIp;
    }


    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getPort()
    {
        return mPort;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public String getPassword() { return mPassword; }

    public void setPassword(String password) { mPassword = password; }

    public void setMail(String mail)
    {
        mMail = mail;
    }

    public String getMail()
    {
        return mMail;
    }

    public void setTimeZone(String timeZone)
    {
        mTimeZone = timeZone;
    }

    public String getTimeZone()
    {
        return mTimeZone;
    }

    public void setCountry(String country)
    {
        mCountry = country;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public void setAccessToken(String accessToken) { mAccessToken = accessToken; }

    public void setExpiredTime(long expiredTime) { mExpiredTime = expiredTime; }

    /**
     * Starts account creation. The MQTT connection is built first so it exists when later steps
     * need it. A Registration reply arrives in onResponse, which calls logIn, so a successful
     * register goes straight on to a normal login.
     */
    public void register()
    {
        if (mMqttConnection == null)
        {
            mMqttConnection = new ControllerMqttConnection(mContext, mIMainService, mSenderHandler, mReceiverHandler, this, this);
        }

        // Each REST-backed method first makes sure the RestfulConnection exists; once this returns
        // the field is set, and the null check after it only guards the call.
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.register(getUsername(), getPassword(), getMail(), getTimeZone(), getCountry());
        }
    }

    /**
     * Sends the username and password. The LogIn reply in onResponse stores the token, arms the
     * expiry timer and calls getDevices. The GetDevices reply then loads groups, so one call here
     * rebuilds the whole device and group state.
     */
    public void logIn()
    {
        if (mMqttConnection == null)
        {
            mMqttConnection = new ControllerMqttConnection(mContext, mIMainService, mSenderHandler, mReceiverHandler, this, this);
        }

        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.logIn(getUsername(), getPassword());
        }

        // Controller devices are cleared as soon as the login request is sent; they are filled
        // again only when the GetDevices reply that follows a successful login arrives.
        if (mDeviceManager != null)
        {
            mDeviceManager.clearControllerDevices();
        }
    }

    /**
     * Reuses the stored access token instead of credentials; an Authorization reply leads straight
     * to getDevices without re-arming the expiry timer or setting the login flag.
     */
    public void authorize()
    {
        if (mMqttConnection == null)
        {
            mMqttConnection = new ControllerMqttConnection(mContext, mIMainService, mSenderHandler, mReceiverHandler, this, this);
        }

        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.authorize(mAccessToken);
        }
    }

    /**
     * Tears the session down in a set order: cancel the token timer, destroy MQTT, destroy REST,
     * then clear the login flag. Nulling both connections makes the next register, logIn,
     * authorize or command build fresh ones.
     */
    public void logOut()
    {
        if (mTimerRunnable != null)
        {
            // The timer was posted on the connection sender handler, so it has to be removed from
            // that same handler or it would still fire and log in again after logout.
            mIMainService.getConnectionSenderHandler().removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        if (mMqttConnection != null)
        {
            mMqttConnection.destroy();
        }

        mMqttConnection = null;

        if (mRestfulConnection != null)
        {
            mRestfulConnection.destroy();
        }

        mRestfulConnection = null;

        mLogIn = false;
    }

    public void adopt(ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.adopt(controllerDevice);
        }
    }

    public void getDevices()
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.getDevices();
        }
    }

    public void getGroups()
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.getGroups();
        }
    }

    public void setId(String id)
    {
        mId = id;
    }

    /**
     * Unlike the other commands, the status request is posted to the connection sender handler and
     * runs there, not on the caller's thread. When the main service is missing the call returns
     * without doing anything and no response or failure is reported.
     */
    public void getStatus(final ControllerDevice controllerDevice)
    {
        if (mIMainService == null)
        {
            return;
        }

        mIMainService.getConnectionSenderHandler().post(new Runnable() {
            @Override
            public void run() {
                getRestfulConnection();

                if (mRestfulConnection != null)
                {
                    mRestfulConnection.getStatus(controllerDevice);
                }
            }
        });
    }

    public void getInfo(ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.getInfo(controllerDevice);
        }
    }

    public void power(boolean power, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.power(power, controllerDevice);
        }
    }

    /**
     * Sends a brightness change only if no earlier dim is still pending. For example, with a
     * slider sending 40, 45 and 50 in quick order, 40 is sent, 45 and 50 are dropped, and the next
     * value after the Dim reply or a failure goes through.
     */
    public void dim(int dim, ControllerDevice controllerDevice)
    {
        if (mDimDisabled)
        {
            return;
        }

        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.dim(dim, controllerDevice);
            // The latch is set only after the request is actually handed to the connection.
            mDimDisabled = true;
        }
    }

    public void setDeviceName(String name, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.setDeviceName(name, controllerDevice);
        }
    }

    public void locate(ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.locate(controllerDevice);
        }
    }

    public void stopLocate(ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.stopLocate(controllerDevice);
        }
    }

    public void setGroupName(String name, ControllerGroup controllerGroup) {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.setGroupName(name, controllerGroup);
        }
    }

    public void setGroupDevices(List<String> adoptedList, List<String> unadoptedList, ControllerGroup controllerGroup) {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.setGroupDevices(adoptedList, unadoptedList, controllerGroup);
        }
    }

    public void createGroup(String groupName, List<String> devices)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.createGroup(groupName, devices);
        }
    }

    public void deleteGroup(DeviceGroup deviceGroup)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.deleteGroup(deviceGroup);
        }
    }

    public void firmwareUpgrade(ControllerDevice controllerDevice, Handler firmwareHandler)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.firmwareUpgrade(controllerDevice, firmwareHandler);
        }
    }

    public void groupPower(boolean power, ControllerGroup controllerGroup) {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.groupPower(power, controllerGroup);
        }
    }

    /**
     * Shares the mDimDisabled latch with dim, so a pending device dim also blocks group dims, and
     * the reverse.
     */
    public void groupDim(int dim, ControllerGroup controllerGroup) {
        if (mDimDisabled)
        {
            return;
        }

        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.groupDim(dim, controllerGroup);
            mDimDisabled = true;
        }
    }

    public boolean isLogIn()
    {
        return mLogIn;
    }

    public void synchronization(ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.synchronization(controllerDevice);
        }
    }

    public void groupSynchronization(ControllerGroup controllerGroup)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.groupSynchronization(controllerGroup);
        }
    }

    public void setRimState(ControllerDevice controllerDevice, boolean state) {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.setRimState(controllerDevice, state);
        }
    }

    public void reboot(ControllerDevice controllerDevice) {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.reboot(controllerDevice);
        }
    }

    public void factoryReset(ControllerDevice controllerDevice) {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.factoryReset(controllerDevice);
        }
    }

    public void getLinkedDevices(ControllerDevice controllerDevice) {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.getLinkedDevices(controllerDevice);
        }
    }

    public void setLinkedDevices(List<String> list, ControllerDevice controllerDevice) {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.setLinkedDevices(list, controllerDevice);
        }
    }

    public void bleEnabled(boolean state, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.bleEnabled(state, controllerDevice);
        }
    }

    public void motionEnabled(boolean state, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.motionEnabled(state, controllerDevice);
        }
    }

    public void motionSensitivity(int sensitivity, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.motionSensitivity(sensitivity, controllerDevice);
        }
    }

    public void motionDuration(int duration, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.motionDuration(duration, controllerDevice);
        }
    }

    public void setSensorLinkedDevices(List<String> list, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.setSensorLinkedDevices(list, controllerDevice);
        }
    }

    public void getPirPolicySync(ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.getPirPolicySync(controllerDevice);
        }
    }

    public void setPirPolicySync(Sensor.PirPolicy pirPolicy, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.setPirPolicySync(pirPolicy, controllerDevice);
        }
    }

    public void sensorMode(String mode, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.sensorMode(mode, controllerDevice);
        }
    }

    public void switchMode(String mode, ControllerDevice controllerDevice)
    {
        getRestfulConnection();

        if (mRestfulConnection != null)
        {
            mRestfulConnection.switchMode(mode, controllerDevice);
        }
    }

    /**
     * Called by the MQTT connection when its link drops; the recovery is a full logIn, which also
     * clears and reloads the controller devices.
     */
    @Override
    public void connectionLost(MqttConnection.IMqttUser iMqttUser, Throwable cause)
    {
        // Log in again after a short delay
        Log.d(TAG, "connectionLost(), controller = " + getIp());

        // Posted to the worker thread with a RECONNECT_TIMER delay rather than run inline inside
        // the MQTT callback.
        mIMainService.getWorkerThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                logIn();
            }
        }, RECONNECT_TIMER);
    }

    @Override
    public void onConnectSuccess(MqttConnection.IMqttUser iMqttUser)
    {

    }

    @Override
    public void onConnectFailure(MqttConnection.IMqttUser iMqttUser)
    {

    }

    /**
     * Handles MQTT pushes of two kinds: replies under v2/rsp/ that update a single device, and
     * controller events that update groups or devices or reload the lists. Null topic or message
     * is ignored. Nothing is returned; all results go out through ConnectionManager.onResponse.
     */
    @Override
    public void messageArrived(MqttConnection.IMqttUser iMqttUser, String topic, String message)
    {
        if ((topic == null) || (message == null))
        {
            return;
        }

        // For reply topics the payload's target field picks the case inside each topic branch; a
        // target with no case is ignored.
        if (topic.contains("v2/rsp/"))
        {
            String stringValue = ConnectionMessageParser.getString(message, "target");

            // The first topic segment is the device key; for a topic such as abc/v2/rsp/get/device
            // it is abc, which Device.getDefaultName turns into the lookup name.
            String[] data = topic.split("/");

            if (data.length == 0)
            {
                return;
            }

            // Replies for devices that DeviceManager does not hold are dropped.
            Device device = mDeviceManager.getDevice(Device.getDefaultName(data[0]));

            if (device == null)
            {
                return;
            }

            // Get replies are applied only when their token equals this client's MQTT id, so only
            // answers to this app's own requests are applied. The set branches below use the
            // opposite test and apply only changes made by other clients.
            if (topic.contains("v2/rsp/get/device"))
            {
                switch (stringValue)
                {
                    case "status":
                        String token = ConnectionMessageParser.getString(message, "token");

                        // The status payload carries output for power and led for brightness; each
                        // is written to the device only when it differs, but GetStatus is reported
                        // either way.
                        if ((mMqttConnection != null) && (mMqttConnection.getClientId().equals(token)))
                        {
                            boolean power;

                            int int_ret = ConnectionMessageParser.getInt(message, "output");
                            // Only an output of 1 means powered on; 0 or any other value is
                            // treated as off.
                            if (int_ret == Integer.parseInt("1"))
                            {
                                power = true;
                            }
                            else
                            {
                                power = false;
                            }

                            if (power != device.getPower())
                            {
                                device.setPower(power);
                            }

                            int dim = ConnectionMessageParser.getInt(message, "led");

                            if (dim != device.getDim())
                            {
                                device.setDim(dim);
                            }

                            mConnectionManager.onResponse(device, Topic.GetStatus, null);
                        }
                        break;

                    case "info":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (mMqttConnection.getClientId().equals(token)))
                        {
                            device.setFirmware(ConnectionMessageParser.getString(message, "version"));

                            // A devfw_state of 30 marks the device as needing a firmware update;
                            // every other value, including a missing one, is recorded as Latest.
                            if (ConnectionMessageParser.getInt(message, "devfw_state") == 30)
                            {
                                device.setFirmwareUpdateStatus(Device.FirmwareUpdateStatus.NeedUpdate);
                            }
                            else
                            {
                                device.setFirmwareUpdateStatus(Device.FirmwareUpdateStatus.Latest);
                            }

                            mConnectionManager.onResponse(device, Topic.GetInfo, null);
                        }
                        break;

                    // Statistics are forwarded for every client, with the raw message as the
                    // payload and no token check.
                    case "statistics":

                        mConnectionManager.onResponse(device, Topic.Statistics, message);

                        break;

                    case "linked_devices":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (mMqttConnection.getClientId().equals(token)))
                        {
                            mConnectionManager.onResponse(device, Topic.DimmerLinkedDevices, message);
                        }
                        break;
                }
            }
            else if (topic.contains("v2/rsp/set/device"))
            {
                // Only the ble_enable target is handled here. The new flag is applied and reported
                // only when it differs from the device's current value, so repeats of a known
                // state raise no event.
                switch (stringValue)
                {
                    case "ble_enable":
                        String token = ConnectionMessageParser.getString(message, "token");

                        // The negated token test skips changes this client made itself, which were
                        // already applied locally when they were sent.
                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            boolean enabled;

                            int int_ret = ConnectionMessageParser.getInt(message, "rsp");
                            if (int_ret == Integer.parseInt("1"))
                            {
                                enabled = true;
                            }
                            else
                            {
                                enabled = false;
                            }

                            if (enabled != device.getBleEnabled())
                            {
                                device.setBleEnabled(enabled, false);

                                mConnectionManager.onResponse(device, Topic.BleEnabled, message);
                            }
                        }
                        break;
                }
            }
            else if (topic.contains("v2/rsp/set/ledlamp"))
            {
                // LED lamp changes: output updates power and reports "1" or "0", and sync_led
                // copies rsp as the new brightness. The led target is received but left without
                // any handling.
                switch (stringValue)
                {
                    case "output":
                        String token = ConnectionMessageParser.getString(message, "token");

                        // For a remote change such as rsp = 1 while the device shows off, power
                        // becomes true and Topic.Power is reported with payload "1"; if the device
                        // already shows on, nothing is reported.
                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            int int_ret;
                            boolean power;

                            int_ret = ConnectionMessageParser.getInt(message, "rsp");
                            if (int_ret == Integer.parseInt("1"))
                            {
                                power = true;
                            }
                            else
                            {
                                power = false;
                            }

                            if (power != device.getPower())
                            {
                                device.setPower(power);
                                mConnectionManager.onResponse(device, Topic.Power, power ? "1" : "0");
                            }
                        }
                        break;

                    case "led":

                        break;

                    case "sync_led":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            int dim = ConnectionMessageParser.getInt(message, "rsp");
                            if (dim != device.getDim())
                            {
                                device.setDim(dim);
                                mConnectionManager.onResponse(device, Topic.Dim, Integer.toString(dim));
                            }
                        }
                        break;
                }
            }
            else if (topic.contains("v2/rsp/set/dimmer"))
            {
                // Dimmer changes mirror the LED lamp branch and add the rim state and switch mode
                // targets, which only act on ControllerDimmer devices.
                switch (stringValue)
                {
                    case "dimmer_output":
                        // The dimmer_output case applies the rsp power value without reading a
                        // token, so it acts on both own and other clients' messages.
                        int int_ret = ConnectionMessageParser.getInt(message, "rsp");

                        boolean power;

                        if (int_ret == Integer.parseInt("1"))
                        {
                            power = true;
                        }
                        else
                        {
                            power = false;
                        }

                        if (power != device.getPower())
                        {
                            device.setPower(power);
                            mConnectionManager.onResponse(device, Topic.Power, power ? "1" : "0");
                        }

                        break;

                    case "dimmer_led":

                        break;

                    case "dimmer_sync_led":

                        String token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            int dim = ConnectionMessageParser.getInt(message, "rsp");

                            if (dim != device.getDim())
                            {
                                device.setDim(dim);

                                mConnectionManager.onResponse(device, Topic.Dim, Integer.toString(dim));
                            }
                        }
                        break;

                    case "rim_state":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            boolean enabled;

                            int_ret = ConnectionMessageParser.getInt(message, "rsp");
                            if (int_ret == Integer.parseInt("1"))
                            {
                                enabled = true;
                            }
                            else
                            {
                                enabled = false;
                            }

                            // The rim flag is stored only on dimmers, and the report carries the
                            // literal string "rsp", not the value.
                            if (device instanceof ControllerDimmer)
                            {
                                ((ControllerDimmer)(device)).setRimState(enabled);
                                mConnectionManager.onResponse(device, Topic.RimState, "rsp");
                            }
                        }
                        break;

                    case "dimmer_mode":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            boolean modeSwitch = false;

                            String rspModeString = ConnectionMessageParser.getString(message, "rsp");
                            // Only an rsp of exactly "switch" sets switch mode; any other string,
                            // including null, clears it.
                            if ("switch".equals(rspModeString))
                            {
                                modeSwitch = true;
                            }

                            if (device instanceof ControllerDimmer)
                            {
                                ((ControllerDimmer)(device)).setSwitchMode(modeSwitch);
                                mConnectionManager.onResponse(device, Topic.SwitchMode, "rsp");
                            }
                        }
                        break;
                }
            }
            else if (topic.contains("v2/rsp/set/uleds"))
            {
                switch (stringValue)
                {
                    // Sensor settings pushed by other clients: motion enable, sensitivity,
                    // on-duration, motion policy and trigger mode. Each updates a ControllerSensor
                    // and reports the new value, and all other device types are ignored.
                    case "pir_enable":

                        String token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            boolean enabled;

                            int int_ret = ConnectionMessageParser.getInt(message, "rsp");

                            if (int_ret == Integer.parseInt("1"))
                            {
                                enabled = true;
                            }
                            else
                            {
                                enabled = false;
                            }

                            if (device instanceof ControllerSensor)
                            {
                                ((ControllerSensor)(device)).setPirEnabled(enabled);
                                mConnectionManager.onResponse(device, Topic.MotionEnabled, String.valueOf(enabled));
                            }
                        }

                        break;

                    case "pir_sense":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            if (device instanceof ControllerSensor)
                            {
                                int int_ret = ConnectionMessageParser.getInt(message, "rsp");

                                // The raw rsp number is mapped to a PirSensitivity, and the report
                                // carries that enum's value() rather than the raw number.
                                Sensor.PirSensitivity sensitivity = Sensor.PirSensitivity.getPirSensitivity(int_ret);

                                ((ControllerSensor)(device)).setPirSensitivity(sensitivity);
                                mConnectionManager.onResponse(device, Topic.MotionSensitivity, String.valueOf(sensitivity.value()));
                            }
                        }

                        break;

                    case "light_on_timeout":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            if (device instanceof ControllerSensor)
                            {
                                int duration = ConnectionMessageParser.getInt(message, "rsp");

                                ((ControllerSensor)(device)).setDuration(duration);
                                mConnectionManager.onResponse(device, Topic.MotionDuration, String.valueOf(duration));
                            }
                        }

                        break;

                    case "pir_policy":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            if (device instanceof ControllerSensor)
                            {
                                ((ControllerSensor)(device)).parseMotionPolicy(message);
                                mConnectionManager.onResponse(device, Topic.SetPirPolicySync, message);
                            }
                        }

                        break;

                    case "trigger_mode":

                        token = ConnectionMessageParser.getString(message, "token");

                        if ((mMqttConnection != null) && (!mMqttConnection.getClientId().equals(token)))
                        {
                            if (device instanceof ControllerSensor)
                            {
                                // Trigger mode arrives as a numeric string used as an index into
                                // SensorMode's declaration order. Integer.valueOf throws
                                // NumberFormatException for a non-numeric string, and nothing in
                                // this method catches it.
                                int modeInteger = Integer.valueOf(ConnectionMessageParser.getString(message, "rsp"));

                                SensorMode[] sensorModes = SensorMode.values();

                                // An index outside 0 to length - 1 is logged. The break leaves the
                                // switch, so the sensor keeps its mode and nothing is reported;
                                // with four modes, for example, 4 or -1 is rejected.
                                if ((modeInteger < 0) || (modeInteger >= sensorModes.length))
                                {
                                    Log.e(TAG, "messageArrived(), unknown trigger_mode = " + modeInteger);
                                    break;
                                }

                                SensorMode sensorMode = sensorModes[modeInteger];
                                ((ControllerSensor)(device)).setSensorMode(sensorMode);
                                mConnectionManager.onResponse(device, Topic.SensorMode, message);
                            }
                        }

                        break;
                }
            }
        }
        else if (topic.contains("/controller/event/"))
        {
            // Event topics are matched exactly. Added or removed items trigger a full reload,
            // while updates are merged into the existing objects. Any other event name is ignored.
            switch (topic)
            {
                // Group additions and removals reload all groups; the GetGroups reply replaces
                // them in DeviceManager.
                case "/controller/event/GROUP_ADDED":
                case "/controller/event/GROUP_REMOVED":
                    getGroups();
                    break;

                case "/controller/event/GROUP_UPDATED":
                    String id = ConnectionMessageParser.getString(message, "id");

                    if (id == null)
                    {
                        return;
                    }

                    DeviceGroup originalGroup = mDeviceManager.getGroup(id);

                    if ((originalGroup == null) || !(originalGroup instanceof ControllerGroup))
                    {
                        return;
                    }

                    String token = ConnectionMessageParser.getString(message, "token");
                    String name = ConnectionMessageParser.getString(message, "name");

                    // A name change is applied only when both the name and the token are present
                    // and the token differs from this client's id. Each applied change is also
                    // copied to the standalone side of the group.
                    if (name != null && mMqttConnection != null && token != null && !token.equals(mMqttConnection.getClientId()))
                    {
                        ((ControllerGroup)originalGroup).setShowingNameSync(name);
                        mConnectionManager.onResponse(null, Topic.SetGroupName, name);
                        mDeviceManager.syncGroupFromControllerToStandalone((ControllerGroup)originalGroup);
                    }

                    String devices = ConnectionMessageParser.getString(message, "devices");

                    if (devices == null)
                    {
                        return;
                    }

                    // A missing or empty devices list ends handling here, so an event that empties
                    // a group does not clear its members locally.
                    List<LinkedTreeMap> list = ConnectionMessageParser.getList(devices);

                    if ((list == null) || (list.isEmpty()))
                    {
                        return;
                    }

                    List<Device> newDevices = new ArrayList<>();

                    for (LinkedTreeMap item : list)
                    {
                        String deviceId = (String)item.get("id");
                        // Controller ids are resolved to local devices; ids DeviceManager does not
                        // know are dropped from the new member list.
                        ControllerDevice device = mDeviceManager.getDeviceByControllerId(deviceId);

                        if (device != null)
                        {
                            newDevices.add((Device)device);
                        }
                    }

                    boolean needToUpdate = false;

                    // Membership counts as changed when the sizes differ or any current member's
                    // name has no match in the new list; for example, current {A, B} and new {A,
                    // C} match in size, but B finds no match, so the group is updated.
                    if (newDevices.size() != originalGroup.getDevices().size())
                    {
                        needToUpdate = true;
                    }
                    else
                    {
                        for (Device orgDevice : originalGroup.getDevices())
                        {
                            boolean same = false;

                            for (Device newDevice : newDevices)
                            {
                                if (orgDevice.getName().equals(newDevice.getName()))
                                {
                                    same = true;
                                    break;
                                }
                            }

                            if (!same)
                            {
                                needToUpdate = true;
                            }
                        }
                    }

                    // Only a real membership change replaces the members, notifies listeners with
                    // the group name and syncs the standalone copy.
                    if (needToUpdate)
                    {
                        ((ControllerGroup)originalGroup).setDevicesSync(newDevices);
                        mConnectionManager.onResponse(null, Topic.SetGroupDevices, originalGroup.getName());
                        mDeviceManager.syncGroupFromControllerToStandalone((ControllerGroup)originalGroup);
                    }
                    break;

                // Device additions and removals reload all devices; that reply then reloads groups
                // too, through the GetDevices case in onResponse.
                case "/controller/event/DEVICE_ADDED":
                case "/controller/event/DEVICE_REMOVED":
                    getDevices();
                    break;

                case "/controller/event/DEVICE_UPDATED":

                    id = ConnectionMessageParser.getString(message, "id");

                    if (id == null)
                    {
                        return;
                    }

                    ControllerDevice originalDevice = mDeviceManager.getDeviceByControllerId(id);

                    if (originalDevice == null)
                    {
                        return;
                    }

                    token = ConnectionMessageParser.getString(message, "token");
                    name = ConnectionMessageParser.getString(message, "name");

                    // Same token rule as for groups; a name equal to the one already shown is not
                    // reapplied.
                    if (name != null && mMqttConnection != null && token != null && !token.equals(mMqttConnection.getClientId()))
                    {
                        if (!name.equals(originalDevice.getShowingName()))
                        {
                            originalDevice.setShowingNameSync(name);
                            mConnectionManager.onResponse((Device)originalDevice, Topic.SetName, name);
                            mDeviceManager.syncDeviceFromControllerToStandalone(originalDevice);
                        }
                    }

                    String state = ConnectionMessageParser.getString(message, "state");

                    // The new state is compared with the serializable record's state, while
                    // origstate is read from the device before setState, and the OFFLINE checks
                    // below use that earlier value.
                    if (state != null && !state.equals(originalDevice.getSerializableControllerDevice().getState()))
                    {
                        String origstate = originalDevice.getState();

                        originalDevice.setState(state);

                        // State changes are mapped to events: OFFLINE reports DeviceOffline, and
                        // ADOPTING reports DeviceOnline when coming from OFFLINE or Adopt
                        // otherwise. ADOPTED_BY_ANOTHER reports Adopt, and any other state reports
                        // DeviceOnline only when the previous state was OFFLINE. The name passed
                        // along is null when the message had none.
                        switch (state)
                        {
                            case "OFFLINE":

                                mConnectionManager.onResponse((Device)originalDevice, Topic.DeviceOffline, name);
                                break;

                            case "ADOPTING":

                                if ("OFFLINE".equals(origstate))
                                {
                                    mConnectionManager.onResponse((Device)originalDevice, Topic.DeviceOnline, name);
                                }
                                else
                                {
                                    mConnectionManager.onResponse((Device)originalDevice, Topic.Adopt, name);
                                }

                                break;

                            case "ADOPTED_BY_ANOTHER":

                                mConnectionManager.onResponse((Device)originalDevice, Topic.Adopt, name);

                                break;

                            default:

                                if ("OFFLINE".equals(origstate))
                                {
                                    mConnectionManager.onResponse((Device)originalDevice, Topic.DeviceOnline, name);
                                }
                                break;
                        }
                    }

                    // A missing or non-boolean adopted field throws JSONException, which is
                    // logged; when the field is present it is stored and Adopt is reported each
                    // time, even if nothing changed.
                    try
                    {
                        JSONObject reader = new JSONObject(message);
                        boolean adopted = reader.getBoolean("adopted");

                        originalDevice.getSerializableControllerDevice().setAdopted(adopted);

                        mConnectionManager.onResponse((Device)originalDevice, Topic.Adopt, name);

                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "messageArrived(), get JSONException, message = " + message + ", key = adopted");
                    }
                    break;
            }
        }
    }

    /**
     * Receives every REST result. The affected object is cast to a device or a group as it fits,
     * and each topic drives the next step of a chain: Registration leads to logIn, LogIn to
     * getDevices, and GetDevices to getGroups. Most cases then report to ConnectionManager.
     */
    @Override
    public void onResponse(RestfulConnection.IRestfulObject iRestfulObject, Topic topic, Object object)
    {
        ControllerDevice controllerDevice = null;
        ControllerGroup controllerGroup = null;

        // At most one of the two locals is set; the other stays null, and cases that use the wrong
        // one pass null on.
        if (iRestfulObject instanceof ControllerDevice)
        {
            controllerDevice = (ControllerDevice) iRestfulObject;
        }

        if (iRestfulObject instanceof ControllerGroup)
        {
            controllerGroup = (ControllerGroup) iRestfulObject;
        }

        switch (topic)
        {
            // After a successful registration the same credentials are used to log in at once.
            case Registration:
                logIn();
                break;

            case LogIn:{
                Log.e(TAG, "onResponse()");
                // Each missing piece (response, token or expiry date) is reported as a LogIn
                // failure and stops handling, so the login flag stays false and no timer is armed.
                if (object == null)
                {
                    Log.e(TAG, "onResponse(), response object is null");
                    mConnectionManager.onFailure((Device)controllerDevice, topic, "response object is null");
                    return;
                }

                RestfulApi.LogInResponse logInResponse = (RestfulApi.LogInResponse)object;
                if (logInResponse.getAccessToken() == null)
                {
                    Log.e(TAG, "onResponse(), logInResponse.getAccessToken() is null");
                    mConnectionManager.onFailure((Device)controllerDevice, topic, "logInResponse.getAccessToken() is null");
                    return;
                }

                mAccessToken = logInResponse.getAccessToken();
                // The auth0 JWT parser reads the token's expiry claim; a token without one leaves
                // getExpiresAt null and is rejected below.
                JWT jwt = new JWT(mAccessToken);

                Date date = jwt.getExpiresAt();
                if (date == null)
                {
                    Log.e(TAG, "onResponse(), date is null");
                    mConnectionManager.onFailure((Device)controllerDevice, topic, "date is null");
                    return;
                }

                // Date.getTime gives epoch milliseconds, the same base as Calendar.getTimeInMillis
                // below, so the two can be subtracted directly.
                mExpiredTime = date.getTime();

                Calendar c = Calendar.getInstance();
                long currentTime = c.getTimeInMillis();

                // A timer from an earlier login is removed first, so a repeated login never leaves
                // two re-login tasks queued.
                if (mTimerRunnable != null)
                {
                    mIMainService.getConnectionSenderHandler().removeCallbacks(mTimerRunnable);
                    mTimerRunnable = null;
                }

                // The delay is the time left on the token minus one second. A token expiring
                // 3,600,000 ms from now gives 3,599,000 ms; one already expired gives a negative
                // delay, and the handler then runs it without waiting.
                mTimerRunnable = new TimerRunnable(this);

                // 1 second earlier
                mIMainService.getConnectionSenderHandler().postDelayed(mTimerRunnable, mExpiredTime - currentTime - 1000);

                Log.e(TAG, "onResponse(), mExpiredTime = " + mExpiredTime + ", current time = " + currentTime);

                // Order matters: the controller record is updated and the device reload is sent
                // before this controller is made current and the login listeners run, and mLogIn
                // turns true only after all of them.
                mControllerManager.updateController(this);
                getDevices();

                if (mControllerManager != null)
                {
                    mControllerManager.setCurrentController(this);
                    mControllerManager.onControllerLogIn(this);
                }

                mConnectionManager.onResponse((Device)controllerDevice, topic, mAccessToken);
                mLogIn = true;
            }
            break;

            case Authorization:
                getDevices();
                break;

            // The payload is already the device list. It replaces the controller devices in
            // DeviceManager before groups are requested, and a null payload stops the chain
            // without reporting anything.
            case GetDevices:
                if (object != null)
                {
                    List<SerializableControllerDevice> serializableControllerDevices = (List<SerializableControllerDevice>)object;

                    mDeviceManager.setControllerDevices(serializableControllerDevices, this);
                    // the groups' members are looked up among the devices just set
                    getGroups();
                    mConnectionManager.onResponse((Device)controllerDevice, topic, null);

                }
                break;

            case GetGroups:
                if (object != null)
                {
                    // Unlike GetDevices, the payload here is the retrofit Response itself, and the
                    // group list is its body.
                    List<SerializableControllerGroup> serializableControllerGroups = (List<SerializableControllerGroup>)(((Response)object).body());

                    mDeviceManager.setControllerGroups(serializableControllerGroups, this);
                    mConnectionManager.onResponse((Device)controllerDevice, topic, null);

                }
                break;

            case GetStatus:
            case GetInfo:
                if (object != null)
                {
                    List<SerializableControllerDevice> serializableControllerDevices = (List<SerializableControllerDevice>)object;

                    // The device is looked up by name and refreshed from the list entry whose
                    // hostname equals that name. If no entry matches, the device is left unchanged
                    // and the response is still reported.
                    Device device = mDeviceManager.getDevice(controllerDevice.getName());

                    if (device instanceof ControllerDevice)
                    {
                        ControllerDevice foundControllerDevice = (ControllerDevice)device;

                        for (SerializableControllerDevice serializableControllerDevice : serializableControllerDevices)
                        {
                            String hostname = serializableControllerDevice.getHostname();

                            // Each matching entry replaces the device's serializable record, so
                            // with duplicate hostnames the last one in the list wins.
                            if (foundControllerDevice.getName().equals(hostname))
                            {
                                foundControllerDevice.setSerializableControllerDevice(serializableControllerDevice);
                            }
                        }
                    }

                    if (controllerDevice instanceof Device)
                    {
                        mConnectionManager.onResponse((Device)controllerDevice, topic, null);
                    }
                }
                break;

            // This type to deal with GET_LINKED_DEVICES
            case GetLinkedDevices:

                if (object != null)
                {
                    // The retrofit body holds the linked device list, which is flattened into one
                    // string for listeners; an empty body reports nothing.
                    RestfulApi.GetLinkedDevicesResponse response = (RestfulApi.GetLinkedDevicesResponse)((Response)object).body();

                    if (response != null)
                    {
                        String deviceString = Utility.transformListToString(response.getDevices());

                        mConnectionManager.onResponse((Device)controllerDevice, topic, deviceString);
                    }
                }

                break;

            case Dim:

                // The dim reply releases the latch set by dim or groupDim, so the next brightness
                // change can be sent.
                mDimDisabled = false;

                break;

            // The set-name, set-group-name and set-group-devices replies only copy the confirmed
            // change to the standalone copies and are not reported to ConnectionManager here.
            case SetName:

                mDeviceManager.syncDeviceFromControllerToStandalone(controllerDevice);

                break;

            case SetGroupName:

                mDeviceManager.syncGroupFromControllerToStandalone(controllerGroup);

                break;

            case SetGroupDevices:

                mDeviceManager.syncGroupFromControllerToStandalone(controllerGroup);

                break;

            case GetPirPolicySync:

                // The policy is stored only on sensors, but the response is reported for any
                // device, with a null payload.
                if ((object != null) && (object instanceof RestfulApi.GetPirPolicySyncResponse))
                {
                    RestfulApi.GetPirPolicySyncResponse response = (RestfulApi.GetPirPolicySyncResponse)object;

                    if (controllerDevice instanceof ControllerSensor)
                    {
                        ((ControllerSensor)controllerDevice).setPirPolicy(response);
                    }

                    mConnectionManager.onResponse((Device)controllerDevice, topic, null);
                }

                break;

            // Every other topic is passed on only for device objects, and the payload is cast to
            // String, so these topics must deliver a String or null.
            default:

                if (controllerDevice instanceof Device)
                {
                    mConnectionManager.onResponse((Device)controllerDevice, topic, (String)object);
                }
                break;
        }
    }

    /**
     * Any failure clears the dim latch, whatever its topic, so a failed request of any kind
     * re-enables dimming. Failures for groups or other non-device objects are reported with a null
     * device.
     */
    @Override
    public void onFailure(RestfulConnection.IRestfulObject iRestfulObject, Topic topic, String errorMessage) {
        mDimDisabled = false;

        if (iRestfulObject instanceof Device)
        {
            mConnectionManager.onFailure((Device)iRestfulObject, topic, errorMessage);
        }
        else
        {
            mConnectionManager.onFailure(null, topic, errorMessage);
        }
    }

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    public long getExpiredTime() { return mExpiredTime; }

    /**
     * The MQTT client id doubles as the token that marks this client's requests; messageArrived
     * compares it with each payload's token, and it is null while no MQTT connection exists.
     */
    @Override
    public String getToken() {
        return (mMqttConnection != null) ? mMqttConnection.getClientId() : null;
    }

    /**
     * Fired by the timer armed in the LogIn case, one second before the token expires.
     */
    @Override
    public void onTimeUp() {
        Log.d(TAG, "onTimeUp()");

        // Time is up, then we have to log in again.
        mTimerRunnable = null;
        logIn();
    }

    @Override
    public void onPublished(String topic) {

    }

    /**
     * Creates the REST connection on first use and after logOut, passing this object as both its
     * user and its listener.
     */
    private void getRestfulConnection()
    {
        if (mRestfulConnection == null)
        {
            mRestfulConnection = new RestfulConnection(mIMainService, this, this);
        }
    }
}
