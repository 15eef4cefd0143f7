package com.renlenex.effects.image;

/**
 * Size is an int, so footprints above Integer.MAX_VALUE cannot be reported.
 */
public interface Sizable {
    /**
     * Return object's size in bytes.
     */
    int getSizeInBytes();
}
