/*
 * One queued change: a path plus removed and directory flags that runScan routes by.
 */
package com.melrolia.safebox.filescanner;

public class UpdateItem {
    String path;
    boolean isRemoved;
    boolean isDirectory;

    public UpdateItem(String path, boolean removed, boolean isDir) {
        this.path = path;
        isRemoved = removed;
        isDirectory = isDir;
    }

}
