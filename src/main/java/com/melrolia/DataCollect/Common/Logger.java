package com.melrolia.DataCollect.Common;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Logger {
	public static final String TAG = "DataCollect";

	public static void d(String szTag, String szMsg) {
		Log.d(TAG, szTag + ": " + szMsg);
	}

	public static void w(String szTag, String szMsg) {
		Log.w(TAG, szTag + ": " + szMsg);
	}

	public static void e(String szTag, String szMsg) {
		Log.e(TAG, szTag + ": " + szMsg);
	}

	public static void debug(String szMsg) {
		Log.d(TAG, szMsg);
	}

	public static void debug(String szTag, long lSeq, int iPart, int iTotal, int iSize, Long[] alIds, String szStatus) {
		Log.d(TAG, szTag + " seq=" + lSeq + " part=" + iPart + "/" + iTotal + " size=" + iSize
				+ (alIds == null ? "" : " ids=" + Arrays.toString(alIds)) + " status=" + szStatus);
	}

	public static String getTime(long lTime) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(lTime));
	}
}
