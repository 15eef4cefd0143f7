/*
 * Contract for a gesture recognizer: each respond call says whether it accepts or rejects a motion
 * event.
 */
package com.telnevia.polygon.brush;

import android.view.MotionEvent;

public interface Gesture {
    GestureResponse respond(MotionEvent event);
}
