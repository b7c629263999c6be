/*
 * A list-fragment base with the same host handling as the other fragment bases. It caches the
 * BaseActivity from onAttach, gives subclasses its custom action bar before the list fragment's
 * own creation runs, forwards events to the host only while attached, and calls initViews again
 * with null saved state whenever the configuration changes.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.view.CustActionBar;

public class BaseListFragment extends ListFragment implements
		CustActionBar.FragmentActionbar {
	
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
					// Used only when no host was cached by onAttach; a cast failure is swallowed
					// and the method falls through to return null.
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
