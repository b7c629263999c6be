package com.melrolia.safebox;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.safebox.model.SettingComponent;

public class SettingPreference {
	public static final String PWDBK_1ST_LOAD = "pwdbk_1st_load";
	public static final String PROTECTION_1ST_LOAD = "protection_1st_load";
	
	public static int getTimeoutType(Context context) {
		final SharedPreferences perf = context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);
		int val = perf.getInt("time out type", SettingComponent.TIMEOUT_2MIN);
		return val;
	}

	public static void setTimeoutType(Context context, int value) {
		final SharedPreferences perf = context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = perf.edit();
		prefEditor.putInt("time out type", value);
		prefEditor.commit();
	}
	
	public static int getTimeout(Context context) {
		final SharedPreferences perf = context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);
		int val = perf.getInt("time out", 1000*60*2);
		return val;
	}

	public static void setTimeout(Context context, int value) {
		final SharedPreferences perf = context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = perf.edit();
		prefEditor.putInt("time out", value);
		prefEditor.commit();
	}
	
	public static boolean getPwdbk1stLoad(Context context) {
		final SharedPreferences perf = context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);
		boolean val = perf.getBoolean(PWDBK_1ST_LOAD, true);
		return val;
	}

	public static void setPwdbk1stLoad(Context context, boolean value) {
		final SharedPreferences perf = context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = perf.edit();
		prefEditor.putBoolean(PWDBK_1ST_LOAD, value);
		prefEditor.commit();
	}
	
	public static boolean getProtection1stLoad(Context context) {
		final SharedPreferences perf = context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);
		boolean val = perf.getBoolean(PROTECTION_1ST_LOAD, true);
		return val;
	}

	public static void setProtection1stLoad(Context context, boolean value) {
		final SharedPreferences perf = context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = perf.edit();
		prefEditor.putBoolean(PROTECTION_1ST_LOAD, value);
		prefEditor.commit();
	}
}
