package com.renlenex.effects.memory;

/**
 * Iterface wichi represents possibility of disopsable of the object.
 *
 */
public interface Disposable {

    /**
     * Disposes the object from memory.
     */
    void dispose();

    /**
     * Checks if object is disposed.
     * @return disposed state of the object
     */
    boolean isDisposed();
}
