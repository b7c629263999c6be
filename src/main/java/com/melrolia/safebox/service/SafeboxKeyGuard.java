/*
 * Runs an inactivity timer that asks a registered listener to show the lock screen. kickdog
 * restarts the timer for the configured timeout. When the timer fires, the lock starts only if
 * this app is in front; otherwise a pending lock is recorded for needStartKeyGuard. kickoff runs
 * the same check at once, or unconditionally when forced, and faint cancels the timer.
 */
package com.melrolia.safebox.service;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.util.LogUtils;

import java.util.List;

public class SafeboxKeyGuard {
	
	private static final String TAG = "SafeboxKeyGuard";
	
	private static final int MSG_KEY_GUARD = 0x01;
	
	private static SafeboxKeyGuard mInstance = null;
	
	private Context mContext;
	
	private KeyGuardListener mKeyGuardListener;
	
	/**
	 * Set when the timer fired while another app was in front; cleared by kickdog and kickoff.
	 */
	private boolean mDelayStarKeygGuard = false;
	
	private boolean mCanMoveToBack = true;
	
	public interface KeyGuardListener{
		boolean startKeyGuard();
	}
	
	private SafeboxKeyGuard(Context context){
		mContext = context;
	}

	/**
	 * Built with no Looper argument, so it runs on the Looper of the thread that first calls
	 * getInstance.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			LogUtils.logD("Safebox_Lock", "Handler msg.what:" + msg.what);
			if(mContext == null){
				LogUtils.logE("Safebox_Lock", "Handler mContext == null");
				return;
			}
			switch(msg.what){
			case MSG_KEY_GUARD:
				loadKeyGuard(msg.arg1);
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	private void loadKeyGuard(int arg){
		if(mKeyGuardListener != null){
			boolean isSafeboxApp = isTopApp("com.melrolia.safebox");
			// arg 1 comes only from kickoff(true) and skips the foreground check; timer messages
			// carry arg1 0.
			if(isSafeboxApp || arg == 1){//force start
				mKeyGuardListener.startKeyGuard();
			}else{
				mDelayStarKeygGuard = true;
			}
		}
	}
	
	/**
	 * Falls back to this app's own package when the lookup throws, so isTopApp then reports true
	 * and the lock starts instead of being deferred.
	 */
	private String getCurrentTopPackage(){
		String STR_SAFERBOX_PACKAGE = "com.melrolia.safebox";
		try {
			String topPkName = "";
			ActivityManager.RunningTaskInfo info;
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
			info = appList.get(0);
			topPkName = info.topActivity.getPackageName();
			return topPkName;
		}catch(Exception e){
			
		}
		
		return STR_SAFERBOX_PACKAGE;
	}
	
	private boolean isTopApp(String... packageNames) {
		boolean bResult = false;
    	
        String packageName = getCurrentTopPackage();
        for (String name : packageNames) {
            if (name != null) {
                if (name.equals(packageName)) {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }
	
	
	/**
	 * The Context from the first call is kept for the singleton's lifetime; later arguments are
	 * ignored.
	 */
	public static SafeboxKeyGuard getInstance(Context context){
		if(mInstance == null){
			synchronized (SafeboxKeyGuard.class) {
				if(mInstance == null){
					mInstance = new SafeboxKeyGuard(context);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Drops any pending fire, then schedules one after the timeout in milliseconds, e.g. 30000
	 * fires 30 s after the last call; a timeout of 0 or less leaves no timer running.
	 */
	public void kickdog(){
		mDelayStarKeygGuard = false;
		mHandler.removeMessages(MSG_KEY_GUARD);
		int timeout = SettingPreference.getTimeout(mContext);
		if(timeout > 0){
			mHandler.sendEmptyMessageDelayed(MSG_KEY_GUARD, timeout);
		}
	}
	
	public void killdog(){
		
	}
	
	public void kickoff(){
		kickoff(false);
	}
	
	public void kickoff(boolean forceStart){
		LogUtils.logD("Safebox_Lock", "killoff()");
		mDelayStarKeygGuard = false;
		mHandler.removeMessages(MSG_KEY_GUARD);
		if(forceStart){
			loadKeyGuard(1);
		}else{
			Message msg = mHandler.obtainMessage(MSG_KEY_GUARD);
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}
	}
	
	public void faint(){
		mHandler.removeMessages(MSG_KEY_GUARD);
	}
	
	public boolean needStartKeyGuard(){
		return mDelayStarKeygGuard;
	}
	
	public void setKeyGuardListener(KeyGuardListener listener){
		mKeyGuardListener = listener;
	}

	public void setCanMoveToBack(boolean canMoveToBack){
		mCanMoveToBack = canMoveToBack;
	}

	public boolean canMoveToBack(){
		return mCanMoveToBack;
	}
}
