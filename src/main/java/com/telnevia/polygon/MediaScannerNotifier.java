package com.telnevia.polygon;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media scanner about a new file, so the gallery and later media store queries list it.
 * The scan starts when the notifier is created.
 */
public class MediaScannerNotifier {

    public MediaScannerNotifier(Context context, String path, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, null);
    }
}
