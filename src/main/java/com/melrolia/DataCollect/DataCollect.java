package com.melrolia.DataCollect;

import android.content.Context;

import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Logger;

/**
 * Static entry points. Each send call drops payloads of 10240 bytes or more before forwarding.
 */
public class DataCollect {
	public final static String TAG = DataCollect.class.getSimpleName();

	public static void onResume(Context context, short sPageID) {
		DataCollectImpl.onResume(context, sPageID);
	}

	public static void onPause(Context context, short sPageID) {
		DataCollectImpl.onPause(context, sPageID);
	}

	public static void onDestroy(Context context) {
		DataCollectImpl.onDestroy(context);
	}

	public static void sendEvent(Context context, short sPageID, short sEventID,
			String sValue) {
		// The string is converted once, and the same bytes are both checked and forwarded.
		byte[] byValue = Properties.getBytes(sValue);
		boolean bAssert = Assert(byValue);
		if (!bAssert) {
			DataCollectImpl.sendEvent(context, sPageID, sEventID,
					byValue);
		}
	}

	public static void sendEvent(Context context, short sPageID, short sEventID,
			Properties itm) {
		// getBytes() runs twice: once for the size check and again for the bytes that are
		// forwarded.
		boolean bAssert = Assert(itm.getBytes());
		if (!bAssert) {
			DataCollectImpl.sendEvent(context, sPageID, sEventID, itm.getBytes());
		}
	}

	public static void sendEventBegin(Context context, short sPageID,
			short sEventID, String sValue) {
		byte[] byValue = Properties.getBytes(sValue);
		boolean bAssert = Assert(byValue);
		if (!bAssert) {
			DataCollectImpl.sendEventBegin(context, sPageID, sEventID,
					byValue);
		}
	}

	public static void sendEventBegin(Context context, short sPageID,
			short sEventID, Properties itm) {
		boolean bAssert = Assert(itm.getBytes());
		if (!bAssert) {
			DataCollectImpl.sendEventBegin(context, sPageID, sEventID,
					itm.getBytes());
		}
	}

	public static void sendEventEnd(Context context, short sPageID,
			short sEventID, String sValue) {
		byte[] byValue = Properties.getBytes(sValue);
		boolean bAssert = Assert(byValue);
		if (!bAssert) {
			DataCollectImpl.sendEventEnd(context, sPageID, sEventID,
					byValue);
		}
	}

	public static void sendEventEnd(Context context, short sPageID,
			short sEventID, Properties itm) {
		boolean bAssert = Assert(itm.getBytes());
		if (!bAssert) {
			DataCollectImpl.sendEventEnd(context, sPageID, sEventID,
					itm.getBytes());
		}
	}

	public static void sendEventDuration(Context context, short sPageID,
			short sEventID, String sLabel, long lDuration) {
		byte[] byValue = Properties.getBytes(sLabel);
		boolean bAssert = Assert(byValue);
		if (!bAssert) {
			DataCollectImpl.sendEventDuration(context, sPageID, sEventID,
					byValue, lDuration);
		}
	}

	public static void sendEventDuration(Context context, short sPageID,
			short sEventID, Properties itm, long lDuration) {
		boolean bAssert = Assert(itm.getBytes());
		if (!bAssert) {
			DataCollectImpl.sendEventDuration(context, sPageID, sEventID,
					itm.getBytes(), lDuration);
		}
	}

	/**
	 * Returns true when the payload is too large, meaning the caller must drop it. For example,
	 * 10240 bytes is rejected and 10239 passes. A null array throws.
	 */
	public static boolean Assert(byte[] sParam) {
		boolean bRst = (sParam.length >= Const.MAX_VALUE_SIZE);
		if (bRst) {
			Logger.w(TAG, "Event or value can't over than 10240 bytes");
		}

		return bRst;
	}
	
	public static int getVersion() {
		return Const.VERSION_CODE;		
	}
}
