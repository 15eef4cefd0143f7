/*
 * Stand-in for the RenderScript support library's Allocation (see RenderScript). It knows its type
 * (field a); moving pixels needs the RenderScript engine, which this host lacks, so those calls
 * throw UnsupportedOperationException.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    public enum MipmapControl {
        MIPMAP_NONE
    }

    public final Type a;

    private Allocation(Type type) {
        a = type;
    }

    /**
     * An allocation shaped like the bitmap (RGBA cells).
     */
    public static Allocation a(RenderScript rs, Bitmap bitmap, MipmapControl mipmaps, int usage) {
        return new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight(), Element.d(rs)));
    }

    public static Allocation a(RenderScript rs, Type type, MipmapControl mipmaps, int usage) {
        return new Allocation(type);
    }

    public Type getType() {
        return a;
    }

    /**
     * Copies the bitmap in.
     */
    public void a(Bitmap bitmap) {
        throw noEngine();
    }

    /**
     * Copies out to the bitmap.
     */
    public void b(Bitmap bitmap) {
        throw noEngine();
    }

    public void copyTo(Bitmap bitmap) {
        b(bitmap);
    }

    public void copyTo(float[] values) {
        throw noEngine();
    }

    public void copyFromUnchecked(byte[] values) {
        throw noEngine();
    }

    /**
     * Copies the top-left width x height cells of source.
     */
    public void a(int width, int height, Allocation source) {
        copy2DRangeFrom(0, 0, width, height, source, 0, 0);
    }

    public void copyRegion(int width, int height, Allocation source) {
        a(width, height, source);
    }

    public void copy2DRangeFrom(int x, int y, int width, int height, Allocation source, int sourceX, int sourceY) {
        throw noEngine();
    }

    public void destroy() {
    }

    static UnsupportedOperationException noEngine() {
        return new UnsupportedOperationException("no RenderScript engine on this host");
    }
}
