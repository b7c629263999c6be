/*
 * Turns InfraStatus updates into a go/no-go decision. setStatus records battery, signal level and
 * send quota from each StatusObject. isPass needs all three flags true, and since each starts
 * false it fails until every one of these types has been seen. getStatus gives battery, quota,
 * total traffic and level as tab-separated text.
 */
package com.melrolia.DataCollect.Common.StatusObsrv;

import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Logger;

public class PhoneStatusChecker extends StatusChecker 
{
	public static final String TAG = PhoneStatusChecker.class.getSimpleName();
	
	private boolean m_bBatteryPercentage = false;
	private boolean m_bNetworkQuota = false;
	private boolean m_bNetworkLevel = false;
	
	private int m_iBatteryPercentage = 0;
	private float m_fNetworkQuota = 0;
	private long m_lNetworkTotal = 0;
	private int m_iNetworkLevel = 0;
	
	@Override
	public boolean isPass() 
	{
		Logger.d(TAG, "Bat Per = " + m_iBatteryPercentage + ", " +
				"Net Quota = " + m_fNetworkQuota + ", " +
				"Net Level = " + m_iNetworkLevel );
		return m_bBatteryPercentage && m_bNetworkQuota && m_bNetworkLevel;
	}	

	public String getStatus()
	{
		return new StringBuilder( String.valueOf( m_iBatteryPercentage ) )
			.append( "\t" ).append( m_fNetworkQuota ).append( "\t" )
			.append( m_lNetworkTotal ).append( "\t" ).append( m_iNetworkLevel )
			.toString();
	}
	
	@Override
	protected void setStatus(StatusObject so) 
	{
		switch( so.m_iType )
		{
			case InfraStatus.STATUS_BATTERY:
				m_iBatteryPercentage = (int)so.m_lArg0;
				// Example: 30% passes, 29% fails.
				m_bBatteryPercentage = so.m_lArg0 >= Const.RESTRICTION_BATTERY_LEVEL;
				break;
				
			case InfraStatus.STATUS_SIGNAL_STRENGH:
				m_iNetworkLevel = (int) so.m_lArg0;
				// Level 1 fails and level 2 passes.
				m_bNetworkLevel = m_iNetworkLevel > Const.RESTRICTION_NETWORK_LEVEL;
				break;

			case InfraStatus.STATUS_NETWORK_SELFSEND:
				// Relies on obj being a Float, as InfraStatus sets it for this type.
				m_fNetworkQuota = (Float) so.m_obj;
				m_lNetworkTotal = so.m_lArg1;
				
				// hysteresis: enable above the max size, disable below the min size, keep otherwise
				if( m_fNetworkQuota >= Const.RESTRICTION_MAX_FLOW_SIZE )
					m_bNetworkQuota = true;
				// Example: a quota that rose above 16384 stays enabled while it falls to 5000, and
				// is turned off below 4096.
				if( m_fNetworkQuota < Const.RESTRICTION_MIN_FLOW_SIZE )
					m_bNetworkQuota = false;
				break;
		}		
	}
}
