/*
 * Contract for a named group of devices: a stored name, a display name, a power flag, a dim level
 * and a member list, plus operations that act on the group's devices over the connection.
 */
package com.alvavia.unifi.presenter.group;

import com.alvavia.unifi.presenter.utility.Device;

import java.util.List;

public interface IGroup {
    // data
    void setName(String name);
    String getName();
    void setShowingName(String showingName);
    String getShowingName();
    void setPower(boolean power);
    boolean getPower();
    void setDim(int dim);
    int getDim();
    void setDevices(List<Device> devices);
    List<Device> getDevices();
    List<String> getDevicesNames();

    // for Connection
    void setConnected(boolean connected);
    boolean getConnected();
    void setStatus();
    void getStatus();
    void power(boolean onOrOff);
    void dim(int level);
    void locate();
    void stopLocate();
    void synchronization();
    void saveState();
}
