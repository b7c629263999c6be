/*
 * Shows an alert for one of six numbered situations around true and fake passwords, fingerprints
 * and unlock-type changes, and turns the user's button choice into a call on the hosting activity.
 * Callers use showDialog or newInstance, which store the type in the fragment arguments.
 * onCreateDialog reads the type back to choose the title, message and buttons, and each button
 * passes that same type to doPositiveClick or doNegativeClick. The host activity must implement
 * FlowControl, because onAttach casts it and both click handlers call it. onResume may close the
 * dialog early when a LockBaseActivity host reports that the lock screen is showing.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melrolia.safebox.R;

/**
 * This class is a DialogFragment to show messages informing the user about
 * unlock type changes and conflicts between the true and fake passwords or
 * fingerprints.
 */
public class PwdCheckerDialog extends DialogFragment {
    /**
     * Argument key under which newInstance stores the dialog type; onCreateDialog and onResume
     * read it back.
     */
    public static final String ARG_TYPE = "type";
    public static final String ARG_TITLE = "title";
    public static final String ARG_MSG = "msg";
    /**
     * Dialog type codes 1 to 6. Each selects a title, message and buttons in onCreateDialog, and
     * types 1, 2 and 3 also select a host action in doPositiveClick.
     */
    public static final int TYPE_DIALOG_UNLOCK_TYPE_CHANGED = 1;
    public static final int TYPE_DIALOG_PWD_SAME_AS_FAKE = 2;
    public static final int TYPE_DIALOG_FAKE_PWD_SAME_AS_TRUE = 3;
    public static final int TYPE_DIALOG_FINGERPRINT_SAME_AS_FAKE = 4;
    public static final int TYPE_DIALOG_FAKE_FINGERPRINT_SAME_AS_TRUE = 5;
    public static final int TYPE_DIALOG_NOT_SET_PROTECTION = 6;

    /**
     * Host activity captured in onAttach; the button handlers report results and navigation
     * through it.
     */
    private FlowControl mFlowControl;

    public static void showDialog(FragmentManager fm, int type) {
        PwdCheckerDialog pcd = PwdCheckerDialog.newInstance(type);
        pcd.show(fm, "dialog");
    }

    /**
     * Create a new instance of PwdCheckerDialog, providing "type"
     * as an argument.
     */
    public static PwdCheckerDialog newInstance(int type) {
        PwdCheckerDialog df = new PwdCheckerDialog();

        // Keeping the type in the arguments bundle rather than a field lets the platform restore
        // it when the fragment is recreated.
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        df.setArguments(args);

        return df;
    }

    /** {@inheritDoc} */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement FlowControl, so a
        // wrong host fails at attach time rather than on a later button press.
        mFlowControl = (FlowControl) activity;
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        // Stays -1 only when there are no arguments; with arguments but no type key, getInt
        // returns 0. Neither value equals type 6, so such a dialog is dismissed whenever the lock
        // check below is true.
        int type = -1;
        Bundle args = this.getArguments();
        if (args != null) {
            type = args.getInt(ARG_TYPE);
        }
        if (getActivity() instanceof LockBaseActivity) {
            LockBaseActivity base = (LockBaseActivity) getActivity();
            // While the host's checkShowLock returns true, every type except 6 is closed. For
            // example, a type 2 conflict message is dismissed, while a type 6 dialog stays open.
            if (base.checkShowLock()) {
                if (type != TYPE_DIALOG_NOT_SET_PROTECTION) {
                    dismiss();
                }
            }
        }
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // A value outside 1 to 6 matches no case and yields an alert with no title, message or
        // buttons.
        final int type = args.getInt(ARG_TYPE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (type) {
            case TYPE_DIALOG_UNLOCK_TYPE_CHANGED:
                builder.setTitle(R.string.fake_pwd_modify_password)
                        .setMessage(R.string.fake_pwd_unlock_type_changed)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doPositiveClick(type);
                            }
                        });
                break;

            // The only button is labelled cancel but goes through doPositiveClick, which has no
            // case for type 6, so pressing it simply closes the dialog.
            case TYPE_DIALOG_NOT_SET_PROTECTION:
                builder.setTitle(R.string.reset_password)
                        .setMessage(R.string.reset_password_mssage)
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doPositiveClick(type);
                            }
                        });
                break;

            case TYPE_DIALOG_PWD_SAME_AS_FAKE:
                builder.setTitle(R.string.fake_pwd_modify_password)
                        .setMessage(R.string.fake_pwd_same_password_as_fake)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doPositiveClick(type);
                            }
                        });

                break;

            // Only the two fake-same-as-true types offer a negative button, and it cancels the
            // whole flow through doNegativeClick.
            case TYPE_DIALOG_FAKE_PWD_SAME_AS_TRUE:
                builder.setTitle(R.string.fake_pwd_modify_fake_password)
                        .setMessage(R.string.fake_pwd_same_password_as_true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doPositiveClick(type);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doNegativeClick(type);
                            }
                        });

                break;

            // doPositiveClick has no case for types 4 and 5, so OK here closes the dialog without
            // calling the host.
            case TYPE_DIALOG_FINGERPRINT_SAME_AS_FAKE:
                builder.setTitle(R.string.fake_pwd_modify_password)
                        .setMessage(R.string.fake_pwd_same_fingerprint_as_fake)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doPositiveClick(type);
                            }
                        });
                break;

            case TYPE_DIALOG_FAKE_FINGERPRINT_SAME_AS_TRUE:
                builder.setTitle(R.string.fake_pwd_modify_fake_password)
                        .setMessage(R.string.fake_pwd_same_fingerprint_as_true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doPositiveClick(type);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doNegativeClick(type);
                            }
                        });
                break;
        }

        return builder.create();
    }

    /**
     * Types 1 and 2 end the flow with RESULT_OK. Type 3 sends the host to its instruction step
     * with a bundle whose fake_pwd flag is true.
     */
    private void doPositiveClick(int type) {
        switch (type) {
            case TYPE_DIALOG_UNLOCK_TYPE_CHANGED:
            case TYPE_DIALOG_PWD_SAME_AS_FAKE:
                mFlowControl.finish(Activity.RESULT_OK);
                break;
            case TYPE_DIALOG_FAKE_PWD_SAME_AS_TRUE:
                Bundle oBundle = new Bundle();
                oBundle.putBoolean("fake_pwd", true);
                mFlowControl.gotoInstruction(oBundle);
                break;
        }
    }

    /**
     * The type is not consulted: any negative press ends the flow with RESULT_CANCELED.
     */
    private void doNegativeClick(int type) {
        mFlowControl.finish(Activity.RESULT_CANCELED);
    }
}
