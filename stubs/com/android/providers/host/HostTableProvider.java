/*
 * Stand-in for the phone's contacts, call log and SMS providers (authorities "com.android.contacts",
 * "call_log", "sms"), which Robolectric lacks. Tests register it once per authority with
 * Robolectric.setupContentProvider(HostTableProvider.class, authority). Each authority keeps an
 * in-memory SQLite database; the URI's first path segment names the table (the authority itself when
 * there is none, as content://sms). The phone's tables start with their typed columns, as a phone's
 * provider has them; any other column is added, typed by its value, the first time a row brings it.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostTableProvider extends ContentProvider {
    private static final Map<String, String> COLUMNS = new HashMap<String, String>();
    static {
        COLUMNS.put("raw_contacts", "contact_id INTEGER, account_name TEXT, account_type TEXT, display_name TEXT,"
                + " lookup TEXT, photo_id INTEGER, photo_thumb_uri TEXT, sort_key TEXT");
        COLUMNS.put("data", "raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, is_primary INTEGER,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
                + " data8 TEXT, data9 TEXT, data10 TEXT, data15 BLOB");
        COLUMNS.put("calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT");
        COLUMNS.put("sms", "thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, read INTEGER,"
                + " type INTEGER, body TEXT, service_center TEXT, locked INTEGER");
    }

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
        String columns = COLUMNS.containsKey(table) ? ", " + COLUMNS.get(table) : "";
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT" + columns + ")");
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
            Object value = values.get(key);
            String type = value instanceof String ? " TEXT" : value instanceof byte[] ? " BLOB" : " NUMERIC";
            try {
                mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"" + type);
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
