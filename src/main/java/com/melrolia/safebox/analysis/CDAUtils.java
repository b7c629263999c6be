/*
 * Reads a CDA profile from named resources and decides whether the network check is needed.
 * initCDAConfigure reads a flag resource; when its text is "true", it parses a profile XML string
 * and keeps the carrier and locale in static fields. isNeedCheckNetwork reads those fields
 * together with the flag. It returns true for listed carriers, for listed locales, or, when the
 * flag is not set, for matching model numbers. If init has not run, or the resource is missing,
 * the defaults apply: empty names and a false flag.
 */
package com.melrolia.safebox.analysis;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * For CDA check
 */
public class CDAUtils {

	private static final String TAG = "CDAUtils";
	/**
	 * Set only by initCDAConfigure. While it stays false, checkCDAModel gets the final say in
	 * isNeedCheckNetwork.
	 */
	private static boolean mIsOneImage = false;

	/**
	 * profile information struct
	 */
	static class CdaProfileInfo {
		String strBrand;// brand name
		String strCarrier;// carrier name
		String strLocale;// locale name
	}

	/**
	 * These stay empty until a parsed profile supplies them. A profile without the tag leaves them
	 * null, which TextUtils.isEmpty treats as empty.
	 */
	private static String  mCarrierName = "";
	private static String  mLocaleName = "";
	
	public static void initCDAConfigure(Context context) {
		Log.i(TAG, "-->initCDAConfigure");
		TypedValue outValue = new TypedValue();
		Resources resources = context.getResources();

		try {
			// Looks the value up by its name string. A missing resource ends initialization early
			// and keeps the defaults.
			resources.getValue("@FIHCDAOneImage@isCDAValid", outValue, false);
		} catch (Resources.NotFoundException e) {
			Log.i(TAG, "initCDAConfigure error"+e);
			return;
		}

		// coerceToString renders the value as text, so only a value that reads exactly "true"
		// turns on one-image mode.
		if (outValue == null) {
			mIsOneImage = false;
		} else {
			// create the value checker
			if (outValue.coerceToString().equals("true"))
				mIsOneImage = true;
			else
				mIsOneImage = false;
		}

		// get profile info string
		if (mIsOneImage) {
			// Reuses outValue, overwriting the flag just read, to fetch the profile XML as a
			// string.
			resources.getValue("@FIHCDAOneImage@getProfileInfo", outValue,
					false);
			if (outValue == null)
				return;
			CdaProfileInfo cdaProfInfo = parserCDAProfileInfoWithPullParser(outValue
					.coerceToString().toString());
			// A null result means parsing failed, and the names then keep their earlier values.
			if (cdaProfInfo != null) {
				mLocaleName = cdaProfInfo.strLocale;
				mCarrierName = cdaProfInfo.strCarrier;
			}
		}
		Log.i(TAG, "initCDAConfigure mIsOneImage:" + mIsOneImage + " mLocaleName:"+ mLocaleName +" mCarrierName:"+ mCarrierName);
	}

	// Parses brand, carrier and locale from the CDA profile XML
	private static CdaProfileInfo parserCDAProfileInfoWithPullParser(
			String xmlstr) {
		String xmlTag;
		// Holds the text of the latest TEXT event. A matching END_TAG then takes it, so
		// <Carrier>CMCC</Carrier> sets strCarrier to "CMCC".
		String xmlText = "";
		try {
			CdaProfileInfo profileInfo = new CdaProfileInfo();
			// Empty input gives a profile with all fields null, not null itself.
			if (xmlstr == null || "" == xmlstr)
				return profileInfo;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlstr));

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					break;
				case XmlPullParser.TEXT:
					xmlText = xpp.getText();
					break;
				case XmlPullParser.END_TAG:
					xmlTag = xpp.getName();

					// Tag names match ignoring case. Other tags are passed over without clearing
					// xmlText.
					if (xmlTag.compareToIgnoreCase("Brand") == 0) {
						profileInfo.strBrand = xmlText;
					} else if (xmlTag.compareToIgnoreCase("Carrier") == 0) {
						profileInfo.strCarrier = xmlText;
					} else if (xmlTag.compareToIgnoreCase("Locale") == 0) {
						profileInfo.strLocale = xmlText;
					}
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}

			return profileInfo;
		} catch (XmlPullParserException eParse) {
			Log.i(TAG, "parser exception:"+eParse);
			return null;
		} catch (IOException eIO) {
			Log.i(TAG, "parser exception:"+eIO);
			return null;
		} catch (Exception e) {
			Log.i(TAG, "parser exception:"+e);
			return null;
		}
	}
	
	/**
	 * Returns true when the model number starts with 10, 0S, 12, 13 or 1B, or ends with 0A, 0C, 0T
	 * or CN. For example, "7A2CN" matches by its ending.
	 */
	private static boolean checkCDAModel() {
        String mModelNum = CDAUtils.getModelNum();
        if ((null != mModelNum && mModelNum.startsWith("10")) ||  
                mModelNum.startsWith("0S") || 
                mModelNum.startsWith("12") || 
                mModelNum.startsWith("13") || 
                mModelNum.startsWith("1B") || 
                mModelNum.endsWith("0A") || 
                mModelNum.endsWith("0C") || 
                mModelNum.endsWith("0T") || 
                mModelNum.endsWith("CN")) {
            return true;
        }
        return false;
    }
    
    /**
     * Uses the same reflective SystemProperties read as AnalysisUtil, here for
     * ro.product.model.num. A reflection error prints a stack trace and leaves "".
     */
    private static String getModelNum(){
    	String modelNum = "";
    	try {
    		Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
    		Method method = SystemPropertiesClass.getDeclaredMethod("get", new Class[]{String.class});
    		modelNum = (String)(method.invoke(SystemPropertiesClass, new Object[]{"ro.product.model.num"}));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    	Log.i(TAG, "getModelNum:"+modelNum);
    	return modelNum;
    }
    
    private static String SETUPWIZARD_NETWORK_KEY="setupwizrd_use_network";
    public static boolean ignoreInSetUpWizard(Context context) {
    	// A missing key reads as 0, so only a stored 1 gives true. The key spelling is used
    	// exactly as stored.
    	int rev = Settings.System.getInt(context.getContentResolver(), SETUPWIZARD_NETWORK_KEY, 0);
        boolean reValue;
    	if (rev == 1) {
    		reValue = true;
    	} else {
    		reValue = false;
    	}
    	return reValue;
    }
    
	
	/**
	 * The checks run in order: carrier, then locale, then the model, which is consulted only when
	 * the one-image flag is false. Names compare ignoring case.
	 */
	public static boolean isNeedCheckNetwork() {
		Log.i(TAG, "isNeedCheckNetwork mIsOneImage:" + mIsOneImage + " mCarrierName:"+ mCarrierName +" mLocaleName:"+ mLocaleName);
		if (!TextUtils.isEmpty(mCarrierName) && ((mCarrierName.equalsIgnoreCase("CMCC") || (mCarrierName.equalsIgnoreCase("China Telecom")|| mCarrierName.equalsIgnoreCase("China Unicom"))))) {
			return true;
		}
		if (!TextUtils.isEmpty(mLocaleName) && ((mLocaleName.equalsIgnoreCase("CTA")) 
				|| (mLocaleName.equalsIgnoreCase("Operation Test") || mLocaleName.equalsIgnoreCase("Certification with root") || mLocaleName.equalsIgnoreCase("CHINA")))) {
			return true;
		}
		if ((!mIsOneImage) && checkCDAModel()) {
			return true;
		} 
		return false;
    }
}
