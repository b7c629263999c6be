/*
 * A preference-fragment base that follows the same pattern as the other fragment bases. onAttach
 * stores the host as a BaseActivity, and onCreate reads that host's custom action bar and passes
 * it to initCustActionBar before the preference fragment's own setup. Events go to the host only
 * once attached, and initViews runs again on each configuration change.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.view.CustActionBar;

public class BasePreferenceFragment extends PreferenceFragment implements CustActionBar.FragmentActionbar{

	private BaseActivity mContext;
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		mContext = (BaseActivity)activity;
	}
	
	public void notifyActivity(int what, Object param) {
		if(mContext != null){
			mContext.onActivityNotify(what, param);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mContext is non-null here only because onAttach precedes onCreate; a host that is not a
		// BaseActivity would already have failed the cast in onAttach.
		CustActionBar actionbar = mContext.getCustActionBar();
		this.initCustActionBar(actionbar);
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public CustActionBar getCustActionBar(){
		if(mContext != null)
			return mContext.getCustActionBar();
		else{
			if(this.getActivity() != null){
				try{
					BaseActivity act = (BaseActivity)this.getActivity();
					return act.getCustActionBar();
				}catch(Exception e){
					
				}
			}
			return null;
		}
	}
	
	@Override
	public void initCustActionBar(CustActionBar actionbar) {
	}

	protected void initViews(Bundle savedInstanceState, Configuration newConfig) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		initViews(null, newConfig);
		super.onConfigurationChanged(newConfig);
	}
}
