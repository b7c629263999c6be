package com.melrolia.DataCollect.Cmd;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One record: page (context), event, start time, duration and value. Two events are equal when
 * page, event and value are, so new Event(page) finds the page's pending entry.
 * Record bytes: [length:4, itself included][page:2][event:2][start:8][duration:4][value].
 */
public class Event {
	public static final int HEAD_SIZE = 20;

	public short m_shContext;
	public short m_shEvent = 0;
	public long m_lGenTime = 0;
	public int m_iDurTime = 0;
	public long m_lId = -1;
	public byte[] m_byValue = new byte[0];

	public Event(short shContext) {
		m_shContext = shContext;
	}

	public Event(short shContext, short shEvent, byte[] byValue) {
		m_shContext = shContext;
		m_shEvent = shEvent;
		m_byValue = byValue;
	}

	public byte[] getBytes() {
		return ByteBuffer.allocate(HEAD_SIZE + m_byValue.length).putInt(HEAD_SIZE + m_byValue.length)
				.putShort(m_shContext).putShort(m_shEvent).putLong(m_lGenTime).putInt(m_iDurTime)
				.put(m_byValue).array();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Event))
			return false;
		Event ev = (Event) o;
		return ev.m_shContext == m_shContext && ev.m_shEvent == m_shEvent && Arrays.equals(ev.m_byValue, m_byValue);
	}

	@Override
	public int hashCode() {
		return (m_shContext << 16) + m_shEvent + 31 * Arrays.hashCode(m_byValue);
	}
}
