package com.renlenex.social.export;

import java.util.Locale;

/**
 * Kinds of media an export target takes, with the MIME type a share intent carries for each.
 */
public enum MediaFormat {
    IMAGE("image/*"),
    GIF("image/gif"),
    VIDEO("video/*");

    public final String mimeType;

    MediaFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Picks the format by file extension, e.g. "a.gif" -> GIF, "b.mp4" -> VIDEO; anything else is
     * IMAGE.
     */
    public static MediaFormat fromPath(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".gif")) {
            return GIF;
        }
        if (lower.endsWith(".mp4")) {
            return VIDEO;
        }
        return IMAGE;
    }
}
