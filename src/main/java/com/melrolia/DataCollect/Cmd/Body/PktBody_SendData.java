package com.melrolia.DataCollect.Cmd.Body;

import com.melrolia.DataCollect.Cmd.PktHeader_ACP;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Util.PktStream;

/**
 * ACP header plus one segment of the event stream.
 */
public class PktBody_SendData extends PktBody {
	/**
	 * Largest segment that keeps the datagram within MAX_PACKET_LENGTH: after the FPP header and
	 * the 16-byte user id, the AES body (padded to whole 16-byte blocks, at least one byte of
	 * padding) holds the ACP header and the segment. 1008 gives 863.
	 */
	public static int MAX_LEN = (Const.MAX_PACKET_LENGTH - PktHeader_FPP.getSize() - 16) / 16 * 16 - 1
			- PktHeader_ACP.getSize();

	public PktHeader_ACP m_pktHeader = new PktHeader_ACP();
	private byte[] m_byData;

	public PktBody_SendData(byte[] byData) {
		m_byData = byData;
	}

	public int getSize() {
		return PktHeader_ACP.getSize() + m_byData.length;
	}

	@Override
	public byte[] getBytes() {
		return PktStream.append(m_pktHeader.getBytes(), m_byData);
	}
}
