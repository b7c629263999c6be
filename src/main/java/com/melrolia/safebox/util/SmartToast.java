package com.melrolia.safebox.util;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast for the whole app: a new message cancels the one still showing.
 */
public class SmartToast {

	private static Toast sToast;

	public static Toast makeText(Context context, int resId, int duration) {
		return makeText_2(context, context.getText(resId), duration);
	}

	public static synchronized Toast makeText_2(Context context, CharSequence text, int duration) {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = Toast.makeText(context.getApplicationContext(), text, duration);
		return sToast;
	}
}
