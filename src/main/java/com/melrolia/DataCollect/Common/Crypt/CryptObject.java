package com.melrolia.DataCollect.Common.Crypt;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session keys by user id. Packet bodies of a user are AES-encrypted with that user's key; with no
 * key they pass unchanged.
 */
public class CryptObject {
	private static final CryptObject m_coInstance = new CryptObject();
	private final Map<UUID, CryptSyn> m_mKeys = new ConcurrentHashMap<UUID, CryptSyn>();

	public static CryptObject getInstance() {
		return m_coInstance;
	}

	public void setAESKey(UUID uID, byte[] byKey) {
		CryptSyn crypt = new CryptSyn();
		crypt.init(byKey);
		m_mKeys.put(uID, crypt);
	}

	public void clearAESKey(UUID uID) {
		m_mKeys.remove(uID);
	}

	public byte[] encrypt(UUID uID, byte[] byData) throws Exception {
		CryptSyn crypt = m_mKeys.get(uID);
		return crypt == null ? byData : crypt.encrypt(byData);
	}

	public byte[] decrypt(UUID uID, byte[] byData) throws Exception {
		CryptSyn crypt = m_mKeys.get(uID);
		return crypt == null ? byData : crypt.decrypt(byData);
	}

	public static byte[] getBytesFromUUID(UUID uID) {
		return ByteBuffer.allocate(16).putLong(uID.getMostSignificantBits())
				.putLong(uID.getLeastSignificantBits()).array();
	}

	public static UUID getUUIDFromBytes(byte[] byData) {
		ByteBuffer bb = ByteBuffer.wrap(byData);
		return new UUID(bb.getLong(), bb.getLong());
	}
}
