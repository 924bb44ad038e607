/*
 * Lists four sensor trigger modes whose numeric values equal their ordinals, which lets
 * getSensorMode index values() directly. getSensorModeName gives lowercase names for Pir and Als
 * and "off" for None and All.
 */
package com.alvavia.unifi.presenter.device;

public enum SensorMode {
    None(0),
    Als(1),
    Pir(2),
    All(3),
    ;

    private int value;

    private SensorMode(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public static SensorMode getSensorMode(int value) {
        return SensorMode.values()[value];
    }

    private static final String PIR = "pir";
    private static final String ALS = "als";
    private static final String OFF = "off";

    public static String getSensorModeName(SensorMode sensorMode) {
        switch (sensorMode) {
            case Pir:
                return PIR;
            case Als:
                return ALS;
            default:
                return OFF;
        }
    }
}
