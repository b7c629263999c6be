package com.melrolia.DataCollect.Common.Util;

/**
 * Byte helpers of the packet stream. Numbers are big-endian on both client and server.
 */
public class PktStream {
	public static byte[] append(byte[] byHead, byte[] byTail) {
		if (byHead == null)
			return byTail.clone();
		byte[] byRst = new byte[byHead.length + byTail.length];
		System.arraycopy(byHead, 0, byRst, 0, byHead.length);
		System.arraycopy(byTail, 0, byRst, byHead.length, byTail.length);
		return byRst;
	}

	public static long byteArrayToVal(byte[] byData) {
		long lVal = 0;
		for (byte b : byData)
			lVal = (lVal << 8) | (b & 0xff);
		return lVal;
	}
}
