package com.melrolia.DataCollect.Common.StatusObsrv;

/**
 * One status value of InfraStatus: its type, two numbers and an object.
 */
public class StatusObject implements Cloneable {
	public int m_iType;
	public long m_lArg0;
	public long m_lArg1;
	public Object m_obj;

	public StatusObject(int iType, long lArg0, long lArg1, Object obj) {
		m_iType = iType;
		m_lArg0 = lArg0;
		m_lArg1 = lArg1;
		m_obj = obj;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
