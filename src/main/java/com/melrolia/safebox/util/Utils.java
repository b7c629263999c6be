/*
 * Static helpers for the safe box: the database file on external storage, ContentValues writers
 * that skip null, SQL literal and LIKE pattern builders, package and component queries,
 * storage-full toasts, a cached root probe and size constants. DB_DIR is fixed when the class
 * loads. mRootStatus caches the first root probe for later calls. The storage-full toasts call
 * SDCardUtils to classify a source path and measure free space, and they post to the main thread.
 */
package com.melrolia.safebox.util;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.AppLoader;
import com.melrolia.safebox.share.ShareSolveActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    public static final String TAG = "Utils";
    public static final String DIR_NAME = ".com.melrolia.safebox";
    /**
     * Fixed once at class load from the external storage root; since it is non-final, reassigning
     * it changes where createDB2SD puts the database.
     */
    public static String DB_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DIR_NAME;
    
    /**
     * Ensures DB_DIR/Safebox.db exists as a regular file. Returns true if it already existed or
     * createNewFile made it, and false on IOException.
     */
    public static boolean createDB2SD() {

        boolean res = false;
        File dbDir = new File(DB_DIR);
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }
        String mDatabaseFile = DB_DIR + "/" + "Safebox.db";
        File mDatabase = new File(mDatabaseFile);
        try {
        	if (mDatabase.exists() && mDatabase.isFile()) {
        		res = true;
        	} else {
        		res = mDatabase.createNewFile();
        	}
        } catch (IOException e) {
        	e.printStackTrace();
        	res = false;
        }
        
        return res;
    }
    
    /**
     * Skips null, so the key stays absent rather than being written as SQL NULL.
     */
    public static void putValues(ContentValues values,String key,String value){
    	if(value!=null){
    		values.put(key,value);
    	}
    }
    
    /**
     * Skips both null and the empty string, so "" leaves the key unset.
     */
    public static void putValuesWithoutEmpty(ContentValues values,String key,String value){
    	if(!TextUtils.isEmpty(value)){
    		values.put(key,value);
    	}
    }
    
    public static void putValues(ContentValues values,String key,int value){
    	values.put(key, value);    	
    }
    
    public static void putValues(ContentValues values,String key,byte[] value){
    	if(value!=null){
    		values.put(key,value);
    	}    	  
    }

	public static void putValues(ContentValues values, String key, long value) {
		values.put(key, value);		
	}      
	
	/**
	 * Any exception, not only NameNotFoundException, is reported as not installed.
	 */
	public static boolean isApkInstalled(Context context, String uri) {
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
		}

		return installed;
	}
	
	/**
	 * Installed versionCode 12 against a required 10 gives true; a missing package or any other
	 * failure gives false.
	 */
	public static boolean isApkVersionSupport(Context context,int versionCode, String uri) {
		boolean isSupport = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			if(pi.versionCode >=versionCode){
				isSupport = true;
			}else{
				isSupport = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			isSupport = false;
		} catch (Exception e) {
		}

		return isSupport;
	}
	
	/**
	 * Posts to the main looper so callers on background threads can show the toast.
	 */
	public static void showNoEnoughMemory(final Context context){
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				SmartToast.makeText_2(context, context.getString(R.string.not_enough_memory),Toast.LENGTH_SHORT).show();	
			}
		});
	}
	
	/**
	 * With a source path, shows a toast for that path's volume only when the volume has at most 5
	 * MB free; otherwise shows nothing.
	 */
	public static void showNoEnoughMemory(final Context context,String osrc){
		if(osrc == null){
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					SmartToast.makeText_2(context, context.getString(R.string.not_enough_memory),Toast.LENGTH_SHORT).show();	
				}
			});
		}else{
			int type = SDCardUtils.initSDcardType(context, osrc);
			switch(type){
			case SDCardUtils.TYPE_INTERNAL:
				long size = SDCardUtils.getAvailableSize(SDCardUtils.getStoragePath(context, SDCardUtils.TYPE_INTERNAL));
                // 5*1048576 is 5,242,880 bytes; getAvailableSize returns 0 when StatFs fails, so
                // an unreadable path also triggers the toast.
                if (size <= 5*1048576) {
                	Handler h = new Handler(Looper.getMainLooper());
        			h.post(new Runnable() {
        				@Override
        				public void run() {
        					SmartToast.makeText_2(context, context.getString(R.string.internal_full),Toast.LENGTH_SHORT).show();	
        				}
        			});
                }
				break;
			case SDCardUtils.TYPE_SDCARD:
				long sizeSD = SDCardUtils.getAvailableSize(SDCardUtils.getStoragePath(context, SDCardUtils.TYPE_SDCARD));
                if (sizeSD <= 5*1048576) {
                	Handler h = new Handler(Looper.getMainLooper());
        			h.post(new Runnable() {
        				@Override
        				public void run() {
        					SmartToast.makeText_2(context, context.getString(R.string.sd_full),Toast.LENGTH_SHORT).show();	
        				}
        			});
                }
				break;
			}
		}
	}
	
	/**
	 * Flags 0 hides the keyboard for the edit's window whether it was shown implicitly or
	 * explicitly.
	 */
	public static void hiddenSoftInputMethod(EditText mEdit,Context mContext){
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
	}
		
	  /**
	   * Formats a millisecond timestamp with the pattern in the default locale; a null or empty
	   * pattern returns an empty string.
	   */
	  public static String getFormatString(String formatStr, long date) {
	        String str = "";
	        if (formatStr != null && !TextUtils.isEmpty(formatStr)) {
	            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
	            Date dt = new Date(date);
	            str = sdf.format(dt);
	        }
	        return str;
	    }
	  
	  /**
	   * Doubles single quotes and puts a backslash before backslash, percent and underscore so
	   * they match literally. For example, a_b gives NOT LIKE 'a\_b/%/%' ESCAPE '\', which rejects
	   * a_b/x/y but keeps a_b/x. str must be non-null.
	   */
	  public static String getDBStringWithNotLike(String str) {
		  StringBuilder escaper = new StringBuilder();
		  escaper.append(" NOT LIKE ");
		  escaper.append('\'');
		  // Without any of the four special characters, the string is appended unchanged.
		  if (str.indexOf('\'') != -1 ||
			  str.indexOf('\\') != -1 ||
			  str.indexOf('%') != -1 ||
			  str.indexOf('_') != -1) {
	          int length = str.length();

	          for (int i = 0; i < length; i++) {
	              char c = str.charAt(i);

	              if (c == '\'') {
	            	  escaper.append('\'');
	              } else if (c == '\\' ||
					         c == '%' ||
						     c == '_') {
	            	  escaper.append('\\');
	              }
	              escaper.append(c);
	          }
		  } else {
			  escaper.append(str);
		  }
		  escaper.append(File.separator+"%" + File.separator+"%");
		  escaper.append('\'');
		  escaper.append(" ESCAPE ");
		  escaper.append('\'');
		  escaper.append('\\');
		  escaper.append('\'');
		  return escaper.toString();
	  }

	  /**
	   * Same escaping with a single trailing separator and %, so dir gives LIKE 'dir/%', matching
	   * any value under dir/ at any depth.
	   */
	  public static String getDBStringWithLike(String str) {
		  StringBuilder escaper = new StringBuilder();
		  escaper.append(" LIKE ");
		  escaper.append('\'');
		  if (str.indexOf('\'') != -1 ||
			  str.indexOf('\\') != -1 ||
			  str.indexOf('%') != -1 ||
			  str.indexOf('_') != -1) {
	          int length = str.length();

	          for (int i = 0; i < length; i++) {
	              char c = str.charAt(i);

	              if (c == '\'') {
	            	  escaper.append('\'');
	              } else if (c == '\\' ||
					         c == '%' ||
						     c == '_') {
	            	  escaper.append('\\');
	              }
	              escaper.append(c);
	          }
		  } else {
			  escaper.append(str);
		  }
		  escaper.append(File.separator+"%");
		  escaper.append('\'');
		  escaper.append(" ESCAPE ");
		  escaper.append('\'');
		  escaper.append('\\');
		  escaper.append('\'');
		  return escaper.toString();
	  }

	  /**
	   * Only quotes are doubled, so it's becomes 'it''s'; % and _ pass through since no LIKE is
	   * built. str must be non-null.
	   */
	  public static String getDBString(String str) {
		  StringBuilder escaper = new StringBuilder();
		  escaper.append('\'');
		  if (str.indexOf('\'') != -1) {
	          int length = str.length();

	          for (int i = 0; i < length; i++) {
	              char c = str.charAt(i);

	              if (c == '\'') {
	            	  escaper.append('\'');
	              }
	              escaper.append(c);
	          }
		  } else {
			  escaper.append(str);
		  }
		  escaper.append('\'');
		  return escaper.toString();
	  }
	  
	  /**
	    *
	    * @return true if the persist.sys.multimode system property is non-zero
	    */
	  public static boolean isModeSwitchingEnable() {
	        // Calls the hidden SystemProperties.getInt through reflection with default 0; any
	        // reflection or invocation failure leaves the result false.
	        boolean enable = false;
	        try{
	            // class loader
	            Class<?> mClassType = Class.forName("android.os.SystemProperties");
	            //get method
	            Method mGetMethod = mClassType.getDeclaredMethod("getInt", new Class[]{String.class, Integer.TYPE});
	                
	            Object mObject;
	     
	            mObject = mGetMethod.invoke(null, new Object[]{"persist.sys.multimode", 0});
	            if ((Integer)mObject != 0) {
	                enable = true;
	            } else {
	                enable = false;
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			return enable;
	    }
	  
	  /**
	   * Returns true when hasKitKat reports false; otherwise returns true only when a mounted
	   * removable volume has a path (1 is SDCardUtils.TYPE_SDCARD).
	   */
	  public static boolean hasSDWritePermission(Context ac){
        if(!com.melrolia.safebox.contacts.utils.Utils.hasKitKat()){
            return true;
        }
        String Sdcard = SDCardUtils.getStoragePath(ac, 1);
        if(!TextUtils.isEmpty(Sdcard)){
        	return true; 
        }
        return false;
	  }
	  
	  public static final boolean forMarket = false;
	  
	  public static final String TAG_LOCK="Safebox_Lock";
	  
	  /**
	   * -1 means not yet probed, 1 means root is available, 0 means it is not.
	   */
	  public static int mRootStatus = -1;
	  
	  /**
	   * Only the first call runs the blocking su probe; later calls return the cached answer.
	   */
	  public static boolean getRootAhth(){
	  	if(mRootStatus ==-1){
	  		mRootStatus = getRootAhthStatus()?1:0;
	  	}
	  	return mRootStatus != 0;
	  }
	  
	  /**
	   * Starts su, writes exit and waits; exit code 0 gives true. Any exception, such as su being
	   * absent, gives false, and finally closes the stream and destroys the process.
	   */
	  private static boolean getRootAhthStatus() {
          Process process = null;
          DataOutputStream os = null;
			try {
				process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());
				os.writeBytes("exit\n");
				os.flush();
				int exitValue = process.waitFor();
				if (exitValue == 0) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				LogUtils.logD("*** DEBUG ***","Unexpected error - Here is what I know: "
								+ e.getMessage());
				return false;
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					process.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	  /**
	   * DONT_KILL_APP keeps the app's process running while the component state changes.
	   */
	  public static void setActivityDisabled(Context context, Class<AppLoader> class1)  {
          ComponentName componentName = new ComponentName(context, class1);  
          context.getPackageManager().setComponentEnabledSetting(componentName,
                 PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                 PackageManager.DONT_KILL_APP);  
     }  
     /**
      * COMPONENT_ENABLED_STATE_DEFAULT restores the state the manifest declares rather than
      * forcing the component enabled.
      */
     public static void setActivityEnable(Context context, Class<AppLoader> class1)  {
          ComponentName componentName = new ComponentName(context,class1);  
          context.getPackageManager().setComponentEnabledSetting(componentName,
                  PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,PackageManager.DONT_KILL_APP);  
     }
     public static void setActivityDisabled2(Context context,Class<ShareSolveActivity> class1)  {
          ComponentName componentName = new ComponentName(context, class1);  
          context.getPackageManager().setComponentEnabledSetting(componentName,
                  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);  
     }  
     public static void setActivityEnable2(Context context, Class<ShareSolveActivity> class1)  {
          ComponentName componentName = new ComponentName(context, class1);  
          context.getPackageManager().setComponentEnabledSetting(componentName,
                  PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,PackageManager.DONT_KILL_APP);  
     }
    
     public static String getLauncherPackageName(Context context) {
            String mLauncherPackageName = null;
    	  	// 通过隐式启动Intent获取桌面应用的包名
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.addCategory(Intent.CATEGORY_HOME);
    		
            // 系统中安装的应用根据要求表示匹配Intent的Activity,返回在系统中优先级最高的ResolveInfo
            ResolveInfo res = context.getPackageManager().resolveActivity(mIntent, 0);
    		
            // A match in the android package is the system chooser shown when no default home is
            // set, so the method returns null then.
            if (res.activityInfo != null && !res.activityInfo.packageName.equals("android")) {
			  	Log.e("LauncherLookup", "res.activityInfo.packageName = " + res.activityInfo.packageName);
                mLauncherPackageName = res.activityInfo.packageName;
            }
    		
            return mLauncherPackageName;
        }
		
		/**
		 * Reports hidden whenever getActivityInfo throws for the AppLoader component, and not
		 * hidden when the lookup succeeds.
		 */
		public static boolean checkActivityHide(Context context) {
          boolean isHide;
          try {
            ComponentName componentName = new ComponentName(context, AppLoader.class);  
            context.getPackageManager().getActivityInfo(componentName,PackageManager.GET_META_DATA);  
            isHide=false;
          } catch (Exception e) {
     	  	e.printStackTrace();
             isHide=true;
          }
	      return isHide;
        }

	public static final int KB_SIZE = 1024;
	public static final int MB_SIZE = KB_SIZE * 1024;
	/**
	 * 1024*1024*1024 is 1,073,741,824, which still fits in an int.
	 */
	public static final int GB_SIZE = MB_SIZE * 1024;
}
