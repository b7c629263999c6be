/*
 * Holds the shared keys and values for the contacts, call log and message screens: intent action
 * names, intent extra keys, message type codes and call log filter codes. It also holds a
 * projection for the SMS provider, with a matching set of column indexes. Callers pass these
 * values between activities; for example, SafeBoxMainActivity reads SAFEBOX_MAIN_INDEX and sends
 * INSERT_ACTION with CONTACT_URI or CONTACT_NUMBER.
 */
package com.melrolia.safebox.contacts;

import android.net.Uri;

public class Constants {
    /**
     * Custom intent action strings. INSERT_ACTION is the action SafeBoxMainActivity fires after a
     * contact, call log entry or message sender has been picked.
     */
    public static final String EDITOR_ACTION = "com.melrolia.safebox.contacts.editor.EDITOR";
    public static final String INSERT_ACTION = "com.melrolia.safebox.contacts.editor.INSERT";
    public static final String PICK_SINGLE_PHONE_ACTION = "com.melrolia.safebox.contacts.list.PICK_SINGLE_PHONE";
    public static final String PICK_MULTI_PHONE_ACTION = "com.melrolia.safebox.contacts.list.PICK_MULTI_PHONE";
    public static final String SMS_AUTHORITY = "sms";
    /**
     * Built from its own "sms" literal rather than from SMS_AUTHORITY, so a change to one of the
     * two must be made to the other by hand.
     */
    public static final Uri SMS_URI = Uri.parse("content://" + "sms");

    //mms
    public static final String SAFEBOX_MAIN_INDEX = "Safebox_main_index";
    /**
     * These codes match the values of the platform SMS provider's "type" column, so they can be
     * compared directly with SmsQuery.TYPE reads.
     */
    public static final int MESSAGE_TYPE_ALL = 0;
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;
    //end mms

    //contacts
    public static final String CONTACT_URI = "contact_uri";
    public static final String CONTACT_NUMBER = "contact_number";
    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_ID = "contact_id";
    public static final String CONTACT_IDS = "contact_ids";
    public static final String CONTACT_KITKAT_RESTORE = "contact_restore_kitkat";
    public static final String CONTACT_NUMBERS = "contact_numbers";

    //end contacts

    // Call log type for calls filtering: show all calllog, only
    // incoming(received) calls, only outgoing(dialed) calls or
    // missed calls.
    public static final String CALLLOG_TYPE = "calllog_type";
    /**
     * These values are Strings, not ints, so compare them with equals.
     */
    public static final String CALLLOG_TYPE_ALL = "0";
    public static final String CALLLOG_TYPE_IN = "1";
    public static final String CALLLOG_TYPE_OUT = "2";
    public static final String CALLLOG_TYPE_MISSCALL = "3";

    // add System SMS data base information
    public interface SmsQuery{
        /**
         * The order of this array fixes the column index constants below.
         */
        public static final String[] PROJECT = {
                "_id",// 0
                "address",
                "date",
                "body",
                "read",// 4
                "type",
                "thread_id",
                "service_center",//7
                "locked"};

        /**
         * Each constant is the position of its column in PROJECT. For example, BODY = 3 reads
         * "body" from a cursor queried with PROJECT. Any reordering of PROJECT must be matched
         * here.
         */
        int _ID = 0;
        int ADDRESS =1;
        int DATE = 2;
        int BODY = 3;
        int READ = 4;
        int TYPE = 5;
        int THREAD_ID = 6;
        int SERVICE_CENTER = 7;
        int LOCKED = 8;
    }
    public static final String ADDRESS = "address";

    // Bundle key, uri of Data to be edited.
    public final static String DATA_URI = "data_uri";
}
