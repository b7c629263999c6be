/*
 * Intercepts incoming SMS broadcasts on devices older than KitKat and diverts messages whose
 * sender matches a private phone row in the SafeBox data provider. onReceive decodes the first PDU
 * and looks up the sender with getContactId. Only when a contact id comes back does it join the
 * body from every PDU, abort the broadcast, store the text through saveMessage and post a
 * notification through showNotifition. The notification title comes from MessageUtils.getFakeName
 * and its text from the contact's fake_message data row.
 */
package com.melrolia.safebox.contacts.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.message.MessageDetailActivity;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.MessageUtils;
import com.melrolia.safebox.contacts.utils.Utils;

public class SMSReceiver extends BroadcastReceiver {
	private final String TAG = "SMSReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "SMSReceiver");
		Log.i(TAG, "SMSReceiver, isOrderedBroadcast()=" + isOrderedBroadcast());
		SmsMessage[] smsMessage;
		Object[] objPdus = null;
		Bundle bundle = null;

		// On KitKat and later the method returns without touching the broadcast.
		if (Utils.hasKitKat() == false) { // only handled before KitKat
			try {
				bundle = intent.getExtras();
				objPdus = (Object[]) bundle.get("pdus");
				smsMessage = new SmsMessage[objPdus.length];
				// Only the first PDU is decoded before the lookup, because the sender address is
				// read from it alone.
				smsMessage[0] = SmsMessage.createFromPdu((byte[]) objPdus[0]);

				// check CONTACTS
				String contact_id = getContactId(context, smsMessage[0]); // if
																			// not
																			// private
																			// contact,then
																			// return
				if (null != contact_id) {
					// A long SMS arrives as several PDUs, and their bodies are joined in order.
					// For example, parts "Hel" and "lo" become "Hello", which is stored as one
					// row.
					StringBuilder body = new StringBuilder();
					for (int i = 0; i < objPdus.length; i++) {
						smsMessage[i] = SmsMessage.createFromPdu((byte[]) objPdus[i]);
						// abortBroadcast stops lower-priority receivers of the ordered broadcast
						// from getting a message from a private contact.
						abortBroadcast();

						body.append(smsMessage[i].getMessageBody());
					}

					// Address, service centre and timestamp come from the first PDU, while the
					// body is the joined text.
					saveMessage(context, smsMessage[0], body.toString());
					showNotifition(context, contact_id, smsMessage[0]);
					return;
				}

			} catch (Exception e) {
				// Any failure, such as a missing "pdus" extra or a lookup error, is only printed,
				// and the broadcast then goes on to other receivers.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when at least one phone row in the SafeBox data provider matches the sender
	 * under PHONE_NUMBERS_EQUAL, which compares numbers loosely rather than as exact strings. A
	 * query error leaves the result false.
	 */
	public boolean isPrivateContacts(Context c, SmsMessage msgs) {
		boolean result = false;
		String selection = ContactsContract.Data.MIMETYPE + " = ? AND PHONE_NUMBERS_EQUAL("
				+ ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?" + ")";
		String incomingNumber = msgs.getDisplayOriginatingAddress();
		ContentResolver mResolver = c.getContentResolver();
		Cursor c1 = mResolver.query(SafeBoxContacts.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID,
				}, selection,
				new String[] { "vnd.melrolia.cursor.item/phone", incomingNumber },
				null);

		try {
			if (c1 != null && c1.moveToFirst()) {
				result = true;
			}

		} catch (Exception e) {

		} finally {
			if (c1 != null) {
				c1.close();
			}
		}
		return result;
	}

	/**
	 * Stores one PDU's own body with the same keys as the telephony SMS table, where type 1 marks
	 * a received message.
	 */
	public void saveMessage(Context context, SmsMessage msgs) {
		ContentValues values = new ContentValues();
		values.put("address", msgs.getDisplayOriginatingAddress());
		values.put("body", msgs.getMessageBody());
		values.put("service_center", msgs.getServiceCenterAddress());
		values.put("date", msgs.getTimestampMillis());
		values.put("type", 1);

		ContentResolver resolver = context.getContentResolver();
		Uri uri = SafeBoxContacts.PSms.SMS_URI;
		resolver.insert(uri, values);
	}

