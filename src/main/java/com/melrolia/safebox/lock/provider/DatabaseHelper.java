/*
 * Opens the security database at a file path in a dot-named folder under the external storage
 * directory, not in the app's private database folder. On first creation it builds the table and
 * adds one default row. Upgrades from version 1 or below go to updateVersion1.
 */
package com.melrolia.safebox.lock.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.melrolia.safebox.lock.provider.PwdDbChecker.Security;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DIR_NAME = ".com.melrolia.safebox";
	public static final String DATABASE_NAME = "security.db";
	public static final int DATABASE_VERSION = 1;
	public static final String SEPARATOR = "/";
	/**
	 * Evaluated once, when the class loads.
	 */
	public static String DB_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + SEPARATOR + DIR_NAME;

	public DatabaseHelper(Context context) {
		super(context, DB_DIR + SEPARATOR + DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Security.TABLE_CREATE.toString());
		db.execSQL(Security.INSERT_DEFALUT.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= 1) {
			updateVersion1(db);
		}
	}

	private void updateVersion1(SQLiteDatabase db) {	
	}

}
