/*
 * Reopens the app by launching BrowserStartActivity in two cases: an outgoing call to a stored
 * number, or a secret-code broadcast. Each launch is logged through both the String-id and the
 * int-id paths of AnalysisUtil. The number comes from the hide_start_data preferences and falls
 * back to "#1234".
 */
package com.melrolia.safebox.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.activity.BrowserStartActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;

public class DialRestartSafeboxReceiver extends BroadcastReceiver{
	Context mContext;
	
	public static final int REQUEST_CODE_NORMAL = 1000;
	
	private static final String KEY_DIAL_START_NUMBER = "settingNumber";
	private static final String VALUE_DIAL_START_NUMBER = "#1234";
	private static final String RESTART_SAFEBOX_VIEW = "restart_safebox_view";

	@Override
	public void onReceive(Context context, Intent intent) {		
		String strAction =  intent.getAction();
		Intent serviceIntent;
		SharedPreferences datas = context.getSharedPreferences("hide_start_data",Context.MODE_PRIVATE); 
		// Read on every broadcast, including the secret-code one that does not use it.
		String settingNumber = datas.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER);
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(strAction)) {
	        String strNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	        // The dialed string must equal the stored number exactly. Setting the result data to
	        // null in this ordered broadcast cancels the outgoing call, so the dialed code is
	        // never placed as a call.
	        if (!(strNumber.isEmpty()) && strNumber.equals(settingNumber)) {
	            setResultData(null);
	            serviceIntent = new Intent(context, BrowserStartActivity.class);					
				// NEW_TASK is needed to start an activity from a receiver context. CLEAR_TASK
				// clears any existing activities in that task, so the activity starts fresh.
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(serviceIntent);
				AnalysisUtil.onEvent(context, "restart_safebox_dial", "restart_safebox_dial", 1);//Add for data collect.
				// The cast narrows the constant to 16 bits to fit onEvent's Short parameter.
				AnalysisUtil.onEvent(context, AppInfoConst.PAGE_RESTART_SAFEBOX_VIEW, Short.valueOf((short) AppInfoConst.FUNC_RESTART_SAFEBOX_DIAL), RESTART_SAFEBOX_VIEW);
			}
		}
		
		// This check runs separately from the call branch. No data in the intent is examined, so
		// any broadcast with this action that reaches the receiver launches the activity.
		if ("android.provider.Telephony.SECRET_CODE".equals(strAction)) {
			serviceIntent = new Intent(context, BrowserStartActivity.class);					
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(serviceIntent);
			AnalysisUtil.onEvent(context, "restart_safebox_secretcode", "restart_safebox_secretcode", 1);//Add for data collect.
			AnalysisUtil.onEvent(context, AppInfoConst.PAGE_RESTART_SAFEBOX_VIEW, Short.valueOf((short) AppInfoConst.FUNC_RESTART_SAFEBOX_SECRETCODE), RESTART_SAFEBOX_VIEW);
		}
	}
}
