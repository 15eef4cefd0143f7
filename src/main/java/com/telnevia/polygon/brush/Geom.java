/*
 * Small float helpers: clamping a value to the range 0 to 1, and straight-line distance between
 * two points.
 */
package com.telnevia.polygon.brush;

import android.graphics.PointF;

public abstract class Geom {
    /**
     * Values below 0 become 0 and above 1 become 1, e.g. 1.3 gives 1; NaN fails both tests and is
     * returned unchanged.
     */
    public static float clamp01(float value) {
        if (value < 0f) {
            value = 0f;
        }
        if (value > 1f) {
            value = 1f;
        }
        return value;
    }

    /**
     * Euclidean distance; (0, 0) to (3, 4) gives 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float distancePoints(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }
}
