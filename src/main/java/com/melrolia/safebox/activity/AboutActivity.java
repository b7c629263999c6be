package com.melrolia.safebox.activity;

import android.os.Bundle;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.fragment.AboutFragment;
import com.melrolia.safebox.view.CustActionBar;

public class AboutActivity extends BaseActivity {
	private final CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
		@Override
		public void onActionBarClick(int id) {
			switch (id) {
			case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
				AboutActivity.this.onBackPressed();
				break;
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
			AboutFragment mFragment = new AboutFragment();
			getFragmentManager().beginTransaction().add(android.R.id.content, mFragment, "about").commit();
		}
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
	}

	@Override
	public void initCustActionBar(CustActionBar mCustactionbar) {
		if (mCustactionbar != null) {
			mCustactionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
			mCustactionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
			mCustactionbar.setTitle(R.string.setting_about);
			super.initCustActionBar(mCustactionbar);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalysisUtil.onPause(this, "about_view");
		AnalysisUtil.onPause(this, AppInfoConst.PAGE_ABOUT_VIEW);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalysisUtil.onResume(this, "about_view");
		AnalysisUtil.onResume(this, AppInfoConst.PAGE_ABOUT_VIEW);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalysisUtil.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalysisUtil.onStop(this);
	}

}
