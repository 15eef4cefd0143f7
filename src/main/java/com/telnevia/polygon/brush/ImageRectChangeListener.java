/*
 * Empty interface that declares no methods.
 */
package com.telnevia.polygon.brush;

public interface ImageRectChangeListener {
}
