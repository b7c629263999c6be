package com.melrolia.safebox.activity;

import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.SettingFragment;
import com.melrolia.safebox.view.CustActionBar;

public class SettingActivity extends BaseActivity {
	private final CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
		@Override
		public void onActionBarClick(int id) {
			if (id == 1) {
				SettingActivity.this.onBackPressed();
			}
		}

		@Override
		public void onActionBarModeChange(int prevMode, int nextMode) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new SettingFragment(), "setting").commit();
		}
	}

	@Override
	public void initCustActionBar(CustActionBar mCustactionbar) {
		if (mCustactionbar != null) {
			mCustactionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
			mCustactionbar.setActionBarMode(0);
			mCustactionbar.setTitle(R.string.setting);
			super.initCustActionBar(mCustactionbar);
		}
	}
}
