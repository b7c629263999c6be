/*
 * Shows a list of lock types (pattern, PIN, password) and hands the user's choice to the host
 * activity through FlowControl, which must be the activity this fragment attaches to. onCreate
 * copies the arguments fake_pwd, need_set_protection, user_id and finger into fields. Each goto
 * method forwards these fields in a new extras bundle, so they must be read first. When fake_pwd
 * is set, the fragment skips the list and opens the setting screen that matches the current lock
 * state. Fingerprint enrolment runs as a separate activity for result. Its result either reopens
 * this chooser with the chosen user and finger, or ends the flow.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;

public class ChooseLockGenericFragment extends PreferenceFragment implements
    OnBackPressedCallback {

  public static final String TAG = "ChooseLockGenericFragment";

  private static final String PASSWORD_SETTING_VIEW = "password_setting_view";
  private static final String CONFIRM_CREDENTIALS = "confirm_credentials";
  private static final String KEY_UNLOCK_SET_PIN = "unlock_set_pin";
  private static final String KEY_UNLOCK_SET_FINGERPRINT = "unlock_set_fingerprint";
  private static final String KEY_UNLOCK_SET_PASSWORD = "unlock_set_password";
  private static final String KEY_UNLOCK_SET_PATTERN = "unlock_set_pattern";
  /**
   * Lower bound on the minimum length passed to the PIN and password screens. A policy minimum of
   * 0 becomes 4, and a policy minimum of 6 stays 6.
   */
  private static final int MIN_PASSWORD_LENGTH = 4;
  /**
   * Request code for the fingerprint activity. onActivityResult matches on it to tell that result
   * apart from any other.
   */
  private static final int FINGERPRINT_CHOOSE = 102;

  private FlowControl mFlowControl;
  private DevicePolicyManager mDPM;
  /**
   * -1 means not supplied. user_id and finger are forwarded only when both differ from -1.
   */
  private int mUserId = -1;
  private int mFinger = -1;
  private boolean mFakePwd = false;
  private boolean mNeedSetProtection = false;
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);    
    // The cast throws if the host activity does not implement FlowControl. All navigation in this
    // fragment goes through this reference.
    mFlowControl = (FlowControl) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Used only to read the policy length limits in gotoPinSetting and gotoPasswordSetting.
    mDPM = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);    
    // getArguments() is dereferenced directly, so the fragment must be created with an arguments
    // bundle.
    mFakePwd = getArguments().getBoolean("fake_pwd", false);
    mNeedSetProtection = getArguments().getBoolean("need_set_protection", false);
    mUserId = getArguments().getInt("user_id", -1);
    mFinger = getArguments().getInt("finger", -1);
    Log.d(TAG, "-- User ID: " + mUserId + " | Finger: " + mFinger);
    // Runs after the fields above are set, because the goto methods it calls copy those fields
    // into the extras they send.
    if (mFakePwd) {
      setFakePwd();
    }
    addPreferencesFromResource(R.xml.security_settings_picker);
    boolean support_fingerprint = getArguments().getBoolean("support_fingerprint", true);
    Log.d(TAG, "-- support_fingerprint: " + support_fingerprint);
    // The fingerprint entry is removed from the loaded list, so the list offers only pattern, PIN
    // and password.
    getPreferenceScreen().removePreference(findPreference(KEY_UNLOCK_SET_FINGERPRINT));
  }

  /**
   * A set fingerprint takes priority; otherwise the stored quality picks the screen. For example,
   * NUMERIC opens the PIN screen. A quality outside the listed cases starts no navigation and
   * leaves the picker showing.
   */
  public void setFakePwd() {
    if (PwdChecker.isFingerprintSet(getActivity())) {
      gotoFingerprintSetting();
    } else {
      switch (PwdChecker.getQuality(getActivity())) {
      case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
        gotoPatternSetting(true);
        break;
      case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
        gotoPinSetting(true);
        break;
      case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
      case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
      case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
        gotoPasswordSetting(true);
        break;
      }
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    PwdChecker.setActivityTitle(getActivity(), PwdChecker.getCharSequence(getResources(),
        getArguments(), "choose_lock_title"), R.string.lockpassword_choose_lock_generic_header);
    View v = super.onCreateView(inflater, container, savedInstanceState);
    CharSequence header = PwdChecker.getCharSequence(getResources(), getArguments(), "choose_lock_header");
    // The header and footer are added only when their text is non-empty. They are added as
    // non-selectable list items, so tapping them does nothing.
    if (!TextUtils.isEmpty(header)) {
      View header_txt = View.inflate(getActivity(), R.layout.lock_list_header, null);
      ((TextView)header_txt).setText(header);
      ((ListView)v.findViewById(android.R.id.list)).addHeaderView(header_txt, null, false);
    }
    CharSequence footer = PwdChecker.getCharSequence(getResources(), getArguments(), "choose_lock_footer");
    if (!TextUtils.isEmpty(footer)) {
      View footer_txt = View.inflate(getActivity(), R.layout.lock_list_footer, null);
      ((TextView)footer_txt).setText(footer);
      ((ListView)v.findViewById(android.R.id.list)).addFooterView(footer_txt, null, false);
    }

    return v;
  }
  
  /**
   * Maps the preference key to its goto method and logs two analytics events for it. An unknown
   * key returns false, so the click falls through to default handling.
   */
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    String key = preference.getKey();
    boolean handled = true;
    if (KEY_UNLOCK_SET_PATTERN.equals(key)) {
      gotoPatternSetting(true);
      AnalysisUtil.onEvent(getActivity(), "password_pattern_button", "password_pattern_button", 1);
      AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_PATTERN_BUTTON), PASSWORD_SETTING_VIEW);
    } else if (KEY_UNLOCK_SET_PIN.equals(key)) {
      gotoPinSetting(true);
      AnalysisUtil.onEvent(getActivity(), "password_PIN_button", "password_PIN_button", 1);
      AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_PIN_BUTTON), PASSWORD_SETTING_VIEW);
    } else if (KEY_UNLOCK_SET_PASSWORD.equals(key)) {
      gotoPasswordSetting(true);
      AnalysisUtil.onEvent(getActivity(), "password_password_button", "password_password_button", 1);
      AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_PASSWORD_BUTTON), PASSWORD_SETTING_VIEW);
    } else if (KEY_UNLOCK_SET_FINGERPRINT.equals(key)) {
      gotoFingerprintSetting();
      AnalysisUtil.onEvent(getActivity(), "password_fingerprint_button", "password_fingerprint_button", 1);
      AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_SETTING_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_FINGERPRINT_BUTTON), PASSWORD_SETTING_VIEW);
    } else {
      handled = false;
    }
    return handled; 
  }

  /**
   * The outcome comes back in onActivityResult under FINGERPRINT_CHOOSE.
   */
  private void gotoFingerprintSetting() {
    Intent intent = new Intent("com.melrolia.fingerprintmanager.LOCKSCREAM_PROMPT_ACTIVITY");
    intent.putExtra("Type", 5);
    startActivityForResult(intent, FINGERPRINT_CHOOSE);
  }

  private void gotoPasswordSetting(boolean isFallback) {
    int quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
    // The minimum is the larger of the device policy minimum (null admin) and MIN_PASSWORD_LENGTH.
    // The maximum is the policy maximum for the alphabetic quality.
    int minMode = mDPM.getPasswordMinimumLength(null);
    int min = minMode < MIN_PASSWORD_LENGTH ? MIN_PASSWORD_LENGTH : minMode;
    int max = mDPM.getPasswordMaximumLength(quality);
    Bundle extras = new Bundle();
    extras.putInt("lockscreen.password_type", quality);
    extras.putInt("lockscreen.password_min", min);
    extras.putInt("lockscreen.password_max", max);
    extras.putBoolean(CONFIRM_CREDENTIALS, false);
    extras.putBoolean("fake_pwd", mFakePwd);
    extras.putBoolean("need_set_protection", mNeedSetProtection);
    // user_id and finger travel together or not at all.
    if ((mUserId != -1) && (mFinger != -1)) {
      extras.putInt("user_id", mUserId);
      extras.putInt("finger", mFinger);
    }
    // clear_fake_pwd is copied only when the arguments contain it, so a missing key stays missing
    // instead of becoming false.
    if (getArguments().containsKey("clear_fake_pwd")) {
      extras.putBoolean("clear_fake_pwd", getArguments().getBoolean("clear_fake_pwd"));
    }

    mFlowControl.gotoPasswordSetting(extras);
  }

  /**
   * Builds the same extras as gotoPasswordSetting, but with NUMERIC quality and the length limits
   * read for that quality.
   */
  private void gotoPinSetting(boolean isFallback) {
    int quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
    int minMode = mDPM.getPasswordMinimumLength(null);
    int min = minMode < MIN_PASSWORD_LENGTH ? MIN_PASSWORD_LENGTH : minMode;
    int max = mDPM.getPasswordMaximumLength(quality);
    Bundle extras = new Bundle();
    extras.putInt("lockscreen.password_type", quality);
    extras.putInt("lockscreen.password_min", min);
    extras.putInt("lockscreen.password_max", max);
    extras.putBoolean(CONFIRM_CREDENTIALS, false);
    extras.putBoolean("fake_pwd", mFakePwd);
    extras.putBoolean("need_set_protection", mNeedSetProtection);
    if ((mUserId != -1) && (mFinger != -1)) {
      extras.putInt("user_id", mUserId);
      extras.putInt("finger", mFinger);
    }
    if (getArguments().containsKey("clear_fake_pwd")) {
      extras.putBoolean("clear_fake_pwd", getArguments().getBoolean("clear_fake_pwd"));
    }

    mFlowControl.gotoPinSetting(extras);
  }

  /**
   * The pattern screen gets no length limits. Instead, the isFallback flag is forwarded under the
   * biometric fallback key.
   */
  private void gotoPatternSetting(boolean isFallback) {
    Bundle extras = new Bundle();
    extras.putString("key_lock_method", "pattern");
    extras.putBoolean(CONFIRM_CREDENTIALS, false);
    extras.putBoolean("lockscreen.biometric_weak_fallback", isFallback);
    extras.putBoolean("fake_pwd", mFakePwd);
    extras.putBoolean("need_set_protection", mNeedSetProtection);
    if ((mUserId != -1) && (mFinger != -1)) {
      extras.putInt("user_id", mUserId);
      extras.putInt("finger", mFinger);
    }
    if (getArguments().containsKey("clear_fake_pwd")) {
      extras.putBoolean("clear_fake_pwd", getArguments().getBoolean("clear_fake_pwd"));
    }

    mFlowControl.gotoPatternSetting(extras);
  }
  
  /**
   * Two cases end without finishing. One is a RESULT_OK fingerprint result that carries both ids:
   * it reopens the chooser through gotoChooseLock. The other is a cancelled fingerprint result:
   * the user stays on this list. Any other request code or result code finishes the flow with that
   * result code.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == FINGERPRINT_CHOOSE) {
      if (resultCode == Activity.RESULT_OK) {
        // On RESULT_OK, data is dereferenced without a null check.
        int userId = data.getIntExtra("user_id", -1);
        int finger = data.getIntExtra("finger", -1);
        if ((userId != -1) && (finger != -1)) {
          Bundle extras = new Bundle();
          // check to dismiss fake identity
          if ((userId == PwdChecker.getUserId(getActivity(), true)) && 
              (finger == PwdChecker.getFinger(getActivity(), true))) {
            // Runs when the returned ids match the stored ids from PwdChecker's getUserId and
            // getFinger called with true. In that case a dialog is shown and clear_fake_pwd is set
            // for the next chooser.
            PwdCheckerDialog.showDialog(getFragmentManager(), 4);
            extras.putBoolean("clear_fake_pwd", true);
          }
          extras.putInt("choose_lock_title", R.string.lockpassword_choose_lock_generic_header);
          extras.putInt("choose_lock_header", R.string.fingerprint_confirm_backup_info);
          extras.putInt("choose_lock_footer", 0);
          // The reopened chooser gets support_fingerprint false, plus the returned user_id and
          // finger, so its goto methods forward that pair.
          extras.putBoolean("support_fingerprint", false);
          extras.putInt("user_id", userId);
          extras.putInt("finger", finger);
          mFlowControl.gotoChooseLock(extras);
          return;
        } else {
          // RESULT_OK without both ids ends the flow as cancelled.
          mFlowControl.finish(Activity.RESULT_CANCELED);
          return;
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        // A cancelled fingerprint activity leaves this list on screen so another lock type can be
        // picked.
        return;
      }
    }    
    mFlowControl.finish(resultCode);
  }  

  @Override
  public boolean onBackPressed() {
    return false;
  }
}
