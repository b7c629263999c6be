/*
 * Hosts the identity-check flow as a series of fragments placed in android.R.id.content. onCreate
 * maps the intent action and the "fake_pwd" extra to mState, and for change and protection flows
 * it also sets mConfirmCredentials. It then calls gotoState(0) on a fresh start, or gotoState(1)
 * after recreation. Each goto* method replaces the content fragment, passing a bundle of
 * arguments. Confirm fragments report back through postPatternConfrim, postPasswordConfrim or
 * postProtectionConfirm, and the fingerprint activity reports back through onActivityResult. These
 * callbacks either move on to the lock chooser or protection setup, or finish with a result code.
 * mState and mConfirmCredentials are saved in onSaveInstanceState.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.safebox.R;

public class MainActivity extends LockBaseActivity implements FlowControl {

	public final static String TAG = "MainActivity";
	private final static String KEY_STATE = "mState";
	private final static String KEY_CFM_CREDENTIALS = "mConfirmCredentials";
	/**
	 * Request code for the fingerprint activity; onActivityResult checks it.
	 */
	private final static int FINGERPRINT_CONFIRM = 102 ;


	private String mAction;
	private int mState = 0;
	private boolean mFakePwd = false;
	private boolean mSetPasswordIfNone = false;
	private int mConfirmCredentials = 0;
	/**
	 * Last mode passed to gotoState. onBackPressed uses mode 1 to finish with RESULT_CANCEL_HIDE
	 * instead of popping.
	 */
	private int mFlowCtrMode = 0;

	@ Override  
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState); 
	} 
    /*
     * mConfirmCredentials: 
     * 0 --normal
     * 1 --change pwd.
     * 2 --protection.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A "Type" extra of 3 hides the action bar entirely.
        if( getIntent().getIntExtra("Type", -1) == 3){
        	getActionBar().hide();
        }
		
		mAction = getIntent().getAction();
		mFakePwd = getIntent().getBooleanExtra("fake_pwd", false) ;
		mSetPasswordIfNone = getIntent().getBooleanExtra("set_password_if_none", false);

		if (savedInstanceState == null) 
		{ 
			if ("com.melrolia.safebox.identitycheck.instruction".equals(mAction)) 
			{
				// An instruction request with a password already set becomes a confirm in change
				// mode (1), so success leads on to the chooser.
				if (PwdChecker.isPasswordSet(this))
				{
					mConfirmCredentials = 1;
					mState = STATE_CONFRIM_LOCK;
				} 
				else 
				{
					mState = STATE_INSTRUCTION;
				}
			} 
			else if("android.app.safebox.action.SET_NEW_PASSWORD".equals(mAction) || "com.melrolia.safebox.identitycheck.set_password".equals(mAction) )
			{
				// Both set-password actions go to the fake-password flow when the "fake_pwd" extra
				// is true.
				if(mFakePwd)
				{
					mState = STATE_SET_FAKE_PWD ;
				}
				else
				{
					mState = STATE_SET_PASSWORD;
				}
			} 
			else if("com.melrolia.safebox.identitycheck.set_password_if_none".equals(mAction))
			{
				mState = STATE_SET_PASSWORD_IF_NONE;
			}
			else if("com.melrolia.safebox.identitycheck.confirm".equals(mAction) || "com.melrolia.safebox.identitycheck.confirm_with_fake".equals(mAction))
			{
				mState = STATE_CONFRIM_LOCK;
			}
			else if("com.melrolia.safebox.identitycheck.set_protection".equals(mAction)){

                mState = STATE_CONFRIM_LOCK;
                // Protection mode (2): after the confirm succeeds, protection setup opens, and the
                // forgot-password link is hidden.
                mConfirmCredentials = 2 ;
			}
		    // Fresh start: full dispatch on the chosen state.
		    gotoState(0);
		} 
		else 
		{ 
			// After recreation, only the confirm step is shown again, through mode 1.
			mConfirmCredentials = savedInstanceState.getInt(KEY_CFM_CREDENTIALS, 0);
			mState = savedInstanceState.getInt(KEY_STATE, 0);
			gotoState(1);
		}
	} 

	public void gotoState(int mode)
	{
		mFlowCtrMode = mode;
		if (mode == 0)
		{
			switch (mState) 
			{ 
			    case STATE_UNKNOWN:
			    	finish();
				    break;
				case STATE_INSTRUCTION: 
					gotoInstruction(null) ;
					break;
				case STATE_SET_PASSWORD_IF_NONE: 
					// A password already exists, so the activity finishes with RESULT_OK and the
					// chooser is not shown.
					if (PwdChecker.isPasswordSet(this))
					{
						finish(RESULT_OK);
						break;
					}
					gotoChooseLock(null);
					break;
				case STATE_SET_PASSWORD: 
					// An existing password must be confirmed first. Switching to mode 1 makes the
					// post-confirm callbacks open the chooser.
					if (PwdChecker.isPasswordSet(this))
					{
						mConfirmCredentials = 1;
						gotoConfirmLock(null, null, true) ;
						break;
					}
					gotoChooseLock(null);
					break;
				case STATE_CONFRIM_LOCK: 
					if (mConfirmCredentials == 1 || mConfirmCredentials == 2)
					{
						gotoConfirmLock(null, null, true) ;
					}		
					else
					{
						// In normal mode the confirm runs without credentials. With no password
						// set, it shows instruction only when "set_password_if_none" was
						// requested; otherwise it finishes without setting a result.
						if (PwdChecker.isPasswordSet(this))
						{
							gotoConfirmLock(null, null, false) ;
						}
						else
						{
							if (mSetPasswordIfNone)
							{
								gotoInstruction(null) ;
							}
							else
							{
								finish();
							}
						}

					}
					break;
				case STATE_SET_FAKE_PWD: gotoFakePwdSetting() ;
					break;
				default: break;
			} 
		}
		else if (1 == mode)
		{
			// Mode 1 comes from recreation, or from LockBaseActivity.onResume when the lock should
			// show. Change mode confirms with credentials. Any other mode confirms without
			// credentials, and only if a password exists. Mode 2 therefore takes the second
			// branch, still with the forgot-password link hidden.
			switch (mState) 
			{ 
			case STATE_INSTRUCTION:
			case STATE_SET_PASSWORD:
			case STATE_SET_PASSWORD_IF_NONE:
			case STATE_CONFRIM_LOCK:
			case STATE_SET_FAKE_PWD:
				if (mConfirmCredentials == 1) {
					gotoConfirmLock(null, null, true);
					break;
				}
				else if (PwdChecker.isPasswordSet(this))
				{
					gotoConfirmLock(null, null, false);
				}
				break;
			default: break;	
			}
		} 
		
	}
	
	@Override
	public void gotoInstruction(Bundle bundle)
	{
	   // Each text is chosen in order of precedence: a value already in the bundle, then the
	   // intent extra, then the fake-password string when mFakePwd is set, then the default.
	   Bundle tmpBundle = (null == bundle)?new Bundle():bundle;
	   
	   if (!tmpBundle.containsKey("instruction_title")) {
		   if(getIntent().hasExtra("instruction_title")){
			   tmpBundle.putInt("instruction_title",
					   getIntent().getIntExtra("instruction_title",-1));
		   } else if(mFakePwd){
			   tmpBundle.putInt("instruction_title",
					   R.string.setting_disguise_pwd);
		   } else{
			   tmpBundle.putInt("instruction_title",
					   R.string.title_identity_check);
		   }
	   }
	   if (!tmpBundle.containsKey("instruction_desc")) {
		   if(getIntent().hasExtra("instruction_desc")){
			   tmpBundle.putInt("instruction_desc",
					   getIntent().getIntExtra("instruction_desc",-1));
		   } else if(mFakePwd){
			   tmpBundle.putInt("instruction_desc",
					   R.string.fake_pwd_desc);
		   } else{
			   tmpBundle.putInt("instruction_desc",
					   R.string.identity_check_desc);
		   }
	   }
		InstructionFragment fragment = new InstructionFragment();
		fragment.setArguments(tmpBundle);
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		// Replace, not add, so only the newest flow fragment occupies the content area.
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;
	}

	@Override
	public void gotoChooseLock(Bundle bundle)
	{
		Bundle tmpBundle = (null == bundle)?new Bundle():bundle;
		// In the fake-password flow no default title is added. Header and footer come only from
		// intent extras.
		if (!tmpBundle.containsKey("choose_lock_title")) {
			if(getIntent().hasExtra("choose_lock_title")){
				tmpBundle.putInt("choose_lock_title", 
						getIntent().getIntExtra("choose_lock_title",-1));
			} else if (!mFakePwd){
				tmpBundle.putInt("choose_lock_title",
						R.string.title_select_lock);
			}
		}
		
		if (!tmpBundle.containsKey("choose_lock_header")) {
			if(getIntent().hasExtra("choose_lock_header")){
				tmpBundle.putInt("choose_lock_header", 
						getIntent().getIntExtra("choose_lock_header",-1));
			} 
		}
		
		if (!tmpBundle.containsKey("choose_lock_footer")) {
			if(getIntent().hasExtra("choose_lock_footer")){
				tmpBundle.putInt("choose_lock_footer", 
						getIntent().getIntExtra("choose_lock_footer",-1));
			} 
		}

		ChooseLockGenericFragment fragment = new ChooseLockGenericFragment();
		fragment.setArguments(tmpBundle);
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;
	}
	
	@Override
	public void gotoPasswordSetting(Bundle bundle)
	{
	    // Password and PIN setting both show ChooseLockPasswordFragment and pass the bundle
	    // through untouched.
	    Bundle tmpBundle = (null == bundle)?new Bundle():bundle;
		ChooseLockPasswordFragment fragment = new ChooseLockPasswordFragment();
		fragment.setArguments(tmpBundle);
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;
	}
	
	@Override
	public void gotoPinSetting(Bundle bundle)
	{
	    Bundle tmpBundle = (null == bundle)?new Bundle():bundle;
		ChooseLockPasswordFragment fragment = new ChooseLockPasswordFragment();
		fragment.setArguments(tmpBundle);
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;

	}
	
	@Override
	public void gotoPatternSetting(Bundle bundle)
	{
	    Bundle tmpBundle = (null == bundle)?new Bundle():bundle;
		ChooseLockPatternFragment fragment = new ChooseLockPatternFragment();
		fragment.setArguments(tmpBundle);
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;
	}

	@Override
	public void gotoFakePwdSetting() 
	{
		// A fake password requires a real one. The instruction titles come from mFakePwd, which is
		// true in this state, while the bundle flag is passed on to the fragment.
		if (PwdChecker.isPasswordSet(this))
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("fake_pwd", true);
			gotoInstruction(bundle) ;
		}
		else
		{
			finish() ;
		}

	}

	@Override
	public void gotoFingerprintSetting() 
	{
	}
	
	/**
	 * Fingerprint takes priority. Otherwise the screen depends on the stored quality; a quality
	 * not listed below shows nothing.
	 */
	public void gotoConfirmLock(final boolean fingerprint, String message, String details, boolean credentials) {
		Log.d(TAG, "-- launch confirmation") ;
		if( fingerprint ){
			gotoFingerprintConfirm() ;
		}
		else{
			boolean forget_pwd_visible = true ;
			if( mConfirmCredentials == 2 ){
				forget_pwd_visible = false ;
			}
			int pwd_quilty = PwdChecker.getQuality(this) ;
			switch(pwd_quilty){
			// pattern
			case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
				Bundle bundle = new Bundle() ;
				// Only the pattern confirm receives header and footer; the password confirm gets
				// just the two flags.
				bundle.putCharSequence("com.melrolia.pwdchecker.ConfirmLockPattern.header", message);
				bundle.putCharSequence("com.melrolia.pwdchecker.ConfirmLockPattern.footer", details);
				bundle.putBoolean("confirm_credentials", credentials);
				bundle.putBoolean("forget_pwd_visible", forget_pwd_visible);
				gotoPatternConfirm(bundle) ;
				break ;
			// pin and password qualities
			case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
			case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
				Bundle bundle2 = new Bundle() ;
				bundle2.putBoolean("confirm_credentials", credentials);
				bundle2.putBoolean("forget_pwd_visible", forget_pwd_visible);
				gotoPasswordConfirm(bundle2) ;
				break ;
			}
		}
	}
	
	public void gotoConfirmLock( String message, String details, boolean credentials) {
		// Fingerprint is used whenever PwdChecker reports one is set.
		gotoConfirmLock( PwdChecker.isFingerprintSet(this),message,details, credentials);
	}

	public void gotoPatternConfirm(Bundle bundle)
	{
	    Bundle tmpBundle = (null == bundle)?new Bundle():bundle;
		ConfirmLockPatternFragment fragment = new ConfirmLockPatternFragment();
		fragment.setArguments(tmpBundle);
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;
	}
	
	public void postPatternConfrim(int result) {
		// In mode 1, success leads to the chooser without a protection step. In mode 2, success
		// opens protection setup in settings mode. Anything else, including success in mode 0,
		// finishes with the result.
		if (mConfirmCredentials == 1 && result == RESULT_OK ) {
			Bundle tmpBundle = new Bundle();
			tmpBundle.putBoolean("need_set_protection", false);
			gotoChooseLock(tmpBundle);
		}
		else if (mConfirmCredentials == 2 && result == RESULT_OK ) {
			Bundle tmpBundle = new Bundle();
			tmpBundle.putBoolean("set_protection_in_setting", true);
			gotoSetProtection(tmpBundle);
		}
		else {
			finish(result) ;
		}
	}
	
	public void gotoPasswordConfirm(Bundle bundle)
	{
	    Bundle tmpBundle = (null == bundle)?new Bundle():bundle;
		ConfirmLockPasswordFragment fragment = new ConfirmLockPasswordFragment();
		fragment.setArguments(tmpBundle);
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;
	}
	
	public void postPasswordConfrim(int result) {
		// Same routing as postPatternConfrim, for password confirmation.
		if (mConfirmCredentials == 1 && result == RESULT_OK ) {
			Bundle tmpBundle = new Bundle();
			tmpBundle.putBoolean("need_set_protection", false);
			gotoChooseLock(tmpBundle);
		}
		else if (mConfirmCredentials == 2 && result == RESULT_OK ) {
			Bundle tmpBundle = new Bundle();
			tmpBundle.putBoolean("set_protection_in_setting", true);
			gotoSetProtection(tmpBundle);
		}
		else {
			finish(result) ;
		}
	}
	
	public void gotoFingerprintConfirm()
	{
		Intent fintent = new Intent("com.melrolia.fingerprintmanager.setfingerunlock");
		fintent.putExtra("user_id", PwdChecker.getUserId(this, false));
		fintent.putExtra("finger", PwdChecker.getFinger(this, false));
		// Fake user id and finger are passed only in normal mode, so a fake fingerprint cannot
		// pass a change or protection confirm.
		if( mConfirmCredentials == 0 ){
			fintent.putExtra("fake_user_id", PwdChecker.getUserId(this, true));
			fintent.putExtra("fake_finger", PwdChecker.getFinger(this, true));
		}
		startActivityForResult(fintent, FINGERPRINT_CONFIRM);
		return ;
	}


	public void finish(int result) {
		// The result is set before finish so the caller receives it.
		setResult(result) ;
		finish();
	}
	
	@Override  
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState) ;
		outState.putInt(KEY_CFM_CREDENTIALS, mConfirmCredentials) ;
		outState.putInt(KEY_STATE, mState) ; 
	} 		
	
	public void onBackPressed(){
		// The current fragment handles back first; if it returns true, the press is consumed.
		Fragment f = getFragmentManager().findFragmentById(android.R.id.content);
		if(f instanceof OnBackPressedCallback){
			boolean result = ((OnBackPressedCallback) f).onBackPressed();
			if( result ){
				return ;
			}
		}
		
		// When the confirm screen was re-shown through mode 1, back ends the activity with
		// RESULT_CANCEL_HIDE.
		if( mFlowCtrMode == 1 
				&& ( f instanceof ConfirmLockPasswordFragment ||
						f instanceof ConfirmLockPatternFragment ||
						f instanceof ConfirmPwdProtectionFragment )){

			finish(RESULT_CANCEL_HIDE) ;
		}
		else{
			super.onBackPressed() ;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The super call also sets mResumedByMyself. Any request code other than
		// FINGERPRINT_CONFIRM, such as 1000 from startActivity2, falls straight to finish with
		// that result.
		super.onActivityResult(requestCode, resultCode, data);
		
		if( requestCode == FINGERPRINT_CONFIRM) {
			if( mConfirmCredentials == 1 ){
				// A result of -2 falls back to pattern or password confirm without fingerprint,
				// with the credentials flag matching the mode.
				if( resultCode == -2){
					gotoConfirmLock(false, null, null, true) ;
					return ;
				}
				else if(resultCode == RESULT_OK){
					Bundle bun=new Bundle()	;
					bun.putBoolean("need_set_protection", false) ;
					gotoChooseLock(bun) ;
					return ;
				}
			}
			else{
				if( resultCode == -2){
					gotoConfirmLock(false, null, null, false) ;
					return ;
				}
				else if( mConfirmCredentials == 2 && resultCode == RESULT_OK ){
					Bundle bun=new Bundle()	;
					bun.putBoolean("set_protection_in_setting", true) ;
					gotoSetProtection(bun) ;
					return ;
				}
				else if( resultCode == RESULT_OK 
						&& data.getBooleanExtra("fake_pwd", false)){
					// In normal mode, a successful fake-finger unlock is reported to the caller as
					// result 2.
					resultCode = 2 ;
				}
			}
		}
    
		finish(resultCode) ;
	}


	@Override
	public void gotoSetProtection(final Bundle bundle) {
		Bundle tmpBundle = (null == bundle)?new Bundle():bundle;
		SetPwdProtectionFragment fragment = new SetPwdProtectionFragment();
		fragment.setArguments(tmpBundle);
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;
	}


	@Override
	public void gotoConfirmProtection() {
		// The protection confirm fragment gets no arguments.
		ConfirmPwdProtectionFragment fragment = new ConfirmPwdProtectionFragment();
		FragmentManager fm = getFragmentManager() ;
		FragmentTransaction ft = fm.beginTransaction() ;
		ft.replace(android.R.id.content, fragment) ;
		ft.commit() ;
	}


	@Override
	public void postProtectionConfirm(int result) {
		
		// A confirmed protection leads to the chooser without another protection step. Any other
		// result finishes.
		if( result == RESULT_OK ){
			Bundle tmpBundle = new Bundle();
			tmpBundle.putBoolean("need_set_protection", false);
			gotoChooseLock(tmpBundle);
		}
		else{
			finish(result) ;
		}
	}

}
