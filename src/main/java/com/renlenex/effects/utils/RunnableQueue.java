package com.renlenex.effects.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnables kept until someone runs them all at once, in the order they were queued. A runnable
 * queued while executeAll runs waits for the next executeAll.
 */
public class RunnableQueue {
    private final List<Runnable> mRunnables = new ArrayList<Runnable>();

    public synchronized void queue(Runnable runnable) {
        mRunnables.add(runnable);
    }

    public void executeAll() {
        List<Runnable> runnables;
        synchronized (this) {
            runnables = new ArrayList<Runnable>(mRunnables);
            mRunnables.clear();
        }
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }

    /**
     * Drops every queued runnable without running it.
     */
    public synchronized void clear() {
        mRunnables.clear();
    }
}
