package com.melrolia.DataCollect.Cmd;

import com.melrolia.DataCollect.Cmd.Body.PktBody;
import com.melrolia.DataCollect.Cmd.Body.PktBody_ConnectServer;
import com.melrolia.DataCollect.Common.Crypt.CryptObject;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Datagram: FPP header, user id (16 bytes), body. The body is encrypted with the user's session key
 * when the datagram is built (the key exchange body is RSA-sealed already and goes as it is).
 */
public class Packet {
	public PktHeader_FPP m_pktHeader = new PktHeader_FPP();
	private UUID m_UUID;
	private PktBody m_pktBody;

	public Packet(UUID uID, PktBody body) {
		m_UUID = uID;
		m_pktBody = body;
	}

	public byte[] getBytes() throws Exception {
		byte[] byBody = (m_pktBody == null) ? null : m_pktBody.getBytes();
		if (byBody == null)
			byBody = new byte[0];
		else if (!(m_pktBody instanceof PktBody_ConnectServer))
			byBody = CryptObject.getInstance().encrypt(m_UUID, byBody);
		m_pktHeader.m_iLenPkt = PktHeader_FPP.getSize() + 16 + byBody.length;
		return ByteBuffer.allocate(m_pktHeader.m_iLenPkt).put(m_pktHeader.getBytes())
				.put(CryptObject.getBytesFromUUID(m_UUID)).put(byBody).array();
	}
}
