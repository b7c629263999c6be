package com.melrolia.DataCollect.Cmd.Body;

import com.melrolia.DataCollect.Common.Crypt.CryptAsyn;
import com.melrolia.DataCollect.Common.Logger;

/**
 * Key exchange body: the session key, RSA-encrypted with the server's public key.
 */
public class PktBody_ConnectServer extends PktBody {
	public static final String TAG = PktBody_ConnectServer.class.getSimpleName();
	private byte[] m_byData = null;

	public PktBody_ConnectServer(byte[] byKey) {
		try {
			m_byData = new CryptAsyn().encryptPublic(byKey);
		} catch (Exception e) {
			Logger.e(TAG, "PktBody_ConnectServer() Exception = " + e);
		}
	}

	@Override
	public byte[] getBytes() {
		return m_byData;
	}
}
