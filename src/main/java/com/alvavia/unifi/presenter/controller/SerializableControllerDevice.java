/*
 * Gson-mapped record of one device, with its nested status and info blocks held in
 * SerializableControllerDeviceStatus and SerializableControllerDeviceInfo. Each field carries
 * @Expose and @SerializedName, so the annotated JSON key, not the Java name, decides what is read
 * and written, and a Gson built to honour @Expose still includes every field. Fields are boxed
 * types, so a key missing from the JSON leaves null; only getAdopted and getIsOnline turn that
 * null into false. Being Serializable, a whole device and its nested objects can also pass through
 * Java serialization.
 */
package com.alvavia.unifi.presenter.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SerializableControllerDevice implements Serializable {
    /**
     * JSON keys mix camelCase (ethMac, isOnline, wifiMac) and snake_case (discovered_by,
     * is_dhcpc); each annotation must match the payload exactly, or that field stays null.
     */
    @Expose
    @SerializedName("id")
    private String id;

    /**
     * Readable only through getMac, which prefers it over mac; there is no setter, so only
     * deserialization fills it.
     */
    @Expose
    @SerializedName("ethMac")
    private String ethMac;

    @Expose
    @SerializedName("mac")
    private String mac;

    @Expose
    @SerializedName("discovered_by")
    private Integer discoveredBy;

    @Expose
    @SerializedName("uptime")
    private Integer uptime;

    @Expose
    @SerializedName("hostname")
    private String hostname;

    @Expose
    @SerializedName("platform")
    private String platform;

    @Expose
    @SerializedName("firmware")
    private String firmware;

    @Expose
    @SerializedName("short_ver")
    private String shortVer;

    @Expose
    @SerializedName("model")
    private String model;

    @Expose
    @SerializedName("is_default")
    private Boolean isDefault;

    @Expose
    @SerializedName("is_locating")
    private Boolean isLocating;

    @Expose
    @SerializedName("is_dhcpc")
    private Boolean isDhcpc;

    @Expose
    @SerializedName("is_dhcpc_bound")
    private Boolean isDhcpcBound;

    @Expose
    @SerializedName("src_mac")
    private String srcMac;

    @Expose
    @SerializedName("seq")
    private Integer seq;

    @Expose
    @SerializedName("req_fwversion")
    private String reqFwversion;

    @Expose
    @SerializedName("ip")
    private String ip;

    @Expose
    @SerializedName("adopted")
    private Boolean adopted;

    /**
     * Read from the key status as a nested object, while SerializableControllerDeviceStatus has
     * its own String field under that same key; its accessors are named getControllerDeviceStatus
     * and setControllerDeviceStatus rather than after the field.
     */
    @Expose
    @SerializedName("status")
    private SerializableControllerDeviceStatus status;

    @Expose
    @SerializedName("info")
    private SerializableControllerDeviceInfo info;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("isOnline")
    private Boolean isOnline;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("wifiMac")
    private String wifiMac;






    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns ethMac in upper case when present, otherwise mac exactly as stored; for example
     * ethMac "aa:bb:cc:00:11:22" gives "AA:BB:CC:00:11:22", while with ethMac null a stored mac of
     * "aa:bb" comes back still lower-case. Because ethMac wins, setMac has no visible effect on
     * this getter once ethMac is set.
     */
    public String getMac() {
        if (ethMac != null)
            return ethMac.toUpperCase();

        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getDiscoveredBy() {
        return discoveredBy;
    }

    public void setDiscoveredBy(Integer discoveredBy) {
        this.discoveredBy = discoveredBy;
    }

    public Integer getUptime() {
        return uptime;
    }

    public void setUptime(Integer uptime) {
        this.uptime = uptime;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getShortVer() {
        return shortVer;
    }

    public void setShortVer(String shortVer) {
        this.shortVer = shortVer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Boolean getIsLocating() {
        return isLocating;
    }

    public void setIsLocating(Boolean isLocating) {
        this.isLocating = isLocating;
    }

    public Boolean getIsDhcpc() {
        return isDhcpc;
    }

    public void setIsDhcpc(Boolean isDhcpc) {
        this.isDhcpc = isDhcpc;
    }

    public Boolean getIsDhcpcBound() {
        return isDhcpcBound;
    }

    public void setIsDhcpcBound(Boolean isDhcpcBound) {
        this.isDhcpcBound = isDhcpcBound;
    }

    public String getSrcMac() {
        return srcMac;
    }

    public void setSrcMac(String srcMac) {
        this.srcMac = srcMac;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getReqFwversion() {
        return reqFwversion;
    }

    public void setReqFwversion(String reqFwversion) {
        this.reqFwversion = reqFwversion;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * A payload without the adopted key reads as false rather than null, so callers can unbox
     * directly; setAdopted(null) likewise reads back as false.
     */
    public Boolean getAdopted() {
        if (adopted != null)
            return adopted;

        return false;
    }

    public void setAdopted(Boolean adopted) {
        this.adopted = adopted;
    }

    public SerializableControllerDeviceStatus getControllerDeviceStatus() {
        return status;
    }

    public void setControllerDeviceStatus(SerializableControllerDeviceStatus status) {
        this.status = status;
    }

    public SerializableControllerDeviceInfo getControllerDeviceInfo() {
        return info;
    }

    public void setControllerDeviceInfo(SerializableControllerDeviceInfo info) {
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Same null-to-false rule as getAdopted, applied to the isOnline key.
     */
    public Boolean getIsOnline() {
        if (isOnline != null)
            return isOnline;

        return false;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
