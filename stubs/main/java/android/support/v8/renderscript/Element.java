/*
 * Stand-in for the RenderScript support library's Element (see RenderScript): an element's data
 * type and size, with the factories the effects call under their shortened names.
 */
package android.support.v8.renderscript;

public class Element {

    public enum DataType {
        SIGNED_8, UNSIGNED_8, FLOAT_32
    }

    private final DataType mDataType;
    /**
     * Vector size: channels per cell, e.g. 4 for an RGBA pixel.
     */
    public final int f;

    private Element(DataType dataType, int vectorSize) {
        mDataType = dataType;
        f = vectorSize;
    }

    public DataType getDataType() {
        return mDataType;
    }

    /**
     * Whether the two elements hold the same data type and vector size.
     */
    public boolean a(Element other) {
        return other != null && other.mDataType == mDataType && other.f == f;
    }

    public static Element a(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 1);
    }

    public static Element d(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 4);
    }

    public static Element i(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 1);
    }

    public static Element j(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 3);
    }

    public static Element k(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 4);
    }

    public static Element l(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 2);
    }

    public static Element m(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 2);
    }

    public static Element n(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 3);
    }
}
