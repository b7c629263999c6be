/*
 * Helpers for the app lock. They read locked package names from ApplockDataProvider, check for the
 * service's process, and start or stop AppLockService. They also schedule and cancel the repeating
 * alarm that AlarmReceiver handles, and copy the bundled safebox.html asset to external storage.
 * The stop method only broadcasts a request, while the start method starts the service directly.
 */
package com.melrolia.safebox.applock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * App Lock utility class
 *
 */

public class AppLockUtil {

	/**
	 * isAppLockServiceRunning looks for a process with this name, not for the service class.
	 */
	private static final String appLockProcessName = "com.melrolia.safebox:aplock";
	private static final String appLockServiceName = "com.melrolia.safebox.applock.AppLockService";
	private static List<String> mLockPackageNames ;
	
	/**
	 * Copies in 8 KB chunks. On failure, it deletes the partly written file if the output stream
	 * was opened. The finally block closes both streams again, which closeQuietly makes harmless.
	 */
	public static void copyFileToSdcard(Context context){
		InputStream is = null;
		FileOutputStream fos = null;
		try{
			is = context.getResources().getAssets().open("safebox.html");
			fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/safebox.html");
			byte[] buffer = new byte[8 * 1024];
			if(is != null && fos != null){
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				
				fos.close();
				is.close();
			}
		}catch(Exception e){
			// Closes the stream before deleting, so the file is no longer held open.
			closeQuietly(fos);
			if(fos != null){
				new File(Environment.getExternalStorageDirectory() + "/safebox.html").delete();
			}
		}finally{
			closeQuietly(fos);
			closeQuietly(is);
		}
	}

	private static void closeQuietly(Closeable c){
		if(c != null){
			try{
				c.close();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Returns true only when safebox.html does not exist in external storage.
	 */
	public static boolean isExistBroswerFile(){
		boolean bflag = false;
		String fileName = Environment.getExternalStorageDirectory() + "/safebox.html";
		File file = new File(fileName);
    	if(!file.exists()){
    		bflag = !bflag;
    	}
		return bflag;
	}

	/**
	 * @param context
	 * @return
	 * Get locked apps' package name
	 */
	public static List<String> getLockAppsDbInfo(Context context) {
		return getLockAppsNameList(context);
	}
	
	/**
	 * Takes column 1 of ApplockProviderHelper.Projection from every row. A null cursor gives an
	 * empty list, never null, which AlarmReceiver relies on when it calls isEmpty.
	 */
	private static List<String> getLockAppsNameList(Context context) {
		List<String> appStringList = new ArrayList<String>();
		Uri uri = ApplockDataProvider.URI_APPLOCK;
		Cursor cursor = context.getContentResolver().query(uri, ApplockProviderHelper.Projection, null, null, null);
		if (null != cursor) {
			if(cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					String intent = cursor.getString(1);
					appStringList.add(intent);
				}
			}		
			cursor.close();
		}
		return appStringList;
	}
	
	public static boolean isAppLockServiceRunning(Context mContext) {
		return isAppLockProcessWorked(mContext, appLockProcessName);
	}

	/**
	 * @param context
	 * @return To judge whether the service is running
	 */
	@SuppressWarnings("unused")
	private static boolean isAppLockServiceWorked(Context context, String appServiceName) {
		ArrayList<ActivityManager.RunningServiceInfo> servicesList = null;
		boolean isWorked = false;
		ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningServices returns at most 100 entries, so a service beyond them is reported as
		// not running.
		servicesList = (ArrayList<ActivityManager.RunningServiceInfo>) mActivityManager.getRunningServices(100);

		if (!servicesList.isEmpty()) {
			for (int i = 0; i < servicesList.size(); i++) {
				if (servicesList.get(i).service.getClassName()
						.toString().equals(appServiceName)) {
					isWorked = true;
					break;
				}
			}
		}
		return isWorked;
	}
	
	/**
	 * To Judge whether the process is running
	 */
	private static boolean isAppLockProcessWorked(Context context, String appProcessName) {
		ActivityManager mActivityManager = (ActivityManager)context.getSystemService(
				Context.ACTIVITY_SERVICE);
		ArrayList<ActivityManager.RunningAppProcessInfo> processesList = 
				(ArrayList<ActivityManager.RunningAppProcessInfo>) mActivityManager.getRunningAppProcesses();
		boolean isWorked = false;
		if (!processesList.isEmpty()) {
			for (int i = 0; i< processesList.size(); i++) {
				if (processesList.get(i).processName.equals(appProcessName)) {
					isWorked = true;
					break;
				}
			}
		}
		return isWorked;
	}

	/**
	 * @param context
	 * Starts the app lock service.
	 */
	public static void startAppLockService(Context context) {
		Intent sevice = new Intent(context, AppLockService.class);
		context.startService(sevice);
	}
	
	/**
	 * Does not stop the service directly. It sends an ordered broadcast with the stopservice
	 * action and leaves the rest to whichever receiver handles it.
	 */
	public static void stopAppLockService(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.melrolia.safebox.applock.stopservice");
		context.sendOrderedBroadcast(intent, null);
	}
	
	public static void startAlarmManageApplockService(Context context) {
		Intent intentAction = new Intent(context, AlarmReceiver.class);
		intentAction.setAction("com.melrolia.safebox.applock.alarmmanage");

		// Flag 0 returns an existing matching PendingIntent unchanged, or creates a new one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentAction, 0);

		// Start AlarmManage after 0s
		long firstime = SystemClock.elapsedRealtime();
		// Adding 0 leaves the first trigger at the current elapsed time. The alarm fires right
		// away and then every 5000 ms, waking the device.
		firstime += 0;

		AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 5000, sender);
	}
	
	public static void stopAlarmManageApplockService(Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		Intent intentAction = new Intent(context, AlarmReceiver.class);
		// Must match the alarm intent, including its action, for cancel to find it
		intentAction.setAction("com.melrolia.safebox.applock.alarmmanage");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);
	}
}
