/*
 * Turns a touch stream into start, move and end callbacks once the first pointer travels touchSlop
 * from where it went down. respond keeps the anchor point, a pointer-down flag and a dragging flag
 * across events, and answers ACCEPT while either flag is set. A second finger going down ends any
 * drag, and when one of two fingers lifts, the other becomes the new anchor.
 */
package com.telnevia.polygon.brush;

import android.view.MotionEvent;

import junit.framework.Assert;

public class SinglePointerGesture implements Gesture
{
  private boolean dragging;

  private GestureListener listener;

  private boolean pointerDown;
  private float downX;
  private float downY;
  public float touchSlop = 20.0F;
    private boolean enabled = true;

  public SinglePointerGesture(GestureListener listener)
  {
    Assert.assertNotNull(listener);
    this.listener = listener;
  }

  @Override
  public final GestureResponse respond(MotionEvent event)
  {
    int i = 0;
    GestureResponse response;
    if (!enabled)
    {
      response = GestureResponse.REJECT;
    }
    else
    {
      int actionMasked = event.getActionMasked();
      int pointerCount = event.getPointerCount();
      int actionIndex = event.getActionIndex();
      float x = event.getX();
      float y = event.getY();
      switch (actionMasked)
      {
      case MotionEvent.ACTION_DOWN:
        this.downX = x;
        this.downY = y;
        this.dragging = false;
        this.pointerDown = true;
        break;
      case MotionEvent.ACTION_UP:
      // A second pointer going down ends the drag just as lifting the last pointer does;
      // onGestureEnd fires only if a drag had started.
      case MotionEvent.ACTION_POINTER_DOWN:
        if (this.dragging)
        {
          this.dragging = false;
          this.listener.onGestureEnd();
        }
        this.pointerDown = false;
        break;
      case MotionEvent.ACTION_MOVE:
        if (this.dragging)
        {
          // Historical samples are read, but only the latest position reaches onGestureMove.
          int historySize = event.getHistorySize();
          if (historySize > 0)
          {
            for (; i < historySize; i++)
            {
              event.getHistoricalX(i);
              event.getHistoricalY(i);
            }
          }
          this.listener.onGestureMove(x, y);
          break;
        }
        // Start dragging once the pointer has moved past the slop distance
        if (this.pointerDown && Geom.distance(this.downX, this.downY, x, y) >= this.touchSlop)
        {
          this.dragging = true;
          // The start is reported at the original down point, and the current position follows as
          // the first move.
          this.listener.onGestureStart(this.downX, this.downY);
          this.listener.onGestureMove(x, y);
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // The remaining pointer becomes the new anchor
        if (pointerCount == 2)
        {
          // With two pointers, 1 - actionIndex is the index of the one staying down: index 0
          // lifting leaves 1, and 1 lifting leaves 0.
          this.downX = event.getX(1 - actionIndex);
          this.downY = event.getY(1 - actionIndex);
          this.dragging = false;
          this.pointerDown = true;
        }
        break;
      default:
        break;
      }
      response = !this.dragging && !this.pointerDown ? GestureResponse.REJECT : GestureResponse.ACCEPT;
    }
    return response;
  }
  public abstract interface GestureListener
  {
    public abstract void onGestureStart(float x, float y);
    public abstract void onGestureEnd();
    public abstract void onGestureMove(float x, float y);
  }

  public static abstract class SimpleListener
          implements SinglePointerGesture.GestureListener
  {
  }
}
