/*
 * Keeps one device's collection settings in the private preferences file DATACOLLECT_DATA, with
 * each static method opening that file through the shared mSharedPreferences field before reading
 * or writing its key. It holds a persistent user ID stored as Base64, the last time and flow
 * values, a Base64 key with its save time, an enable flag, an absolute expiry time, and joined
 * account and app lists with the time each list was last returned. Every method treats a null
 * Context as a no-op and returns a fixed default. Writes use apply(), so they are asynchronous but
 * visible to the next read through the same preferences.
 */
package com.melrolia.DataCollect.Common.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melrolia.DataCollect.Common.Crypt.CryptObject;
import com.melrolia.DataCollect.Common.Logger;

import java.util.UUID;

public class UserData {
	public static final String TAG = UserData.class.getSimpleName();
	
	public static final String DATACOLLECT_PREFIX	 	= "DATACOLLECT_";
	public static final String DATACOLLECT_DATA 		= DATACOLLECT_PREFIX + "DATA";
	public static final String DATACOLLECT_USERID 		= DATACOLLECT_PREFIX + "USERID";
	public static final String DATACOLLECT_LASTTIME 	= DATACOLLECT_PREFIX + "LASTTIME";
	public static final String DATACOLLECT_LASTFLOW		= DATACOLLECT_PREFIX + "LASTFLOW";
	public static final String DATACOLLECT_ENABLE 		= DATACOLLECT_PREFIX + "ENABLE";
	public static final String DATACOLLECT_KEY 			= DATACOLLECT_PREFIX + "KEY";
	public static final String DATACOLLECT_KEEPKEY		= DATACOLLECT_PREFIX + "KEEPKEY";
	public static final String DATACOLLECT_EXPIRE 		= DATACOLLECT_PREFIX + "EXPIRE";
	public static final String DATACOLLECT_ACCS 		= DATACOLLECT_PREFIX + "ACCS";
	public static final String DATACOLLECT_ACCSEXPIRE 	= DATACOLLECT_PREFIX + "ACCSEXPIRE";
	public static final String DATACOLLECT_APPS 		= DATACOLLECT_PREFIX + "APPS";
	public static final String DATACOLLECT_APPSEXPIRE 	= DATACOLLECT_PREFIX + "APPSEXPIRE";
	
	/**
	 * Reassigned by every method to the same preferences file, so it holds no state of its own
	 * between calls.
	 */
	protected static SharedPreferences mSharedPreferences;
	
	public UserData(){ }
	
	/**
	 * Returns the stored ID, or creates, stores and logs a new random one when the preference is
	 * empty or fails to decode.
	 */
	public static UUID getUserID(final Context cContext)
	{
		// With no Context nothing is stored, so each such call returns a different ID.
		if (cContext == null)
			return UUID.randomUUID();

		boolean bExist = true;
		UUID uUserID = null;
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		String szUUID = mSharedPreferences.getString(DATACOLLECT_USERID, "");
		if (szUUID.equals("")) {
			uUserID = UUID.randomUUID();
			byte[] byUUID = CryptObject.getBytesFromUUID(uUserID);
			szUUID = Base64.encodeToString(byUUID, Base64.DEFAULT);
			mSharedPreferences.edit().putString(DATACOLLECT_USERID, szUUID).apply();
			bExist = false;
		} else {
			// The stored form is the UUID's bytes from CryptObject, Base64 encoded, so decoding
			// reverses the write in the branch above.
			byte[] byUUID = Base64.decode(szUUID, Base64.DEFAULT);
			if (byUUID != null)
				uUserID = CryptObject.getUUIDFromBytes(byUUID);
			else uUserID = UUID.randomUUID(); 
			if (byUUID == null) {
				szUUID = Base64.encodeToString(CryptObject.getBytesFromUUID(uUserID), Base64.DEFAULT);
				mSharedPreferences.edit().putString(DATACOLLECT_USERID, szUUID).apply();
				bExist = false;
			}
		}
		
		// Logs only when a new ID was made and saved, not on ordinary reads.
		if (!bExist) Logger.debug(uUserID.toString());
		
		return uUserID;
	}
	
	public static long getLastTime(final Context cContext)
	{
		if (cContext == null) return 0l;
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		return mSharedPreferences.getLong(DATACOLLECT_LASTTIME, 0l);
	}
	
	public static void setLastTime(final Context cContext, long lLastTime)
	{
		if (cContext == null) return ;
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		mSharedPreferences.edit().putLong(DATACOLLECT_LASTTIME, lLastTime).apply();
	}
	
	public static float getLastFlow(final Context cContext)
	{
		if (cContext == null) return 0f;
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		return mSharedPreferences.getFloat(DATACOLLECT_LASTFLOW, 0f);
	}
	
	public static void setLastFlow(final Context cContext, float fLastFlow)
	{
		if (cContext == null) return ;
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		mSharedPreferences.edit().putFloat(DATACOLLECT_LASTFLOW, fLastFlow).apply();
	}
	
