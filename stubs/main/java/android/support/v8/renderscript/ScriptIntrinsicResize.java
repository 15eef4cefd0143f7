/*
 * Stand-in for the RenderScript support library's resize intrinsic (see RenderScript); running it
 * needs the RenderScript engine, which this host lacks.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicResize {

    private Allocation mInput;

    private ScriptIntrinsicResize() {
    }

    public static ScriptIntrinsicResize create(RenderScript rs) {
        return new ScriptIntrinsicResize();
    }

    public void setInput(Allocation ain) {
        mInput = ain;
    }

    public void forEach_bicubic(Allocation aout) {
        throw Allocation.noEngine();
    }

    public void destroy() {
    }
}
