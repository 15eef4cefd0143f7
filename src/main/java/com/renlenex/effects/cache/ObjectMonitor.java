/*
 * Tracks registered RCObjects through one lazily created instance whose lock guards the set. add
 * stores objects in a weak set. report copies the undisposed ones under that same lock, then
 * builds and logs the warning outside it.
 */
package com.renlenex.effects.cache;

import com.renlenex.effects.memory.RCObject;
import com.renlenex.effects.utils.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows every RCObject made so far, without keeping any of them alive, and on report() lists the
 * ones not yet disposed (debug builds only), to find leaks.
 */
public final class ObjectMonitor {

    private static ObjectMonitor sInstance;

    /**
     * WeakHashMap is not thread-safe, so every access to this set, including iteration, holds the
     * instance's lock.
     */
    private final Set<RCObject> mObjects = Collections.newSetFromMap(new WeakHashMap<RCObject, Boolean>());

    private ObjectMonitor() {
    }

    public static synchronized ObjectMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new ObjectMonitor();
        }
        return sInstance;
    }

    public synchronized void add(RCObject object) {
        mObjects.add(object);
    }

    public void report() {
        if (!Debug.isDebugOn()) {
            return;
        }
        List<RCObject> alive = new ArrayList<RCObject>();
        // Copying under the lock keeps a concurrent add from changing the set mid-iteration, and
        // formatting and logging run after the lock is released.
        synchronized (this) {
            for (RCObject object : mObjects) {
                if (object != null && !object.isDisposed()) {
                    alive.add(object);
                }
            }
        }
        StringBuilder builder = new StringBuilder("live objects: ").append(alive.size());
        for (RCObject object : alive) {
            builder.append("\n\t").append(object);
        }
        Debug.Warning(builder.toString());
    }
}
