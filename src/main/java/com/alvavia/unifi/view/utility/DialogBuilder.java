/*
 * Shows one modal dialog per fragment, picked by a DialogType carried in the fragment's arguments.
 * A caller passes a DialogParameter, or a BleParameter when an SSID is needed, to newInstance,
 * which stores it in a Bundle and adds the fragment to the FragmentManager. The framework later
 * calls onCreateDialog, which reads the parameter back and sends it to one of three builders: a
 * progress spinner, a login failure alert, or a device alert with per-type title and message. The
 * alerts' OK buttons and dismissDialog remove the whole fragment.
 */
package com.alvavia.unifi.view.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alvavia.unifi.R;
import com.alvavia.unifi.view.impl.BaseActivity;

import java.io.Serializable;

/**
 * Each instance shows a single dialog, and its kind is fixed by the arguments set in newInstance
 * before the fragment is attached.
 */
public class DialogBuilder extends DialogFragment
{
    public static final String TAG = "DialogBuilder";

    /**
     * Bundle key shared by newInstance, which writes the parameter, and onCreateDialog, which
     * reads it back.
     */
    public static final String PARAMETER_TO_DIALOG_BUILDER = "parameter_to_dialog_builder";

    /**
     * Must be Serializable because it travels inside the fragment's argument Bundle, so every
     * field added here or in subclasses must be serializable too.
     */
    public static class DialogParameter implements Serializable
    {
        private DialogType mDialogType;

        public DialogParameter(DialogType dialogType)
        {
            mDialogType = dialogType;
        }

        public DialogType getDialogType()
        {
            return mDialogType;
        }
    }

    /**
     * Required for every type handled by createBleError; onCreateDialog casts to this class for
     * those types, so passing a plain DialogParameter with one of them throws ClassCastException.
     */
    public static class BleParameter extends DialogParameter
    {
        /**
         * Only read for WifiConnectionDifferentWifi and WifiConnectionSuccess, where it is
         * substituted into the title format string.
         */
        private String mConnectedSsid = null;

        public BleParameter(DialogType type, String connectedSsid)
        {
            super(type);
            mConnectedSsid = connectedSsid;
        }
    }

    /**
     * Chooses which dialog onCreateDialog builds; the switch there routes on the constant itself,
     * not on the number.
     */
    public enum DialogType
    {
        None(0),

        Progress(3),

        LogInFailed(5),

        ConnectionTimeout(7),
        ConnectionFailed(8),
        ScanTimeout(9),
        ScanFailed(10),
        WifiConnectionTimeout(11),
        WifiConnectionDeviceReturnError(12),
        WifiConnectionNotConnectToWifi(13),
        WifiConnectionDifferentWifi(14),
        WifiConnectionSuccess(15),
        DisconnectionTimeout(16),
        DisconnectionFailed(17),
        LocateTimeout(18),
        LocateFailed(19),
        EnterPassCode(20),

        WifiConnectionAuthenticationFailed(21),
        PassCodeCheckTimeout(22),
        PassCodeCheckFailed(23),
        PassCodeVerificationTimeout(24),
        PassCodeVerificationFailed(25),
        ;

        /**
         * Numeric code per constant; the numbers have gaps and nothing in this class reads them.
         */
        private int value;

        DialogType(int v)
        {
            value = v;
        }

        public int value()
        {
            return value;
        }
    }

    /**
     * The private field is never assigned here; onCreateDialog reads the parameter straight from
     * the arguments instead.
     */
    private DialogParameter mDialogParameter;

    /**
     * Holds the dialog most recently returned by onCreateDialog, or null for None or missing
     * arguments.
     */
    private Dialog mDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments must have been set, as newInstance does; a fragment created any other way has
        // null arguments and this line throws.
        DialogParameter dialogParameter = (DialogParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER);
        // Without a parameter no dialog is built; returning null leaves the fragment without a
        // dialog of its own.
        if (dialogParameter == null)
            return null;

