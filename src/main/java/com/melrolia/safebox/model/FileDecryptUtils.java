/*
 * Reverses a safebox encryption for one item. init checks that the encrypted file exists and reads
 * its last 1024 bytes as a tail; if the tail starts with the expected label, it takes the cipher
 * method from it. The tail is cut off so the cipher or unzip code sees only the payload, and then
 * a file is decrypted or a directory unzipped. A restore removes the encrypted file and its
 * provider row on success. After a failed restore, and after every play, the saved tail is
 * appended again so the encrypted file keeps its layout.
 */
package com.melrolia.safebox.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.FihFileChannel;
import com.melrolia.safebox.util.FileAES;
import com.melrolia.safebox.util.FileDES;
import com.melrolia.safebox.util.FileEncryptMode;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.util.zip.UnzipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;

public class FileDecryptUtils {

	private static final String TAG = "FileDecryptUtils";

	public static final int FILE_DORESTORE = 100;// dorestore
	public static final int FILE_DOPLAY = 101;// play

	public byte[] mSafeBoxHead = null;
	public byte[] mOHead = null;

	public int mType = -1;// 文件类型 0/dir 1/file

	public Bitmap mBitmap = null;

	public HeadInfo mHeadInfo = null;

	public static final int HeadLength = 1024;
	public String mEsrcFullPath;// 路径加密后最终名字
	public String mOsrcFullPath;// 原始路径名字
	private long mSrcLen = -1;// 原始文件大小
	private long mSrcLastTime = -1;// 原始文件修改时间

	private String mRootDir;// 加密文件存放的根目录
	private String mSdDir;// sd卡目录
	private String mInterDir;// 手机内置存储目录
	public String mEnPath;

	private String mEnName;// 文件加密后名字
	public String mMoveFullPath;
	private boolean mResult = true;// 解密是否成功
	private int mCardType = -1;// 0/phone 1/sd
	private Context mContext;
	private Handler mHanlder;

	private int mDoType=-1;
	public boolean mIsCancel = false;
	private FileEncryptMode mDes = null;
	private UnzipUtil mUnZiper = null;

	private boolean IsSafeboxHead = false;
	private int mEncodeType = FileEncryptUtils.ENCODE_TYPE_AES;

	/**
	 * Returns false at once if esrc is not a regular file or reading the tail throws. Otherwise it
	 * returns the result of the branch for type, or true for any other type. A missing label is
	 * only logged, so decryption still runs without cutting or restoring a tail.
	 */
	public boolean init(Context context, String esrc, int type, int doType,String osrc, Handler hanlder) {
		
		mHanlder = hanlder;
		mResult = true;
		mDoType=doType;
		mType = type;
		mContext = context;
		mEsrcFullPath = esrc;
		mOsrcFullPath=osrc;
		File file = new File(esrc);
		if (!file.exists() || !file.isFile()) {
			LogUtils.logE(TAG, "src is not exists---src:" + esrc);
			mResult = false;
			return mResult;
		}
		mEnPath = file.getParent();
		
		try {
			mSafeBoxHead = getTail();
			IsSafeboxHead=checkHead(mSafeBoxHead);
			if (IsSafeboxHead) {
				getEncodeType();	
				 LogUtils.logV(TAG, "Head is ok");
			} else {
				 LogUtils.logE(TAG, "Head is error");					
			}
		} catch (Exception e) {
			mResult = false;
			e.printStackTrace();
			return mResult;
		}

		switch (mType) {
		case FileEncryptUtils.TYPE_DIR:
			mResult = doDirDecrpt();
			break;
		case FileEncryptUtils.TYPE_FILE:
			mResult = doFileDecrpt();
			break;

		default:
			break;
		}
		return mResult;
	}

	/**
	 * Byte 39 of the tail holds the method code written when encrypting. Any other value leaves
	 * mEncodeType unchanged, which is AES on a new instance and is not reset between init calls.
	 */
	private void  getEncodeType(){

		// 头部第39字节标记加密方式: 2/DES 4/AES
		if (mSafeBoxHead[39]==HeadInfo.METHOD_DES) {
			mEncodeType=FileEncryptUtils.ENCODE_TYPE_DES;
		} else if (mSafeBoxHead[39]==HeadInfo.METHOD_AES) {
			mEncodeType=FileEncryptUtils.ENCODE_TYPE_AES;
		}
	}
	
