package com.renlenex.commonsui.utils;

/**
 * No-op implementation of {@link Runnable}.
 */
final class NoOpRunnable implements Runnable {
    /**
     * Intentionally empty, and final so no subclass can add behavior.
     */
    @Override public final void run() {}
}
