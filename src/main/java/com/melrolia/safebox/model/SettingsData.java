/*
 * Settings entry whose type is a setting item code and whose value is an int state, both boxed as
 * Integer.
 */
package com.melrolia.safebox.model;

import android.content.Context;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.util.Utils;

public class SettingsData extends SettingComponent {
	
	public SettingsData(int main, int state) {
		super(main, state);
	}

	/**
	 * Only SETTING_TIMEOUT reads a stored preference; every other item gives state 0.
	 */
	public static int getStateFromItem(Context context, int item) {
		int state = 0;
		switch (item) {
		case SETTING_TIMEOUT:
			state = SettingPreference.getTimeoutType(context);
			break;
		default:
			break;
		}
		return state;
	}

	@Override
	public int getResId(Context context) {
		int res = R.string.setting_timeout;
		// Unboxing assumes mType holds an Integer. SETTING_MAIN and unknown codes keep the timeout
		// title set above.
		switch ((Integer) mType) {
		case SETTING_MAIN:
			break;
		case SETTING_TIMEOUT:
			res = R.string.setting_timeout;
			break;
		case SETTING_IDENTITY:
			// The title depends on whether Utils.isApkInstalled reports that package as present.
			if (Utils.isApkInstalled(context,
					"com.melrolia.identitycheck")) {
				res = R.string.setting_identity_authentication;
			} else {
				res =R.string.setting_password_set;

			}
			break;
		case SETTING_DISGUISE:
			res = R.string.setting_disguise_pwd;
			break;
		default:
			break;
		}
		return res;
	}

}
