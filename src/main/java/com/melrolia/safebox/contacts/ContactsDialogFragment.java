/*
 * Shows a confirmation dialog for deleting one contact or several. The two static show overloads
 * put a dialog kind code and either one contact id or an id array into the fragment's argument
 * Bundle, then show it under TAG. onCreateDialog reads the kind back and builds the matching
 * AlertDialog. Because the values live in the arguments, they are still there when the platform
 * recreates the fragment.
 */
package com.melrolia.safebox.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.ContactsUtil;

public class ContactsDialogFragment extends DialogFragment {
    public static final String TAG = "ContactsDialogFragment";

    /**
     * Dialog kind codes stored under KEY_ID. onCreateDialog falls back to the plain DialogFragment
     * dialog for any other value.
     */
    public static final int DIALOG_DELETE_CONTACT = 100;
    public static final int DIALOG_DELETE_CONTACTS = 101;

    public static final String KEY_ID = "key_id";
    public static final String KEY_CONTACT_ID = "key_contact_id";
    public static final String KEY_CONTACT_IDS = "key_contact_ids";

    /**
     * Pair this with DIALOG_DELETE_CONTACT. Only that case reads KEY_CONTACT_ID, so passing
     * DIALOG_DELETE_CONTACTS here yields a dialog that looks for an id array which was never
     * stored.
     */
    public static void show(FragmentManager fm, long contactId, int id) {
        ContactsDialogFragment contactsDialogFragment = new ContactsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putLong(KEY_CONTACT_ID, contactId);
        contactsDialogFragment.setArguments(args);
        contactsDialogFragment.show(fm, TAG);
    }

    /**
     * Pair this with DIALOG_DELETE_CONTACTS, the only case that reads KEY_CONTACT_IDS.
     */
    public static void show(FragmentManager fm, long[] ids, int id) {
        ContactsDialogFragment contactsDialogFragment = new ContactsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putLongArray(KEY_CONTACT_IDS, ids);
        contactsDialogFragment.setArguments(args);
        contactsDialogFragment.show(fm, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing KEY_ID gives -1, which matches no case and so reaches the default branch.
        int id = getArguments().getInt(KEY_ID, -1);
        Dialog dialog;

        switch (id) {
            case DIALOG_DELETE_CONTACT:
                // The message embeds the contact's display name, which ContactsUtil.getDisplayName
                // looks up from this id. The id is -1 if the argument is absent.
                long contactId = getArguments().getLong(KEY_CONTACT_ID, -1);
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete_contact_title)
                        .setMessage(
                                getString(R.string.delete_contact_message,
                                        ContactsUtil.getDisplayName(getActivity(),
                                                contactId)))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).create();
                break;
            case DIALOG_DELETE_CONTACTS:
                long[] contactIds = getArguments().getLongArray(
                        KEY_CONTACT_IDS);
                // The multi-contact message is a fixed string resource and shows neither a count
                // nor any names.
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete_contacts_title)
                        .setMessage(R.string.delete_contacts_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).create();
                break;
            default:
                // The default branch covers any unknown kind code.
                dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }


}
