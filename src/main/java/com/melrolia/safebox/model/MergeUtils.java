/*
 * Rebuilds a protected file from three siblings: a data file, a saved header "_H" and a saved tail
 * "_T". The init method derives every path from the data file and checks that all three exist.
 * After that, doMerge writes the header bytes over the start of the data file, appends the tail,
 * renames the data file to its path without the last extension, and deletes the two side files.
 * Each step runs only if the one before it succeeded. doMerge uses the paths that init stores, so
 * init must come first.
 */
package com.melrolia.safebox.model;

import android.content.Context;
import android.text.TextUtils;

import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MergeUtils {
	private String mDaFullPath ;
	private String mHeadFullPath ;
	private String mDesFullPath ;
	private String mTailFullPath ;
	private static final String TAG="MergeUtils";
	
	private File mHdFile;
	private File mTlFile;
	
	private byte[] mSafeBoxHead = null;
	private byte[] mTail = null;
	
	/**
	 * Returns true only when the data file, its "_H" file and its "_T" file are all regular files.
	 * Example: "/d/a.jpg.tmp" gives the target "/d/a.jpg" and the side files "/d/a.jpg_H" and
	 * "/d/a.jpg_T".
	 */
	public boolean init(Context context, String src){
		boolean res = false;
		mDaFullPath = src;
		File f = new File(mDaFullPath);
		if (!f.exists() || !f.isFile()) {
			LogUtils.logE(TAG, "Data File is not exits");
		} else {
			String strName = f.getName();
			String strExt = FileUtils.getExtFromFilename(strName);
			if (strExt != null && !TextUtils.isEmpty(strExt)) {
				strExt = "." + strExt;
			}
			// the merged file takes the data file's path without its last extension
			int dot = mDaFullPath.lastIndexOf(".");
			mDesFullPath = dot > mDaFullPath.lastIndexOf("/") ? mDaFullPath.substring(0, dot) : mDaFullPath;
			mHeadFullPath = mDesFullPath + "_H";
			mTailFullPath = mDesFullPath + "_T";
			mHdFile = new File(mHeadFullPath);
			if(!mHdFile.exists() || !mHdFile.isFile()){
				LogUtils.logE(TAG, "Head File is not exits");
			}else{
				mTlFile = new File(mTailFullPath);
				if(!mTlFile.exists() || !mTlFile.isFile()){
					LogUtils.logE(TAG, "Tail File is not exits");
				}else{
					res = true;
				}
			} 	 			
		}
		return res;		
	}
	
	
	public boolean doMerge() {
		boolean ret = false;
		try {
			// Both side files are read fully into memory before anything is written, so a read
			// failure leaves the data file untouched.
			mSafeBoxHead = getSafeboxHead();
			mTail = getTail();
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}
		if (replaceOhead2Shead(mDaFullPath, mSafeBoxHead)) {
			ret = true;
		}
		if(ret){
			 ret = addTail();
		}
		if(ret){
			 ret = rename();
		}
		if(ret){
			 ret = deleteHeadTail();
		}
		return ret;
	}


	/**
	 * The tail file is deleted only if deleting the head file succeeded.
	 */
	private boolean deleteHeadTail() {
		boolean res =true;
		if(mHdFile != null && res){
			res = mHdFile.delete();
		}
		if(mTlFile != null && res){
			res = mTlFile.delete();
		}
		return res;
	}


	private boolean rename() {
		 File source = new File(mDaFullPath);
		 File dest   = new File(mDesFullPath);
		 return source.renameTo(dest);		
	}


	private boolean addTail() {
		return AddData(mDaFullPath,mTail);
	}

	/**
	 * Writes at the current end of the file, so data is appended. A path that is not a regular
	 * file is skipped and still reports true.
	 */
	private boolean AddData(String src,byte[] data){
		boolean res = true;
		RandomAccessFile rF = null;
		try {
			File f = new File(src);
			if(f.exists() && f.isFile()){
				rF = new RandomAccessFile(src,"rw");				
				rF.seek(rF.length());
				rF.write(data);			
				rF.close();
			}
		} catch (FileNotFoundException e) {
			res=false;
			e.printStackTrace();
		} catch (IOException e) {
			res=false;
			e.printStackTrace();
			try {
				if(rF!=null){
					rF.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();				
			}
		}
		return res;
	}

	/**
	 * Maps only the first safeHead.length bytes READ_WRITE and overwrites them in place. Mapping
	 * past the end makes the file grow to cover the region. force flushes the change to storage
	 * before the channel closes.
	 */
	private boolean replaceOhead2Shead(String src, byte[] safeHead) {
		boolean res = true;
		MappedByteBuffer m = null;
		FileChannel fCh = null;
		try{
			File f = new File(src);
			if(f.exists() && f.isFile()){
				fCh = new RandomAccessFile(src,"rw").getChannel();
				m = fCh.map(FileChannel.MapMode.READ_WRITE, 0, safeHead.length);	
				for (int i = 0; i < safeHead.length; i++) {
					m.put(i, safeHead[i]);
				}		
				m.force();
				m.clear();
				fCh.close();
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
			res=false;
		}catch(IOException e){
			e.printStackTrace();
			res=false;
			if(m!=null){
				m.force();
				m.clear();
			}
			if(fCh!=null){
				try {
					fCh.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			}
		}	
		return res;
	}
		
	private byte[] getSafeboxHead() throws IOException{
		return FileUtils.getByteFrom(mHdFile);
	}
	
	private byte[] getTail() throws IOException{
		return FileUtils.getByteFrom(mTlFile);
	}	
}
