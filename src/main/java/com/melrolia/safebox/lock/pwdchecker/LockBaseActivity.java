/*
 * Base activity for the password screens: it decides on each resume whether a lock should be
 * shown, and it keeps the shared keyguard informed of user activity. onCreate and onResume
 * register a listener with SafeboxKeyGuard that calls back into startKeyGuard. Every dispatched
 * input event calls onUserWakeup, which calls kickdog on the keyguard. The mResumedByMyself flag
 * and the "launchByMyself" intent extra stop the lock from showing again when the activity returns
 * from, or was started by, this app's own screens. checkShowLock combines them with a subclass
 * hook, and onStop clears both so a later return from outside can lock again.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.SDCardUtils;

public class LockBaseActivity extends Activity {

	private static final String TAG = "LockBaseActivity" ;
	public static final int REQUEST_CODE_NORMAL = 1000;
	public static final int REQUEST_CODE_LOCK_SCREEN_LOADER =REQUEST_CODE_NORMAL+1;
	/**
	 * True when this activity is coming back from an activity it started. It is set by
	 * onActivityResult or setResumedBySelf, saved and restored across recreation, and reset in
	 * onStop.
	 */
	protected boolean mResumedByMyself = false;
	public static final String KEY_RESUMED_BY_MYSELF = "KEY_RESUMED_BY_MYSELF";
	private ActionBar mActionBar;

	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
	}

	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState); 
        // Registered again in onResume, so the callback is current each time this activity comes
        // to the front.
        SafeboxKeyGuard.getInstance(getApplicationContext()).setKeyGuardListener(mKeyGuardListener);
        if (null != savedInstanceState) {
        	mResumedByMyself = savedInstanceState.getBoolean(KEY_RESUMED_BY_MYSELF);
        }
        onInitActionBar();
        setTitleColor();
        setUpResource();
    }  

    @Override
    protected void onPause() 
    {
        super.onPause();
    }

    /**
     * Runs from onStop. Dropping both markers means the next resume after leaving the app can show
     * the lock again.
     */
    private void clearData(){
		mResumedByMyself = false;
		getIntent().removeExtra("launchByMyself");
	}

	protected void onStart() {
		super.onStart();
		// Without external storage the activity cannot work, so tell the user and close
		if (SDCardUtils.getStoragePath(this, 0) == null)
		{
			DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			};
			DialogInterface.OnClickListener btn_listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};

			AlertDialog.Builder build = new AlertDialog.Builder(this)
            .setTitle(R.string.no_external_storage_title)
            .setMessage(R.string.no_external_storage)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setNegativeButton(android.R.string.cancel, btn_listener)
            .setOnCancelListener(cancel_listener);
			build.show();
			return;
		}
	}
	
	// Change action bar title color
	private void setTitleColor() 
	{
		// Looks up the framework's title view by name. The null check covers layouts or versions
		// where that view is not found.
		int alert_title_id = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView atitle = (TextView) findViewById(alert_title_id);
		if (atitle != null) {
			atitle.setTextColor(getResources().getColor(
					R.color.actionbar_text_color));
		}
	}

	private void setUpResource(){
		int alert_title_id = Resources.getSystem().getIdentifier(
				"up", "id", "android");
		View up = findViewById(alert_title_id);
		if(up != null && up instanceof ImageView){
			((ImageView)up).setImageResource(R.drawable.menu_back);
		}
	}

	
	private void onInitActionBar(){
		mActionBar = getActionBar();
		if( mActionBar != null ){
			// Shows the up arrow; tapping it reaches onOptionsItemSelected, which treats it as
			// back.
			mActionBar.setDisplayOptions( ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE );
			
			// The custom background is applied only when Utils.hasLollipop() returns false.
			if(!Utils.hasLollipop()) {
				mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_safebox));
			}
		}
	}
	@ Override  
    protected void onResume() { 
       
		SafeboxKeyGuard.getInstance(getApplicationContext()).setKeyGuardListener(mKeyGuardListener);
		// Runs before super.onResume. gotoState is empty here, so only a subclass override does
		// anything.
		if (checkShowLock()) {
			gotoState(1);
		}
        super.onResume();
    } 
	
	/**
	 * Routes keyguard requests to the overridable startKeyGuard below.
	 */
	private final SafeboxKeyGuard.KeyGuardListener mKeyGuardListener = new SafeboxKeyGuard.KeyGuardListener() 
	{
		@Override
		public boolean startKeyGuard() 
		{
			return LockBaseActivity.this.startKeyGuard();

		}
	};
	
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_RESUMED_BY_MYSELF, mResumedByMyself) ;
	}
	
    @ Override  
    protected void onStop() { 
        super.onStop(); 
        clearData();
    } 
  

    @ Override  
    protected void onDestroy() { 
        super.onDestroy(); 
    } 

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every kind of input event calls onUserWakeup before normal dispatch.
		onUserWakeup() ;
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		onUserWakeup() ;
		return super.dispatchKeyShortcutEvent(event);
	}
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		onUserWakeup() ;
		return super.dispatchTrackballEvent(ev);
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		onUserWakeup() ;
		return super.dispatchGenericMotionEvent(ev);
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		onUserWakeup() ;
		return super.dispatchPopulateAccessibilityEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		onUserWakeup() ;
		return super.dispatchTouchEvent(ev);
	}

	public void startActivity2(Intent intent){
		// Always uses startActivityForResult, so onActivityResult runs on return and sets
		// mResumedByMyself before the next onResume skips the lock.
		int requestCode = putBaseExtra(intent, -1) ;
		startActivityForResult(intent, requestCode);
	}
	
	public void startActivityForResult2(Intent intent, int requestCode ){
		// Keeps the caller's request code and ignores the one putBaseExtra returns.
		putBaseExtra(intent, -1) ;
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Marks the child intent so the child's own checkShowLock returns false. A code of -1 becomes
	 * REQUEST_CODE_NORMAL (1000); any other code is returned unchanged.
	 */
	private int putBaseExtra(Intent intent , int requestCode ){
		intent.putExtra("launchByMyself", true) ;
		if( requestCode == -1 ){
			requestCode = REQUEST_CODE_NORMAL;
		}
		return requestCode;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Android calls this before onResume, so the resume that follows sees the flag set.
		mResumedByMyself = true;
	} 
	
	public void setResumedBySelf(){
		mResumedByMyself = true;
	}
	
	/**
	 * Hook that lets subclasses veto showing the lock; the base class always allows it.
	 */
	protected boolean onPrepareKickoff(){
		return true;
	}
	protected void onUserWakeup(){
		SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
	}

	protected boolean startKeyGuard() 
	{
		// With no password set, nothing happens. Otherwise it sets RESULT_START_LOCK and finishes,
		// unless checkShowLock says this activity will show the lock itself. It always returns
		// true.
		if (PwdChecker.isPasswordSet(this))
		{
			setResult(BaseActivity.RESULT_START_LOCK);
			if( !checkShowLock() ){
				finish();
			}
		
		}
		return true;
	}
	
	public void gotoState(int id){
	}
	
	public boolean checkShowLock(){
			// True only when all four conditions hold: the hook allows it, "safemode" is true or
			// absent, the activity did not resume from its own child, and it was not launched with
			// "launchByMyself". For example, a child started via startActivity2 gets false.
			return onPrepareKickoff() && getIntent().getBooleanExtra("safemode", true) && !mResumedByMyself && !getIntent().getBooleanExtra("launchByMyself", false);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Up is handled as back, then the super result is still returned.
	    case android.R.id.home:
	        onBackPressed();
	        break;
	    default:
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
