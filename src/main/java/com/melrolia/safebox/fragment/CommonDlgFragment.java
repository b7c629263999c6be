/*
 * Shows one progress dialog at a time, built on CustProgressDialog with a single Cancel button and
 * the back key swallowed. showCustPrgDlg creates the fragment from a title resource and a maximum,
 * and stores it and the cancel Handler in static fields. The other static helpers reach that
 * instance through mDlgFragment and do nothing, or return 0, while it is null. Progress totals
 * live in fields and are copied to the dialog whenever it exists, and they are saved with the
 * instance state so a rebuilt dialog resumes at the same point.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.CustProgressDialog;

public class CommonDlgFragment extends DialogFragment {
	private static final String SAVED_MAX_SIZE = "MAXSIZE";
	private static final String SAVED_CUR_SIZE = "CURSIZE";
    private static final String SAVED_TYPE = "CUSTTYPE";
    private static final String SAVED_TITLE = "CUSTTITLE";
    /**
     * Running totals are kept in the fragment so they persist while no dialog exists and can be
     * put into the saved state.
     */
    private long mMaxSize = 0;
	private long mCurSize = 0;
	private int mTitleID = 0;
	private int mPrgType = 0;
	/**
	 * Packs the title and maximum into the arguments bundle, which onCreateDialog reads only when
	 * there is no saved state; the progress type is not passed and starts at 0.
	 */
	static CommonDlgFragment newInstance(int titleID, long maxSize) {
		CommonDlgFragment frag = new CommonDlgFragment();
		Bundle args = new Bundle();
		args.putInt(SAVED_TITLE, titleID);
		args.putLong(SAVED_MAX_SIZE, maxSize);
		frag.setArguments(args);
		return frag;
	}
	/**
	 * Shared by the static helpers; set by showCustPrgDlg and again in onAttach, so a fragment
	 * recreated by the system becomes the target of later calls.
	 */
	private static CommonDlgFragment mDlgFragment;
	private static Handler mCancelHandler;
			
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDlgFragment = this;
	}
	/**
	 * Both arguments are deltas: with 10 of 100 done, updateCustProgress(5, 20) leaves 15 of 120.
	 * The fields change even when no dialog exists.
	 */
	private void updateCustProgress(long curSize, long maxSize ) {
		mCurSize += curSize;
		mMaxSize += maxSize;
		Dialog	dlg = getDialog();
		if( dlg != null )  {
			((CustProgressDialog)dlg).setMax(mMaxSize);
			((CustProgressDialog)dlg).setProgress(mCurSize);
		}
	}

	private void updateCustProgress(long curSize) {
		mCurSize += curSize;
		Dialog	dlg = getDialog();
		if( dlg != null ) {
			((CustProgressDialog)dlg).setProgress(mCurSize);
		}
	}
	/**
	 * Replaces the current value instead of adding to it, so 40 after 15 gives 40.
	 */
	private void setCustProgress(long curSize) {
		mCurSize = curSize;
		Dialog	dlg = getDialog();
		if( dlg != null ) {
			((CustProgressDialog)dlg).setProgress(mCurSize);
		}
	}
	private void setCustPrgType(int type) {
		mPrgType = type;
	}
	/**
	 * Reads the limit from the dialog rather than from mMaxSize, so it is 0 until the dialog is
	 * built.
	 */
	private long getMax() {
		Dialog	dlg = getDialog();
		if( dlg != null ) {
			return ((CustProgressDialog)dlg).getMax();
		}

		return 0;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog	ret = null;
		// Saved state takes precedence over the arguments, and only it carries the current value
		// and the progress type.
		if (savedInstanceState != null ) {
			mMaxSize = savedInstanceState.getLong(SAVED_MAX_SIZE);
			mCurSize = savedInstanceState.getLong(SAVED_CUR_SIZE);
			mPrgType = savedInstanceState.getInt(SAVED_TYPE);
			mTitleID = savedInstanceState.getInt(SAVED_TITLE);
		} else {
			Bundle args = getArguments();
			if( args != null ) {
				mMaxSize = args.getLong(SAVED_MAX_SIZE);
				mTitleID = args.getInt(SAVED_TITLE);
			}
		}
		if( getDialog() == null ) {
			CustProgressDialog dlg = new CustProgressDialog(getActivity());
			dlg.setTitle(getActivity().getString(mTitleID));
			dlg.setMax(mMaxSize);
			// With cancelling off and the back key consumed below, the Cancel button is the only
			// user action that reaches mCancelHandler.
			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
			dlg.setProgress(mCurSize);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.fih_file_browser_cancelbtn_txt), new DialogInterface.OnClickListener() {
		 		  @Override
				public void onClick(DialogInterface dialog, int which) {
					if( mCancelHandler != null ) {
						// The handler receives a bare message with what = MSG_COMMONDLG_CANCEL and
						// no data.
						mCancelHandler.sendEmptyMessage(Constants.MSG_COMMONDLG_CANCEL);
					}
				}
		 	});
			dlg.setPrgDlgType(mPrgType);
			DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
				  @Override
				public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) {
					// Returning true keeps the back key from reaching the dialog; every other key
					// is left to the default handling.
					if( keyCode == KeyEvent.KEYCODE_BACK ) {
						return true;
					}
				
				return false;
				}
			};
			dlg.setOnKeyListener(keyListener);
			ret = dlg;
		} else {
			ret = getDialog();
		}
		return ret;
	}

    @Override
     public void onSaveInstanceState(Bundle outState) {
         // All four fields are stored so onCreateDialog can rebuild the dialog with the same
         // title, limit, value and type.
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
	public static void showCustPrgDlg(Activity act, int titleID, long maxSize, Handler cancelH ){
		if( act != null ) {
			mDlgFragment = newInstance( titleID, maxSize );
			mCancelHandler = cancelH;
	    	mDlgFragment.show(act.getFragmentManager(), "CustPrgDlg");
	    	// Runs the show transaction now, so the dialog exists when this returns and progress
	    	// calls made right afterwards reach it instead of only changing fields.
	    	act.getFragmentManager().executePendingTransactions();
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

	public static void dismissDlgFragment() {
		
		if( mDlgFragment != null ) {
			Dialog dlg = mDlgFragment.getDialog();
			// Removal uses commitAllowingStateLoss so it also works after the activity has saved
			// its state; nothing happens when the dialog is not showing, and mDlgFragment stays
			// set afterwards.
			if( dlg != null && dlg.isShowing() ) {
				mDlgFragment.getFragmentManager().beginTransaction().remove(mDlgFragment).commitAllowingStateLoss();
				dlg.dismiss();
			}
		}
			
	}
	/**
	 * Returns 0 both when no fragment exists and when its dialog is not built yet.
	 */
	public static long getMaxValue() {
		return mDlgFragment != null ? mDlgFragment.getMax() : 0;
	}
	
	
	
}
