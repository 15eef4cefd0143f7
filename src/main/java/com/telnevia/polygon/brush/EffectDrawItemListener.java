/*
 * Declares a listener interface with no methods.
 */
package com.telnevia.polygon.brush;

public interface EffectDrawItemListener {
}
