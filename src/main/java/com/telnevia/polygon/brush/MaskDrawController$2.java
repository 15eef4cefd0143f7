package com.telnevia.polygon.brush;

import android.graphics.Rect;

/**
 * Takes the rebuilt mask as cache. In shape mode it draws the current shape on top, refreshes, and
 * clears busy last.
 */
class MaskDrawController$2 extends MaskHistoryController.GetMaskBitmapComplition {
    private final MaskDrawController controller;

    MaskDrawController$2(MaskDrawController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.applyCache(this.bitmap);
        if (controller.mode == MaskDrawController.EffectsDrawMode.SHAPE) {
            EffectShape effectShape = controller.effectShape;
            if (effectShape.drawer.currentShape != null) {
                effectShape.drawShape(effectShape.drawer.currentShape);
            }
        }
        Rect rect = controller.dirtyRect;
        controller.refreshMask();
        controller.busy = false;
    }
}
