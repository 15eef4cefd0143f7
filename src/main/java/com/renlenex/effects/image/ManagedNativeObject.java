/*
 * Routes copy and scale requests between native images by the runtime class of the other object.
 * It turns a call with the abstract type into one of the typed overloads that each subclass
 * implements. copyFrom swaps the roles, so the source object always does the copying.
 */
package com.renlenex.effects.image;

abstract class ManagedNativeObject extends Image {

    void copyTo(final ManagedNativeObject out) {
        if (out instanceof ManagedBitmap) {
            copyTo((ManagedBitmap)out);
        } else if (out instanceof ManagedByteBuffer) {
            copyTo((ManagedByteBuffer)out);
        } else {
            // Any other subclass is rejected here; a new native image type needs a branch in both
            // dispatchers.
            throw new RuntimeException("not supported native object " + out.getClass());
        }
    }

    void copyFrom(final ManagedNativeObject in) {
        in.copyTo(this);
    }

    void scaleTo(final ManagedNativeObject out) {
        if (out instanceof ManagedBitmap) {
            scaleTo((ManagedBitmap)out);
        } else if (out instanceof ManagedByteBuffer) {
            scaleTo((ManagedByteBuffer)out);
        } else {
            throw new RuntimeException("not supported native object " + out.getClass());
        }
    }

    protected abstract void copyTo(final ManagedBitmap out);
    protected abstract void copyFrom(final ManagedBitmap in);
    protected abstract void scaleTo(final ManagedBitmap out);

    protected abstract void copyTo(final ManagedByteBuffer out);
    protected abstract void copyFrom(final ManagedByteBuffer in);
    protected abstract void scaleTo(final ManagedByteBuffer out);
}
