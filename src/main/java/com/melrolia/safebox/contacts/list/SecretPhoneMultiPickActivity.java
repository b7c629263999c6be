/*
 * Hosts a SecretPhoneMultiPickFragment in the content view, telling it through the is_multi_pick
 * argument whether the launching intent's action was PICK_MULTI_PHONE.
 */
package com.melrolia.safebox.contacts.list;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.melrolia.safebox.activity.BaseActivity;

/**
 * 选择联系人的activity
 */
public class SecretPhoneMultiPickActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String action = getIntent().getAction();

		// The fragment is added only when none exists, so after recreation the restored fragment
		// is kept instead of a second one being added.
		Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null) {
			SecretPhoneMultiPickFragment secretPhoneFragment = new SecretPhoneMultiPickFragment();
			Bundle b = new Bundle();
			b.putBoolean("is_multi_pick",
					TextUtils.equals("com.melrolia.safebox.contacts.list.PICK_MULTI_PHONE", action));
			secretPhoneFragment.setArguments(b);
			getFragmentManager().beginTransaction().replace(android.R.id.content, secretPhoneFragment).commit();
		}
	}

}