        Dialog dialog = null;
        // None falls through with dialog still null, so the fragment shows nothing.
        switch (dialogParameter.mDialogType)
        {
            case None:
                break;
            case Progress:
                dialog = createProgress();
                break;
            case LogInFailed:
                dialog = createLogInFailed();
                break;
            case ConnectionTimeout:
            case ConnectionFailed:
            case ScanTimeout:
            case ScanFailed:
            case WifiConnectionTimeout:
            case WifiConnectionDeviceReturnError:
            case WifiConnectionAuthenticationFailed:
            case WifiConnectionDifferentWifi:
            case WifiConnectionNotConnectToWifi:
            case WifiConnectionSuccess:
            case DisconnectionTimeout:
            case DisconnectionFailed:
            case LocateTimeout:
            case LocateFailed:
            case EnterPassCode:
            case PassCodeCheckTimeout:
            case PassCodeCheckFailed:
            case PassCodeVerificationTimeout:
            case PassCodeVerificationFailed:
                // Re-reads the same argument rather than casting dialogParameter, so the result is
                // the same object.
                dialog = createBleError((BleParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
        }

        mDialog = dialog;
        return dialog;
    }

    /**
     * Dismisses only when the hosting activity is a BaseActivity whose getVisibility() is true; in
     * every other case, including a detached fragment with no activity, the call does nothing.
     */
    public void dismissDialog()
    {
        Activity activity = getActivity();
        if (activity != null
                && activity instanceof BaseActivity)
        {
            if (((BaseActivity) activity).getVisibility())
            {
                dismiss();
            }
        }
    }

    /**
     * Returns the instance right away; the dialog is built later, when the transaction runs and
     * the framework calls onCreateDialog.
     */
    public static DialogBuilder newInstance(FragmentManager fragmentManager, DialogParameter parameter)
    {
        Bundle args = new Bundle();
        args.putSerializable(DialogBuilder.PARAMETER_TO_DIALOG_BUILDER, parameter);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.setArguments(args);
        // Added without a container under the shared TAG, so several instances can carry the same
        // tag at once.
        fragmentTransaction.add(dialogBuilder, DialogBuilder.TAG);
        // Unlike commit(), this does not throw when the activity's state is already saved, but the
        // dialog may then be lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
        return dialogBuilder;
    }

    /**
     * Sets a title for each BLE-related type and, for most of them, a message. EnterPassCode and
     * WifiConnectionSuccess get a title only. Every type shares the same OK button.
     */
    private Dialog createBleError(BleParameter bleParameter)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (bleParameter.getDialogType())
        {
            case ConnectionTimeout:
                builder.setTitle(R.string.devices_dialog_connection_timeout_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case ConnectionFailed:
                builder.setTitle(R.string.devices_dialog_connection_failed_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case ScanTimeout:
                builder.setTitle(R.string.devices_dialog_scan_timeout_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case ScanFailed:
                builder.setTitle(R.string.devices_dialog_scan_failed_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case WifiConnectionTimeout:
                builder.setTitle(R.string.devices_dialog_wifi_connection_timeout_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case WifiConnectionAuthenticationFailed:
                builder.setTitle(R.string.devices_dialog_wifi_connection_authentication_failed_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case WifiConnectionDeviceReturnError:
                builder.setTitle(R.string.devices_dialog_wifi_connection_failed_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case WifiConnectionDifferentWifi:
                // getString returns the format text, and the connected SSID fills its placeholder;
                // for example an SSID of "Home" appears in the title.
                builder.setTitle(String.format(getString(R.string.devices_dialog_wifi_connection_connect_to_different_wifi_title), bleParameter.mConnectedSsid));
                builder.setMessage(R.string.devices_dialog_ble_reconnect_content);
                break;

            case WifiConnectionNotConnectToWifi:
                builder.setTitle(R.string.devices_dialog_wifi_connection_not_connected_title);
                builder.setMessage(R.string.devices_dialog_ble_reconnect_content);
                break;

            case WifiConnectionSuccess:
                builder.setTitle(String.format(getString(R.string.devices_dialog_wifi_connection_connect_success_title), bleParameter.mConnectedSsid));
                break;

            case DisconnectionTimeout:
                builder.setTitle(R.string.devices_dialog_disconnection_timeout_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case DisconnectionFailed:
                builder.setTitle(R.string.devices_dialog_disconnection_failed_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case LocateTimeout:
                builder.setTitle(R.string.devices_dialog_locate_timeout_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            case LocateFailed:
                builder.setTitle(R.string.devices_dialog_locate_failed_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

            // Shows only a title and the OK button; no input field is added here.
            case EnterPassCode:
                builder.setTitle(R.string.devices_dialog_enter_pass_code_title);
                break;

            // All four pass code failure types share one title and message, so the user cannot
            // tell a timeout from a failure.
            case PassCodeCheckTimeout:
            case PassCodeCheckFailed:
            case PassCodeVerificationTimeout:
            case PassCodeVerificationFailed:
                builder.setTitle(R.string.devices_dialog_pass_code_failed_title);
                builder.setMessage(R.string.devices_dialog_ble_error_content);
                break;

        }
        // The button label comes from a Wi-Fi timeout resource but is used for every type handled
        // here.
        builder.setPositiveButton(R.string.devices_dialog_wifi_connection_timeout_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Dismisses the fragment rather than just the dialog, so the fragment is removed
                // from the FragmentManager as well.
                DialogBuilder.this.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Builds a spinner-style dialog from a layout with no buttons, so it stays up until code calls
     * dismissDialog or dismiss.
     */
    private Dialog createProgress()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_progress);

        // Swallow the back key so the progress dialog cannot be dismissed by the user
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }

                return false;
            }
        });

        AlertDialog dialog = builder.create();
        // Together with the back-key listener, this leaves no user gesture that closes the
        // progress dialog.
        dialog.setCanceledOnTouchOutside(false);

        // The window can be null, so the check avoids a NullPointerException; the transparent
        // background leaves only the inflated layout visible.
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    /**
     * Fixed title, message and OK button; the button dismisses the fragment in the same way as in
     * createBleError.
     */
    private Dialog createLogInFailed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.log_in_dialog_log_in_failed_title);
        builder.setMessage(R.string.log_in_dialog_log_in_failed_content);
        builder.setPositiveButton(R.string.log_in_dialog_log_in_failed_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                DialogBuilder.this.dismiss();
            }
        });
        return builder.create();
    }
}
