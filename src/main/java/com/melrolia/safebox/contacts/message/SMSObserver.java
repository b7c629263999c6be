package com.melrolia.safebox.contacts.message;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.melrolia.safebox.contacts.Constants;
import com.melrolia.safebox.contacts.utils.MessageUtils;
import com.melrolia.safebox.contacts.utils.Utils;

/**
 * Watches the SMS store. On every change it rescans all messages, newest first, and posts the
 * matching ones to the handler.
 */
public class SMSObserver extends ContentObserver {

	private Context mContext;
	private ContentResolver mResolver;
	private Handler mHandler;

	public SMSObserver(Handler handler, Context context) {

		super(handler);

		mContext = context;
		mResolver = mContext.getContentResolver();
		mHandler = handler;

	}

	@Override
	public void onChange(boolean selfChange) {

		super.onChange(selfChange);

		Cursor query = mResolver.query(Constants.SMS_URI,
				Constants.SmsQuery.PROJECT, null, null, "_id DESC");

		// Any exception ends the scan without a trace; the finally block still closes the cursor.
		try {

			if (null != query) {

				if (query.moveToFirst()) {

					do {
						// These indices follow the column order of Constants.SmsQuery.PROJECT and
						// must change with it.
						int id = query.getInt(Constants.SmsQuery._ID);
						int type = query.getInt(Constants.SmsQuery.TYPE);
						String address = query.getString(Constants.SmsQuery.ADDRESS);
						String body = query.getString(Constants.SmsQuery.BODY);
						String date = query.getString(Constants.SmsQuery.DATE);
						String locked = query.getString(Constants.SmsQuery.LOCKED);
						String serviceCenter = query.getString(Constants.SmsQuery.SERVICE_CENTER);
						String threadId = query.getString(Constants.SmsQuery.THREAD_ID);

						MessageItem item = new MessageItem();

						item.setId(id);
						item.setType(type);
						item.setAddress(address);
						item.setBody(body);
						item.setDate(date);
						item.setLocked(locked);
						item.setService_center(serviceCenter);
						item.setThreadId(threadId);

						// Rows without a body are skipped.
						if (null == body)
							continue;

						// bodies starting with the 0x1D control character are skipped
						if (body.length() > 0 && body.charAt(0) == 29)
							continue;

						boolean isPrivateContacts = MessageUtils
								.isPrivateContacts(mContext, address);

						Message msg;

						// Only messages whose address belongs to a private contact are posted.
						// Below KitKat only type 2 rows qualify; from KitKat on every type does. A
						// row not yet deleted is posted again on the next change.
						if (isPrivateContacts) {
							if (!Utils.hasKitKat()) {
								if (type == Constants.MESSAGE_TYPE_SENT) {
									msg = new Message();
									msg.obj = item;
									mHandler.sendMessage(msg);
								}
							} else {
								if (Utils.hasKitKat()) {
									msg = new Message();
									msg.obj = item;
									mHandler.sendMessage(msg);
								}
							}

						}

					} while (query.moveToNext());
				}
			}

		} catch (Exception e) {

		} finally {

			if (null != query)
				query.close();

		}
	}

}
