package com.telnevia.polygon.brush;

import android.graphics.Rect;

/**
 * Takes the rebuilt mask as cache. In shape mode it draws the current shape on top, refreshes, and
 * clears busy last.
 */
class MaskDrawController$2 extends MaskHistoryController.GetMaskBitmapComplition {
    @Override
    public void run() {
        ((MaskDrawController)null).applyCache(this.bitmap);
        if (((MaskDrawController)null).mode == MaskDrawController.EffectsDrawMode.SHAPE) {
            EffectShape effectShape = ((MaskDrawController)null).effectShape;
            if (effectShape.drawer.currentShape != null) {
                effectShape.drawShape(effectShape.drawer.currentShape);
            }
        }
        Rect rect = ((MaskDrawController)null).dirtyRect;
        ((MaskDrawController)null).refreshMask();
        ((MaskDrawController)null).busy = false;
    }
}
