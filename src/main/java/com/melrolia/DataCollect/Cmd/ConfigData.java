package com.melrolia.DataCollect.Cmd;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One configuration entry: [length:4, itself included][key:4][value, UTF-8 text].
 */
public class ConfigData {
	public int m_iKey;
	public String m_szValue;

	public ConfigData(int iKey, String szValue) {
		m_iKey = iKey;
		m_szValue = szValue;
	}

	public ConfigData(int iKey, int iValue) {
		this(iKey, String.valueOf(iValue));
	}

	public ConfigData(byte[] byRecord) {
		m_iKey = ByteBuffer.wrap(byRecord, 4, 4).getInt();
		m_szValue = new String(Arrays.copyOfRange(byRecord, 8, byRecord.length), StandardCharsets.UTF_8);
	}

	public byte[] getBytes() {
		byte[] byValue = m_szValue.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + byValue.length).putInt(8 + byValue.length).putInt(m_iKey).put(byValue).array();
	}
}
