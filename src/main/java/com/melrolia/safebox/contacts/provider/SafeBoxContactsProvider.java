/*
 * Serves encrypted call log, SMS, contacts and contact-data tables through a ContentProvider, and
 * opens the database with PASSWORD at the start of every query, insert, delete and update. A
 * static UriMatcher maps each path to a table or view. Reads go through SQLiteQueryBuilder, or raw
 * SQL for some selections, while writes go straight to the table. After data rows change, the
 * provider collects the affected contact ids and recomputes each contact's display name, sort key
 * and photo id from its data rows, calling its own query and update to do so. Deleting contacts
 * also deletes their data rows through delete. Successful writes notify the written URI plus
 * view_calllog and view_sms, so cursors watching those views reload.
 */
package com.melrolia.safebox.contacts.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.safebox.contacts.list.HanziToPinyin;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.contacts.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Provider for the encrypted contacts, data, call log and SMS tables.
 * Keeps the contacts table in sync when data rows change.
 */
public class SafeBoxContactsProvider extends ContentProvider {

    /**
     * Passphrase handed to getWritableDatabase by onCreate and by every query, insert, delete and
     * update.
     */
    private static final String PASSWORD = "123456";

    private static final int MATCHED_CALLLOG_DETAILS = 1;
    private static final int MATCHED_CONTACTS = 3;
    private static final int MATCHED_DATA = 5;
    private static final int MATCHED_VIEW_DATA = 6;
    private static final int MATCHED_SMS = 7;
    private static final int MATCHED_VIEW_CALLLOG = 8;
    private static final int MATCHED_VIEW_SMS = 9;
    /**
     * -1 is the no-match code, so an unregistered URI falls to each switch's default branch. Paths
     * are registered without a "#" segment, so a URI with an appended id, such as the one insert
     * returns, does not match any code.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(-1);

    static {
        sUriMatcher.addURI("com.melrolia.safebox.contacts.provider", "calllog", MATCHED_CALLLOG_DETAILS);
        sUriMatcher.addURI("com.melrolia.safebox.contacts.provider", "contacts", MATCHED_CONTACTS);
        sUriMatcher.addURI("com.melrolia.safebox.contacts.provider", "data", MATCHED_DATA);
        sUriMatcher.addURI("com.melrolia.safebox.contacts.provider", "view_data", MATCHED_VIEW_DATA);
        sUriMatcher.addURI("com.melrolia.safebox.contacts.provider", "sms", MATCHED_SMS);
        sUriMatcher.addURI("com.melrolia.safebox.contacts.provider", "view_calllog", MATCHED_VIEW_CALLLOG);
        sUriMatcher.addURI("com.melrolia.safebox.contacts.provider", "view_sms", MATCHED_VIEW_SMS);
    }

    /**
     * Shared by all entry points and reassigned on each call rather than opened once.
     */
    private SQLiteDatabase mDb;
    private SafeBoxContactsDatabaseHelper mDBHelper;

