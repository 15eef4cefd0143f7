package com.renlenex.social.export;

/**
 * Library-wide switch of the export code: debugMode is off unless the app turns it on.
 */
public class ExportService {
    public static boolean debugMode = false;
}
