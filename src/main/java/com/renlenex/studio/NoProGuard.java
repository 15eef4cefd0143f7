package com.renlenex.studio;

/**
 * Marker for classes whose names and members must survive code shrinking, e.g. editor actions
 * that are stored by class. It declares nothing.
 */
public interface NoProGuard {
}
