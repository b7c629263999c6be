// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), an analytics service
// not served here: it keeps the fields set on it and logs each hit with them instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mFields = new HashMap<String, String>();

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        Log.i("GAV3", "hit " + hit);
    }
}