	/**
	 * Compares the first HeadInfo.LABLE_LEN bytes of the tail with the UTF-8 bytes of the label
	 * string; one mismatch gives false.
	 */
	private boolean checkHead(byte[] head) {
		boolean res = true;
		String contents = "InfocusSafebox";
		byte[] content = null;
		try {
			content = contents.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// checke file head
		for (int i = 0; i < HeadInfo.LABLE_LEN; i++) {
			byte tmp = head[i];
			if (tmp != content[i]) {
				res = false;
				break;
			}
		}
		return res;
	}

	/**
	 * The tail is cut before unzipping so the archive ends where its zip data ends. It is appended
	 * back only when unzipping fails, which leaves the encrypted file as it was.
	 */
	private boolean doDirDecrpt() {
		boolean res = true;
		if (IsSafeboxHead) {
			 res=deleteTail();	
		}	
		LogUtils.logE(TAG, "FileDecryptUtils deleteTail");
		if (res) {// 去尾成功
			// 创建文件夹
			File file = new File(mOsrcFullPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// 解压
			res = DoUnZipDir();
			if (res) {// 1.执行完，解密文件和源文件要删除
				res = deleteEsrcFile();
			} else {// 2.执行失败,则加尾加密文件，防止数据受损
				if (IsSafeboxHead) {
					addTail();	
				}
				
			}
		}
		return res;
	}

	/**
	 * Extracts into the parent of the original path, to match the encrypting side, which zips the
	 * directory itself. An IOException also shows the not-enough-memory notice, and any failure
	 * returns false.
	 */
	private boolean DoUnZipDir() {
		boolean res = false;

		try {
			mUnZiper = new UnzipUtil();
			// 解压到原始路径的父目录
			File file = new File(mOsrcFullPath);
			String OsrcDir = file.getParent();
			res = mUnZiper.decompressFile(mEsrcFullPath, OsrcDir, mHanlder);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext,mEsrcFullPath);
			e.printStackTrace();
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return res;
		}
		mUnZiper = null;
		return res;
	}

	/**
	 * For FILE_DOPLAY, the plaintext goes to a fixed tmpfile beside the encrypted file, and any
	 * earlier copy is deleted first. Whenever the tail was cut, it is re-appended whatever the
	 * outcome, so the encrypted file stays restorable. A failed decryption also removes the
	 * partial tmpfile, and an unknown doType returns true.
	 */
	private boolean doFileDecrpt() {
		boolean res = true;

		switch (mDoType) {
		case FILE_DORESTORE:// restore
			if (IsSafeboxHead) {
				res=deleteTail();					
			}
			if (res) {// 去尾成功
				// 解密文件
				res = DoDESFile();
				if (res) {// 解密成功，解密文件和源文件要删除
					res = deleteEsrcFile();
				} else {// 解密失败,则加尾加密文件，防止数据受损
					
					if (IsSafeboxHead) {
						 addTail();				
					}				
				}
			}
			break;
		case FILE_DOPLAY://play
			// 临时文件放在加密文件所在目录
			String ePath=mEnPath+"/"+"tmpfile";
			String fileName=FileUtils.getExtFromFilename(mOsrcFullPath);
			 String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.toLowerCase());
			File depFile=new File(ePath);
			if(depFile.exists()){
				depFile.delete();
			}
			if (IsSafeboxHead) {
				res=deleteTail();					
			}
			if (res) {// 去尾成功
						
				res = DoDESFile(mEsrcFullPath, ePath);	
				if (IsSafeboxHead) {
					 addTail();				
				}
				if (res==false) {
					if (depFile!=null&&depFile.exists()) depFile.delete();					
				} 		
			}		
			break;
		default:
			break;
		}

		return res;
	}

	private void addTail() {
		AddData(mEsrcFullPath, mSafeBoxHead);
	}

