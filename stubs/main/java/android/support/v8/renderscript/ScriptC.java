/*
 * Stand-in for the RenderScript support library's base of compiled scripts (see RenderScript):
 * only the constructor that generated script classes call.
 */
package android.support.v8.renderscript;

public class ScriptC {

    protected ScriptC(long id, RenderScript rs) {
    }
}
