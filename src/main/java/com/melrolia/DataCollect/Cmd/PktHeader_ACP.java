package com.melrolia.DataCollect.Cmd;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Application header at the head of each data body. The IMEI field is 16 bytes of ASCII,
 * zero-padded (all zero when the device id can't be read).
 */
public class PktHeader_ACP {
	private static final int IMEI_SIZE = 16;

	public int m_iLenPkt;
	public int m_iLenPktHead;
	public int m_iAPKInfo;
	public int m_iCmdID;
	public byte[] m_byIMEI = new byte[IMEI_SIZE];
	public long m_lTimestampGen;
	public long m_lTimestampSnt;
	public int m_iReserved1;
	public int m_iReserved2;
	public int m_iReserved3;
	public int m_iReserved4;

	public static int getSize() {
		return 8 * 4 + IMEI_SIZE + 2 * 8;
	}

	public static byte[] getDeviceIMEI(Context hContext) {
		String szIMEI = null;
		try {
			szIMEI = ((TelephonyManager) hContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			// no permission or no telephony
		}
		return Arrays.copyOf(szIMEI == null ? new byte[0] : szIMEI.getBytes(StandardCharsets.US_ASCII), IMEI_SIZE);
	}

	public byte[] getBytes() {
		return ByteBuffer.allocate(getSize()).putInt(m_iLenPkt).putInt(m_iLenPktHead).putInt(m_iAPKInfo)
				.putInt(m_iCmdID).put(m_byIMEI).putLong(m_lTimestampGen)
				.putLong(m_lTimestampSnt).putInt(m_iReserved1).putInt(m_iReserved2).putInt(m_iReserved3)
				.putInt(m_iReserved4).array();
	}
}
