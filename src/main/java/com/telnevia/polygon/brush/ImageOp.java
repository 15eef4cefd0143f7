/*
 * Declares native pixel operations that work on NIO buffers.
 */
package com.telnevia.polygon.brush;

import java.nio.Buffer;

public class ImageOp {
    static {
        int[] blendModeOptions = {0, 1, 2, 3, 4, 5, 6, 10, 11};
        String[] blendModeStrings = {"Normal", "Multiply", "Screen", "Overlay", "Darken", "Lighten", "Color Dodge", "Difference", "Exclusion"};
    }

    /**
     * size is the number of bytes to process; the history replay passes the buffer's capacity.
     */
    public static native void invertColorInplace(Buffer buffer, int size);

    public static native void invertPixel84buf(Buffer src, Buffer dst, int width, int height);
}