	/**
	 * Returns null when no key is stored, when the stored key is empty, or when more than
	 * 3,600,000 ms have passed since setKey.
	 */
	public static byte[] getKey(final Context cContext)
	{
		if (cContext == null) return null;
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		
		String szKey = mSharedPreferences.getString(DATACOLLECT_KEY, "");
		long lKeepKey = mSharedPreferences.getLong(DATACOLLECT_KEEPKEY, 0);
		// the stored key is valid for one hour
		if (!szKey.equals("") && lKeepKey + (1000l * 60 * 60)  >= System.currentTimeMillis())
			return Base64.decode(szKey, Base64.DEFAULT);
		else return null;
	}
	
	public static void setKey(final Context cContext, byte[] byKey)
	{
		if (cContext == null) return ;
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		
		// A null key is saved as an empty string, which getKey reports as null even though the
		// save time is refreshed.
		String szKey = (byKey == null) ? "" : Base64.encodeToString(byKey, Base64.DEFAULT);
		mSharedPreferences.edit().putString(DATACOLLECT_KEY, szKey).apply();
		mSharedPreferences.edit().putLong(DATACOLLECT_KEEPKEY, System.currentTimeMillis()).apply();
	}
	
	public static boolean getEnable(final Context cContext)
	{		
		if (cContext == null) return false;

		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		return mSharedPreferences.getBoolean(DATACOLLECT_ENABLE, false);
	}
	
	public static void setEnable(final Context cContext, int iEnable)
	{
		if (cContext == null) return ;

		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		// Only the value 1 enables collection, and any other integer disables it.
		mSharedPreferences.edit().putBoolean(DATACOLLECT_ENABLE, iEnable == 1 ? true : false).apply();
	}
	
	/**
	 * The stored expiry defaults to 0, so this reports expired until setExpired has been called.
	 */
	public static boolean getExpired(final Context cContext)
	{
		if (cContext == null) return true;
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		long lExpired = mSharedPreferences.getLong(DATACOLLECT_EXPIRE, 0);
		return lExpired < System.currentTimeMillis() ? true : false;
	}
	
	public static void setExpired(final Context cContext, int iTimeInSec)
	{
		if (cContext == null) return ;
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		// The expiry is absolute; for example, 3600 seconds gives now + 3,600,000 ms.
		long lExpired = System.currentTimeMillis() + 1000l * iTimeInSec;
		Logger.d(TAG, Logger.getTime(lExpired));
		mSharedPreferences.edit().putLong(DATACOLLECT_EXPIRE, lExpired).apply();
	}
	
	/**
	 * Returns the joined list when it differs from the stored one or when more than 30 days
	 * (2,592,000,000 ms) have passed since it was last returned; otherwise it returns "". The new
	 * list and time are stored at that point.
	 */
	public static String getACCs(final Context cContext, String[] szACCs)
	{
		if (cContext == null) return "";
		if (szACCs == null) return "";
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		String szInput = "";
		for (int i = 0; i < szACCs.length; i ++)
		{
			// Semicolons are stripped from the caller's own array elements, because ';' is the
			// separator; for example, {"a;b","c"} becomes "ab;c".
			szACCs[i] = szACCs[i].replace(";", "");
			szInput += szACCs[i] + (i == (szACCs.length - 1) ? "" : ";");
		}
		String szResult = mSharedPreferences.getString(DATACOLLECT_ACCS, "");
		long lExpired = mSharedPreferences.getLong(DATACOLLECT_ACCSEXPIRE, 0);
		long lCurTime = System.currentTimeMillis();
		// On the first call the stored time is 0, so the 30-day test passes and the list is always
		// returned.
		if (lCurTime > lExpired + 1000l * 60 * 60 * 24 * 30 || !szInput.equals(szResult))
		{
			mSharedPreferences.edit().putLong(DATACOLLECT_ACCSEXPIRE, lCurTime).apply();
			mSharedPreferences.edit().putString(DATACOLLECT_ACCS, szInput).apply();
			return szInput;
		}
		return "";
	}
	
	/**
	 * Works the same way as getACCs, with its own list and time keys, so the two lists age
	 * separately.
	 */
	public static String getAPPs(final Context cContext, String[] szAPPs)
	{
		if (cContext == null) return "";
		if (szAPPs == null) return "";
		
		mSharedPreferences = cContext.getSharedPreferences(DATACOLLECT_DATA, Context.MODE_PRIVATE);
		String szInput = "";
		for (int i = 0; i < szAPPs.length; i ++)
		{
			szAPPs[i] = szAPPs[i].replace(";", "");
			szInput += szAPPs[i] + (i == (szAPPs.length - 1) ? "" : ";");
		}
		String szResult = mSharedPreferences.getString(DATACOLLECT_APPS, "");
		long lExpired = mSharedPreferences.getLong(DATACOLLECT_APPSEXPIRE, 0);
		long lCurTime = System.currentTimeMillis();
		if (lCurTime > lExpired + 1000l * 60 * 60 * 24 * 30 || !szInput.equals(szResult))
		{
			mSharedPreferences.edit().putLong(DATACOLLECT_APPSEXPIRE, lCurTime).apply();
			mSharedPreferences.edit().putString(DATACOLLECT_APPS, szInput).apply();
			return szInput;
		}
		return "";
	}
}
