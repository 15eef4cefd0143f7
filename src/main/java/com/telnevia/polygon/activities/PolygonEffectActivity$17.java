package com.telnevia.polygon.activities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes all touches on the brush settings panel.
 */
class PolygonEffectActivity$17 implements View.OnTouchListener {
    PolygonEffectActivity$17() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
