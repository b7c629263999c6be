/*
 * Shared string keys, intent actions, package names and integer codes used between the app's
 * activities, dialogs and handlers. Both sender and receiver compare these values directly, so
 * they must use the same constant. Some numbers appear in more than one group (for example 100 and
 * 102), so a value only has meaning together with the Handler or result path that receives it.
 */
package com.melrolia.safebox.util;

public class Constants {
    public static final String SETTING_XML = "setting_preference";
    public static final String CAPTURE_MODE = "capture_mode";
    public static final String FILE_TYPE = "file_type";
    public static final String FROM_FRAGMENT_TYPE = "from_fragment_type";
    public static final String STORAGE_TYPE = "storage_type";
    public static final String ACTION_SAFEBOX_UNLOCK = "com.melrolia.safebox.action.unlock";
    public static final String ACTION_SAFEBOX_EXIT = "com.melrolia.safebox.action.exit";
    public static final String ACTION_SAFEBOX_3RD_UNLOCK = "com.melrolia.identitycheck.confirm.result";
    
    public static final String PACKAGE_UNLOCK = "com.melrolia.safebox.identitycheck";
    public static final String PACKAGE_3RD_UNLOCK = "com.melrolia.identitycheck";
    public static final String AP_ACTION = "ap_action";

    public static final int IMAGE_CAPTURE = 0;
    public static final int VIDEO_CAPTURE = 1;

    // Type of main activity interface
    public static final int MAIN_ACTIVITY_TYPE_NORMAL = 1;
    public static final int MAIN_ACTIVITY_TYPE_FAKE = 2;
    public static final int TYPE_ALBUM = 4;

    // Type of dialog
    public static final int MSG_DIALOG_CANCEL = 100;
    public static final int MSG_DIALOG_OK = 101;
    public static final int MSG_DIALOG_FAIL = 102;
    
    //Type of FileListAdapter
    public static final int MSG_FILELIST_MSG_PASTE_FINISH = 201;
    public static final int MSG_FILELIST_MSG_PASTE_FAILED = 202;
    public static final int MSG_FILELIST_MSG_PASTE_CANCEL = 203;
    
    //ImagePreview
    public static final int MSG_IMAGE_PREVIEW_DELAY = 102;
    public static final int MSG_IMAGE_PREVIEW_DECODE_DELAY = 103;
    public static final int MSG_ACTION_BAR_NO_SHOW = 104;
    public static final int MSG_START_CAMERA = 105;
    
    //common dialog.
    public static final int MSG_COMMONDLG_CANCEL = 200;

    /**
     * Fields of a nested interface are implicitly public static final, so these keys are read as
     * Constants.BundleKey.NAME with no instance.
     */
    public interface BundleKey {
        // Bundle key for transfer message among pages
        public static final String MAIN_ACTIVITY_TYPE = "main_activity_type";
        public static final String ALBUM_NAME = "album_name";
        public static final String ALBUM_ID = "album_id";
        public static final String POSITION = "position";
        public static final String DIALOG_TYPE = "dialog_type";

    }

    // Code used for return result by third party AP
    public static final int CODE_ACTIVITY_NOTIFY_PWD_1ST_LOAD = 100;
    public static final int CODE_ACTIVITY_NOTIFY_PWD_ACCOUNT_LIST = 200;
    public static final int CODE_ACTIVITY_NOTIFY_PWD_DETAIL = 300;
    public static final int CODE_ACTIVITY_NOTIFY_PWD_TYPE_LIST = 400;
    public static final int CODE_ACTIVITY_NOTIFY_PWD_ALERT_DIALOG = 500;
    
    /**
     * Declares only compile-time constants, which an inner class may hold, so they are read as
     * Constants.File.space without creating any instance.
     */
    public class File {
        //Features for file operation
        public final static String separator = "/";
        /**
         * 5*1024*1024 = 5,242,880 bytes (5 MiB). It is computed as an int and widened to long.
         */
        public final static long space = 5*1024*1024; 
    }
}
