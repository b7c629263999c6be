package com.melrolia.safebox.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

/**
 * Thumbnails of photos and videos, and the bytes stored for them in the vault files.
 */
public class BitmapUtils {

	private static final int THUMBNAIL_460 = 460;
	/** Side of a grid thumbnail: a third of the screen's short side (3 columns in portrait). */
	private static int sThumnailSize = 240;

	public static void initThumnailSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int side = Math.min(dm.widthPixels, dm.heightPixels) / 3;
		if (side > 0) {
			sThumnailSize = side;
		}
	}

	/** Largest power of two that keeps the decoded image's short side at least minSide. */
	private static int sampleSize(int w, int h, int minSide) {
		int sample = 1;
		while (Math.min(w, h) / (sample * 2) >= minSide) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap decodeSampled(String path, int minSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, minSide);
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap myCreateImageThumbnal(String path) {
		return decodeSampled(path, sThumnailSize);
	}

	/** The photo scaled so its long side is at most 460 px; null when it can't be decoded. */
	public static Bitmap CreateThumbnal460(String path) {
		Bitmap bmp = decodeSampled(path, THUMBNAIL_460);
		if (bmp == null) {
			return null;
		}
		int longSide = Math.max(bmp.getWidth(), bmp.getHeight());
		if (longSide <= THUMBNAIL_460) {
			return bmp;
		}
		return resizeBitmapByScale(bmp, (float) THUMBNAIL_460 / longSide, true);
	}

	public static Bitmap myCreateVideoThumbnial(String path) {
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	}

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap Bytes2Bitmap(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle) {
		int width = Math.round(bitmap.getWidth() * scale);
		int height = Math.round(bitmap.getHeight() * scale);
		if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
			return bitmap;
		}
		Bitmap target = Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
		if (recycle && target != bitmap) {
			bitmap.recycle();
		}
		return target;
	}
}
