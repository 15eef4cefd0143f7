/*
 * Routes motion events to registered gestures and tracks which ones are still taking part. Any
 * action other than ACTION_MOVE restarts the round: the active set is cleared, and every
 * registered gesture is asked afresh and kept if it answers ACCEPT. On ACTION_MOVE only active
 * gestures are asked, and those answering REJECT are dropped. handleEvent returns true while at
 * least one gesture is active; a move with none active does nothing and returns false.
 */
package com.telnevia.polygon.brush;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GestureDetector {
    private List<Gesture> acceptedGestures = new LinkedList();
    private List<Gesture> activeGestures = new ArrayList();
    private List<Gesture> rejectedGestures = new ArrayList();

    public final void addGesture(Gesture gesture) {
        this.acceptedGestures.add(gesture);
    }

    public final boolean handleEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // On move, drop active gestures that reject the event
                if (this.activeGestures.size() > 0) {
                    // Rejecters are gathered first and removed after the loop, since removing from
                    // activeGestures while iterating it would throw
                    // ConcurrentModificationException.
                    this.rejectedGestures.clear();
                    for (Gesture gesture : this.activeGestures) {
                        if (gesture.respond(event) == GestureResponse.REJECT) {
                            this.rejectedGestures.add(gesture);
                        }
                    }
                    for (Gesture gesture : this.rejectedGestures) {
                        this.activeGestures.remove(gesture);
                    }
                    break;
                }
                break;
            default:
                // This branch also handles ACTION_UP and ACTION_CANCEL, so each registered gesture
                // is asked about the end of a touch too.
                this.activeGestures.clear();
                for (Gesture gesture : this.acceptedGestures) {
                    if (gesture.respond(event) == GestureResponse.ACCEPT) {
                        this.activeGestures.add(gesture);
                    }
                }
                break;
        }
        return this.activeGestures.size() != 0;
    }
}
