/*
 * Shows the app's dialogs from one DialogFragment: a caller passes a DialogParameter subclass and
 * a listener to newInstance, which stores the parameter in the fragment arguments and adds the
 * fragment under TAG. When the framework asks for the dialog, onCreateDialog reads the parameter
 * back, switches on its DialogType and calls the matching create method. Each create method builds
 * an AlertDialog, or for the devices filter a DevicesFilterDialog, from string and layout
 * resources. Button, key and checkbox handlers dismiss the fragment and report the choice through
 * the single static listener, either with the plain IDialogBuilderUser callbacks or, after an
 * instanceof check, with a typed sub-interface that carries a value. onCancel reports a cancel as
 * a negative choice for the login-failed dialog only.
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
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.utility.Utility;
import com.alvavia.unifi.view.impl.BaseActivity;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.io.Serializable;
import java.util.List;

/**
 * Each newInstance call creates a fresh fragment for one dialog. The fragment's arguments, not its
 * fields, carry the parameter, so the framework can recreate the fragment with the same dialog.
 */
public class DialogFragmentBuilder extends DialogFragment {

    /**
     * Tag under which newInstance adds the fragment, so a caller can look the shown dialog up with
     * FragmentManager.findFragmentByTag(TAG). Several dialogs shown at once all share this tag.
     */
    public static final String TAG = "DialogFragmentBuilder";
    /**
     * Bundle key of the single serialized DialogParameter. onCreateDialog reads it once to get the
     * type and again as the subclass that type calls for.
     */
    public static final String PARAMETER_TO_DIALOG_BUILDER = "parameter_to_dialog_builder";
    /**
     * Static, so every instance shares one listener. Each newInstance call replaces it, and the
     * handlers of every open dialog report to whichever listener was set last. It is not saved in
     * the arguments, and every use checks it for null first.
     */
    private static IDialogBuilderUser mIDialogBuilderUser;

    /**
     * Holds the dialog returned by the last onCreateDialog call, or null when no dialog was built.
     */
    private Dialog mDialog;
    /**
     * Type of the built dialog. onCancel switches on it, so it is set together with mDialog at the
     * end of onCreateDialog.
     */
    private DialogType mDialogType;

    /**
     * Returns the fragment right after scheduling it. The transaction commits asynchronously, so
     * onCreateDialog and the building of the dialog run later on the main thread, not inside this
     * call.
     */
    public static DialogFragmentBuilder newInstance(FragmentManager fragmentManager, DialogParameter dialogParameter, IDialogBuilderUser iDialogBuilderUser) {

        // The listener goes into the static field before the fragment exists, so the dialog built
        // later reports to it.
        DialogFragmentBuilder.mIDialogBuilderUser = iDialogBuilderUser;
        Bundle args = new Bundle();
        // The parameter must be the subclass that matches its DialogType, for example a
        // RebootParameter for Reboot, because onCreateDialog casts it to that subclass; a plain
        // DialogParameter of type Reboot would throw ClassCastException there. Progress,
        // LogInFailed and SSOTokenInput take no parameter, so a plain DialogParameter works for
        // them.
        args.putSerializable(PARAMETER_TO_DIALOG_BUILDER, dialogParameter);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DialogFragmentBuilder dialogFragmentBuilder = new DialogFragmentBuilder();
        dialogFragmentBuilder.setArguments(args);
        fragmentTransaction.add(dialogFragmentBuilder, TAG);
        // Unlike commit(), this does not throw when the activity has already saved its state. In
        // that case the add can be lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
        return dialogFragmentBuilder;
    }

    // Dialog parameter.
    public static class DialogParameter implements Serializable {
        /**
         * The only field of the base class, and the one onCreateDialog switches on. Subclasses add
         * their own fields, which must also be serializable to travel in the Bundle.
         */
        private DialogType mDialogType;
        public DialogParameter(DialogType dialogType) {
            mDialogType = dialogType;
        }
        public DialogType getDialogType() {
            return mDialogType;
        }
    }

