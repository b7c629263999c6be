/*
 * Base for settings list entries: each entry holds a fixed type key and a changeable value, both
 * as Object. Subclasses map the type to a string resource through getResId.
 */
package com.melrolia.safebox.model;

import android.content.Context;

public abstract class SettingComponent {
	
	public static final int SETTINGS_NUMBER = 2;
	
	public static final int SETTING_MAIN = 0;
	public static final int SETTING_TIMEOUT = 1;
	public static final int SETTING_IDENTITY = 2;
	public static final int SETTING_DISGUISE = 4;	
	
	/**
	 * Timeout codes run 10–14, apart from the setting item codes above.
	 */
	public static final int TIMEOUT_NEVER = 10;
	public static final int TIMEOUT_30SEC = 11;
	public static final int TIMEOUT_1MIN = 12;
	public static final int TIMEOUT_2MIN = 13;
	public static final int TIMEOUT_5MIN = 14;
	
	protected final Object mType;
	protected Object mValue;
	
	public SettingComponent(Object type, Object value){
		mType = type;
		mValue = value;
	}
	
	
	public Object getType(){
		return mType;
	}
	
	public Object getValue(){
		return mValue;
	}
	
	public void setValue(Object value){
		mValue = value;
	}
	
	public abstract int getResId(Context context);
}
