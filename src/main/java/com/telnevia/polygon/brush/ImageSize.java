/*
 * Immutable width and height pair with their product precomputed.
 */
package com.telnevia.polygon.brush;

public final class ImageSize {
    public final int area;
    public final int height;
    public final int width;

    public ImageSize(int w, int h) {
        this.width = w;
        this.height = h;
        // e.g. 4000 x 3000 gives an area of 12,000,000; int multiplication overflows beyond about
        // 2.1 billion pixels.
        this.area = w * h;
        Math.max(this.width, this.height);
    }

    @Override
    public final String toString() {
        return Integer.toString(this.width) + " x " + this.height;
    }
}
