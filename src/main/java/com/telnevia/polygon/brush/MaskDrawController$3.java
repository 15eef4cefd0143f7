package com.telnevia.polygon.brush;

/**
 * Marks the controller busy. While busy, onDraw draws only the shape preview.
 */
class MaskDrawController$3 implements Runnable {
    private final MaskDrawController controller;

    MaskDrawController$3(MaskDrawController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.busy = true;
    }
}
