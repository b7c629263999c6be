package com.melrolia.safebox.contacts.calllog;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

/**
 * Reads one private call log row (CallLogData.PROJECTION) with its date and time formatted for
 * display.
 */
public class CallLogUtils {

	public static CallLogData getCallLogData(Context context, Cursor cursor) {
		long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
		String callDate = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE) + " "
				+ DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_WEEKDAY);
		String callTime = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME);
		String duration = DateUtils.formatElapsedTime(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
		return new CallLogData(callDate, callTime, cursor.getInt(cursor.getColumnIndexOrThrow("type")),
				cursor.getString(cursor.getColumnIndexOrThrow("number")), duration,
				cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("contact_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("display_name")));
	}
}
