package com.telnevia.polygon.activities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes all touches on the effect settings panel.
 */
class PolygonEffectActivity$18 implements View.OnTouchListener {
    PolygonEffectActivity$18() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
