package com.renlenex.effects.utils.listeners;

/**
 * Hears an effect's rendering progress in percent (0..100) on the main thread; 100 means done.
 */
public interface ProgressListener {
    void onChanged(int progress);
}
