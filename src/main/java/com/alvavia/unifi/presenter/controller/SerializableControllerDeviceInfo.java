/*
 * Gson-mapped info block of a device, stored by SerializableControllerDevice under its info key
 * and reached through getControllerDeviceInfo. Every field is a boxed type with a plain getter and
 * setter, with no defaults or conversion, so any key absent from the JSON reads back as null.
 */
package com.alvavia.unifi.presenter.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SerializableControllerDeviceInfo implements Serializable {
    /**
     * Addresses are kept per interface, Wi-Fi and Ethernet, as separate fields; nothing here picks
     * one, and SerializableControllerDevice.getMac reads its own ethMac, not this one.
     */
    @Expose
    @SerializedName("wifi_ip")
    private String wifiIp;

    @Expose
    @SerializedName("eth_ip")
    private String ethIp;

    @Expose
    @SerializedName("wifi_mac")
    private String wifiMac;

    @Expose
    @SerializedName("eth_mac")
    private String ethMac;

    @Expose
    @SerializedName("uptime")
    private Integer uptime;

    @Expose
    @SerializedName("version")
    private String version;

    @Expose
    @SerializedName("pwm_fw_version")
    private String pwmFwVersion;

    @Expose
    @SerializedName("linked_ssid")
    private String linkedSsid;

    /**
     * Integer fields such as link_quality go through Gson's integer parsing, so a fractional JSON
     * value like 57.5 fails deserialization of the whole device; getters return null when the key
     * is missing, so unboxing callers must check first.
     */
    @Expose
    @SerializedName("link_quality")
    private Integer linkQuality;

    /**
     * The Java name uses a lower-case f but the JSON key is devFwState; the annotation, not the
     * field name, is what must match the payload.
     */
    @Expose
    @SerializedName("devFwState")
    private Integer devfwState;

    @Expose
    @SerializedName("devFwUpgrade")
    private String devfwUpgrade;

    @Expose
    @SerializedName("model")
    private String model;

    /**
     * A plain string here, unlike the device-level status key, which holds a whole
     * SerializableControllerDeviceStatus object.
     */
    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("target")
    private String target;

    @Expose
    @SerializedName("outgoingIface")
    private String outgoingIface;








    public String getWifiIp() {
        return wifiIp;
    }

    public void setWifiIp(String wifiIp) {
        this.wifiIp = wifiIp;
    }

    public String getEthIp() {
        return ethIp;
    }

    public void setEthIp(String ethIp) {
        this.ethIp = ethIp;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public String getEthMac() {
        return ethMac;
    }

    public void setEthMac(String ethMac) {
        this.ethMac = ethMac;
    }

    public Integer getUptime() {
        return uptime;
    }

    public void setUptime(Integer uptime) {
        this.uptime = uptime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPwmFwVersion() {
        return pwmFwVersion;
    }

    public void setPwmFwVersion(String pwmFwVersion) {
        this.pwmFwVersion = pwmFwVersion;
    }

    public String getLinkedSsid() {
        return linkedSsid;
    }

    public void setLinkedSsid(String linkedSsid) {
        this.linkedSsid = linkedSsid;
    }

    public Integer getLinkQuality() {
        return linkQuality;
    }

    public void setLinkQuality(Integer linkQuality) {
        this.linkQuality = linkQuality;
    }

    public Integer getDevfwState() {
        return devfwState;
    }

    public void setDevfwState(Integer devfwState) {
        this.devfwState = devfwState;
    }

    public String getDevfwUpgrade() {
        return devfwUpgrade;
    }

    public void setDevfwUpgrade(String devfwUpgrade) {
        this.devfwUpgrade = devfwUpgrade;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getOutgoingIface() {
        return outgoingIface;
    }

    public void setOutgoingIface(String outgoingIface) {
        this.outgoingIface = outgoingIface;
    }
}
