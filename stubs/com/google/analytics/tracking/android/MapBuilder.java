// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.MapBuilder): builds the hit
// parameter maps that the Tracker stand-in logs.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    private MapBuilder set(String key, String value) {
        if (value != null) {
            mMap.put(key, value);
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