    @Override
    public boolean onCreate() {
        // The database is opened here only below KitKat; otherwise mDb stays null and onCreate
        // returns false. DB_DIR is created first so it exists before the helper opens the
        // database.
        if (!Utils.hasKitKat()) {
            File dbDir = new File(com.melrolia.safebox.util.Utils.DB_DIR);
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }
            mDBHelper = new SafeBoxContactsDatabaseHelper(getContext());
            // Any failure to open is only printed, which leaves mDb null and makes onCreate report
            // false.
            try {
                mDb = mDBHelper.getWritableDatabase(PASSWORD);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mDb != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each branch either returns early with a raw cursor or sets the table, then falls through
        // to the shared builder query below.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        mDb = mDBHelper.getWritableDatabase(PASSWORD);
        if (mDb == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }
        Cursor c;
        switch (sUriMatcher.match(uri)) {
            case MATCHED_CALLLOG_DETAILS:
                qb.setTables("calllog");
                break;
            case MATCHED_CONTACTS:
                qb.setTables("contacts");
                // Contacts come back ordered by sort_key unless the caller supplies an order.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "sort_key";
                }
                break;
            // Reads of the data path use view_data, while insert, update and delete on the same
            // path write the data table.
            case MATCHED_DATA:
                qb.setTables("view_data");
                break;
            case MATCHED_VIEW_DATA:
                qb.setTables("view_data");
                break;
            case MATCHED_SMS:
                // A selection without projection or arguments is run as raw SQL
                if (projection == null && selection != null && selectionArgs == null) {
                    Log.e("Provider", "rawQuery--projection:" + projection);
                    c = mDb.rawQuery(selection, selectionArgs);
                    if (c != null) {
                        c.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    Log.e("Provider", "rawQuery");
                    return (net.sqlcipher.Cursor) c;
                }
                Log.e("Provider", "query");
                qb.setTables("sms");
                break;
            case MATCHED_VIEW_CALLLOG:
                qb.setTables("view_calllog");
                break;
            case MATCHED_VIEW_SMS:
                if (projection == null && selection != null && selectionArgs == null) {
                    Log.e("Provider", "rawQuery--projection:" + projection);
                    c = mDb.rawQuery(selection, null);
                    if (c != null) {
                        c.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    Log.e("Provider", "rawQuery");
                    return (net.sqlcipher.Cursor) c;
                }
                Log.e("Provider", "query");
                qb.setTables("view_sms");
                break;
            default:
                if (selection != null) {
                    c = mDb.rawQuery(selection, null);
                    return (net.sqlcipher.Cursor) c;
                }
                break;
        }
        c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        if (c != null) {
            // Registering the URI lets sendNotify on that URI reload this cursor.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return (net.sqlcipher.Cursor) c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays 0 for an unmatched URI, so the method returns null and sends no notifications.
        long id = 0;
        mDb = mDBHelper.getWritableDatabase(PASSWORD);
        try {
            switch (sUriMatcher.match(uri)) {
                case MATCHED_CALLLOG_DETAILS:
                    id = mDb.insert("calllog", null, values);
                    break;
                case MATCHED_CONTACTS:
                    id = mDb.insert("contacts", null, values);
                    break;
                case MATCHED_DATA:
                    id = mDb.insert("data", null, values);
                    // The new row's _id is used to look up its contact_id in view_data, so the
                    // owning contact is resynced. If the insert returned -1, no row matches and
                    // nothing is changed.
                    modifyContactsWhenOperation("_id = ?", new String[]{String.valueOf(id)});
                    break;
                case MATCHED_SMS:
                    id = mDb.insert("sms", null, values);
                    break;
            }
        } catch (SQLiteConstraintException sqe) {
            // Constraint violations mean no row was stored.
            return null;
        }
        // For example, an sms insert that returns id 42 yields the sms URI with "/42" appended.
        Uri insertedUri = id > 0 ? ContentUris.withAppendedId(uri, id) : null;
        if (id > 0) {
            assert insertedUri != null;
            sendNotify(insertedUri);
            sendNotify(SafeBoxContacts.getContentUri("view_calllog"));
            sendNotify(SafeBoxContacts.getContentUri("view_sms"));
        }
        return insertedUri;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays -1 for an unmatched URI, including the view paths, so -1 is returned and no
        // notification is sent.
        int count = -1;
        mDb = mDBHelper.getWritableDatabase(PASSWORD);

        switch (sUriMatcher.match(uri)) {
            case MATCHED_CALLLOG_DETAILS:
                count = mDb.delete("calllog", selection, selectionArgs);
                break;
            case MATCHED_CONTACTS:
                // Ids are read before the delete, because afterwards the selection no longer
                // matches any contact.
                List<String> ids = getContactIdsFromContacts(selection, selectionArgs);
                count = mDb.delete("contacts", selection, selectionArgs);
                if (count > 0) {
                    // Removes the data rows of only the contacts that were actually deleted.
                    deleteContactsWhenOperation(ids);
                }
                break;
            case MATCHED_DATA:
                // Contact ids must be captured before the rows disappear. Afterwards each contact
                // is rebuilt from the data rows it has left.
                List<String> contactIds = getContactIds(selection, selectionArgs);
                count = mDb.delete("data", selection, selectionArgs);
                if (count > 0 && contactIds.size() > 0) {
                    modifyContactsWhenOperation(contactIds);
                }
                break;
            case MATCHED_SMS:
                count = mDb.delete("sms", selection, selectionArgs);
                break;
        }
        if (count > 0) {
            sendNotify(uri);
            sendNotify(SafeBoxContacts.getContentUri("view_calllog"));
            sendNotify(SafeBoxContacts.getContentUri("view_sms"));
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As in delete, an unmatched URI returns -1 without notifying.
        int count = -1;
        mDb = mDBHelper.getWritableDatabase(PASSWORD);

        switch (sUriMatcher.match(uri)) {
            case MATCHED_CALLLOG_DETAILS:
                count = mDb.update("calllog", values, selection, selectionArgs);
                break;
            case MATCHED_CONTACTS:
                count = mDb.update("contacts", values, selection, selectionArgs);
                break;
            case MATCHED_DATA:
                count = mDb.update("data", values, selection, selectionArgs);
                if (count > 0) {
                    // The same selection is run again after the update, so it must still match the
                    // changed rows for their contacts to be found.
                    modifyContactsWhenOperation(selection, selectionArgs);
                }
                break;
            case MATCHED_SMS:
                count = mDb.update("sms", values, selection, selectionArgs);
                break;
        }
        if (count > 0) {
            sendNotify(uri);
            sendNotify(SafeBoxContacts.getContentUri("view_calllog"));
            sendNotify(SafeBoxContacts.getContentUri("view_sms"));
        }
        return count;
    }

    /**
     * Goes through this provider's delete rather than the database, so the data branch's contact
     * resync and the notifications apply to each id.
     */
    private void deleteContactsWhenOperation(List<String> contactIds) {

        if (contactIds != null && contactIds.size() > 0) {
            for (String contact_id : contactIds) {
                delete(SafeBoxContacts.Data.CONTENT_URI, "contact_id =?", new String[]{contact_id});
            }
        }
    }

    /**
     * Resolves the selection against view_data to the distinct contact ids it touches, then
     * resyncs those contacts.
     */
    private void modifyContactsWhenOperation(String selection, String[] selectionArgs) {
        List<String> contactIds = getContactIds(selection, selectionArgs);
        modifyContactsWhenOperation(contactIds);
    }

    /**
     * For each contact, the current display_name and photo_id are read from the first view row,
     * then compared with values rebuilt from all its data rows. Only differing columns are
     * written, through update, so contacts that are already in sync are not touched. A contact
     * with no data rows left yields an empty cursor and is left unchanged.
     */
    private void modifyContactsWhenOperation(List<String> contactIds) {
        if (contactIds != null && contactIds.size() > 0) {
            for (String contact_id : contactIds) {
                Cursor cur = null;
                try {
                    cur = query(SafeBoxContacts.Data.CONTENT_URI, null, "contact_id = ?", new String[]{contact_id}, null);
                    if (cur != null && cur.moveToFirst()) {
                        String name = cur.getString(cur.getColumnIndex("display_name"));
                        String number = null;
                        String dataName = null;
                        long photoId = -1;
                        long dataPhotoId = -1;
                        boolean isHasPhoto = false;
                        boolean isHasName = false;
                        boolean isHasNumber = false;
                        photoId = cur.getLong(cur.getColumnIndex("photo_id"));
                        if (cur != null && cur.moveToFirst()) {
                            do {
                                String mimeType = cur.getString(cur.getColumnIndex("mimetype"));
                                // With several name rows the last one wins, while for phones only
                                // the first number is kept.
                                if ("vnd.melrolia.cursor.item/name".equals(mimeType)) {
                                    isHasName = true;
                                    dataName = cur.getString(cur.getColumnIndex("data1"));
                                } else if ("vnd.melrolia.cursor.item/phone".equals(mimeType)) {
                                    if (!isHasNumber) {
                                        number = cur.getString(cur.getColumnIndex("data1"));
                                    }
                                    isHasNumber = true;
                                } else if ("vnd.melrolia.cursor.item/photo".equals(mimeType)) {
                                    isHasPhoto = true;
                                    // A contact's photo_id refers to the _id of its photo data
                                    // row; with several photo rows the last one is used.
                                    dataPhotoId = cur.getLong(cur.getColumnIndex("_id"));
                                }
                            } while (cur.moveToNext());
                        }
                        ContentValues values = new ContentValues();
                        boolean isHasDiff = false;
                        if (isHasName && !TextUtils.equals(name, dataName)) {
                            values.put("display_name", dataName);
                            values.put("sort_key", ContactsUtil.getSortKey(HanziToPinyin.getSortKey(dataName)));
                            isHasDiff = true;
                        }
                        // A number stands in for the name only when there is no name row. For
                        // example, a contact shown as "Ann" whose only row is phone "800" becomes
                        // "800" with a sort key built from it.
                        if (!isHasName && isHasNumber && !TextUtils.equals(name, number)) {
                            values.put("display_name", number);
                            values.put("sort_key", ContactsUtil.getSortKey(HanziToPinyin.getSortKey(number)));
                            isHasDiff = true;
                        }
                        if (isHasPhoto && photoId != dataPhotoId) {
                            values.put("photo_id", dataPhotoId);
                            isHasDiff = true;
                        } else if (!isHasPhoto && photoId > 0) {
                            values.putNull("photo_id");
                            isHasDiff = true;
                        }
                        if (isHasDiff) {
                            update(SafeBoxContacts.Contacts.CONTENT_URI, values, "_id =?", new String[]{contact_id});
                        }
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }
    }

    /**
     * Returns each distinct contact_id matched in view_data, in first-seen order, or an empty list
     * when nothing matches. The duplicate check scans the list, so the cost grows with the square
     * of the number of distinct ids.
     */
    public List<String> getContactIds(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        List<String> contactIds = new ArrayList<String>();
        try {
            cursor = query(SafeBoxContacts.Data.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contact_id = cursor.getString(cursor.getColumnIndex("contact_id"));
                    if (!contactIds.contains(contact_id)) {
                        contactIds.add(contact_id);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactIds;
    }

    /**
     * Same as getContactIds but reads _id from the contacts table. Because query defaults contacts
     * to sort_key order, the ids come back in that order.
     */
    public List<String> getContactIdsFromContacts(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        List<String> contactIds = new ArrayList<String>();
        try {
            cursor = query(SafeBoxContacts.Contacts.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contact_id = cursor.getString(cursor.getColumnIndex("_id"));
                    if (!contactIds.contains(contact_id)) {
                        contactIds.add(contact_id);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactIds;
    }

    private void sendNotify(Uri uri) {
        // A null observer means no observer is skipped, so every observer registered on this URI
        // is told to reload.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
