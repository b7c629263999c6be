/*
 * Handles the repeating app-lock alarm. On each tick it reads the locked packages from the
 * provider and starts the app lock service if any are locked.
 */
package com.melrolia.safebox.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver{
	
	private List<String> mLockPackageNames;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.melrolia.safebox.applock.alarmmanage".equals(intent.getAction())) {
			mLockPackageNames = AppLockUtil.getLockAppsDbInfo(context);
			if (!mLockPackageNames.isEmpty()) {
	         	AppLockUtil.startAppLockService(context);
	        }
		}
	}

}
