/*
 * Wraps the telephony and audio system services so callers can watch the call state and end the
 * current call quietly. The constructor fetches both managers once. audioSilentEndCall silences
 * the ringer. It then looks up the internal ITelephony binder on first use, by reflecting on
 * TelephonyManager's hidden getITelephony method, invokes endCall on it by name, and restores the
 * ringer. A listener registered with setPhoneStateListener is removed by passing the same object
 * to cancelThePhoneStateListener.
 */
package com.melrolia.safebox.contacts.phoneManager;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.melrolia.safebox.contacts.async.ReflectUtils;

import java.lang.reflect.Method;

public class SafeBoxPhoneManager {
	private TelephonyManager mTelephonyManager;
	private AudioManager mAudioManager;
	private ITelephony mITelephony;
	private Context context = null;
	
	public SafeBoxPhoneManager(Context context){
		this.context = context;
		getSystemService();
	}
	
	/**
	 * Runs from the constructor; the other methods use these two managers, so they are null until
	 * this has run.
	 */
	public void getSystemService() {
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Ends the current call with the ringer silenced, then restores the ringer mode.
	 */
	public void audioSilentEndCall(){
		// Saved before silencing so the user's own mode (normal, vibrate or silent) can be
		// restored at the end.
		int currentRingerMode = mAudioManager.getRingerMode();
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		try {
			// The binder is looked up lazily and cached. If the lookup returns null the field
			// stays null, and the next call tries again.
			if(mITelephony == null){
				initPhoneState();
			}
			// SDK 35's ITelephony has no endCall(); the phones this runs on (before KitKat) do.
			ReflectUtils.invokeMethod(mITelephony, "endCall", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This also runs after a failure, putting back the saved mode.
		mAudioManager.setRingerMode(currentRingerMode);
	}

	public void initPhoneState() {
		try{
			mITelephony = getITelephony();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean getSingleOrDouble(){
		return false;
	}
	
	/**
	 * True only while an incoming call is ringing; an answered call or an idle phone gives false.
	 */
	public boolean getCallState(){
		return mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
	}
	/**
	 * Returns null instead of throwing when the hidden method is missing, inaccessible or fails
	 * when invoked; each failure is only printed.
	 */
	private ITelephony getITelephony() {
		ITelephony iTelephony = null;
			
		Class<TelephonyManager> mTelephonyManagerClass = TelephonyManager.class;
		Method getITelephonyMethod = null;
		try {
			getITelephonyMethod = mTelephonyManagerClass
					.getDeclaredMethod("getITelephony");
			// Ignore that the method is supposed to be private
			getITelephonyMethod.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		if(getITelephonyMethod != null){
	 		try{
				iTelephony = (ITelephony) getITelephonyMethod
						.invoke(mTelephonyManager);
	 		}catch (Exception e){
	 			e.printStackTrace();
	 		}
		}
		return iTelephony;
	}
	
	public void setPhoneStateListener(PhoneStateListener callListener){
		// Only call-state changes are delivered to this listener.
		mTelephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void cancelThePhoneStateListener(PhoneStateListener callListener){
		// LISTEN_NONE unregisters the listener, which must be the same instance given to
		// setPhoneStateListener.
		mTelephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
	}
}
