/*
 * Checked exception for memory failures, built from a cause or a message, with two factory methods
 * that supply fixed messages.
 */
package com.telnevia.polygon.brush;

public class OOMException extends Exception {
    public OOMException(Throwable cause) {
        super(cause);
    }

    public OOMException(String name) {
        super(name);
    }

    public static OOMException createDefaultOOMException() {
        return new OOMException("OutOfMemoryError");
    }

    public static OOMException createCopyBitmapOOMException() {
        return new OOMException("Failed to copy bitmap.");
    }
}
