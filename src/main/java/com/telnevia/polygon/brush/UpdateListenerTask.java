/*
 * Runnable that calls EffectHistory.notifyListeners with the history it was given; the thread it
 * runs on depends on where it is posted.
 */
package com.telnevia.polygon.brush;

/**
 * Task that notifies the history listeners.
 */
class UpdateListenerTask implements Runnable {
    private final EffectHistory history;

    UpdateListenerTask(EffectHistory history) {
        this.history = history;
    }

    @Override
    public void run() {
        EffectHistory.notifyListeners(history);
    }
}
