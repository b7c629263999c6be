/*
 * Serves the single security table through content URIs that match either the whole table or one
 * row by id. Reads go through a SQLiteQueryBuilder limited to the columns in
 * SECURITY_PROJECTION_MAP, and writes come in through the InTransaction hooks of
 * SQLiteContentProvider. Each method reopens the database from the helper into the shared mDb
 * field, and each change that affects rows notifies observers of the URI used. The database itself
 * comes from DatabaseHelper, which getDatabaseHelper(Context) returns.
 */
package com.melrolia.safebox.lock.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolia.safebox.lock.provider.PwdDbChecker.Security;
import com.melrolia.safebox.provider.SQLiteContentProvider;

import java.util.HashMap;

public class DataProvider extends SQLiteContentProvider {
	private static final int MATCHED_SECURITY = 1000;
	private static final int MATCHED_SECURITY_ID = 1001;
	/**
	 * Table URIs map to MATCHED_SECURITY and table-slash-number URIs to MATCHED_SECURITY_ID;
	 * anything else gives NO_MATCH.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(PwdDbChecker.AUTHORITY, Security.TABLE_NAME, MATCHED_SECURITY);
		sUriMatcher.addURI(PwdDbChecker.AUTHORITY, Security.TABLE_NAME + "/#", MATCHED_SECURITY_ID);
	}

	/**
	 * With a projection map set, the query builder maps each requested column through this map,
	 * and every entry maps a name to itself.
	 */
	static final HashMap<String, String> SECURITY_PROJECTION_MAP;
	static {
		SECURITY_PROJECTION_MAP = new HashMap<String, String>();
		SECURITY_PROJECTION_MAP.put(Security._ID, Security._ID);
		SECURITY_PROJECTION_MAP.put(Security.QUALITY, Security.QUALITY);
		SECURITY_PROJECTION_MAP.put(Security.PASSWORD, Security.PASSWORD);
		SECURITY_PROJECTION_MAP.put(Security.USER_ID, Security.USER_ID);
		SECURITY_PROJECTION_MAP.put(Security.FINGER, Security.FINGER);
		SECURITY_PROJECTION_MAP.put(Security.FAKE_PASSWORD, Security.FAKE_PASSWORD);
		SECURITY_PROJECTION_MAP.put(Security.FAKE_USER_ID, Security.FAKE_USER_ID);
		SECURITY_PROJECTION_MAP.put(Security.FAKE_FINGER, Security.FAKE_FINGER);
		SECURITY_PROJECTION_MAP.put(Security.PWD_PROTECTION_QSTN_TYPE, Security.PWD_PROTECTION_QSTN_TYPE);
		SECURITY_PROJECTION_MAP.put(Security.PWD_PROTECTION_QSTN_CONTENT, Security.PWD_PROTECTION_QSTN_CONTENT);
		SECURITY_PROJECTION_MAP.put(Security.PWD_PROTECTION_ANSWER, Security.PWD_PROTECTION_ANSWER);
		SECURITY_PROJECTION_MAP.put(PwdDbChecker.COLUMN1, PwdDbChecker.COLUMN1);
		SECURITY_PROJECTION_MAP.put(PwdDbChecker.COLUMN2, PwdDbChecker.COLUMN2);
		SECURITY_PROJECTION_MAP.put(PwdDbChecker.COLUMN3, PwdDbChecker.COLUMN3);
		SECURITY_PROJECTION_MAP.put(PwdDbChecker.COLUMN4, PwdDbChecker.COLUMN4);
		
	}
	private SQLiteDatabase mDb;
	
	@Override
	public boolean onCreate() {
		return super.onCreate();

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = null;
		String inWhere = null;
		mDb = getDatabaseHelper().getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case MATCHED_SECURITY_ID:
				// There is no break: the id case adds its filter and then falls into the table
				// case for table, projection map and order. For .../security/5 the filter becomes
				// _id=5.
				inWhere = Security._ID + "=" + uri.getLastPathSegment();
			case MATCHED_SECURITY:
				qb.setTables(Security.TABLE_NAME);
				qb.setProjectionMap(SECURITY_PROJECTION_MAP);
				// An empty or null sort order falls back to newest first by _ID.
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Security.DEFAULT_ORDER_BY;
				} else {
					orderBy = sortOrder;
				}
				break;
			default:
			return null;
		}
		
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		if(inWhere != null){
			qb.appendWhere(inWhere);
		}
		// Load the content.
		if(mDb == null)
		{
			throw new IllegalStateException("Couldn't open database for " + uri);
		}
		
		c = qb.query(mDb, projection, selection, selectionArgs,
				null, null, orderBy);
		// Ties the cursor to the request URI so that changes sent through sendNotify can reach its
		// observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void sendNotify(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
	@Override
	public SQLiteOpenHelper getDatabaseHelper(Context context) {
		return new DatabaseHelper(context);
	}

	@Override
	public Uri insertInTransaction(Uri uri, ContentValues values,
			boolean callerIsSyncAdapter) {
		long rowId = 0;
		mDb = getDatabaseHelper().getWritableDatabase();
		try {
			switch (sUriMatcher.match(uri)) {
				case MATCHED_SECURITY:
					// Only whole-table URIs insert; an id URI leaves rowId at 0.
					rowId = mDb.insert(Security.TABLE_NAME, null, values);
					break;
			}
		} catch (SQLiteConstraintException e) {
		}
			
		// Append the row ID to the URI
		Uri uri1 = ContentUris.withAppendedId(uri, rowId);
		// A rowId above 0 means a row was added; its URI, for example .../security/7, is both
		// notified and returned.
		if (rowId > 0) {
	
			assert uri1 != null;
	
			// Notify any observers of the change in the data set
			sendNotify(uri1);
	
			return uri1;
		}
		
		return null;
	}

	@Override
	public int updateInTransaction(Uri uri, ContentValues values,
				String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		// Stays -1 for any URI other than the whole table, and only counts above 0 send a
		// notification.
		int count = -1;
		
		mDb = getDatabaseHelper().getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case MATCHED_SECURITY:
				count = mDb.update(Security.TABLE_NAME, values, selection, selectionArgs);
				break;
		}

		if (count > 0) {
			sendNotify(uri);
		}
		
		return count;
	}

	@Override
	public int deleteInTransaction(Uri uri, String selection,
				String[] selectionArgs, boolean callerIsSyncAdapter) {
		int affectedRows = 0;
		mDb = getDatabaseHelper().getWritableDatabase();
		if(mDb == null)
		{
			throw new IllegalStateException("Couldn't open database for " + uri);
		}
		String tableName = null;
		String finalWhere = selection;
		switch (sUriMatcher.match(uri)) {
			case MATCHED_SECURITY_ID:
				// An id URI narrows the caller's selection: for .../security/3 with selection
				// "q=?" the filter is _id=3 AND (q=?). It then falls through to set the table.
				finalWhere = Security._ID + "=" + ContentUris.parseId(uri)
						+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
			case MATCHED_SECURITY:
				tableName = Security.TABLE_NAME;
				break;
			default:
				// Unmatched URIs delete nothing and notify no one.
				return 0;
		}
		
		affectedRows = mDb.delete(tableName, finalWhere, selectionArgs);

		if (affectedRows > 0) {
			sendNotify(uri);
		}
		
		return affectedRows;
	}

}
