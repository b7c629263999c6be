/*
 * Declares a service that does no work and refuses binding, since onBind returns null.
 */
package com.melrolia.safebox.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
