/*
 * Builds the editor's simple dialogs from an integer id kept in the arguments, so the right dialog
 * is rebuilt after a configuration change. The static show() overloads differ only in which extra
 * they store: one contact id, several ids, or list items. Each button or list click looks up the
 * listener again through the hosting ContactEditorActivity instead of holding a reference, and
 * does nothing if the fragment is detached or no listener is returned. The nested
 * DeleteContactsTask removes a set of contact rows from the SafeBox contacts provider on a
 * background thread behind a non-cancelable progress dialog.
 */
package com.melrolia.safebox.contacts.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.Utils;

public class ContactEditorDialogFragment extends DialogFragment {
    /**
     * Every show() call uses this tag, so all editor dialogs share one tag in the fragment
     * manager.
     */
    public static final String TAG = "ContactsDialogFragment";
    public static final String KEY_ID = "key_id";
    public static final String KEY_ITEMS = "key_items";
    public static final String KEY_CONTACT_ID = "key_contact_id";
    public static final String KEY_CONTACT_IDS = "key_contact_ids";

    /**
     * Values stored under KEY_ID that select which dialog onCreateDialog builds.
     */
    public static final int DIALOG_DELETE_CONTACT = 100;
    public static final int DIALOG_CONFIRM_IMPORTE = 101;
    public static final int DIALOG_PICK_PHOTO = 102;
    public static final int DIALOG_SELECT_ANSWERCALL = 103;

    /**
     * Stores the dialog id and one contact id in the arguments, which the framework keeps across
     * recreation, then shows the dialog.
     */
    public static void show(FragmentManager fm, long contactId, int id,
            ContactEditorListener listener) {
        ContactEditorDialogFragment fragment = new ContactEditorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putLong(KEY_CONTACT_ID, contactId);
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    public static void show(FragmentManager fm, long[] contactIds, int id,
            ContactEditorListener listener) {
        ContactEditorDialogFragment fragment = new ContactEditorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putLongArray(KEY_CONTACT_IDS, contactIds);
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    public static void show(FragmentManager fm, String[] items, int id,
            ContactEditorListener listener) {
        ContactEditorDialogFragment fragment = new ContactEditorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putStringArray(KEY_ITEMS, items);
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An id missing from the arguments becomes -1, which matches no case and falls through to
        // the superclass dialog.
        int state = getArguments().getInt(KEY_ID, -1);
        Dialog dialog = null;

        switch (state) {
            case DIALOG_DELETE_CONTACT:
                long contactId = getArguments().getLong(KEY_CONTACT_ID, -1);
                // A positive contact id picks the delete message, while zero or the -1 default
                // picks the other message.
                int msgId = R.string.no_phone_number_to_store;
                if (contactId > 0)
                    msgId = R.string.no_phone_number_to_delete;
                dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(msgId)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        if (getEditorListener() != null)
                                            getEditorListener().delete();
                                    }
                                }).create();
                break;
            case DIALOG_CONFIRM_IMPORTE:
                String message = getString(R.string.attention_message);
                // When Utils.hasKitKat() is true, the KitKat-specific text is placed before the
                // general warning.
                if(Utils.hasKitKat()) {
                    message = getString(R.string.attention_kikat) + message;
                }
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.attention)
                        .setMessage(message)
                        .setPositiveButton(R.string.understand,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        if (getEditorListener() != null)
                                            getEditorListener().done();
                                    }
                                }).create();
                break;
            case DIALOG_PICK_PHOTO:
                // The item order must match the switch below: index 0 takes a photo, 1 picks from
                // the gallery, 2 removes the photo, and any other index does nothing.
                String[] items = getArguments().getStringArray(KEY_ITEMS);
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.contact_photo)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case 0:
                                        if (getEditorListener() != null)
                                            getEditorListener().takePhoto();
                                        break;
                                    case 1:
                                        if (getEditorListener() != null)
                                            getEditorListener()
                                                    .pickFromGallery();
                                        break;
                                    case 2:
                                        if (getEditorListener() != null)
                                            getEditorListener().removePhoto();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).create();
                break;
            case DIALOG_SELECT_ANSWERCALL:
                String[] answerItems = getArguments().getStringArray(KEY_ITEMS);
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.change_answer_call_type)
                        .setItems(answerItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (getEditorListener() != null) {
                                    // Only the first item means a regular call; every other index
                                    // passes false.
                                    getEditorListener().answerCall(which == 0);
                                }
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(savedInstanceState);
                break;
        }
        return dialog;
    }

    public ContactEditorListener getEditorListener() {
        // The host activity must be a ContactEditorActivity, or the cast throws
        // ClassCastException. Returns null when detached, which every click handler checks before
        // calling.
        return getActivity() == null ? null : ((ContactEditorActivity) getActivity()).getEditorListener();
    }

    /**
     * Callbacks the editor supplies for dialog actions: the three photo choices, confirming the
     * import warning, confirming a delete, and the answer-call choice.
     */
    public interface ContactEditorListener {
        void takePhoto();

        void pickFromGallery();

        void removePhoto();

        void done();

        void delete();
        
        void answerCall(boolean isRegularCall);
    }

    /**
     * An inner, non-static class, so it holds the fragment and uses the fragment's getString for
     * the progress text; the fragment must still be attached when onPreExecute runs.
     */
    public class DeleteContactsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        long[] contactIds;
        ProgressDialog progressDialog;

        public DeleteContactsTask(Context context, long[] contactIds) {
            this.context = context;
            this.contactIds = contactIds;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be canceled, so the user waits until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.waiting));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null id array deletes nothing. Each id is deleted with its own provider call
            // matching the _id column, so an id with no row simply removes nothing.
            if (contactIds != null) {
                for (long id : contactIds) {
                    context.getContentResolver().delete(
                            SafeBoxContacts.Contacts.CONTENT_URI,
                            "_id = ?",
                            new String[] {
                                Long.toString(id)
                            });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }
    }
}
