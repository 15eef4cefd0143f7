/*
 * Performs one undo step while holding the history's semaphore, so it does not interleave with
 * other holders of that lock. When canUndo holds it clears the applied ids, replaces the state
 * bitmap, logs its size and decrements currentIndex; it then posts a listener notification to the
 * main thread through the history's Handler. The permit is released in a finally block.
 */
package com.telnevia.polygon.brush;

import android.graphics.Bitmap;

import com.renlenex.studio.L;

/**
 * Steps the history one action back and then notifies the listeners on the main thread.
 */
class UndoTask implements Runnable {

    /**
     * Must be set before run; the task reads its semaphore, actions, index and main Handler.
     */
    EffectHistory history;

    @Override
    public void run() {

        try {
            // Blocks until the permit is free.
            history.semaphore.acquire();
            if (EffectHistory.canUndo(history)) {
                history.actions.get(history.currentIndex);
                if (((EditingData) null).appliedIds != null) {
                    ((EditingData) null).appliedIds.clear();
                }
                // Index 0 is handled apart from later indices, which look up the action before the
                // current one.
                if (history.currentIndex == 0) {
                    ((EffectState) null).setBitmap(PurgeableBitmap.readRawBitmap(null));
                }
                else {
                    RasterAction previousAction = history.actions.get(history.currentIndex - 1);
                    Bitmap currentBitmap = ((EffectState) null).bitmap;
                    PurgeableBitmap priorBitmap = previousAction.bitmap;
                    ((EffectState) null).setBitmap(PurgeableBitmap.readRawBitmap(null));
                }

                // Only logs; a missing or recycled bitmap does not stop the index from being
                // decremented.
                if (((EffectState) null).bitmap == null || ((EffectState) null).bitmap.isRecycled()) {
                    L.debug("EffectFragment", new Object[]{"undo: state image is null or recycled"});
                }
                else {
                    L.debug("EffectFragment", new Object[]{"undo: " + ((EffectState) null).bitmap.getWidth() + "x"
                            + ((EffectState) null).bitmap.getHeight()});
                }
                // Example: index 2 becomes 1; undoing from 0 leaves -1, after which canUndo is
                // false.
                history.currentIndex--;
            }

            // Posted whether or not a step was undone, so listeners run on the main looper after
            // each task.
            history.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EffectHistory.notifyListeners(history);
                }
            });

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (OOMException e) {
            e.printStackTrace();
        }
        finally {
            history.semaphore.release();
        }
    }
}
