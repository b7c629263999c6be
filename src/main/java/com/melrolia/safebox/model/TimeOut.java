/*
 * Settings entry for one timeout choice: the type is a timeout code and the value is whether that
 * choice is selected. Both getResId forms map codes 10–14 to their labels.
 */
package com.melrolia.safebox.model;

import android.content.Context;

import com.melrolia.safebox.R;

public class TimeOut extends SettingComponent {
	/**
	 * Listed in code order, so the label for a code sits at index code minus TIMEOUT_NEVER.
	 */
	public static final int[] ARRAY_TIMEOUT ={
		R.string.timeout_never,
		R.string.timeout_30sec,
		R.string.timeout_1min,
		R.string.timeout_2min,
		R.string.timeout_5min
	};
	public static final String TIMEOUT_STRING ="time out";

	public TimeOut(int index, boolean isSelected) {
		super(index, isSelected);
	}
	/**
	 * Unknown codes fall back to the "never" label.
	 */
	public static int getResId(int type){
		int res = R.string.timeout_never;
		switch(type){
		case TIMEOUT_NEVER:
			res = R.string.timeout_never;
			break;
		case TIMEOUT_30SEC:
			res = R.string.timeout_30sec;
			break;
		case TIMEOUT_1MIN:
			res = R.string.timeout_1min;
			break;
		case TIMEOUT_2MIN:
			res = R.string.timeout_2min;
			break;
		case TIMEOUT_5MIN:
			res = R.string.timeout_5min;
			break;
		default:
			res = R.string.timeout_never;
			break;
		}
		return res;
	}

	@Override
	public int getResId(Context context) {
		int res = R.string.timeout_never;
		switch((Integer)mType){
		case TIMEOUT_NEVER:
			res = R.string.timeout_never;
			break;
		case TIMEOUT_30SEC:
			res = R.string.timeout_30sec;
			break;
		case TIMEOUT_1MIN:
			res = R.string.timeout_1min;
			break;
		case TIMEOUT_2MIN:
			res = R.string.timeout_2min;
			break;
		case TIMEOUT_5MIN:
			res = R.string.timeout_5min;
			break;
		default:
			break;
		}
		return res;
	}

}
