/*
 * A dialog fragment that keeps its host as a BaseActivity so it can forward events through
 * onActivityNotify and rebuild its views through initViews on configuration changes. Until
 * onAttach runs, notifyActivity does nothing and getBaseContext returns null.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melrolia.safebox.activity.BaseActivity;

public class BaseDialogFragment extends DialogFragment {

    private BaseActivity mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity; any other activity makes this cast throw
        // ClassCastException.
        mContext = (BaseActivity) activity;
    }

    public void notifyActivity(int what, Object param) {
        if (mContext != null) {
            mContext.onActivityNotify(what, param);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    
	public Context getBaseContext() {
		return mContext;
	}

	protected void initViews(Bundle savedInstanceState, Configuration newConfig) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		initViews(null, newConfig);
		super.onConfigurationChanged(newConfig);
	}

}
