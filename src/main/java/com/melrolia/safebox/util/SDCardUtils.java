/*
 * Finds storage volumes and builds the app's folder paths on them. getRemovableVolumePath lists
 * volumes through StorageManagerHelper and records the mounted ones. getStorageFromType then picks
 * the first entry whose removable flag fits the requested type, and the path helpers build on
 * that. Every lookup enumerates the volumes again rather than caching them. The backup helpers
 * walk the folder tree under the SD card's app folder.
 */
package com.melrolia.safebox.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.melrolia.safebox.util.storage.StorageItemData;
import com.melrolia.safebox.util.storage.StorageManagerHelper;
import com.melrolia.safebox.util.storage.StorageVolumeHelper;

import java.io.File;
import java.util.ArrayList;

public class SDCardUtils {
    private static final String TAG = "SDCardUtils";
    /**
     * @hide Type for primary volume's root directory
     */
    public static final int TYPE_INTERNAL = 0;
    /**
     * @hide Type for secondary volume's root directory
     */
    public static final int TYPE_SDCARD = 1;
    public static final int MINIMUM_SIZE = 1024;
    
    /**
     * Holds only static helpers, so no instances are made.
     */
    private SDCardUtils() {
    };

    /**
     * @return available space in bytes on the given path, 0 on error
     */
    public static long getAvailableSize(String path) {
        long size = 0;
        try {
            StatFs stat = new StatFs(path);
            int requestedBlocks = stat.getAvailableBlocks();
            int bAvailablesize = stat.getBlockSize();
            // Widens to long before multiplying: 1,000,000 blocks of 4096 bytes is 4,096,000,000,
            // which is beyond int's range.
            size = requestedBlocks * (long) bAvailablesize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }
    /**
     * @param context
     * @return arraylist with one entry per volume; mounted volumes carry their
     *         mountpoint, description and removable flag
     */
    public static ArrayList<StorageItemData> getRemovableVolumePath(Context context) {
        StorageVolumeHelper[] volumnlist = null;
        ArrayList<StorageItemData> volumnItemData = new ArrayList<StorageItemData>();

        // A null volume list, or an IllegalArgumentException during the walk, makes the method
        // return null instead of a list, so callers must check for null.
        volumnlist = StorageManagerHelper.getInstance(context).getVolumeList();
        if (volumnlist == null) {
            return null;
        }
        try {
            for (int i = 0; i < volumnlist.length; i++) {
                StorageItemData itemData = new StorageItemData();
                StorageVolumeHelper volumnItem = volumnlist[i];
                if (volumnItem != null) {
                    // Checks the state of each volume by its path; only Environment.MEDIA_MOUNTED
                    // counts, so read-only or removed volumes stay as blank entries.
                    String arg = StorageManagerHelper.getInstance(context).getVolumeState(volumnItem.getPath());
                    if (Environment.MEDIA_MOUNTED.equals(arg)) {
                        String description = volumnItem.getDescription(context);
                        itemData.setRemovealbe(volumnItem.isRemovable());
                        itemData.setPath(volumnItem.getPath());
                        itemData.setName(description);
                    }
                }
                volumnItemData.add(itemData);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return volumnItemData;
    }

    /**
     * Yields null when no volume of that type is found.
     */
    public static String getStoragePath(Context context, int type) {
        String path = null;
        StorageItemData storageItem = getStorageFromType(context, type);
        if (storageItem != null)
            path = storageItem.getPath();
        return path;
    }

    /**
     * Plain prefix test against the SD volume root; returns false when no removable volume is
     * mounted. Calling getStoragePath twice enumerates the volumes twice.
     */
    public static boolean checkIsSDPath(Context context, String path) {
        return (getStoragePath(context, TYPE_SDCARD) != null) ? path
                .startsWith(getStoragePath(context, TYPE_SDCARD)) : false;
    }

    public static StorageItemData getStorageFromType(Context context,
            int storageType) {
        StorageItemData storage = null;
        // Builds a fresh list on every call, so the setType below changes no shared state.
        ArrayList<StorageItemData> mStorageList = getRemovableVolumePath(context);
        // Storage types other than TYPE_INTERNAL and TYPE_SDCARD leave storage null.
        switch (storageType) {
        case TYPE_INTERNAL:
            storage = getStorageDetail(mStorageList, false);
            break;
        case TYPE_SDCARD:
            storage = getStorageDetail(mStorageList, true);
            break;
        }
        if (storage != null) {
            storage.setType(storageType);
        }
        return storage;
    }

    /**
     * get the detail info of given partition which is in or not removeabled
     */
    public static StorageItemData getStorageDetail(
            ArrayList<StorageItemData> mStorageList, boolean removeable) {
        if (mStorageList == null) {
            return null;
        }
        // Returns the first entry in volume order whose removable flag equals the request, so with
        // two removable volumes only the first is chosen.
        for (int i = 0; i < mStorageList.size(); i++) {
            StorageItemData storage = mStorageList.get(i);
            if (removeable == storage.getRemoveable()) {
                return storage;
            }
        }
        return null;
    }

    /**
     * makeMyOwnDir
     *
     * @param path
     * @return
     */
    public static boolean mkDir(String path) {
        // Returns true when something already exists at the path; otherwise returns the result of
        // mkdirs, which also creates missing parents.
        File file = new File(path);
        if (!file.exists() && !file.isDirectory()) {
            return file.mkdirs();
        }
        return true;
    }

    /**
     * deletemyowndir
     * 
     * @param path
     * @return
     */
    public static boolean deleteDir(String path) {
        // A missing path or a non-directory counts as success. File.delete removes only an empty
        // directory, so a directory with contents returns false and stays.
        File myowndir = new File(path);
        if (myowndir == null || !myowndir.exists() || !myowndir.isDirectory()) {
            return true;
        }
        return myowndir.delete();
    }

    public static String getInDir(Context context) {
        // For an internal root R, the result is R/.com.melrolia.safebox.
        return getStoragePath(context, SDCardUtils.TYPE_INTERNAL)+ "/"+ Utils.DIR_NAME;
    }
    
    public static String getSdDir(Context context) {
        return getStoragePath(context, SDCardUtils.TYPE_SDCARD)+ "/"+ Utils.DIR_NAME;
    }
    
    public static String getBackupDir(Context context) {
        // Backups live at R/.com.melrolia.safebox/backup on the SD volume.
        return getSdDir(context)+ "/"+ "backup";
    }
    
    /**
     * Picks the first subdirectory that listFiles returns; File does not define that order, so
     * with several subdirectories the choice is arbitrary. Returns null when none is found.
     */
    private static File getBackupContentFile(Context context){
        String path = getBackupDir(context);
        File dir = new File(path);
        File contentFile = null;
        if(dir.isDirectory()){
            File[] listFiles = dir.listFiles();
            for(int i=0;i<listFiles.length;i++){
                File file = listFiles[i];
                if(file.isDirectory()){
                    contentFile = file;
                    break;
                }
            }
        }
        return contentFile;
    }
    
    public static String getBackupContentDir(Context context){
        String backupDir = null;
        File file = getBackupContentFile(context);
        if(file != null){
            backupDir = file.getAbsolutePath();
        }
        return backupDir;
    }
    
    public static String getBackupContentDirName(Context context){
        String backupDir = null;
        File file = getBackupContentFile(context);
        if(file != null){
            backupDir = file.getName();
        }
        return backupDir;
    }
    
    /**
     * Walks two levels below the content folder: it takes the first entry in it, then every child
     * of that entry except one named cache. Returns null when there is no content folder.
     */
    public static ArrayList<String> getBackupContentList(Context context){
        ArrayList<String> pathList = new ArrayList<String>();
        String dir = getBackupContentDir(context);
        if(dir == null){
            return null;
        }
        File backupDir = new File(dir);
        if(backupDir.isDirectory()){
            File[] listFiles = backupDir.listFiles();
            if(listFiles.length>0){
                // listFiles on a plain file returns null, and the loop condition below treats that
                // as empty, giving an empty list.
                listFiles = listFiles[0].listFiles();
            }
            for(int i=0;listFiles != null && i<listFiles.length;i++){
                File file = listFiles[i];
                if(file.getName().equals("cache")){
                    continue;
                }
                pathList.add(file.getAbsolutePath());
            }
        }
        return pathList;
    }
    
    /**
     * init the sdcard type according to the old src file path
     * 
     * @param context
     * @param osrc
     * @return type <br/>
     *         0: Internal<br/>
     *         1: sdcard<br/>
     */
	public static int initSDcardType(Context context, String osrc) {
        // Creates the app folders on both volumes as a side effect before classifying; osrc must
        // be non-null.
        int mCardType = TYPE_INTERNAL;
        String mInterDir = getInDir(context);
        String mSdDir = getSdDir(context);
		File dir;
        dir = new File(mInterDir);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(mSdDir);
        if(!dir.exists()){
            dir.mkdirs();
        }
        // With internal root R, R/DCIM/a.jpg gives TYPE_INTERNAL; every other path, including one
        // on neither volume, gives TYPE_SDCARD.
        if (osrc.contains(getStoragePath(context, TYPE_INTERNAL) + "/")) {
            mCardType = TYPE_INTERNAL;
        } else {
            mCardType = TYPE_SDCARD;
        }
		return mCardType;
	}
	

	/**
	 * Exact string match against volume roots, so a subfolder of a root returns false;
	 * synchronized on the class, so concurrent callers enumerate volumes one at a time.
	 */
	public static synchronized boolean isMountPoint(Context context,
			String path) {
		ArrayList<StorageItemData> volumnItemData = getRemovableVolumePath(context);
		if (path == null || volumnItemData == null || volumnItemData.isEmpty()) {
			return false;
		}
		for (int i = 0; i < volumnItemData.size(); i++) {
			if ((volumnItemData.get(i).getPath() != null)
					&& (volumnItemData.get(i).getPath().equals(path)))
				return true;
		}
		return false;
	}
}
