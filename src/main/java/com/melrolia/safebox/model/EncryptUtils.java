/*
 * Hides a media file in the safebox. init moves the source into a safebox directory under an
 * encoded name and rewrites it in place, and onEnd then records the result through the content
 * provider. For a source over 1024 bytes, the first bytes are overwritten by a safebox head, and
 * the encoded original first 1024 bytes plus a thumbnail are appended. A smaller source is rebuilt
 * whole as head, encoded content and thumbnail. Each step reports failure through the shared
 * mResult flag, which later steps and onEnd read, so init must run before onEnd on the same
 * instance.
 */
package com.melrolia.safebox.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.SDCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class EncryptUtils {

	private static final String TAG = "EncryptUtils";

	public static final int FILE = 3;

	/**
	 * Count of leading source bytes saved and appended in encoded form for large files; a source
	 * of exactly 1024 bytes takes the small-file path.
	 */
	public static final int HeadLength = 1024;

	public static final int EN_TYPE_IMAGE_CAMERA = 100;

	private Context mContext = null;

	// 内部存储加密路径
	private String mInterDir = null;

	// sd卡加密路径
	private String mSdDir = null;

	// 文件

	public String mOsrcFullPath = null;// 源路径

	public String mEsrcFullPath = null;// 加密后路径

	private String mEnName = null;

	// 加密头信息

	public static final int TITLESIZE_NUM = 8;

	public byte[] mSafeBoxHead = null;

	// 源文件头信息
	public byte[] mOHead = null;

	public int mType = -1;// 0image 1 video 2 dir 3 file

	public Bitmap mBitmap = null;

	/**
	 * Built in init for the moved file; both encodeOHead overloads go through it, so they only
	 * work once init has reached that point.
	 */
	public HeadInfo mHeadInfo = null;

	private long mSrcLen = -1;

	private long mSrcLastTime = -1;

	/**
	 * Shared failure flag: reset at the start of init, cleared by any failed step or by a write
	 * error in AddData, and checked by init's rollback and by onEnd before any row is inserted.
	 */
	private boolean mResult = true;

	// 0表示内部存储 ，1表示sd卡
	private int mCardType = -1;

	private long mAlbumID = 1;// default 1

	private int mOpicWidth = 0;
	private int mOpicHeight = 0;

	/**
	 * Little-endian image size copied into the head; both arrays stay all zeros when width and
	 * height both decode as zero.
	 */
	private byte[] mByteWidth = new byte[4];
	private byte[] mByteHeight = new byte[4];

	public static final int IMAGE = 0;
	public static final int VIDEO = 1;

	// constructor
	public EncryptUtils() {

	}

	// set album id while encrypt picture
	public EncryptUtils(long _albumId) {
		this.mAlbumID = _albumId;
	}

	public boolean init(Context context, String src, int type) {
		mResult = true;
		mContext = context;
		mType = type;

		BitmapUtils.initThumnailSize(context);

		File f = new File(src);
		if (!f.exists() || !f.isFile()) {
			LogUtils.logE(TAG, "src is not exists---src:" + src);
			mResult = false;
			return mResult;
		}

		mSrcLen = f.length();

		mSrcLastTime = f.lastModified();

		// A video may lack a thumbnail and still go on, but an image without one stops here,
		// before the file is moved.
		mBitmap = getThumbnail(src);

		if (mBitmap == null && mType == IMAGE) {
			mResult = false;
			return mResult;
		}

		if (mType == IMAGE) {
			getBitmapWidth(src);

			if (mOpicHeight != 0 || mOpicWidth != 0) {
				mByteWidth = getBytes(mOpicWidth);
				mByteHeight = getBytes(mOpicHeight);
			}
		}

		this.mOsrcFullPath = src;

		// Must follow the assignment above, because the storage type is chosen from the source
		// path.
		initSDcardType();

		if (!encryptName()) {
			mResult = false;
			return mResult;
		}

		if (!removeToSafebox()) {
			mResult = false;
			return mResult;
		}

		mHeadInfo = new HeadInfo(mEsrcFullPath, HeadInfo.METHOD_XOR);
		mSafeBoxHead = mHeadInfo.getHead();

		if (mType == IMAGE) {
			// Width goes to head bytes 170 to 173 and height to 174 to 177, low byte first; e.g. a
			// width of 1920 (0x780) is stored as 0x80, 0x07, 0, 0.
			int k = 168;

			// image width
			mSafeBoxHead[k + 2] = mByteWidth[0];
			mSafeBoxHead[k + 3] = mByteWidth[1];
			mSafeBoxHead[k + 4] = mByteWidth[2];
			mSafeBoxHead[k + 5] = mByteWidth[3];

			// image height
			mSafeBoxHead[k + 6] = mByteHeight[0];
			mSafeBoxHead[k + 7] = mByteHeight[1];
			mSafeBoxHead[k + 8] = mByteHeight[2];
			mSafeBoxHead[k + 9] = mByteHeight[3];
		}

		// Only a source longer than HeadLength keeps its bulk in place; a file of exactly 1024
		// bytes goes to the else branch.
		if (mSrcLen > HeadLength) {
			// Reads the untouched first 1024 bytes before the head below overwrites them.
			mOHead = getOHead(mEsrcFullPath, false);

			mOHead = encodeOHead();// encoding

			// 替换head
			replaceOhead2Shead(mEsrcFullPath, mSafeBoxHead);

			// 追加head
			AddOHead(mEsrcFullPath);

			// 追加bitmap
			AddBitmap(mEsrcFullPath);

			if (!mResult) {
				// A write failed: put the original head back, cut what was appended and move the
				// file home, so the caller finds the source where it was
				replaceOhead2Shead(mEsrcFullPath, encodeOHead(mOHead));
				try {
					RandomAccessFile rF = new RandomAccessFile(mEsrcFullPath, "rw");
					// Cutting the file back to the source length drops the appended head copy and
					// the thumbnail.
					rF.setLength(mSrcLen);
					rF.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				new File(mEsrcFullPath).renameTo(new File(mOsrcFullPath));
			}
		} else {
			// The whole file is read at once, then deleted and rebuilt by appends in this order:
			// head, encoded data, thumbnail.
			byte[] allData = getOHead(mEsrcFullPath, true);

			byte[] enAllData = encodeOHead(allData);

			new File(mEsrcFullPath).delete();

			AddData(mEsrcFullPath, mSafeBoxHead);
			AddData(mEsrcFullPath, enAllData);

			AddBitmap(mEsrcFullPath);

			if (!mResult) {
				// A write failed: write the source back where it was
				new File(mEsrcFullPath).delete();
				AddData(mOsrcFullPath, allData);
			}
		}

		this.clean();

		return mResult;
	}

	/**
	 * Returns false without writing if init failed. Otherwise it inserts one row for an image
	 * (with its album id) or a video, and nothing for other types.
	 */
	public boolean onEnd() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}

		if (!mResult) {
			return mResult;
		}

		ContentValues cv = new ContentValues();

		switch (mType) {
		case IMAGE:
			cv.put("o_path", mOsrcFullPath);
			cv.put("o_size", mSrcLen);
			cv.put("o_time", mSrcLastTime);
			cv.put("e_time", System.currentTimeMillis());
			cv.put("e_name", mEnName);
			cv.put("e_path", mEsrcFullPath);
			cv.put("type", mType);
			cv.put("e_album_id", mAlbumID);

			Uri insert = mContext.getContentResolver().insert(
					Safebox.Image.CONTENT_URI, cv);
			LogUtils.logI(TAG, "insert :" + insert);
			break;

		case VIDEO:
			cv.put("o_path", mOsrcFullPath);
			cv.put("o_size", mSrcLen);
			cv.put("o_time", mSrcLastTime);
			cv.put("e_time", System.currentTimeMillis());
			cv.put("e_name", mEnName);
			cv.put("e_path", mEsrcFullPath);
			cv.put("type", mType);

			mContext.getContentResolver().insert(Safebox.Video.CONTENT_URI, cv);
			break;
		}
		return mResult;
	}

	public boolean onEnd(int enType) {
		if (enType == EN_TYPE_IMAGE_CAMERA) {
			// put original path #where to dcim
			int last = mOsrcFullPath.lastIndexOf("/");
			String pic = mOsrcFullPath
					.substring((last + 1), mOsrcFullPath.length());

			// The root for argument 1 is kept only when the source path starts with it; otherwise
			// primary external storage is used.
			String SdCard = SDCardUtils.getStoragePath(mContext, 1);
			String mSdCardPath = null;
			if (!TextUtils.isEmpty(SdCard)
					&& mOsrcFullPath.startsWith(SdCard)) {
				mSdCardPath = SdCard;
			} else {
				mSdCardPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			}
			mSdCardPath += "/" + Environment.DIRECTORY_DCIM + "/" + "SafeBox"
					+ "/" + pic;
			mOsrcFullPath = mSdCardPath;
		}

		return onEnd();
	}

	// ///core methods///////////////////////////////////////
	private boolean encryptName() {
		// Encodes name + "$$" + current millis as URL-safe Base64, trimmed of the line break that
		// Base64 appends. If the result reaches 80 bytes, the Base64 of the millis alone is used
		// instead. Returns true without setting a name when the source is missing.
		File file = new File(this.mOsrcFullPath);
		if (file.exists()) {
			String name = file.getName();

			// file name && current time
			String mNeedEn = name + "$$" + System.currentTimeMillis();

			try {
				mEnName = Base64.encodeToString(mNeedEn.getBytes(), Base64.URL_SAFE);

				mEnName = mEnName.trim();

				// length of file name must be less than 80 bytes
				if (mEnName.getBytes().length >= 80) {
					// set mEnName to current time
					String currentTime = Long
							.toString(System.currentTimeMillis());
					mEnName = Base64.encodeToString(
							currentTime.getBytes(), Base64.DEFAULT);
					mEnName = mEnName.trim();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Resolves both safebox directories and creates any that are absent. Sets mCardType to 0 when
	 * the source path contains the internal storage root followed by "/", and to 1 otherwise.
	 */
	private void initSDcardType() {
		mInterDir = SDCardUtils.getInDir(mContext);

		mSdDir = SDCardUtils.getSdDir(mContext);

		// check dir
		File Indir = new File(mInterDir);
		if (!Indir.exists()) {
			Indir.mkdirs();
		}

		File SdDir = new File(mSdDir);
		if (!SdDir.exists()) {
			SdDir.mkdirs();
		}

		// set card type
		String Instore = SDCardUtils.getStoragePath(mContext, 0)
				+ "/";
		if (mOsrcFullPath.contains(Instore)) {
			mCardType = 0;
		} else {
			mCardType = 1;
		}
	}

	// //it will rename filename
	private boolean removeToSafebox() {
		// The target lies on the same storage as the source, so renameTo can move it, since
		// File.renameTo generally fails across filesystems. Returns false if the source is gone or
		// the rename fails.
		if (mCardType == 0) {
			this.mEsrcFullPath = mInterDir + "/" + mEnName;
		} else {
			this.mEsrcFullPath = mSdDir + "/" + mEnName;
		}

		mEsrcFullPath = mEsrcFullPath.trim();

		File admin = new File(mOsrcFullPath);
		boolean isok = false;
		if (admin.exists() && admin.isFile()) {
			File file = new File(mEsrcFullPath);
			isok = admin.renameTo(file);
		}
		return isok;
	}

	public byte[] encodeOHead() {
		return mHeadInfo.encodeOHead(mOHead);
	}

	public byte[] encodeOHead(byte[] allData) {
		return mHeadInfo.encodeOHead(allData);
	}

	// IO
	// //append msg to old file
	public void AddData(String src, byte[] data) {

		// Appends to an existing file, or creates the file and writes from its start; an I/O error
		// clears mResult instead of being thrown.
		RandomAccessFile rF = null;

		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				rF = new RandomAccessFile(src, "rw");
				long lenth = rF.length();
				rF.seek(lenth);
				rF.write(data);
				rF.close();
			} else {
				file.createNewFile();
				rF = new RandomAccessFile(src, "rw");
				rF.write(data);
				rF.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mResult = false;
		} catch (IOException e) {
			e.printStackTrace();
			mResult = false;
			if (rF != null) {
				try {
					rF.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void AddOHead(String src) {
		AddData(src, mOHead);
	}

	public void AddBitmap(String src) {
		// A video without a thumbnail gets 10 zero bytes so that a trailer is still present; other
		// types without a bitmap append nothing.
		if (mBitmap == null && mType == VIDEO) {
			byte[] bt = new byte[10];

			AddData(src, bt);
		} else if (mBitmap != null)
			AddData(src, BitmapUtils.Bitmap2Bytes(mBitmap));
	}

	public void clean() {
		if (mBitmap != null)
			mBitmap.recycle();
	}

	public Bitmap getThumbnail(String src) {
		Bitmap bmp = null;
		switch (mType) {
		case IMAGE:
			bmp = BitmapUtils.CreateThumbnal460(src);
			break;

		case VIDEO:
			bmp = BitmapUtils.myCreateVideoThumbnial(src);
			break;

		default:
			break;
		}

		return bmp;
	}

	/**
	 * replace ohead with shead
	 */
	public void replaceOhead2Shead(String src, byte[] safeHead) {

		// Overwrites only the first safeHead.length bytes in place through a memory map and leaves
		// the rest of the file untouched; a missing file is skipped silently.
		FileChannel fCh = null;
		MappedByteBuffer buffer = null;

		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {

				RandomAccessFile rF = new RandomAccessFile(src, "rw");
				fCh = rF.getChannel();

				buffer = fCh.map(FileChannel.MapMode.READ_WRITE, 0,
						safeHead.length);

				for (int i = 0; i < safeHead.length; i++) {
					buffer.put(i, safeHead[i]);
				}

				buffer.force();
				buffer.clear();

				fCh.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}

			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * get ohead
	 * 
	 * @param src
	 *            encrypt file path
	 */
	public byte[] getOHead(String src, boolean underK) {

		// With underK false returns the first 1024 bytes, with true the whole file; returns null
		// if the file is missing or reading fails. init passes true only for files of at most 1024
		// bytes, so the int length cast holds.
		FileChannel fCh = null;
		MappedByteBuffer buffer = null;
		byte[] head = null;

		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				RandomAccessFile rF = new RandomAccessFile(src, "rw");
				fCh = rF.getChannel();

				// not less than 1K bytes
				if (!underK) {
					head = new byte[HeadLength];

					buffer = fCh.map(FileChannel.MapMode.READ_WRITE, 0,
							HeadLength);

					for (int i = 0; i < head.length; i++) {
						head[i] = buffer.get(i);
					}
				} else {
					int len = (int) file.length();
					head = new byte[len];

					buffer = fCh.map(FileChannel.MapMode.READ_WRITE, 0, len);

					for (int i = 0; i < head.length; i++) {
						head[i] = buffer.get(i);
					}
				}

				buffer.force();
				buffer.clear();

				fCh.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}

			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return head;
	}

	/**
	 * get bitmap width and height
	 */
	public void getBitmapWidth(final String path) {
		try {
			// inJustDecodeBounds reads only the image size without loading pixels; on
			// OutOfMemoryError the previous sizes, initially zero, are kept.
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, option);
			mOpicHeight = option.outHeight;
			mOpicWidth = option.outWidth;
		} catch (OutOfMemoryError e) {
			return;
		} catch (Exception e) {
			mOpicHeight = 0;
			mOpicWidth = 0;
		}
	}

	/**
	 * int转byte[] (先低字节，后高字节)
	 */
	public static byte[] getBytes(int data) {
		// Low byte first: 1080 (0x438) gives 0x38, 0x04, 0, 0. The last shift keeps sign bits for
		// large values, but the byte cast drops them.
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (data & 0xff);
		bytes[1] = (byte) ((data & 0xff00) >> 8);
		bytes[2] = (byte) ((data & 0xff0000) >> 16);
		bytes[3] = (byte) ((data & 0xff000000) >> 24);
		return bytes;
	}

}
