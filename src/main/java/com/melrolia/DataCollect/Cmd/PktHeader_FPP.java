package com.melrolia.DataCollect.Cmd;

import java.nio.ByteBuffer;

/**
 * Transport header, first in every datagram both ways. m_iLenPkt is the whole datagram's length.
 */
public class PktHeader_FPP {
	public int m_iLenPkt;
	public int m_iLenPktHead;
	public int m_iVerProtocol;
	public long m_lSeqNo;
	public int m_iPartNo;
	public int m_iTotalNo;
	public int m_iStatusInfo;
	public int m_iIdFun;
	public long m_lpfnCompl;
	public long m_lpfnCompl2;

	public static int getSize() {
		return 7 * 4 + 3 * 8;
	}

	public PktHeader_FPP() {
	}

	public PktHeader_FPP(ByteBuffer bb) {
		m_iLenPkt = bb.getInt();
		m_iLenPktHead = bb.getInt();
		m_iVerProtocol = bb.getInt();
		m_lSeqNo = bb.getLong();
		m_iPartNo = bb.getInt();
		m_iTotalNo = bb.getInt();
		m_iStatusInfo = bb.getInt();
		m_iIdFun = bb.getInt();
		m_lpfnCompl = bb.getLong();
		m_lpfnCompl2 = bb.getLong();
	}

	public byte[] getBytes() {
		return ByteBuffer.allocate(getSize()).putInt(m_iLenPkt).putInt(m_iLenPktHead).putInt(m_iVerProtocol)
				.putLong(m_lSeqNo).putInt(m_iPartNo).putInt(m_iTotalNo).putInt(m_iStatusInfo).putInt(m_iIdFun)
				.putLong(m_lpfnCompl).putLong(m_lpfnCompl2).array();
	}
}
