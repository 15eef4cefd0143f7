/*
 * Stand-in for the RenderScript support library's exception of that name (see RenderScript).
 */
package android.support.v8.renderscript;

public class RSIllegalArgumentException extends RuntimeException {
    public RSIllegalArgumentException(String message) {
        super(message);
    }
}
