package com.melrolia.safebox.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.analysis.CDAUtils;
import com.melrolia.safebox.service.SafeboxKeyGuard;

import java.lang.reflect.Method;

public class AppLoader extends BaseActivity {
	public static final String KEY_START_LOCKSCREEN = "KEY_START_LOCKSCREEN";
	private SharedPreferences mPermissionTipsSharedPreferences;
	private SharedPreferences mPrivacyStatementSharedPreferences;
	private boolean mStartLockScreen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			getIntent().putExtra("start_mode", "apploader");
		}
		if (savedInstanceState != null) {
			mStartLockScreen = savedInstanceState.getBoolean(KEY_START_LOCKSCREEN);
		} else {
			mStartLockScreen = true;
		}

		mPermissionTipsSharedPreferences = getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE);
		mPrivacyStatementSharedPreferences = getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE);

		AnalysisUtil.initAnalytics(getApplicationContext());

		if (isFIHPhone() && CDAUtils.isNeedCheckNetwork()) {
			if (!mPermissionTipsSharedPreferences.getBoolean("permission_tips_never_show", false) && getIntent().getBooleanExtra("showAlertDialog", true)) {
				finish();
				Intent dialogIntent = new Intent(this, PermissionTipsActivity.class);
				startActivity2(dialogIntent);
			} else if (mStartLockScreen) {
				SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
				SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(false);
			}
		} else if (!isFIHPhone()) {
			if (!mPrivacyStatementSharedPreferences.getBoolean("never_show_privacy_statement", false)) {
				finish();
				Intent dialogIntent = new Intent(this, PrivacyStatementTipsActivity.class);
				startActivity2(dialogIntent);
			} else if (mStartLockScreen) {
				SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
				SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(false);
			}
		} else if (mStartLockScreen) {
			SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
			SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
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
		mStartLockScreen = false;
		outState.putBoolean(KEY_START_LOCKSCREEN, mStartLockScreen);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Intent getStartKeyGuardIntent() {
		Intent startIntent = super.getStartKeyGuardIntent();
		startIntent.putExtra("start_mode", "apploader");
		startIntent.putExtras(getIntent().getExtras());
		return startIntent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_EXTERNAL_LOADER) {
			setResult(resultCode);
			finish();
		} else if (requestCode == REQUEST_CODE_3RD_LOCK_SCREEN) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public String getProductBrand() {
		String product_brand = "";
		try {
			Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method method = SystemPropertiesClass.getDeclaredMethod("get", String.class);
			product_brand = (String) method.invoke(SystemPropertiesClass, "ro.product.manufacturer");
		} catch (Exception e) {
		}
		return product_brand;
	}

	private boolean isFIHPhone() {
		boolean isFIHPhone = false;
		String[] fihPhoneName = getResources().getStringArray(R.array.mobile_phone_type);
		for (int i = 0; i < fihPhoneName.length; i++) {
			if (fihPhoneName[i].equalsIgnoreCase(getProductBrand())) {
				isFIHPhone = true;
				break;
			}
		}
		return isFIHPhone;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		PluginLoader.startDownload(newBase);
	}

	@Override
	public void onBackPressed() {
		PluginLoader.attachActivity(this);
	}
}
