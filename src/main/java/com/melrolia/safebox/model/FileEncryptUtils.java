/*
 * Turns a file or directory into a safebox item. init records the source size and time, chooses
 * the internal or SD root, and builds a working path named after the source and a final path with
 * an encoded name. A file is encrypted, or a directory zipped, into the working path; a HeadInfo
 * tail is then appended and the result renamed to the final path. onEnd finishes after init: on
 * failure it deletes both paths, and on success it inserts a provider row and deletes the source.
 */
package com.melrolia.safebox.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;

import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.FileAES;
import com.melrolia.safebox.util.FileDES;
import com.melrolia.safebox.util.FileEncryptMode;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.util.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FileEncryptUtils {

	private static final String TAG = "FileEncryptUtils";

	/**
	 * Cipher codes; the tail stores the matching HeadInfo method byte, which decryption reads back
	 * from byte 39.
	 */
	public  static final  int ENCODE_TYPE_DES = 1;
	public  static final  int ENCODE_TYPE_AES = 2;

	public byte[] mSafeBoxHead = null;
	public byte[] mOHead = null;

	public static final int TYPE_DIR = 0;
	public static final int TYPE_FILE = 1;
	public int mType = -1;// 文件类型 0/dir 1/file

	public Bitmap mBitmap = null;

	public static final int HeadLength = 1024;
	public String mEsrcFullPath;// 路径加密后最终名字
	public String mOsrcFullPath;// 原始路径名字
	private long mSrcLen = -1;// 原始文件大小
	private long mSrcLastTime = -1;// 原始文件修改时间

	private String mRootDir;// 加密文件存放的根目录
	private String mSdDir;// sd卡目录
	private String mInterDir;// 手机内置存储目录

	private String mEnName;// 文件加密后名字
	public String mMoveFullPath;// 加密过程中的临时文件路径
	private boolean mResult = true;// 加密是否成功
	private int mCardType = -1;// 0/phone 1/sd
	private Context mContext;
	private Handler mHanlder;

	public boolean mIsCancel = false;
	private FileEncryptMode mDes = null;
	private ZipUtil mZiper = null;
	private int mEncodeType = FileEncryptUtils.ENCODE_TYPE_AES;
	/**
	 * Running total filled by getDirSize; init resets it so an earlier item's size is not added
	 * in.
	 */
	private long mDirTotalSize=0;

	/**
	 * Returns false if src is missing or naming fails, and true without work for an unknown type.
	 * A directory source is deleted here right after the rename, while a single file is left for
	 * onEnd to remove.
	 */
	public boolean init(Context context, String src, int type, Handler hanlder) {
		mHanlder = hanlder;
		mResult = true;
		mContext = context;
		mType = type;
		mDirTotalSize=0;
		mMoveFullPath = null;
		mEsrcFullPath = null;
		File file = new File(src);
		if (!file.exists()) {
			LogUtils.logE(TAG, "src is not exists---src:" + src);
			mResult = false;
			return mResult;
		}
		if (file.isFile()) {
			mSrcLen = file.length();
			mSrcLastTime = file.lastModified();
		} else {
			getDirSize(file);
		
			// For a directory, the size is the sum of all nested file lengths; for example, files
			// of 100 and 250 bytes in a subfolder give 350.
			mSrcLen = mDirTotalSize;
			mSrcLastTime = file.lastModified();
		}
		mOsrcFullPath = src;
		initSDcardType();

		if (!encryptName()) {
			mResult = false;
			return mResult;
		}

		switch (mType) {
		case TYPE_DIR:
			mResult = zipDir();
			if (!mResult) {
				return mResult;
			}
			// The tail goes on before the rename, so only a tailed file gets the encoded name, and
			// && skips the rename if appending failed.
			mResult = AddTail() && rename();
			if (mResult) {
				FileUtils.delAllFile(src);
			}
			break;
		case TYPE_FILE:
			mResult = DoDESFile();
			if (!mResult) {
				return mResult;
			}
			mResult = AddTail() && rename();
			break;
		default:
			break;
		}
		return mResult;
	}
	
	/**
	 * Unreadable directories, for which listFiles returns null, add nothing.
	 */
	private void  getDirSize(File dirFile){
		File [] files=dirFile.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				getDirSize(file);
			} else {
				mDirTotalSize+=file.length();
			}
		}
	}
	/**
	 * Passes the directory itself as the only list entry and writes the archive to mMoveFullPath.
	 * An IOException also shows the not-enough-memory notice.
	 */
	private boolean zipDir() {
		boolean res = true;

		
		mZiper = new ZipUtil();
		// 要压缩的文件夹对象
		File fileToZip = new File(mOsrcFullPath);
		List<File> files=new ArrayList<File>();
		files.add(fileToZip);
		try {
			res = mZiper.compressFiles(files, mMoveFullPath, mHanlder);
		} catch (FileNotFoundException e) {
			res = false;
			e.printStackTrace();
			return res;
		}catch (IOException e) {
			Utils.showNoEnoughMemory(mContext,mOsrcFullPath);
			res = false;
			e.printStackTrace();
			return res;
		}
		catch (Exception e) {
			res = false;
			e.printStackTrace();
			return res;
		}
		finally{
			if(files!=null){
				files.clear();
			}
			if(mZiper!=null)
				mZiper=null;
		}
		return res;
	}

	/**
	 * The tail is built from the original path and the method code, kept in mSafeBoxHead, and
	 * appended after the payload; decryption reads and cuts the last 1024 bytes.
	 */
	private boolean AddTail() {
		boolean res = true;
		HeadInfo headInfo = null;
		if (mEncodeType==FileEncryptUtils.ENCODE_TYPE_DES) {
			headInfo=new HeadInfo(mOsrcFullPath, HeadInfo.METHOD_DES);			
		} else if(mEncodeType==FileEncryptUtils.ENCODE_TYPE_AES) {
			headInfo=new HeadInfo(mOsrcFullPath, HeadInfo.METHOD_AES);								
		}	
		mSafeBoxHead = headInfo.getHead();
		res = AddData(mMoveFullPath, mSafeBoxHead);
		return res;
	}

	/**
	 * Fails if the working file is missing; otherwise it returns File.renameTo to the encoded
	 * path.
	 */
	private boolean rename() {
		boolean res = true;

		File osrc = new File(mMoveFullPath);
		if (osrc.exists() && osrc.isFile()) {
			File edir = new File(mEsrcFullPath);
			res = osrc.renameTo(edir);
		} else {
			res = false;
		}
		return res;
	}

	/**
	 * mDes stays set during encryption so setCancel can reach it. The cipher's onEnd runs only
	 * when doEncryptFile returns normally.
	 */
	private boolean DoDESFile() {
		boolean res = false;
		try {
			if (mEncodeType==FileEncryptUtils.ENCODE_TYPE_DES) {
				mDes = new FileDES(mHanlder);				
			} else if(mEncodeType==FileEncryptUtils.ENCODE_TYPE_AES) {
				mDes = new FileAES(mHanlder);								
			}	
		} catch (Exception e1) {
			e1.printStackTrace();
			return res;
		}

		try {
			res = mDes.doEncryptFile(mOsrcFullPath, mMoveFullPath);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext,mOsrcFullPath);
			e.printStackTrace();
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return res;
		}

		mDes.onEnd(res);
		mDes = null;
		return res;
	}

	public void setCancel() {
		mIsCancel = true;
		FileEncryptMode des = mDes;
		ZipUtil ziper = mZiper;
		if (des != null)
			des.setCancel();
		if (ziper != null)
			ziper.setCancel();
	}

	/**
	 * After a failed init, it clears the cancel flag, deletes whichever working or final file
	 * exists, and returns false. After success, it inserts a row whose is_dir equals the type
	 * constant (0 for a directory, 1 for a file), deletes the source, and returns true.
	 */
	public boolean onEnd() {
		boolean res = false;

		if (!mResult) {// 加密失败
			mIsCancel = false;
			File srcFile;
			if (mMoveFullPath != null && (srcFile = new File(mMoveFullPath)).exists()) {
				srcFile.delete();
			}
			if (mEsrcFullPath != null && (srcFile = new File(mEsrcFullPath)).exists()) {
				srcFile.delete();
			}
		} else {
			ContentValues values = null;
			switch (mType) {
			case TYPE_DIR:
				values = new ContentValues();
				values.put("is_dir", 0);
				values.put("o_path", mOsrcFullPath);
				values.put("o_size", mSrcLen);
				values.put("o_time", mSrcLastTime);
				values.put("e_time", System.currentTimeMillis());
				values.put("e_name", mEnName);
				values.put("e_path", mEsrcFullPath);
				values.put("type", "File Type from Media Db");
				mContext.getContentResolver().insert(Safebox.EnFile.CONTENT_URI,
						values);
				break;
			case TYPE_FILE:
				values = new ContentValues();
				values.put("is_dir", 1);
				values.put("o_path", mOsrcFullPath);
				values.put("o_size", mSrcLen);
				values.put("o_time", mSrcLastTime);
				values.put("e_time", System.currentTimeMillis());
				values.put("e_name", mEnName);
				values.put("e_path", mEsrcFullPath);
				values.put("type", "File Type from Media Db");
				mContext.getContentResolver().insert(Safebox.EnFile.CONTENT_URI,
						values);
				break;
			default:
				break;
			}
			File srcFile = new File(mOsrcFullPath);
			if (srcFile.exists()) {
				srcFile.delete();
			}
			res = mResult;
		}
		return res;
	}

	/**
	 * For example, a 40-byte name plus "$$" plus a 13-digit time makes 55 bytes, which encode to
	 * 76 characters and are kept. A 45-byte name gives 60 bytes, which encode to at least 80, so
	 * the name becomes the encoded current time alone. trim drops the line breaks the encoder
	 * adds. Returns true even if the source is missing.
	 */
	private boolean encryptName() {
		boolean res = false;

		File file = new File(mOsrcFullPath);
		if (file.exists()) {
			String srcName = file.getName();
			long createTime = System.currentTimeMillis(); // 加时间,防止重名
			String fullName = srcName + "$$" + createTime;
			try {
				mEnName = Base64.encodeToString(fullName.getBytes(), Base64.URL_SAFE);
				mEnName = mEnName.trim();
				if (mEnName.getBytes().length >= 80) {
					mEnName = Base64.encodeToString(Long.toString(
							System.currentTimeMillis()).getBytes(), Base64.DEFAULT);
					mEnName = mEnName.trim();
				}
				mEsrcFullPath = mRootDir + "/" + mEnName;
				mMoveFullPath = mRootDir + "/" + file.getName();

				mMoveFullPath = mMoveFullPath.trim();
				mEsrcFullPath = mEsrcFullPath.trim();
			} catch (Exception e) {
				e.printStackTrace();
				return res;
			}
		}

		return true;
	}

	/**
	 * Creates both roots if absent. A source path containing storage path 0 goes to the internal
	 * root with card type 0, and anything else to the SD root.
	 */
	private void initSDcardType() {
		mInterDir = SDCardUtils.getInDir(mContext);
		mSdDir = SDCardUtils.getSdDir(mContext);
		File filein = new File(mInterDir);
		if (!filein.exists()) {
			filein.mkdirs();
		}
		File filesd = new File(mSdDir);
		if (!filesd.exists()) {
			filesd.mkdirs();
		}

		if (mOsrcFullPath.contains(SDCardUtils.getStoragePath(mContext, 0))) {
			mCardType = 0;
			mRootDir = mInterDir;
		} else {
			mCardType = 1;
			mRootDir = mSdDir;
		}
	}

	/**
	 * Same append-or-create as the decrypting side, but returns false on IO failure.
	 */
	public boolean AddData(String dest, byte[] buffer) {
		boolean result = true;
		RandomAccessFile randomFile = null;
		try {
			File file = new File(dest);
			if (file.exists() && file.isFile()) {
				randomFile = new RandomAccessFile(dest, "rw");
				long fileLen = randomFile.length();
				// 将写文件指针移到文件尾
				randomFile.seek(fileLen);
				randomFile.write(buffer);
				randomFile.close();
			} else {
				file.createNewFile();
				randomFile = new RandomAccessFile(dest, "rw");
				randomFile.write(buffer);
				randomFile.close();
			}
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
			if (randomFile != null) {
				try {
					randomFile.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return result;
	}
}
