package com.melrolia.safebox.contacts.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melrolia.safebox.contacts.Constants;
import com.melrolia.safebox.contacts.message.SMSHandler;
import com.melrolia.safebox.contacts.message.SMSObserver;

/**
 * Started by the main screen before KitKat: keeps an SMSObserver on the system SMS store, so that
 * messages sent to private contacts move into the private store.
 */
public class BootService extends Service {
	private SMSObserver mObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		mObserver = new SMSObserver(new SMSHandler(this), this);
		getContentResolver().registerContentObserver(Constants.SMS_URI, true, mObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
