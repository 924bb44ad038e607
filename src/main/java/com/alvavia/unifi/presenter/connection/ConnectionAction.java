/*
 * Lists the operations a connection can be asked to perform, such as fetching devices, adopting,
 * power, dimming and group edits.
 */
package com.alvavia.unifi.presenter.connection;

public enum ConnectionAction {
    GetDevices,
    Adopt,

    GetDevicesInfo,
    GetDevicesStatus,

    Power,
    Dim,
    Locate,
    GetGroups,
    CreateGroup,
    UpdateGroupName,
    UpdateGroupDevices,
    DeleteGroup,
    SetName
}
