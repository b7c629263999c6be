/*
 * Caches thumbnail bitmaps in two tiers keyed by file ID plus size: an in-memory LRU sized from
 * the app's memory class, backed by a disk cache under external storage. Lookups through
 * getFromCache try memory first, then disk, and copy disk hits into memory. Writes through
 * setBitmap2Cache go to both tiers, with the disk tier storing PNG bytes, while deleteMyCache and
 * flushBitmap2Disk just delegate to the disk cache.
 */
package com.melrolia.safebox.util.cache;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LruCache;

import com.melrolia.safebox.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class MyCache {

	private static final String TAG = "MyCache";

	private final String myCacheDir = ".com.melrolia.safebox"
			+ File.separator + "cache" + File.separator;

	private final String FileManager_Cache_Dir = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + myCacheDir;

	private ActivityManager mActivityManager;

	private DiskCache mDiskCache;

	private LruCache<String, Bitmap> mMemoryCache;

	public MyCache(ActivityManager am) {
		mDiskCache = new DiskCache(FileManager_Cache_Dir);
		mActivityManager = am;
		initMyCache();
	}

	private void initMyCache() {

		final int memClass = mActivityManager.getMemoryClass();
		// The budget is one eighth of the memory class in bytes; a memory class of 64 gives 64 MiB
		// / 8 = 8,388,608 bytes.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Measures entries in bytes so they count against the byte budget above.
				return bitmap.getByteCount();
			}
		};
	}

	public void deleteMyCache() {
		mDiskCache.deleteAll();
	}

	private byte[] Bitmap2Bytes(Bitmap bm) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	private Bitmap Bytes2Bitmap(byte[] b) {

		final int TARGET_HEIGHT = 72;
		final int TARGET_WIDTH = 72;
		Bitmap bitmap;
		
		if (b.length != 0) {
			try {
				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			} catch (OutOfMemoryError e) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(b, 0, b.length, options);
				options.inSampleSize = calculateInSampleSize(options,
						TARGET_WIDTH, TARGET_HEIGHT);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, options);
			}
		} else {
			bitmap = null;
		}

		return bitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Divides the shorter side by its target: 300 wide by 200 high gives round(200/72) =
			// 3.
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}


	public Bitmap getFromMemCache(String fileID, long size) {

		Bitmap bmp = null;

		if (fileID != null) {

			synchronized (mMemoryCache) {

				// Including size in the key keeps different sizes of one file as separate entries.
				bmp = mMemoryCache.get(fileID + File.separator + size);
			}
		}

		return bmp;
	}


	private void Add2MemCache(String fileID, Bitmap bmp, long size) {

		if (fileID != null) {
			synchronized (mMemoryCache) {

				// An existing entry is kept, and the nested lock on the same monitor is
				// re-entrant.
				if (getFromMemCache(fileID, size) == null) {

					mMemoryCache.put(fileID + File.separator + size, bmp);
				}
			}
		}
	}

	public Bitmap getFromDiskCache(String fileID, long size) {

		byte[] b;
		Bitmap bmp = null;

		b = mDiskCache.get(fileID, size);

		if (b != null && b.length > 0) {

			bmp = Bytes2Bitmap(b);
		}

		return bmp;
	}

	private void Add2DiskCache(String fileID, Bitmap bmp, long size) {

		// Encodes and writes only when the disk cache lacks this file and size.
		if (!mDiskCache.isDataAvailable(fileID, size)) {

			byte[] b;
			b = Bitmap2Bytes(bmp);
			mDiskCache.put(fileID, b, size);
		}
	}

	public Bitmap getFromCache(String fileID, long size) {

		Bitmap bmp = null;

		if (fileID != null) {

			bmp = getFromMemCache(fileID, size);

			if (bmp == null) {

				bmp = getFromDiskCache(fileID, size);
				LogUtils.logD(TAG, "Get Thumb in Disk Cache@@@@");
				if (bmp != null) {

					// Promotes the disk hit so the next lookup is served from memory.
					Add2MemCache(fileID, bmp, size);
				}
			} else {
				LogUtils.logD(TAG, "Get Thumb in Mem Cache!!!!");
			}
		}

		return bmp;
	}

	public void setBitmap2Cache(String fileID, Bitmap bmp, long size) {

		if (fileID != null) {

			Add2MemCache(fileID, bmp, size);

			Add2DiskCache(fileID, bmp, size);
		}
	}

	public void flushBitmap2Disk() {

		mDiskCache.flush();
	}
}
