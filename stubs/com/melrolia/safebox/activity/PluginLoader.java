package com.melrolia.safebox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the plug-in host, which is not had here: no plug-in is downloaded and none takes
 * intents, so Back on the launcher screen just leaves it.
 */
public class PluginLoader {

	public static void startDownload(Context context) {
	}

	public static void attachActivity(Activity activity) {
		activity.finish();
	}

	public static void dispatchIntent(Context context, Intent intent) {
	}
}
