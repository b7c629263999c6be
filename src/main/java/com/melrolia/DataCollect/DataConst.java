package com.melrolia.DataCollect;

public class DataConst {
	/**
	 * APP_LAUNCH uploads once when DataCollect starts; PERIOD uploads every given number of hours.
	 */
	public enum SendStrategy {
		APP_LAUNCH,
		PERIOD
	}
}
