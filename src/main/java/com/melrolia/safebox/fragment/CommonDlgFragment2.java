/*
 * Shows a platform ProgressDialog, either as a horizontal bar or as a spinner chosen per call to
 * showCustPrgDlg. Static fields hold the current fragment, the cancel Handler, the style and a
 * flag recording that dismissDlgFragment ran. Both the Cancel button and the back key release send
 * MSG_COMMONDLG_CANCEL to that Handler. Progress totals live in the fragment and are saved with
 * its state. After dismissDlgFragment has run, a fragment the system restores closes itself in
 * onCreate, and onCreateDialog returns no dialog when no fragment is current.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.LogUtils;

public class CommonDlgFragment2 extends DialogFragment {
	private static final String SAVED_MAX_SIZE = "MAXSIZE";
	private static final String SAVED_CUR_SIZE = "CURSIZE";
	private static final String SAVED_TYPE = "CUSTTYPE";
	private static final String SAVED_TITLE = "CUSTTITLE";
	private long mMaxSize = 0;
	private long mCurSize = 0;
	private int mTitleID = 0;
	private int mPrgType = 0;
	/**
	 * Set by dismissDlgFragment, and cleared either when a restored fragment closes itself in
	 * onCreate or when a new dialog is built from arguments.
	 */
	private static boolean mIsDisMiss = false;
	static CommonDlgFragment2 newInstance(int titleID, long maxSize) {
		CommonDlgFragment2 frag = new CommonDlgFragment2();
		Bundle args = new Bundle();
		args.putInt(SAVED_TITLE, titleID);
		args.putLong(SAVED_MAX_SIZE, maxSize);
		frag.setArguments(args);
		return frag;
	}
	private static CommonDlgFragment2 mDlgFragment;
	private static Handler mCancelHandler;
	/**
	 * Values for the progressType argument of showCustPrgDlg; any other value skips the style
	 * switch in onCreateDialog.
	 */
	public static final int PROGRESS_GOING = 0;
	public static final int PROGRESS_LOADING = 1;
	/**
	 * Static, so it applies to whichever dialog is built next, including one rebuilt from saved
	 * state.
	 */
	private static int mProgressType = PROGRESS_LOADING;
			
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDlgFragment = this;
	}
	/**
	 * Deltas as in the one-argument form: 10 of 100 plus (5, 20) gives 15 of 120. ProgressDialog
	 * takes int values, so the long totals are narrowed by a cast.
	 */
	private void updateCustProgress(long curSize, long maxSize) {
		mCurSize += curSize;
		mMaxSize += maxSize;
		Dialog	dlg = getDialog();
		if( dlg != null )  {
			((ProgressDialog)dlg).setMax((int)mMaxSize);
			((ProgressDialog)dlg).setProgress((int)mCurSize);
		}
	}
	/**
	 * Replaces the text shown in the dialog, which onCreateDialog first sets to the title string.
	 */
	private void setCustMessage(String str) {
		Dialog	dlg = getDialog();
		if( dlg != null )  {
			((ProgressDialog)dlg).setMessage(str);
		}
	}

	private void updateCustProgress(long curSize) {
		mCurSize += curSize;
		Dialog	dlg = getDialog();
		if( dlg != null ) {
			((ProgressDialog)dlg).setProgress((int)mCurSize);
		}
	}
	/**
	 * Sets an absolute value, so 40 after 15 gives 40, not 55.
	 */
	private void setCustProgress(long curSize) {
		mCurSize = curSize;
		Dialog	dlg = getDialog();
		if( dlg != null ) {
			((ProgressDialog)dlg).setProgress((int)mCurSize);
		}
	}
	/**
	 * Only stored and saved; the dialog's style comes from mProgressType instead.
	 */
	private void setCustPrgType(int type) {
		mPrgType = type;
	}
	private long getMax() {
		Dialog	dlg = getDialog();
		if( dlg != null ) {
			return ((ProgressDialog)dlg).getMax();
		}

		return 0;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A restore that follows dismissDlgFragment dismisses this fragment and calls onDestroy
		// without calling super.onCreate; any other case goes through normal creation.
		if(savedInstanceState!=null){
			if(mIsDisMiss){
				mIsDisMiss = false;
				dismiss();
				onDestroy();
			} else {
				super.onCreate(savedInstanceState);
				
			}
		}else{
			super.onCreate(savedInstanceState);
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog	ret = null;
		if (savedInstanceState != null ) {
			mMaxSize = savedInstanceState.getLong(SAVED_MAX_SIZE);
			mCurSize = savedInstanceState.getLong(SAVED_CUR_SIZE);
			mPrgType = savedInstanceState.getInt(SAVED_TYPE);
			mTitleID = savedInstanceState.getInt(SAVED_TITLE);
			LogUtils.logE("Safebox/TaskDialog","savedInstanceState != null  onCreateDialog");
			// With no current fragment, a restored instance builds no dialog and returns null.
			if( mDlgFragment == null ) {
				LogUtils.logE("Safebox/TaskDialog","mDlgFragment==null");
				return null;
			} else {
				LogUtils.logE("Safebox/TaskDialog","mDlgFragment!=null");
			}
			
		} else {
			// A fresh show clears the dismissed flag so a later restore is not closed.
			mIsDisMiss = false;
			Bundle args = getArguments();
			if( args != null ) {
				mMaxSize = args.getLong(SAVED_MAX_SIZE);
				mTitleID = args.getInt(SAVED_TITLE);
			}
		}
		if( getDialog() == null ) {
			LogUtils.logV("Safebox/TaskDialog","onCreateDialog");
			ProgressDialog dlg = new ProgressDialog(getActivity());
			dlg.setTitle(getActivity().getString(mTitleID));
			switch(mProgressType){
			case PROGRESS_GOING:
				dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The horizontal style uses the supplied max, or 100 when none was given.
				// updateProgress(cur, max) adds to mMaxSize and overrides this limit.
				dlg.setMax(mMaxSize > 0 ? (int)mMaxSize : 100);
				dlg.setProgress((int)mCurSize);
				break;
			case PROGRESS_LOADING:
				dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				break;
			}
			// The title string also serves as the initial message until setMessage replaces it.
			dlg.setMessage(getActivity().getString(mTitleID));
			dlg.setButton(getActivity().getString(R.string.pwb_account_menu_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if( mCancelHandler != null ) {
						mCancelHandler.sendEmptyMessage(Constants.MSG_COMMONDLG_CANCEL);
					}
				}
			});
			// Because the key listener returns false and the dialog is cancelable, the back key
			// still closes the dialog after the cancel message has been posted.
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog,
						int keyCode, KeyEvent event) {
					// Only the key release is handled, so one press delivers MSG_COMMONDLG_CANCEL
					// once.
					if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
						if( mCancelHandler != null ) {
							mCancelHandler.sendEmptyMessage(Constants.MSG_COMMONDLG_CANCEL);
						}
					}
					return false;
				}
			});
			ret = dlg;
		} else {
			ret = getDialog();
		}
		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(SAVED_MAX_SIZE,mMaxSize);
		outState.putLong(SAVED_CUR_SIZE,mCurSize);
		outState.putInt(SAVED_TYPE, mPrgType);
		outState.putInt(SAVED_TITLE,mTitleID);
	}


	@Override	    
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void dismissAllowingStateLoss() {
		super.dismissAllowingStateLoss();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroyView() {
		Log.e("55", "onDestroyView");
		super.onDestroyView();
	}

	private void dismissMyFragment() {
		FragmentManager fragmentManager = getFragmentManager();
		if( fragmentManager != null ) {
			fragmentManager.popBackStack();
		}
	}
	// static methods which outside class can called 
	public static void showCustPrgDlg(Activity act, int titleID, long maxSize, Handler cancelH,int progressType ){
		if( act != null ) {
			mDlgFragment = newInstance( titleID, maxSize );
			mCancelHandler = cancelH;
			try {
				mDlgFragment.show(act.getFragmentManager(), "CustPrgDlg");
			} catch(Exception e) {
				e.printStackTrace();
			}
			mProgressType = progressType;
		}
	}
	public static void setPrgType(int type) {
		if( mDlgFragment != null ) mDlgFragment.setCustPrgType(type);
	}
	public static void setProgress(long curSize) {
		if( mDlgFragment != null ) mDlgFragment.setCustProgress(curSize);
	}
	public static void updateProgress(long curSize) {
		if( mDlgFragment != null ) mDlgFragment.updateCustProgress(curSize);
	}
	public static void updateProgress(long curSize, long maxSize) {
		if( mDlgFragment != null ) mDlgFragment.updateCustProgress(curSize, maxSize);
	}
	public static void setMessage(String str) {
		if( mDlgFragment != null ) mDlgFragment.setCustMessage(str);
	}
	public static void dismissDlgFragment() {
		if( mDlgFragment != null ) {
			LogUtils.logE("Safebox/TaskDialog","dismissDlgFragment() mDlgFragment!=null");
			Dialog dlg = mDlgFragment.getDialog();
			// Acts only on a showing dialog: after removal the fragment is destroyed directly, the
			// static reference is cleared so the helpers do nothing, and mIsDisMiss is set for a
			// later restore.
			if( dlg != null && dlg.isShowing() ) {
				mDlgFragment.getFragmentManager().beginTransaction().remove(mDlgFragment).commitAllowingStateLoss();
				dlg.dismiss();
				mDlgFragment.onDestroy();
				mIsDisMiss = true;
				mDlgFragment = null;
			}
		} else {
			LogUtils.logE("Safebox/TaskDialog","dismissDlgFragment() mDlgFragment ==null");
		}

	}
	/**
	 * Returns 0 both when no fragment is current and when its dialog is not built yet.
	 */
	public static long getMaxValue() {
		return mDlgFragment != null ? mDlgFragment.getMax() : 0;
	}



}
