/*
 * Background task that writes EffectState's working bitmap and mask bitmap as current.raw and
 * mask.raw in its directory, then fetches the editing data and effect history. An OOMException is
 * printed, and the task ends with a null result either way.
 */
package com.telnevia.polygon.brush;

import com.renlenex.studio.util.ModernAsyncTask;

import java.io.IOException;

class SaveRawFilesTask extends ModernAsyncTask {
    SaveRawFilesTask() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
    }

    @Override
    protected final Object doInBackground() {
        try {
            PurgeableBitmap.saveRawBitmap(((EffectState) null).bitmap, ((EffectState) null).directory + "/current.raw");
            PurgeableBitmap.saveRawBitmap(EffectState.getMaskBitmap(), ((EffectState) null).directory + "/mask.raw");
            EffectState.getEditingData();
            EffectState.getEffectHistory();
            return null;
        } catch (OOMException e) {
            e.printStackTrace();
            return null;
        }
    }
}
