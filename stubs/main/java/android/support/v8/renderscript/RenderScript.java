/*
 * Stand-in for the RenderScript support library's context (android.support.v8.renderscript), which
 * no package registry serves. Only the members the effects call are here, under the names they
 * call (a, b(), d(), f() as well as finish()). This host has no RenderScript engine: the
 * application passes no RenderScript factory, so the effects never take their RenderScript paths.
 */
package android.support.v8.renderscript;

public class RenderScript {

    /**
     * Whether the context is already destroyed; EffectsContext only tears down a live one.
     */
    public boolean a;

    /**
     * Waits for queued script work; nothing is ever queued here.
     */
    public void b() {
    }

    public void finish() {
        b();
    }

    /**
     * Ends the context's message thread; there is none here.
     */
    public void d() {
    }

    /**
     * Destroys the context.
     */
    public void f() {
        a = true;
    }
}
