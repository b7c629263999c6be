/*
 * Holds one SMS row as an editable list item, plus the column lists used to query such rows. Each
 * constructor parses the string _id into the inherited id and copies the rest of its arguments.
 * Fields a constructor does not take keep their defaults: a null contact name, or a zero
 * contact_id or repeat.
 */
package com.melrolia.safebox.contacts.message;

import android.provider.Telephony.Sms;

import com.melrolia.safebox.contacts.EditListFragment;

public class MessageData extends EditListFragment.EditItem{
	String address;
	String body;
	String contactname;
	long date;
	int type;
	/**
	 * Set from the repeat column, the COUNT(*) alias in PROJECTION, by the constructors that take
	 * a count.
	 */
	int repeat;
	/**
	 * Long.valueOf throws NumberFormatException when _id is not a decimal number, so every
	 * constructor needs a numeric id.
	 */
	public MessageData(String _id,String address, String body,long date, int type){
		this.id = Long.valueOf(_id);
		this.address = address;
		this.body = body;
		this.date = date;
		this.type = type;
	}
	public MessageData(String _id,String address, String body,long date, int type, int count){
		this.id = Long.valueOf(_id);
		this.address = address;
		this.body = body;
		this.date = date;
		this.type = type;
		this.repeat = count;
	}
	public MessageData(String _id, String address, String body, String contactname, long date, int type, int repeat) {
		this.id = Long.valueOf(_id);
		this.address = address;
		this.body = body;
		this.contactname = contactname;
		this.date = date;
		this.type = type;
		this.repeat = repeat;
	}
	long contact_id;
	public MessageData(String _id, long contact_id, String address, String body, String contactname, long date, int type, int repeat) {
		this.id = Long.valueOf(_id);
		this.contact_id = contact_id;
		this.address = address;
		this.body = body;
		this.contactname = contactname;
		this.date = date;
		this.type = type;
		this.repeat = repeat;
	}

	public MessageData(String _id, long contact_id, String address, String body, String contactname, long date, int type) {
		this.id = Long.valueOf(_id);
		this.contact_id = contact_id;
		this.address = address;
		this.body = body;
		this.contactname = contactname;
		this.date = date;
		this.type = type;
	}
	/**
	 * COUNT(*) AS repeat gives a per-group count only when the query using this projection groups
	 * its rows.
	 */
	public static String[] PROJECTION = new String[] {Sms._ID, Sms.ADDRESS, Sms.BODY, "name", Sms.DATE, Sms.TYPE, "COUNT(*) AS repeat"};
	public static String[] DETAIL_PROJECTION = new String[] {Sms._ID, Sms.ADDRESS, Sms.BODY, "name", Sms.DATE, Sms.TYPE,"display_name", "contact_id"};
}
