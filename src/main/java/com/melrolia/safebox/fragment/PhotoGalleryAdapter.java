/*
 * Backs a Gallery of encrypted photos with rows from a Cursor. getView shows a quickly decrypted
 * thumbnail, which a larger, screen-fitted decode later replaces. Thumbnails and full images sit
 * in two LruCaches keyed by the row's e_path and measured in kilobytes. Full decodes run one at a
 * time: updateViewHolder keeps one holder in progress (mNowVH) and at most one waiting (mNextVH),
 * and posts a handler message for the current one. updateView runs a BitmapDecodeTask, whose
 * onPostExecute promotes the waiting holder and posts it in turn. setHandle must be called before
 * updateViewHolder, which dereferences mHandler.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.PhotoGalleryActivity;
import com.melrolia.safebox.model.BitmapUtils;
import com.melrolia.safebox.model.DecryptUtils;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.view.PhotoImageView;

public class PhotoGalleryAdapter extends BaseAdapter {

    /**
     * The single full-size decode task; each updateView call cancels it and replaces it.
     */
    private BitmapDecodeTask mBitmapDecodeTask;
    private Cursor mCursor;
    private Handler mHandler;
    /**
     * The one waiting holder; a newer request overwrites it, so an item the user scrolled past is
     * dropped rather than decoded.
     */
    private ViewHolderGallery mNextVH;
    /**
     * Holder whose full-size decode has been posted or is running; null when none is in progress.
     */
    private ViewHolderGallery mNowVH;
    /**
     * Position most recently bound in getView, -1 until the first view is built.
     */
    private int mPosition = -1;
    /**
     * Used by getView on the UI thread for thumbnails; each BitmapDecodeTask creates its own
     * DecryptUtils, so background decrypts do not share this instance.
     */
    private DecryptUtils mDecryptIm;
    private final static String mTemppath = "/storage/sdcard0/.com.melrolia.safebox/";
    private LruCache<String, BitmapCache> mMemoryCache;
    private LruCache<String, BitmapCache> mThmbMemoryCache;
    private Context mContext;
    private static final String NOMAL_PIC = "nomalPic";
    private static final String OUT_OF_MEMORY_ERROR_PIC = "OutOfMemoryErrorPic";

    private static final String TAG = "PhotoGalleryAdapter";

    public PhotoGalleryAdapter(Context context) {
        mContext = context;
        mDecryptIm = new DecryptUtils();
        initMyCache();
    }

    private void initMyCache() {
        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        // With a 64 MB heap, memClass is 65536 KB, giving 8192 KB here and 4096 KB for thumbnails;
        // one 1280x720 ARGB_8888 bitmap weighs 3600 KB, so only two such images fit.
        mMemoryCache = new LruCache<String, PhotoGalleryAdapter.BitmapCache>(cacheSize) {
            @Override
            protected int sizeOf (String key, BitmapCache bitmapCache) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmapCache.bitmap.getByteCount() / 1024;
            }
        };

        // Thumbnails get half the full-image budget.
        mThmbMemoryCache = new LruCache<String, PhotoGalleryAdapter.BitmapCache>(cacheSize / 2) {
            @Override
            protected int sizeOf (String key, BitmapCache bitmapCache) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmapCache.bitmap.getByteCount() / 1024;
            }
        };
    }

    public void clearMyCache() {
        mMemoryCache.evictAll();
        mThmbMemoryCache.evictAll();
    }

    /**
     * sizeOf dereferences bitmapCache.bitmap, so a BitmapCache holding a null bitmap makes put
     * throw NullPointerException; it is swallowed here. An existing entry for the key is never
     * replaced.
     */
    public void addToMemoryCache (String key, BitmapCache bitmap) {
        if (bitmap != null && key != null && getFromMemCache(key) == null) {
            try {
                mMemoryCache.put(key, bitmap);
            } catch (NullPointerException e) {
            }
        }
    }

    public BitmapCache getFromMemCache (String key) {
        return mMemoryCache.get(key);
    }

    public BitmapCache getFromThmbCache (String key) {
        return mThmbMemoryCache.get(key);
    }

    /**
     * Same rules as addToMemoryCache, applied to the thumbnail cache.
     */
    public void addToThmbCache (String key, BitmapCache bitmap) {
        if (bitmap != null && key != null && getFromThmbCache(key) == null) {
            try {
                mThmbMemoryCache.put(key, bitmap);
            } catch (NullPointerException e) {
            }
        }
    }

    public Cursor getmCursor () {
        return mCursor;
    }

    public void setHandle (Handler handler) {
        mHandler = handler;
    }

    /**
     * Refreshes the Gallery immediately; getCount and every row lookup read this cursor directly.
     */
    public void setCursor (Cursor cursor) {
        mCursor = cursor;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount () {
        // A null cursor shows an empty gallery instead of failing.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Returns the last position passed to getView, which need not be the item on screen, since
     * Gallery builds neighbouring views too.
     */
    public int getPositon () {
        return mPosition;
    }

    /**
     * Returns the _id of the row at position, or 0 when there is no open cursor or position is
     * out of range.
     */
    public int getPositonId (int position) {
        int ret = 0;
        if (mCursor != null && !mCursor.isClosed()
                && mCursor.getCount() > position
                && mCursor.moveToPosition(position)) {
            ret = mCursor.getInt(mCursor
                    .getColumnIndex("_id"));
        }
        return ret;
    }

    @Override
    public ViewItem getItem (int position) {
        return creatViewItem(mCursor, position);
    }

    /**
     * Copies the encrypted path, original path and name columns of the row; returns null when the
     * cursor is closed, moveToPosition fails or position is not below the row count.
     */
    private ViewItem creatViewItem (Cursor cursor, int position) {
        ViewItem viewItem = null;
        if (cursor != null
                && !cursor.isClosed()
                && cursor.getCount() > position
                && cursor.moveToPosition(position)) {
            viewItem = new ViewItem();
            viewItem.e_path = cursor.getString(mCursor
                    .getColumnIndex("e_path"));
            viewItem.o_path = cursor.getString(mCursor
                    .getColumnIndex("o_path"));
            viewItem.e_name = cursor.getString(mCursor
                    .getColumnIndex("e_name"));
        }
        return viewItem;
    }

    @Override
    public long getItemId (int position) {
        // Ids are just positions, so they change whenever the cursor changes.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        PhotoImageView img = null;

        // With no usable cursor or an out-of-range position, no view is built and null is
        // returned.
        if (mCursor == null || mCursor.isClosed()
                || mCursor.getCount() <= position) {
            return img;
        }

        ViewHolderGallery viewHolder = null;
        // A new view gets a holder stored as its tag; the holder carries the row data and position
        // that the decode queue later uses.
        if (convertView == null) {
            viewHolder = new ViewHolderGallery();
            img = new PhotoImageView(mContext);

            viewHolder.imageView = img;
            viewHolder.imageView.setLayoutParams(new Gallery.LayoutParams(
                    Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
            viewHolder.imageView.init();

            viewHolder.viewItem = getItem(position);
            img.setTag(viewHolder);
        } else {
            // A recycled view brings back the holder and PhotoImageView created with it.
            viewHolder = (ViewHolderGallery) convertView.getTag();
            img = viewHolder.imageView;
        }
        mPosition = position;
        viewHolder.mPositon = position;

        // Show the thumbnail first; the full-size decode is started separately
        mTmbBitmapCache = getFromThmbCache(viewHolder.viewItem.e_path);
        LogUtils.logE(TAG, "key1 YOYOYO" + viewHolder.viewItem.e_path);
        if (mTmbBitmapCache == null) {
            LogUtils.logE(TAG, "key2 YOYOYO" + viewHolder.viewItem.e_path);
            mTmbBitmapCache = new BitmapCache();
            // On a cache miss the thumbnail is decrypted here on the UI thread; if init fails or
            // no thumbnail comes back, the failure drawable is shown and nothing is cached, so the
            // next getView for this item tries again.
            if (mDecryptIm.init(
                    mContext,
                    viewHolder.viewItem.e_path,
                    0, DecryptUtils.PLAY_PIC,
                    viewHolder.viewItem.o_path)) {
                mTmbBitmapCache.setBitmap(mDecryptIm.getThumnailBitmap());
                LogUtils.logE(TAG, "key3 YOYOYO" + viewHolder.viewItem.e_path);
                if (mTmbBitmapCache.bitmap != null) {
                    // Keeps the decrypter's source-size record with the thumbnail, so setImageXY
                    // gets the original dimensions as well as the small bitmap's.
                    mTmbBitmapCache.setBitmapSize(mDecryptIm
                            .getObitmapWidth());
                    addToThmbCache(viewHolder.viewItem.e_path, mTmbBitmapCache);
                    viewHolder.imageView.setImageXY(
                            mTmbBitmapCache.bitmap.getWidth(),
                            mTmbBitmapCache.bitmap.getHeight(),
                            mTmbBitmapCache.bitmapSize);
                    // Thumbnails and the failure image pass true; the full-size result in
                    // onPostExecute passes false.
                    viewHolder.imageView.setImage(mTmbBitmapCache.bitmap,
                            true);
                } else {
                    setFailImageView(viewHolder);
                }
            } else {
                setFailImageView(viewHolder);
            }
        } else {
            viewHolder.imageView.setImageXY(
                    mTmbBitmapCache.bitmap.getWidth(),
                    mTmbBitmapCache.bitmap.getHeight(),
                    mTmbBitmapCache.bitmapSize);
            viewHolder.imageView.setImage(mTmbBitmapCache.bitmap, true);
        }

        return viewHolder.imageView;
    }

    /**
     * Decodes the failure drawable from resources on every call and passes null as the source
     * size.
     */
    private void setFailImageView (ViewHolderGallery viewHolder) {
        Bitmap failbmp = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.image_failedtoload);
        viewHolder.imageView.setImageXY(failbmp.getWidth(),
                failbmp.getHeight(), null);
        viewHolder.imageView.setImage(failbmp, true);
    }

    /**
     * Starts a decode at once only when none is in progress; otherwise the holder waits in mNextVH
     * until onPostExecute posts it.
     */
    public void updateViewHolder (ViewHolderGallery viewHolder) {
        if (mNowVH == null) {
            mNowVH = viewHolder;
            mHandler.sendMessage(mHandler.obtainMessage(Constants.MSG_IMAGE_PREVIEW_DECODE_DELAY, mNowVH));
        } else {
            mNextVH = viewHolder;
        }
    }

    /**
     * Decrypts the photo to a temporary file, decodes it to fit the 720p target and hands it to
     * the holder's view. It checks and fills the full-image cache and advances the adapter's
     * one-deep queue when done.
     */
    public class BitmapDecodeTask extends AsyncTask<Void, Void, String> {

        ViewHolderGallery holder;
        private String ePath;
        private String oPath;
        private BitmapCache bitmapCache;
        /**
         * Stays 0 on a cache hit or failed decrypt, which turns off the size check in
         * onPostExecute.
         */
        private int inSampleSize = 0;
        private final DecryptUtils decryptIm = new DecryptUtils();

        public BitmapDecodeTask(ViewHolderGallery vh) {
            this.holder = vh;
        }

        @Override
        protected String doInBackground (Void... params) {
            // A cache hit skips decryption entirely; onPostExecute shows the cached bitmap.
            bitmapCache = getFromMemCache(holder.viewItem.e_path);
            if (bitmapCache == null) {
                bitmapCache = new BitmapCache();
                if (decryptIm.init(mContext, holder.viewItem.e_path, 0,
                        DecryptUtils.PLAY_PIC,
                        holder.viewItem.o_path)) {
                    // doDecrypt produces a temporary plain file at getTmpPicPath, removed by
                    // deleteTmpPic once decoding is done.
                    decryptIm.doDecrypt();

                    if (decryptIm.getTmpPicPath() != null) {
                        String path = decryptIm.getTmpPicPath();

                        if (path == null || path.isEmpty()) {
                            // do nothing
                        } else {
                            Bitmap bitmap = null;
                            BitmapFactory.Options options = null;
                            try {
                                options = new BitmapFactory.Options();
                                // Bounds-only pass: fills outWidth and outHeight without
                                // allocating pixels.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(path, options);
                                // For a 3000x4000 source and a 720x1280 target, the ratios are
                                // round(4.17)=4 and round(3.13)=3, so inSampleSize is 4.
                                options.inSampleSize = calculateInSampleSize(
                                        options,
                                        PhotoGalleryActivity.screenWidth720p,
                                        PhotoGalleryActivity.screenHeight720p);

                                // The source size is recorded before the pixel decode, so the
                                // OutOfMemoryError path below still has it.
                                DecryptUtils.BitmapSize bSize = new DecryptUtils.BitmapSize();
                                bSize.width = options.outWidth;
                                bSize.height = options.outHeight;
                                bitmapCache.setBitmapSize(bSize);

                                inSampleSize = options.inSampleSize;
                                LogUtils.logD(TAG, "yoyo-inSampleSize =  " + options.inSampleSize);
                                options.inJustDecodeBounds = false;
                                // A very thin image can be divided down to zero: 2x20000 against a
                                // 1280 height target gives inSampleSize 16, and 2/16 is 0, so
                                // sampling is dropped to 1.
                                if (options.outWidth / options.inSampleSize == 0
                                        || options.outHeight / options.inSampleSize == 0) {
                                    options.inSampleSize = 1;
                                }
                                bitmap = BitmapFactory.decodeFile(path,
                                        options);

                                if (bitmap != null) {
                                    // If the decoder returned full source size despite
                                    // inSampleSize above 1, or the result still exceeds the
                                    // target, it is scaled down to fit; otherwise it is kept as
                                    // decoded.
                                    if (options.inSampleSize > 1
                                            && bitmap.getWidth() == bitmapCache.bitmapSize.width
                                            && bitmap.getHeight() == bitmapCache.bitmapSize.height) {
                                        bitmapCache.bitmap = regenerateSuitableBitmap(
                                                NOMAL_PIC, bitmap);
                                    } else if (bitmap.getWidth() > PhotoGalleryActivity.screenWidth720p
                                            || bitmap.getHeight() > PhotoGalleryActivity.screenHeight720p) {
                                        // resize
                                        bitmapCache.bitmap = regenerateSuitableBitmap(
                                                NOMAL_PIC, bitmap);
                                    } else {
                                        bitmapCache.bitmap = bitmap;
                                    }

                                }
                                // When decodeFile returned null, bitmapCache.bitmap is null, put
                                // fails in sizeOf and nothing is cached.
                                addToMemoryCache(holder.viewItem.e_path,
                                        bitmapCache);

                            } catch (OutOfMemoryError e) {
                                // On OutOfMemoryError the same steps are repeated against half the
                                // target width and height, and the result is labelled
                                // OUT_OF_MEMORY_ERROR_PIC for scaling.
                                try {
                                    options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(path, options);
                                    options.inSampleSize = calculateInSampleSize(
                                            options,
                                            PhotoGalleryActivity.screenWidth720p / 2,
                                            PhotoGalleryActivity.screenHeight720p / 2);

                                    LogUtils.logD(TAG, "yoyo-OutOfMemoryError-inSampleSize =  " + options.inSampleSize);
                                    options.inJustDecodeBounds = false;
                                    if (options.outWidth / options.inSampleSize == 0
                                            || options.outHeight / options.inSampleSize == 0) {
                                        options.inSampleSize = 1;
                                    }
                                    bitmap = BitmapFactory.decodeFile(path,
                                            options);
                                    if (bitmap != null) {
                                        if (options.inSampleSize > 1
                                                && bitmap.getWidth() == bitmapCache.bitmapSize.width
                                                && bitmap.getHeight() == bitmapCache.bitmapSize.height) {
                                            bitmapCache.bitmap = regenerateSuitableBitmap(
                                                    OUT_OF_MEMORY_ERROR_PIC,
                                                    bitmap);

                                        } else if (bitmap.getWidth() > PhotoGalleryActivity.screenWidth720p / 2
                                                || bitmap.getHeight() > PhotoGalleryActivity.screenHeight720p / 2) {
                                            // resize
                                            bitmapCache.bitmap = regenerateSuitableBitmap(
                                                    OUT_OF_MEMORY_ERROR_PIC,
                                                    bitmap);
                                        } else {
                                            bitmapCache.bitmap = bitmap;
                                        }
                                    }
                                    addToMemoryCache(holder.viewItem.e_path,
                                            bitmapCache);
                                } catch (Exception e1) {
                                    setFailImageView(holder);
                                } catch (Throwable e1) {
                                    setFailImageView(holder);
                                }
                            }
                        }
                        // Runs after both the normal and the fallback path, whenever a temporary
                        // path was produced.
                        decryptIm.deleteTmpPic();
                    }
                } else {
                    LogUtils.logE(TAG, "mDecryptIm.init fail");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute (String result) {
            super.onPostExecute(result);
            // Nothing is shown when decryption or decoding left no bitmap; the thumbnail stays in
            // place.
            if (bitmapCache != null && bitmapCache.bitmap != null) {
                // Matches the check in doInBackground: a bitmap still at full source size despite
                // a sample factor is not shown.
                if (inSampleSize > 1
                        && bitmapCache.bitmap.getWidth() == bitmapCache.bitmapSize.width
                        && bitmapCache.bitmap.getHeight() == bitmapCache.bitmapSize.height) {
                    LogUtils.logE(TAG, "yoyo inSampleSize fail");
                } else {
                    holder.imageView.setImageXY(bitmapCache.bitmap.getWidth(),
                            bitmapCache.bitmap.getHeight(),
                            bitmapCache.bitmapSize);
                    holder.imageView.setImage(bitmapCache.bitmap, false);
                }
            }
            // The queue advances whether or not an image was shown, so a failed item does not
            // stall later ones.
            if (mNextVH != null) {
                mNowVH = mNextVH;
                mNextVH = null;
                mHandler.sendMessage(mHandler
                        .obtainMessage(Constants.MSG_IMAGE_PREVIEW_DECODE_DELAY, mNowVH));
            } else {
                mNowVH = null;
            }
        }
    }

    /**
     * Scratch entry shared by getView calls; it holds the thumbnail for the most recently bound
     * view.
     */
    BitmapCache mTmbBitmapCache;

    /**
     * cancel(false) does not interrupt a decode already running; AsyncTask then calls onCancelled
     * instead of onPostExecute for that task.
     */
    public void updateView (ViewHolderGallery vh) {
        if (mBitmapDecodeTask != null) {
            mBitmapDecodeTask.cancel(false);
            mBitmapDecodeTask = null;
        }

        if (mBitmapDecodeTask == null) {
            mBitmapDecodeTask = new BitmapDecodeTask(vh);
            mBitmapDecodeTask.execute();
        }
    }

    /**
     * Calculate the inSampleSize
     */
    public int calculateInSampleSize (BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // The result need not be a power of two; BitmapFactory rounds it down to one, so a
        // computed 3 decodes at 2. That is why the caller may still need to scale the result.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the largest ratio as inSampleSize value
            inSampleSize = Math.max(widthRatio, heightRatio);
        }

        return inSampleSize;
    }

    /**
     * Scales by the smaller fitting ratio: 2000x1500 against a 1280x720 target gives min(0.64,
     * 0.48)=0.48, or 960x720. Halved targets use integer division before the float cast, and an
     * unknown type leaves the scale at 0.
     */
    private Bitmap regenerateSuitableBitmap (String type, Bitmap bitmap) {
        float recalculateScale = 0.0f;

        if (type.equals(NOMAL_PIC)) {
            recalculateScale = Math
                    .min((float) PhotoGalleryActivity.screenWidth720p
                            / bitmap.getWidth(),
                            (float) PhotoGalleryActivity.screenHeight720p
                                    / bitmap.getHeight());
        } else if (type.equals(OUT_OF_MEMORY_ERROR_PIC)) {
            recalculateScale = Math
                    .min((float) (PhotoGalleryActivity.screenWidth720p / 2)
                            / bitmap.getWidth(),
                            (float) (PhotoGalleryActivity.screenHeight720p / 2)
                                    / bitmap.getHeight());
        }

        return BitmapUtils.resizeBitmapByScale(
                bitmap, recalculateScale, true);
    }

    /**
     * Stored as the view's tag; the decode queue and BitmapDecodeTask reach the view and its row
     * data through it.
     */
    public static class ViewHolderGallery {
        PhotoImageView imageView;
        ViewItem viewItem;
        int mPositon;
    }

    /**
     * Holds one cursor row's encrypted path, original path and name.
     */
    public static class ViewItem {
        String e_path;
        String o_path;
        String e_name;
    }

    /**
     * Pairs a decoded bitmap with the source image's original dimensions; both caches size entries
     * by this bitmap, so it must be non-null to be stored.
     */
    public class BitmapCache {
        private Bitmap bitmap;
        private DecryptUtils.BitmapSize bitmapSize;

        public void setBitmap (Bitmap bt) {
            bitmap = bt;
        }

        public void setBitmapSize (DecryptUtils.BitmapSize bsize) {
            bitmapSize = bsize;
        }
    }
}
