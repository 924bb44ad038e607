/*
 * Defines the contract each BLE command follows: execute starts the operation, timeout and error
 * report a failure, and getBleCommandName returns a name. The two enums give the kinds of
 * operation and the error codes that the shown commands pass to BleUtility.onCommandError.
 */
package com.alvavia.unifi.presenter.command;

public interface IBleCommand {
    /**
     * PassCodeCommand switches on PassCodeCheck and PassCodeVerification from this enum to choose
     * its action and its error codes.
     */
    public enum Command {
        Connection,
        Scan,
        WifiConnection,
        WifiStatus,
        Disconnection,
        Locate,
        PassCodeCheck,
        PassCodeVerification,
        GetInfo,
        AdoptDevices,
        GetDevices,
        Setup,
        SetupTwoFARequired, //to address twoFA required error
    }

    public enum CommandError {
        /**
         * WifiStatusCommand passes NoError to getWifiStatus when it runs; the other values are
         * failure codes.
         */
        NoError,

        //connection error
        ConnectionTimeout,
        ConnectionFailed,

        //scan
        ScanTimeout,
        ScanFailed,

        //connect to wifi
        WifiConnectionTimeout,
        WifiConnectionDeviceReturnError,
        WifiConnectionAuthenticationFailed,
        WifiConnectionNotConnectToWifi,
        WifiConnectionDifferentWifi,

        //disconnection error
        DisconnectionTimeout,
        DisconnectionFailed,

        LocateTimeout,
        LocateFailed,

        //passcode
        PassCodeCheckTimeout,
        PassCodeCheckFailed,
        PassCodeVerificationTimeout,
        PassCodeVerificationFailed,

        //cloudKey get info command
        GetInfoTimeout,
        GetInfoFailed,
        GetDevicesTimeout,
        GetDevicesFailed,
        AdoptDevicesTimeout,
        AdoptDevicesFailed,

        //cloudKey setup command
        SetupTimeout,
        SetupFailed,

        //cloudKey login error
        LoginFailed,
    }

    void execute();
    String getBleCommandName();
    void timeout();
    void error();
}
