// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker): the app's one
// Tracker (see Tracker.java; hits are logged, not sent).
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker sInstance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }
}
