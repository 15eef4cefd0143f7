package com.renlenex.effects.memory;

/**
 * Reference-counting idiom interpretation.
 */
public interface RFCounting {

    /**
     * Returns count of times object was retained.
     *
     * @return retain counter value.
     */
    int getRetainsCount();

    /**
     * This method is a declaration of intent to use this Object.
     * This method must always be in a pair with release() method.
     * To declare the end of the usage of this Object use release() method.
     * When retainCount is 0 object is disposed by the use of dispose() method.
     *
     * @see RFCounting#release()
     */
    void retain();

    /**
     * This method is a declaration of end of usage of this Object.
     * This method must always be in a pair with retain() method.
     * To declare the intent of the usage of this object use retain() method.
     * When retainsCount is 0 object is disposed by the use of dispose() method.
     *
     * @see RFCounting#retain()
     */
    void release();
}
