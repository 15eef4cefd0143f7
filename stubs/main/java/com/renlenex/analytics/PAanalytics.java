package com.renlenex.analytics;

import android.util.Log;

import com.renlenex.analytics.event.AnalyticsEvent;

/**
 * Stand-in for the maker's analytics SDK (not available): instead of sending an event it writes
 * it to the log under the tag "PAanalytics", one line per event, e.g.
 * "editor_open {source=gallery}". Tests and the start harness read those lines.
 */
public enum PAanalytics {
    INSTANCE;

    public static final String TAG = "PAanalytics";

    public void logEvent(AnalyticsEvent event) {
        Log.i(TAG, event.toString());
    }
}
