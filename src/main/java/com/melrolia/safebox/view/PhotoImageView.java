package com.melrolia.safebox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import com.melrolia.safebox.activity.PhotoGalleryActivity;
import com.melrolia.safebox.model.DecryptUtils;

/**
 * Photo of the full-screen viewer, drawn through its image matrix. Sizes and the scale are kept in
 * the units of the source picture, so swapping the thumbnail for the decoded picture keeps the
 * photo's place and size on screen. Scale 1 shows the source pixel for pixel.
 */
public class PhotoImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final Handler mHandler = new Handler();
    private int mImageWidth = 1;
    private int mImageHeight = 1;
    /** Source units per bitmap pixel. */
    private float mBitmapRate = 1f;
    private float mScaleRate = 1f;
    private float mScale = 1f;
    private float mTransX;
    private float mTransY;

    public PhotoImageView(Context context) {
        super(context);
    }

    public void init() {
        setScaleType(ScaleType.MATRIX);
    }

    /** Size of the bitmap about to be set; srcSize is the source picture's size, or null. */
    public void setImageXY(int w, int h, DecryptUtils.BitmapSize srcSize) {
        boolean src = srcSize != null && srcSize.width > 0 && srcSize.height > 0;
        mImageWidth = src ? srcSize.width : Math.max(w, 1);
        mImageHeight = src ? srcSize.height : Math.max(h, 1);
        mBitmapRate = mImageWidth / (float) Math.max(w, 1);
        mScaleRate = Math.min(viewWidth() / (float) mImageWidth, viewHeight() / (float) mImageHeight);
    }

    /** A thumbnail starts fitted to the screen; the full picture takes over the current place. */
    public void setImage(Bitmap bitmap, boolean isThumbnail) {
        if (isThumbnail) {
            mScale = mScaleRate;
            mTransX = (viewWidth() - mImageWidth * mScale) / 2;
            mTransY = (viewHeight() - mImageHeight * mScale) / 2;
        }
        setImageBitmap(bitmap);
        apply();
    }

    public float getScale() {
        return mScale;
    }

    public float getScaleRate() {
        return mScaleRate;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    /** Zooms about the screen point (cx, cy), which keeps its place on the photo. */
    public void zoomTo(float scale, float cx, float cy) {
        scale = Math.max(Math.min(mScaleRate, 1f), Math.min(scale, Math.max(mScaleRate, 1f) * MAX_ZOOM));
        float rate = scale / mScale;
        mTransX = cx - (cx - mTransX) * rate;
        mTransY = cy - (cy - mTransY) * rate;
        mScale = scale;
        apply();
    }

    public void zoomTo(final float scale, final float cx, final float cy, final float durationMs) {
        final float from = mScale;
        final long start = SystemClock.uptimeMillis();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min((SystemClock.uptimeMillis() - start) / durationMs, 1f);
                zoomTo(from + (scale - from) * t, cx, cy);
                if (t < 1f) {
                    mHandler.postDelayed(this, 10);
                }
            }
        });
    }

    public void postTranslate(float dx, float dy) {
        mTransX += dx;
        mTransY += dy;
        apply();
    }

    /** Moves the photo vertically by dy over durationMs. */
    public void postTranslateDur(final float dy, final float durationMs) {
        final long start = SystemClock.uptimeMillis();
        mHandler.post(new Runnable() {
            float done = 0;

            @Override
            public void run() {
                float t = Math.min((SystemClock.uptimeMillis() - start) / durationMs, 1f);
                postTranslate(0, dy * t - done);
                done = dy * t;
                if (t < 1f) {
                    mHandler.postDelayed(this, 10);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        apply();
    }

    /** A side that fits on screen stays centred; the matrix maps bitmap pixels to the screen. */
    private void apply() {
        float w = mImageWidth * mScale;
        float h = mImageHeight * mScale;
        if (w <= viewWidth()) {
            mTransX = (viewWidth() - w) / 2;
        }
        if (h <= viewHeight()) {
            mTransY = (viewHeight() - h) / 2;
        }
        mMatrix.setScale(mScale * mBitmapRate, mScale * mBitmapRate);
        mMatrix.postTranslate(mTransX, mTransY);
        setImageMatrix(mMatrix);
    }

    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : PhotoGalleryActivity.screenWidth;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : PhotoGalleryActivity.screenHeight;
    }
}
