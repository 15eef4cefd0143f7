/*
 * Follows two touch pointers through a MotionEvent stream and reports their positions to a
 * GestureListener: onDualStart when a second finger lands or the tracked pair changes, onDualMove
 * as they move. ACTION_DOWN records the first pointer and resets state, ACTION_POINTER_DOWN claims
 * the second and starts the dual gesture, and ACTION_POINTER_UP either ends it when one finger
 * would remain or swaps the lifted pointer for another still down. updatePoints turns the tracked
 * ids into indices of the current event and copies coordinates into the shared PointF fields that
 * each listener call reads. respond tells the caller whether the event is being consumed.
 */
package com.telnevia.polygon.brush;

import android.graphics.PointF;
import android.view.MotionEvent;

public class DoublePointerGesture implements Gesture {
    // ===========================================================
    // Fields
    // ===========================================================

    private PointF primaryPoint = new PointF(), secondaryPoint = new PointF();
    /**
     * Pointer ids, not indices; -1 marks an empty slot, and updatePoints refills a slot whose id
     * is unset or missing from the event.
     */
    private int primaryPointer, secondaryPointer;
    /**
     * When false, respond returns REJECT without touching any tracking state.
     */
    private boolean enabled = true;

    private GestureListener listener;
    /**
     * Set when onDualStart fires and cleared when a lift leaves one pointer or a new gesture
     * starts; it gates onDualMove and the ACCEPT response.
     */
    private boolean dualActive;

    // ===========================================================
    // Constructors
    // ===========================================================
    public DoublePointerGesture(GestureListener actionListener) {
        listener = actionListener;
    }

    /**
     * Returns ACCEPT only while the dual gesture is active after handling the event; ACTION_DOWN
     * and the lift that leaves one finger return REJECT at once, and ACTION_UP or ACTION_CANCEL
     * keep whatever dualActive already holds.
     */
    @Override
    public final GestureResponse respond(MotionEvent motionEvent) {
        final GestureResponse response;

        if (!enabled) {
            response = GestureResponse.REJECT;
        } else {
            final int action = motionEvent.getActionMasked();
            final int pointerCount = motionEvent.getPointerCount();
            // The action index only identifies the changing pointer for DOWN, POINTER_DOWN and
            // POINTER_UP; for MOVE it is 0 and unused.
            final int pointerIndex = motionEvent.getActionIndex();
            final int actionPointerId = motionEvent.getPointerId(pointerIndex);


            float midX, midY, lastMidX, lastMidY;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    primaryPointer = actionPointerId;
                    // Empties the second slot so the next POINTER_DOWN claims it.
                    secondaryPointer = -1;
                    dualActive = false;
                    return GestureResponse.REJECT;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A third finger does not replace the second; only the first extra pointer is
                    // tracked, though onDualStart fires again with the same pair.
                    if (secondaryPointer == -1) {
                        secondaryPointer = actionPointerId;
                    }
                    // Must run before onDualStart so the listener gets this event's coordinates.
                    updatePoints(motionEvent);
                    listener.onDualStart(primaryPoint.x, primaryPoint.y, secondaryPoint.x, secondaryPoint.y);
                    dualActive = true;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // During POINTER_UP the count still includes the lifting pointer, so 2 means
                    // only one finger will remain and the dual gesture ends.
                    if (pointerCount == 2) {
                        updatePoints(motionEvent);
                        if (dualActive) {
                            dualActive = false;
                            float lastX1 = primaryPoint.x;
                            float lastY1 = primaryPoint.y;
                            float lastX2 = secondaryPoint.x;
                            float lastY2 = secondaryPoint.y;
                        }
                        // The primary id may be the one just lifted; updatePoints replaces it on
                        // the next POINTER_DOWN because findPointerIndex will no longer find it.
                        secondaryPointer = -1;
                        return GestureResponse.REJECT;
                    }
                    else if (primaryPointer == actionPointerId) {
                        updatePoints(motionEvent);
                        lastMidX = primaryPoint.x;
                        lastMidY = primaryPoint.y;
                        midX = secondaryPoint.x;
                        midY = secondaryPoint.y;
                        primaryPointer = findOtherPointer(motionEvent, primaryPointer,  secondaryPointer);
                        // Re-read so primaryPoint holds the replacement pointer before the gesture
                        // restarts.
                        updatePoints(motionEvent);
                        listener.onDualStart(primaryPoint.x, primaryPoint.y, secondaryPoint.x, secondaryPoint.y);
                    } else if (secondaryPointer == actionPointerId) {
                        updatePoints(motionEvent);
                        lastMidX = primaryPoint.x;
                        lastMidY = primaryPoint.y;
                        midX = secondaryPoint.x;
                        midY = secondaryPoint.y;
                        secondaryPointer = findOtherPointer(motionEvent, primaryPointer, secondaryPointer);
                        updatePoints(motionEvent);
                        listener.onDualStart(primaryPoint.x, primaryPoint.y, secondaryPoint.x, secondaryPoint.y);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves with a single finger, or after the lift that ended the dual gesture,
                    // are ignored.
                    if (dualActive) {
                        updatePoints(motionEvent);
                        listener.onDualMove(primaryPoint.x, primaryPoint.y, secondaryPoint.x, secondaryPoint.y);
                    }
                    break;
            }

            // POINTER_DOWN always leaves this true, and a tracked lift among three or more
            // pointers keeps its earlier value.
            response = dualActive ? GestureResponse.ACCEPT : GestureResponse.REJECT;
        }
        return response;
    }

    /**
     * Returns the id of the last pointer of the event that is not one of the given ids, or -1 if there is none.
     */
    private static int findOtherPointer(MotionEvent event, int... target) {
        // With no targets, as updatePoints calls it, every id qualifies and the id at the highest
        // index wins. Example: ids 0, 3, 5 with targets 0 and 5 give 3; with targets 0, 3 and 5
        // they give -1.
        int pointer = -1;
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            final int pointerId = event.getPointerId(i);

            // found means the id is not one of the targets.
            boolean found = true;
            for (final int t : target) {
                if (pointerId == t) {
                    found = false;
                    break;
                }
            }

            if (found) {
                pointer = pointerId;
            }
        }

        return pointer;
    }

    /**
     * Refills any slot whose id is unset or absent from this event, then copies both pointers'
     * coordinates into primaryPoint and secondaryPoint.
     */
    private void updatePoints(MotionEvent event) {

        if (primaryPointer == -1 || event.findPointerIndex(primaryPointer) == -1) {
            primaryPointer = findOtherPointer(event);
        }

        // The equality check stops both slots tracking one finger after the primary was refilled.
        if (secondaryPointer == -1 || event.findPointerIndex(secondaryPointer) == -1 || secondaryPointer == primaryPointer) {
            secondaryPointer = findOtherPointer(event, primaryPointer);
        }

        // Indices are looked up for each event because a pointer's index can change between events
        // while its id stays fixed.
        int p0 = event.findPointerIndex(primaryPointer);
        int p1 = event.findPointerIndex(secondaryPointer);
        primaryPoint.set(event.getX(p0), event.getY(p0));
        secondaryPoint.set(event.getX(p1), event.getY(p1));
    }

// ===========================================================
// Inner and Anonymous Classes
// ===========================================================
    public static abstract class SimpleListener implements GestureListener {
    }

    /**
     * Receives the primary point first, then the secondary, in the coordinates the MotionEvent
     * reports.
     */
    public interface GestureListener {

        void onDualStart(float x1, float y1, float x2, float y2);

        void onDualMove(float x1, float y1, float x2, float y2);

    }
}
