/*
 * Builds the settings screen from R.xml.settings_preference and handles clicks and changes on it.
 * Most choices depend on whether the com.melrolia.identitycheck package is installed: that decides
 * the authentication title, which intent or dialog each click opens, and in onResume whether the
 * protection entry, and for older versions the disguise entry, are removed. Timeout changes are
 * stored in SettingPreference, shown as the entry summary, pushed to SafeboxKeyGuard through
 * kickdog and logged. The lifecycle methods pass the page names to AnalysisUtil, so its
 * onResume/onPause and onStart/onStop calls come in matching pairs.
 */
package com.melrolia.safebox.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;

/**
 * Settings screen for timeout, authentication, disguise password and protection questions. Most
 * entries behave differently depending on whether the com.melrolia.identitycheck package is
 * installed.
 */
public class SettingFragment extends BasePreferenceFragment implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Page name string passed to AnalysisUtil next to the numeric AppInfoConst page id.
	 */
	private static final String SETTING_VIEW = "setting_view";
	// Preference keys
	private static final String KEY_TIMEOUT = "timeout_preference";
	private static final String KEY_AUTHENTICATION = "authentication_preference";
	private static final String KEY_DISGUISE_PWD = "disguise_pwd_preference";
	private static final String KEY_PWD_PROTECTION = "password_questions";
	private static final String KEY_ABOUT = "setting_about";

	private ListPreference mTimeoutPreference;
	private PreferenceScreen mAuthentication;
	private PreferenceScreen mDisguisePwd;
	private PreferenceScreen mPwdProtection;
	private PreferenceScreen mAbout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preference);
		// The list is set from the stored timeout rather than its own saved value, so it always
		// shows what SettingPreference holds.
		mTimeoutPreference = (ListPreference) findPreference(KEY_TIMEOUT);
		mTimeoutPreference.setOnPreferenceChangeListener(this);
		int timeout = SettingPreference.getTimeout(getActivity());
		mTimeoutPreference.setValue(String.valueOf(timeout));
		updateTimeoutSummary(timeout);

		mAuthentication = (PreferenceScreen) findPreference(KEY_AUTHENTICATION);
		mAuthentication.setOnPreferenceClickListener(this);
		// The title is chosen once here, while the click handler checks the installed package
		// again on every click.
		if(is3rdLockScreen()) {
			mAuthentication.setTitle(R.string.setting_identity_authentication);
		} else {
			mAuthentication.setTitle(R.string.setting_password_set);
		}

		mDisguisePwd = (PreferenceScreen) findPreference(KEY_DISGUISE_PWD);
		mDisguisePwd.setOnPreferenceClickListener(this);
		mPwdProtection = (PreferenceScreen) findPreference(KEY_PWD_PROTECTION);
		mPwdProtection.setOnPreferenceClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean isSetDisguisePwd;
		// The check runs on every resume, so installing or removing the external package between
		// visits changes the screen.
		if(is3rdLockScreen()) {
			boolean isSupport = is3rdLockScreenVersionSupport();
			if(!isSupport) {
				getPreferenceScreen().removePreference(mDisguisePwd);
			}
			// The external checker returns an int, and any nonzero value counts as set.
			int isFakeSet = PwdChecker.isFakeSet(getActivity());
			isSetDisguisePwd = (isFakeSet != 0) ? true : false;
			getPreferenceScreen().removePreference(mPwdProtection);
		} else {
			isSetDisguisePwd = PwdChecker.isFakePwdSet(getActivity());
		}
		// updateDisguiseSummary takes an "off" flag, hence the negation.
		updateDisguiseSummary(!isSetDisguisePwd);
		AnalysisUtil.onResume(getActivity(), SETTING_VIEW);
		AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_SETTING_VIEW);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Any exception, such as no activity matching an action or the host not being a
		// BaseActivity, is logged and shown as a load-error toast.
		try {
			if (KEY_AUTHENTICATION.equals(key)) {
				if (is3rdLockScreen()) {
					TaskDialog dialog = new TaskDialog(getFragmentManager(), null,
							TaskDialog.SETTING_ID_AUTH_MODIFY, 0);
					dialog.show(getFragmentManager(), "SETTING_ID_AUTH_MODIFY");
				} else {
					// Without the external package the authentication click opens this instruction
					// action with request code 100, the same code the protection entry uses.
					Intent intent = new Intent("com.melrolia.safebox.identitycheck.instruction");
					((BaseActivity) getActivity())
							.startActivityForResult2(intent,
									100);
				}
			} else if (KEY_DISGUISE_PWD.equals(key)) {
				if (is3rdLockScreen()) {
					// The external action carries no package restriction, while the local branch
					// below limits resolution to this app with setPackage.
					Intent intent = new Intent("com.melrolia.identitycheck.set_password");
					intent.putExtra("fake_pwd", true);
					((BaseActivity) getActivity()).startActivityForResult2(intent,
							102);
				} else {
					Intent intent = new Intent("com.melrolia.safebox.identitycheck.set_password");
					intent.setPackage(getActivity().getPackageName());
					intent.putExtra("fake_pwd", true);
					((BaseActivity) getActivity()).startActivityForResult2(intent, 102);
				}
				// The disguise events are logged only if the start call above did not throw.
				AnalysisUtil.onEvent(getActivity(), "fake_space_pwd_setting_button",
						"fake_space_pwd_setting_button", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_FAKE_SPACE_PWD_SETTING_BUTTON),
						SETTING_VIEW);
			} else if (KEY_PWD_PROTECTION.equals(key)) {
				Intent intent = new Intent("com.melrolia.safebox.identitycheck.set_protection");
				((BaseActivity) getActivity()).startActivityForResult2(intent, 
						100);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SmartToast.makeText(getActivity(), R.string.toast_load_error, Toast.LENGTH_SHORT).show();
		}
		// Returning false leaves the click unconsumed, so the default preference handling still
		// runs.
		return false;
	}
	
	private boolean is3rdLockScreen() {
		return Utils.isApkInstalled(getActivity(), "com.melrolia.identitycheck");
	}
	
	private boolean is3rdLockScreenVersionSupport() {
		// The external package must pass isApkVersionSupport with the threshold 4003001, otherwise
		// onResume removes the disguise entry.
		return Utils.isApkVersionSupport(getActivity(), 4003001
				, "com.melrolia.identitycheck");
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (KEY_TIMEOUT.equals(key)) {
			// ListPreference values arrive as strings, and a non-integer value would throw
			// NumberFormatException here.
			int value = Integer.parseInt((String) newValue);
			SettingPreference.setTimeout(getActivity(), value);
			updateTimeoutSummary(value);
			// kickdog runs after the new timeout is stored, so SafeboxKeyGuard sees the updated
			// setting.
			SafeboxKeyGuard.getInstance(getActivity().getApplicationContext()).kickdog();
			// The event names show these values are milliseconds, for example 60000 logs
			// time_out_1_minute, and Integer.MAX_VALUE means never; any other value is stored but
			// not logged.
			if (value == Integer.MAX_VALUE) {
				AnalysisUtil.onEvent(getActivity(), "time_out_never", "time_out_never", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_TIME_OUT_NEVER),
						SETTING_VIEW);

			} else if (value == 30000) {
				AnalysisUtil.onEvent(getActivity(), "time_out_30_seconds", "time_out_30_seconds", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_TIME_OUT_30_SECONDS),
						SETTING_VIEW);
			} else if (value == 60000) {
				AnalysisUtil.onEvent(getActivity(), "time_out_1_minute", "time_out_1_minute", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_TIME_OUT_1_MINUTE),
						SETTING_VIEW);
			} else if (value == 120000) {
				AnalysisUtil.onEvent(getActivity(), "time_out_2_minutes", "time_out_2_minutes", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_TIME_OUT_2_MINUTES),
						SETTING_VIEW);
			} else if (value == 300000) {
				AnalysisUtil.onEvent(getActivity(), "time_out_5_minutes", "time_out_5_minutes", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_TIME_OUT_5_MINUTES),
						SETTING_VIEW);
			}

		} else if (KEY_AUTHENTICATION.equals(key)) {

		} else if (KEY_DISGUISE_PWD.equals(key)) {

		}
		// Returning true also lets the ListPreference persist and show the new value itself.
		return true;
	}

	/**
	 * Scans the entry values linearly, and the last value equal to the timeout picks the entry.
	 * For example, with values {30000, 60000, 120000} and timeout 60000, best becomes 1 and that
	 * entry's label is shown. If nothing matches, entry 0 is used, so the list needs at least one
	 * entry, and every value must parse as a long.
	 */
	private void updateTimeoutSummary(int currentTimeout) {
		ListPreference preference = mTimeoutPreference;
		CharSequence[] entries = preference.getEntries();
		CharSequence[] values = preference.getEntryValues();
		int best = 0;
		for (int i = 0; i < values.length; i++) {
			long timeout = Long.parseLong(values[i].toString());
			if (currentTimeout == timeout) {
				best = i;
			}
		}
		String summary = entries[best].toString();
		preference.setSummary(summary);
	}

	/**
	 * Public so it can be called from outside this fragment as well as from onResume.
	 */
	public void updateDisguiseSummary(boolean isOff) {
		PreferenceScreen prference = mDisguisePwd;
		String summary;
		if (isOff)
			summary = getString(R.string.setting_off);
		else
			summary = getString(R.string.setting_on);
		prference.setSummary(summary);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalysisUtil.onPause(getActivity(), SETTING_VIEW);
		AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_SETTING_VIEW);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalysisUtil.onStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalysisUtil.onStop(getActivity());
	}
}
