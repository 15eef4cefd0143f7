package com.renlenex.effects.utils;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Debug logging for the effects library under the tag "Effects": errors, warnings and GL error
 * checks are written only in a debug build of the library (DEBUG set to true), which also turns on
 * EffectView's on-screen timings.
 */
public final class Debug {

    private static final String TAG = "Effects";
    private static final boolean DEBUG = false;

    private Debug() {
    }

    public static boolean isDebugOn() {
        return DEBUG;
    }

    public static void Error(String message) {
        if (isDebugOn()) {
            Log.e(TAG, message);
        }
    }

    public static void Warning(String message) {
        if (isDebugOn()) {
            Log.w(TAG, message);
        }
    }

    /**
     * Reads and clears the pending GL error of the calling thread's context and logs it with the
     * given place, e.g. "bind: GL error 0x502". Does nothing while debug is off, so threads
     * without a GL context never touch GL.
     */
    public static void GLError(String place) {
        if (isDebugOn()) {
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Log.e(TAG, String.format("%s: GL error 0x%x", place, error));
            }
        }
    }
}
