/*
 * Hosts a CalllogMainFragment full screen and replaces the action bar's title and home area with a
 * custom view whose back area closes the activity.
 */
package com.melrolia.safebox.contacts.calllog;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;

public class CallLogDetailActivity extends BaseActivity implements View.OnClickListener{

	private ActionBar mActionBar;
	private View mCustomView;
	private LinearLayout mBackView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalllogMainFragment calllogMainFragment = new CalllogMainFragment();
		// On recreation the fragment manager restores the earlier fragment, so the one built above
		// is added only on first creation.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, calllogMainFragment).commit();
		}
		mActionBar = getActionBar();
		mCustomView = getLayoutInflater().inflate(R.layout.calllog_action_bar_btn, null);
		mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		// Title and home are hidden so the custom view is the only content of the action bar.
		mActionBar.setDisplayShowCustomEnabled(true); 
		mBackView = (LinearLayout)mCustomView.findViewById(R.id.back_view);
		mBackView.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_view:
			finish();
			break;

		default:
			break;
		}
	}

}
