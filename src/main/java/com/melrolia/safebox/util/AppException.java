/*
 * Installs itself as the uncaught-exception handler and keeps the handler that was the default
 * when it was built. When a crashing throwable's cause is a SafeBoxSQLiteException, it ends the
 * process at once; any other throwable goes on to the kept handler.
 */
package com.melrolia.safebox.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class AppException extends SafeBoxSQLiteException implements Thread.UncaughtExceptionHandler {

    private static final long serialVersionUID = 1L;
    private static Context context = null;
    /**
     * Snapshot taken in the constructor, so the object must be built before it is installed as the
     * new default. If the snapshot is null, uncaughtException does nothing at all.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private AppException() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static AppException getAppExceptionHandler(Context cxt) {
        context = cxt;
        return new AppException();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        if (mDefaultHandler != null) {

            // handler exception of SQLite Only.
            Log.e("AppException", "" + ex.getCause());
            if (ex != null && ex.getCause() instanceof SafeBoxSQLiteException) {
                // kill the process
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    System.exit(0);
                }
            } else {
                // pass the exception
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
