/*
 * Stand-in for the RenderScript support library's Element (see RenderScript): an element's data
 * type and vector size, with the factories the effects call.
 */
package android.support.v8.renderscript;

public class Element {

    public enum DataType {
        SIGNED_8, UNSIGNED_8, FLOAT_32
    }

    private final DataType mDataType;
    private final int mVectorSize;

    private Element(DataType dataType, int vectorSize) {
        mDataType = dataType;
        mVectorSize = vectorSize;
    }

    public DataType getDataType() {
        return mDataType;
    }

    /**
     * Channels per cell, e.g. 4 for an RGBA pixel.
     */
    public int getVectorSize() {
        return mVectorSize;
    }

    /**
     * Whether the two elements hold the same data type and vector size.
     */
    public boolean isCompatible(Element other) {
        return other != null && other.mDataType == mDataType && other.mVectorSize == mVectorSize;
    }

    public static Element U8(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 1);
    }

    public static Element U8_2(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 2);
    }

    public static Element U8_3(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 3);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 4);
    }

    public static Element F32(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 1);
    }

    public static Element F32_2(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 2);
    }

    public static Element F32_3(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 3);
    }

    public static Element F32_4(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 4);
    }
}
