/*
 * Paints a circle or square shape, scaled separately on each axis, into layer bitmaps and draws
 * its on-screen outline and handles. The shape's type, geometry and the drawing and touching flags
 * live in an EffectShapeDrawerNew, which in turn asks this object for the draw rectangle and mask
 * width. drawShape renders a live shape mapped from view space into mask pixels, drawPreview draws
 * the outline and handles on a view canvas, and commitShape turns the current shape into a history
 * item, hands it to the listener, paints it and copies maskBitmap into layerBitmap. maskBitmap,
 * layerBitmap, layerCanvas and listener must all be set before drawing or committing.
 */
package com.telnevia.polygon.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telnevia.polygon.R;

public class EffectShape implements EffectShapeDrawerNew.EffectShapeDrawerListener {

    /**
     * Its width sets the scale from the listener's draw rectangle to mask pixels.
     */
    public Bitmap maskBitmap;
    Bitmap layerBitmap;
    Canvas layerCanvas;

    // ===========================================================
    // Fields
    // ===========================================================

    EffectShapeListener listener;
    Rect bounds = new Rect();
    Paint layerPaint;
    /**
     * FILTER_BITMAP_FLAG enables bilinear filtering when a bitmap is drawn scaled.
     */
    private Paint shapePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // ===========================================================
    // Constructors
    // ===========================================================

