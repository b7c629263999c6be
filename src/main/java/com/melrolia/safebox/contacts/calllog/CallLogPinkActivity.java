/*
 * Hosts CallLogPinkFragment in the content area and replaces the action bar with a custom view.
 * That view shows the call log title and a back button that finishes the activity, and hides the
 * spinner layout.
 */
package com.melrolia.safebox.contacts.calllog;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;

public class CallLogPinkActivity extends BaseActivity implements  
View.OnClickListener{
	
	private LinearLayout mBackView; 
    private TextView mTitle;
    private LinearLayout mSpinnerLayout;
    private ActionBar mActionBar;
    private View mCustomView;  
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			CallLogPinkFragment callLogPinkFragment = new CallLogPinkFragment();
			getFragmentManager().beginTransaction().add(android.R.id.content, callLogPinkFragment).commit();
		}
        
        mActionBar = getActionBar();
		mCustomView = getLayoutInflater().inflate(R.layout.calllog_action_bar_btn, null);
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams( 
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setTitle(R.string.callLog);
		
		mBackView = (LinearLayout) mCustomView.findViewById(R.id.back_view);
        mBackView.setOnClickListener(this);
        mTitle = (TextView) mCustomView.findViewById(R.id.title);
        mTitle.setText(R.string.callLog);
        
        // The type filter spinner in the shared action bar layout is hidden on this screen.
        mSpinnerLayout = (LinearLayout) mCustomView.findViewById(R.id.spinner_layout);
        mSpinnerLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		// Back closes this activity.
		case R.id.back_view:
			this.finish();
			break;
		}
	}

}
