/*
 * Holds shared constants: the server endpoint and ports, retry and timeout intervals in
 * milliseconds, packet and value size limits, and the thresholds used to restrict uploads by
 * battery, signal and traffic quota.
 */
package com.melrolia.DataCollect.Common;

public class Const 
{
	public static final int VERSION_CODE = 2;

	public static final String SERVER_IP_ADDRESS = "server.example";
	public static final int SERVER_PORT = 60000;	
	public static final int CLIENT_PORT = 50000;	

	public static final int DEFAULT_MAX_RETRY_TIMES = 10;
	/**
	 * 15 seconds in milliseconds.
	 */
	public static final long DEFAULT_TIMEOUT_RETRY  = 1000*15;
	/**
	 * 10 hours, or 36,000,000 ms; the product is computed in int arithmetic, which this value
	 * fits, and is then widened to long.
	 */
	public static final long DEFAULT_TIMEOUT_DROP  = 1000*60*60*10;
	public static final int  MAX_PACKET_LENGTH = 1008;
	public static final long ONE_HOUR = 3600000L;
	
	/**
	 * 30 days in milliseconds; the L suffix is needed because the value exceeds the int range.
	 */
	public static final long MAX_KEEP_TIME = 2592000000L;
	/**
	 * InfraStatus adds 5% of the app's traffic that it did not send itself to the send quota.
	 */
	public static final float RESTRICTION_FLOW_PERCENTAGE = 0.05f;
	/**
	 * Value the send quota is reset to at each daily rollover.
	 */
	public static final int RESTRICTION_FLOW_QUOTA = 65536;
	/**
	 * PhoneStatusChecker turns the quota flag off below this value and on at
	 * RESTRICTION_MAX_FLOW_SIZE or above.
	 */
	public static final int RESTRICTION_MIN_FLOW_SIZE = 4096;
	public static final int RESTRICTION_MAX_FLOW_SIZE = 16384;
	/**
	 * Battery percentage must be at least this for PhoneStatusChecker to pass.
	 */
	public static final int RESTRICTION_BATTERY_LEVEL = 30;
	/**
	 * Signal level must be strictly above this, so levels 2 and up pass.
	 */
	public static final int RESTRICTION_NETWORK_LEVEL = 1;
	public static final int MIN_UPLOAD_EVENT_NUMBER = 200;
	public static final long MIN_UPLOAD_EVENT_SIZE = 8192L;
	public static final int  MIN_EVENT_NUMBER = 100;
	public static final long MAX_DATABASE_SIZE = 117964L;
	public static final long MAX_BACKGROUND_TIMEOUT = 1000*30;
	public static final long MAX_SLEEP_THREAD = 50;
	public static final int EXTRA_UDP = 28;
	public static final int MAX_VALUE_SIZE = 1024*10;
	public static final int MAX_EXECUTOR_THREAD = 1;
	/**
	 * Not final, so this flag can be changed at runtime.
	 */
	public static boolean  EXIT_MECH = true;
}
