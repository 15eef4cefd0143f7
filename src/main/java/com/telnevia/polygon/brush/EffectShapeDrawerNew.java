package com.telnevia.polygon.brush;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * State of the shape tool: the shape being drawn or edited and what the finger is doing to it.
 * MaskBrushOverlay moves it, EffectShape draws it. While editing, a shape's center and size are in
 * view coordinates; update(width, rect) turns them into mask pixels when it is committed.
 */
public class EffectShapeDrawerNew {

    public EffectShapeDrawerListener drawerListener;
    public Shape currentShape;
    /**
     * A shape kept in mask space for a host that zooms, with viewInfo describing the view; this
     * app sets neither, so PolygonEffectActivity.refreshBrushOverlay only invalidates.
     */
    public Shape activeShape;
    public ViewInfo viewInfo;
    public ShapeType shapeType = ShapeType.Focal;

    final Bitmap rotateHandle;
    final Bitmap scaleHandle;
    /**
     * Half a scale handle, so a handle drawn at (x - offset, y - offset) is centred on (x, y).
     */
    final float handleOffset;
    final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint handlePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** Outline and handles are shown. */
    boolean drawing = true;
    /** A finger is on the shape. */
    boolean touching;
    /** A drag that creates a new shape has started at (startX, startY). */
    boolean touched;
    /** The current shape is finished and may be edited. */
    boolean active;
    boolean moving;
    boolean scaling;
    float lastX;
    float lastY;
    float startX;
    float startY;

    public EffectShapeDrawerNew(Bitmap rotateHandle, Bitmap scaleHandle) {
        this.rotateHandle = rotateHandle;
        this.scaleHandle = scaleHandle;
        this.handleOffset = scaleHandle.getWidth() / 2f;
        outlinePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * True when (x, y) grabs the current shape, and the drag is set up: an edge handle (type 0..3:
     * left, right, top, bottom) stretches one axis, the corner handle scales the whole shape, the
     * inside moves it. False when there is no shape or the point misses it.
     */
    public final boolean hitTest(float x, float y) {
        Shape shape = currentShape;
        if (shape == null) {
            return false;
        }
        float halfWidth = shape.radius * Math.abs(shape.scaleX);
        float halfHeight = shape.radius * Math.abs(shape.scaleY);
        float reach = Math.max(handleOffset, 20f);
        shape.type = -1;
        moving = false;
        scaling = false;
        if (Geom.distance(x, y, shape.position.x - halfWidth, shape.position.y) <= reach) {
            shape.type = 0;
        } else if (Geom.distance(x, y, shape.position.x + halfWidth, shape.position.y) <= reach) {
            shape.type = 1;
        } else if (Geom.distance(x, y, shape.position.x, shape.position.y - halfHeight) <= reach) {
            shape.type = 2;
        } else if (Geom.distance(x, y, shape.position.x, shape.position.y + halfHeight) <= reach) {
            shape.type = 3;
        } else if (Geom.distance(x, y, shape.rotateHandlePosition.x, shape.rotateHandlePosition.y) <= reach) {
            scaling = true;
        } else if (Math.abs(x - shape.position.x) <= halfWidth && Math.abs(y - shape.position.y) <= halfHeight) {
            moving = true;
        } else {
            return false;
        }
        active = true;
        touching = true;
        drawing = true;
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Drops the current shape; the next drag draws a new one.
     */
    public final void reset() {
        currentShape = null;
        active = false;
        touched = false;
        touching = false;
        moving = false;
        scaling = false;
        drawing = true;
    }

    public enum ShapeType {
        Focal,
        Linear
    }

    public interface EffectShapeDrawerListener {
        RectF getShapeRect();

        int getShapeWidth();
    }

    public interface ViewInfo {
        RectF getVisibleRect();

        float getScale();
    }

    /**
     * A square (Linear) or circle (Focal) of half-size size around center, stretched by scaleX
     * and scaleY. position, radius and the corner handle follow center and size on update().
     */
    public class Shape {
        public PointF center = new PointF();
        public PointF position = new PointF();
        public PointF rotateHandlePosition = new PointF();
        public float size;
        public float radius;
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;
        /**
         * The edge handle being dragged, -1 for none.
         */
        public int type = -1;

        public final void update() {
            position.set(center);
            radius = size;
            rotateHandlePosition.set(center.x + size * Math.abs(scaleX), center.y + size * Math.abs(scaleY));
        }

        /**
         * Converts center and size from view coordinates to mask pixels, for a mask maskWidth
         * pixels wide shown over rect: e.g. rect (100, 50, 600, 300) and maskWidth 1000 map center
         * (350, 175) to (500, 250) and size 100 to 200.
         */
        public final void update(float maskWidth, RectF rect) {
            float ratio = maskWidth / rect.width();
            center.set((center.x - rect.left) * ratio, (center.y - rect.top) * ratio);
            size *= ratio;
        }

        public final void setCenter(float x, float y) {
            center.set(x, y);
            update();
        }

        public final void setSize(float size) {
            this.size = size;
            update();
        }

        public final void setRadius(float radius) {
            this.radius = radius;
        }
    }
}
