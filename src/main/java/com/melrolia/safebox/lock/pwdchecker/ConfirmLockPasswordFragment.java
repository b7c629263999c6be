/*
 * Asks the user to re-enter the stored password or PIN and reports the outcome to the host
 * activity through FlowControl. The stored quality sets the header, title, keyboard mode and input
 * type. Alphabetic, alphanumeric and complex count as a password; anything else counts as a PIN.
 * Continue is enabled only while the entry has text. Continue and the IME action both run
 * handleNext. handleNext checks the entry against the real password and, for one intent action,
 * against the fake one. A wrong entry shows an error header for three seconds, after which the
 * header is restored.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.lock.widget.PasswordEntryKeyboardHelper;

public class ConfirmLockPasswordFragment extends Fragment implements
		View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, OnBackPressedCallback {
	/**
	 * Delay in milliseconds before showError's runnable puts the normal header back.
	 */
	private static final long ERROR_MESSAGE_TIMEOUT = 3000;
	private Handler mHandler = new Handler();
	private Button mContinueButton;
	private FlowControl mFlowControl;
	private TextView mHeaderText;
	private TextView mForgetPwdText;
	private boolean mConfirmCredentials;
	private TextView mPasswordEntry;
	private PasswordEntryKeyboardHelper mKeyboardHelper;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws if the host activity does not implement FlowControl.
		mFlowControl = (FlowControl) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read once to build the view. showError's runnable reads it again when it restores the
		// header.
		int storedQuality = PwdChecker.getQuality(getActivity());

		View view = inflater.inflate(R.layout.confirm_lock_password, null);
		view.findViewById(R.id.cancel_button).setOnClickListener(this);
		mContinueButton = (Button) view.findViewById(R.id.next_button);
		mContinueButton.setOnClickListener(this);
		// Starts disabled; afterTextChanged enables it once the entry holds at least one
		// character.
		mContinueButton.setEnabled(false);
		mPasswordEntry = (TextView) view.findViewById(R.id.password_entry);
		mPasswordEntry.setOnEditorActionListener(this);
		mPasswordEntry.addTextChangedListener(this);

		mHeaderText = (TextView) view.findViewById(R.id.headerText);
		// Any quality not listed here, including NUMERIC, is treated as a PIN.
		boolean alphabeticPassword = false;
		switch (storedQuality) {
		case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
		case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
		case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
			alphabeticPassword = true;
			break;
		}

		mHeaderText
				.setText(alphabeticPassword ? R.string.lockpassword_confirm_your_password_header
						: R.string.lockpassword_confirm_your_pin_header);

		final Activity activity = getActivity();
		mKeyboardHelper = new PasswordEntryKeyboardHelper(activity);
		// keyboard mode: 0 = alphabetic, 1 = numeric
		mKeyboardHelper
				.setKeyboardMode(alphabeticPassword ? 0 : 1);
		// A password keeps the layout's own input type; a PIN switches to a hidden numeric input.
		int inputType = mPasswordEntry.getInputType();
		mPasswordEntry
				.setInputType(alphabeticPassword ? inputType
						: (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD));

		Bundle extras = getArguments();
		// Defaults to true, so the forget link shows unless the arguments set this to false.
		// getArguments() must be non-null.
		boolean forget_pwd_visible = extras.getBoolean("forget_pwd_visible",
				true);
		mForgetPwdText = (TextView) view.findViewById(R.id.forget_pwd);
		if (forget_pwd_visible)
			mForgetPwdText.setVisibility(View.VISIBLE);
		else
			mForgetPwdText.setVisibility(View.GONE);
		// Decides which result code the cancel button posts.
		mConfirmCredentials = extras.getBoolean("confirm_credentials", false);

		mForgetPwdText.setOnClickListener(this);

		// Update the breadcrumb (title) if this is embedded in a PreferenceActivity
		if (activity instanceof PreferenceActivity) {
			PreferenceActivity preferenceActivity = (PreferenceActivity) activity;
			final CharSequence msg = getText(alphabeticPassword ? R.string.lockpassword_confirm_your_password_header
					: R.string.lockpassword_confirm_your_pin_header);
			preferenceActivity.showBreadCrumbs(msg, msg);
		}

		PwdChecker.setActivityTitle(getActivity(), alphabeticPassword ? R.string.lockpassword_confirm_your_password_header
                : R.string.lockpassword_confirm_your_pin_header);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalysisUtil.onPause(getActivity(), "password_confirm_view");
		AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_CONFIRM_VIEW);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the keyboard comes back after the fragment returns to the
		// foreground.
		PwdChecker.showKeyboard(getActivity(), mPasswordEntry);
		AnalysisUtil.onResume(getActivity(), "password_confirm_view");
		AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_CONFIRM_VIEW);
	}

	/**
	 * The real password is checked first, so an entry that matches both passwords counts as real.
	 * The fake branch applies only when the host intent's action is the confirm-with-fake action.
	 * With no activity or no intent, action stays null and that branch is skipped. After a real
	 * match, if the protection first-load preference is set but no protection exists yet, the flow
	 * goes to set protection instead of confirming.
	 */
	private void handleNext() {
		final String pin = mPasswordEntry.getText().toString();
		String action = null;
		if ((getActivity() != null) && (getActivity().getIntent() != null)) {
			action = getActivity().getIntent().getAction();
		}
		if (pin.equals(PwdChecker.getPwd(getActivity(), false))) {
			// check if SetProtection has been done or not
			if (SettingPreference.getProtection1stLoad(getActivity()) &&
					!PwdChecker.isProtectionSet(getActivity())) {
				// go to set protection
				Bundle extras = new Bundle();
				extras.putBoolean("set_protection_in_setting", false);
				mFlowControl.gotoSetProtection(extras);
			} else {
				PwdChecker.hideKeyboard(getActivity(), mPasswordEntry);
				// The keyboard is hidden only on this confirming path, before RESULT_OK is posted.
				mFlowControl.postPasswordConfrim(Activity.RESULT_OK);
			}
		} else if ("com.melrolia.safebox.identitycheck.confirm_with_fake".equals(action) &&
				pin.equals(PwdChecker.getPwd(getActivity(), true))) {
			// fake identity
			mFlowControl.postPasswordConfrim(2);
		} else {
			// Any other entry, including an empty one, shows the error.
			showError(R.string.lockpattern_need_to_unlock_wrong);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.next_button) {
			handleNext();
		} else if (v.getId() == R.id.cancel_button) {
			// Posts RESULT_CANCELED when confirm_credentials was true, otherwise result code 30.
			if (mConfirmCredentials) {
				mFlowControl.postPasswordConfrim(
						Activity.RESULT_CANCELED);
			} else {
				mFlowControl.postPasswordConfrim(30);
			}
		} else if (v.getId() == R.id.forget_pwd) {
			// With protection set, the flow goes to confirm it; otherwise a dialog is shown.
			if (PwdChecker.isProtectionSet(getActivity())) {
				mFlowControl.gotoConfirmProtection();
			} else {
				// set protection is not set
				PwdCheckerDialog.showDialog(getFragmentManager(), 6);
			}
		}
	}

	private void showError(int msg) {
		mHeaderText.setText(msg);
		// Clearing the entry triggers afterTextChanged, which disables Continue again.
		mPasswordEntry.setText(null);
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the fragment is detached by the time this runs, the quality stays ALPHABETIC
				// and the password header is shown.
				int storedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
				if (getActivity() != null) {
					storedQuality = PwdChecker.getQuality(getActivity());
				}
				
				boolean alphabeticPassword = false;
				switch (storedQuality) {
				case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
				case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
				case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
					alphabeticPassword = true;
					break;
				}

				mHeaderText
						.setText(alphabeticPassword ? R.string.lockpassword_confirm_your_password_header
								: R.string.lockpassword_confirm_your_pin_header);
			}
		}, ERROR_MESSAGE_TIMEOUT);
	}

	/**
	 * A hardware Enter arrives as IME_NULL with a key-down and a key-up event. The up event is
	 * consumed here without acting, so one press calls handleNext once, on the down event. Done
	 * and Next call it directly.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_NULL && event != null
				&& event.getAction() != KeyEvent.ACTION_DOWN) {
			return true;
		}
		switch (actionId) {
		case EditorInfo.IME_NULL:
		case EditorInfo.IME_ACTION_DONE:
		case EditorInfo.IME_ACTION_NEXT:
			handleNext();
			handled = true;
			break;
		}
		return handled;
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		mContinueButton.setEnabled(mPasswordEntry.getText().length() > 0);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * onStart and onStop only forward lifecycle events to AnalysisUtil.
	 */
	public void onStart() {
		super.onStart();
		AnalysisUtil.onStart(getActivity());
	}

	public void onStop() {
		super.onStop();
		AnalysisUtil.onStop(getActivity());
	}
}
