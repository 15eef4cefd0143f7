package com.telnevia.polygon.brush;

/**
 * Marks the controller busy. While busy, onDraw draws only the shape preview.
 */
class MaskDrawController$3 implements Runnable {
    @Override
    public void run() {
        ((MaskDrawController)null).busy = true;
    }
}
