/*
 * One class serves both passcode steps, chosen by the Command value given at construction.
 * execute, timeout and error each switch on that value, so a check calls passCodeCheck and reports
 * PassCodeCheck errors, while a verification sends the passcode and reports PassCodeVerification
 * errors.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;

/**
 * @description class to manage ble passcode commands
 */

public class PassCodeCommand implements IBleCommand {
    public static final String TAG = "PassCodeCommand";

    private BleUtility mBleUtility = null;
    private Command mCommand = null;
    private String mPassCode;

    public PassCodeCommand(BleUtility bleUtility, Command command, String passCode) {
        mBleUtility = bleUtility;
        mCommand = command;
        mPassCode = passCode;
    }

    @Override
    public void execute() {
        // A Command other than the two passcode kinds matches no case, so nothing is sent; a null
        // Command throws NullPointerException at the switch.
        switch (mCommand) {
            case PassCodeCheck:
                mBleUtility.passCodeCheck();
                break;
            case PassCodeVerification:
                // The flag is true only when a passcode was supplied: null gives false, while any
                // string, even an empty one, gives true.
                mBleUtility.passCodeVerification(mPassCode, mPassCode != null);
                break;
        }
    }

    @Override
    public void timeout() {
        switch (mCommand) {
            case PassCodeCheck:
                mBleUtility.onCommandError(CommandError.PassCodeCheckTimeout);
                break;
            case PassCodeVerification:
                mBleUtility.onCommandError(CommandError.PassCodeVerificationTimeout);
                break;
        }
    }

    @Override
    public void error() {
        switch (mCommand) {
            case PassCodeCheck:
                mBleUtility.onCommandError(CommandError.PassCodeCheckFailed);
                break;
            case PassCodeVerification:
                mBleUtility.onCommandError(CommandError.PassCodeVerificationFailed);
                break;
        }
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
