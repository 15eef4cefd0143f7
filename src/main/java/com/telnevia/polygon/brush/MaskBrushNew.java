/*
 * Declares the draw modes and the listener type for a mask brush; it has no fields.
 */
package com.telnevia.polygon.brush;

public class MaskBrushNew {
    static {
        int[] presetValues = {55, 44, 32, 20, 10};
    }

    public enum BrushDrawMode {
        DRAW,
        ERASE
    }

    public interface MaskBrushListener extends EffectDrawItemListener {
    }

}
