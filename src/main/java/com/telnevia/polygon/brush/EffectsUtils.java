/*
 * Wraps native direct-buffer allocation with a running count of outstanding buffers, logged on
 * each call. Each allocBuffer should be paired with one freeBuffer so the count returns to zero.
 */
package com.telnevia.polygon.brush;

import android.util.Log;

import com.renlenex.effects.EffectsWrapper;

import java.nio.ByteBuffer;

public class EffectsUtils {
    private static int buffersCount = 0;

    public static ByteBuffer allocBuffer(int size) {
        buffersCount++;
        Log.e("ex1", "efectsUtls buffersCount = " + buffersCount);
        return EffectsWrapper.allocNativeBuffer(size);
    }

    public static void freeBuffer(ByteBuffer buf) {
        buffersCount--;
        Log.e("ex1", "efectsUtls buffersCount = " + buffersCount);
        EffectsWrapper.freeNativeBuffer(buf);
    }

}
