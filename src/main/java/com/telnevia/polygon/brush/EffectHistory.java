/*
 * Holds undo history for raster actions: the action list, the index of the current action, a
 * one-permit semaphore and a Handler on the main looper. UndoTask acquires the semaphore, steps
 * currentIndex back, and posts listener notification through mainHandler. canUndo and
 * notifyListeners are static helpers that take the history explicitly.
 */
package com.telnevia.polygon.brush;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class EffectHistory {

    /**
     * Listener of history changes.
     */
    public interface OnHistoryChangedListener {
    }

    Handler mainHandler;
    Semaphore semaphore;
    List<RasterAction> actions;

    /**
     * Index of the current action in {@link #actions}, -1 when there is none.
     */
    volatile int currentIndex;
    /**
     * History listeners.
     */
    Set<OnHistoryChangedListener> listeners;

    public EffectHistory() {
        Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        // One permit, so holders of the history lock run one at a time.
        semaphore = new Semaphore(1);

        actions = new ArrayList<RasterAction>();
        currentIndex = -1;

        listeners = new HashSet<>();
    }

    static void notifyListeners(EffectHistory history) {
        for (OnHistoryChangedListener listener : history.listeners) {
        }
    }

    /**
     * True at index 0 too; undoing from 0 leaves -1, after which this returns false.
     */
    static boolean canUndo(EffectHistory history) {
        return history.currentIndex >= 0;
    }

}
