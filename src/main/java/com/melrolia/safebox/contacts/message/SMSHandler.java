package com.melrolia.safebox.contacts.message;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.melrolia.safebox.contacts.Constants;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.Utils;

/**
 * Takes MessageItem objects posted by SMSObserver. Each one moves a single message out of the
 * system SMS store.
 */
public class SMSHandler extends Handler {

	public static final String TAG = "SMSHandler";

	private Context mContext;

	// Ids of messages whose save-and-delete thread is still running.
	private final Set<Long> mInFlight = Collections.synchronizedSet(new HashSet<Long>());

	public SMSHandler(Context context) {
		this.mContext = context;
	}

	@Override
	public void handleMessage(Message msg) {

		Log.i(TAG, "handleMessage: " + msg);

		final MessageItem item = (MessageItem) msg.obj;
		deleteAndSave(item);
	}

	public void deleteAndSave(final MessageItem item) {
		final Long key = (long) item.getId();
		if (!mInFlight.add(key)) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on a new thread so the provider insert and delete do not block the
				// handler's looper.
				Uri deleteUri = ContentUris.withAppendedId(Constants.SMS_URI,
						item.getId());
				// Below KitKat the copy is inserted before the system row is deleted, so the row
				// is gone only after it is saved. From KitKat on, the row is only deleted.
				if (!Utils.hasKitKat()) {
					saveMessage(item);
				}
				mContext.getContentResolver().delete(deleteUri, null, null);
				
				Log.i(TAG, "delete sms item: " + item);
				mInFlight.remove(key);
			}
		}).start();
	}

	public void saveMessage(MessageItem item) {
		ContentValues values = new ContentValues();
		values.put("address", item.getAddress());
		values.put("body", item.getBody());
		values.put("date", item.getDate());
		// The saved copy is always marked read and unlocked, whatever the source row held.
		values.put("read", 1);
		String locked = item.getLocked();
		if (locked != null && "".equals(locked)) {

		}
		values.put("locked", 0);
		values.put("service_center", item.getService_center());

		values.put("thread_id", item.getThreadId());
		values.put("type", item.getType());
		mContext.getContentResolver().insert(SafeBoxContacts.PSms.SMS_URI,
				values);
	}

}
