package com.melrolia.safebox.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.filescanner.FileDataBase;
import com.melrolia.safebox.model.EncryptUtils;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MyAsyncTask;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class ShareSolveActivity extends Activity {
    private static final String TAG = "ShareSolveActivity";
    /**
     * SEND_SINGLE and SEND_MULTIPLE also serve as the image and video codes returned by
     * CheckFileTypeInDataBase, with SEND_SINGLE + 2 for other files.
     */
    public static final int SEND_SINGLE = 1;
    public static final int SEND_MULTIPLE = 2;

    private Context mContext;
    private DoTask mTask;
    private ProgressDialog mDownloadDialog;
    /**
     * Written by the dialog's Cancel button on the UI thread and read by the encode loops on the
     * background thread, hence volatile; each loop checks it before every item.
     */
    private volatile boolean mIsCancel = false;
    /**
     * Counts items that could not be encrypted: missing sources, failed encryption or size limits.
     * Together with finishFileSize it decides the final toast.
     */
    private int mErrorCount = 0;
    /**
     * Album ID passed to every EncryptUtils created for images and videos.
     */
    protected long mAlbumID = 1;
    /**
     * Per-category item counts fixed in onCreate. The encode loops use them as bounds, so when the
     * Cancel button zeroes them, the running loop ends and doEncode skips later categories.
     */
    private int mImageSize = 0;
    private int mVideoSize = 0;
    private int mFileSize = 0;

    private ArrayList<Uri> mImageUri = null;
    private ArrayList<Uri> mVideoUri = null;
    private ArrayList<Uri> mFileUri = null;
    private ArrayList<String> mImagePath = null;
    private ArrayList<String> mVideoPath = null;
    private ArrayList<String> mFilePath = null;
    private FileEncryptUtils mFileEncrypt = null;
    /**
     * Total items to encode and the denominator of the progress message; finishFileSize counts
     * successful items only.
     */
    private int totleFileSize = 0;
    private int finishFileSize = 0;
    /**
     * Counts items rejected for size. The dedicated large-file message appears only when this is
     * exactly 1 and the share held one item.
     */
    private int mLargeSizeError = 0;

    /**
     * Builds the progress dialog once and reuses it. It cannot be cancelled by the back key, so
     * its Cancel button is the only way to stop encoding. The message starts at zero over the
     * total, e.g. "0/5".
     */
    private ProgressDialog createDownloadDlg() {
        String msg = getString(R.string.encode_msg, "0/" + totleFileSize);
        if (mDownloadDialog == null) {
            mDownloadDialog = new ProgressDialog(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            mDownloadDialog.setTitle(getString(R.string.encode_title));
            mDownloadDialog.setMessage(msg);
            mDownloadDialog.setCancelable(false);
            mDownloadDialog.setButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Zeroing the counts as well as setting the flag makes the running loop
                        // fail its bound check on the next pass, and doEncode then skips any
                        // category not yet started.
                        mIsCancel = true;
                        mImageSize = 0;
                        mVideoSize = 0;
                        mFileSize = 0;
                    }
                });
        }
        return mDownloadDialog;
    }

    /**
    *
    * Sorts a shared file path into the image, video or other file lists.
    *
    * @param pathString file path.
    *
    * @return 1 for an image, 2 for a video, 3 for any other file, 0 on error.
    */
    private int CheckFileTypeInDataBase(String pathString) {
        Cursor cursor = null;
        Uri contentUri;
        String selection;
        String[] projection;
        try {
            // Looks the path up in the image table first, then in the video table; a path found in
            // neither is treated as a plain file.
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The selection compares the DATA column directly with the value from
            // Utils.getDBString, without selection arguments.
            selection = MediaStore.Images.ImageColumns.DATA + " = "
                + Utils.getDBString(pathString);
            projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Images.ImageColumns.DATA };
            cursor = mContext.getContentResolver()
                .query(contentUri, projection, selection, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                // Builds a content URI from the row ID, e.g. ID 42 gives the images URI ending in
                // /42, so the encode loop can later query it and parse the ID back with
                // ContentUris.parseId.
                Uri uri = ContentUris.withAppendedId(contentUri,
                    cursor.getLong(index));
                mImageUri.add(uri);
                mImagePath.add(pathString);
                return SEND_SINGLE;

            } else {
                // The first cursor is closed before the variable is reused; the finally block only
                // sees the second one.
                if (cursor != null) {
                    cursor.close();
                }
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.Video.VideoColumns.DATA + " = "
                    + Utils.getDBString(pathString);
                projection = new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Video.VideoColumns.DATA, };
                cursor = mContext.getContentResolver()
                    .query(contentUri, projection, selection, null, null);

                if(cursor!= null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                    Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(index));
                    mVideoUri.add(uri);
                    mVideoPath.add(pathString);
                    return SEND_SINGLE + 1;
                } else {
                    // Plain files keep only their path; doFilesEncode works from mFilePath.
                    mFilePath.add(pathString);
                    return SEND_SINGLE + 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when something in the try block throws; the path is then added to no list.
        return 0;
    }

    /**
     * Resolves a non-media content URI to a filesystem path by reading the DATA column of its
     * first row, querying with no projection. A missing row, a null value or a failed query leaves
     * the path null. The activity then shows an unsupported-share toast and finishes instead of
     * adding anything.
     */
    private void getFilePathInDataBase(Uri path) {
        Cursor cursor = null;
        String filePath = null;
        try {
            cursor = mContext.getContentResolver()
                .query(path, null, null, null, null);
            if(cursor!= null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                filePath = cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(cursor != null) {
            cursor.close();
        }
        if(filePath != null) {
            mFilePath.add(filePath);
        } else {
            Toast.makeText(this, getString(R.string.share_fail_nonsupport),
                Toast.LENGTH_LONG).show();
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        mImageUri = new ArrayList<Uri>();
        mVideoUri = new ArrayList<Uri>();
        mFileUri = new ArrayList<Uri>();
        mImagePath = new ArrayList<String>();
        mVideoPath = new ArrayList<String>();
        mFilePath = new ArrayList<String>();

        // The action decides between a single stream and multiple streams; any other action is
        // rejected with a failure toast.
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            Parcelable path = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (path != null) {
                // Content URIs are classified by substrings of their text. Media image or video
                // URIs go straight into their lists; anything else must first be resolved to a
                // path.
                if(path.toString().contains("content://")){
                    if(path.toString().contains("media/external/images")) {
                        mImageUri.add((Uri) path);
                    } else if(path.toString().contains("media/external/video")) {
                        mVideoUri.add((Uri) path);
                    } else {
                        mFileUri.add((Uri) path);
                        getFilePathInDataBase((Uri) path);
                    }
                }else if(path.toString().contains("file://")){
                    CheckFileTypeInDataBase(android.net.Uri.decode(path.toString().substring(7)));
                }else{
                    Toast.makeText(this, getString(R.string.share_fail),
                        Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(this, getString(R.string.share_fail_nonsupport),
                    Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Parcelable> paths = intent
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (paths != null && !paths.isEmpty()) {
                if (paths.size() > 0) {
                    // Each stream goes through the same classification as in the single case. An
                    // unrecognized scheme shows a toast and calls finish, but the loop goes on
                    // with the remaining items.
                    for(int i = 0; i < paths.size(); i++){
                        if(paths.get(i).toString().contains("content://")){
                            if(paths.get(i).toString().contains("media/external/images")) {
                                mImageUri.add((Uri) paths.get(i));
                            } else if(paths.get(i).toString().contains("media/external/video")) {
                                mVideoUri.add((Uri) paths.get(i));
                            } else {
                                mFileUri.add((Uri) paths.get(i));
                                getFilePathInDataBase((Uri) paths.get(i));
                            }
                        }else if(paths.get(i).toString().contains("file://")){
                            CheckFileTypeInDataBase(android.net.Uri.decode(paths.get(i).toString().substring(7)));
                        }else{
                            Toast.makeText(this, getString(R.string.share_fail),
                                Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.share_fail_nonsupport),
                    Toast.LENGTH_LONG).show();
                finish();
            }

        } else {
            Toast.makeText(this, getString(R.string.share_fail),
                Toast.LENGTH_LONG).show();
            finish();
        }
        // mFileSize counts resolved paths in mFilePath, not mFileUri, since non-media content URIs
        // reach encoding only through their path.
        mImageSize = mImageUri.size();
        mVideoSize = mVideoUri.size();
        mFileSize = mFilePath.size();

        totleFileSize = mImageSize + mVideoSize + mFileSize - mErrorCount;
        // The progress dialog is built here so its message shows the final total; it is shown only
        // once the user confirms.
        createDownloadDlg();
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                 this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Nothing is encoded until the user confirms. OK starts DoTask and shows the progress
        // dialog; the negative button or cancelling the dialog closes the activity.
        builder.setTitle(R.string.share_encode_title).setMessage(R.string.encode_msg_confirm)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A new DoTask is created on the UI thread, which also binds its Handler field
                    // to the main looper so progress updates can touch the dialog.
                    mTask = new DoTask(mContext);
                    mTask.execute();
                    mDownloadDialog.show();
                    dialog.dismiss();
                }
            });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Runs the encoding off the UI thread. doInBackground always returns true, so onPostExecute
     * judges the outcome only from the shared counters.
     */
    class DoTask extends MyAsyncTask<Void, Long, Boolean> {
        private Context mContext;

        public DoTask(Context context) {
            this.mContext = context;
        }

        /**
         * Created when DoTask is constructed on the UI thread, so messages posted from the
         * background loops are handled there. It ignores msg.what and rebuilds the text from the
         * counters, e.g. finishFileSize 3, mErrorCount 1 and total 5 give "2/5".
         */
        private Handler mDialogHanlder = new Handler(){
        public void handleMessage(android.os.Message msg) {
                String tempMsg = getString(R.string.encode_msg, (finishFileSize - mErrorCount) + "/" + totleFileSize);
                mDownloadDialog.setMessage(tempMsg);
            }
        };

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean result = true;
            doEncode();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Three outcomes: every item finished with no errors; every item is accounted for as
            // finished or failed, with at least one failure; or neither, as after a cancel. In the
            // last case the generic failure toast is suppressed if the user cancelled. Example:
            // total 4, finished 3 and errors 1 give "1" followed by the share_fail_prompt text.
            if (mErrorCount <= 0  && finishFileSize == totleFileSize) {
                Toast.makeText(ShareSolveActivity.this,
                        getString(R.string.share_success), Toast.LENGTH_LONG)
                        .show();
            } else if(finishFileSize + mErrorCount == totleFileSize && mErrorCount > 0){
                // A single shared item rejected only for size gets its own message instead of the
                // error count.
                if(totleFileSize == 1 &&  mLargeSizeError == 1){
                    Toast.makeText(ShareSolveActivity.this,
                        getString(R.string.large_size_share_fail_prompt), Toast.LENGTH_LONG)
                        .show();
                }else{
                    Toast.makeText(ShareSolveActivity.this,
                        mErrorCount + getString(R.string.share_fail_prompt),
                        Toast.LENGTH_LONG).show();
                }
            } else {
                if(!mIsCancel){
                Toast.makeText(ShareSolveActivity.this,
                        getString(R.string.share_fail), Toast.LENGTH_LONG)
                        .show();
                }
            }
            // The activity closes whatever the outcome.
            finish();
        }

        /**
         * Encrypts each image URI. It reads the DATA path, skips missing files and files of at
         * least FileUtils.GB_SIZE bytes, encrypts the rest with EncryptUtils, then deletes the
         * MediaStore record by ID. Successful items advance finishFileSize and post a progress
         * message; failed ones only increment mErrorCount.
         */
        private void doImageEncode() {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String IMAGE_SELECTION = "_id=? ";
            String IMAGE_PATH = "_data";
            long[] ids = new long[mImageSize];
            ArrayList<Uri> deleteUri = new ArrayList<Uri>();

            // IDs are parsed up front; parseId reads the trailing row ID of each URI.
            for (int k = 0; k < mImageSize; k++) {
                ids[k] = ContentUris.parseId(mImageUri.get(k));
            }
            // One provider client serves every delete in the loop and is released after it.
            ContentProviderClient cpClient = mContext.getContentResolver()
                    .acquireContentProviderClient(contentUri);
            for (int i = 0; i < mImageSize && !mIsCancel; i++) {
                long index = ids[i];
                Uri uri = mImageUri.get(i);
                Cursor c = mContext.getContentResolver().query(uri, null, null,
                        null, null);
                try {
                    if (c != null && c.getCount() > 0) {
                        c.moveToPosition(0);
                        String o_path = c.getString(c.getColumnIndex(IMAGE_PATH));
                        File srcFile = new File(o_path);
                        if (srcFile.exists() && srcFile.isFile()) {
                            EncryptUtils entry = new EncryptUtils(mAlbumID);
                            if (srcFile.length() >= FileUtils.GB_SIZE) {
                                LogUtils.logE(TAG, "src > 1GB---src:" + o_path);
                                mLargeSizeError ++;
                                mErrorCount++;
                                // continue still runs the finally block, so the cursor is closed,
                                // but it skips the progress update.
                                continue;
                            }else if (!entry.init(mContext, o_path, EncryptUtils.IMAGE)) {
                                mErrorCount++;
                                continue;
                            } else {
                                // The item counts as encrypted only when init returns true; onEnd
                                // is then called before the media record is removed.
                                entry.onEnd();
                             }
                        } else {
                            mErrorCount++;
                            continue;
                        }
                        if (cpClient != null) {
                            try {
                                // The record is deleted through the Files table with the _id
                                // selection. A RemoteException is printed, and the item still
                                // counts as finished.
                                cpClient.delete(MediaStore.Files.getContentUri("external"),
                                        IMAGE_SELECTION, new String[] { String.valueOf(index) });
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        deleteUri.add(uri);
                    } else {
                        // A URI with no row is dropped without counting as finished or as an
                        // error. The totals in onPostExecute then no longer add up, and the
                        // generic failure branch is taken.
                        deleteUri.add(uri);
                        continue;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                finishFileSize ++;
                Message msg = new Message();
                msg.what = 1;
                mDialogHanlder.sendMessage(msg);
            }
            if (cpClient != null) {
                cpClient.release();
            }
            // Handled and vanished URIs are removed from mImageUri; items that failed stay in the
            // list.
            mImageUri.removeAll(deleteUri);
        }

        /**
         * Follows the same steps as doImageEncode for videos. The size check rejects files of at
         * least twice FileUtils.GB_SIZE, since it tests length > 2 * GB_SIZE - 1, computed in long
         * arithmetic through 2L.
         */
        private void doVideoEncode() {
            final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String VIDEO_SELECTION = "_id=? ";
            String VIDEO_PATH = "_data";

            long[] ids = new long[mVideoSize];
            ArrayList<Uri> deleteUri = new ArrayList<Uri>();
            for (int k = 0; k < mVideoSize; k++) {
                ids[k] = ContentUris.parseId(mVideoUri.get(k));
            }
            ContentProviderClient cpClient = mContext.getContentResolver()
                    .acquireContentProviderClient(contentUri);
            for (int i = 0; i < mVideoSize && !mIsCancel; i++) {
                long index = ids[i];
                Uri uri = mVideoUri.get(i);
                Cursor c = mContext.getContentResolver().query(uri, null,
                        null, null, null);
                try {
                    if (null != c && c.getCount() > 0) {
                        c.moveToPosition(0);
                        String o_path = c.getString(c.getColumnIndex(VIDEO_PATH));
                        File srcFile = new File(o_path);
                        if (srcFile.exists() && srcFile.isFile()) {
                            EncryptUtils entry = new EncryptUtils(mAlbumID);
                            if (srcFile.length() > (FileUtils.GB_SIZE *2L - 1)) {
                                LogUtils.logE(TAG, "src > 2GB---src:" + o_path);
                                mLargeSizeError ++;
                                mErrorCount++;
                                continue;
                            }else if (!entry.init(mContext, o_path, EncryptUtils.VIDEO)) {
                                mErrorCount++;
                                continue;
                            } else {
                                entry.onEnd();
                            }
                        } else {
                            mErrorCount++;
                            continue;
                        }
                        if (cpClient != null) {
                            try {
                                cpClient.delete(MediaStore.Files.getContentUri("external"),
                                        VIDEO_SELECTION, new String[] { String.valueOf(index) });
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        deleteUri.add(uri);
                    } else {
                        deleteUri.add(uri);
                        continue;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                finishFileSize ++;
                Message msg = new Message();
                msg.what = 1;
                mDialogHanlder.sendMessage(msg);
            }
            if (cpClient != null) {
                cpClient.release();
            }
            mVideoUri.removeAll(deleteUri);
        }

        /**
         * Encrypts other files and whole directories through FileEncryptUtils, handing it the
         * dialog handler. Each successful path is then queued in FileDataBase, and one file scan
         * starts after the loop, even when the user cancelled or nothing succeeded. The returned
         * flag is false if any item failed.
         */
        private boolean doFilesEncode() {
            boolean result = true;

            String OsrcPath;
            // The paths are copied into an array sized by mFileSize, the count taken in onCreate.
            String[] paths = new String[mFileSize];
            for(int i = 0; i < mFilePath.size(); i++){
                paths[i] = mFilePath.get(i);
            }
            for (int i = 0; i < mFileSize && !mIsCancel; i++) {
                // Publishes the one-based position of the current item, e.g. 1 for the first file.
                publishProgress((long) (i + 1));
                OsrcPath = paths[i];
                File srcFile = new File(OsrcPath);
                if(srcFile.exists()){
                    boolean isDir;
                    // Anything that exists but is not a regular file is encrypted as a directory.
                    if (srcFile.isFile()) {
                        mFileEncrypt = new FileEncryptUtils();
                        mFileEncrypt.init(mContext, OsrcPath, FileEncryptUtils.TYPE_FILE, mDialogHanlder);
                        if (!mFileEncrypt.onEnd()) {
                            mErrorCount++;
                            result = false;
                            continue;
                        }
                        isDir = false;
                    } else {
                        mFileEncrypt = new FileEncryptUtils();
                        mFileEncrypt.init(mContext, OsrcPath, FileEncryptUtils.TYPE_DIR, mDialogHanlder);
                        if (!mFileEncrypt.onEnd()) {
                            mErrorCount++;
                            result = false;
                            continue;
                        }
                        isDir = true;
                    }
                    FileDataBase.addItem2Queue(OsrcPath, true, isDir);
                    // The field is cleared once the item is queued, so it holds an instance only
                    // while an item is in progress.
                    mFileEncrypt = null;
                } else {
                    mErrorCount++;
                    result = false;
                    continue;
                }

                finishFileSize ++;
                Message msg = new Message();
                msg.what = 1;
                mDialogHanlder.sendMessage(msg);
            }
            FileDataBase.startFileScan();
            return result;
        }

        /**
         * Runs the categories in a fixed order: images, then videos, then files, each only if its
         * count is still above zero. The Cancel button zeroes the counts, so categories not yet
         * started are skipped.
         */
        public void doEncode() {
            if (mImageSize > 0) {
                doImageEncode();
            }
            if (mVideoSize > 0) {
                doVideoEncode();
            }
            if (mFileSize > 0) {
                doFilesEncode();
            }
        }
    }

}
