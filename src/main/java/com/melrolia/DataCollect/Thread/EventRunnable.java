/*
 * Applies one timing event to the shared maps in DataCollectImpl and writes records through its DB
 * helper. The event map holds pending start or pause times keyed by Event. The time map holds
 * resume times by context, and the ID map holds the DB row index of each context's last session.
 * ON_BEGIN must come before ON_END, and ON_PAUSE before ON_RESUME, for the pending time to be
 * found.
 */
package com.melrolia.DataCollect.Thread;

import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.DataCollectImpl;

import java.util.Map;

public class EventRunnable implements Runnable {
	
	public static final String TAG = EventRunnable.class.getSimpleName();
	
	public enum EventState {
		ON_RESUME,
		ON_PAUSE,
		ON_BEGIN,
		ON_END,
		ON_NORMAL
	}
	
	private Event m_hEvent = null;
	private EventState m_hState = EventState.ON_NORMAL;
	private long m_lCurTime = 0;
	
	public EventRunnable(Event hEvent)
	{
		m_hEvent = hEvent;
		m_hState = EventState.ON_NORMAL;
	}
	
	public EventRunnable(Event hEvent, final EventState hEventState, long lCurTime)
	{
		m_hEvent = hEvent;
		m_hState = hEventState;
		m_lCurTime = lCurTime;
	}

	@Override
	public void run() {
		if (m_hEvent != null)
		{
			// Each run removes the pending time first. The branches that need it put a time back
			// afterwards.
			Long lInsrtTime = DataCollectImpl.getEventMap().remove(m_hEvent);
			switch (m_hState)
			{
			case ON_RESUME: 
				
			{
				// a resume within 30 seconds of the last pause continues the same session
				if (lInsrtTime != null && (m_lCurTime - lInsrtTime) < Const.MAX_BACKGROUND_TIMEOUT)
				{
					DataCollectImpl.getTimeMap().put(m_hEvent.m_shContext, m_lCurTime);
				}
				else 
				{
					// On a new session, drops pending entries built from every ID-map context and
					// forgets this context's row, so the next pause writes a new row.
					Map<Short, Long> iDMap = DataCollectImpl.getIDMap();
					for (Map.Entry<Short, Long> elm : iDMap.entrySet())
					{
						DataCollectImpl.getEventMap().remove(new Event(elm.getKey()));
					}
					DataCollectImpl.getEventMap().put(m_hEvent, m_lCurTime);
					DataCollectImpl.getIDMap().remove(m_hEvent.m_shContext);
				}
			}
			break;
			case ON_PAUSE:
				
				DataCollectImpl.getEventMap().put(m_hEvent, m_lCurTime);
				// No pending time means the resume continued a session, so the time since that
				// resume is applied to the existing row.
				if (lInsrtTime == null)
				{
					Long iLastTime = DataCollectImpl.getTimeMap().remove(m_hEvent.m_shContext);
					if (iLastTime != null)
					{
						Long iIndex = DataCollectImpl.getIDMap().get(m_hEvent.m_shContext);
						if (iIndex != null)
							DataCollectImpl.getDBHelper().updateTimeToDB(iIndex, (m_lCurTime - iLastTime));
					}
				}
				else 
				{
					m_hEvent.m_lGenTime = lInsrtTime;
					// For example, a pause time of 1000 and a current time of 6000 give a duration
					// of 5000, narrowed to int.
					m_hEvent.m_iDurTime = (int) (m_lCurTime - lInsrtTime);
					m_hEvent.m_shEvent = (short) (DataCollectImpl.getFirst() ? (-1) : 0x00);
					long lIndex = DataCollectImpl.getDBHelper().flushToDB(m_hEvent);
					// The marker is reset after the flush because the same Event object also stays
					// in the event map as the key.
					m_hEvent.m_shEvent = 0x00;
					DataCollectImpl.getIDMap().put(m_hEvent.m_shContext, lIndex);
				}
				
				break;
			case ON_BEGIN:
				
				DataCollectImpl.getEventMap().put(m_hEvent, m_lCurTime);
				
				break;
			case ON_END:
				
				if (lInsrtTime != null)
				{
					m_hEvent.m_lGenTime = lInsrtTime;
					m_hEvent.m_iDurTime = (int) (m_lCurTime - lInsrtTime);
					DataCollectImpl.getDBHelper().flushToDB(m_hEvent);
				}
				
				break;
			case ON_NORMAL:
				
				m_hEvent.m_lGenTime = m_lCurTime;
				DataCollectImpl.getDBHelper().flushToDB(m_hEvent);
				
				break;
			default:
				break;
			}
		}
	}
	
}
