package com.melrolia.safebox.contacts.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.TypedValue;
import android.widget.ImageView;

import com.melrolia.safebox.util.cache.MyCache;

import java.io.FileDescriptor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread through processBitmap and sets them into ImageViews. Decoded
 * images stay in a memory cache kept across configuration changes by a retained fragment. While
 * paused (a list flinging) the workers wait.
 */
public abstract class ImageLoader {
    private static final String CACHE_FRAGMENT_TAG = "ImageLoader.ImageCache";
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Resources mResources;
    private final int mImageSize;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseLock = new Object();
    private boolean mPauseWork;
    private Bitmap mLoadingBitmap;
    private LruCache<Object, Bitmap> mCache;

    public ImageLoader(Resources res, int imageSize) {
        mResources = res;
        mImageSize = imageSize;
    }

    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return mImageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /** Keeps a memory cache of memPercent of the heap, shared by the loaders of fragmentManager's activity. */
    @SuppressWarnings("unchecked")
    public void addImageCache(FragmentManager fragmentManager, float memPercent) {
        RetainFragment retain = (RetainFragment) fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);
        if (retain == null) {
            retain = new RetainFragment();
            fragmentManager.beginTransaction().add(retain, CACHE_FRAGMENT_TAG).commitAllowingStateLoss();
        }
        if (retain.mCache == null) {
            int size = Math.round(memPercent * Runtime.getRuntime().maxMemory() / 1024);
            retain.mCache = new LruCache<Object, Bitmap>(Math.max(size, 1)) {
                @Override
                protected int sizeOf(Object key, Bitmap value) {
                    return Math.max(value.getByteCount() / 1024, 1);
                }
            };
        }
        mCache = retain.mCache;
    }

    public void loadImage(final Object data, final ImageView imageView) {
        imageView.setTag(data);
        Bitmap cached = data == null || mCache == null ? null : mCache.get(data);
        if (cached != null || data == null) {
            imageView.setImageBitmap(cached != null ? cached : mLoadingBitmap);
            return;
        }
        imageView.setImageBitmap(mLoadingBitmap);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseLock) {
                    while (mPauseWork) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                final Bitmap bitmap = processBitmap(data);
                if (bitmap != null && mCache != null) {
                    mCache.put(data, bitmap);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been recycled for another row meanwhile.
                        if (bitmap != null && data.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    public void clearCache() {
        if (mCache != null) {
            mCache.evictAll();
        }
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = MyCache.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    public static Bitmap decodeSampledBitmapFromBytes(byte[] bytes, int size) {
        if (bytes == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = MyCache.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** The theme's list item height, the size of list photos. */
    public static int getListPreferredItemHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        return (int) typedValue.getDimension(context.getResources().getDisplayMetrics());
    }

    /** Holds the cache across configuration changes. */
    public static class RetainFragment extends Fragment {
        LruCache<Object, Bitmap> mCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
