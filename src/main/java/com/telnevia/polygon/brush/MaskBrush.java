/*
 * Holds the paints, size table and geometry state for a brush that edits a mask bitmap shown
 * inside the listener's image rectangle. Screen and bitmap use different scales. setSizeIndex
 * therefore derives two stroke widths and blur radii: one for eraserPaint in screen pixels and one
 * for maskPaint in bitmap pixels, linked by the ratio of bitmap width to rectangle width.
 * mapToBitmap uses the same ratio for touch points, and both need a listener once maskBitmap is
 * non-null.
 */
package com.telnevia.polygon.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.commonsui.utils.UiUtils;

public class MaskBrush {
    private Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float hardness = 50.0f;
    ParcelablePath path = new ParcelablePath();
    Paint strokePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    MaskBrushListener listener;
    Bitmap maskBitmap;
    Bitmap cacheBitmap;
    Canvas canvas;
    private BrushDrawMode drawMode = BrushDrawMode.ERASE;
    private Paint fillPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Index i holds the pixel width for i dp, filled once in the constructor; sizeIndex must stay
     * within 0 to 99.
     */
    private final float[] strokeWidths = new float[100];
    float blurRadius = 100.0f;

    Path tempPath = new Path();
    RectF pathBounds = new RectF();
    Rect dirtyRect = new Rect();
    PointF lastPoint = new PointF();
    PointF currentPoint = new PointF();

    int sizeIndex = 49;
    int opacity = 128;
    Paint eraserPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    float innerBlurRadius = 100.0f;

    public MaskBrush(Context context) {
        initStrokeWidths(context);
        this.eraserPaint.setAntiAlias(true);
        this.eraserPaint.setStyle(Paint.Style.STROKE);
        this.eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        this.eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        this.eraserPaint.setStrokeWidth(this.strokeWidths[this.sizeIndex]);
        // CLEAR makes every pixel under an eraser stroke transparent.
        this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.eraserPaint.setFilterBitmap(true);

        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setStyle(Paint.Style.STROKE);
        this.maskPaint.setStrokeJoin(Paint.Join.ROUND);
        this.maskPaint.setStrokeCap(Paint.Cap.ROUND);
        this.maskPaint.setStrokeWidth(this.strokeWidths[this.sizeIndex]);
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // DST_OVER draws only beneath existing content, so the white fill shows just where the
        // bitmap is transparent.
        this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        this.fillPaint.setColor(Color.WHITE);

        this.cursorPaint.setColor(Color.WHITE);

        this.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    private void initStrokeWidths(Context context) {
        for (int i = 0; i < 100; i++) {
            this.strokeWidths[i] = UiUtils.dpToPx(i, context);
        }
    }

    public final void setSizeIndex(int index) {
        this.sizeIndex = index;
        // An index outside 0 to 99 throws ArrayIndexOutOfBoundsException before any paint changes.
        float strokeWidth = this.strokeWidths[this.sizeIndex];
        this.eraserPaint.setStrokeWidth(strokeWidth);
        if (this.maskBitmap != null && this.listener.getImageRect().width() > 0.0f) {
            // Bitmap pixels per screen pixel: a 2000 px mask shown 500 px wide gives 4, so a 40 px
            // eraser becomes a 160 px mask stroke, and hardness 50 gives blurs of 20 and 80.
            float scale = ((float) this.maskBitmap.getWidth()) / this.listener.getImageRect().width();
            float eraserBlur = this.hardness * this.eraserPaint.getStrokeWidth() / 100f;

            float maskBlur = scale * eraserBlur;
            float maskStrokeWidth = this.eraserPaint.getStrokeWidth() * scale;

            this.maskPaint.setStrokeWidth(maskStrokeWidth);

            if (eraserBlur > 0) {
                // Cap the blur radius at 128 both on screen and in bitmap space
                if (eraserBlur > 128.0f) {
                    eraserBlur = 128.0f;
                    maskBlur = 128.0f * scale;
                }
                if (maskBlur > 128.0f) {
                    maskBlur = 128.0f;
                    eraserBlur = 128.0f / scale;
                }
                this.eraserPaint.setMaskFilter(new BlurMaskFilter(eraserBlur, BlurMaskFilter.Blur.NORMAL));
                this.maskPaint.setMaskFilter(new BlurMaskFilter(maskBlur, BlurMaskFilter.Blur.NORMAL));
            } else {
                this.eraserPaint.setMaskFilter(null);
                this.maskPaint.setMaskFilter(null);
            }
            // Set only when a mask bitmap is present; otherwise these keep their old values.
            this.blurRadius = eraserBlur;
            this.innerBlurRadius = maskBlur;
        }
    }

    public interface MaskBrushListener {
        void onStroke(ParcelablePath parcelablePath, float strokeWidth, int sizeIndex, float hardness);
        RectF getImageRect();
        void onStrokeEnd();
        void onMaskChanged();
    }

    final void mapToBitmap(float x, float y, PointF pointF) {
        if (this.maskBitmap != null) {
            RectF imageRect = this.listener.getImageRect();
            x -= imageRect.left;
            y -= imageRect.top;
            // The horizontal ratio is used for both axes: with the rectangle at (100, 50), 500 px
            // wide, and a 2000 px bitmap, screen (350, 300) maps to (1000, 1000). Without a mask
            // bitmap pointF is left unchanged.
            float scale = ((float) this.maskBitmap.getWidth()) / imageRect.width();
            pointF.x = x * scale;
            pointF.y = y * scale;
        }
    }

    public final void setOpacity(int opacity) {
        // Clamped first, e.g. 300 becomes 255; in ERASE mode the stored value is inverted, so 200
        // is kept as 55.
        this.opacity = Math.min(255, Math.max(0, opacity));
        if (this.drawMode == BrushDrawMode.ERASE) {
            this.opacity = 255 - this.opacity;
        }
    }

    public enum BrushDrawMode {
        DRAW,
        ERASE
    }
}