	/**
	 * Uses the same row layout as the two-argument form, but takes the body from the caller so a
	 * multipart text is stored whole.
	 */
	public void saveMessage(Context context, SmsMessage msgs, String messageBody) {
		ContentValues values = new ContentValues();
		values.put("address", msgs.getDisplayOriginatingAddress());
		values.put("body", messageBody);
		values.put("service_center", msgs.getServiceCenterAddress());
		values.put("date", msgs.getTimestampMillis());
		values.put("type", 1);

		ContentResolver resolver = context.getContentResolver();
		Uri uri = SafeBoxContacts.PSms.SMS_URI;
		resolver.insert(uri, values);
	}

	public void showNotifition(Context context, String contac_id, SmsMessage msgs) {
		String name = MessageUtils.getFakeName(context, contac_id);
		String contentStr = getFakeContent(context, contac_id);

		Intent intent = new Intent(context, MessageDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("address", msgs.getDisplayOriginatingAddress());
		intent.putExtras(bundle);
		// With request code 0 and FLAG_UPDATE_CURRENT, each new notification replaces the extras
		// of the same pending intent, so a tap opens MessageDetailActivity with the latest sender
		// address.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 将Intent封装到PendingIntent中，点击通知的消息后，调用封装在PendingIntent中的Intent

		// notification
		Notification.Builder buidler = new Notification.Builder(context)
				.setContentTitle(name == null ? context.getString(R.string.new_notifaction) : name).setSmallIcon(
						R.drawable.ic_safebox).setContentIntent(contentIntent);
		// The text line is set only when a non-empty fake message is stored, and the title falls
		// back to the generic string when the fake name is null.
		if (contentStr != null && !"".equals(contentStr)) {
			buidler.setContentText(contentStr);
		}
		Notification noti = buidler.getNotification();
		// This assignment replaces any flags the builder set with FLAG_AUTO_CANCEL alone, so the
		// notification disappears once tapped.
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the id R.string.message is fixed, each new message replaces the previous
		// notification instead of stacking.
		manager.notify(R.string.message, noti);
	}

	/**
	 * Reads DATA1 of the contact's fake_message row and returns null when there is no row, the
	 * query fails or the stored text is empty.
	 */
	private String getFakeContent(Context context, String contac_id) {
		String result = null;
		ContentResolver resolver = context.getContentResolver();
		String selection = ContactsContract.Data.MIMETYPE + " = ? AND "
				+ ContactsContract.Data.CONTACT_ID + " = ?";
		Cursor mCoursor = resolver.query(SafeBoxContacts.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA1 },
				selection,
				new String[] {
						"vnd.melrolia.cursor.item/fake_message",
						contac_id
				},
				null);
		try {
			if (mCoursor != null && mCoursor.moveToFirst()) {
				result = mCoursor.getString(0);
			}
		} catch (Exception e) {
		} finally {
			if (mCoursor != null) {
				mCoursor.close();
			}
		}

		// "".endsWith(result) is true only when result is empty, so an empty string is turned into
		// null here.
		if (result != null && "".endsWith(result)) {
			result = null;
		}
		return result;

	}

	/**
	 * Returns the contact id from the first phone row matching the sender. It returns null when
	 * the address is null, nothing matches or the query fails, and onReceive treats null as a
	 * number that is not private.
	 */
	public String getContactId(Context context, SmsMessage msgs) {
		String result = null;

		String incomingNumber = msgs.getDisplayOriginatingAddress();
		if (null != incomingNumber) {
			String selection = ContactsContract.Data.MIMETYPE + " = ? AND PHONE_NUMBERS_EQUAL("
					+ ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?" + ")";
			ContentResolver resolver = context.getContentResolver();
			Cursor mCoursor = resolver.query(SafeBoxContacts.Data.CONTENT_URI, new String[] { ContactsContract.Data.CONTACT_ID,
			}, selection, new String[] { "vnd.melrolia.cursor.item/phone",
					incomingNumber },
					null);
			try {
				if (mCoursor != null && mCoursor.moveToFirst()) {
					result = mCoursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (mCoursor != null) {
					mCoursor.close();
				}
			}
		}
		return result;
	}
}
