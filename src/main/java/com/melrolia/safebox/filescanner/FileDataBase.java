/*
 * Lets other code report file and folder changes as UpdateItem entries in one shared static queue,
 * which the scan thread drains with pollItem. Each method first checks
 * FileScanThread.gIsScanEnable, so nothing is queued or triggered while scanning is off.
 * ScanFolder both queues the folder and asks the app to run a scan.
 */
package com.melrolia.safebox.filescanner;

import com.melrolia.safebox.SafeboxManagerApp;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FileDataBase {
    /**
     * Unbounded, so offer normally succeeds; items wait here until the scan thread polls them.
     */
    private static Queue<UpdateItem> mUpdateQueue = new LinkedBlockingQueue<UpdateItem>();
    public static boolean addItem2Queue(String path, boolean removed,
            boolean isDir) {
        if (!FileScanThread.gIsScanEnable) {
            return false;
        }
        return mUpdateQueue.offer(new UpdateItem(path, removed, isDir));
    }

    public static UpdateItem pollItem() {
        return mUpdateQueue.poll();
    }

    public static Iterator<UpdateItem> getQueueIteraotr() {
        return mUpdateQueue.iterator();
    }

    public static void startFileScan() {
        if (FileScanThread.gIsScanEnable) {
            SafeboxManagerApp.getApp().doFileScan();
        }
    }

    /**
     * The removal of srcPath is queued before the insertion of destPath, so the scan handles them
     * in that order.
     */
    public static void renameItem(String srcPath, String destPath,
            boolean isDir) {
        if (FileScanThread.gIsScanEnable) {
            addItem2Queue(srcPath, true, isDir);
            addItem2Queue(destPath, false, isDir);
        }
    }

    public static void ScanFolder(String path) {
        if (FileScanThread.gIsScanEnable
                && addItem2Queue(path, false, true)) {
            SafeboxManagerApp.getApp().doFileScan();
        }
    }
}
