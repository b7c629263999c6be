/*
 * Settings screen that turns hiding of the app's entry points on and off and edits the dial start
 * number. Its state lives in the private preferences file hide_start_data: the switch state, the
 * visibility of the R.id.invisible view, and the number, which defaults to "#1234". Toggling the
 * switch shows a dialog, sets the view's visibility, enables or disables AppLoader and
 * ShareSolveActivity through Utils, and saves both the switch state and the visibility. Two rows
 * open SettingNumberActivity with the current number and BrowserActivity, and onRestart redraws
 * the prompt so a number changed there shows on return.
 */
package com.melrolia.safebox.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.share.ShareSolveActivity;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

public class HideStartActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	private static final String KEY_DIAL_START_NUMBER = "settingNumber";
	private static final String VALUE_DIAL_START_NUMBER = "#1234";
	/**
	 * The same key is also spelled out as the literal "isChecked" in onCreate.
	 */
	public static final String SWITCH_STATE = "isChecked";
	public static final String VIEW_STATE = "view_state";
	public static final String HIDE_START_DATA = "hide_start_data";
	/**
	 * Its visibility follows the switch: VISIBLE when on and GONE when off, saved under
	 * VIEW_STATE.
	 */
	private View mVictim;
	private Switch mSwitch;
	private LinearLayout mLayoutdial;
	private LinearLayout mLayoutbrowser;
	private TextView mStartView;
	private SharedPreferences mSharedPreferences;
	private String mText;
	private static final String SETTING_PASSWORD_INFO_SEND = "setting_password_info_send";
	private static final String HIDE_SAFEBOX_VIEW = "hide_safebox_view";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hide_start_layout);
		mVictim = findViewById(R.id.invisible);
		mStartView = (TextView) findViewById(R.id.start_items_text);
		mLayoutdial = (LinearLayout) findViewById(R.id.contacts);
		mLayoutbrowser = (LinearLayout) findViewById(R.id.browser);
		mSharedPreferences = getSharedPreferences(HIDE_START_DATA,
				Context.MODE_PRIVATE);
		Boolean checked = mSharedPreferences.getBoolean("isChecked", false);
		mText =  mSharedPreferences.getString(KEY_DIAL_START_NUMBER, "#1234");
		// A missing key also reads back as the default, so this writes "#1234" into the file
		// whenever the stored value equals it.
		if (mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER)
				.equals(VALUE_DIAL_START_NUMBER)) {
			setSettingNumber();
		}
		// INVISIBLE applies only until the switch is first toggled, since every toggle stores
		// VISIBLE or GONE.
		int state = mSharedPreferences.getInt(VIEW_STATE, View.INVISIBLE);
		mSwitch = (Switch) findViewById(R.id.switchBtn);
		// The saved state is set before the listener is registered, so restoring it does not run
		// onCheckedChanged and repeat its dialog, component changes and analytics.
		mSwitch.setChecked(checked);
		mVictim.setVisibility(state);

		if (mSwitch != null) {
			mSwitch.setOnCheckedChangeListener(this);
		}

		mStartView.setText(String.format(
				getResources().getString(R.string.start_items_contacts_prompt),
				mSharedPreferences.getString(KEY_DIAL_START_NUMBER, "#1234")));
		mLayoutdial.setClickable(true);
		mLayoutdial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentnumber = new Intent(HideStartActivity.this,
						SettingNumberActivity.class);
				intentnumber.putExtra(SETTING_PASSWORD_INFO_SEND,
						mSharedPreferences.getString(KEY_DIAL_START_NUMBER, "#1234"));
				startActivity2(intentnumber);
			}
		});
		mLayoutbrowser.setClickable(true);
		mLayoutbrowser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentbrowser = new Intent(HideStartActivity.this,
						BrowserActivity.class);
				startActivity2(intentbrowser);
			}
		});
	}

	@Override
	protected void onRestart() {

		// Runs when returning from SettingNumberActivity, so the prompt picks up a number saved
		// there.
		mStartView.setText(String.format(
				getResources().getString(R.string.start_items_contacts_prompt),
				mSharedPreferences.getString(KEY_DIAL_START_NUMBER, "#1234")));

		super.onRestart();
	}

	/**
	 * set the default number
	 */
	private void setSettingNumber() {

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER);
		editor.commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.start_items_dialog_title)
					.setMessage(
							String.format(
									getResources()
											.getString(
													R.string.start_items_dialog_message),
									mSharedPreferences
											.getString(
													KEY_DIAL_START_NUMBER,
													"#1234")))
					.setPositiveButton(R.string.start_items_dialog_ok, null)
					.show();
			// The file is copied to the sdcard only when AppLockUtil.isExistBroswerFile reports
			// true.
			if (AppLockUtil.isExistBroswerFile()) {
				AppLockUtil.copyFileToSdcard(this);
			}
			mVictim.setVisibility(View.VISIBLE);
			// Turning the switch off runs the matching setActivityEnable calls on the same two
			// classes.
			Utils.setActivityDisabled(this, AppLoader.class);
			Utils.setActivityDisabled2(this, ShareSolveActivity.class);
			AnalysisUtil.onEvent(this, "hide_safebox_switch_button",
					"hide_safebox_switch_button", 1);
			AnalysisUtil.onEvent(this, AppInfoConst.PAGE_HIDE_SAFEBOX_VIEW,
					Short.valueOf((short) AppInfoConst.FUNC_HIDE_SAFEBOX_SWITCH_BUTTON),
					HIDE_SAFEBOX_VIEW);
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.switch_to_display_dialog)
					.setMessage(
							String.format(getResources().getString(
									R.string.switch_to_display_dialog_message)))
					.setPositiveButton(R.string.switch_to_display_dialog_ok,
							null).show();
			mVictim.setVisibility(View.GONE);
			Utils.setActivityEnable(this, AppLoader.class);
			Utils.setActivityEnable2(this, ShareSolveActivity.class);
		}
		// The visibility is read back after either branch so it is stored with the switch state;
		// onCreate restores both together.
		int viewState = mVictim.getVisibility();
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(SWITCH_STATE, isChecked);
		editor.putInt(VIEW_STATE, viewState);
		editor.commit();
	}

	@Override
	public void initCustActionBar(CustActionBar actionbar) {
		if (actionbar != null) {

			actionbar
					.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
			actionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
			actionbar.setTitle(R.string.hide_start);
			super.initCustActionBar(actionbar);
		}
	}

	/**
	 * Only the back item is handled, and it goes through onBackPressed; mode changes are ignored.
	 */
	private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

		@Override
		public void onActionBarClick(int resid) {

			switch (resid) {

			case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
				onBackPressed();
				break;

			}

		}

		@Override
		public void onActionBarModeChange(int mode, int fragmenttype) {

		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		// Must match the names passed to onResume.
		AnalysisUtil.onPause(this, HIDE_SAFEBOX_VIEW);
		AnalysisUtil.onPause(this, AppInfoConst.PAGE_HIDE_SAFEBOX_VIEW);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalysisUtil.onResume(this, HIDE_SAFEBOX_VIEW);
		AnalysisUtil.onResume(this, AppInfoConst.PAGE_HIDE_SAFEBOX_VIEW);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalysisUtil.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalysisUtil.onStop(this);
	}
}
