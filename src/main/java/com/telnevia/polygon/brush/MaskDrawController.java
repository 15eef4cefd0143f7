package com.telnevia.polygon.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.renlenex.studio.util.ModernAsyncTask;

/**
 * Joins the mask brush and the shape tool to the mask, an ALPHA_8 bitmap over the image where 255
 * shows the effect and 0 the plain photo. cacheBitmap holds the mask as it was before the current
 * stroke: MaskBrushOverlay redraws the mask from it on every move, and finishStroke makes the
 * result the new cache and records the stroke in the history.
 */
public class MaskDrawController implements MaskBrush.MaskBrushListener, EffectShape.EffectShapeListener {

    public MaskChangeListener maskChangeListener;
    public DataProvider dataProvider;
    public final MaskBrush brush;
    public final EffectShape effectShape;
    EffectsDrawMode mode = EffectsDrawMode.BRUSH;
    MaskHistoryController history = new MaskHistoryController();
    Bitmap maskBitmap;
    Bitmap cacheBitmap;
    Canvas cacheCanvas;
    /**
     * The brush's dirty rectangle: the last stroke segment's bounds in mask pixels, grown by the
     * stroke's reach.
     */
    Rect dirtyRect;
    /**
     * True while the mask is being reset; no stroke or shape edit starts then.
     */
    boolean busy;
    boolean strokeStarted;

    public MaskDrawController(Context context) {
        brush = new MaskBrush(context);
        brush.listener = this;
        dirtyRect = brush.dirtyRect;
        effectShape = new EffectShape(context);
        effectShape.listener = this;
    }

    /**
     * Draws the brush and the shapes into maskBitmap from now on. The mask starts fully opaque
     * (the effect everywhere) with an empty history; strokes wait until that reset has been
     * reported.
     */
    public final void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
        cacheBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ALPHA_8);
        cacheCanvas = new Canvas(cacheBitmap);
        brush.maskBitmap = maskBitmap;
        brush.canvas = new Canvas(maskBitmap);
        brush.cacheBitmap = cacheBitmap;
        effectShape.maskBitmap = maskBitmap;
        effectShape.layerCanvas = brush.canvas;
        effectShape.layerBitmap = cacheBitmap;
        new ResetMaskTask(this).execute();
    }

    final boolean canDraw() {
        return !busy && maskBitmap != null;
    }

    /**
     * Makes bitmap the cache (unless it is the cache already) and the mask a copy of it. An
     * ALPHA_8 bitmap draws as coverage, which leaves the target alone where it is 0, so each
     * target is cleared before the copy.
     */
    final void applyCache(Bitmap bitmap) {
        if (bitmap != cacheBitmap) {
            copy(bitmap, cacheBitmap, cacheCanvas);
        }
        copy(cacheBitmap, maskBitmap, brush.canvas);
    }

    private void copy(Bitmap source, Bitmap target, Canvas targetCanvas) {
        target.eraseColor(Color.TRANSPARENT);
        targetCanvas.drawBitmap(source, 0, 0, brush.strokePaint);
    }

    final void refreshMask() {
        dataProvider.getOverlayView().invalidate();
        maskChangeListener.onMaskChanged();
    }

    /**
     * Ends a brush stroke (it is recorded and becomes part of the cache) or a shape gesture (the
     * shape stays editable).
     */
    final void finishStroke() {
        if (mode == EffectsDrawMode.BRUSH) {
            onStroke(brush.path, brush.maskPaint.getStrokeWidth(), brush.sizeIndex, brush.hardness);
            onStrokeEnd();
        } else {
            EffectShapeDrawerNew drawer = effectShape.drawer;
            drawer.active = drawer.currentShape != null;
            drawer.touched = false;
            drawer.touching = false;
            drawer.moving = false;
            drawer.scaling = false;
        }
    }

    @Override
    public final void onStroke(ParcelablePath path, float strokeWidth, int sizeIndex, float hardness) {
        MaskHistoryController.DrawHistoryItem item = new MaskHistoryController.DrawHistoryItem();
        item.type = MaskHistoryController.DrawType.DRAW_PATH;
        item.path = path;
        item.strokeWidth = strokeWidth;
        item.blur = brush.innerBlurRadius;
        item.alpha = brush.opacity;
        history.items.add(item);
    }

    @Override
    public final void onStrokeEnd() {
        copy(maskBitmap, cacheBitmap, cacheCanvas);
        // The recorded stroke keeps its path; the next stroke gets a new one.
        brush.path = new ParcelablePath();
    }

    @Override
    public final RectF getImageRect() {
        return dataProvider.getContentRect();
    }

    @Override
    public final void onMaskChanged() {
        refreshMask();
    }

    @Override
    public final void onShapeCommitted(MaskHistoryController.DrawHistoryItem item) {
        history.items.add(item);
    }

    /**
     * Drops the uncommitted shape: the mask goes back to the cache.
     */
    @Override
    public final void onShapeReset() {
        applyCache(cacheBitmap);
        refreshMask();
    }

    @Override
    public final RectF getDrawRect() {
        return dataProvider.getContentRect();
    }

    @Override
    public final int getAlpha() {
        return brush.opacity;
    }

    /**
     * Called from the overlay's onDraw, so it reports the mask without invalidating the overlay.
     */
    @Override
    public final void onShapeDrawn() {
        maskChangeListener.onMaskChanged();
    }

    public enum EffectsDrawMode {
        BRUSH,
        SHAPE
    }

    public interface MaskChangeListener {
        void onMaskChanged();
    }

    /**
     * The content rect is the image's rectangle in the overlay's coordinates.
     */
    public interface DataProvider {
        RectF getContentRect();

        View getOverlayView();
    }

    /**
     * Marks the controller busy, empties the history and resets the cache to fully opaque before an
     * empty background step. Afterwards it redraws, reports the change and clears busy.
     */
    static class ResetMaskTask extends ModernAsyncTask {
        private final MaskDrawController controller;

        ResetMaskTask(MaskDrawController controller) {
            this.controller = controller;
        }

        @Override
        protected final void onPreExecute() {
            controller.busy = true;
            controller.history.clearItems();
            controller.cacheBitmap.eraseColor(Color.WHITE);
            controller.applyCache(controller.cacheBitmap);
        }

        @Override
        protected final Object doInBackground() {
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            controller.dataProvider.getOverlayView().invalidate();
            controller.maskChangeListener.onMaskChanged();
            controller.busy = false;
        }
    }

    /**
     * Takes the rebuilt mask as cache. In shape mode it draws the current shape on top, refreshes, and
     * clears busy last.
     */
    static class RebuiltMaskCompletion extends MaskHistoryController.GetMaskBitmapComplition {
        @Override
        public void run() {
            ((MaskDrawController)null).applyCache(this.bitmap);
            if (((MaskDrawController)null).mode == MaskDrawController.EffectsDrawMode.SHAPE) {
                EffectShape effectShape = ((MaskDrawController)null).effectShape;
                if (effectShape.drawer.currentShape != null) {
                    effectShape.drawShape(effectShape.drawer.currentShape);
                }
            }
            Rect rect = ((MaskDrawController)null).dirtyRect;
            ((MaskDrawController)null).refreshMask();
            ((MaskDrawController)null).busy = false;
        }
    }

    /**
     * Marks the controller busy. While busy, onDraw draws only the shape preview.
     */
    static class BusyMarker implements Runnable {
        @Override
        public void run() {
            ((MaskDrawController)null).busy = true;
        }
    }
}
