/*
 * Holds the contract for the security provider: its authority, content URIs, column names, and the
 * SQL that DatabaseHelper runs to create and seed the table. DataProvider matches URIs with
 * AUTHORITY and Security.TABLE_NAME, and builds its projection map from these column names.
 */
package com.melrolia.safebox.lock.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class PwdDbChecker {
	public static final String AUTHORITY = "com.melrolia.safebox.pwdchecker.provider";
	private static final String SCHEME = "content://";
	/**
	 * data1 to data4 are extra TEXT columns, which DataProvider's projection map also exposes.
	 */
	public static final String COLUMN1 = "data1";
	public static final String COLUMN2 = "data2";
	public static final String COLUMN3 = "data3";
	public static final String COLUMN4 = "data4";
	
	/**
	 * Joins SCHEME, AUTHORITY and the path with a slash; the Base variant adds a trailing slash,
	 * and the Pattern variant adds /#, the UriMatcher wildcard for a number.
	 */
	private static Uri getContentUri(String path) {
		return Uri.parse(SCHEME + AUTHORITY + "/" + path);
	}

	private static Uri getContentUriBase(String path) {
		return Uri.parse(SCHEME + AUTHORITY + "/" + path + "/");
	}

	private static Uri getContentUriPattern(String path) {
		return Uri.parse(SCHEME + AUTHORITY + "/" + path + "/#");
	}

	/**
	 * Names and URIs for the security table; BaseColumns supplies _ID, which the table uses as its
	 * autoincrement primary key.
	 */
	public static final class Security implements BaseColumns {
		private Security() {}

		// Path components
		public static final String PATH = "security";
	
		// Database components.
		public static final String TABLE_NAME = "security";

		public static final Uri CONTENT_URI = getContentUri(PATH);

		public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);

		public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);

		/**
		 * Newest rows first; DataProvider uses it when a query gives no sort order.
		 */
		public static final String DEFAULT_ORDER_BY = _ID + " DESC";

		public static final String QUALITY = "q";

		public static final String PASSWORD = "p";

		public static final String USER_ID = "u";

		public static final String FINGER = "f";
		
		public static final String FAKE_PASSWORD = "fp";

		public static final String FAKE_USER_ID = "fu";

		public static final String FAKE_FINGER = "ff";
		
		public static final String PWD_PROTECTION_QSTN_TYPE = "ppqt";
		
		public static final String PWD_PROTECTION_QSTN_CONTENT = "ppqc";
		
		public static final String PWD_PROTECTION_ANSWER = "ppa";
			
		/** SQL statement that creates the table */
		public static final StringBuilder TABLE_CREATE = new StringBuilder(
				"CREATE TABLE ").append(TABLE_NAME + " (")
				.append(_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
				.append(QUALITY + " TEXT,")
				.append(PASSWORD + " TEXT,")
				.append(USER_ID + " TEXT,")
				.append(FINGER + " TEXT,")
				.append(FAKE_PASSWORD + " TEXT,")
				.append(FAKE_USER_ID + " TEXT,")
				.append(FAKE_FINGER + " TEXT,")
				.append(PWD_PROTECTION_QSTN_TYPE + " INTEGER,")
				.append(PWD_PROTECTION_QSTN_CONTENT + " TEXT,")
				.append(PWD_PROTECTION_ANSWER + " TEXT,")
				.append(COLUMN1 + " TEXT,")
				.append(COLUMN2 + " TEXT,")
				.append(COLUMN3 + " TEXT,")
				.append(COLUMN4 + " TEXT")
				.append(");");
	    /**
	     * Seeds the eight listed columns with one value each, in column order; the question
	     * content, answer and data1 to data4 columns are left out and so stay NULL. DatabaseHelper
	     * runs this right after creating the table, so a fresh database starts with one row.
	     */
	    public static final StringBuilder INSERT_DEFALUT = new StringBuilder(
	                "INSERT INTO ").append(TABLE_NAME + " (")
	                .append(QUALITY + " ,")
	                .append(PASSWORD + " ,")
	                .append(USER_ID + " ,")
	                .append(FINGER + " ,")
	                .append(FAKE_PASSWORD + " ,")
	                .append(FAKE_USER_ID + " ,")
	                .append(FAKE_FINGER + " ,")
	                .append(PWD_PROTECTION_QSTN_TYPE)
	                .append(") VALUES ")
                    .append("(-1, \'\', -1, -1, '', -1, -1, -1)")
	                .append(";");
		/**
		 * Every column of the table, in the order it was created, with _ID first.
		 */
		public static final String[] Projection = { _ID, QUALITY, PASSWORD, USER_ID,
				FINGER, FAKE_PASSWORD, FAKE_USER_ID, FAKE_FINGER, PWD_PROTECTION_QSTN_TYPE, PWD_PROTECTION_QSTN_CONTENT, PWD_PROTECTION_ANSWER, COLUMN1,COLUMN2,COLUMN3,COLUMN4 };

	}
}
