package com.alvavia.unifi.presenter.ble;

/**
 * @description class to track status of the devices security exchange status
 */

public enum BleSecurityStage {
    /**
     * Reordering these constants changes each one's ordinal().
     */
    PublicKeyExchange,
    SessionKeyExchange,
    MessageExchange,
}
