/*
 * A base fragment that caches its host as a BaseActivity, passes the host's custom action bar to
 * initCustActionBar during onCreate, forwards events through onActivityNotify and calls initViews
 * again on configuration changes. onCreate relies on onAttach having stored the host first, an
 * order the fragment lifecycle provides.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.view.CustActionBar;

public class BaseFragment extends Fragment implements
		CustActionBar.FragmentActionbar {
	
	private BaseActivity mContext;
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		mContext = (BaseActivity)activity;
	}
	
	public void notifyActivity(int what, Object param) {
		if (mContext != null) {
			mContext.onActivityNotify(what, param);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CustActionBar actionbar = mContext.getCustActionBar();
		this.initCustActionBar(actionbar);
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public CustActionBar getCustActionBar(){
		if(mContext != null)
			return mContext.getCustActionBar();
		else{
			// Before onAttach has stored the host, the action bar is read from getActivity
			// instead; any failure, such as a host that is not a BaseActivity, yields null.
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
