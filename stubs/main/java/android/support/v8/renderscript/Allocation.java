/*
 * Stand-in for the RenderScript support library's Allocation (see RenderScript). It knows its type;
 * moving pixels needs the RenderScript engine, which this host lacks, so those calls throw
 * UnsupportedOperationException.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type mType;

    private Allocation(Type type) {
        mType = type;
    }

    /**
     * An allocation shaped like the bitmap (RGBA cells).
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mipmaps, int usage) {
        return new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight(), Element.U8_4(rs)));
    }

    public static Allocation createTyped(RenderScript rs, Type type, MipmapControl mipmaps, int usage) {
        return new Allocation(type);
    }

    public Type getType() {
        return mType;
    }

    public void copyFrom(Bitmap bitmap) {
        throw noEngine();
    }

    public void copyTo(Bitmap bitmap) {
        throw noEngine();
    }

    public void copyTo(float[] values) {
        throw noEngine();
    }

    public void copyFromUnchecked(byte[] values) {
        throw noEngine();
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
