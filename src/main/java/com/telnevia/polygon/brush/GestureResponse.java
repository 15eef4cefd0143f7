/*
 * The two answers a Gesture can give; GestureDetector keeps or drops gestures based on them.
 */
package com.telnevia.polygon.brush;

public enum GestureResponse {
    ACCEPT,
    REJECT
}
