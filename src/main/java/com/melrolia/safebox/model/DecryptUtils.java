/*
 * Reverses the safe box encoding of one stored file. init reads the encrypted file's recorded
 * original size and derives sibling paths. doDecrypt then reads the safe box head (method byte,
 * key length, key), XOR-decodes the saved original bytes, writes them over the file's start and
 * truncates the file to the original size. Depending on the mode given to init, the plain result
 * is moved back to its original path, renamed to a playable video with its removed head and tail
 * written to _H and _T files, or produced as a temporary picture copy. Per-file state lives in
 * instance fields set by init, so init must run first, and a failed init makes doDecrypt and
 * getThumnailBitmap return early.
 */
package com.melrolia.safebox.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolia.safebox.util.FihFileChannel;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class DecryptUtils {

	private final static String TAG = "DecryptUtils";
	/**
	 * Directory of the encrypted file; the _H, _T, data and tmp paths are all built inside it.
	 */
	private String mEnPath;
	private String mEnName;
	private String mHdFullPath; // head full name "_H"
	private String mTlFullPath;// tail full name "_T"
	private String mDaFullPath;// data full name with the original extension
	/**
	 * Extension of the original path including its dot, or empty when the last dot is not in the
	 * final path segment.
	 */
	private String mOsrcType;
	/**
	 * Path the file is moved back to on RESTORE; mOsrcType is taken from it.
	 */
	private String mOsrcFullPath;
	private String mSrcFullPath;
	/**
	 * Path of the decoded picture copy made by PLAY_PIC; deleteTmpPic removes it.
	 */
	private String mTmpPic;
	/**
	 * First HeadLength bytes of the encrypted file; indexes 39, 41 and 42 onward give the method,
	 * key length and key.
	 */
	private byte[] mSafeBoxHead = null;

	/**
	 * Encoded copy of the original first HeadLength bytes, read from offset mOSize; mDeOHead is
	 * its decoded form.
	 */
	private byte[] mOHead = null;
	private byte[] mDeOHead = null;
	private byte[] mThumnail;
	/**
	 * Bytes from mOSize to the end of the file, captured before truncation for PLAY_VIDEO.
	 */
	private byte[] mTail;

	private int mType = -1;
	private Bitmap mBitmap = null;

	public static final int RESTORE = 1;
	public static final int PLAY_VIDEO = 2;
	public static final int PLAY_PIC = 3;

	/**
	 * Original size decoded from the header by getOSize; the file is truncated to this length, and
	 * a value of 0 or less makes init fail.
	 */
	private long mOSize = -1;
	/**
	 * Length of the encrypted file at init, before any truncation; mSrcSize minus mOSize is the
	 * size of the appended tail.
	 */
	private long mSrcSize = -1;

	private int mKeyLen = 0;
	private byte[] mKey = null;
	private int mEnMethod = -1;

	/**
	 * One of RESTORE, PLAY_VIDEO or PLAY_PIC; other values match no case in doDecrypt's switches.
	 */
	private int mDoType = -1;

	/**
	 * Set false by a failed init, header write, copy or launch; doDecrypt and getThumnailBitmap
	 * return early when it is false.
	 */
	private boolean mResult = true;

	private Context mContext;

	/**
	 * Static, so doDecrypt calls on different instances run one at a time.
	 */
	public static Object LOCK = new Object();

	/**
	 * init param
	 * 
	 * @param src
	 * @param doType
	 * @param mOSrc
	 * @return
	 */
	public boolean init(Context context, String src, int type, int doType,
			String mOSrc) {
		// Resets the result, then accepts src only if it is an existing regular file whose
		// recorded original size is positive; the return value stays in mResult for later calls.
		mResult = true;
		mDoType = doType;
		mContext = context;
		File f = new File(src);
		if (f.exists() && f.isFile()) {
			intiPath(src, mOSrc);
			BitmapUtils.initThumnailSize(context);
			mType = type;
			mOSize = getOSize(src);
			LogUtils.logW(TAG, "mOSize:" + mOSize + "---src:" + mSrcFullPath);
			if (mOSize <= 0) {
				LogUtils.logE(TAG, "getOSize <=0:");
				mResult = false;
			}
		} else {
			LogUtils.logE(TAG, "src is not exists---src:" + src);
			mResult = false;
		}
		return mResult;
	}

	public String getPlayVideoPath() {
		return mDaFullPath;
	}

	/**
	 * Width and height filled by getObitmapWidth; both stay 0 when nothing could be read.
	 */
	public static class BitmapSize {
		public int width = 0;
		public int height = 0;
	}

	/**
	 * Reads OBITMAP_SIZE_LENGTH bytes at offset OBITMAP_SIZE: the first four are the width and the
	 * next four the height, each little-endian through getInt. A missing file or failed read
	 * leaves both at 0.
	 */
	public BitmapSize getObitmapWidth() {
		BitmapSize bSize = new BitmapSize();
		byte byteW[] = new byte[4];
		byte byteH[] = new byte[4];
		MappedByteBuffer buffer = null;
		FileChannel fileChannel = null;
		try {
			File file = new File(mSrcFullPath);
			if (file.exists() && file.isFile()) {
				// Opened "rw" because a READ_WRITE mapping needs a channel that is both readable
				// and writable; only reads happen here.
				RandomAccessFile rF = new RandomAccessFile(mSrcFullPath, "rw");
				fileChannel = rF.getChannel();
				buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, HeadInfo.OBITMAP_SIZE,
						HeadInfo.OBITMAP_SIZE_LENGTH);
				for (int i = 0; i < 4; i++) {
					byte temp = buffer.get(i);
					byteW[i] = temp;
				}
				for (int i = 4; i < 8; i++) {
					byte temp = buffer.get(i);
					byteH[i - 4] = temp;
				}
				buffer.force();
				buffer.clear();
				fileChannel.close();
			}
		} catch (FileNotFoundException e) {
			LogUtils.logE(TAG, "getThumnail error:" + e);
		} catch (IOException e) {
			LogUtils.logE(TAG, "getThumnail error:" + e);
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		bSize.width = getInt(byteW);
		bSize.height = getInt(byteH);
		return bSize;
	}

	public Bitmap getThumnailBitmap() {
		
		// Returns null when init failed or the thumbnail bytes cannot be read or decoded; any
		// exception from getThumnail, including use of a null array after an allocation failure,
		// is caught below.
		Bitmap bitmap = null;
		if(!mResult){
			return null;
		}
		try {
			mThumnail = getThumnail(mSrcFullPath);
			if(mThumnail.length<=0){
				LogUtils.logE(TAG, "mThumnail.length<=0");
			}
			bitmap = BitmapUtils.Bytes2Bitmap(mThumnail);
			if (bitmap == null) {
				LogUtils.logE(TAG, "BitmapUtils.Bytes2Bitmap(mThumnail) ==null");
			}
		} catch (Exception e) {
			bitmap = null;
			LogUtils.logE(TAG, "getThumnailBitmap  e:" + e);
		}
		return bitmap;
	}

	/**
	 * do real decrypt
	 * 
	 * @return
	 */
	public boolean doDecrypt() {
		// Large files keep their content in place, with only the first HeadLength bytes swapped
		// for the safe box head, so only that head is decoded; smaller files have their whole
		// content stored right after the head and are decoded entirely.
		synchronized (LOCK) {
			if(!mResult){
				return mResult;
			}
			// Method, key length and key must be read before any write, because replaceOhead2Shead
			// overwrites this head.
			mSafeBoxHead = getSafeBoxHead(mSrcFullPath);
			mEnMethod = getEnMethod();
			mKeyLen = getKeyLen();
			mKey = getKey();
			if (mOSize > HeadInfo.HeadLength) {
				mOHead = getOHead(mSrcFullPath);
				mDeOHead = getDecodeOHead();
				switch (mDoType) {
				case RESTORE:
					// If the head write failed, stopping before deleteTail keeps the encoded
					// original head at offset mOSize, which truncation would discard.
					replaceOhead2Shead(mSrcFullPath, mDeOHead);
					if (!mResult) {
						break;
					}
					deleteTail(mSrcFullPath);
					// Only once the file is plain and at its original size is it moved back to
					// mOsrcFullPath.
					removeFile();
					break;

				case PLAY_VIDEO:
					// The tail must be read before deleteTail truncates the file to mOSize.
					mTail = getTail(mSrcFullPath);
					replaceOhead2Shead(mSrcFullPath, mDeOHead);
					deleteTail(mSrcFullPath);
					// The plain file is renamed to carry the original extension, and the safe box
					// head and removed tail are written beside it so the bytes dropped from the
					// file still exist on disk.
					makeDaFile();
					makeHeadFile();
					makeTailFile();
					// Opens a viewer on the renamed file; mResult becomes false if no activity
					// could be started.
					mResult = playVideo();
					break;
				case PLAY_PIC:
					// Works on a copy named tmp in the same directory so the encrypted file stays
					// unchanged; an earlier copy is deleted first.
					String tmpPath = mEnPath + "/" + "tmp";
					File mTmp = new File(tmpPath);
					if (mTmp.exists()) {
						mTmp.delete();
					}
					if (FileUtils.copyStorageFile(mContext, mSrcFullPath, tmpPath)) {
						LogUtils.logV(TAG, "FileUtils.copyStorageFile == true");
						replaceOhead2Shead(tmpPath, mDeOHead);
						deleteTail(tmpPath);
						final File source = new File(tmpPath);
						// In this branch the temp path keeps no extension, unlike the small-file
						// branch.
						mTmpPic = tmpPath;
						if (source != null) {
							LogUtils.logV(TAG, "Tmp source.renameTo(dest) OK"
									+ "---mOSize:" + mOSize + "---src:"
									+ mSrcFullPath);
						} else {
							LogUtils.logE(TAG, "Tmp source.renameTo(dest) fail");
						}
						// Decodes a thumbnail from the copy only to log whether it reads as an
						// image; the bitmap is recycled at once.
						final Bitmap b = BitmapUtils
								.myCreateImageThumbnal(source.getAbsolutePath());
						if (b != null) {
							LogUtils.logV(TAG, "Tmp Bitmap is ok");
							b.recycle();
						} else {
							LogUtils.logE(TAG, "Tmp Bitmap is null");
						}
					} else {
						mResult = false;
						LogUtils.logE(TAG, "FileUtils.copyStorageFile == false");
					}
					break;
				}
			} else {
				// Small file: its mOSize content bytes sit right after the head, and decoding them
				// gives the whole original, which is written from offset 0 before truncating to
				// mOSize.
				byte b[] = getOData(mSrcFullPath);
				byte bData[] = getDecodeOData(b);
				switch (mDoType) {
				case RESTORE:
					// As in the large-file branch, a failed write skips truncation and the move.
					replaceOhead2Shead(mSrcFullPath, bData);
					if (!mResult) {
						break;
					}
					deleteTail(mSrcFullPath);
					removeFile();
					break;
				case PLAY_PIC:
					String tmpPath = mEnPath + "/" + "tmp";
					File mTmp = new File(tmpPath);
					if (mTmp.exists()) {
						mTmp.delete();
					}
					if (FileUtils
							.copyStorageFile(mContext, mSrcFullPath, tmpPath)) {
						replaceOhead2Shead(tmpPath, bData);
						deleteTail(tmpPath);
						final File source = new File(tmpPath);
						final File dest = new File(tmpPath + mOsrcType);
						mTmpPic = tmpPath + mOsrcType;
						// The renamed copy carries the original extension; a failed rename fails
						// the call.
						if (!source.renameTo(dest)) {
							mResult = false;
						}
					} else {
						mResult = false;
					}
					break;
				}
			}
		}
		return mResult;
	}

	private boolean playVideo() {
		boolean flag = true;
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(mDaFullPath)),
					"video/*");
			mContext.startActivity(intent);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	public String getTmpPicPath() {
		return mTmpPic;
	}

	/**
	 * Does nothing when no temp picture path was set or it no longer names a regular file.
	 */
	public void deleteTmpPic() {
		if (!TextUtils.isEmpty(mTmpPic)) {
			final File file = new File(mTmpPic);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * Example: oSrc /sd/v.mp4 and src /sd/box/abc give .mp4, /sd/box/abc_H, /sd/box/abc_T and
	 * /sd/box/abc.mp4; the size and paths are set only when src is an existing file.
	 */
	private void intiPath(String src, String oSrc) {
		mSrcFullPath = src;
		mOsrcFullPath = oSrc;
		int dot = oSrc.lastIndexOf(".");
		// Example: in /a.b/file the last dot comes before the last slash, so the extension is
		// empty.
		mOsrcType = dot > oSrc.lastIndexOf("/") ? oSrc.substring(dot, oSrc.length()) : "";
		final File file = new File(src);
		if (file.isFile() && file.exists()) {
			mSrcSize = file.length();
			mEnPath = file.getParent();
			mEnName = file.getName();
			mHdFullPath = mEnPath + "/" + mEnName + "_H";
			mTlFullPath = mEnPath + "/" + mEnName + "_T";
			mDaFullPath = mEnPath + "/" + mEnName + mOsrcType;
		} else {
			LogUtils.logV(TAG, "file is not exists");
		}
	}

	/**
	 * Creates the _H file if needed and writes the safe box head to it; writeFile replaces any
	 * earlier content.
	 */
	public void makeHeadFile() {
		File file = new File(mHdFullPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			writeFile(file, mSafeBoxHead);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.logE(TAG, "makeHeadFile error" + e);
		}
	}

	/**
	 * FileOutputStream truncates an existing file, so afterwards the file holds exactly data.
	 */
	private void writeFile(File srcFile, byte[] data) throws IOException {
		final FileOutputStream ot = new FileOutputStream(srcFile);
		try {
			ot.write(data);
		} finally {
			if (ot != null) {
				ot.flush();
				ot.close();
			}
		}
	}

	/**
	 * Renames the now plain file to mDaFullPath, the path getPlayVideoPath returns.
	 */
	private void makeDaFile() {
		File source = new File(mSrcFullPath);
		File dest = new File(mDaFullPath);
		source.renameTo(dest);
	}

	private void makeTailFile() {
		File file = new File(mTlFullPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			writeFile(file, mTail);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.logE(TAG, "makeTailFile error" + e);
		}
	}

	private byte[] getTail(String src) {
		// Returns the bytes after the original content, or null when there are none; both sizes
		// come from init. Example: mSrcSize 9000 and mOSize 6000 give a 3000-byte tail read from
		// offset 6000.
		synchronized (this) {
			if ((mSrcSize - mOSize) > 0) {
				byte[] b = new byte[(int) (mSrcSize - mOSize)];
				FihFileChannel fileChannel = null;
				FihFileChannel.FihMappedByteBuffer buffer = null;
				try {
					File file = new File(src);
					if (file.exists() && file.isFile()) {
						fileChannel = new FihFileChannel(src, "rw");
						buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, mOSize, mSrcSize - mOSize);
						LogUtils.logW(TAG, "mOsize:" + mOSize + "----mSrcSize-mOSize:" + (mSrcSize - mOSize));
						for (int i = 0; i < (mSrcSize - mOSize); i++) {
							byte temp = buffer.get(i);
							b[i] = temp;
						}
						buffer.force();
						buffer.clear();
						fileChannel.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					if (buffer != null) {
						buffer.force();
						buffer.clear();
					}
					if (fileChannel != null) {
						try {
							fileChannel.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				return b;
			}
			return null;
		}
	}

	/**
	 * Decodes the saved head by XOR with the first key byte only, e.g. 0x41 ^ 0x2A gives 0x6B; it
	 * needs a key of at least one byte.
	 */
	private byte[] getDecodeOHead() {
		byte[] b = new byte[HeadInfo.HeadLength];
		switch (mEnMethod) {
		case HeadInfo.METHOD_XOR:
			for (int i = 0; i < mOHead.length; i++) {
				b[i] = (byte) (mOHead[i] ^ mKey[0]);
			}
			break;
		}
		return b;
	}

	/**
	 * Same single-byte XOR over an array of the original size; XOR is its own inverse, so applying
	 * the key byte twice returns the input.
	 */
	private byte[] getDecodeOData(byte[] data) {
		byte[] b = new byte[data.length];
		switch (mEnMethod) {
		case HeadInfo.METHOD_XOR:
			for (int i = 0; i < data.length; i++) {
				b[i] = (byte) (data[i] ^ mKey[0]);
			}
			break;
		}
		return b;
	}

	private int getEnMethod() {
		// Byte at index 39, sign-extended to int, compared against HeadInfo.METHOD_XOR by the
		// decoders.
		return mSafeBoxHead[39];
	}

	private int getKeyLen() {
		// Byte at index 41; getKey allocates this many bytes.
		return mSafeBoxHead[41];
	}

	private byte[] getKey() {
		// Copies mKeyLen bytes from index 42; a length of 0 gives an empty key, and the XOR
		// decoders need at least one byte.
		byte[] b = new byte[mKeyLen];
		for (int i = 0, j = 42; i < b.length; i++, j++) {
			b[i] = mSafeBoxHead[j];
		}
		return b;
	}

	/**
	 * file rename,if can't do rename,use FileUtils.copyNewFile()
	 */
	private void removeFile() {
		// Creates the target directory if needed; if the original name is taken, candidates are
		// the base name, a space, a counter from 1 and the extension, e.g. b 1.jpg then b 2.jpg
		// for base b.
		final File source = new File(mSrcFullPath);
		final File dest = new File(mOsrcFullPath);
		final File destDir = new File(dest.getParent());
		if (destDir.exists() || destDir.mkdirs()) {
			String destfullpath = FileUtils.makePath(dest.getParent(), dest.getName());
			File destFile = new File(destfullpath);
			int i = 1;
            String strExt = FileUtils.getExtFromFilename(dest.getName());
            if(strExt != null && !TextUtils.isEmpty(strExt)){
                strExt = "." + strExt;
            }else{
                strExt = "";
            }
			
			while (destFile.exists()) {
				final String destName = FileUtils.getNameFromFilename(dest.getName()) + " " + i++ + strExt;
				destfullpath = FileUtils.makePath(dest.getParent(), destName);
				destFile = new File(destfullpath);
			}
			// A name too long for the file system stops the move and leaves the decrypted file at
			// mSrcFullPath.
			if (FileUtils.isMaxFileName(destFile.getName()) > 0) {
				LogUtils.logE(TAG, "Can not create file with Long name");
				return;
			}
			// Without SD write permission a file on the SD card is copied rather than renamed;
			// elsewhere a failed rename also falls back to copying.
			if (!Utils.hasSDWritePermission(mContext) && SDCardUtils.checkIsSDPath(mContext, mSrcFullPath)) {
				FileUtils.copyNewFile(mSrcFullPath, destfullpath);
			} else {
				if (!source.renameTo(destFile)) {
					FileUtils.copyNewFile(mSrcFullPath, destfullpath);
				}
			}
		}
	}

	/**
	 * Truncates to mOSize, dropping the stored head copy, thumbnail and all other tail bytes; an
	 * IOException shows the low-storage notice and leaves mResult unchanged.
	 */
	private void deleteTail(String src) {
		FileChannel fileChannel = null;
		RandomAccessFile rF = null;
		try {
			rF = new RandomAccessFile(src, "rw");
			fileChannel = rF.getChannel();
			fileChannel.truncate(mOSize);
			// force(true) writes both content and metadata, including the new length, to storage.
			fileChannel.force(true);
			fileChannel.close();
			rF.close();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			e.printStackTrace();
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (rF != null) {
					try {
						rF.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads eight bytes at offset 30 and combines bytes 3 to 7 as base-100 digit pairs like those
	 * getFileLen makes. Example: 12, 34, 56, 78, 90 give 12×10^8 + 34×10^6 + 56×10^4 + 78×100 + 90
	 * = 1234567890. A missing file leaves the bytes 0, so the result is 0.
	 */
	private long getOSize(String src) {
		MappedByteBuffer buffer = null;
		FileChannel fileChannel = null;
		byte[] b = new byte[8];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				RandomAccessFile rF = new RandomAccessFile(src, "rw");
				fileChannel = rF.getChannel();
				buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 30, 8);
				for (int i = 0; i < 8; i++) {
					byte temp = buffer.get(i);
					b[i] = temp;
				}
				buffer.force();
				buffer.clear();
				fileChannel.close();
			}
		} catch (FileNotFoundException e) {
			LogUtils.logE(TAG, "getOSize error:" + e);
		} catch (IOException e) {
			LogUtils.logE(TAG, "getOSize error:" + e);
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return (b[3] * 100000000L + b[4] * 1000000L + b[5] * 10000L + b[6] * 100L + b[7]);
	}

	private void AddData(String src, byte[] data) {
		// Appends data at the current end of the file; an IOException shows the low-storage
		// notice.
		RandomAccessFile rF = null;
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				rF = new RandomAccessFile(src, "rw");
				rF.seek(rF.length());
				rF.write(data);
				rF.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			e.printStackTrace();
			if (rF != null) {
				try {
					rF.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private void AddOHead(String src) {
		AddData(src, mOHead);
	}

	private void AddBitmap(String src) {
		// Appends mBitmap as bytes from BitmapUtils.Bitmap2Bytes.
		AddData(src, BitmapUtils.Bitmap2Bytes(mBitmap));
	}

	private void clean() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

	/**
	 * replace source header with safehead or decodehead
	 * 
	 * @param src
	 * @param safeHead
	 */
	private void replaceOhead2Shead(String src, byte[] safeHead) {
		// Maps the first safeHead.length bytes of src and overwrites them. An IOException,
		// missing-file exception or AssertionError sets mResult false, which RESTORE checks before
		// truncating.
		MappedByteBuffer buffer = null;
		FileChannel fileChannel = null;
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				RandomAccessFile rF = new RandomAccessFile(src, "rw");
				fileChannel = rF.getChannel();
				buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, safeHead.length);
				for (int i = 0; i < safeHead.length; i++) {
					buffer.put(i, safeHead[i]);
				}
				buffer.force();
				buffer.clear();
				fileChannel.close();
			}
		} catch (FileNotFoundException e) {
			mResult = false;
			e.printStackTrace();
		} catch (IOException e) {
			mResult = false;
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (AssertionError e) {
			mResult = false;
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private void EncryptHead(String src) {
	}

	/**
	 * getSafeBoxHead from source data
	 * 
	 * @param src
	 * @return SafeBoxHead
	 */
	private byte[] getSafeBoxHead(String src) {
		// Reads the first HeadLength bytes; if reading fails the array stays zero, so the method
		// and key length read as 0.
		MappedByteBuffer buffer = null;
		FileChannel fileChannel = null;
		byte[] b = new byte[HeadInfo.HeadLength];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				RandomAccessFile rF = new RandomAccessFile(src, "rw");
				fileChannel = rF.getChannel();
				buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0,
						HeadInfo.HeadLength);
				for (int i = 0; i < HeadInfo.HeadLength; i++) {
					byte temp = buffer.get(i);
					b[i] = temp;
				}
				buffer.force();
				buffer.clear();
				fileChannel.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return b;
	}

	private byte[] getOHead(String src) {
		// Reads HeadLength bytes starting at offset mOSize, the encoded copy of the original head.
		FihFileChannel fileChannel = null;
		FihFileChannel.FihMappedByteBuffer buffer = null;
		byte[] b = new byte[HeadInfo.HeadLength];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fileChannel = new FihFileChannel(src, "rw");
				buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, mOSize, HeadInfo.HeadLength);
				for (int i = 0; i < HeadInfo.HeadLength; i++) {
					byte temp = buffer.get(i);
					b[i] = temp;
				}
				buffer.force();
				buffer.clear();
				fileChannel.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return b;
	}

	/**
	 * get the original data stored after the 1024-byte head
	 * 
	 * @param src
	 * @return original data of mOSize bytes
	 */
	private byte[] getOData(String src) {
		MappedByteBuffer buffer = null;
		FileChannel fileChannel = null;
		// Used only when mOSize is at most HeadLength, so the int cast keeps the full value.
		int len = (int) mOSize;
		byte[] b = new byte[len];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				RandomAccessFile rF = new RandomAccessFile(src, "rw");
				fileChannel = rF.getChannel();
				buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, HeadInfo.HeadLength, mOSize);
				for (int i = 0; i < mOSize; i++) {
					byte temp = buffer.get(i);
					b[i] = temp;
				}
				buffer.force();
				buffer.clear();
				fileChannel.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return b;
	}

	/**
	 * build a 1024-byte safe box head: marker bytes, file length, rest zero
	 * 
	 * @param src
	 * @param nByte
	 * @return
	 */
	private byte[] setSafeBoxHead(String src, byte[] nByte) {
		// Returns null for an empty or missing file. Bytes 0 to 3 hold the value 10, bytes 4 to 8
		// hold getFileLen's five digit pairs, and the rest is zero.
		byte[] bByte = new byte[HeadInfo.HeadLength];
		File file = new File(src);
		long len = file.length();
		if (len > 0L) {
			byte flen[] = getFileLen(len);
			bByte[0] = 10;
			bByte[1] = 10;
			bByte[2] = 10;
			bByte[3] = 10;
			for (int i = 0; i < flen.length; i++) {
				bByte[i + 4] = flen[i];
			}
			for (int j = flen.length + 4; j < HeadInfo.HeadLength; j++) {
				bByte[j] = 0;
			}
			return bByte;
		}
		System.out.println("File length <=0");
		return null;
	}

	/**
	 * in order to fit in 1024,change long to array is necessary
	 * 
	 * @param len
	 * @return
	 */
	private byte[] getFileLen(long len) {
		// Splits len into five bytes of two decimal digits each, highest first, so each byte stays
		// within 0 to 99 for lengths under 10^10. Example: 1234567890 gives 12, 34, 56, 78, 90,
		// each step subtracting the digits already taken.
		byte[] bLen = new byte[5];
		{
			// For len under 10^10 this equals len / 10^8, the top two digits.
			bLen[0] = (byte) (len / 1000000000L * 10L + len / 100000000L % 10L);
			len = len - bLen[0] * 100000000L;
		}
		{
			bLen[1] = (byte) (len / 10000000L * 10L + len / 1000000L % 10L);
			len = len - bLen[1] * 1000000L;
		}
		{
			bLen[2] = (byte) (len / 100000L * 10L + len / 10000L % 10L);
			len = len - bLen[2] * 10000L;
		}
		{
			bLen[3] = (byte) (len / 1000L * 10L + len / 100L % 10L);
			len = len - bLen[3] * 100L;
		}
		{
			bLen[4] = (byte) (len / 10L * 10L + len / 1L % 10L);
		}
		return bLen;
	}

	/**
	 * get Thumnail of the src data
	 * 
	 * @param src
	 * @return
	 */
	private byte[] getThumnail(String src) throws Exception {
		// The thumbnail fills the file from mOSize + HeadLength to its end. Example: a 50000-byte
		// file with mOSize 40000 yields 10000 − HeadLength bytes.
		long o = HeadInfo.HeadLength;
		FihFileChannel fileChannel = null;
		FihFileChannel.FihMappedByteBuffer buffer = null;
		long thumSize = mSrcSize - mOSize - o;
		LogUtils.logW(TAG, "thumSize:" + thumSize +"--mSrcSize:" + mSrcSize + "---mOSize:" +mOSize);
		int i = (int) thumSize;
		byte thumByte[] = null;
		try {
			thumByte = new byte[i];
		} catch (OutOfMemoryError error) {
			LogUtils.logE(TAG, "getThumnail new byte[(int) (thumSize)] OutOfMemoryError" + error);
		}
        LogUtils.logI("BitmapUtils", "thum:"+thumByte.length);
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fileChannel = new FihFileChannel(src, "rw");
				buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, mOSize + o, thumSize);
				for (int j = 0; j < thumSize; j++) {
					byte temp = buffer.get(j);
					thumByte[j] = temp;
				}
				buffer.force();
				buffer.clear();
				fileChannel.close();
			}
		} catch (FileNotFoundException e) {
			LogUtils.logE(TAG, "getThumnail error:" + e);
		} catch (IOException e) {
			LogUtils.logE(TAG, "getThumnail error:" + e);
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return thumByte;
	}

	/**
	 * transform byte[] to int
	 * 
	 * @param array
	 * @return
	 */
	public static int getInt(byte[] array) {
		// Little-endian: array[0] is the lowest byte, and the masks undo sign extension of
		// negative bytes. Example: {0x10, 0x02, 0, 0} gives 0x0210 = 528.
		return ((array[0] & 0xff) | ((array[1] << 8) & 0xff00)
				| ((array[2] << 16) & 0xff0000) | ((array[3] << 24) & 0xff000000));
	}
}
