/*
 * Callback contract for request results, where each response or failure carries the Device it
 * concerns, a Topic naming the kind of request, and the raw response or error text.
 */
package com.alvavia.unifi.presenter.listener;

import com.alvavia.unifi.presenter.utility.Device;

public interface IConnectionListener {

    void onResponse(Device device, Topic topic, String response);
    void onFailure(Device device, Topic topic, String error);

    /**
     * Request kinds; the entries below the workflow marker cover sign-in, two-factor, picture,
     * credential and controller-list steps, while the rest name device and group operations.
     */
    enum Topic {
        Registration,
        LogIn,
        Authorization,
        GetDevices,
        Adopt,
        GetInfo,
        GetStatus,
        Power,
        Dim,
        Locate,
        StopLocate,
        GetGroups,
        CreateGroup,
        SetGroupName,
        SetGroupDevices,
        DeleteGroup,
        SetName,
        FirmwareUpgrade,
        Statistics,
        DimmerLinkedDevices,
        RimState,
        FactoryReset,
        Reboot,
        GetLinkedDevices,
        SetLinkedDevices,
        DeviceOnline,
        DeviceOffline,
        BleEnabled,
        MotionEnabled,
        MotionSensitivity,
        MotionDuration,
        GetPirPolicySync,
        SetPirPolicySync,
        SensorMode,
        SwitchMode,
        //workflow
        SSOLogin,
        SSOLoginTwoFARequired,
        GetPicture,
        SSOUserSelf,
        CreateCredentials,
        ControllerList,
        ForgetController
    }

}
