package com.melrolia.safebox.contacts.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class SafeBoxContacts {
	public static final String AUTHORITY = "com.melrolia.safebox.contacts.provider";
	/**
	 * Generic names with the same values as Data.DATA1 to DATA3.
	 */
	public static final String COLUMN1 = "data1";
	public static final String COLUMN2 = "data2";
	public static final String COLUMN3 = "data3";

	public static final class Contacts implements BaseColumns {

		/**
		 * The table name for bind the contacts.
		 */
		public static final String TABLE_NAME = "contacts";

		/**
		 * The URI for access the contacts.
		 */
		public static final Uri CONTENT_URI = getContentUri(TABLE_NAME);

		/**
		 * Redeclares BaseColumns._ID with the same value, so either name can be used.
		 */
		public static final String _ID = "_id";

		/**
		 * The display name for contacts.
		 */
		public static final String DISPLAY_NAME = "display_name";

		/**
		 * The sort key column name.
		 */
		public static final String SORT_KEY = "sort_key";

		/**
		 * The photo id column name.
		 */
		public static final String PHOTO_ID = "photo_id";

		/**
		 * The default order by.
		 */
		public static final String DEFAULT_ORDER_BY = SORT_KEY;

	}

	public static final class Data implements BaseColumns {

		public static final String TABLE_NAME = "data";
		
		/**
		 * Names the view that joins data to contacts, adding display_name and photo_id to each
		 * data row.
		 */
		public static final String VIEW_NAME = "view_data";
		
		public static final Uri CONTENT_URI = getContentUri(TABLE_NAME);
		
		public static final String _ID = "_id";
		
		public static final String CONTACT_ID = "contact_id";
		
		public static final String DATA1 = "data1";

		public static final String DATA2 = "data2";
		
		public static final String DATA3 = "data3";
		
		/**
		 * Holds one of the Mimetype strings; it tells what data1 to data3 of the row contain.
		 */
		public static final String MIMEYPTE = "mimetype";
		
		public static final String VIEW_DISPLAY_NAME = "display_name";
		
		public static final String VIEW_PHOTO_ID = "photo_id";
		
	}

	/**
	 * Integer codes for kinds of phone number; values 4 to 6 are not defined here.
	 */
	public static final class PhoneType {
		public static final int HOME = 1;
		public static final int MOBILE = 2;
		public static final int WORK = 3;
		public static final int OHTER = 7;
	}

	public static final class CallLog implements BaseColumns {

		public static final Uri CONTENT_URI = getContentUri("calllog");

		public static final Uri CONTENT_URI_BASE = getContentUriBase("calllog");

		public static final Uri CONTENT_URI_PATTERN = getContentUriPattern("calllog");

		/**
		 * Points at view_calllog, which adds contact_id and display_name to calls whose number
		 * matches a stored contact phone.
		 */
		public static final Uri VIEW_URI = getContentUri("view_calllog");

		public static final String ID = "_id";

		public static final String TABLE_NAME = "calllog";

		public static final String VIEW_NAME = "view_calllog";

		public static final String NUMBER = "number";

		public static final String TYPE = "type";

		public static final String DATE = "date";
		
		public static final String DURATION = "duration";

		/**
		 * Values stored in the TYPE column.
		 */
		public static final int INCOMING_TYPE = 1;

		public static final int OUTGOING_TYPE = 2;

		public static final int MISSED_TYPE = 3;

		/**
		 * The default order by.
		 */
		public static final String DEFAULT_ORDER_BY = DATE + " desc";
		
		/**
		 * Flag column that the calllog table defaults to 0.
		 */
		public static final String IS_DELETED = "is_deleted";
		
		/**
		 * Private constructor: CallLog only holds constants.
		 */
		private CallLog(){};
	}

	public static final class PSms implements BaseColumns {

		/**
		 * Table URI for messages; here it is named SMS_URI rather than CONTENT_URI.
		 */
		public static final Uri SMS_URI = getContentUri("sms");

		public static final Uri VIEW_URI = getContentUri("view_sms");

		/**
		 * Stored as the column "name", which view_sms passes through alongside
		 * contacts.display_name.
		 */
		public static final String CONTACTNAME = "name";

		public static final String TABLE_NAME = "sms";

		public static final String VIEW_NAME = "view_sms";
		
		public static final String IS_DELETED = "is_deleted";
		
		/**
		 * The message column name.
		 */
		public static final String BODY = "body";
		public static final String ADDRESS = "address";
		
		public static final String SMS_SERVICE_CENTER = "service_center";
		/**
		 * The sms table defaults this to 2 when an insert leaves it out.
		 */
		public static final String TYPE = "type";
		public static final String THREAD_ID = "thread_id";
		public static final String DATE = "date";
		public static final String READ = "read";
		public static final String SMS_RECORD_LOCKED = "locked";
		public static final String GROUP_ID = "group_id";
		
	}

	private static final String SCHEME = "content://";

	protected static Uri getContentUri(String tableName) {
		return Uri.parse(SCHEME + AUTHORITY + "/" + tableName);
	}

	protected static Uri getContentUriBase(String tableName) {
		return Uri.parse(SCHEME + AUTHORITY + "/" + tableName + "/");
	}

	/**
	 * The "#" is literal text in the parsed Uri, meant for matching numeric ids rather than for
	 * querying.
	 */
	protected static Uri getContentUriPattern(String tableName) {
		return Uri.parse(SCHEME + AUTHORITY + "/" + tableName + "/#");
	}

	/**
	 * Values stored in Data.mimetype; view_calllog and view_sms join only rows with PHONE_TYPE.
	 */
	public static final class Mimetype {
		public static final String AUTO_BACK = "vnd.melrolia.cursor.item/auto_back";
		
		//fake message
		public static final String FAKE_MESSAGE = "vnd.melrolia.cursor.item/fake_message";
		
		//fake name
		public static final String FAKE_NAME = "vnd.melrolia.cursor.item/fake_name";
		
		public static final String SYSTEM_CONTACT_TYPE = "vnd.melrolia.cursor.item/system_contact";
		
		public static final String ANSWER_CALL_TYPE = "vnd.melrolia.cursor.item/answer_call";
		
		public static final String NAME_TYPE = "vnd.melrolia.cursor.item/name";
		
		public static final String PHONE_TYPE = "vnd.melrolia.cursor.item/phone";
		public static final String PHOTO_TYPE = "vnd.melrolia.cursor.item/photo";
	}

}
