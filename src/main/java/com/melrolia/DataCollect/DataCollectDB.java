package com.melrolia.DataCollect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.Common.Const;

/**
 * Queue of records waiting for upload. Each write first drops records older than MAX_KEEP_TIME,
 * and the oldest MIN_EVENT_NUMBER records when the queue's bytes exceed MAX_DATABASE_SIZE.
 */
public class DataCollectDB extends SQLiteOpenHelper {
	private static final String TABLE = "events";

	public DataCollectDB(Context context) {
		super(context, "DataCollect.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, context INTEGER,"
				+ " event INTEGER, gen_time INTEGER, dur_time INTEGER, value BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int iOld, int iNew) {
	}

	public synchronized int getDBSize() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public synchronized Event[] readFromDB(int iFrom, int iCount) {
		Cursor c = getReadableDatabase().rawQuery("SELECT _id, context, event, gen_time, dur_time, value FROM "
				+ TABLE + " ORDER BY _id LIMIT ? OFFSET ?", new String[] { "" + iCount, "" + iFrom });
		try {
			Event[] events = new Event[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				events[i] = new Event(c.getShort(1), c.getShort(2), c.getBlob(5));
				events[i].m_lId = c.getLong(0);
				events[i].m_lGenTime = c.getLong(3);
				events[i].m_iDurTime = c.getInt(4);
			}
			return events;
		} finally {
			c.close();
		}
	}

	public synchronized long flushToDB(Event event) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, "gen_time < ?", new String[] { "" + (System.currentTimeMillis() - Const.MAX_KEEP_TIME) });
		Cursor c = db.rawQuery("SELECT COUNT(*) * " + Event.HEAD_SIZE + " + IFNULL(SUM(LENGTH(value)), 0) FROM " + TABLE, null);
		long lSize = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		if (lSize > Const.MAX_DATABASE_SIZE) {
			Event[] events = readFromDB(Const.MIN_EVENT_NUMBER - 1, 1);
			if (events.length > 0)
				deleteFromDB(events[0].m_lId, true);
		}
		ContentValues cv = new ContentValues();
		cv.put("context", event.m_shContext);
		cv.put("event", event.m_shEvent);
		cv.put("gen_time", event.m_lGenTime);
		cv.put("dur_time", event.m_iDurTime);
		cv.put("value", event.m_byValue);
		return db.insert(TABLE, null, cv);
	}

	public synchronized void updateTimeToDB(long lId, long lAddTime) {
		getWritableDatabase().execSQL("UPDATE " + TABLE + " SET dur_time = dur_time + ? WHERE _id = ?",
				new Object[] { lAddTime, lId });
	}

	/**
	 * Deletes the record lId, or with bUpTo every record up to and including it.
	 */
	public synchronized void deleteFromDB(long lId, boolean bUpTo) {
		getWritableDatabase().delete(TABLE, bUpTo ? "_id <= ?" : "_id = ?", new String[] { "" + lId });
	}
}
