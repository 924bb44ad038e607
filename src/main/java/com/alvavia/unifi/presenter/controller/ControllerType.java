/*
 * Three controller kinds, each carrying a fixed integer code returned by value().
 */
package com.alvavia.unifi.presenter.controller;

public enum ControllerType {
    Lan(0),
    Local(1),
    Cloud(2);

    private int value;

    ControllerType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