    public EffectShape(Context context) {
        shapePaint.setAntiAlias(true);
        shapePaint.setStyle(Paint.Style.FILL);
        // SRC replaces destination pixels including alpha, so a shape drawn with low alpha lowers
        // the layer's alpha rather than blending over it.
        shapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // SRC makes bitmap copies replace the destination instead of compositing onto it.
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));



        Bitmap deleteHandleDrawable = BitmapManager.decodeResource(context.getResources(), R.drawable.ic_action_renlenex);

        Bitmap scaleHandleDrawable = BitmapManager.decodeResource(context.getResources(), R.drawable.share_renlenex);
        drawer = new EffectShapeDrawerNew(deleteHandleDrawable, scaleHandleDrawable);
        // Lets the drawer query getShapeRect and getShapeWidth; commitShape also reaches them
        // through this link.
        drawer.drawerListener = this;

    }

    // ===========================================================
    // Methods
    // ===========================================================

    public final void drawShape(EffectShapeDrawerNew.Shape shape) {
        // Erases the whole mask to transparent before redrawing.
        maskBitmap.eraseColor(Color.TRANSPARENT);
        // Copies the layer bitmap through layerCanvas with SRC.
        layerCanvas.drawBitmap(layerBitmap, 0, 0, layerPaint);

        shapePaint.setMaskFilter(null);
        RectF rect = getShapeRect();


        // Converts view units in the draw rectangle to mask pixels. Example: a 1000 px mask over a
        // 500 wide rectangle gives 2, so a radius of 40 becomes 80 and a touch 100 right of
        // rect.left maps to 200 before the scale divide.
        float ratio = (float) maskBitmap.getWidth() / rect.width();

        // Fixed at 0, so size reduces to ratio times radius.
        float blurSize = 0;
        float size = ratio *(shape.radius - ((shape.radius * blurSize) / 100));
        layerCanvas.save();
        // Scaling stretches the circle into an ellipse or the square into a rectangle; the center
        // is divided by the scale below so it still lands on the right pixel. Example: maskX 200
        // with scaleX 2 becomes 100, drawn at 200.
        layerCanvas.scale(shape.scaleX, shape.scaleY);
        float rectX =rect.left;
        float rectY =rect.top;

        float maskX = (shape.position.x - rectX) * ratio / shape.scaleX;
        float maskY = (shape.position.y - rectY) * ratio / shape.scaleY;
        // Requires a listener; alpha is read fresh for every draw.
        int alpha = listener.getAlpha();
        shapePaint.setAlpha(alpha);
        if (drawer.shapeType == EffectShapeDrawerNew.ShapeType.Focal) {
            layerCanvas.drawCircle(maskX, maskY, size, shapePaint);
        } else {
            layerCanvas.drawRect(maskX - size, maskY - size, maskX + size, maskY + size, shapePaint);
        }
        layerCanvas.restore();
    }


    @Override
    public final RectF getShapeRect() {
        return listener.getDrawRect();
    }

    @Override
    public final int getShapeWidth() {
        return maskBitmap.getWidth();
    }


    /**
     * Draws the outline and the handles of the current shape while it is drawn or touched.
     *
     * @param canvas
     */
    public final void drawPreview(Canvas canvas) {
        // Draws nothing between gestures, when the drawer is neither drawing nor touching.
        if (drawer.currentShape == null || !(drawer.drawing || drawer.touching)) {
            return;
        }

        drawShapeOutlineAndHandles(drawer.currentShape, canvas);
    }

    void drawShapeOutlineAndHandles(EffectShapeDrawerNew.Shape shape, Canvas canvas) {
        // Divides the 2 px stroke by the length of the scale vector to offset canvas.scale.
        // Example: scale 1,1 gives about 1.41; scale 3,4 gives 2/5 = 0.4.
        drawer.outlinePaint.setStrokeWidth(2F / (float) Math.sqrt(Math.pow(shape.scaleX, 2) + Math.pow(shape.scaleY, 2)));

        drawer.outlinePaint.setColor(Color.WHITE);
        canvas.save();

        canvas.scale(shape.scaleX, shape.scaleY);
        if (drawer.shapeType == EffectShapeDrawerNew.ShapeType.Focal) {

            // The position is in view space, so it is divided by the scale to undo canvas.scale,
            // while the radius is left for the canvas to stretch.
            canvas.drawCircle(shape.position.x / shape.scaleX, shape.position.y / shape.scaleY, shape.radius, drawer.outlinePaint);
        } else {
            canvas.drawRect(shape.position.x / shape.scaleX - shape.radius,
                            shape.position.y / shape.scaleY - shape.radius,
                            shape.position.x / shape.scaleX + shape.radius,
                            shape.position.y / shape.scaleY + shape.radius,
                            drawer.outlinePaint);
        }
        // Restored before the handles so their bitmaps are drawn unscaled.
        canvas.restore();

        // Handles are shown only while drawing, not while merely touching.
        if (drawer.drawing) {

            // Subtracting half the bitmap's size centers the rotate handle on
            // rotateHandlePosition.
            canvas.drawBitmap(drawer.rotateHandle,
                              shape.rotateHandlePosition.x - drawer.rotateHandle.getWidth() / 2,
                              shape.rotateHandlePosition.y - drawer.rotateHandle.getHeight() / 2,
                              drawer.handlePaint);


            // The four scale handles sit at the left, right, top and bottom edges, offset from the
            // center by the radius times the axis scale in view space, and each bitmap is shifted
            // by handleOffset on both axes.
            canvas.drawBitmap(drawer.scaleHandle,
                              shape.position.x - drawer.handleOffset - shape.radius * shape.scaleX,
                              shape.position.y - drawer.handleOffset,
                              drawer.handlePaint);


            canvas.drawBitmap(drawer.scaleHandle,
                              shape.position.x - drawer.handleOffset + shape.radius * shape.scaleX,
                              shape.position.y - drawer.handleOffset,
                              drawer.handlePaint);

            canvas.drawBitmap(drawer.scaleHandle,
                              shape.position.x - drawer.handleOffset,
                              shape.position.y - drawer.handleOffset - shape.radius * shape.scaleY,
                              drawer.handlePaint);

            canvas.drawBitmap(drawer.scaleHandle,
                              shape.position.x - drawer.handleOffset,
                              shape.position.y - drawer.handleOffset + shape.radius * shape.scaleY,
                              drawer.handlePaint);
        }

    }


    public final void commitShape() {
        // Returns without drawing or reporting when no listener is set.
        if (listener == null) {
            return;
        }

        MaskHistoryController.DrawHistoryItem item = null;
        if (listener != null) {
            if (drawer.drawerListener != null) {
                // The constructor points drawerListener at this object, so these come from
                // listener.getDrawRect and maskBitmap.
                RectF rect = drawer.drawerListener.getShapeRect();
                float width = drawer.drawerListener.getShapeWidth();
                if (drawer.currentShape != null && rect != null) {
                    // Runs before center and size are copied, so the item records the shape as
                    // updated with this width and rectangle.
                    drawer.currentShape.update(width, rect);
                    item = new MaskHistoryController.DrawHistoryItem();
                    // A separate PointF keeps the item's center fixed if the shape's center object
                    // changes later.
                    item.center = new PointF(drawer.currentShape.center.x, drawer.currentShape.center.y);
                    item.size = drawer.currentShape.size;
                    item.type = MaskHistoryController.DrawType.DRAW_SHAPE;
                    item.scaleX = drawer.currentShape.scaleX;
                    item.scaleY = drawer.currentShape.scaleY;
                }
            }
            if (item != null) {
                // Blur is 0 here, so the filter branch below clears the mask filter and corrected
                // equals size.
                item.blur = 0;

                item.shapeType = drawer.shapeType;
                item.alpha = listener.getAlpha();
            }
        }

        // No item means there was no current shape or no draw rectangle; nothing is drawn or
        // reported.
        if (item == null) {
            return;
        }

        // The listener receives the item before it is painted.
        listener.onShapeCommitted(item);

        final EffectShapeDrawerNew.ShapeType shapeType = item.shapeType;
        final float size = item.size;
        final float scaleX = item.scaleX;
        final float scaleY = item.scaleY;
        final int alpha = item.alpha;
        final float blurSize = item.blur;
        final PointF point = item.center;

        // With a blur, e.g. 20 on a size of 50, the filter radius would be 10 and the drawn radius
        // 40.
        if (blurSize > 0f) {
            final BlurMaskFilter blurMaskFilter = new BlurMaskFilter(size * blurSize / 100f, BlurMaskFilter.Blur.NORMAL);
            shapePaint.setMaskFilter(blurMaskFilter);
        } else {
            shapePaint.setMaskFilter(null);
        }
        float corrected = size - ((size * blurSize) / 100);


        layerCanvas.save();
        layerCanvas.scale(scaleX, scaleY);

        // Unlike drawShape, the item's center and size get no ratio or rectangle offset, only the
        // scale divide.
        float maskX = point.x / scaleX;
        float maskY = point.y / scaleY;
        shapePaint.setAlpha(alpha);
        if (shapeType == EffectShapeDrawerNew.ShapeType.Focal) {
            layerCanvas.drawCircle(maskX, maskY, corrected, shapePaint);


        } else {
            layerCanvas.drawRect(maskX - corrected,
                                 maskY - corrected,
                                 maskX + corrected, maskY + corrected, shapePaint);
        }
        layerCanvas.restore();

        // A new Canvas on layerBitmap, separate from the layerCanvas field, clears the layer and
        // copies maskBitmap into it with SRC, so the layer ends as a copy of the mask.
        Canvas layerCanvas = new Canvas(this.layerBitmap);
        layerBitmap.eraseColor(Color.TRANSPARENT);
        layerCanvas.drawBitmap(this.maskBitmap, 0, 0, this.layerPaint);

    }

    /**
     * The shape type, current shape, drawing and touching flags, paints and handle bitmaps used
     * above are all read from this drawer.
     */
    public EffectShapeDrawerNew drawer;



// ===========================================================
// Inner classes
// ===========================================================


    public interface EffectShapeListener {
        /**
         * Called once for each commit that produced an item, before it is painted.
         */
        void onShapeCommitted(MaskHistoryController.DrawHistoryItem item);

        void onShapeReset();

        void onShapeDrawn();

        /**
         * Its width and left and top edges map view coordinates onto maskBitmap pixels.
         */
        RectF getDrawRect();

        /**
         * Read for every draw and commit and passed to Paint.setAlpha, which takes 0 to 255.
         */
        int getAlpha();
    }

}
