/*
 * Holds one controller group as Gson reads it from JSON: the keys id, name and devices fill the
 * fields, which have no setters, so only deserialization sets them.
 */
package com.alvavia.unifi.presenter.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SerializableControllerGroup implements Serializable {
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("devices")
    private List<SerializableControllerDevice> devices;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SerializableControllerDevice> getDevices() {
        return devices;
    }
}
