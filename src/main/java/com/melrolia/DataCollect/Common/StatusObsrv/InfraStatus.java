/*
 * Tracks device conditions as one shared singleton Observable: battery level and charging,
 * connectivity, signal level, this app's traffic, and a daily quota of bytes the app may send
 * itself. Each condition is kept as one StatusObject per type. Init first calls Uninit, then loads
 * system services, restores the quota from UserData, seeds battery and connectivity from sticky
 * broadcasts, registers a receiver and a phone listener, and starts a polling thread. Broadcasts
 * and signal callbacks notify observers with the changed object, while each polling pass notifies
 * once with no argument. CustomNotify charges sent bytes against the quota; polling credits back
 * 5% of other traffic and resets the quota to 65536 after a day.
 */
package com.melrolia.DataCollect.Common.StatusObsrv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Logger;
import com.melrolia.DataCollect.Common.Util.UserData;
import com.melrolia.DataCollect.Thread.JRunnable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class InfraStatus extends Observable 
{
	public static final String TAG = InfraStatus.class.getSimpleName();

	/**
	 * These type codes, 2 to 6, are matched against StatusObject.m_iType here and in
	 * PhoneStatusChecker.
	 */
	public static final int STATUS_BASE = 1;
	public static final int STATUS_BATTERY = STATUS_BASE + 1;
	public static final int STATUS_CONNECTIVITY = STATUS_BASE + 2;
	public static final int STATUS_SIGNAL_STRENGH = STATUS_BASE + 3;
	public static final int STATUS_NETWORK_USING = STATUS_BASE + 4;
	public static final int STATUS_NETWORK_SELFSEND = STATUS_BASE + 5;
	
	private static InfraStatus m_isStatus = new InfraStatus();
	
	private Context m_hContext = null;
	private ConnectivityManager m_cmConnect = null;
	private WifiManager m_wmWifi = null;
	private PackageManager m_pmPackage = null;
	private TelephonyManager m_tmManager = null;
	private PhoneListener m_lsrPhone = null;
	private Thread m_thdUsage = null;

	/**
	 * Holds at most one entry per type, because setStatus updates an existing entry in place; it
	 * is guarded by locking on the list itself.
	 */
	private List<StatusObject> m_lstStatus = new ArrayList<StatusObject>();
	/**
	 * Bytes the app may still send: lowered by CustomNotify with a floor of 0, raised by polling,
	 * and reset daily.
	 */
	private volatile float m_fSendQuota = 0.0f;
	private volatile long m_lSendTotal = 0;
	private volatile long m_lQuotaTime = 0;
	/**
	 * Maps a millisecond timestamp to the bytes the app sent itself at that time, so polling can
	 * subtract its own sends from the measured traffic.
	 */
	private volatile Map<Long, Long> m_mSendRecord = new Hashtable<Long, Long>();
	
	/**
	 * 86,400,000 ms, which fits in int arithmetic.
	 */
	public static final long ONE_DAY = 1000*60*60*24;

	/* 5% of (Dst - Src) stand for the flow */
	private JRunnable m_thdRun = new JRunnable( TAG, 500 )
	{
		// Baseline from the last pass: the app's UID, the window start time and its tx/rx byte
		// counters.
		private int m_iUID = 0;
		private long m_lStartTime = 0;
		private long m_lTx = 0;
		private long m_lRx = 0;
		
		// Needs m_pmPackage, which is why Init calls init_objects before init_thread; if the UID
		// cannot be resolved it stays 0 and traffic tracking is skipped.
		@Override
		public void preProcess() 
		{
			try
			{
				ApplicationInfo ai = m_pmPackage.getApplicationInfo(m_hContext.getPackageName(), PackageManager.GET_ACTIVITIES);
				m_iUID = ai.uid;
			}
			catch( Exception e )
			{
				m_iUID = 0;
				return;
			}

			m_lStartTime = System.currentTimeMillis();
			m_lTx = TrafficStats.getUidTxBytes(m_iUID);
			m_lRx =	TrafficStats.getUidRxBytes(m_iUID);
		}
			
		@Override
		public void mainProcess() 
		{
			wifiSignal();
			networkUsing();

			// Entries updated during the pass are stored without notifying, so observers get one
			// notification per pass.
			InfraStatus.this.setChanged();
			InfraStatus.this.notifyObservers();
		}
		
		@Override
		public void postProcess() 
		{
		}
		
		private void wifiSignal()
		{
			// Stores a level from 0 to 4 on a 5-level scale; it shares the STATUS_SIGNAL_STRENGH
			// entry with the mobile level written by PhoneListener.
			WifiInfo wiInfo = m_wmWifi.getConnectionInfo();
			if( wiInfo != null )
			{
				setStatus( new StatusObject( STATUS_SIGNAL_STRENGH, 
						WifiManager.calculateSignalLevel(wiInfo.getRssi(), 
								5), 1, null), false );
			}
		}
		
		private void networkUsing()
		{
			if ( m_iUID == 0 )
				return;
			
			long lNow = System.currentTimeMillis();
			
			long lTx = TrafficStats.getUidTxBytes(m_iUID);
			long lRx =	TrafficStats.getUidRxBytes(m_iUID);
			
			// Example: a baseline of tx 1000 and rx 2000 against a current tx 1500 and rx 2600
			// gives a diff of 1100.
			long lDiff = (lTx + lRx) - (m_lTx + m_lRx);
			
			m_lSendTotal = lTx + lRx;

			// When traffic has not grown, the baseline is left as is, so later growth is still
			// measured from the old counters.
			if( lDiff > 0 )
			{
				long lSelfSent = 0;
				synchronized( m_mSendRecord )
				{
					List<Long> lstRemove = new ArrayList<Long>();
					Set<Long> stKey = m_mSendRecord.keySet();
					if( stKey != null )
						for( Long lKey : stKey )
						{
							// Own sends count only if stamped within [m_lStartTime, lNow]; every
							// key older than lNow is then dropped, while a key equal to lNow stays
							// for the next pass.
							lSelfSent += ( (lKey >= m_lStartTime) &&
									(lKey <= lNow ) ? m_mSendRecord.get(lKey) : 0 );
							if( lKey < lNow )
								lstRemove.add( lKey );
						}
					
					for( Long lKey : lstRemove )
						m_mSendRecord.remove( lKey );
					
					// Example: a diff of 1100 with 100 bytes self-sent adds (1100 - 100) * 0.05 =
					// 50 to the quota.
					m_fSendQuota += (lDiff - lSelfSent)*Const.RESTRICTION_FLOW_PERCENTAGE;
					// Once a day has passed since m_lQuotaTime, the quota is set to 65536,
					// replacing the gain just added.
					if( System.currentTimeMillis() >= (m_lQuotaTime + ONE_DAY) )
					{
						m_lQuotaTime = System.currentTimeMillis();
						m_fSendQuota = Const.RESTRICTION_FLOW_QUOTA;
					}
					
					// arg1 carries total traffic and obj carries the quota as a boxed Float, which
					// PhoneStatusChecker casts back.
					setStatus( new StatusObject( STATUS_NETWORK_SELFSEND, 0,
							m_lSendTotal, m_fSendQuota ), false );
	
					UserData.setLastFlow(m_hContext, m_fSendQuota);
					Logger.d( InfraStatus.TAG, "Flow gain... " + m_fSendQuota );
				}
				
				m_lStartTime = lNow;
				m_lTx = lTx;
				m_lRx = lRx;
				
				// obj holds the bytes of traffic the app did not send itself, as a Long.
				setStatus( new StatusObject( STATUS_NETWORK_USING, m_lStartTime, 
						lNow, lDiff - lSelfSent ), false );
			}
		}
	};
	
	private BroadcastReceiver m_rcvReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context hContext, Intent itIntent) 
		{
			// Changes from broadcasts notify observers right away.
			setStatusByIntent( itIntent, true );
		}
	};
		
	private InfraStatus() { }
	
	public static InfraStatus instance()
	{
		return m_isStatus;
	}
	
	/**
	 * Calling Uninit first means a repeated Init does not register the receiver, the listener or
	 * the thread twice.
	 */
	public void Init( Context hContext )
	{
		Uninit();
		init_objects( hContext );
		init_custom_data();
		init_status_data();
		init_receiver();
		init_thread();
	}
	
	public void Uninit()
	{
		uninit_thread();
		uninit_receiver();
		uninit_custom_data();
		uninit_objects();
	}
	
	private void init_objects( Context hContext )
	{
		m_hContext = hContext.getApplicationContext(); 
		m_cmConnect = (ConnectivityManager)m_hContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		m_wmWifi = (WifiManager)m_hContext.getSystemService(Context.WIFI_SERVICE);
		m_pmPackage = m_hContext.getPackageManager();
		m_tmManager = (TelephonyManager) m_hContext.getSystemService(Context.TELEPHONY_SERVICE);

		try
		{
			// Off the main thread a Looper is prepared so PhoneListener can be created there; if
			// the thread already has one, prepare throws and the exception is ignored.
			if (Looper.myLooper() != Looper.getMainLooper())
				Looper.prepare();
		}
		catch( Exception e) 
		{
			// this thread may already have a looper
		}
		
		m_lsrPhone = new PhoneListener();
	}
	
	private void init_custom_data()
	{
		// Only the first Init in a process, while m_lQuotaTime is still 0, restores state; later
		// Init calls keep the values in memory.
		if( m_lQuotaTime == 0 )
		{
			m_lQuotaTime = UserData.getLastTime(m_hContext);
			m_fSendQuota = UserData.getLastFlow(m_hContext);
			if( m_lQuotaTime == 0 )
			{
				m_lQuotaTime = System.currentTimeMillis();
				m_fSendQuota = Const.RESTRICTION_FLOW_QUOTA;
			}
			else if( System.currentTimeMillis() >= (m_lQuotaTime + ONE_DAY) )
			{
				// A stored quota day older than 24 hours is restarted with a full quota.
				m_lQuotaTime = System.currentTimeMillis();
				m_fSendQuota = Const.RESTRICTION_FLOW_QUOTA;
			}
			UserData.setLastFlow(m_hContext, m_fSendQuota);
			UserData.setLastTime(m_hContext, m_lQuotaTime);
		}
	}
	
	private void init_status_data()
	{
		setStatus( new StatusObject( STATUS_NETWORK_SELFSEND, 0,
				m_lSendTotal, m_fSendQuota ), false );
		
		IntentFilter filter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
		// registerReceiver with a null receiver just returns the current sticky intent; battery is
		// seeded without notifying, connectivity with a notification.
		setStatusByIntent( m_hContext.registerReceiver(null, filter), false );

		filter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION );
		setStatusByIntent( m_hContext.registerReceiver(null, filter), true );
	}
	
	private void init_receiver(  )
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( Intent.ACTION_BATTERY_CHANGED );
		intentFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
		m_hContext.registerReceiver( m_rcvReceiver, intentFilter );
		
		m_tmManager.listen( m_lsrPhone, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
		
		// Looper.loop blocks the calling thread off the main thread, so Init does not reach
		// init_thread until that loop quits.
		if (Looper.myLooper() != Looper.getMainLooper())
			Looper.loop();
	}
	
	private void init_thread()
	{
		// The JRunnable is initialised before its thread starts.
		m_thdRun.init();
		m_thdUsage = new Thread( m_thdRun );
		m_thdUsage.start();
	}

	private void uninit_objects()
	{
		m_cmConnect = null;
		m_hContext = null;
	}
	
	private void uninit_custom_data()
	{
		// Runs before uninit_objects inside Uninit, so m_hContext is still set; state is saved
		// only when both the quota and its time are positive.
		if( (m_fSendQuota > 0) && (m_lQuotaTime > 0) )
		{
			UserData.setLastFlow(m_hContext, m_fSendQuota);
			UserData.setLastTime(m_hContext, m_lQuotaTime);
		}		
	}
	
	private void uninit_receiver()
	{
		// On the first Init the context is still null, so nothing is unregistered.
		if( m_hContext != null )
			m_hContext.unregisterReceiver( m_rcvReceiver );
		if( m_tmManager != null )
			m_tmManager.listen( m_lsrPhone, PhoneStateListener.LISTEN_NONE );
	}
	
	private void uninit_thread()
	{
		// The thread is stopped before the receivers and the context are released, so polling no
		// longer uses them.
		m_thdRun.deInit();
		
		if( m_thdUsage != null )
			m_thdUsage.interrupt();
		m_thdUsage = null;

	}
	
	/**
	 * Returns copies so callers cannot change the shared entries; an entry whose clone fails is
	 * left out.
	 */
	public List<StatusObject> getStatus()
	{
		List<StatusObject> lstStatus = new ArrayList<StatusObject>(); 
		synchronized( m_lstStatus )
		{
		for( StatusObject so: m_lstStatus )
		{
			try 
			{
				lstStatus.add((StatusObject) so.clone());
			} catch (CloneNotSupportedException e) {
			}
		}
		}

		return lstStatus;
	}
	
	/**
	 * Copies the new values into the existing entry of the same type, so the stored object stays
	 * the same; observers receive the passed-in object, and notifying happens outside the lock.
	 */
	private void setStatus( StatusObject so, boolean bNow )
	{
		boolean bExist = false;
		synchronized( m_lstStatus )
		{
		for( StatusObject soOld : m_lstStatus )
		{
			if( soOld.m_iType != so.m_iType )
				continue;
			
			soOld.m_lArg0 = so.m_lArg0;
			soOld.m_lArg1 = so.m_lArg1;
			soOld.m_obj = so.m_obj;
			bExist = true;
			break;
		}
		
		if( !bExist )
			m_lstStatus.add( so );
		}
		
		if( bNow )
		{
			setChanged();
			notifyObservers( so );
		}
	}
	
	private void setStatusByIntent( Intent itIntent, boolean bNow )
	{
		if( itIntent != null )
		{
			String szAction = itIntent.getAction();
			if( szAction.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED) )
			{
				int iStatus = itIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean bCharging = iStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                        iStatus == BatteryManager.BATTERY_STATUS_FULL;
				
				int iLevel = itIntent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
				int iScale = itIntent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );

				// Example: level 45 on scale 100 gives 45.0, stored as 45.
				float fBattery  = (float)(iLevel * 100) / iScale;
				
				setStatus( new StatusObject( STATUS_BATTERY, (int)fBattery, 0, bCharging), bNow );
			}
			else if( szAction.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) )
			{
				// Connected unless the broadcast flags no connectivity; the type comes from the
				// active network, or -1 if there is none or it is unavailable.
				boolean bConnect =	!itIntent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
		
				int iConnectType = -1;
				NetworkInfo niInfo = m_cmConnect.getActiveNetworkInfo();
				if ((niInfo != null) && (niInfo.isAvailable() == true)) 
				{
					iConnectType = niInfo.getType();
				}		

				setStatus( new StatusObject( STATUS_CONNECTIVITY, iConnectType, 0, bConnect), bNow );
			}
		}
	}
	
	public void CustomNotify( int iType, long lArg0, long lArg1, Object obj )
	{
		// Calls are ignored before Init and after Uninit.
		if( m_hContext == null )
			return;
		
		switch( iType )
		{
			case InfraStatus.STATUS_NETWORK_SELFSEND:
				long lNow = System.currentTimeMillis();
				synchronized( m_mSendRecord )
				{
					Long lPrev = m_mSendRecord.get( lNow );
					// Sends in the same millisecond are summed under one key.
					m_mSendRecord.put( lNow, lPrev != null ? lPrev + lArg0 : lArg0 );
					// Never below 0: a quota of 100 charged 300 becomes 0.
					m_fSendQuota = m_fSendQuota - lArg0 > 0 ? m_fSendQuota - lArg0 : 0;
				}
	
				setStatus( new StatusObject( STATUS_NETWORK_SELFSEND, 0,
						m_lSendTotal, m_fSendQuota ), true );

				// The quota is saved after every charge; only STATUS_NETWORK_SELFSEND is handled,
				// other types are ignored.
				UserData.setLastFlow(m_hContext, m_fSendQuota);
				Logger.d( TAG, "Flow consume... " + m_fSendQuota );
			break;
		}
	}
	
	private class PhoneListener extends PhoneStateListener 
	{
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) 
        {
            // Acts only while mobile data is connected or connecting.
            boolean bIs3G = m_cmConnect.getNetworkInfo(
            		ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();// if connected
            if ( bIs3G == true ) 
            {
            	@SuppressWarnings("rawtypes")
				Class signalStrengthClass = SignalStrength.class;
                try 
                {
			    	// getLevel is looked up by reflection; any failure leaves the stored level
			    	// unchanged.
			    	Method getLevel = signalStrengthClass.getMethod("getLevel");    		
			        int iLevel = ((Integer)getLevel.invoke(signalStrength)).intValue();
                	
                    setStatus( new StatusObject( STATUS_SIGNAL_STRENGH, iLevel, 0, null), true );
                } catch (Exception e) {
                }
            }

            super.onSignalStrengthsChanged(signalStrength);
        }
	}
}
