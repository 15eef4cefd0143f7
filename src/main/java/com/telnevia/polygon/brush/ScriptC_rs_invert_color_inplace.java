package com.telnevia.polygon.brush;

import android.support.v8.renderscript.ScriptC;

/**
 * Placeholder for the RenderScript-generated script class; no script is bound.
 */
public class ScriptC_rs_invert_color_inplace extends ScriptC {
    /**
     * Protected, so only subclasses or this package can create instances.
     */
    protected ScriptC_rs_invert_color_inplace() {
        super(0L, null);
    }

}
