package com.melrolia.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.SmartToast;

public class APIActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			getIntent().putExtra("start_mode", "apploader");
		}
		SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
	}

	@Override
	protected void onStart(){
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
		String action = getIntent().getStringExtra("action");
		Bundle param = getIntent().getBundleExtra("param");
		if (action != null) {
			Intent intent = new Intent();
			intent.setAction(action);
			try {
				intent.putExtra("param", param);
				startActivityForResult2(intent, REQUEST_CODE_EXTERNAL_LOADER);
			} catch (Exception e) {
				e.printStackTrace();
				SmartToast.makeText(this, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
			}
		}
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
	protected Intent getStartKeyGuardIntent() {
		Intent startIntent =  super.getStartKeyGuardIntent();
		startIntent.putExtra("start_mode", "apploader");
		startIntent.putExtras(getIntent().getExtras());
		return startIntent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_EXTERNAL_LOADER) {
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
