package com.renlenex.effects.utils;

/**
 * Small numeric helpers.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Limits value to [min, max]; e.g. clamp(120, 0, 100) gives 100 and clamp(-3, 0, 100) gives 0.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
