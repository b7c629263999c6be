/*
 * Keeps a static snapshot of storage volumes (path, description, emulated flag) and answers path
 * queries against it. resetMountPoint fills the snapshot through StorageManagerHelper and
 * StorageVolumeHelper; until it has run, every lookup sees an empty list and returns its default.
 * Reads and the replacement of the list contents share the class lock.
 */
package com.melrolia.safebox.util.storage;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeUtil {
	/**
	 * Refilled as a whole by addAllVolumeList, in the order getVolumeList returned the volumes.
	 */
	private static List<MyVolume> mVolumeList = new ArrayList<MyVolume>();
	private static class MyVolume
	{
		public String path;
		public String description;
		public boolean isEmulated;
	}
	
	/**
	 * Clears and refills under the class lock, so the synchronized readers see either the old list
	 * or the new one in full, never a mix.
	 */
	private synchronized static void addAllVolumeList(List<MyVolume> mVolumeList)
	{
		StorageVolumeUtil.mVolumeList.clear();
		StorageVolumeUtil.mVolumeList.addAll(mVolumeList);
	}
	
	public static void resetMountPoint(Application application)
	{
        StorageManagerHelper helper = StorageManagerHelper.getInstance(application);
        StorageVolumeHelper[] volumes = helper.getVolumeList();
        
        // Built outside the lock, so only the final swap in addAllVolumeList holds the class lock.
        List<MyVolume> volumeList = new ArrayList<MyVolume>();
        for (StorageVolumeHelper volume : volumes)
        {
        	MyVolume v = new MyVolume();
        	v.path = volume.getPath();
        	v.description = volume.getDescription(application.getApplicationContext());
        	v.isEmulated = volume.isEmulated();
        	volumeList.add(v);
        }
        
        StorageVolumeUtil.addAllVolumeList(volumeList);
	}
	
	public synchronized static String getVolumeDescription(String path)
	{
		String result = "";
        if (path != null && !mVolumeList.isEmpty() )
        {
            for(int index = 0;index < mVolumeList.size();index++)
            {
                // Exact string match, so a path below a volume root does not match here;
                // getDescriptionPath handles that case.
                if(mVolumeList.get(index).path.equals(path))
                {
                    result = mVolumeList.get(index).description;
                    break;
                }
            }
        }
        return result;
	}
	
	public synchronized static boolean isCurStorageEmulated(String path) {
		if (path != null && !mVolumeList.isEmpty()) {
			for (int index = 0; index < mVolumeList.size(); index++) {
				if (mVolumeList.get(index).path.equals(path)) {
					return mVolumeList.get(index).isEmulated;
				}
			}
		}
		return false;
	}
	
	public synchronized static String[] getAllVolumePath() {
		// An empty snapshot gives a zero-length array, not null.
		String[] allVolumePathName = new String[mVolumeList.size()];
		for (int i = 0; i < mVolumeList.size(); i++) {
			allVolumePathName[i] = mVolumeList.get(i).path;
		}
		return allVolumePathName;
	}
	
	public synchronized static boolean isMountPoint(String mountPath) {
		if (mountPath != null && !mVolumeList.isEmpty()) {
			for (int index = 0; index < mVolumeList.size(); index++) {
				if (mVolumeList.get(index).path.equals(mountPath)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public synchronized static boolean isVolumeExist() {
		return !mVolumeList.isEmpty();
	}
	
	public static File[] getMountedVolumeList() {
		String[] result = getAllVolumePath();
		// With no known volumes this returns null rather than an empty array.
		if(result == null || result.length <= 0){
			return null;
		}
		File[] file = new File[result.length];
		for(int i = 0 ; i < result.length ; i++){
			file[i] = new File(result[i]);
		}
		return file;
	}
	
	public synchronized static String getDescriptionPath(String path)
	{   
	    // The unchanged path is returned when no volume root contains it.
	    String result = path;
        if (!mVolumeList.isEmpty() )
        {
            for(int index = 0;index < mVolumeList.size();index++)
            {
                // Appending the separator to both sides stops /storage/emulated/01 from matching a
                // volume at /storage/emulated/0 while the root itself still matches. For example,
                // a volume /storage/emulated/0 described as "Internal storage" turns
                // /storage/emulated/0/DCIM into "Internal storage/DCIM", and the first matching
                // volume wins.
                if((path+File.separator).startsWith(mVolumeList.get(index).path+File.separator))
                {
                    result = mVolumeList.get(index).description + path.substring(mVolumeList.get(index).path.length());
                    break;
                }
            }
        }
        return result;
	}
}
