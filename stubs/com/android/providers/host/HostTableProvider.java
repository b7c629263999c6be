/*
 * Stand-in for the phone's contacts, call log and SMS providers (authorities "com.android.contacts",
 * "call_log", "sms"), which Robolectric lacks. Tests register it once per authority with
 * Robolectric.setupContentProvider(HostTableProvider.class, authority). Each authority keeps an
 * in-memory SQLite database; the URI's first path segment names the table (the authority itself when
 * there is none, as content://sms), and a table gets each column the first time a row brings it.
 * Contacts: a raw contact is its own contact, so a data row's contact_id is its raw_contact_id, and
 * content://com.android.contacts/contacts reads the raw_contacts table.
 */
package com.android.providers.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class HostTableProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String table = path.isEmpty() ? uri.getAuthority() : path.get(0);
        table = "contacts".equals(table) ? "raw_contacts" : table;
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return table;
    }

    private String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2 || !TextUtils.isDigitsOnly(path.get(1))) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(path.get(1));
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        values = new ContentValues(values);
        if (values.containsKey("raw_contact_id")) {
            values.put("contact_id", values.getAsLong("raw_contact_id"));
        } else if ("raw_contacts".equals(table)) {
            values.putNull("contact_id");
        }
        for (String key : values.keySet()) {
            try {
                mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
            } catch (SQLException alreadyThere) {
            }
        }
        long id = mDb.insert(table, null, values);
        if ("raw_contacts".equals(table)) {
            mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        }
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
