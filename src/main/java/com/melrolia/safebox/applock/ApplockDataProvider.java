/*
 * Serves the single applock table in SafeboxApplock.db to content resolvers. Every operation
 * ignores its Uri argument and acts on that table. Delete, update and insert notify observers so
 * they can reload: insert notifies the new row's Uri, and the others notify URI_APPLOCK.
 */
package com.melrolia.safebox.applock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ApplockDataProvider extends ContentProvider {

	/**
	 * Created once in onCreate. Every other method assumes it is already set.
	 */
	private ApplockProviderHelper db;
	private static final String DATABASE_NAME = "SafeboxApplock.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "applock";
    public static String authorities = "com.melrolia.safebox.applock.provider";
    private static String URI_APPLOCK_STR = "content://" + authorities + "/applock";
    public static Uri URI_APPLOCK = Uri.parse(URI_APPLOCK_STR);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	int count = db.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
        // Notifies observers even when no row was deleted.
        getContext().getContentResolver().notifyChange(URI_APPLOCK, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	// SQLiteDatabase.insert returns -1 on failure, so any result that is not positive becomes
    	// an SQLException. Row 3, for example, yields .../applock/3.
    	long rowId = db.getWritableDatabase().insert(TABLE_NAME, null, values);
    	if (rowId > 0) {
            Uri tmpUri = Uri.withAppendedPath(URI_APPLOCK, Long.toString(rowId));
            getContext().getContentResolver().notifyChange(tmpUri, null);
            return tmpUri;
        }
        throw new SQLException("Failed to insert row into ");
    }

    @Override
    public boolean onCreate() {
    	if (db == null) {
    		db = new ApplockProviderHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    	}
    	return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
    	// Opens a writable database even for reads. Grouping and having clauses are always null.
    	SQLiteDatabase helper = db.getWritableDatabase();
    	Cursor cursor = helper.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
    	int count = db.getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(URI_APPLOCK, null);
        return count;
    }
}
