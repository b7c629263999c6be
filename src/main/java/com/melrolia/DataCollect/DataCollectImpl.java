package com.melrolia.DataCollect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.Thread.EventRunnable;
import com.melrolia.DataCollect.Thread.EventRunnable.EventState;
import com.melrolia.DataCollect.Common.Const;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records go through one worker thread (EventRunnable) into DataCollectDB. The first call starts
 * the uploader (DBLoader) with DataConfig's strategy, on the main thread because InfraStatus.Init
 * loops forever on any other.
 */
public class DataCollectImpl {
	private static final ExecutorService m_esExecutor = Executors.newFixedThreadPool(Const.MAX_EXECUTOR_THREAD);
	private static Map<Event, Long> m_mEvent = new ConcurrentHashMap<Event, Long>();
	private static Map<Short, Long> m_mTime = new ConcurrentHashMap<Short, Long>();
	private static Map<Short, Long> m_mID = new ConcurrentHashMap<Short, Long>();
	private static volatile DataCollectDB m_dbHelper = null;
	private static DBLoader m_dbLoader = null;
	private static boolean m_bFirst = true;

	private static synchronized void init(Context context) {
		if (m_dbLoader != null)
			return;
		final Context hContext = context.getApplicationContext();
		m_dbHelper = new DataCollectDB(hContext);
		m_dbLoader = new DBLoader(hContext, 0);
		final DBLoader loader = m_dbLoader;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				loader.init(DataConfig.m_sStrategy, DataConfig.m_iDuration);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			run.run();
		else
			new Handler(Looper.getMainLooper()).post(run);
	}

	private static void post(Context context, Event event, EventState state) {
		init(context);
		m_esExecutor.execute(new EventRunnable(event, state, System.currentTimeMillis()));
	}

	public static void onResume(Context context, short sPageID) {
		post(context, new Event(sPageID), EventState.ON_RESUME);
	}

	public static void onPause(Context context, short sPageID) {
		post(context, new Event(sPageID), EventState.ON_PAUSE);
	}

	public static synchronized void onDestroy(Context context) {
		if (m_dbLoader != null)
			m_dbLoader.deInit();
		m_dbLoader = null;
		m_dbHelper = null;
	}

	public static void sendEvent(Context context, short sPageID, short sEventID, byte[] byValue) {
		post(context, new Event(sPageID, sEventID, byValue), EventState.ON_NORMAL);
	}

	public static void sendEventBegin(Context context, short sPageID, short sEventID, byte[] byValue) {
		post(context, new Event(sPageID, sEventID, byValue), EventState.ON_BEGIN);
	}

	public static void sendEventEnd(Context context, short sPageID, short sEventID, byte[] byValue) {
		post(context, new Event(sPageID, sEventID, byValue), EventState.ON_END);
	}

	public static void sendEventDuration(Context context, short sPageID, short sEventID, byte[] byValue,
			long lDuration) {
		Event event = new Event(sPageID, sEventID, byValue);
		event.m_iDurTime = (int) lDuration;
		post(context, event, EventState.ON_NORMAL);
	}

	public static Map<Event, Long> getEventMap() {
		return m_mEvent;
	}

	public static Map<Short, Long> getTimeMap() {
		return m_mTime;
	}

	public static Map<Short, Long> getIDMap() {
		return m_mID;
	}

	/**
	 * True for the first page record of this process (marks an app start), false afterwards.
	 */
	public static synchronized boolean getFirst() {
		boolean bFirst = m_bFirst;
		m_bFirst = false;
		return bFirst;
	}

	public static DataCollectDB getDBHelper() {
		return m_dbHelper;
	}
}
