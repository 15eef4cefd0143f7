/*
 * Stand-in for the RenderScript support library's context (android.support.v8.renderscript), which
 * no package registry serves. Only the members the effects call are here. This host has no
 * RenderScript engine: the application passes no RenderScript factory, so the effects never take
 * their RenderScript paths.
 */
package android.support.v8.renderscript;

public class RenderScript {

    /**
     * Waits for queued script work; nothing is ever queued here.
     */
    public void finish() {
    }

    /**
     * Destroys the context; there is nothing to release here.
     */
    public void destroy() {
    }
}
