package com.telnevia.polygon.brush;

/**
 * Limits of the device the editor runs on.
 */
public class RenlenexContext {

    /**
     * Largest pixel count an editing bitmap may have: an ARGB_8888 bitmap (4 bytes a pixel) may
     * take an eighth of the heap, e.g. a 256 MB heap allows 8,388,608 pixels.
     */
    public static int getMaxBitmapPixels() {
        return (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8 / 4);
    }
}
