/*
 * Stand-in for the RenderScript support library's Type (see RenderScript): the size and element of
 * an allocation.
 */
package android.support.v8.renderscript;

/**
 * Keeps Builder's sizes; unlike the library, setX and setY accept values below 1 without throwing.
 */
public class Type {

    private final int mX;
    private final int mY;
    private final Element mElement;

    Type(int x, int y, Element element) {
        mX = x;
        mY = y;
        mElement = element;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public Element getElement() {
        return mElement;
    }

    public static class Builder {
        private final Element mElement;
        private int mX;
        private int mY;

        public Builder(RenderScript rs, Element element) {
            mElement = element;
        }

        public Builder setX(int x) {
            mX = x;
            return this;
        }

        public Builder setY(int y) {
            mY = y;
            return this;
        }

        public Type create() {
            return new Type(mX, mY, mElement);
        }
    }
}
