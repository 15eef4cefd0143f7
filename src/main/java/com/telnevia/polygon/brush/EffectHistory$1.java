package com.telnevia.polygon.brush;

/**
 * Task that notifies the history listeners.
 */
class UpdateListenerTask implements Runnable {

    @Override
    public void run() {
        EffectHistory.notifyListeners(null);
    }
}
