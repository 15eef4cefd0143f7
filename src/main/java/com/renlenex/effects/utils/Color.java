package com.renlenex.effects.utils;

/**
 * An RGBA colour with float channels in 0..1, the form glClearColor takes. Example: the packed int
 * 0xFF336699 gives r = 0.2, g = 0.4, b = 0.6 and a = 1.
 */
public class Color {
    /**
     * android.graphics.Color.DKGRAY (0xFF444444), the view's default background.
     */
    public static final Color DARK_GRAY = getColorFromInt(android.graphics.Color.DKGRAY);

    public final float r;
    public final float g;
    public final float b;
    public final float a;

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /**
     * Splits a packed ARGB int in the android.graphics.Color layout into its four channels.
     */
    public static Color getColorFromInt(int color) {
        return new Color(android.graphics.Color.red(color) / 255f, android.graphics.Color.green(color) / 255f,
                android.graphics.Color.blue(color) / 255f, android.graphics.Color.alpha(color) / 255f);
    }
}
