package com.telnevia.polygon.brush;

import android.graphics.Rect;

import com.renlenex.studio.util.ModernAsyncTask;

/**
 * Marks the controller busy, empties the history and resets the cache to fully opaque before an
 * empty background step. Afterwards it redraws, reports the change and clears busy.
 */
class MaskDrawController$1 extends ModernAsyncTask {
    private final MaskDrawController controller;

    MaskDrawController$1(MaskDrawController controller) {
        this.controller = controller;
    }

    @Override
    protected final void onPreExecute() {
        controller.busy = true;
        controller.history.clearItems();
        controller.cacheBitmap.eraseColor(-1);
        controller.applyCache(controller.cacheBitmap);
    }

    @Override
    protected final Object doInBackground() {
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        controller.dataProvider.getOverlayView().invalidate();
        controller.maskChangeListener.onMaskChanged();
        Rect rect = controller.dirtyRect;
        controller.busy = false;
    }
}
