package com.telnevia.polygon.brush;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap creation for the brush code. When memory runs out the result is null (after a GC
 * request) instead of an OutOfMemoryError, so callers test for null.
 */
public class BitmapManager {

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    public static Bitmap decodeResource(Resources resources, int id) {
        try {
            return BitmapFactory.decodeResource(resources, id);
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }
}
