/*
 * Creates and migrates the SQLCipher database behind the contacts provider, stored under
 * Utils.DB_DIR. The schema has four tables (calllog, contacts, data, sms) and three views.
 * view_data attaches each data row's contact name and photo id. view_calllog and view_sms attach
 * the matching contact to each call or message by comparing its number with phone-type data rows.
 * All SQL is built from the constants in SafeBoxContacts, so renaming a constant there changes the
 * schema here. Every statement goes through a private execSQL wrapper that prints and swallows
 * errors, so a failing statement does not stop the ones after it.
 */
package com.melrolia.safebox.contacts.provider;

import android.content.Context;

import com.melrolia.safebox.contacts.provider.SafeBoxContacts.CallLog;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts.Contacts;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts.Data;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts.PSms;
import com.melrolia.safebox.util.Utils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SafeBoxContactsDatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "SafeBoxContacts.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for existing files; moving from 1 to 2
	 * runs updateFromVersion1, which adds group_id to sms.
	 */
	public static final int DATABASE_VERSION = 2;
	/**
	 * Kept as a StringBuilder and turned into SQL with toString() in onCreate, so anything
	 * appended to it elsewhere would change the statement.
	 */
	private static final StringBuilder DATABASE_TABLE_CALLLOG_CREATE = new StringBuilder(
			"CREATE TABLE IF NOT EXISTS ").append(SafeBoxContacts.CallLog.TABLE_NAME)
			.append(" (")
			.append(SafeBoxContacts.CallLog.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
			.append(SafeBoxContacts.CallLog.NUMBER + " TEXT,")
			.append(SafeBoxContacts.CallLog.TYPE + " INTEGER,")
			.append(SafeBoxContacts.CallLog.DATE + " LONG,")
			.append(SafeBoxContacts.CallLog.DURATION + " LONG,")
			.append(SafeBoxContacts.CallLog.IS_DELETED + " INTEGER DEFAULT 0,")
			.append("constraint CallLog unique(").append(SafeBoxContacts.CallLog.ID).append(")")
			.append(");");

	private static final StringBuilder DATABASE_TABLE_CONTACTS_CREATE = new StringBuilder(
			"CREATE TABLE IF NOT EXISTS ")
			.append(SafeBoxContacts.Contacts.TABLE_NAME)
			.append(" (")
			.append(SafeBoxContacts.Contacts._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
			.append(SafeBoxContacts.Contacts.DISPLAY_NAME + " TEXT,")
			.append(SafeBoxContacts.Contacts.SORT_KEY + " TEXT,")
			.append(SafeBoxContacts.Contacts.PHOTO_ID + " INTEGER")
			.append(");");

	/**
	 * Each data row needs a contact_id and a mimetype; the three value columns are free text whose
	 * meaning depends on the mimetype.
	 */
	private static final StringBuilder DATABASE_TABLE_DATA_CREATE = new StringBuilder(
			"CREATE TABLE IF NOT EXISTS ")
			.append(SafeBoxContacts.Data.TABLE_NAME)
			.append(" (")
			.append(SafeBoxContacts.Data._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
			.append(SafeBoxContacts.Data.CONTACT_ID + " INTEGER NOT NULL,")
			.append(SafeBoxContacts.Data.MIMEYPTE + " TEXT NOT NULL,")
			.append(SafeBoxContacts.Data.DATA1 + " TEXT,")
			.append(SafeBoxContacts.Data.DATA2 + " TEXT,")
			.append(SafeBoxContacts.Data.DATA3 + " TEXT")
			.append(");");
	/**
	 * This is an inner join, so data rows whose contact_id has no contacts row are left out of the
	 * view.
	 */
	public static final String VIEW_DATA_CREATE = new StringBuilder(
				" CREATE VIEW ")
				.append("IF NOT EXISTS ")
				.append(SafeBoxContacts.Data.VIEW_NAME).append(" AS SELECT ")
				.append(Data.TABLE_NAME).append('.').append(Data._ID).append(", ")
				.append(Data.TABLE_NAME).append('.').append(Data.CONTACT_ID).append(", ")
				.append(Data.TABLE_NAME).append('.').append(Data.MIMEYPTE).append(", ")
				.append(Data.TABLE_NAME).append('.').append(Data.DATA1).append(", ")
				.append(Data.TABLE_NAME).append('.').append(Data.DATA2).append(", ")
				.append(Data.TABLE_NAME).append('.').append(Data.DATA3).append(", ")
				.append(Contacts.TABLE_NAME).append('.').append(Contacts.DISPLAY_NAME).append(" AS ").append(SafeBoxContacts.Data.VIEW_DISPLAY_NAME).append(", ")
				.append(Contacts.TABLE_NAME).append('.').append(Contacts.PHOTO_ID).append(" AS ").append(SafeBoxContacts.Data.VIEW_PHOTO_ID)
				.append(" FROM ").append(Data.TABLE_NAME)
				.append(" JOIN ").append(Contacts.TABLE_NAME)
				.append(" ON ").append(Data.TABLE_NAME).append('.').append(Data.CONTACT_ID).append(" = ").append(Contacts.TABLE_NAME).append('.').append(Contacts._ID)
				.append("; ").toString();

	/**
	 * type defaults to 2 when an insert leaves it out; the other message fields, including
	 * thread_id, read and locked, are stored as TEXT.
	 */
	private static final StringBuilder DATABASE_TABLE_MESSAGE_CREATE = new StringBuilder(
			"CREATE TABLE IF NOT EXISTS ")
			.append(SafeBoxContacts.PSms.TABLE_NAME).append("( ")
			.append(SafeBoxContacts.PSms._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append(SafeBoxContacts.PSms.CONTACTNAME).append(" TEXT ,")
			.append(SafeBoxContacts.PSms.BODY).append(" TEXT ,")
			.append(SafeBoxContacts.PSms.ADDRESS).append(" TEXT ,")
			.append(SafeBoxContacts.PSms.SMS_SERVICE_CENTER).append(" TEXT ,")
			.append(SafeBoxContacts.PSms.THREAD_ID).append(" TEXT ,")
			.append(SafeBoxContacts.PSms.SMS_RECORD_LOCKED).append(" TEXT ,")
			.append(SafeBoxContacts.PSms.READ).append(" TEXT ,")
			.append(SafeBoxContacts.PSms.GROUP_ID).append(" TEXT ,")
			.append(SafeBoxContacts.PSms.TYPE).append(" INTEGER DEFAULT 2,")
			.append(SafeBoxContacts.PSms.DATE).append(" LONG ")
			.append(" );");

	/**
	 * Each call is joined to every PHONE_TYPE data row whose data1 PHONE_NUMBERS_EQUAL treats as
	 * the same number, then to that row's contact. Grouping by calllog._id keeps one row per call
	 * when several phones match. Both joins are inner, so calls with no matching contact phone do
	 * not appear. number, type, date and duration are unqualified; they resolve to calllog only
	 * because data and contacts have no columns of those names.
	 */
	public static final String VIEW_CALLLOG = new StringBuilder(" CREATE VIEW ")
		.append("IF NOT EXISTS ")
		.append(SafeBoxContacts.CallLog.VIEW_NAME).append(" as select ").append(CallLog.TABLE_NAME).append('.').append(CallLog.ID).append(", ")
		.append(CallLog.NUMBER).append(", ")
		.append(CallLog.TYPE).append(", ")
		.append(CallLog.DATE).append(", ")
		.append(CallLog.DURATION).append(", ")
		.append(Contacts.TABLE_NAME).append('.').append(Contacts._ID).append(" as contact_id").append(", ")
		.append(Contacts.TABLE_NAME).append('.').append(Contacts.DISPLAY_NAME)
		.append(" from ").append(CallLog.TABLE_NAME).append(" join ").append(Data.TABLE_NAME)
		.append(" on ").append(Data.MIMEYPTE).append(" = ").append('\'').append(SafeBoxContacts.Mimetype.PHONE_TYPE).append('\'')
		.append(" and PHONE_NUMBERS_EQUAL(").append(CallLog.NUMBER).append(", ").append(Data.DATA1).append(", 1) ")
		.append("join ").append(Contacts.TABLE_NAME)
		.append(" on ").append(Data.TABLE_NAME).append('.').append(Data.CONTACT_ID).append(" = ").append(Contacts.TABLE_NAME).append('.').append(Contacts._ID)
		.append(" group by ").append(CallLog.TABLE_NAME).append('.').append(CallLog.ID).toString();

	/**
	 * Uses the same matching as view_calllog, keyed on the message address, so messages from
	 * numbers that match no stored contact phone are left out. The unqualified message columns
	 * resolve to sms only because data and contacts have no columns with those names. The list
	 * includes group_id, so this view depends on that column existing.
	 */
	public static final String VIEW_SMS = new StringBuilder(" CREATE VIEW ")
		.append("IF NOT EXISTS ")
		.append(SafeBoxContacts.PSms.VIEW_NAME).append(" as select ").append(PSms.TABLE_NAME).append('.').append(PSms._ID).append(", ")
		.append(PSms.CONTACTNAME).append(", ")
		.append(PSms.BODY).append(", ")
		.append(PSms.ADDRESS).append(", ")
		.append(PSms.SMS_SERVICE_CENTER).append(", ")
		.append(PSms.THREAD_ID).append(", ")
		.append(PSms.SMS_RECORD_LOCKED).append(", ")
		.append(PSms.READ).append(", ")
		.append(PSms.TYPE).append(", ")
		.append(PSms.DATE).append(", ")
		.append(PSms.GROUP_ID).append(", ")
		.append(Contacts.TABLE_NAME).append('.').append(Contacts._ID).append(" as contact_id").append(", ")
		.append(Contacts.TABLE_NAME).append('.').append(Contacts.DISPLAY_NAME)
		.append(" from ").append(PSms.TABLE_NAME).append(" join ").append(Data.TABLE_NAME)
		.append(" on ").append(Data.MIMEYPTE).append(" = ").append('\'').append(SafeBoxContacts.Mimetype.PHONE_TYPE).append('\'')
		.append(" and PHONE_NUMBERS_EQUAL(").append(PSms.ADDRESS).append(", ").append(Data.DATA1).append(", 1) ")
		.append("join ").append(Contacts.TABLE_NAME)
		.append(" on ").append(Data.TABLE_NAME).append('.').append(Data.CONTACT_ID).append(" = ").append(Contacts.TABLE_NAME).append('.').append(Contacts._ID)
		.append(" group by ").append(PSms.TABLE_NAME).append('.').append(PSms._ID).toString();

	/**
	 * The file path is Utils.DB_DIR plus the file name. loadLibs loads SQLCipher's native
	 * libraries; it follows super() because Java requires the super call first, and it comes
	 * before any database is opened through this helper.
	 */
	public SafeBoxContactsDatabaseHelper(Context context) {
		super(context, new StringBuilder(String.valueOf(Utils.DB_DIR)).append("/").append(DATABASE_NAME).toString(), null, DATABASE_VERSION);
		SQLiteDatabase.loadLibs(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each view is created after the tables it reads.
		execSQL(db, DATABASE_TABLE_CALLLOG_CREATE.toString());
		execSQL(db, DATABASE_TABLE_CONTACTS_CREATE.toString());
		execSQL(db, DATABASE_TABLE_DATA_CREATE.toString());
		execSQL(db, VIEW_DATA_CREATE);
		execSQL(db, DATABASE_TABLE_MESSAGE_CREATE.toString());
		execSQL(db, VIEW_CALLLOG);
		execSQL(db, VIEW_SMS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion > newVersion) {
			if (oldVersion >= 2) {
				downgradeToVersion2(db);
			} else if (oldVersion >= 1) {
				downgradeToVersion1(db);
			}
			return;
		}
		// Only a database at version 1 or older is changed here; any other upgrade runs nothing.
		if (oldVersion <= 1) {
			updateFromVersion1(db);
		}
	}

	/**
	 * view_sms lists group_id, so it is dropped and rebuilt after the column is added; the IF NOT
	 * EXISTS in VIEW_SMS would otherwise keep the old view.
	 */
	private void updateFromVersion1(SQLiteDatabase db) {
		execSQL(db, "ALTER TABLE " + PSms.TABLE_NAME + " ADD group_id TEXT ;");
		execSQL(db, "DROP VIEW IF EXISTS " + PSms.VIEW_NAME);
		execSQL(db, VIEW_SMS);
	}

	private void downgradeToVersion2(SQLiteDatabase db) {
		downgradeToVersion1(db);
		execSQL(db, "DROP VIEW IF EXISTS " + PSms.VIEW_NAME);
		execSQL(db, VIEW_SMS);
	}

	/**
	 * Drops view_data and view_calllog and recreates them from the current definitions.
	 */
	private void downgradeToVersion1(SQLiteDatabase db) {
		execSQL(db, "DROP VIEW IF EXISTS " + Data.VIEW_NAME);
		execSQL(db, VIEW_DATA_CREATE);
		execSQL(db, "DROP VIEW IF EXISTS " + CallLog.VIEW_NAME);
		execSQL(db, VIEW_CALLLOG);
	}
	
	/**
	 * Errors are printed and swallowed, so callers cannot tell whether a statement ran.
	 */
	private void execSQL(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
