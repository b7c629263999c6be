/*
 * Passes every broadcast it receives, with its context and intent unchanged, to
 * PluginLoader.dispatchIntent.
 */
package com.melrolia.safebox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SafeboxBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PluginLoader.dispatchIntent(context, intent);	
	}

}
