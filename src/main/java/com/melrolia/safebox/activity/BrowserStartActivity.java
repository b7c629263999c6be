/*
 * Entry screen that, when first created, either sends the user to a tips screen or starts the lock
 * screen, and then opens the fake or the real main screen once unlock succeeds. onCreate branches
 * on whether the device manufacturer is in the mobile_phone_type string array and on stored
 * never-show flags. When no tips screen is shown, it kicks off SafeboxKeyGuard with moving to back
 * disabled. The unlock callbacks finish this activity, launch their target and turn moving to back
 * on again. onSaveInstanceState always stores mStartLockScreen as false, so a recreated instance
 * does not kick off the keyguard a second time.
 */
package com.melrolia.safebox.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.analysis.CDAUtils;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.Utils;

import java.lang.reflect.Method;

public class BrowserStartActivity extends BaseActivity {

    public static final String KEY_START_LOCKSCREEN = "KEY_START_LOCKSCREEN";

    /**
     * True on a fresh launch. On recreation it is restored from the saved state, where
     * onSaveInstanceState always wrote false, so the kickoff happens at most once per launch.
     */
    private boolean mStartLockScreen = true;
    private SharedPreferences mPermissionTipsSharedPreferences;
    private SharedPreferences mPrivacyStatementSharedPreferences;
    private SharedPreferences mHideStateSharedPreferences;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // Marks the launching intent with its entry point; getStartKeyGuardIntent later copies
            // all of this intent's extras into the keyguard intent.
            getIntent().putExtra("start_mode", "BrowserStartActivity");
        }

        if (savedInstanceState != null) {
            mStartLockScreen = savedInstanceState.getBoolean(KEY_START_LOCKSCREEN);
        } else {
            mStartLockScreen = true;
        }
        mPermissionTipsSharedPreferences = this.getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE);
        mPrivacyStatementSharedPreferences = this.getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE);

        mContext = this;

        mHideStateSharedPreferences = getSharedPreferences("hide_start_data", Context.MODE_PRIVATE);
        // mark the hide state as checked once, with view state 0
        if (Utils.checkActivityHide(mContext) && !mHideStateSharedPreferences.getBoolean("isChecked", false)) {
            SharedPreferences.Editor editor = mHideStateSharedPreferences.edit();
            editor.putBoolean("isChecked", true);
            editor.putInt("view_state", 0);
            editor.commit();
        }

        AnalysisUtil.initAnalytics(getApplicationContext());
        
        // Three cases. A listed manufacturer that needs a network check gets
        // PermissionTipsActivity unless it is suppressed. An unlisted manufacturer gets
        // PrivacyStatementTipsActivity unless it is suppressed. A listed manufacturer without the
        // check goes straight to the lock screen.
        if (isFIHPhone() && CDAUtils.isNeedCheckNetwork()) {
            // The tips screen is skipped when the never-show flag is set or when the caller passed
            // showAlertDialog as false; that extra defaults to true.
            if (!mPermissionTipsSharedPreferences.getBoolean("permission_tips_never_show", false) && getIntent().getBooleanExtra("showAlertDialog", true)) {
                finish();
                Intent intent = new Intent(this, PermissionTipsActivity.class);
                // NEW_TASK together with CLEAR_TASK starts the tips screen as the root of a fresh
                // task, so this finished activity is not left under it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity2(intent);
            } else {
                if (mStartLockScreen) {
                    // Starts the lock screen and blocks moving to back; onUnlockPass and
                    // onUnlockFakePass re-enable moving to back.
                    SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
                    SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(false);
                }
            }
        } else if (!isFIHPhone()) {
            if (!mPrivacyStatementSharedPreferences.getBoolean("never_show_privacy_statement", false)) {
                finish();
                Intent intent = new Intent(this, PrivacyStatementTipsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity2(intent);
            } else {
                if (mStartLockScreen) {
                    SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
                    SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(false);
                }
            }
        } else {
            if (mStartLockScreen) {
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
                SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalysisUtil.onStart(BrowserStartActivity.this);
    }

    @Override
    protected void onUnlockFakePass() {
        finish();
        Intent intent = new Intent(this, MainFakeActivity.class);
        intent.putExtra("external", true);
        startActivity2(intent);
        SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(true);
    }

    @Override
    protected void onUnlockPass() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity2(intent);
        SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(true);
    }

    @Override
    protected void onUnlockCancel() {
        super.onUnlockCancel();
        finish();
    }

    @Override
    protected boolean onPrepareKickoff() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Forced to false before saving so that recreation after a rotation or a process restore
        // skips the kickoff.
        mStartLockScreen = false;
        outState.putBoolean(KEY_START_LOCKSCREEN, mStartLockScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Intent getStartKeyGuardIntent() {
        Intent intent = super.getStartKeyGuardIntent();
        intent.putExtra("start_mode", "BrowserStartActivity");
        // Carries every launch extra, such as showAlertDialog, over to the keyguard intent.
        intent.putExtras(getIntent().getExtras());
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the external loader, this activity finishes and hands its result code to its own
        // caller. After the third-party lock screen, it finishes without setting a result. The
        // base class still receives every result.
        if (requestCode == REQUEST_CODE_EXTERNAL_LOADER) {
            setResult(resultCode);
            finish();
        } else if (requestCode == REQUEST_CODE_3RD_LOCK_SCREEN) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the manufacturer system property through reflection on SystemProperties.get(String);
     * any exception returns an empty string.
     */
    public String getProductBrand() {
        Class<?> SystemPropertiesClass = null;
        try {
            SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get", String.class);
            return (String) method.invoke(SystemPropertiesClass, "ro.product.manufacturer");
        } catch (Exception e) {
            return "";
        }
    }

    // Check whether the manufacturer is one of the listed phone types
    private boolean isFIHPhone() {
        String[] fihPhoneName = getResources().getStringArray(R.array.mobile_phone_type);
        for (int i = 0; i < fihPhoneName.length; i++) {
            // getProductBrand is called again for each entry, and the match is exact and
            // case-sensitive.
            if (fihPhoneName[i].equals(getProductBrand())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause is reported twice, once under a literal page name and once under the
        // AppInfoConst page constant.
        AnalysisUtil.onPause(BrowserStartActivity.this, "restart_safebox_view");
        AnalysisUtil.onPause(BrowserStartActivity.this, AppInfoConst.PAGE_RESTART_SAFEBOX_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause, with the same two page names.
        AnalysisUtil.onResume(BrowserStartActivity.this, "restart_safebox_view");
        AnalysisUtil.onResume(BrowserStartActivity.this, AppInfoConst.PAGE_RESTART_SAFEBOX_VIEW);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(BrowserStartActivity.this);
    }
}
