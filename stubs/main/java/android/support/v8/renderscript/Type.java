/*
 * Stand-in for the RenderScript support library's Type (see RenderScript): the size and element of
 * an allocation; a and b are its width and height, h its element.
 */
package android.support.v8.renderscript;

public class Type {

    public final int a;
    public final int b;
    public final Element h;

    Type(int x, int y, Element element) {
        a = x;
        b = y;
        h = element;
    }

    public int getX() {
        return a;
    }

    public int getY() {
        return b;
    }

    public Element getElement() {
        return h;
    }

    public static class Builder {
        private final Element mElement;
        private int mX;
        private int mY;

        public Builder(RenderScript rs, Element element) {
            mElement = element;
        }

        /**
         * Sets the width.
         */
        public Builder a(int x) {
            mX = x;
            return this;
        }

        /**
         * Sets the height.
         */
        public Builder b(int y) {
            mY = y;
            return this;
        }

        public Type a() {
            return new Type(mX, mY, mElement);
        }
    }
}
