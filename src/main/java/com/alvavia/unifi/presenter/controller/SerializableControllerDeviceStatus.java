/*
 * Gson-mapped status block of a device, stored by SerializableControllerDevice under its status
 * key and reached through getControllerDeviceStatus. It only holds values: every field is a boxed
 * type with a plain getter and setter, nothing is validated or defaulted, and a key missing from
 * the JSON leaves null.
 */
package com.alvavia.unifi.presenter.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SerializableControllerDeviceStatus implements Serializable {
    /**
     * Readings such as als, led, output and auto, and the Enable fields, are plain Integer codes;
     * this class gives them no meaning or range, so any integer from the payload is kept as is.
     */
    @Expose
    @SerializedName("als")
    private Integer als;

    @Expose
    @SerializedName("led")
    private Integer led;

    @Expose
    @SerializedName("output")
    private Integer output;

    @Expose
    @SerializedName("timer")
    private Integer timer;

    @Expose
    @SerializedName("timerEnable")
    private Integer timerEnable;

    @Expose
    @SerializedName("auto")
    private Integer auto;

    @Expose
    @SerializedName("powerSource")
    private String powerSource;

    /**
     * voltage, current and power are Integer while energy is Double, so only energy accepts a
     * fractional value; for example 230.5 in voltage makes Gson reject the whole parse, while
     * 12.75 in energy is stored unchanged.
     */
    @Expose
    @SerializedName("voltage")
    private Integer voltage;

    @Expose
    @SerializedName("current")
    private Integer current;

    @Expose
    @SerializedName("energy")
    private Double energy;

    @Expose
    @SerializedName("power")
    private Integer power;

    /**
     * A String here, whereas the same status key one level up in SerializableControllerDevice
     * holds this whole object; target likewise repeats a key found in
     * SerializableControllerDeviceInfo, and nothing here keeps the two copies in step.
     */
    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("target")
    private String target;

    @Expose
    @SerializedName("rimState")
    private Integer rimState;

    @Expose
    @SerializedName("pirEnable")
    private Integer pirEnable;

    @Expose
    @SerializedName("pirSense")
    private Integer pirSense;

    /**
     * Held as a raw Integer with no unit conversion; callers get exactly the number the payload
     * sent, or null when it is absent.
     */
    @Expose
    @SerializedName("lightOnTimeout")
    private Integer lightOnTimeout;

    @Expose
    @SerializedName("bleEnable")
    private Integer bleEnable;

    /**
     * triggerMode and mode are free-form strings; no enumeration constrains them, so unexpected
     * values deserialize without error.
     */
    @Expose
    @SerializedName("triggerMode")
    private String triggerMode;

    @Expose
    @SerializedName("mode")
    private String mode;








    public Integer getAls() {
        return als;
    }

    public void setAls(Integer als) {
        this.als = als;
    }

    public Integer getLed() {
        return led;
    }

    public void setLed(Integer led) {
        this.led = led;
    }

    public Integer getOutput() {
        return output;
    }

    public void setOutput(Integer output) {
        this.output = output;
    }

    public Integer getTimer() {
        return timer;
    }

    public void setTimer(Integer timer) {
        this.timer = timer;
    }

    public Integer getTimerEnable() {
        return timerEnable;
    }

    public void setTimerEnable(Integer timerEnable) {
        this.timerEnable = timerEnable;
    }

    public Integer getAuto() {
        return auto;
    }

    public void setAuto(Integer auto) {
        this.auto = auto;
    }

    public String getPowerSource() {
        return powerSource;
    }

    public void setPowerSource(String powerSource) {
        this.powerSource = powerSource;
    }

    public Integer getVoltage() {
        return voltage;
    }

    public void setVoltage(Integer voltage) {
        this.voltage = voltage;
    }

    public Integer getCurrent() {
        return current;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

    public Double getEnergy() {
        return energy;
    }

    public void setEnergy(Double energy) {
        this.energy = energy;
    }

    public Integer getPower() {
        return power;
    }

    public void setPower(Integer power) {
        this.power = power;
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

    public Integer getRimState() {
        return rimState;
    }

    public void setRimState(Integer rimState) {
        this.rimState = rimState;
    }

    public Integer getPirEnable() {
        return pirEnable;
    }

    public void setPirEnable(Integer pirEnable) {
        this.pirEnable = pirEnable;
    }

    public Integer getPirSense() {
        return pirSense;
    }

    public void setPirSense(Integer pirSense) {
        this.pirSense = pirSense;
    }

    public Integer getLightOnTimeout() {
        return lightOnTimeout;
    }

    public void setLightOnTimeout(Integer lightOnTimeout) {
        this.lightOnTimeout = lightOnTimeout;
    }

    public Integer getBleEnable() {
        return bleEnable;
    }

    public void setBleEnable(Integer bleEnable) {
        this.bleEnable = bleEnable;
    }

    public String getTriggerMode() {
        return triggerMode;
    }

    public void setTriggerMode(String triggerMode) {
        this.triggerMode = triggerMode;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
