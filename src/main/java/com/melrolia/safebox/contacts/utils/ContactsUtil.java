/*
 * Static helpers for private contacts: joining name parts, labelling phone types, querying the
 * app's SafeBoxContacts provider and the system PhoneLookup table, and running the delete/restore
 * confirmation flow. The flow goes from deletePrivateContactsConfirm through the restore dialog to
 * deleteOrRestorePrivateContacts. Along the way it fills one shared Bundle with the flags
 * "delete", "restore" and "withSmsAndCalls" before that Bundle reaches a RequestTask. Helpers that
 * return a Cursor leave closing it to the caller; the rest close their own cursors.
 */
package com.melrolia.safebox.contacts.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.async.BaseRequestListener;
import com.melrolia.safebox.contacts.async.RequestError;
import com.melrolia.safebox.contacts.async.RequestException;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.async.RequestTask;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtil {

    /**
     * Columns read from SafeBoxContacts.Data rows; the DATA_COLUMN_INDEX constants below are
     * positions in this array, so both must change together.
     */
    public static final String[] DATA_PROJECTION = new String[] {
            Data._ID, // 0
            Data.CONTACT_ID, // 1
            Data.MIMETYPE, // 2
            Data.DATA1, // 3
            Phone.TYPE, // 4
            Phone.LABEL // 5
    };

    public final static int DATA_COLUMN_INDEX_ID = 0;
    public final static int DATA_COLUMN_INDEX_CONTACT_ID = 1;
    public final static int DATA_COLUMN_INDEX_MIMEYPTE = 2;
    public final static int DATA_COLUMN_INDEX_DATA1 = 3;
    /**
     * Phone.TYPE and Phone.LABEL are the data2 and data3 columns, which is why indexes 4 and 5 are
     * named DATA2 and DATA3.
     */
    public final static int DATA_COLUMN_INDEX_DATA2 = 4;
    public final static int DATA_COLUMN_INDEX_DATA3 = 5;

    /**
     * Columns read from the private call log view by getPrivateContactCalls.
     */
    public static final String[] CALLS_PROJECTION = new String[] {
            "_id", "number", "type", "date", "duration",
            "contact_id", "display_name"
    };

    /**
     * Joins the non-empty arguments, putting a space before each one except the first and any that
     * starts with a Chinese character; for example ("Ann", null, "Lee") gives "Ann Lee". It
     * returns null when called with no arguments and an empty string when every argument is null
     * or empty.
     */
    public static String appendText(String... strings) {
        StringBuffer sb = new StringBuffer();

        int length = strings.length;
        if (length == 0) {
            return null;
        }

        boolean hasData = false;
        for (int idx = 0; idx < length; idx++) {
            if (!TextUtils.isEmpty(strings[idx])) {
                if (hasData) {
                    // Chinese name parts are joined with no separator, so an empty string is
                    // appended instead of a space.
                    if (isFistWordChinese(strings[idx])) {
                        sb.append("");
                    } else {
                        sb.append(" ");
                    }
                }

                sb.append(strings[idx]);
                hasData = true;
            }
        }

        return sb.toString();
    }

    /**
     * True only when the first char lies in 0x4E00 to 0x9FA5, the CJK Unified Ideographs block;
     * null or empty text gives false, and so does any first char outside that range.
     */
    public static boolean isFistWordChinese(String text) {

        if (null == text) {
            return false;
        }

        char[] ch = text.toCharArray();
        if (ch.length > 0) {
            if (ch[0] >= 0x4E00 && ch[0] <= 0x9FA5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the number up in the system PhoneLookup table, not the private provider. Returns the
     * first match's _ID, or -1 when nothing matches or the query gives no cursor.
     */
    public static long getContactIdFromPhoneNumber(Context ctx, String phoneNumber) {
        long contactId = -1;

        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[] {
                PhoneLookup._ID
            };
            cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactId;
    }

    public static String getDisplayName(Context ctx, long id) {
        return getDisplayName(ctx, String.valueOf(id));
    }

    /**
     * Reads DISPLAY_NAME from the private SafeBoxContacts contacts table for the given _ID. When
     * the row is missing or its name is null, it falls back to the platform's "unknown name"
     * string.
     */
    public static String getDisplayName(Context ctx, String id) {
        String name = null;
        Cursor c = ctx.getContentResolver().query(
                SafeBoxContacts.Contacts.CONTENT_URI,
                new String[] {
                    Contacts.DISPLAY_NAME
                },
                Contacts._ID + " = ?",
                new String[] {
                    id
                },
                null);
        try {
            if (c != null && c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (name == null) {
            name = ctx.getResources().getString(android.R.string.unknownName);
        }
        return name;
    }

    /**
     * Maps a Phone.TYPE to an entry of R.array.phone_type: mobile to index 0, home to 1, work to
     * 2, and other or any unlisted type to 3, so the array needs at least four entries.
     */
    public static CharSequence getTypeChar(Resources res, int type) {
        String[] arrayForPhone = res.getStringArray(R.array.phone_type);
        CharSequence label = null;
        switch (type) {
            case Phone.TYPE_HOME: {
                label = arrayForPhone[1];
                break;
            }
            case Phone.TYPE_MOBILE: {
                label = arrayForPhone[0];
                break;
            }
            case Phone.TYPE_WORK: {
                label = arrayForPhone[2];
                break;
            }
            case Phone.TYPE_OTHER: {
                label = arrayForPhone[3];
                break;
            }
            default: {
                label = arrayForPhone[3];
                break;
            }
        }
        return label;
    }

    /**
     * Shows the delete confirmation. OK sets "delete" to true in params and opens the restore
     * dialog in delete mode; cancel leaves params unchanged and starts nothing.
     */
    public static void deletePrivateContactsConfirm(final Activity activity,
            final RequestHandler requestHandler, final Bundle params,
            final boolean finishActivity) {
        getDeletePrivateContactsConfirmDialog(activity)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                params.putBoolean("delete", true);
                                restorePrivateContactsConfirm(activity, requestHandler, params,
                                        finishActivity, true);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void restorePrivateContactsConfirm(final Activity activity,
            final RequestHandler requestHandler, final Bundle params,
            final boolean finishActivity) {
        restorePrivateContactsConfirm(activity, requestHandler, params, finishActivity, false);
    }

    /**
     * In delete mode both buttons start the request, with "restore" true for OK and false for no.
     * In plain restore mode only OK starts it, and no just closes the dialog.
     */
    private static void restorePrivateContactsConfirm(final Activity activity,
            final RequestHandler requestHandler, final Bundle params,
            final boolean finishActivity, final boolean delete) {
        getRestorePrivateContactsConfirmDialog(activity)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                params.putBoolean("restore", true);
                                // The checkbox comes from the restore_private_contacts_dialog
                                // layout set in getRestorePrivateContactsConfirmDialog, so that
                                // layout must keep the withSmsAndCalls id; when the box is
                                // unchecked, the key is left unset rather than set to false.
                                CheckBox withSmsAndCalls = (CheckBox)
                                    ((AlertDialog) dialog).findViewById(R.id.withSmsAndCalls);
                                if (withSmsAndCalls.isChecked()) {
                                    params.putBoolean("withSmsAndCalls", true);
                                }
                                deleteOrRestorePrivateContacts(activity, requestHandler, params,
                                        finishActivity);
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (delete) {
                                    params.putBoolean("restore", false);
                                    deleteOrRestorePrivateContacts(activity, requestHandler, params,
                                            finishActivity);
                                }
                            }
                        })
                .show();
    }

    /**
     * Runs the task named "deleteOrRestorePrivateContacts" with params through the given
     * RequestHandler. A non-cancelable progress dialog is shown while it runs and dismissed on
     * every outcome.
     */
    public static void deleteOrRestorePrivateContacts(final Activity activity,
            final RequestHandler requestHandler, final Bundle params,
            final boolean finishActivity) {

        final Resources res = activity.getResources();
        RequestTask task = new RequestTask("deleteOrRestorePrivateContacts",
                params, new BaseRequestListener() {

                    ProgressDialog progressDialog;

                    @Override
                    public void onPreHandle() {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage(res.getString(R.string.waiting));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    public void onComplete(Object info) {
                        progressDialog.dismiss();
                        // Only the delete flow sets "delete", so only it shows a toast. An int
                        // under "contact_restore_kitkat" replaces the default message, and 0 or a
                        // missing key falls back to contacts_delete_toast.
                        if (params.containsKey("delete")) {
                            int strId = params
                                    .getInt("contact_restore_kitkat", 0);
                            if (strId == 0) {
                                strId = R.string.contacts_delete_toast;
                            }
                            Toast.makeText(
                                    activity,
                                    strId,
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The activity is finished only after completion; on error, exception or
                        // cancel it stays open.
                        if (finishActivity) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onException(RequestException e) {
                        super.onException(e);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(RequestError e) {
                        super.onError(e);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        progressDialog.dismiss();
                    }

                });
        requestHandler.startRequest(task);
    }

    public static AlertDialog.Builder getDeletePrivateContactsConfirmDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.deletePrivateContacts)
                .setMessage(R.string.deletePrivateContactsMessage);
        return builder;
    }

    /**
     * The inflated view holds the withSmsAndCalls checkbox that the restore dialog's OK handler
     * reads; no buttons are set here, so callers add them.
     */
    public static AlertDialog.Builder getRestorePrivateContactsConfirmDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialoglayout = inflater.inflate(R.layout.restore_private_contacts_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.restorePrivateContacts)
                .setView(dialoglayout);
        return builder;
    }

    /**
     * Returns the contact's private Data rows with columns in DATA_PROJECTION order; the caller
     * must close the cursor.
     */
    public static Cursor getPrivateContactData(ContentResolver resolver, long contactId) {
        final String DATA_SELECTION = Data.CONTACT_ID + " = ?";
        String[] selectionArgs = {
                String.valueOf(contactId)
        };
        return resolver.query(SafeBoxContacts.Data.CONTENT_URI,
                DATA_PROJECTION, DATA_SELECTION, selectionArgs, null);
    }

    /**
     * Same contact_id filter against the private call log view, returning CALLS_PROJECTION
     * columns; the caller closes the cursor.
     */
    public static Cursor getPrivateContactCalls(ContentResolver resolver, long contactId) {
        final String DATA_SELECTION = Data.CONTACT_ID + " = ?";
        String[] selectionArgs = {
                String.valueOf(contactId)
        };
        return resolver.query(SafeBoxContacts.CallLog.VIEW_URI,
                CALLS_PROJECTION, DATA_SELECTION, selectionArgs, null);
    }

    /**
     * A null projection asks the private SMS view for all of its columns.
     */
    public static Cursor getPrivateContactSms(ContentResolver resolver, long contactId) {
        final String DATA_SELECTION = Data.CONTACT_ID + " = ?";
        String[] selectionArgs = {
                String.valueOf(contactId)
        };
        return resolver.query(SafeBoxContacts.PSms.VIEW_URI,
                null, DATA_SELECTION, selectionArgs, null);
    }

    /**
     * Deletes private SMS rows matching the caller's selection and returns the count the provider
     * reports.
     */
    public static int deletePrivateContactSms(ContentResolver resolver, String selection,
            String[] selectionArgs) {
        return resolver.delete(SafeBoxContacts.PSms.SMS_URI, selection, selectionArgs);
    }

    public static int deletePrivateContactCalls(ContentResolver resolver, String selection,
            String[] selectionArgs) {
        return resolver.delete(SafeBoxContacts.CallLog.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Collects every non-empty phone number of a private contact from its phone-type Data rows, in
     * cursor order, and returns an empty array when there are none.
     */
    public static String[] getPhoneNumber(Context ctx, long contactId) {
        List<String> list = new ArrayList<String>();
        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(
                    SafeBoxContacts.Data.CONTENT_URI,
                    null,
                    Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                    new String[] {
                            Long.toString(contactId),
                            "vnd.melrolia.cursor.item/phone"
                    },
                    null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String phoneNumber = cur.getString(cur
                                .getColumnIndex(Phone.NUMBER));
                        if (!TextUtils.isEmpty(phoneNumber))
                            list.add(phoneNumber);
                    } while (cur.moveToNext());
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Adds "launchByMyself" = true to the intent and returns the same intent for chaining.
     */
    public static Intent putBaseIntentExtra(Intent intent) {
        intent.putExtra("launchByMyself", true);
        return intent;
    }

    /**
     * If the key starts with a lowercase ASCII letter, its uppercase form is prepended: "abc"
     * becomes "Aabc", since 'a' (97) minus 32 is 'A' (65). Any other key, including null and empty
     * ones, is returned unchanged.
     */
    public static String getSortKey(String sortKey) {
        String key = sortKey;

        if (!TextUtils.isEmpty(key)) {
            char charkey = key.charAt(0);
            if (charkey >= 'a' && charkey <= 'z') {
                charkey = (char) (charkey - 32);
                key = String.valueOf(charkey) + key;
            }
        }

        return key;
    }
}
