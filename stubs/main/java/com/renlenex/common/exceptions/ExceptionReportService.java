/*
 * Stand-in for the maker's crash-reporting service (not available here): a report goes to the
 * log instead of a server.
 */
package com.renlenex.common.exceptions;

import android.util.Log;

public final class ExceptionReportService {
    private static final String TAG = "ExceptionReport";

    private ExceptionReportService() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }
}
