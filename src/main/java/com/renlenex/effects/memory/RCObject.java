/*
 * Counts references to a native-backed object and tracks the bytes it holds, reporting each size
 * change to MemoryNotificationCenter under the class name. A new object starts retained once and
 * is added to ObjectMonitor. release disposes it when the count reaches zero, and finalize
 * disposes it if nothing else did. dispose calls the subclass's free and marks the object disposed
 * only when free returns true.
 */
package com.renlenex.effects.memory;

import com.renlenex.effects.cache.MemoryNotificationCenter;
import com.renlenex.effects.cache.ObjectMonitor;
import com.renlenex.effects.utils.Debug;

import java.util.Observable;

/**
 * Reference-counting idiom class.
 */
public abstract class RCObject extends Observable implements Disposable, RFCounting {
    private volatile boolean disposed;
    private volatile int retainCount;
    private int memorySize;

    public void freeSelfMemorySize(int size) {
        // Negating lets addSelfMemorySize handle both directions; freeing 1024 passes -1024.
        addSelfMemorySize(-size);
    }

    public synchronized void addSelfMemorySize(int size) {
        // A negative change is reported as freed memory with its positive amount and a positive
        // one as requested memory. Zero is not reported and leaves memorySize unchanged.
        if (size < 0) {
            MemoryNotificationCenter.getInstance().freeMemory(this.getClass().toString(), -size);
        } else
        if (size > 0) {
            MemoryNotificationCenter.getInstance().requestMemory(this.getClass().toString(), size);
        }
        memorySize += size;
    }

    /**
     * Returns current size of the object.
     *
     * @return current size in bytes.
     */
    public final int getCurrentSizeInBytes() {
        return memorySize;
    }

    /**
     * Method for native disposing implementation.
     * Must not be called manually.
     * Call dispose() instead.
     */
    protected abstract boolean free();

    public void onDispose() {
    }

    public RCObject() {
        // Starts the count at one, so the creator owns a reference and a single release disposes
        // the object.
        retain();
        // registers the object with the ObjectMonitor
        Debug.Error(String.format("RCObject(%s): created", this.getClass().toString()));
        ObjectMonitor.getInstance().add(this);
    }

    public boolean isAsyncFree() {
        return false;
    }

    @Override
    public final synchronized void dispose() {
        // If free returns false the object stays undisposed, so a later dispose, release or
        // finalize calls free again.
        if (!disposed && free()) {
            // A nonzero size after free means the subclass did not report all its bytes as freed;
            // subclasses that free later opt out by overriding isAsyncFree.
            if (getCurrentSizeInBytes() != 0 && !isAsyncFree()) {
                Debug.Warning(String.format("RCObject(%s): !!!not freed object detected!!!", this));
            }
            Debug.Error(String.format("RCObject(%s): disposed", this.getClass().toString()));
            onDispose();
            disposed = true;
        }
    }

    @Override
    public String toString() {
        final String objString = super.toString();
        // Example: a class Foo with hash 42, 1536 bytes tracked, one retain and not disposed
        // prints as "Foo@2a(42)[1KB][RF-1,A]", since the size uses integer division (1536 / 1024 =
        // 1).
        return String.format("%s(%d)[%dKB][RF-%d,%s]",
                             objString.substring(objString.lastIndexOf(".") + 1, objString.length()),
                             hashCode(),
                             getCurrentSizeInBytes() / 1024,
                             getRetainsCount(),
                             isDisposed() ? "D" : "A");
    }

    @Override
    public final boolean isDisposed() {
        return disposed;
    }

    @Override
    protected final void finalize() throws Throwable {
        Debug.GLError("finalizing started = " + this);
        if (!isDisposed()) {
            Debug.Warning(String.format("RCObject(%s): !!!not disposed object finalized!!!", this));
            dispose();
        }
        Debug.GLError("Finalized + " + this);
        super.finalize();
    }

    @Override
    public final int getRetainsCount() {
        return retainCount;
    }

    @Override
    public final void retain() {
        ++retainCount;
    }

    @Override
    public final void release() {
        --retainCount;
        if (retainCount == 0) {
            dispose();
        }
    }
}