	/**
	 * Always returns true. A failed file delete is ignored, and the provider row whose e_path
	 * matches is deleted regardless.
	 */
	private boolean deleteEsrcFile() {
		boolean res = true;
		// 删除加密文件

		File file = new File(mEsrcFullPath);
		if (file.exists() && file.isFile()) {
			file.delete();
		}

		// 删除数据库记录
		Uri uri = Safebox.EnFile.CONTENT_URI;
		String WHERE = "e_path=? ";
		mContext.getContentResolver().delete(uri, WHERE,
				new String[] { mEsrcFullPath });
		return res;
	}

	/**
	 * Picks FileDES or FileAES by mEncodeType and decrypts mEsrcFullPath into mOsrcFullPath. onEnd
	 * gets false on any exception and the real result otherwise. mDes stays set during the call so
	 * setCancel can reach it.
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
			res = mDes.doDecryptFile(mEsrcFullPath, mOsrcFullPath);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext, mEsrcFullPath);
			e.printStackTrace();
			mDes.onEnd(false);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			mDes.onEnd(false);
			return res;
		}
		mDes.onEnd(res);
		mDes = null;
		return res;
	}
	/**
	 * Same as the restore variant, but with caller-given input and output paths, used to play into
	 * the temporary file.
	 */
	private boolean DoDESFile(String ePath,String playPath) {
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
			res = mDes.doDecryptFile(ePath, playPath);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext, ePath);
			e.printStackTrace(); 
			mDes.onEnd(false);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			mDes.onEnd(false);
			return res;
		}
		mDes.onEnd(res);
		mDes = null;
		return res;
	}
	/**
	 * Shrinks the file in place by HeadLength bytes and forces the change to disk; for example,
	 * 5000 bytes become 3976. Callers use it only after the label check passed.
	 */
	private boolean deleteTail() {
		boolean result = true;
		RandomAccessFile randomFile = null;
		FileChannel channel = null;
		try {
			randomFile = new RandomAccessFile(mEsrcFullPath, "rw");
			long fileLen = randomFile.length();
			channel = randomFile.getChannel();
			channel.truncate(fileLen - HeadLength);
			channel.force(true);
			channel.close();
			randomFile.close();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			result = false;
			e.printStackTrace();
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (randomFile != null) {
					try {
						randomFile.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	/**
	 * Same truncation as deleteTail(), but on the given path.
	 */
	private boolean deleteTail(String path) {
		boolean result = true;
		RandomAccessFile randomFile = null;
		FileChannel channel = null;
		try {
			randomFile = new RandomAccessFile(path, "rw");
			long fileLen = randomFile.length();
			channel = randomFile.getChannel();
			channel.truncate(fileLen - HeadLength);
			channel.force(true);
			channel.close();
			randomFile.close();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			result = false;
			e.printStackTrace();
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (randomFile != null) {
					try {
						randomFile.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Copies HeadLength bytes from a mapping that starts at length minus HeadLength, and returns
	 * null if the path is not a regular file. The finally block releases the mapping and channel
	 * even when reading throws.
	 */
	private byte[] getTail() throws Exception {
		byte[] tail = null;

		FihFileChannel channel = null;
		FihFileChannel.FihMappedByteBuffer map = null;
		try {
			File fsrc = new File(mEsrcFullPath);
			long fileLen = fsrc.length();
			long tailStart = fileLen - HeadLength;
			if (fsrc.exists() && fsrc.isFile()) {
				channel = new FihFileChannel(mEsrcFullPath, "rw");
				tail = new byte[HeadLength];
				map = channel.map(FileChannel.MapMode.READ_WRITE, tailStart,
						HeadLength);

				for (int i = 0; i < HeadLength; i++) {
					tail[i] = map.get(i);
				}
			}
		} finally {
			if (map != null) {
				map.force();
				map.clear();
			}
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return tail;
	}

	/**
	 * Copies the worker fields into locals, so each null check and the call after it use one
	 * reference even if the worker clears the field in between.
	 */
	public void setCancel() {
		mIsCancel = true;
		FileEncryptMode des = mDes;
		UnzipUtil unZiper = mUnZiper;
		if (des != null)
			des.setCancel();
		if (unZiper != null)
			unZiper.setCancel();
	}


	/**
	 * Appends buffer after the existing content, or creates the file with buffer as its whole
	 * content. Errors are only logged, so a failed re-append is not reported to callers.
	 */
	public void AddData(String dest, byte[] buffer) {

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
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (randomFile != null) {
				try {
					randomFile.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
