/*
 * Wraps android.util.Log, prefixing every tag with APTAG and gating each level by a constant flag;
 * verbose and info are off, so logV and logI emit nothing, while debug, warn and error are logged.
 */
package com.melrolia.safebox.util;

import android.util.Log;

public class LogUtils {
	public static final String APTAG = "Safebox/";
	/**
	 * Changing one of these flags turns that level on or off for every caller.
	 */
	private static final boolean IDBG = false;
	private static final boolean DDBG = true;
	private static final boolean WDBG = true;
	private static final boolean EDBG = true;
	private static final boolean VDBG = false;
	
	private LogUtils(){
		
	}
	public static void logV(String tag, String msg){
		if(VDBG){
			Log.v(APTAG + tag, msg);
		}
	}
	public static void logI(String tag, String msg){
		if(IDBG){
			Log.i(APTAG + tag, msg);
		}
	}
	public static void logD(String tag, String msg){
		if(DDBG){
			Log.d(APTAG + tag, msg);
		}
	}
	public static void logW(String tag, String msg){
		if(WDBG){
			Log.w(APTAG + tag, msg);
		}
	}
	public static void logW(String tag, Throwable tr){
		if(WDBG){
			Log.w(APTAG + tag, tr);
		}
	}
	public static void logW(String tag, String msg, Throwable tr){
		if(WDBG){
			Log.w(APTAG + tag, msg, tr);
		}
	}
	public static void logE(String tag, String msg){
		if(EDBG){
			Log.e(APTAG + tag, msg);
		}
	}
	public static void logE(String tag, String msg, Throwable tr){
		if(EDBG){
			Log.e(APTAG + tag, msg, tr);
		}
	}
}
