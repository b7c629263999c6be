package com.melrolia.DataCollect;

/**
 * Settings read when DataCollectImpl starts its loader.
 */
public class DataConfig {
	static DataConst.SendStrategy m_sStrategy = DataConst.SendStrategy.APP_LAUNCH;
	static int m_iDuration = 0;

	public static void setSendStrategy(DataConst.SendStrategy sStrategy, int iHours) {
		m_sStrategy = sStrategy;
		m_iDuration = iHours;
	}
}
