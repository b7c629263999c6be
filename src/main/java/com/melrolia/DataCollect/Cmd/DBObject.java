package com.melrolia.DataCollect.Cmd;

/**
 * A server reply as PktDispatcher hands it on; m_lSeqNo -1 means the dispatcher gave up.
 */
public class DBObject {
	public long m_lSeqNo;
	public int m_iPartNo;
	public int m_iTotalNo;
	public int m_iPktSize;
	public String m_szStatus;
	public byte[] m_byBody;
}
