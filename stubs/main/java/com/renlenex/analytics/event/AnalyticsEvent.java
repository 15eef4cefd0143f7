package com.renlenex.analytics.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's analytics SDK (not available): an event is a name with parameters in
 * the order they were added.
 */
public class AnalyticsEvent {
    private final String name;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * The form PAanalytics logs: "editor_open {source=gallery}".
     */
    @Override
    public String toString() {
        return name + " " + params;
    }
}
