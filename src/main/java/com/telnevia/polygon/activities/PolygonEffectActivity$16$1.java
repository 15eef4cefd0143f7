package com.telnevia.polygon.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reports every single tap up, so the tap detector returns true and the panel toggles.
 */
class PolygonEffectActivity$16$1 extends GestureDetector.SimpleOnGestureListener {
    PolygonEffectActivity$16$1() {
    }

    @Override public boolean onSingleTapUp(MotionEvent e) { return true; }
}
