// Stand-in for the Google Analytics v3 SDK's MapBuilder: builds the hit map that EasyTracker logs.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    /**
     * Private here, unlike the SDK's public set, so callers cannot add fields.
     */
    private MapBuilder set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder().set("&t", "exception").set("&exd", description)
                .set("&exf", fatal != null && fatal ? "1" : "0");
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }
}
