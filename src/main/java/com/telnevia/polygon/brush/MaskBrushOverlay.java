/*
 * A view laid over the image that turns touch input into mask edits. Each single-pointer event
 * goes through a GestureDetector holding a drag gesture and a tap gesture, whose listeners act on
 * the MaskDrawController in brush or shape mode. In brush mode a drag extends a smoothed path,
 * repaints the brush's mask bitmap from its cache and reports a dirty rectangle. In shape mode a
 * drag creates, moves, resizes or stretches the current shape, and a touch or tap outside it
 * commits the shape. Every event is also passed to the touch target view, so setTouchListener and
 * setMaskDrawController must be called before touches arrive.
 */
package com.telnevia.polygon.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MaskBrushOverlay extends View {

    /**
     * Receives every touch event after gesture handling, whether or not the overlay acted on it.
     */
    private View touchTarget;

    private MaskDrawController drawController;

    /**
     * Written by the setEnabled override instead of View's own enabled state, and read only by
     * onDraw, so touches are still turned into edits while it is false.
     */
    private boolean enabled = true;

    private GestureDetector gestureDetector;

    /**
     * Becomes true once any event carries two or more pointers. While it is true, single-pointer
     * events are kept from the detector, except up or cancel, which are passed on and reset it.
     */
    private boolean multiTouch = false;

    public MaskBrushOverlay(Context context) {
        this(context, null);
    }

    public MaskBrushOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        SinglePointerGesture pointerGesture = new SinglePointerGesture(new BrushGestureListener());
        pointerGesture.touchSlop = 8f;

        TapGesture tapGesture = new TapGesture(new TapGestureListener(), (byte) 0);

        // Both gestures share one detector, which onTouchEvent feeds with single-pointer events
        // only.
        gestureDetector = new GestureDetector();
        gestureDetector.addGesture(pointerGesture);
        gestureDetector.addGesture(tapGesture);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is not called, so View.isEnabled keeps its previous value.
        this.enabled = enabled;
    }

    /**
     * Despite the name, this stores a view that receives every event onTouchEvent gets.
     */
    public void setTouchListener(View view) {
        touchTarget = view;
    }

    public void setMaskDrawController(MaskDrawController drawController) {
        this.drawController = drawController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a controller is set and enabled is true, and only shape mode
        // draws anything here.
        if (drawController != null && enabled) {
            MaskDrawController controller = drawController;
            if (controller.mode == MaskDrawController.EffectsDrawMode.SHAPE) {
                // While the controller is busy, only the existing preview is drawn. Otherwise a
                // pending currentShape is first rendered with drawShape, then previewed, and the
                // listener is told; this repeats on every redraw while currentShape is set.
                if (controller.busy) {
                    controller.effectShape.drawPreview(canvas);
                } else {
                    EffectShape shape = controller.effectShape;
                    if (shape.drawer.currentShape != null) {
                        shape.drawShape(shape.drawer.currentShape);
                        shape.drawPreview(canvas);
                        shape.listener.onShapeDrawn();
                    }
                }

            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A single-pointer event reaches the detector only when no multi-touch sequence is open;
        // after one, the detector sees just the final up or cancel, which lets the drag gesture
        // end.
        if (event.getPointerCount() == 1) {
            if (!multiTouch) {
                gestureDetector.handleEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                gestureDetector.handleEvent(event);
                multiTouch = false;
            }
        } else {
            // Events with two or more pointers never reach the detector, so a pinch or similar
            // gesture produces no stroke points.
            multiTouch = true;
        }
        // Returning true keeps the rest of the event stream coming to this view after ACTION_DOWN,
        // and the forward means the target sees the same events too.
        touchTarget.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Turns drag start, move and end into brush strokes or shape edits on the controller.
     * lastPoint holds the last view-space point that passed the movement filter.
     */
    private class BrushGestureListener implements SinglePointerGesture.GestureListener {

        private PointF lastPoint = new PointF();
        private MaskBrushOverlay overlay = MaskBrushOverlay.this;

        @Override
        public final void onGestureStart(float x, float y) {
            MaskDrawController controller = overlay.drawController;
            // When drawing is not allowed, no stroke is started and strokeStarted keeps its value,
            // but lastPoint is still recorded below.
            if (controller.canDraw()) {
                if (controller.mode == MaskDrawController.EffectsDrawMode.BRUSH) {
                    MaskBrush brush = controller.brush;
                    brush.setSizeIndex(brush.sizeIndex);
                    // Both paths restart at the touch point mapped into bitmap space, and
                    // currentPoint is set to that point so the first move's curve uses the start
                    // as its control point.
                    brush.path.reset();
                    brush.mapToBitmap(x, y, brush.lastPoint);
                    brush.path.moveTo(brush.lastPoint.x, brush.lastPoint.y);
                    brush.tempPath.reset();
                    brush.tempPath.moveTo(brush.lastPoint.x, brush.lastPoint.y);
                    brush.currentPoint.x = brush.lastPoint.x;
                    brush.currentPoint.y = brush.lastPoint.y;
                } else if (!controller.effectShape.drawer.hitTest(x, y)) {
                    controller.effectShape.commitShape();
                    controller.effectShape.drawer.reset();
                    controller.dataProvider.getOverlayView().invalidate();
                }
                // Set in both modes; onGestureMove and onGestureEnd do nothing to the mask unless
                // it is true.
                controller.strokeStarted = true;
            }
            lastPoint.set(x, y);
        }

        @Override
        public final void onGestureMove(float x, float y) {
            // Moves shorter than 3 px are dropped without updating lastPoint, so small steps add
            // up. From (10,10), a move to (12,12) gives about 2.83 and is ignored, while a later
            // move to (13,13) gives about 4.24 and is handled.
            float dx = x - lastPoint.x;
            float dy = y - lastPoint.y;
            double len = Math.sqrt(dx * dx + dy * dy);
            if (Math.abs(len) >= 3) {
                MaskDrawController controller = overlay.drawController;
                if (controller.strokeStarted && controller.canDraw()) {
                    // Shape changes are reported unless a handle drag was too small or nothing is being edited
                    boolean changed = true;
                    if (controller.mode == MaskDrawController.EffectsDrawMode.BRUSH) {
                        MaskBrush brush = controller.brush;
                        // The new point is mapped into lastPoint, and the curve runs from the
                        // previous midpoint, with the previous point as control, to the midpoint
                        // of previous and new. With currentPoint (0,0) and a new point (10,4), the
                        // segment ends at (5,2).
                        brush.mapToBitmap(x, y, brush.lastPoint);
                        float mx = (brush.lastPoint.x + brush.currentPoint.x) / 2;
                        float my = (brush.lastPoint.y + brush.currentPoint.y) / 2;
                        brush.path.quadTo(brush.currentPoint.x, brush.currentPoint.y, mx, my);
                        brush.path.moveTo(mx, my);
                        ParcelablePath path = brush.path;
                        // The mask is rebuilt on each move: it is cleared, the cached bitmap is
                        // drawn back, and the whole stroke path is drawn in one call at the brush
                        // opacity, so the stroke is composited once over the cache rather than
                        // segment by segment.
                        brush.maskBitmap.eraseColor(Color.TRANSPARENT);
                        Canvas maskCanvas = brush.canvas;
                        maskCanvas.drawBitmap(brush.cacheBitmap, 0.0f, 0.0f, brush.strokePaint);
                        brush.maskPaint.setAlpha(brush.opacity);
                        maskCanvas.drawPath(path, brush.maskPaint);
                        // tempPath holds only the newest segment. Its bounds are padded by half
                        // the eraser stroke width, plus the blur radius, plus 1, and then
                        // truncated to ints for the dirty rect. For example, a width of 20 and a
                        // blur of 5 give a padding of 16.
                        brush.tempPath.quadTo(brush.currentPoint.x, brush.currentPoint.y, mx, my);
                        brush.tempPath.computeBounds(brush.pathBounds, true);
                        float padding = brush.eraserPaint.getStrokeWidth() / 2 + brush.blurRadius + 1;
                        brush.pathBounds.left -= padding;
                        brush.pathBounds.top -= padding;
                        brush.pathBounds.right += padding;
                        brush.pathBounds.bottom += padding;
                        brush.dirtyRect.set(
                                (int) brush.pathBounds.left,
                                (int) brush.pathBounds.top,
                                (int) brush.pathBounds.right,
                                (int) brush.pathBounds.bottom);
                        brush.listener.onMaskChanged();
                        // tempPath restarts at the new midpoint so the next dirty rect covers only
                        // the next segment, and currentPoint becomes the control point for the
                        // next quadTo.
                        brush.tempPath.reset();
                        brush.tempPath.moveTo(mx, my);
                        brush.currentPoint.x = brush.lastPoint.x;
                        brush.currentPoint.y = brush.lastPoint.y;
                    } else {
                        EffectShapeDrawerNew drawer = controller.effectShape.drawer;
                        // With a shape present and the drawer active, a type other than -1 means a
                        // handle drag; otherwise the shape is moved, then scaled, by those flags.
                        // Without either, the move may create a shape.
                        if (drawer.currentShape != null && drawer.active) {
                            if (drawer.currentShape.type != -1) {
                                float ddx = x - drawer.lastX;
                                float ddy = y - drawer.lastY;
                                EffectShapeDrawerNew.Shape shape = drawer.currentShape;
                                // Here size times scale is the half-extent on that axis. Types 0
                                // and 1 change the horizontal half-extent by ddx, 0 subtracting
                                // and 1 adding; types 2 and 3 do the same vertically with ddy. For
                                // size 100, scaleX 0.5 and type 1 with ddx 10, scaleX becomes
                                // (50+10)/100 = 0.6.
                                switch (shape.type) {
                                    case 0:
                                        // A handle step under 2 px leaves lastX/lastY unchanged so
                                        // it can add up, and clearing changed suppresses the change
                                        // report.
                                        if (Math.abs(ddx) >= 2) {
                                            shape.scaleX = (shape.scaleX * shape.size - ddx) / shape.size;
                                        } else {
                                            changed = false;
                                        }
                                        break;
                                    case 1:
                                        if (Math.abs(ddx) >= 2) {
                                            shape.scaleX = (shape.scaleX * shape.size + ddx) / shape.size;
                                        } else {
                                            changed = false;
                                        }
                                        break;
                                    case 2:
                                        if (Math.abs(ddy) >= 2) {
                                            shape.scaleY = (shape.scaleY * shape.size - ddy) / shape.size;
                                        } else {
                                            changed = false;
                                        }
                                        break;
                                    case 3:
                                        if (Math.abs(ddy) >= 2) {
                                            shape.scaleY = (shape.scaleY * shape.size + ddy) / shape.size;
                                        } else {
                                            changed = false;
                                        }
                                        break;
                                    default:
                                        changed = false;
                                        break;
                                }
                                // The reference point moves only when a change was applied, so
                                // rejected small steps are measured again from the same place.
                                if (changed) {
                                    drawer.currentShape.update();
                                    drawer.lastX = x;
                                    drawer.lastY = y;
                                }
                            } else if (drawer.moving) {
                                float ddx = x - drawer.lastX;
                                float ddy = y - drawer.lastY;
                                // The centre shifts by the whole delta once the pointer has moved
                                // at least 2 px horizontally or more than 2 px vertically.
                                if (Math.abs(ddx) >= 2 || Math.abs(ddy) > 2) {
                                    drawer.currentShape.setCenter(ddx + drawer.currentShape.center.x,
                                            ddy + drawer.currentShape.center.y);
                                    drawer.lastX = x;
                                    drawer.lastY = y;
                                }
                            } else if (drawer.scaling) {
                                float ddx = x - drawer.lastX;
                                float ddy = y - drawer.lastY;
                                if (Math.abs(ddx) >= 2 || Math.abs(ddy) > 2) {
                                    // Both growth and shrink use |scaleX| as the scale. When both
                                    // deltas are non-negative, the half-extent size*scale grows by
                                    // the larger delta: size 100, scale 0.5, ddx 6 and ddy 4 give
                                    // size (50+6)/0.5 = 112. Mixed-sign deltas change nothing and
                                    // keep lastX/lastY.
                                    float scale = Math.abs(drawer.currentShape.scaleX);
                                    if (ddx >= 0 && ddy >= 0) {
                                        drawer.currentShape.setSize((drawer.currentShape.size * scale +
                                                Math.max(ddx, ddy)) / scale);
                                        drawer.lastX = x;
                                        drawer.lastY = y;
                                    } else if (ddx <= 0 && ddy <= 0) {
                                        // A shrink is refused if either resulting half-extent
                                        // would fall under 30. For size 100, scaleX 0.4, scaleY
                                        // 0.3 and a smaller delta of -5, the half-extents become
                                        // 35 and 25, so nothing changes; changed stays true and
                                        // the report below still fires.
                                        float halfWidth = Math.abs(drawer.currentShape.size * drawer.currentShape.scaleX) + Math.min(ddx, ddy);
                                        float halfHeight = Math.abs(drawer.currentShape.size * drawer.currentShape.scaleY) + Math.min(ddx, ddy);
                                        float smallerHalf = Math.min(halfWidth, halfHeight);
                                        if (smallerHalf >= 30) {
                                            drawer.currentShape.setSize((drawer.currentShape.size * scale + Math.min(ddx, ddy)) / scale);
                                            drawer.lastX = x;
                                            drawer.lastY = y;
                                        }
                                    }
                                }
                            } else {
                                // The drawer is active with a shape, but no handle, move or scale
                                // is in progress, so no change is reported.
                                changed = false;
                            }
                        } else {
                            // The first move without a shape records the start point. Once the
                            // pointer is more than 5 px from it on either axis, a size-100 shape
                            // is centred between start and pointer, with scales that make its
                            // half-extents half the drag. From (100,100) to (160,140), the centre
                            // is (130,120), scaleX 0.3 and scaleY 0.2.
                            if (!drawer.touched) {
                                drawer.startX = x;
                                drawer.startY = y;
                            }
                            drawer.touched = true;
                            if (Math.abs(drawer.startX - x) > 5 || Math.abs(drawer.startY - y) > 5) {
                                // If the drawer is still not active on the next move, this branch
                                // runs again and replaces the shape with a new one built from the
                                // same start point.
                                drawer.currentShape = drawer.new Shape();
                                drawer.currentShape.setSize(100.0f);
                                drawer.currentShape.setCenter((drawer.startX + x) / 2, (drawer.startY + y) / 2);
                                drawer.currentShape.scaleX = Math.abs(drawer.currentShape.center.x - drawer.startX) /
                                        drawer.currentShape.size;
                                drawer.currentShape.scaleY = Math.abs(drawer.currentShape.center.y - drawer.startY) /
                                        drawer.currentShape.size;
                                drawer.currentShape.update();
                            }
                        }
                        // changed stays true in the creation branch, so the change is reported and
                        // redrawn even before a shape exists.
                        if (changed) {
                            // The report goes to the controller's maskChangeListener, and the view
                            // invalidated is the one from dataProvider, not necessarily this
                            // overlay.
                            controller.maskChangeListener.onMaskChanged();
                            controller.dataProvider.getOverlayView().invalidate();
                        }
                    }
                }
                // Updated for each move that passes the 3 px filter, even when the controller
                // refused drawing.
                lastPoint.set(x, y);
            }
        }

        @Override
        public final void onGestureEnd() {
            MaskDrawController controller = overlay.drawController;
            // The stroke is finished only if it started and drawing is still allowed.
            // strokeStarted is cleared and lastPoint zeroed in every case, so the next gesture
            // starts fresh.
            if (controller.strokeStarted && controller.canDraw()) {
                controller.finishStroke();
                controller.dataProvider.getOverlayView().invalidate();
            }
            controller.strokeStarted = false;
            lastPoint.set(0, 0);
        }
    }

    /**
     * A tap in shape mode where hitTest returns false commits the current shape and clears the
     * drawer, the same as a drag that starts outside the shape.
     */
    private class TapGestureListener implements TapGesture.TapGestureListener {
        private MaskBrushOverlay overlay = MaskBrushOverlay.this;

        @Override
        public final void onTap(float x, float y) {
            MaskDrawController controller = overlay.drawController;
            if (controller.canDraw() && controller.mode == MaskDrawController.EffectsDrawMode.SHAPE &&
                    !controller.effectShape.drawer.hitTest(x, y)) {
                controller.effectShape.commitShape();
                controller.effectShape.drawer.reset();
                controller.dataProvider.getOverlayView().invalidate();
            }
        }
    }

}
