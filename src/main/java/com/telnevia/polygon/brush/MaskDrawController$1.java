package com.telnevia.polygon.brush;

import android.graphics.Rect;

import com.renlenex.studio.util.ModernAsyncTask;

/**
 * Marks the controller busy, empties the history and resets the cache to fully opaque before an
 * empty background step. Afterwards it redraws, reports the change and clears busy.
 */
class MaskDrawController$1 extends ModernAsyncTask {
    @Override
    protected final void onPreExecute() {
        ((MaskDrawController)null).busy = true;
        ((MaskDrawController)null).history.clearItems();
        ((MaskDrawController)null).cacheBitmap.eraseColor(-1);
        ((MaskDrawController)null).applyCache(((MaskDrawController)null).cacheBitmap);
    }

    @Override
    protected final Object doInBackground() {
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        ((MaskDrawController)null).viewProvider.getView().invalidate();
        ((MaskDrawController)null).listener.onChanged();
        Rect rect = ((MaskDrawController)null).dirtyRect;
        ((MaskDrawController)null).busy = false;
    }
}
