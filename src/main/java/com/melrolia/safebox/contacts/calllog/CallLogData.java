/*
 * Holds one call log entry as an item of the edit list, together with the column names to query
 * for it.
 */
package com.melrolia.safebox.contacts.calllog;

import com.melrolia.safebox.contacts.EditListFragment;

public class CallLogData extends EditListFragment.EditItem {

	public int callId;
	public String callNumber;
	public String callDate;
	public String callTime;
	public int callType;
	public String callDuration;
	public String contactId;
	public String displayName;

	/**
	 * Arguments come in a different order from the fields: date, time and type precede number.
	 */
	public CallLogData(String date, String time, int type, String number,
			String duration, int id, String contactId, String displayName) {
		callDate = date;
		callTime = time;
		callType = type;
		callNumber = number;
		callDuration = duration;
		// id is inherited from EditListFragment.EditItem rather than declared here.
		this.id = id;
		this.contactId = contactId;
		this.displayName = displayName;
	}

	public final static String[] PROJECTION = { "_id",
			"number", "type", "date",
			"duration", "contact_id",
			"display_name" };
}
