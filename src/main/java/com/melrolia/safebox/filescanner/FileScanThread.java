/*
 * Background HandlerThread that brings the external MediaStore files table in line with what is on
 * disk. startFileScan posts a message, and runScan drains FileDataBase's queue on this thread,
 * sorting items into folder syncs, pending deletions and pending file scans. It then flushes
 * deletions, empty folders and files in that order, repeating until the queue is empty. Scanner
 * callbacks arrive asynchronously, so the in-flight lists are used only through the synchronized
 * helpers. setScanEnbale can stop a running scan between steps through the static flags.
 */
package com.melrolia.safebox.filescanner;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.text.TextUtils;

import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileScanThread extends HandlerThread {
    private static final String TAG = "FileScanThread";
    /**
     * Read by FileDataBase before queuing anything and by runScan when it finishes; written by
     * setScanEnbale.
     */
    public static boolean gIsScanEnable = true;
    /**
     * Set when scanning is disabled mid-run; runScan, the provider writes and the scanner
     * submissions check it between steps so the run winds down early.
     */
    private static volatile boolean isNeedStopScan = false;
    /**
     * True only while runScan executes; setScanEnbale uses it to decide whether a stop request is
     * needed.
     */
    private static volatile boolean isScanRunning = false;

    /**
     * Disabling drops a pending start message and, if a scan is running, asks it to stop; the
     * queue itself is left as is. Enabling clears a stale stop request only when no scan is
     * running; otherwise runScan resets the flag itself on exit, since gIsScanEnable is then true.
     */
    public static void setScanEnbale(boolean enable) {
        gIsScanEnable = enable;
        if (!gIsScanEnable) {
            if (mHandler != null) {
                mHandler.removeMessages(MSG_START_SCANFILES);
            }
            if (isScanRunning) {
                isNeedStopScan = true;
            }
        } else {
            if (!isScanRunning) {
                isNeedStopScan = false;
            }
        }
    }

    private Context mContext;
    /**
     * One files-table row: its _ID, its _data path, and whether its format marks it as a folder.
     */
    class DB_Item {
        boolean isDir;
        long id;
        String path;

        public DB_Item(boolean isDir, long id, String path) {
            this.isDir = isDir;
            this.id = id;
            this.path = path;

        }
    }

    /**
     * Files waiting for the media scanner; flushed at 101 entries or at the end of a pass.
     */
    private List<String> mNeedScanFileList;
    /**
     * Paths whose rows are to be deleted together in one IN clause.
     */
    private List<String> mDelList;
    /**
     * Folders found empty or unlistable on disk, waiting for insertEmptyFolders2DB.
     */
    private List<String> mNeedScanEmptyFolderList;
    /**
     * Paths submitted but not yet completed; scanner callbacks remove entries from another thread,
     * so both in-flight lists go through the synchronized helpers.
     */
    private List<String> mScanningFileList;
    private List<String> mScanningFolderList;

    /* define msg id */
    public static final int MSG_START_SCANFILES = 1;

    /**
     * Static so setScanEnbale can reach it; null until onLooperPrepared runs, so startFileScan
     * called earlier posts nothing.
     */
    private static Handler mHandler = null;

    /**
     * Name of the MediaStore format column, looked up by reflection once per process and shared by
     * all queries and inserts.
     */
    private static String FILE_FORMAT = "";

    /**
     * A list is flushed once it grows past this size, that is at 101 entries.
     */
    private final int FILES_DELETE_COUNT = 100;

    private final int FILES_SCAN_COUNT = 100;

    /**
     * Every query, delete and insert in this class targets the external volume's files table.
     */
    private final Uri FILES_URI = Files.getContentUri("external");

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Bound to this thread's looper, so runScan and all provider work run here, one message at
        // a time.
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START_SCANFILES:
                        runScan();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void initThreadValues() {
        initFileFormatValue();
        initHandler();
    }

    /**
     * Runs on the new thread before its loop starts, so the format column and handler are ready
     * before any message is handled.
     */
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        LogUtils.logD(TAG, "onLooperPrepared");
        initThreadValues();

    }

    /**
     * The lists exist from construction, but the handler only after start() brings up the looper.
     */
    public FileScanThread(String name, Context context) {
        super(name);
        mNeedScanFileList = new ArrayList<String>();
        mDelList = new ArrayList<String>();
        mNeedScanEmptyFolderList =  new ArrayList<String>();
        mScanningFileList = new ArrayList<String>();
        mScanningFolderList = new ArrayList<String>();

        LogUtils.logD(TAG, "create " + TAG);
        mContext = context;

    }

    /**
     * Calls during a running scan just queue more messages; each later runScan picks up new items
     * or finds the queue empty and returns.
     */
    public void startFileScan() {
        LogUtils.logD(TAG, "startFileScan");
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_START_SCANFILES);
        }
    }

    /**
     * Each pass takes everything currently queued, classifies it, then flushes deletions before
     * inserts, so a rename's old path is removed before its new path is scanned. After a flush it
     * loops to catch items queued meanwhile, and exits when a pass finds the queue empty or a stop
     * was requested.
     */
    private void runScan() {
        isScanRunning = true;
        LogUtils.logE(TAG, "runScan");
        while (!isNeedStopScan) {
            List<UpdateItem> itemList = new ArrayList<UpdateItem>();
            // Draining into a local list means items added during processing wait for the next
            // pass.
            while (true) {
                UpdateItem item = FileDataBase.pollItem();
                if (item == null)
                    break;
                itemList.add(item);
            }
            if (!itemList.isEmpty()) {
                UpdateItem itemTmp;
                Iterator<UpdateItem> it = itemList.iterator();
                while (it.hasNext()) {
                    itemTmp = it.next();
                    // Folders are synced against the DB right away; single files are only
                    // collected into the pending lists.
                    if (itemTmp.isDirectory) {
                        scanFolder(itemTmp.path, itemTmp.isRemoved, itemTmp.isDirectory);
                    } else if (itemTmp.isRemoved) {
                        addItemToRemoveFileList(itemTmp.path);
                    } else {
                        addItem2InsertFileList(itemTmp.path);
                    }
                }
                // On a stop request the flush is skipped and the pending lists are wiped below.
                if (!isNeedStopScan) {
                    removeFileListInDB();
                    insertEmptyFolders2DB();
                    scanFiles2DB();
                    // 处理期间可能有新的任务进入队列，继续轮询
                    continue;
                }
            }
            break;
        }
        // Already polled items and pending or in-flight paths are discarded on stop; anything
        // still in the queue stays there.
        if (isNeedStopScan) {
            clearScanDataList();
        }
        // If scanning was re-enabled while this run was stopping, the stop flag is reset so the
        // next start works; if still disabled it stays set until setScanEnbale re-enables.
        if (gIsScanEnable) {
            isNeedStopScan = false;
        }
        isScanRunning = false;
    }

    /**
     * Reads the static FileColumns.FORMAT constant by reflection; any failure is only printed and
     * leaves the field unchanged.
     */
    private void initFileFormatValue() {
        if (TextUtils.isEmpty(FILE_FORMAT)) {
            Field filed;
            try {
                filed = MediaStore.Files.FileColumns.class
                        .getDeclaredField("FORMAT");
                FILE_FORMAT = (String) filed
                        .get(MediaStore.Files.FileColumns.class);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the _ID of the row whose _data equals path exactly, or -1 when there is no such row
     * or the query throws.
     */
    private long getIdFromPath(String path) {
        long rlt = -1;
        Cursor cursor = null;
        try {
            String[] projection = new String[] { Files.FileColumns._ID };
            String where = Files.FileColumns.DATA + " = ?";
            String[] selection = new String[] { path };
            cursor = mContext.getContentResolver().query(FILES_URI,
                    projection, where, selection, null);
            if (cursor != null && cursor.moveToFirst()) {
                rlt = cursor.getLong(cursor
                        .getColumnIndex(Files.FileColumns._ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return rlt;
    }

    /**
     * Deletes every row whose parent is the given id, then that row itself unless a stop was
     * requested; a negative id does nothing. Only direct children match, so deeper rows depend on
     * removeItemInDB_Recursive descending first.
     */
    private void removeSubItemsInDB(long parent) {
        if (parent >= 0) {
            String where = Files.FileColumns.PARENT + " = ?";
            String[] selection = new String[] { Long.toString(parent) };
            ContentProviderClient cpClient = mContext.getContentResolver()
                    .acquireContentProviderClient(FILES_URI);
            if (cpClient == null) {
                LogUtils.logE(TAG, "Not exist this uri");
            } else {
                try {
                    LogUtils.logD(TAG, "removeSubItemsInDB-->");
                    int count = cpClient.delete(FILES_URI, where,
                            selection);
                    if (!isNeedStopScan) {
                        cpClient.delete(FILES_URI, Files.FileColumns._ID
                                + " = ?", new String[]{Long.toString(parent)});
                    }
                    LogUtils.logD(TAG, "delete:[" + count + "] in DB");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Released after the deletes whether they succeed or throw RemoteException.
                cpClient.release();
            }
        }
    }

    /**
     * Walks the DB tree depth-first from item and checks each path on disk. Missing folders lose
     * their children and their own row at once, missing files are batched into mDelList, and for a
     * folder that still exists only its direct file children missing on disk are queued. E.g.
     * deleted folder A (id 5) holding A/x (id 9): recursion queues A/x, then removeSubItemsInDB(5)
     * deletes rows with parent 5 and row 5.
     */
    private void removeItemInDB_Recursive(DB_Item item) {
        if (item.id >= 0) {
            File fileCheck = new File(item.path);
            boolean isExist = fileCheck.exists();
            if (item.isDir) {
                List<DB_Item> itemsList = getSubItems(item.id);
                if (itemsList != null && !itemsList.isEmpty()) {
                    for (DB_Item loopItem : itemsList) {
                        removeItemInDB_Recursive(loopItem);
                    }
                }
            }
            if (!isExist) {
                if (item.isDir) {
                    removeSubItemsInDB(item.id);
                } else {
                    addItemToRemoveFileList(item.path);
                }
            } else if (item.isDir && isExist) {
                List<DB_Item> subFilesList = getSubFilesInDB(item.id);
                for (DB_Item loopSubfile : subFilesList) {
                    if (!new File(loopSubfile.path).exists()) {
                        addItemToRemoveFileList(loopSubfile.path);
                    }
                }
            }
        }
    }

    /**
     * Direct children of parent whose format is not the folder value, so only files; a failing
     * query returns whatever rows were read before it.
     */
    private List<DB_Item> getSubFilesInDB(long parent) {
        List<DB_Item> list = new ArrayList<DB_Item>();
        Cursor cursor = null;
        try {
            String[] projection = new String[] { Files.FileColumns._ID,
                    Files.FileColumns.DATA, FILE_FORMAT };
            String where = Files.FileColumns.PARENT
                    + " = ? AND " + FILE_FORMAT + " != ?";
            // FORMAT_ASSOCIATION 为文件夹的格式值
            String[] selection = new String[] { Long.toString(parent),
                    Long.toString(MtpConstants.FORMAT_ASSOCIATION) };
            cursor = mContext.getContentResolver().query(FILES_URI,
                    projection, where, selection, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    long id = cursor.getLong(cursor
                            .getColumnIndex(Files.FileColumns._ID));
                    String path = cursor.getString(cursor
                            .getColumnIndex(Files.FileColumns.DATA));
                    int type = cursor.getInt(cursor
                            .getColumnIndex(FILE_FORMAT));
                    list.add(new DB_Item(type == MtpConstants.FORMAT_ASSOCIATION,
                            id, path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return list;
    }

    /**
     * Same query without the format filter: all direct children, each flagged isDir from its
     * format.
     */
    private List<DB_Item> getSubItems(long parent) {
        List<DB_Item> list = new ArrayList<DB_Item>();
        Cursor cursor = null;
        try {
            String[] projection = new String[] { Files.FileColumns._ID,
                    Files.FileColumns.DATA, FILE_FORMAT };
            String where = Files.FileColumns.PARENT + " = ?";
            String[] selection = new String[] { Long.toString(parent) };
            cursor = mContext.getContentResolver().query(FILES_URI,
                    projection, where, selection, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    long id = cursor.getLong(cursor
                            .getColumnIndex(Files.FileColumns._ID));
                    String path = cursor.getString(cursor
                            .getColumnIndex(Files.FileColumns.DATA));
                    int type = cursor.getInt(cursor
                            .getColumnIndex(FILE_FORMAT));
                    list.add(new DB_Item(type == MtpConstants.FORMAT_ASSOCIATION,
                            id, path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return list;
    }

    /**
     * Walks the disk tree under path: every file goes to the insert list and every folder with no
     * entries to the empty-folder list. Non-empty folders are not added to either list themselves.
     */
    private void insertItems2DB(String path, boolean isDir) {
        if (!isDir) {
            addItem2InsertFileList(path);
        } else {
            File[] files = null;
            files = new File(path).listFiles();
            // listFiles returns null for an unreadable path or a non-directory; both are treated
            // like an empty folder.
            if (files == null || files.length == 0) {
                addItem2InsertFolderList(path);
            } else {
                for (File f : files) {
                    if (f.isDirectory()) {
                        insertItems2DB(f.getAbsolutePath(), true);
                    } else {
                        addItem2InsertFileList(f.getAbsolutePath());
                    }
                }
            }
        }

    }

    private void scanFolder(String path, boolean isRemove, boolean isDir) {
        /**
         * 先查询DB中的id：若已被删除则从DB中递归移除；
         * 否则在DB存在时先check文件夹，再将文件夹、文件插入DB。
         */
        LogUtils.logD(TAG, "scanFolder-path:[" + path + "] removed:["
                + isRemove + "]");

        // getIdFromPath gives -1 when there is no row; removal proceeds for any other id, while
        // the check branch needs id > 0, so an id of 0 takes the plain insert path.
        long id = getIdFromPath(path);
        if (isRemove) {
            if (id != -1) {
                removeItemInDB_Recursive(new DB_Item(isDir, id, path));
            }
        } else {
            // checkFolder first prunes stale rows and queues new children, then insertItems2DB
            // walks the disk again; paths still pending are skipped by addItem2InsertFileList.
            if (id > 0) {
                // 执行文件夹check函数
                checkFolder(path, id);
                // 插入文件夹、文件 到DB
                insertItems2DB(path, isDir);

            } else {
                insertItems2DB(path, isDir);
            }
        }
    }

    /**
     * Flushing at 101 paths keeps the IN clause bounded; the rest go out at the end of the pass.
     */
    private void addItemToRemoveFileList(String path) {
        mDelList.add(path);
        if (mDelList.size() > FILES_DELETE_COUNT) {
            removeFileListInDB();
        }
    }

    /**
     * Builds one _data IN (...) clause from all pending paths, each formatted by
     * Utils.getDBString, and deletes the matching rows. The list is cleared even when the delete
     * is skipped for a stop request or no client is available.
     */
    private void removeFileListInDB() {
        if (mDelList.isEmpty())
            return;

        LogUtils.logD(TAG, "removeFileListInDB:[" + mDelList.size() + "]");
        String where;
        String valueArray = "";
        for (String path : mDelList) {
            if (valueArray == "")
                valueArray += Utils.getDBString(path);
            else {
                valueArray += ", " + Utils.getDBString(path);
            }
        }
        where = Files.FileColumns.DATA + " In (" + valueArray
                + ")";
        ContentProviderClient cpClient = mContext.getContentResolver()
                .acquireContentProviderClient(FILES_URI);
        if (cpClient != null) {
            try {
                if (!isNeedStopScan) {
                    cpClient.delete(FILES_URI, where, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            LogUtils.logD(TAG, "removed [" + mDelList.size() + "]");
            cpClient.release();
        }
        mDelList.clear();

    }

    /**
     * A path already pending is ignored; the 101st distinct path triggers a scanner batch at once.
     */
    private void addItem2InsertFileList(String path) {
        if (!mNeedScanFileList.contains(path)) {
            mNeedScanFileList.add(path);
            if (mNeedScanFileList.size() > FILES_SCAN_COUNT) {
                scanFiles2DB();
            }
        }
    }

    /**
     * Duplicates are skipped; there is no size trigger, so this list is flushed only by
     * insertEmptyFolders2DB.
     */
    private void addItem2InsertFolderList(String path) {
        if (!mNeedScanEmptyFolderList.contains(path)) {
            mNeedScanEmptyFolderList.add(path);
        }

    }

    /**
     * Builds one row per folder with the folder format, no media type, size 0 and the folder's
     * name and modified time, and bulk-inserts them in one call. No scanner callback follows, so
     * the folders are released from mScanningFolderList here.
     */
    private void insertFolders2DB(List<String> folderList) {
        if (folderList.isEmpty()) {
            return;
        }
        ContentValues[] cvs = null;
        LogUtils.logD(TAG, "insertFolders2DB:[" + folderList.size() + "]");
        int i = 0;
        cvs = new ContentValues[folderList.size()];
        for (String path : folderList) {
            ContentValues values = new ContentValues();
            File file = new File(path);
            values.put(FILE_FORMAT, MtpConstants.FORMAT_ASSOCIATION);
            values.put(Files.FileColumns.MEDIA_TYPE,
                    Files.FileColumns.MEDIA_TYPE_NONE);
            values.put(Files.FileColumns.DATA, path);
            values.put(Files.FileColumns.TITLE, file.getName());
            values.put(Files.FileColumns.DATE_MODIFIED, file.lastModified());
            values.put(Files.FileColumns.SIZE, 0);

            cvs[i++] = values;
        }

        ContentProviderClient cpClient = mContext.getContentResolver()
                .acquireContentProviderClient(FILES_URI);
        if (cpClient != null) {
            try {
                if (!isNeedStopScan) {
                    cpClient.bulkInsert(FILES_URI, cvs);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            LogUtils.logD(TAG, "insert [" + i + "] folders!");
            cpClient.release();
        }

        // When stopping, the in-flight entries are left for clearScanDataList to wipe.
        if (!isNeedStopScan) {
            removeItemsSynchronized(mScanningFolderList, folderList);
        }
    }

    /**
     * Hands folders to the media scanner; each completion callback, arriving asynchronously,
     * releases the path from mScanningFolderList and, when a row was created, rewrites it with the
     * folder format and no media type.
     */
    private void scanFolders2DB(List<String> folderList) {
        if (folderList.isEmpty()) {
            return;
        }

        LogUtils.logD(TAG, "scanFolders2DB--->[" + folderList.size() + "]");
        String[] scanFolders = new String[folderList.size()];
        folderList.toArray(scanFolders);

        if (!isNeedStopScan) {
            MediaScannerConnection.scanFile(mContext, scanFolders, null,
                    new OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            removeItemSynchronized(mScanningFolderList, path);
                            if (uri != null && mContext != null) {
                                ContentValues values = new ContentValues();
                                values.put(FILE_FORMAT, MtpConstants.FORMAT_ASSOCIATION);
                                values.put(Files.FileColumns.MEDIA_TYPE,
                                        Files.FileColumns.MEDIA_TYPE_NONE);
                                mContext.getContentResolver().update(uri,
                                        values, null, null);
                            }
                        }
                    });

        }
    }

    /**
     * Drains the empty-folder list, skipping folders already in flight or gone from disk, and
     * marks the rest in flight. Names containing a dot go to the scanner and the rest are inserted
     * directly; e.g. /a/b.c is scanned and /a/b inserted. A stop request ends draining early,
     * leaving the remainder for clearScanDataList.
     */
    private void insertEmptyFolders2DB() {
        List<String> insertFolderList = new ArrayList<String>();
        List<String> scanFolderList = new ArrayList<String>();

        if (!mNeedScanEmptyFolderList.isEmpty()) {
            String folder;
            File file;
            while (!mNeedScanEmptyFolderList.isEmpty() && !isNeedStopScan) {
                folder = mNeedScanEmptyFolderList.remove(0);
                if (!containsItemSynchronized(mScanningFolderList, folder)) {
                    file = new File(folder);
                    if (file.exists()) {
                        addItemSynchronized(mScanningFolderList, folder);
                        if (file.getName().contains(".")) {
                            scanFolderList.add(folder);
                        } else {
                            insertFolderList.add(folder);
                        }
                    }
                }
            }
        }

        insertFolders2DB(insertFolderList);
        scanFolders2DB(scanFolderList);

    }

    /**
     * Empties the pending file list, keeps paths that still exist and are not in flight, marks
     * them in flight and submits them as one scanner batch whose callbacks release each path. If a
     * stop was requested nothing is submitted and the paths stay marked until clearScanDataList.
     */
    private void scanFiles2DB() {
        if (mNeedScanFileList.isEmpty())
            return;
        List<String> tmpList = new ArrayList<String>();
        String path;
        while (!mNeedScanFileList.isEmpty()) {
            path = mNeedScanFileList.remove(0);
            if (!containsItemSynchronized(mScanningFileList, path) && new File(path).exists()) {
                tmpList.add(path);
            }
        }

        if (tmpList.isEmpty())
            return;

        String[] filesScan = new String[tmpList.size()];
        tmpList.toArray(filesScan);
        addItemsSynchronized(mScanningFileList, tmpList);

        LogUtils.logD(TAG, "scanFiles2DB--->[" + filesScan.length + "]");
        if (!isNeedStopScan) {
            MediaScannerConnection.scanFile(mContext, filesScan, null,
                    new OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            removeItemSynchronized(mScanningFileList, path);
                        }
                    });
        }
    }

    /**
     * Reconciles one folder's direct child rows with its contents on disk. An empty path or a
     * plain file does nothing, a missing folder is removed recursively, an unknown id triggers a
     * full insert walk, and an empty folder is pruned of rows whose paths are gone. Otherwise rows
     * without a disk entry are removed and disk entries without a row are queued, subfolders
     * through scanFolder.
     */
    private void checkFolder(String path, long id) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File folder = new File(path);
        if (folder.exists() && !folder.isDirectory()) {
            return;
        }

        if (!folder.exists()) {
            if (id > 0) {
                removeItemInDB_Recursive(new DB_Item(true, id, path));
            }
            return;
        }

        if (id <= 0) {
            insertItems2DB(path, folder.isDirectory());
            return;
        }

        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            removeItemInDB_Recursive(new DB_Item(true, id, path));
            return;
        }

        List<String> filesList = new ArrayList<String>();
        for (File f : files) {
            filesList.add(f.getAbsolutePath());
        }
        List<DB_Item> dbRemovedList = new ArrayList<DB_Item>();

        Cursor c = null;
        String[] dbNeedProj = new String[] { Files.FileColumns._ID,
                Files.FileColumns.DATA, FILE_FORMAT };
        String selection = Files.FileColumns.PARENT + " = ?";
        long fileID;
        String dbFile;
        String[] selectionArgs = new String[] { Long.toString(id) };
        int format;
        String sortOrder = Files.FileColumns.DATA + " ASC";

        try {
            // A null comparator sorts the paths by natural String order.
            Collections.sort(filesList, null);
            c = mContext.getContentResolver().query(FILES_URI, dbNeedProj,
                    selection, selectionArgs, sortOrder);
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    fileID = c.getLong(0);
                    dbFile = c.getString(1);
                    format = c.getInt(2);

                    // Each row is matched against the remaining disk paths by exact string, and a
                    // match leaves filesList, so what remains are disk entries without a row. E.g.
                    // disk {a, b}, rows {a, c}: c goes to dbRemovedList and b is queued below.
                    boolean isFound = false;
                    if (!filesList.isEmpty()) {
                        String strFile;
                        for (Iterator<String> iterator = filesList.iterator(); iterator
                             .hasNext();) {
                            strFile = iterator.next();
                            if (dbFile.equals(strFile)) {
                                isFound = true;
                            }
                            if (isFound) {
                                filesList.remove(dbFile);
                                break;
                            }
                        }
                        if (!isFound) {
                            dbRemovedList.add(new DB_Item(format == MtpConstants.FORMAT_ASSOCIATION,
                                    fileID, dbFile));
                        }
                    } else {
                        dbRemovedList.add(new DB_Item(format == MtpConstants.FORMAT_ASSOCIATION, fileID,
                                dbFile));
                    }
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            // 查询失败时忽略，游标在finally中关闭
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }

        }
        // Folder rows are pruned recursively now; file rows join the batched delete list.
        if (!dbRemovedList.isEmpty()) {
            DB_Item item;
            while (!dbRemovedList.isEmpty()) {
                item = dbRemovedList.remove(0);
                if (item.isDir) {
                    removeItemInDB_Recursive(item);
                } else {
                    addItemToRemoveFileList(item.path);
                }
            }
        }

        // Subfolders that already have a row reach checkFolder again through scanFolder, so a deep
        // tree is walked one level per call.
        if (!filesList.isEmpty()) {
            String filePath;
            while (!filesList.isEmpty()) {
                filePath = filesList.remove(0);
                if (new File(filePath).isDirectory()) {
                    scanFolder(filePath, false, true);
                } else {
                    addItem2InsertFileList(filePath);
                }
            }
        }

    }

    /**
     * Wipes the insert-side lists; the two in-flight lists are shared with scanner callbacks, so
     * they are cleared under their own locks.
     */
    private void clearScanDataList() {
        mNeedScanFileList.clear();
        mNeedScanEmptyFolderList.clear();
        clearListSynchronized(mScanningFileList);
        clearListSynchronized(mScanningFolderList);
    }

    /**
     * Every helper locks on the list object itself, so this thread and scanner callbacks never
     * touch an in-flight list at the same time.
     */
    private <T> boolean addItemSynchronized(List<T> List, T obj) {
        boolean rlt = false;
        synchronized (List) {
            rlt = List.add(obj);
        }
        return rlt;
    }

    private <T> boolean addItemsSynchronized(List<T> List, List<T> objlist) {
        boolean rlt = false;
        synchronized (List) {
            rlt = List.addAll(objlist);
        }
        return rlt;
    }

    /**
     * A path that is not present returns false; remove(Object) drops only the first equal entry.
     */
    private <T> boolean removeItemSynchronized(List<T> List, Object obj) {
        boolean rlt = false;
        synchronized (List) {
            if (List.contains(obj)) {
                rlt = List.remove(obj);
            }
        }
        return rlt;
    }

    private <T> boolean containsItemSynchronized(List<T> List, Object obj) {
        synchronized (List) {
            return List.contains(obj);
        }
    }

    private <T> void clearListSynchronized(List<T> List) {
        synchronized (List) {
            List.clear();
        }

    }

    /**
     * removeAll drops every entry equal to any path in objlist.
     */
    private <T> boolean removeItemsSynchronized(List<T> List, List<T> objlist) {
        boolean rlt = false;
        synchronized (List) {
            rlt = List.removeAll(objlist);
        }
        return rlt;
    }
}
