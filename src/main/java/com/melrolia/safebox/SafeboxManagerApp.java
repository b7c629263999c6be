package com.melrolia.safebox;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.melrolia.safebox.contacts.async.ReflectUtils;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.filescanner.FileScanThread;
import com.melrolia.safebox.model.BitmapUtils;
import com.melrolia.safebox.util.cache.MyCache;

import java.util.ArrayList;
import java.util.List;

public class SafeboxManagerApp extends Application {
	private static SafeboxManagerApp sApp = null;
    public static boolean m_bCodeForMK5 = false;
    private boolean m_bUsePlayFunction = false;
    
	private MyCache mMyCache;
	private FileScanThread mFileScanThread;

    public static SafeboxManagerApp getApp() {
        return sApp;
    }
    public SafeboxManagerApp() {
        super();
        mFileScanThread = new FileScanThread("FileScanThread", this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sApp = this;
        
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        mMyCache = new MyCache(am);
        initPrefs();
        
		startFileScanThread();
		setAppOps();
    }

	// Grants app ops 15 and 20 to this package through the hidden setMode API
	private void setAppOps() {
		if (Utils.hasKitKat()) {
			AppOpsManager appOps = (AppOpsManager) this.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = this.getApplicationInfo();
			ReflectUtils.invokeMethod(appOps, "setMode", new Class<?>[]{int.class, int.class, String.class, int.class}, 
					new Object[]{15, appInfo.uid, "com.melrolia.safebox", AppOpsManager.MODE_ALLOWED});
			ReflectUtils.invokeMethod(appOps, "setMode", new Class<?>[]{int.class, int.class, String.class, int.class}, 
					new Object[]{20, appInfo.uid, "com.melrolia.safebox", AppOpsManager.MODE_ALLOWED});			
		}
	}

	public Bitmap getBitmapFromCache(String key, long origId)
    {
    	return mMyCache.getFromCache(key,origId);
    }
    public Bitmap getBitmapFromMemCache(String key, long origId)
    {
    	return mMyCache.getFromMemCache(key,origId);
    }
    
    public Bitmap getBitmapFromDiskCache(String key, long origId)
    {
    	return mMyCache.getFromDiskCache(key,origId);
    }
    public void AddBitmap2Cache(String absPath, Bitmap bmp,long origId)
    {
        mMyCache.setBitmap2Cache(absPath, bmp, origId);
    }

    public void clearDiskCache()
    {
        if (mMyCache != null) {
            mMyCache.deleteMyCache();
        }
    }
    
    public void flushDiskCache()
    {
    	if (mMyCache != null)
    		mMyCache.flushBitmap2Disk();
    }

    public boolean getCanUsePlayFunction() {
        return m_bUsePlayFunction;
    }

    private void initPrefs() {
        BitmapUtils.initThumnailSize(this);
        PackageManager pm = getPackageManager();
        new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/com.melrolia.filemanager");
        List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);
        if (resList.size() > 0) {
            m_bUsePlayFunction = true;
        } else {
            m_bUsePlayFunction = false;
        }
    }
    
    private void startFileScanThread() {
    	mFileScanThread.start();
    }
    public void doFileScan() {
    	mFileScanThread.startFileScan();
    }

}
