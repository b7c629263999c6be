// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService), an analytics service not served
// here: it logs each page and event instead of reporting it to Baidu.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void onEvent(Context context, String eventId, String label, int acc) {
        Log.i(TAG, "event " + eventId + " label=" + label + " acc=" + acc);
    }

    public static void onPageStart(Context context, String pageName) {
        Log.i(TAG, "page start " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.i(TAG, "page end " + pageName);
    }
}
