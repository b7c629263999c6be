package com.melrolia.safebox.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.SmartToast;

/**
 * Edits the number that, dialled, reopens the hidden app (prefs hide_start_data/settingNumber).
 */
public class SettingNumberActivity extends BaseActivity implements View.OnClickListener {
	private EditText mNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingnumber);
		mNumber = (EditText) findViewById(R.id.setnumber);
		String number = getIntent().getStringExtra("setting_password_info_send");
		mNumber.setText(number);
		mNumber.setSelection(number.length());
		findViewById(R.id.btn_dial_ok).setOnClickListener(this);
		findViewById(R.id.btn_dial_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_dial_ok) {
			String number = mNumber.getText().toString().trim();
			if (TextUtils.isEmpty(number)) {
				return;
			}
			getSharedPreferences(HideStartActivity.HIDE_START_DATA, Context.MODE_PRIVATE).edit()
					.putString("settingNumber", number).commit();
			SmartToast.makeText(this, R.string.dial_succeed_modification, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
