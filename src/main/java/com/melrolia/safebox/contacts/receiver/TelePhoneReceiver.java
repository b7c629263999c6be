/*
 * Watches outgoing-call and phone-state broadcasts before KitKat and, for numbers stored as
 * private phone rows in the SafeBox provider, attaches a PhoneStateListener through
 * SafeBoxPhoneManager. The last number, the context and two outgoing flags live in fields that the
 * broadcasts write and the listener reads later. When the call goes idle, the listener passes the
 * number and context to MessageUtils.mHandler to record the call. Incoming calls from a contact
 * whose answer_call value is 0 are ended and announced with a notification.
 */
package com.melrolia.safebox.contacts.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melrolia.safebox.contacts.phoneManager.SafeBoxPhoneManager;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.MessageUtils;
import com.melrolia.safebox.contacts.utils.Utils;

import java.util.HashMap;

public class TelePhoneReceiver extends BroadcastReceiver {

	private final static String TAG = "TelePhoneReceiver";
	/**
	 * Stored so the listener can hand a context to the handler after onReceive has returned.
	 */
	private Context mContext;
	private SafeBoxPhoneManager safeBoxPhone = null;
	/**
	 * Set by an outgoing call or by a phone-state broadcast that carries an incoming number, then
	 * read by the listener when the call goes idle.
	 */
	private String number;
	/**
	 * Set once an outgoing call to a private contact is seen; nothing in this class resets it.
	 */
	private boolean mOutGoing = false;
	/**
	 * Starts false, so the first idle report after an outgoing call only sets it and later idle
	 * reports save the call.
	 */
	private boolean mSaveOutGoing = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Utils.hasKitKat() == false) { // only handled before KitKat
			try
			{
				mContext = context; // keep the latest context
				// The manager is created once per receiver instance and reused on later
				// broadcasts.
				if (safeBoxPhone == null) {
					safeBoxPhone = new SafeBoxPhoneManager(context);
				}
				if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
					number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

					if (null != number) {
						if (isPrivateContacts(context, number)) {
							mOutGoing = true;
							safeBoxPhone.setPhoneStateListener(listener);
						}
						Log.i(TAG, "onReceive-out-number:" + number);
					}

				}
				else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					// The incoming number is read from the intent only when getCallState returns
					// true. Otherwise the number kept from an earlier broadcast is used.
					boolean state = safeBoxPhone.getCallState();
					if (state) {
						number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					}

					if (null != number) {
						String contact_id = getContactId(context, number);
						if (null != contact_id) {
							// The listener is attached for any private contact, so the call is
							// recorded on idle whether or not it is rejected.
							safeBoxPhone.setPhoneStateListener(listener);
							// When the contact may not call, audioSilentEndCall is invoked and
							// MessageUtils posts a notification in place of the call.
							if (isCanNotCall(context, contact_id)) {
								safeBoxPhone.audioSilentEndCall();
								MessageUtils.showNotifition(context, contact_id, number);
							}
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "onReceive--number:" + number);
		}

	}

	private PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.e(TAG, "isOrderedBroadcast()=CALL_STATE_IDLE" + number);
					if (number == null) {
						break;
					}
					// For an outgoing call, the first idle report only sets mSaveOutGoing, and the
					// next idle report calls saveTelePhone.
					if (mOutGoing) // outgoing
					{
						if (mSaveOutGoing) {
							saveTelePhone();
						}
						mSaveOutGoing = true;
					}
					else { // incoming
						// An incoming call is saved on every idle report once a number is known.
						saveTelePhone();
					}

					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.e(TAG, "isOrderedBroadcast()=CALL_STATE_OFFHOOK" + number);
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					Log.e(TAG, "isOrderedBroadcast()=CALL_STATE_RINGING" + number);
					break;
			}

		}
	};

	/**
	 * Returns true when a SafeBox phone row matches the dialled number under PHONE_NUMBERS_EQUAL.
	 * No match or a query error gives false.
	 */
	public boolean isPrivateContacts(Context context, String number) {
		boolean result = false;
		String selection = ContactsContract.Data.MIMETYPE + " = ? AND PHONE_NUMBERS_EQUAL("
				+ ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?" + ")";
		ContentResolver resolver = context.getContentResolver();
		Cursor mCoursor = resolver.query(SafeBoxContacts.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID,
		}, selection, new String[] { "vnd.melrolia.cursor.item/phone", number },
				null);
		try {
			if (mCoursor != null && mCoursor.moveToFirst()) {
				// private contacts
				result = true;
			}

		} catch (Exception e) {
		} finally {
			if (mCoursor != null) {
				mCoursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns the contact id of the first matching phone row, or null when the number is null,
	 * nothing matches or the query fails.
	 */
	public String getContactId(Context context, String incomingNumber) {
		String result = null;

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
					// private contacts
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

	/**
	 * Returns true only when the contact's answer_call row exists and its DATA1 reads as 0. A
	 * missing row, any other value or a query error gives false, so calls are allowed by default.
	 */
	public boolean isCanNotCall(Context context, String contact_id) {
		boolean result = false;
		ContentResolver resolver = context.getContentResolver();
		Cursor mCoursor = null;
		try {
			String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
			mCoursor = resolver.query(SafeBoxContacts.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.DATA1 },
					selection,
					new String[] { "vnd.melrolia.cursor.item/answer_call",
							contact_id },
					null);

			Log.i(TAG, "isCanCall---:" + mCoursor);
			if (mCoursor != null && mCoursor.moveToFirst()) {
				int dataNum = mCoursor.getInt(0);
				if (dataNum == 0) {
					result = true;
				}
				else {
					result = false;
				}
			}
		} catch (Exception e) {
		} finally {
			if (mCoursor != null) {
				mCoursor.close();
			}
		}

		return result;
	}

	private void saveTelePhone() {
		Message message = new Message();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("number", number);
		map.put("mContext", mContext);
		message.obj = map;
		message.what = 111;
		// Pending messages with what 111 are removed first, so several idle reports within 800 ms
		// lead to a single save carrying the last number and context.
		MessageUtils.mHandler.removeMessages(111);
		MessageUtils.mHandler.sendMessageDelayed(message, 800);
	}

}
