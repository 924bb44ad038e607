/*
 * Names the connection target, None, Lan or Controller, with fixed integer codes 0, 1 and 2.
 */
package com.alvavia.unifi.presenter.connection;

import java.io.Serializable;

public enum ConnectionPoint implements Serializable {

    None(0), Lan(1), Controller(2);

    /**
     * Explicit code read through value(). Use it for stored or transmitted values, since ordinal()
     * would change if the constants were reordered.
     */
    private int value;

    ConnectionPoint(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

}
