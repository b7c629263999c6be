package com.melrolia.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.melrolia.safebox.R;

/**
 * Tells the user which permissions the app uses before the first start. "Don't show again" is kept in
 * prefs permission_tips_data; on agree the entry that started this screen (extra start_mode) goes on.
 */
public class PermissionTipsActivity extends Activity {
	protected String mNeverShowKey = "permission_tips_never_show";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View view = getLayoutInflater().inflate(R.layout.permission_tips_view, null);
		initView(view);
		new AlertDialog.Builder(this).setTitle(getTipsTitle()).setView(view).setCancelable(false)
				.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onAgree(((CheckBox) view.findViewById(R.id.checkbox)).isChecked());
					}
				}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	protected int getTipsTitle() {
		return R.string.prompt_title;
	}

	protected void initView(View view) {
		view.findViewById(R.id.tips).setVisibility(View.VISIBLE);
		view.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
	}

	protected void onAgree(boolean neverShow) {
		if (neverShow) {
			getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE).edit().putBoolean(mNeverShowKey, true).commit();
		}
		Class<?> entry = "BrowserStartActivity".equals(getIntent().getStringExtra("start_mode"))
				? BrowserStartActivity.class : AppLoader.class;
		Intent intent = new Intent(this, entry);
		intent.putExtra("showAlertDialog", false);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
