package com.melrolia.safebox.activity;

import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.SettingFragment;
import com.melrolia.safebox.view.CustActionBar;

public class SettingActivity extends BaseActivity {
	private final CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
		@Override
		public void onActionBarClick(int id) {
			if (id == CustActionBar.ACTION_CUST_ITEM_ID_BACK) {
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
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
	}

	@Override
	public void initCustActionBar(CustActionBar mCustactionbar) {
		if (mCustactionbar != null) {
			mCustactionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
			mCustactionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
			mCustactionbar.setTitle(R.string.setting);
		}
	}
}
