package com.telnevia.polygon.image_picker;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface PhotoChooserActivityInterface {
}
