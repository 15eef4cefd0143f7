/*
 * Stand-in for the RenderScript support library's resize intrinsic (see RenderScript); running it
 * needs the RenderScript engine, which this host lacks.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicResize {

    public final RenderScript mRS;
    /**
     * The input allocation.
     */
    public Allocation a;

    private ScriptIntrinsicResize(RenderScript rs) {
        mRS = rs;
    }

    public static ScriptIntrinsicResize a(RenderScript rs) {
        return new ScriptIntrinsicResize(rs);
    }

    public void setVar(int slot, Allocation value) {
        a = value;
    }

    public void forEach(int slot, Allocation in, Allocation out, Object params, Object options) {
        throw Allocation.noEngine();
    }

    public void destroy() {
    }
}
