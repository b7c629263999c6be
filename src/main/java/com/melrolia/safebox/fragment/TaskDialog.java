/*
 * Runs a confirmation dialog that, once the user presses OK, deletes, restores or encrypts a set
 * of media items chosen by row id, or encrypts one image given by path. The constructors fix the
 * mode, the media type, the selected ids and the target album. onSaveInstanceState and onCreate
 * carry these values across re-creation of the fragment. The OK button starts DoTask, which shows
 * a progress dialog through CommonDlgFragment2 and works through the ids on a background thread,
 * removing each handled id from the shared mCheckedItems list. A message to mProcessCancelHandler
 * sets the volatile mIsCancel flag, which the loops check between items; when the task ends, its
 * handler dismisses the dialogs, reports success, failure or cancel to the hosting BaseActivity
 * and stops EmptyService.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.filescanner.FileDataBase;
import com.melrolia.safebox.model.DecryptUtils;
import com.melrolia.safebox.model.EncryptUtils;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.service.EmptyService;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MyAsyncTask;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class TaskDialog extends DialogFragment{
    /**
     * Values for mMode. They choose the confirmation text, the progress title and which worker
     * runs. doInBackground has no case for SETTING_ID_AUTH_MODIFY, so in that mode only the
     * confirmation text changes and the task returns true without doing any work.
     */
    public static final int DELETE_DIALOG = 0;
    public static final int RESTORE_DIALOG = 1;
    public static final int ENCODE_DIALOG = 2;
    public static final int SETTING_ID_AUTH_MODIFY = 5;
    
    private static final String TAG = "TaskDialog";
    
    /**
     * Set in onCreate. It receives the final onActivityNotify result and is the Context for the
     * wait dialog; the cast there needs the host to be a BaseActivity.
     */
    private BaseActivity mActivityHandler;
    /**
     * Row ids to process, shared between the UI thread and the worker thread. The worker removes
     * each id once it is handled, so every access is synchronized on the list itself, and
     * onSaveInstanceState saves only the ids that are still present.
     */
    private ArrayList<Long> mCheckedItems;
    private Handler mHandler;
    /**
     * Both stay -1 until a constructor or onCreate sets them. For mType, 0 selects image tables, 1
     * selects video tables, and 4 selects image rows matched by album id.
     */
    private int mMode = -1;
    private int mType = -1;
    /**
     * Written on the UI thread by mProcessCancelHandler and read by the worker loops, hence
     * volatile.
     */
    private volatile boolean mIsCancel = false;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mCancelDialog;
    private DoTask mTask;
    /**
     * mCount is the denominator shown in progress text. mErrorCount is incremented by the workers
     * and is passed to the activity when the task fails.
     */
    private long mCount = 0;
    private int mErrorCount = 0;
    /**
     * Album id handed to EncryptUtils. It defaults to 1 when no constructor or saved state
     * supplies one.
     */
    protected long mAlbumID = 1;
    private String mOneImagePath;
    /**
     * Set only by the image-path constructor. In ENCODE_DIALOG mode it makes the task encrypt
     * mOneImagePath alone instead of the ids.
     */
    private boolean mIsOneImage = false;
    /**
     * Used when the framework re-creates the fragment; the fields are then refilled from the saved
     * Bundle in onCreate.
     */
    public TaskDialog() {
    }

    /**
     * The list is held by reference, not copied, so the worker's removals also change the caller's
     * list.
     */
    public TaskDialog(FragmentManager fm, ArrayList<Long> checkedItems, int mode, int type) {
        mCheckedItems = checkedItems;
        mMode = mode;
        mType = type;
    }
    
    public TaskDialog(FragmentManager fm, ArrayList<Long> checkedItems, Handler handler, int mode, int type) {
        mCheckedItems = checkedItems;
        mHandler = handler;
        mMode = mode;
        mType = type;
    }
    
    public TaskDialog(FragmentManager fm, ArrayList<Long> checkedItems, Handler handler, int mode, int type,long albumID) {
        mCheckedItems = checkedItems;
        mHandler = handler;
        mMode = mode;
        mType = type;
        mAlbumID = albumID;
    }
    
    /**
     * Single-image form. The image path, not mCheckedItems, drives encryption, and mCount becomes
     * 1.
     */
    public TaskDialog(FragmentManager fm, ArrayList<Long> checkedItems, Handler handler, int mode, int type,String imagePath,long albumID) {
        mCheckedItems = checkedItems;
        mHandler = handler;
        mMode = mode;
        mType = type;
        mOneImagePath = imagePath;
        mIsOneImage = true;
        mAlbumID = albumID;
    }

    /**
     * Handed to the progress dialog. Any message marks the run as cancelled. If a task exists and
     * no wait dialog is shown yet, it also opens a non-cancelable wait dialog that stays up until
     * the task's result handler dismisses it. The flag is checked only between items, so the item
     * in progress still finishes.
     */
    private Handler mProcessCancelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
         
            if (mCancelDialog == null&&mTask!=null) {
                mCancelDialog = createCancelDlg(mActivityHandler);
                mCancelDialog.show();
                
            }
            mIsCancel = true;
        }
    };

    /**
     * Builds the wait dialog only once and returns the existing one on later calls, so repeated
     * cancel messages never stack dialogs.
     */
    private ProgressDialog createCancelDlg(Context context) {
        if (mCancelDialog == null) {
            mCancelDialog = new ProgressDialog(mActivityHandler);
            mCancelDialog.setMessage(mActivityHandler
                    .getString(R.string.progress_wait_message));
            mCancelDialog.setCancelable(false);
        }
        return mCancelDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the state written by onSaveInstanceState. If a key is missing, the mode falls
        // back to 0 (DELETE_DIALOG) and the album to 1. The list is cleared before the ids are
        // parsed back from strings, so restored ids are never appended to stale ones.
        mActivityHandler = (BaseActivity)getActivity();
        if(savedInstanceState != null){
            if(mCheckedItems == null){
                mCheckedItems = new ArrayList<Long>();
            }
            mCheckedItems.clear();
            mMode = savedInstanceState.getInt("mode",0);
            mType = savedInstanceState.getInt("type",0);
            mAlbumID = savedInstanceState.getLong("album_id",1);
            mOneImagePath = savedInstanceState.getString("image_path");
            mIsOneImage = savedInstanceState.getBoolean("one_image", false);
            ArrayList<String> list = savedInstanceState.getStringArrayList("list");
            if(list != null){
                for (String s : list) {
                    mCheckedItems.add(Long.valueOf(s));
                }
            }
        }
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The ids are copied under the list lock because the worker may be removing entries at the
        // same moment. When the list is null the "list" key is left out, and onCreate then
        // restores an empty list.
        ArrayList<String> list = new ArrayList<String>();
        if(mCheckedItems != null){
            synchronized (mCheckedItems) {
                for (Long i : mCheckedItems) {
                    list.add(String.valueOf(i));
                }
            }
            outState.putStringArrayList("list", list);
        }
        outState.putInt("mode", mMode);
        outState.putInt("type", mType);
        outState.putLong("album_id", mAlbumID);
        outState.putString("image_path", mOneImagePath);
        outState.putBoolean("one_image", mIsOneImage);
        super.onSaveInstanceState(outState);
    }
    /**
     * The title is chosen by mode, and the dialog is shown through static CommonDlgFragment2
     * helpers with progress 0. The task later updates it with setMessage and closes it with
     * dismissDlgFragment, so the dialog is never held here.
     */
    private ProgressDialog createProgressDlg(Context c) {
        int resIdTitle = R.string.delete_title;
        
        switch (mMode) {
            case DELETE_DIALOG:
                resIdTitle = R.string.delete_title; 
                break;
            case RESTORE_DIALOG:
                resIdTitle = R.string.restore_title;
                break;
            case ENCODE_DIALOG:
                resIdTitle = R.string.encode_title;
                break;
            default:
                break;
        }
        
        CommonDlgFragment2
                .showCustPrgDlg(mActivityHandler,
                        resIdTitle, 0L,
                        mProcessCancelHandler, CommonDlgFragment2.PROGRESS_LOADING);
        
        return null;
                
    }

    @Override
    public void onDestroy() {
        LogUtils.logI(TAG, "onDestroy");
        super.onDestroy();
        
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts from the delete texts and overrides them by mode. An unknown mode therefore shows
        // the plain delete confirmation.
        int resIdTitle = R.string.delete_title_confirm;
        int resIdMsg = R.string.delete_msg_confirm;
        switch (mMode) {
            case DELETE_DIALOG:
                // type 4 is an album
                if(mType == 4){
                    resIdTitle = R.string.delete_title_confirm_album;
                    resIdMsg = R.string.delete_msg_confirm_album;
                }else{
                    resIdTitle = R.string.delete_title_confirm;
                    resIdMsg = R.string.delete_msg_confirm;
                }
                
                break;
            case RESTORE_DIALOG:
                resIdTitle = R.string.restore_title_confirm;
                resIdMsg = R.string.restore_msg_confirm;
                break;
            case ENCODE_DIALOG:
                resIdTitle = R.string.encode_title_confirm;
                resIdMsg = R.string.encode_msg_confirm;
                break;
            case SETTING_ID_AUTH_MODIFY:
                resIdTitle = R.string.setting_dialog_id_auth_title;
                resIdMsg = R.string.setting_dialog_id_auth_msg;
                break;
            default:
                break;
        }
        String message = "";
        LogUtils.logI(TAG,"onCreateDialog");
        // For the setting mode the message resource takes one format argument. That argument joins
        // the mode-switching text and the fingerprint text, each added only when its check passes,
        // and is empty when neither check passes.
        if(mMode == SETTING_ID_AUTH_MODIFY){
            String msgOther = "";
            if(Utils.isModeSwitchingEnable()){
                msgOther = getString(R.string.msg_mode_switching);
            }
            if(Utils.isApkInstalled(getActivity(), "com.melrolia.fingerprintmanager")){
            	msgOther = msgOther + getString(R.string.msg_fingerprint);
            }
            message = getActivity().getString(resIdMsg,msgOther);
        }else{
            message = getActivity().getString(resIdMsg);
        }
        String title = getActivity().getString(resIdTitle);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Each OK press creates a new task. mTask lets
                                // mProcessCancelHandler know a run is active, and the result
                                // handler clears it when the run ends.
                                mTask = new DoTask(getActivity());
                                mTask.execute();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).create();
        
    }

    /**
     * Runs the chosen worker off the UI thread and reports the result back through its own
     * Handler. The progress value is the 1-based position of the item being handled.
     */
    class DoTask extends MyAsyncTask<Void, Long, Boolean> {
        private static final int TASK_RESULT = 0;
        private Context mContext;

        public DoTask(Context context) {
            mContext = context;
        }
        
        @Override
        protected void onPreExecute() {
        	// Starts EmptyService, resets the counters and flag, and shows progress. With no
        	// single image and a null or empty list, none of this happens, yet doInBackground and
        	// onPostExecute still run.
        	if(mIsOneImage){
        		mContext.startService(new Intent(mContext,
                        EmptyService.class));
                mCount = 1;
                mErrorCount = 0;
                createProgressDlg(mContext);
                LogUtils.logI(TAG,"onPreExecute");
                mIsCancel = false;
        	}else{
        		if(mCheckedItems != null && mCheckedItems.size() > 0){
                    mContext.startService(new Intent(mContext,
                            EmptyService.class));
                    mCount = mCheckedItems.size();
                    mErrorCount = 0;
                    createProgressDlg(mContext);
                    LogUtils.logI(TAG,"onPreExecute");
                    mIsCancel = false;
                }
        	}
        	
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            
            
            int resIdMsg = R.string.delete_msg;
            
            switch (mMode) {
                case DELETE_DIALOG:
                    resIdMsg = R.string.delete_msg; 
                    break;
                case RESTORE_DIALOG:
                    resIdMsg = R.string.restore_msg;
                    break;
                case ENCODE_DIALOG:
                    resIdMsg = R.string.encode_msg;
                    break;
                default:
                    break;
            }
            
            String num = values[0]+"/"+mCount;
            CommonDlgFragment2.setMessage(mContext.getResources().getString(
                        resIdMsg, num));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An exception from any worker adds one more error on top of those the worker already
            // counted, and the result becomes false.
            boolean result = true;
            try {
                switch (mMode) {
                    case DELETE_DIALOG:
                        result =  doDelete();
                        break;
                    case RESTORE_DIALOG:
                        result =  doRestore();
                        break;
                    case ENCODE_DIALOG:
                    	
                    	if(mIsOneImage){
                    		 result = doOneEncodeImage();
                    	}else{
                    	    result = doEncode();
                    	}
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                mErrorCount++;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtils.logI(TAG,"onPostExecute");
            // The result is posted with a 10 ms delay to mDialogHanlder. That handler is built
            // with the no-argument Handler constructor, so it uses the Looper of the thread that
            // created the task, which is the UI thread when started from the OK button.
            Message msg = new Message();
            msg.what = TASK_RESULT;
            msg.obj = result;
            mDialogHanlder.sendMessageDelayed(msg, 10);
        }

        /**
         * Handles TASK_RESULT: it dismisses the progress and wait dialogs, clears mTask, reports
         * to the activity, resets mIsCancel and stops EmptyService.
         */
        private Handler mDialogHanlder = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TASK_RESULT:
                        boolean result = (Boolean)msg.obj;
                      
                        LogUtils.logI(TAG, "mDialogHanlder dismissDlgFragment");
                        CommonDlgFragment2.dismissDlgFragment();
                       
                        if(mCancelDialog != null && mCancelDialog.isShowing()){
                            mCancelDialog.dismiss();
                            mCancelDialog = null;
                        }

                        if(mTask != null){
                            mTask = null;
                        }
                        // Cancel takes priority over the result, so MSG_DIALOG_CANCEL is sent even
                        // when some items were already processed. On success the mode is reported;
                        // on failure the error count is reported.
                        if(!mIsCancel){
                            if (!result) {
                                if(mActivityHandler != null){
                                    mActivityHandler.onActivityNotify(Constants.MSG_DIALOG_FAIL, mErrorCount);
                                }
                            } else {
                                if(mActivityHandler != null){
                                    mActivityHandler.onActivityNotify(Constants.MSG_DIALOG_OK, mMode);
                                }
                            }
                            
                        }else {
                            if(mActivityHandler != null){
                                mActivityHandler.onActivityNotify(Constants.MSG_DIALOG_CANCEL,null);
                            }
                        }
                        mIsCancel = false; 
                        mContext.stopService(new Intent(mContext,
                                EmptyService.class));
                        break;

                    default:
                        break;
                }
            }
        };

        /**
         * For each id, it deletes the encrypted file behind every matching row and then deletes
         * the rows. With type 4 the id is an album: all its image rows go and the album row is
         * deleted too, except for album 1, whose row is kept. The method returns true; failures
         * surface only as exceptions.
         */
        private boolean doDelete() {
            boolean result = true;
            Uri contentUri = null;
            String SELECTION = "";
            String E_PATH = "";
            switch (mType) {
                case 0:
                    contentUri = Safebox.Image.CONTENT_URI;
                    SELECTION = "_id=? ";
                    E_PATH = "e_path";
                    break;
                case 1:
                    contentUri = Safebox.Video.CONTENT_URI;
                    SELECTION = "_id=? ";
                    E_PATH = "e_path";
                    break;
                case 4:
                    contentUri = Safebox.Image.CONTENT_URI;
                    SELECTION = "e_album_id=? ";
                    E_PATH = "e_path";
                    break;
                default:
                    break;
            }
            Cursor cursor = null;
            int count = mCheckedItems.size();
            long[] id = new long[count];
            int k = 0;
            // Copies the ids in reverse order, so [10, 20, 30] is processed as 30, 20, 10. The
            // fixed snapshot also keeps the indices stable while ids are removed from the shared
            // list during the loop.
            for (int i = count - 1; i >= 0; i--) {
                id[k] = mCheckedItems.get(i);
                k++;
            }
            for (int i = 0; i < count && !mIsCancel; i++) {
                publishProgress((long)(i+1));
                long index = id[i];
                String[] SELECTIONARGS = new String[]{
                    String.valueOf(index)
                };
                try {
                    cursor = mContext.getContentResolver().query(
                            contentUri, null, SELECTION, SELECTIONARGS, null);
                    if(cursor != null && cursor.getCount() > 0){
                        if(cursor.moveToFirst()){
                            int countdel = cursor.getCount();
                            // Each row's file is deleted only if it is a regular file. Its rows
                            // are then deleted by e_path whether or not the file existed.
                            for(int j=0;j<countdel && !mIsCancel; j++){
                                if(cursor.moveToPosition(j)){
                                    String e_path = cursor.getString(cursor.getColumnIndex(E_PATH));
                                    File file = new File(e_path);
                                    if(file.exists() && file.isFile()){
                                        file.delete();
                                    }
                                    mContext.getContentResolver().delete(contentUri,
                                            "e_path=? ", new String[]{
                                                e_path
                                            });
                                }
                            }
                            // Skipped if cancel arrives partway through the rows, so the remaining
                            // rows of this id survive.
                            if(!mIsCancel){
                                //删除数据库
                            
                                mContext.getContentResolver().delete(contentUri,
                                    SELECTION, new String[]{
                                        String.valueOf(index)
                                    });
                            }
                            
                            
                        }
                    
                    }
                    if(!mIsCancel){
                        if(mType == 4 && index != 1){
                            mContext.getContentResolver().delete(Safebox.Album.CONTENT_URI,
                                    "_id=? ", new String[]{
                                        String.valueOf(index)
                                    });
                        }
                    }
                    // The id leaves the list even when the query matched no rows.
                    synchronized (mCheckedItems) {
                        mCheckedItems.remove(Long.valueOf(index));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                
            }

            return result;
        }

        /**
         * Decrypts each matching encrypted file back to its original path, queues that path with
         * FileDataBase and deletes the row by e_path. A row whose encrypted file is missing is
         * left in place. The id is removed from the list only when the query returned rows. A
         * CursorIndexOutOfBoundsException is logged and leaves the id in the list. The file scan
         * at the end starts even after a cancel.
         */
        private boolean doRestore() {
            boolean result = true;
            Uri contentUri = null;
            String SELECTION = "";
            String E_PATH = "";
            String O_PATH = "";
            switch (mType) {
                case 0:
                    contentUri = Safebox.Image.CONTENT_URI;
                    SELECTION = "_id=? ";
                    E_PATH = "e_path";
                    O_PATH = "o_path";
                    break;
                case 1:
                    contentUri = Safebox.Video.CONTENT_URI;
                    SELECTION = "_id=? ";
                    E_PATH = "e_path";
                    O_PATH = "o_path";
                    break;
                case 4:
                    contentUri = Safebox.Image.CONTENT_URI;
                    SELECTION = "e_album_id=? ";
                    E_PATH = "e_path";
                    O_PATH = "o_path";
                    break;
                default:
                    break;
            }
            Cursor cursor = null;
            int count = mCheckedItems.size();
            long[] id = new long[count];
            int k = 0;
            for (int i = count - 1; i >= 0; i--) {
                id[k] = mCheckedItems.get(i);
                k++;
            }
            for (int i = 0; i < count && !mIsCancel; i++) {
                publishProgress((long)(i+1));
                long index = id[i];
                String[] SELECTIONARGS = new String[]{
                    String.valueOf(index)
                };
                try{
                    cursor = mContext.getContentResolver().query(
                            contentUri, null, SELECTION, SELECTIONARGS, null);
                    if(cursor != null && cursor.getCount() > 0){
                        if(cursor.moveToFirst()){
                            int countRestore = cursor.getCount();
                            boolean isfile = false;
                            for(int j=0;j<countRestore && !mIsCancel; j++){
                            	if(cursor.moveToPosition(j)){
                            		String o_path = cursor.getString(cursor.getColumnIndex(O_PATH));
                            		String e_path = cursor.getString(cursor.getColumnIndex(E_PATH));
                            		// without SD card write access, restore into the internal backup folder
                            		if(!Utils.hasSDWritePermission(mContext.getApplicationContext())){
                            			if(SDCardUtils.checkIsSDPath(mContext, o_path)){
                            				String name = new File(o_path).getName();
                            				o_path = Environment.getExternalStorageDirectory() + "/SafeBox/"+name;
                            			}
                            		}
                                    File file = new File(e_path);
                                    if(file.exists() && file.isFile()){
                                        isfile = true;
                                        DecryptUtils deEntry = new DecryptUtils();
                                       
                                        deEntry.init(mContext,e_path,mType,DecryptUtils.RESTORE,o_path);
                                        deEntry.doDecrypt();
                                        FileDataBase.addItem2Queue(o_path, false, new File(o_path).isDirectory());
                                        mContext.getContentResolver().delete(contentUri,
                                                "e_path=? ", new String[]{
                                                    e_path
                                                });
                                    }
                            	}
                            }
                            
                            if(!mIsCancel){
                                // The id-wide row delete runs only for types other than 4, and
                                // only if at least one file was decrypted. For albums, the rows
                                // were already deleted one by one.
                                if(isfile){
                                    if(mType != 4){
                                        //删除数据库
                                        int flag = mContext.getContentResolver().delete(contentUri,
                                            SELECTION, new String[]{
                                                String.valueOf(index)
                                            });
                                        LogUtils.logW(TAG, "delete db :" + flag);
                                    }
                                }
                            }
                            
                          
                        }
                        synchronized (mCheckedItems) {
                            mCheckedItems.remove(Long.valueOf(index));
                        }
                    }
                  
                }catch(CursorIndexOutOfBoundsException e){
                    LogUtils.logE(TAG, "CursorIndexOutOfBoundsException:" + e);
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                
            }
            FileDataBase.startFileScan();
            return result;
        }
        
        /**
         * Publishes "1/1", then encrypts the single path with EncryptUtils. An init failure or a
         * missing file counts one error and returns false. The MediaStore is not touched here.
         */
        private boolean doOneEncodeImage(){
        	boolean result = true;
        	publishProgress((long)(1));
        	File file = new File(mOneImagePath);
        	if(file.exists() && file.isFile()){
        		EncryptUtils entry = new EncryptUtils(mAlbumID);
                if (!entry.init(mContext, mOneImagePath, mType)) {
                    //加密错误，不删除媒体库
                    result = false;
                    mErrorCount++;
                } else {
                    entry.onEnd(100);
                }
        	}else{
                result = false;
                mErrorCount++;
            }
        	return result;
        }
        
        /**
         * Reads each source path from the MediaStore _data column of the row id and encrypts that
         * file with EncryptUtils. After each handled item, it deletes the media row from the Files
         * table, where image and video rows share their _id.
         */
        private boolean doEncode() {
            boolean result = true;
            Uri contentUri = null;
            String SELECTION = "";
            String O_PATH = "";
            switch (mType) {
                case 0:
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    SELECTION = "_id=? ";
                    O_PATH = "_data";
                    break;
                case 1:
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    SELECTION = "_id=? ";
                    O_PATH = "_data";
                    break;
                default:
                    break;
            }
            int count = mCheckedItems.size();
            long[] id = new long[count];
            int k = 0;
            for (int i = count - 1; i >= 0; i--) {
                id[k] = mCheckedItems.get(i);
                k++;
            }
            // Acquired once for the whole loop and released in the outer finally. If it is null,
            // media rows are never deleted, but ids are still removed.
            ContentProviderClient cpClient = 
                    mContext.getContentResolver().acquireContentProviderClient(contentUri);
            try {
            for (int i = 0; i < count && !mIsCancel; i++) {
                publishProgress((long)(i+1));
                long index = id[i];
                Uri uri = ContentUris.withAppendedId(contentUri, index);
                Cursor c = mContext.getContentResolver().query(uri,null,null, null, null);
                try{
                    // An id with no MediaStore row is dropped from the list silently, without
                    // counting an error.
                    if (c == null || (c.getCount()<=0)) {
                        synchronized (mCheckedItems) {
                            mCheckedItems.remove(Long.valueOf(index));
                        }
                        continue;
                    }
                    // A query by appended id returns at most one row, so the first row is the only
                    // one read.
                    c.moveToPosition(0);
                    String o_path = c.getString(c.getColumnIndex(O_PATH));
                    File file = new File(o_path);
                    if(file.exists() && file.isFile()){
                        // Images of at least FileUtils.GB_SIZE bytes and videos above 2147483647
                        // bytes are rejected. Like an encryption failure, a rejection counts one
                        // error and skips both the media-row delete and the id removal, so the id
                        // stays in mCheckedItems.
                        if (mType == 0 && file.length() >= FileUtils.GB_SIZE) {
                            LogUtils.logE(TAG,"src > 1GB---src:"+o_path);
                            result = false;
                            mErrorCount++;
                            continue;
                        }
                        else if (mType == 1 && file.length() > 2147483647L) {
                            LogUtils.logE(TAG,"src > 2GB---src:"+o_path);
                            result = false;
                            mErrorCount++;
                            continue;
                        }
                        EncryptUtils entry = new EncryptUtils(mAlbumID);
                        if (!entry.init(mContext, o_path, mType)) {
                            //加密错误，不删除媒体库
                            result = false;
                            mErrorCount++;
                            continue;
                        }
                        entry.onEnd();
                    }else{
                            LogUtils.logE(TAG, "src is not exists---src:" + o_path);
                            result = false;
                            mErrorCount++;
                    }
                    
                    // A RemoteException is only printed, and the id is still removed afterwards.
                    if(cpClient != null)
                       try {
                        cpClient.delete(MediaStore.Files.getContentUri("external"), SELECTION, new String[]{
                            String.valueOf(index)
                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                   
                    
                    synchronized (mCheckedItems) {
                        mCheckedItems.remove(Long.valueOf(index));
                    }
                }finally{
                    if(c != null)
                        c.close();
                }
            }
            } finally {
            if(cpClient != null)
                cpClient.release();
            }
            return result;
        }

        /**
         * Returns true without doing any work.
         */
        private boolean doSettingBackup() {
            return true;
        }

        private boolean doSettingRestore() {
            return true;
        }
    }
}