    // Dialog type enumeration.
    public enum DialogType {
        /**
         * Each constant carries an int returned by value(). onCreateDialog selects by constant,
         * not by this number, and None has no case, so it yields no dialog.
         */
        None(0),
        FactoryReset(1),
        FirmwareUpgrade(2),
        Progress(3),
        Reboot(4),
        LogInFailed(5),
        LoginModification(6),
        FirmwareUpdateChannelChange(26),
        NameChange(27),
        NewVersionAvailable(28),
        SettingsSelectorSelection(29),
        QuickSetupExit(30),
        DevicesFilter(31),
        CloudKeySetupExit(32),
        UsernamePasswordInput(33),
        SSOTokenInput(34),
        FirmwareUpgradeAdoptedByController(35),
        ;
        private int value;
        DialogType(int value) {
            this.value = value;
        }
        public int value() {
            return value;
        }
    }

    // Dialog builder user interface.
    public interface IDialogBuilderUser {
        /**
         * Plain callbacks that any dialog can use. Dialogs that return a value test for a
         * sub-interface and call its overload instead, so a listener that implements only this
         * interface receives nothing from those buttons.
         */
        void onPositiveClicked();
        void onNegativeClicked();
    }

    /**
     * Called by the framework once the fragment is added. It reads the DialogType from the stored
     * parameter, reads the same object again cast to the subclass that type needs, and hands it to
     * the matching create method. For None, or any type without a case, dialog stays null; a
     * missing parameter returns null before any field is set.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DialogParameter dialogParameter = (DialogParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER);

        if (dialogParameter == null) {
            return null;
        }

        Dialog dialog = null;

        switch (dialogParameter.mDialogType) {
            case FactoryReset:
                dialog = createFactoryReset((FactoryResetParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case FirmwareUpgrade:
                dialog = createFirmwareUpgrade((FirmwareUpgradeParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case Progress:
                // Progress, LogInFailed and SSOTokenInput take no parameter, so their argument is
                // read only for its type.
                dialog = createProgress();
                break;
            case Reboot:
                dialog = createReboot((RebootParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case LogInFailed:
                dialog = createLogInFailed();
                break;
            case LoginModification:
                dialog = createLoginModification((LoginModificationParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case FirmwareUpdateChannelChange:
                dialog = createFirmwareUpdateChannelChange((FirmwareUpdateChannelChangeParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case NameChange:
                dialog = createNameChange((NameChangeParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case NewVersionAvailable:
                dialog = createNewVersionAvailable((NewVersionAvailableParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case SettingsSelectorSelection:
                dialog = createSettingsSelectorSelection((SettingsSelectorSelectionParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case QuickSetupExit:
                dialog = createQuickSetupExit((QuickSetupExitParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case DevicesFilter:
                dialog = createDevicesFilter((DevicesFilterParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case CloudKeySetupExit:
                dialog = createCloudKeySetupExit((CloudKeySetupExitParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case UsernamePasswordInput:
                dialog = createUsernamePasswordInput((UsernamePasswordInputParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            case SSOTokenInput:
                dialog = createSSOTokenInput();
                break;
            case FirmwareUpgradeAdoptedByController:
                dialog = createFirmwareUpgradeAdoptedByController((FirmwareUpgradeAdoptedByControllerParameter) getArguments().getSerializable(PARAMETER_TO_DIALOG_BUILDER));
                break;
            default:
                break;
        }

        // Stored after the switch so that onCancel can tell which type of dialog was actually
        // built.
        mDialog = dialog;
        mDialogType = dialogParameter.mDialogType;
        return dialog;
    }

    /**
     * Dismisses only when the fragment is attached to a BaseActivity whose getVisibility() returns
     * true. With no activity, a different activity class, or a false visibility, the call does
     * nothing and the dialog stays up.
     */
    public void dismissDialog() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity
                && ((BaseActivity) activity).getVisibility()) {
            dismiss();
        }
    }

    // Create dialogs.

    // - Factory reset confirmation.
    public static class FactoryResetParameter extends DialogParameter {
        public FactoryResetParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Two-button confirmation: cancel only dismisses, with no callback, and OK dismisses and then
     * calls onPositiveClicked. The parameter carries nothing beyond its type and is not read. Back
     * and outside touch cancel through the defaults, and onCancel ignores this type, so neither
     * reaches the listener.
     */
    private Dialog createFactoryReset(FactoryResetParameter factoryResetParameter) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.light_settings_dialog_factory_reset_title);
        builder.setMessage(R.string.light_settings_dialog_factory_reset_content);
        builder.setNegativeButton(R.string.light_settings_dialog_factory_reset_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.devices_dialog_wifi_connection_timeout_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissal is requested before the callback, so the callback runs with this
                // fragment already closing. dismiss() does not trigger onCancel, so the callback
                // is the only report of this choice.
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onPositiveClicked();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    // - Firmware upgrade confirmation.
    public static class FirmwareUpgradeParameter extends DialogParameter {
        public FirmwareUpgradeParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Same shape as createFactoryReset with the firmware upgrade title and message: only OK
     * reaches the listener.
     */
    private Dialog createFirmwareUpgrade(FirmwareUpgradeParameter firmwareUpgradeParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.light_settings_dialog_firmware_upgrade_title);
        builder.setMessage(R.string.light_settings_dialog_firmware_upgrade_content);
        builder.setNegativeButton(R.string.light_settings_dialog_factory_reset_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.devices_dialog_wifi_connection_timeout_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onPositiveClicked();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    // - Progress indicator.
    private Dialog createProgress() {
        // Has no buttons and cannot be closed by the user: back is swallowed and outside touches
        // are ignored. It stays until dismissDialog or another dismiss call removes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_progress);
        // Returning true consumes the back key before the dialog can treat it as a cancel. Every
        // other key returns false and keeps its default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable backKey-pressed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        // Disable anywhere-touched.
        alertDialog.setCanceledOnTouchOutside(false);
        // Transparent background for progress dialog.
        if (alertDialog.getWindow() != null) {
            // Replaces the window's default background with a transparent one, so only the
            // dialog_progress layout is drawn.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return alertDialog;
    }

    // - Reboot confirmation.
    public static class RebootParameter extends DialogParameter {
        public RebootParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Same confirmation shape as createFactoryReset with the reboot title and message.
     */
    private Dialog createReboot(RebootParameter rebootParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.light_settings_dialog_reboot_title);
        builder.setMessage(R.string.light_settings_dialog_reboot_content);
        builder.setNegativeButton(R.string.light_settings_dialog_factory_reset_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.devices_dialog_wifi_connection_timeout_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onPositiveClicked();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    // - Use when login failed.
    private Dialog createLogInFailed() {
        // Single-button notice. OK dismisses and calls onPositiveClicked, and back dismisses and
        // calls onNegativeClicked. An outside touch, which is left enabled here, cancels the
        // dialog, and onCancel reports that as onNegativeClicked, so every exit reaches the
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.log_in_dialog_log_in_failed_title);
        builder.setMessage(R.string.log_in_dialog_log_in_failed_content);
        builder.setPositiveButton(R.string.log_in_dialog_log_in_failed_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onPositiveClicked();
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Capture backKey-pressed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Dismissing here and consuming the key keeps the framework's own cancel from
                    // running, so onCancel does not report the same back press a second time.
                    dismiss();
                    if (mIDialogBuilderUser != null) {
                        mIDialogBuilderUser.onNegativeClicked();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    // - Login modification prompt.
    public static class LoginModificationParameter extends DialogParameter {
        public LoginModificationParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Reuses the login-failed title and message but offers modify and cancel. Modify calls
     * onPositiveClicked, while cancel and back call onNegativeClicked. onCancel does not handle
     * this type.
     */
    private Dialog createLoginModification(LoginModificationParameter loginModificationParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.log_in_dialog_log_in_failed_title);
        builder.setMessage(R.string.log_in_dialog_log_in_failed_content);
        builder.setNegativeButton(R.string.log_in_dialog_log_in_failed_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onNegativeClicked();
                }
            }
        });
        builder.setPositiveButton(R.string.log_in_dialog_log_in_failed_modify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onPositiveClicked();
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Capture backKey-pressed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    if (mIDialogBuilderUser != null) {
                        mIDialogBuilderUser.onNegativeClicked();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        // With back intercepted and outside touch disabled, the only ways out are a button press
        // or back, and each of them reports to the listener.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    // - Firmware update channel selection.
    public static class FirmwareUpdateChannelChangeParameter extends DialogParameter {
        public FirmwareUpdateChannelChangeParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Offers five channel buttons in a custom layout instead of the builder's buttons. Each button
     * dismisses and, only if the listener implements
     * IFirmwareUpdateChannelChangeDialogBuilderUser, passes its channel: internalButton gives
     * Internal, cleanButton gives Clean, and so on. Back and outside touch cancel with no
     * callback, since onCancel ignores this type.
     */
    private Dialog createFirmwareUpdateChannelChange(FirmwareUpdateChannelChangeParameter firmwareUpdateChannelChangeParameter) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_firmware_update_channel_change_title);

        // Build dialog view.
        View view = View.inflate(getActivity(), R.layout.dialog_firmware_update_channel_change, null);
        // The layout must contain all five button ids. findViewById returns null for a missing
        // one, and the setOnClickListener call then throws.
        Button internalButton = (Button) view.findViewById(R.id.internalButton);
        internalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    if (mIDialogBuilderUser instanceof IFirmwareUpdateChannelChangeDialogBuilderUser) {
                        ((IFirmwareUpdateChannelChangeDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(Utility.FirmwareUpdateChannel.Internal);
                    }
                }
            }
        });
        Button internalBetaButton = (Button) view.findViewById(R.id.internalBetaButton);
        internalBetaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    if (mIDialogBuilderUser instanceof IFirmwareUpdateChannelChangeDialogBuilderUser) {
                        ((IFirmwareUpdateChannelChangeDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(Utility.FirmwareUpdateChannel.InternalBeta);
                    }
                }
            }
        });
        Button externalButton = (Button) view.findViewById(R.id.externalButton);
        externalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    if (mIDialogBuilderUser instanceof IFirmwareUpdateChannelChangeDialogBuilderUser) {
                        ((IFirmwareUpdateChannelChangeDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(Utility.FirmwareUpdateChannel.External);
                    }
                }
            }
        });
        Button externalBetaButton = (Button) view.findViewById(R.id.externalBetaButton);
        externalBetaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    if (mIDialogBuilderUser instanceof IFirmwareUpdateChannelChangeDialogBuilderUser) {
                        ((IFirmwareUpdateChannelChangeDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(Utility.FirmwareUpdateChannel.ExternalBeta);
                    }
                }
            }
        });
        Button cleanButton = (Button) view.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    if (mIDialogBuilderUser instanceof IFirmwareUpdateChannelChangeDialogBuilderUser) {
                        ((IFirmwareUpdateChannelChangeDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(Utility.FirmwareUpdateChannel.Clean);
                    }
                }
            }
        });

        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    /**
     * Listener variant for the channel dialog. Its overload receives the chosen
     * Utility.FirmwareUpdateChannel; that dialog never calls the inherited plain callbacks.
     */
    public interface IFirmwareUpdateChannelChangeDialogBuilderUser extends IDialogBuilderUser {
        void onPositiveClicked(Utility.FirmwareUpdateChannel firmwareUpdateChannel);
    }

    // - Name input.
    public static class NameChangeParameter extends DialogParameter {
        /**
         * Carries the text that is prefilled into the name field.
         */
        public NameChangeParameter(DialogType dialogType, String name) {
            super(dialogType);
            mName = name;
        }
        private String mName;
    }

    /**
     * Listener variant for the name dialog. Its overload receives the edited text.
     */
    public interface INameChangeDialogBuilderUser extends IDialogBuilderUser {
        void onPositiveClicked(String name);
    }

    /**
     * Single-field editor prefilled from the parameter, with only an OK button. OK dismisses and
     * passes the field's current text, which may be empty, to an INameChangeDialogBuilderUser.
     * Back and outside touch cancel with no callback.
     */
    private Dialog createNameChange(NameChangeParameter nameChangeParameter) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.groups_quick_setup_dialog_title);

        // Build dialog view.
        View view = View.inflate(getActivity(), R.layout.dialog_name_change, null);
        final EditText name = (EditText) view.findViewById(R.id.name);
        // TextView treats a null text as empty, so a null mName leaves the field blank.
        name.setText(nameChangeParameter.mName);
        // Show keyboard.
        name.requestFocus();
        // Puts the cursor after the last character. For a prefilled "Kitchen" the caret sits at
        // position 7, so typing appends.
        name.setSelection(name.getText().length());

        builder.setView(view);

        builder.setPositiveButton(R.string.log_in_dialog_log_in_failed_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    if (mIDialogBuilderUser instanceof INameChangeDialogBuilderUser) {
                        ((INameChangeDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(name.getText().toString());
                    }
                }
            }
        });

        AlertDialog alertDialog = builder.create();

        // Ensure that keyboard is shown when the dialog appears.
        if (alertDialog.getWindow() != null) {
            // An AlertDialog window can carry these flags, which keep the input method from
            // attaching. Clearing them and requesting SOFT_INPUT_STATE_VISIBLE lets the keyboard
            // open as soon as the dialog shows, without a tap on the field.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return alertDialog;
    }

    // - New version notice.
    public static class NewVersionAvailableParameter extends DialogParameter {
        public NewVersionAvailableParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Single-button notice: OK calls onPositiveClicked and back calls onNegativeClicked. Outside
     * touch is disabled, so the user has to pick one of those two.
     */
    private Dialog createNewVersionAvailable(NewVersionAvailableParameter newVersionAvailableParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.devices_dialog_new_version_available);
        builder.setMessage(R.string.devices_dialog_new_version_available_message);
        builder.setPositiveButton(R.string.log_in_dialog_log_in_failed_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onPositiveClicked();
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Capture backKey-pressed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    if (mIDialogBuilderUser != null) {
                        mIDialogBuilderUser.onNegativeClicked();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        // Disable anywhere-touched.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    // - Settings selector selection list.
    public static class SettingsSelectorSelectionParameter extends DialogParameter {
        /**
         * Holds the title shown on the dialog and the rows of the list, in display order.
         */
        public SettingsSelectorSelectionParameter(DialogType dialogType, String title, List<SettingsSelectorSelectionItem> settingsSelectorSelectionItems) {
            super(dialogType);
            mTitle = title;
            mSettingsSelectorSelectionItems = settingsSelectorSelectionItems;
        }
        /**
         * One row: mName is the label and mSelected the initial checkbox state. The whole item is
         * handed back to the listener when its box changes. It is Serializable so the list can
         * travel inside the Bundle.
         */
        public static class SettingsSelectorSelectionItem implements Serializable {
            public int mIndex;
            public String mName;
            public boolean mSelected;
        }
        private String mTitle;
        private List<SettingsSelectorSelectionItem> mSettingsSelectorSelectionItems;
    }

    /**
     * Listener variant for the selection list. Its overload receives the item whose box was
     * changed.
     */
    public interface ISettingsSelectorSelectionDialogBuilderUser extends IDialogBuilderUser {
        void onPositiveClicked(SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem settingsSelectorSelectionItem);
    }

    /**
     * Shows the items as a list with one checkbox each and no dialog buttons. A change to any box
     * reports that item and closes the dialog. Back and outside touch cancel with no callback.
     */
    private Dialog createSettingsSelectorSelection(final SettingsSelectorSelectionParameter settingsSelectorSelectionParameter) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(settingsSelectorSelectionParameter.mTitle);

        // Build dialog view.
        View view = View.inflate(getActivity(), R.layout.dialog_settings_selector_selection, null);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        GenericAdapter genericAdapter = new GenericAdapter(new IGenericAdapterView() {
            @Override
            public View getView(ViewGroup parent, View convertView, Object data) {
                // data is cast to the item type, matching the list that is handed to the adapter
                // below.
                final SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem settingsSelectorSelectionItem = (SettingsSelectorSelectionParameter.SettingsSelectorSelectionItem) data;
                // A new row view is inflated on every call; convertView is not reused.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_country_selector, parent, false);
                TextView countryTextView = (TextView) view.findViewById(R.id.countryTextView);
                countryTextView.setText(settingsSelectorSelectionItem.mName);
                final CheckBox checkBox = ((CheckBox) view.findViewById(R.id.checkBox));
                // The initial state is set before the listener is attached, so setting it does not
                // fire onCheckedChanged.
                checkBox.setChecked(settingsSelectorSelectionItem.mSelected);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Runs for checking and unchecking alike. The item is reported, the box is
                        // set back to checked, and the dialog closes even when no matching
                        // listener is set.
                        if (mIDialogBuilderUser != null) {
                            if (mIDialogBuilderUser instanceof ISettingsSelectorSelectionDialogBuilderUser) {
                                ((ISettingsSelectorSelectionDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(settingsSelectorSelectionItem);
                                // Keep the item checked.
                                checkBox.setChecked(true);
                            }
                        }
                        dismiss();
                    }
                });

                return view;
            }
        });
        listView.setAdapter(genericAdapter);
        // The item list reaches the adapter after setAdapter. It is the parameter's own list
        // object; no copy is made here.
        genericAdapter.notifyDataSetChanged(settingsSelectorSelectionParameter.mSettingsSelectorSelectionItems);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    // - Quick setup exit confirmation.
    public static class QuickSetupExitParameter extends DialogParameter {
        public QuickSetupExitParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Same confirmation shape as createFactoryReset with the quick setup exit title and message.
     */
    private Dialog createQuickSetupExit(QuickSetupExitParameter quickSetupExitParameter) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_quick_setup_exit_title);
        builder.setMessage(R.string.dialog_quick_setup_exit_content);
        builder.setNegativeButton(R.string.light_settings_dialog_factory_reset_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.devices_dialog_wifi_connection_timeout_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onPositiveClicked();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    // - Devices filter.
    public static class DevicesFilterParameter extends DialogParameter {

        /**
         * The filter rows and the highlight index, both handed unchanged to DevicesFilterDialog
         * inside this parameter object.
         */
        public List<DevicesFilterItem> mDevicesFilterItems;
        public int mHighlightIndex;

        public DevicesFilterParameter(DialogType dialogType, List<DevicesFilterItem> devicesFilterItems, int highlightIndex) {
            super(dialogType);

            mDevicesFilterItems = devicesFilterItems;
            mHighlightIndex = highlightIndex;
        }

        /**
         * One filter row. It is Serializable so the list can be stored in the Bundle, and the
         * listener method onDevicesFiltered below takes one as its argument.
         */
        public static class DevicesFilterItem implements Serializable {
            public String mName;
            public int mIndex;
        }
    }

    public static class FirmwareUpgradeAdoptedByControllerParameter extends DialogParameter {
        public FirmwareUpgradeAdoptedByControllerParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Single-button notice that only dismisses and makes no listener callback. Back and outside
     * touch cancel it without one as well.
     */
    private Dialog createFirmwareUpgradeAdoptedByController(FirmwareUpgradeAdoptedByControllerParameter firmwareUpgradeAdoptedByControllerParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.light_settings_dialog_firmware_upgrade_title);
        builder.setMessage(R.string.light_settings_dialog_firmware_upgrade_adopted_by_controller_content);
        builder.setPositiveButton(R.string.devices_dialog_wifi_connection_timeout_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    /**
     * Listener variant whose methods take a chosen filter row or report an outside click.
     * createDevicesFilter passes the listener on to DevicesFilterDialog and does not call these
     * methods itself.
     */
    public interface IDevicesFilterDialogBuilderUser extends IDialogBuilderUser {
        void onDevicesFiltered(DevicesFilterParameter.DevicesFilterItem devicesFilterItem);
        void onOutsideClicked();
    }

    /**
     * Builds the dialog from the parameter and the static listener, calls show() on it here, and
     * returns it to the framework as this fragment's dialog. No callback is wired up in this
     * class.
     */
    private Dialog createDevicesFilter(DevicesFilterParameter devicesFilterParameter) {

        DevicesFilterDialog devicesFilterDialog = new DevicesFilterDialog(getActivity(), devicesFilterParameter, mIDialogBuilderUser);
        devicesFilterDialog.show();
        return devicesFilterDialog;
    }

    // - CloudKey setup exit confirmation.
    public static class CloudKeySetupExitParameter extends DialogParameter {
        public CloudKeySetupExitParameter(DialogType dialogType) {
            super(dialogType);
        }
    }

    /**
     * Confirmation where both buttons report: cancel calls onNegativeClicked and OK calls
     * onPositiveClicked. Back and outside touch cancel with no callback, since onCancel ignores
     * this type.
     */
    private Dialog createCloudKeySetupExit(CloudKeySetupExitParameter cloudKeySetupExitParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_cloud_key_setup_exit_title);
        builder.setMessage(R.string.dialog_cloud_key_setup_exit_content);
        builder.setNegativeButton(R.string.light_settings_dialog_factory_reset_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onNegativeClicked();
                }
            }
        });
        builder.setPositiveButton(R.string.devices_dialog_wifi_connection_timeout_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onPositiveClicked();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    // - Username and password input.
    public static class UsernamePasswordInputParameter extends DialogParameter {
        /**
         * The title and the positive button label are passed as strings rather than as resource
         * ids.
         */
        public UsernamePasswordInputParameter(DialogType dialogType, String title, String positiveText) {
            super(dialogType);
            mTitle = title;
            mPositiveText = positiveText;
        }
        public String mTitle;
        public String mPositiveText;
        // Whether show the typing password.
        private boolean mShowPassword;
    }

    /**
     * Listener variant for the credentials dialog. Its overload receives the username and password
     * as typed, and either may be empty.
     */
    public interface IUsernamePasswordInputDialogBuilderUser extends IDialogBuilderUser {
        void onPositiveClicked(String username, String password);
    }

    /**
     * Username and password fields, plus a lock button that toggles password visibility. Cancel
     * dismisses and calls onNegativeClicked; the positive button dismisses and passes both texts
     * to an IUsernamePasswordInputDialogBuilderUser. Back is swallowed and outside touch is
     * disabled, so one of the two buttons must be used.
     */
    private Dialog createUsernamePasswordInput(final UsernamePasswordInputParameter usernamePasswordInputParameter) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(usernamePasswordInputParameter.mTitle);

        // Build dialog view.
        View view = View.inflate(getActivity(), R.layout.dialog_username_password_input, null);
        final EditText username = (EditText) view.findViewById(R.id.usernameTextView);
        final EditText password = (EditText) view.findViewById(R.id.passwordTextView);
        ImageButton lockImageButton = (ImageButton) view.findViewById(R.id.lockImageButton);
        lockImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save current cursor location.
                int cursorLocation = password.getSelectionEnd();

                // Toggle password visibility.
                usernamePasswordInputParameter.mShowPassword = !usernamePasswordInputParameter.mShowPassword;
                // The visibility state lives in the parameter object and starts false, so the
                // first tap switches to TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and the second back
                // to TYPE_TEXT_VARIATION_PASSWORD. TYPE_CLASS_TEXT is combined in both cases
                // because a variation alone is not a complete input type.
                password.setInputType(InputType.TYPE_CLASS_TEXT |
                        (usernamePasswordInputParameter.mShowPassword ?
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                                InputType.TYPE_TEXT_VARIATION_PASSWORD));

                // setInputType resets the cursor, so the position read before the toggle is put
                // back; with the caret after the 5th character, it is 5 both before and after.
                // getSelectionEnd returns -1 when the field has no selection, and that value is
                // skipped.
                if (cursorLocation >= 0) {
                    password.setSelection(cursorLocation);
                }
            }
        });
        builder.setView(view);
        builder.setNegativeButton(R.string.log_in_dialog_log_in_failed_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onNegativeClicked();
                }
            }
        });
        builder.setPositiveButton(usernamePasswordInputParameter.mPositiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();

                if (mIDialogBuilderUser != null) {
                    if (mIDialogBuilderUser instanceof IUsernamePasswordInputDialogBuilderUser) {
                        ((IUsernamePasswordInputDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(
                                username.getText().toString(),
                                password.getText().toString());
                    }
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable backKey-pressed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        // Disable anywhere-touched.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Listener variant for the token dialog. Its overload receives the entered text.
     */
    public interface ISSOTokenInputDialogBuilderUser extends IDialogBuilderUser {
        void onPositiveClicked(String token);
    }

    /**
     * Reuses the name-change layout with no prefilled text and only an OK button, which passes the
     * text to an ISSOTokenInputDialogBuilderUser. Back is swallowed and outside touch is disabled,
     * so only OK or dismissDialog closes it.
     */
    private Dialog createSSOTokenInput() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_sso_token_input_title);

        // Build dialog view.
        View view = View.inflate(getActivity(), R.layout.dialog_name_change, null);
        final EditText name = (EditText) view.findViewById(R.id.name);
        // Show keyboard.
        name.requestFocus();
        name.setSelection(name.getText().length());
        builder.setView(view);
        builder.setPositiveButton(R.string.log_in_dialog_log_in_failed_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mIDialogBuilderUser != null) {
                    if (mIDialogBuilderUser instanceof ISSOTokenInputDialogBuilderUser) {
                        ((ISSOTokenInputDialogBuilderUser) mIDialogBuilderUser).onPositiveClicked(name.getText().toString());
                    }
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable backKey-pressed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        // Disable anywhere-touched.
        alertDialog.setCanceledOnTouchOutside(false);
        // Ensure that keyboard is shown when the dialog appears.
        if (alertDialog.getWindow() != null) {
            // Same focus and keyboard setup as in createNameChange, so the keyboard opens with the
            // dialog.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return alertDialog;
    }

    /**
     * Called when the dialog is cancelled by back or an outside touch, not by dismiss(). Only
     * LogInFailed turns a cancel into onNegativeClicked; every other type ignores it. Dialogs that
     * consume the back key or block outside touches never reach here by those routes.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {

        switch (mDialogType) {
            case LogInFailed: {
                if (mIDialogBuilderUser != null) {
                    mIDialogBuilderUser.onNegativeClicked();
                }
            }
            break;
            default:
                break;
        }
    }
}
