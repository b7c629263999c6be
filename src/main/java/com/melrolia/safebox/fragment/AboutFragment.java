/*
 * Shows an About preference screen with the app's version and two entries that launch external
 * feedback and rating screens. onCreate inflates the preferences and registers this fragment as
 * the click listener for the feedback and rate entries. onResume then fills in the version summary
 * and removes any entry whose intent action no installed activity resolves. A click builds the
 * matching implicit intent and starts it for a result, and shows a toast if launching throws.
 */
package com.melrolia.safebox.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.util.SmartToast;

public class AboutFragment extends BasePreferenceFragment implements
		Preference.OnPreferenceClickListener {

	/**
	 * These keys must match the preference keys in R.xml.about_preference, because onCreate casts
	 * and uses each lookup without a null check.
	 */
	private static final String KEY_FEEDBACK = "feedback_preference";
	private static final String KEY_RATE_APP = "rate_app_preference";
	private static final String KEY_ABOUT_VERSION = "about_version";

	/**
	 * The feedback launch and the rating launch both use this request code.
	 */
	private static final int REQUEST_FEEDBACK = 200;

	private PreferenceScreen mFeedback;
	private PreferenceScreen mRateApp;
	private PreferenceScreen mVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.about_preference);

		mFeedback = (PreferenceScreen) findPreference(KEY_FEEDBACK);
		mFeedback.setOnPreferenceClickListener(this);
		mRateApp = (PreferenceScreen) findPreference(KEY_RATE_APP);
		mRateApp.setOnPreferenceClickListener(this);

		mVersion = (PreferenceScreen) findPreference(KEY_ABOUT_VERSION);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so the version summary and the removal of unsupported entries
		// are rechecked each time the screen returns to the foreground.
		updateVersionSummary();
		if (!isFeedbackSupported()) {
			getPreferenceScreen().removePreference(mFeedback);
		}
		if (!isRateAppSupported()) {
			getPreferenceScreen().removePreference(mRateApp);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Any exception from building or starting either intent, such as ActivityNotFoundException
		// when no app handles the action, is caught and reported with a load-error toast.
		try {
			if (KEY_FEEDBACK.equals(key)) {
				Intent feedbackIntent = new Intent();
				feedbackIntent.setAction("com.melrolia.customerfeedback.appFeedback");
				Bundle extras = new Bundle();
				extras.putString("PKG_NAME", getActivity().getApplicationContext().getPackageName());
				// This passes the resource ID of the category array, not its contents, and the
				// receiver gets both values inside one nested Bundle under "FeedbackSet".
				extras.putInt("CATEGORY_ARRAY", R.array.setting_feedback);
				feedbackIntent.putExtra("FeedbackSet", extras);
				// When Utils.hasLollipop() is false, the intent gets the NEW_TASK and
				// RESET_TASK_IF_NEEDED flags and goes through the hosting BaseActivity, so the
				// host must be a BaseActivity.
				if (Utils.hasLollipop()) {
					startActivityForResult(feedbackIntent, REQUEST_FEEDBACK);
				} else {
				    feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		            ((BaseActivity) getActivity()).startActivityForResult2(feedbackIntent, REQUEST_FEEDBACK);
				}
			} else if (KEY_RATE_APP.equals(key)) {

				Intent rateIntent = new Intent();
				rateIntent.setAction("com.melrolia.customerfeedback.appComment");
				// Unlike the feedback intent, this one puts the package name directly into the
				// intent extras rather than a nested Bundle.
				rateIntent.putExtra("PKG_NAME", getActivity().getApplicationContext().getPackageName());
				if (Utils.hasLollipop()) {
					startActivityForResult(rateIntent, REQUEST_FEEDBACK);
				} else {
				    rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				    ((BaseActivity) getActivity()).startActivityForResult2(rateIntent, REQUEST_FEEDBACK);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			SmartToast.makeText(getActivity(), R.string.toast_load_error,
					Toast.LENGTH_SHORT).show();
		}
		// Returning false leaves the click unconsumed by this listener.
		return false;
	}

	private boolean isFeedbackSupported() {
		PackageManager packageManager = getActivity().getPackageManager();
		Intent intentFeedback = new Intent(
				"com.melrolia.customerfeedback.appFeedback");
		// resolveActivity returns null when no installed activity handles the action, and onResume
		// then removes the entry.
		return intentFeedback.resolveActivity(packageManager) != null;
	}

	private boolean isRateAppSupported() {
		PackageManager packageManager = getActivity().getPackageManager();
		Intent intentFeedback = new Intent(
				"com.melrolia.customerfeedback.appComment");
		return intentFeedback.resolveActivity(packageManager) != null;
	}

	private void updateVersionSummary() {
		String packageVersion = "";
		try {
			// Flags of 0 request only the basic package info; if the package is not found, the
			// summary stays an empty string.
			PackageInfo packageInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			packageVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mVersion.setSummary(packageVersion);
	}
}
