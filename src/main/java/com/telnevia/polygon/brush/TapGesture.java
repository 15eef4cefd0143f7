/*
 * Detects taps and reports them through TapGestureListener without claiming the event stream,
 * since respond always returns REJECT. The latest pointer to go down is remembered with its
 * position and wall-clock time. A tap fires when that same pointer lifts within maxDistance and
 * tapTimeout of it.
 */
package com.telnevia.polygon.brush;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TapGesture
        implements Gesture
{
    /**
     * True when assertions are off for this class, so the constructor's null-listener check runs
     * only when they are on.
     */
    private static boolean assertionsDisabled = !TapGesture.class.desiredAssertionStatus();
    private int activePointerId;
    private long downTime;
    private PointF downPoint = new PointF();
    private final TapGestureListener listener;
    private long tapTimeout;
    private float maxDistance;

    private TapGesture(TapGestureListener listener)
    {
        if (!assertionsDisabled && listener == null)
        {
            throw new AssertionError();
        }
        this.listener = listener;
        // By default a tap must end within 100 ms and 20 units of its down point.
        this.tapTimeout = 100L;
        this.maxDistance = 20.0F;
    }

    public TapGesture(TapGestureListener listener, byte unused)
    {
        this(listener);
    }

    @Override
    public final GestureResponse respond(MotionEvent event)
    {
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        float x = event.getX(actionIndex);
        float y = event.getY(actionIndex);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new pointer going down replaces the tracked one, so only the most recent
                // pointer can produce a tap.
                this.activePointerId = pointerId;
                this.downPoint.set(x, y);
                this.downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerId == this.activePointerId)
                {
                    PointF upPoint = new PointF(x, y);
                    long now = System.currentTimeMillis();
                    // A tap: released close to where it went down, within the timeout
                    if ((Geom.distancePoints(upPoint, this.downPoint) <= this.maxDistance) && (now - this.downTime <= this.tapTimeout))
                    {
                        // The tap is reported at the down position, not the release position.
                        this.listener.onTap(this.downPoint.x, this.downPoint.y);
                    }
                }
                break;
            default:
                break;
        }
        return GestureResponse.REJECT;
    }

    public static abstract interface TapGestureListener
    {
        public abstract void onTap(float x, float y);
    }
}
