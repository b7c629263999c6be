/*
 * Sends analytics to one of two backends, plus the DataCollect library. initAnalytics must run
 * first. It loads the CDAUtils settings and sets isConnectBaidu. Every String-id event and page
 * call then reads that flag to choose between Baidu StatService and Google Analytics EasyTracker.
 * Int-id calls go to DataCollect while isFIHAnalytics is set. Whether StatService is chosen
 * depends on the manufacturer: on matching devices the CDA profile decides, and on other devices
 * the SIM country code and then the default locale decide.
 */
package com.melrolia.safebox.analysis;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.melrolia.DataCollect.DataCollect;
import com.melrolia.DataCollect.DataConfig;
import com.melrolia.DataCollect.DataConst;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.lang.reflect.Method;
import java.util.Locale;

public class AnalysisUtil {
	private static final String TAG = "AnalysisUtil";
	/**
	 * Set once by initAnalytics. Until then it is false, so earlier String-id events and resumes
	 * go to EasyTracker and earlier pauses are dropped.
	 */
	public static boolean isConnectBaidu = false;
	/**
	 * isFIHPhone compares each entry with the device manufacturer property. The match is exact and
	 * case-sensitive.
	 */
	private static String[] mFihPhoneName = new String[]{"InFocus", "Foxconn International Holdings Limited", 
		"FIH"};
	public static final String CHINA_MCC = "460";
	public static final String HK_MCC = "454";
	public static final String TW_MCC = "466";
	public static final String AMERICA_MCC = "310";

	/**
	 * Nothing in the shown code changes this, so the DataCollect calls and the app-launch send
	 * strategy stay on.
	 */
	private static boolean isFIHAnalytics = true;
	
	public AnalysisUtil() {
		
	}
	
	public static void initAnalytics(Context context) {
        // This must run before isNeedCheckNetwork below, because that check reads the one-image
        // state, carrier and locale that this call loads.
        CDAUtils.initCDAConfigure(context);//For CDA function.
		if(isFIHAnalytics) {
			DataConfig.setSendStrategy(DataConst.SendStrategy.APP_LAUNCH, 0);
		}
		if (isFIHPhone()) {
			if (CDAUtils.isNeedCheckNetwork()) {
				isConnectBaidu = true;
			} else {
				isConnectBaidu = false;
			}
        } else {
        	// getMCC returns "" without a context and null without a telephony service or
        	// subscriber id, so both cases are ruled out before the comparison.
        	if (getMCC(context) != null && !"".equals(getMCC(context)) && CHINA_MCC.equals(getMCC(context))) {
        		 isConnectBaidu = true;
        	} else {
        		 // Fallback when the MCC does not match. The country is lower-cased first, so a zh
        		 // language with country "CN" also selects StatService.
        		 Locale locale = Locale.getDefault();
	             String language = locale.getLanguage();
	             String countryCode = locale.getCountry().toLowerCase();
	             if (language != null && countryCode != null && "zh".equals(language) && "cn".equals(countryCode)) {
	            	 isConnectBaidu = true;
	             } else {
	            	 isConnectBaidu = false;
	             }
        	}
        }
	}
	
	/**
	 * values reaches StatService only. The EasyTracker event reuses event_name as both action and
	 * label and sends no value.
	 */
	public static void onEvent(Context context, String event_id, String event_name, int values) {
		 if (isConnectBaidu) {
			 StatService.onEvent(context, event_id, event_name, values);
		 } else {
			 EasyTracker easyTracker = EasyTracker.getInstance(context);
			 easyTracker.send(MapBuilder.createEvent(event_id, event_name, event_name, null).build());
		 }
	}
	
	/**
	 * fihEventValue is not passed on; the event carries an empty string. fihViewId is cast to
	 * short, so 40000 becomes -25536.
	 */
	public static void onEvent(Context context, int fihViewId, Short fihEventId, String fihEventValue) {
		 if (isFIHAnalytics) {
			 DataCollect.sendEvent(context, (short)fihViewId, fihEventId, "");
		 } 
	}
	
	
	/**
	 * Only StatService gets a page end. The EasyTracker path records a screen view on resume and
	 * has no pause counterpart.
	 */
	public static void onPause(Context context, String viewId) {
		 if (context != null) {
			 if (isConnectBaidu) {
				 StatService.onPageEnd(context, viewId);
			 } 
		 } else {
			 Log.i(TAG, viewId+" onPause context is null ");
		 } 
	}
	
	public static void onPause(Context context, int fihViewId) {
		 if (context != null) {
			 if (isFIHAnalytics) {
				 DataCollect.onPause(context, (short)fihViewId);
			 }
		 } else {
			 Log.i(TAG,  fihViewId+" onPause context is null ");
		 } 
	}
	
	public static void onResume(Context context, String viewId) {
		 if (context != null) {
			 if (isConnectBaidu) {
				 StatService.onPageStart(context, viewId);
			 } else {
				 Tracker tTracker = EasyTracker.getInstance(context);
				 // Sets the screen name on the tracker so that the app-view hit that follows is
				 // attributed to viewId.
				 tTracker.set("&cd", viewId);
				 tTracker.send(MapBuilder.createAppView().build());
			 }
		 } else {
			 Log.i(TAG, viewId+" onResume context is null ");
		 }
	}
	
	public static void onResume(Context context, int fihViewId) {
		 if (context != null) {
			 if (isFIHAnalytics) {
				 DataCollect.onResume(context, (short)fihViewId);
			 } 
		 } else {
			 Log.i(TAG, fihViewId+" onResume context is null ");
		 }
	}
	
	public static void onStop(Context context) {
	}
	
	public static void onStart(Context context) {
	}
	
	
	/**
	 * Returns the first three characters of the subscriber id. For example, an id starting "46001"
	 * gives "460".
	 */
	public static String getMCC(Context context) {
		String mccStr = null;
		String imsi = "";
		if (context == null) {
			return "";
		} else {
			 TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		     if (tm == null) {
		    	 return mccStr;
		     } else {
		    	 imsi = tm.getSubscriberId();
			     if (!TextUtils.isEmpty(imsi)) {
			    	 mccStr = imsi.substring(0, 3);
			     } 
		     }
		   
		}
		return mccStr;
	}
	
	/**
	 * Returns true when any entry equals the manufacturer. getProductBrand is called once per
	 * entry checked.
	 */
	private static boolean isFIHPhone() {
		boolean isFIHPhone = false;
		if (mFihPhoneName != null) {
			for (int i= 0; i < mFihPhoneName.length; i++) {
				if (mFihPhoneName[i].equals(getProductBrand())) {
					isFIHPhone = true;
					break;
				}
			}
		}
		return isFIHPhone;
	}
	
	 /**
	  * Reads ro.product.manufacturer through reflection on android.os.SystemProperties. Any
	  * exception is swallowed and leaves "".
	  */
	 private static String getProductBrand(){
	    	String product_brand = "";
	    	try{
	    		Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties"); 
	    		Method method = SystemPropertiesClass.getDeclaredMethod("get", new Class[]{String.class});
	    		// invoke ignores its first argument for a static method, so passing the Class
	    		// object works.
	    		product_brand = (String)(method.invoke(SystemPropertiesClass,new Object[]{"ro.product.manufacturer"}));
	    	}catch(Exception e){
	    	}
	    	return product_brand;
	    }
}
