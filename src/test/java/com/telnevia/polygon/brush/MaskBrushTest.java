package com.telnevia.polygon.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Strokes through MaskBrushOverlay into the controller's mask: a 200x100 mask shown over a
 * 400x200 image rect (scale 0.5), strokes mostly along the image's middle row (mask row 50). At the
 * default density a size index is that many screen pixels, so index 40 is 20 mask pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskBrushTest {
    private MaskDrawController controller;
    private MaskBrushOverlay overlay;
    private Bitmap mask;
    private int maskReports;

    @Before
    public void setUp() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        overlay = new MaskBrushOverlay(context);
        overlay.setTouchListener(new View(context));
        controller = new MaskDrawController(context);
        final RectF imageRect = new RectF(0, 0, 400, 200);
        controller.dataProvider = new MaskDrawController.DataProvider() {
            @Override
            public RectF getContentRect() {
                return imageRect;
            }

            @Override
            public View getOverlayView() {
                return overlay;
            }
        };
        controller.maskChangeListener = new MaskDrawController.MaskChangeListener() {
            @Override
            public void onMaskChanged() {
                maskReports++;
            }
        };
        mask = Bitmap.createBitmap(200, 100, Bitmap.Config.ALPHA_8);
        mask.eraseColor(Color.WHITE);
        controller.setMaskBitmap(mask);
        overlay.setMaskDrawController(controller);

        // A stroke before the reset has been reported leaves the mask alone.
        stroke(100, 40, 200);
        assertEquals(255, alpha(60, 50));
        for (int i = 0; i < 1000 && controller.busy; i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, maskReports);
    }

    /** The eraser clears the mask under the stroke, the brush paints it back, opacity between. */
    @Test
    public void strokesEraseAndPaintTheMaskAtTheBrushOpacity() {
        brush(40, 0, 255);
        stroke(100, 40, 100, 160, 220, 280, 340);
        assertEquals(0, alpha(60, 50));
        assertEquals(0, alpha(60, 58));
        assertEquals(255, alpha(60, 64));
        assertEquals(255, alpha(190, 50));
        assertTrue(maskReports > 1);
        assertTrue(controller.cacheBitmap.sameAs(mask));
        assertEquals(MaskHistoryController.DrawType.DRAW_PATH, controller.history.items.get(0).type);

        brush(40, 0, 0);
        stroke(100, 40, 100, 160, 220, 280, 340);
        assertEquals(255, alpha(60, 50));

        brush(40, 0, 155);
        stroke(100, 40, 100, 160, 220, 280, 340);
        assertEquals(100, alpha(60, 50), 2);
        assertEquals(3, controller.history.items.size());
    }

    /** Size sets the stroke's width, hardness (a blur share of the width) its edge. */
    @Test
    public void sizeAndHardnessShapeTheStroke() {
        brush(20, 0, 255);
        stroke(100, 40, 100, 160, 220);
        assertEquals(255, alpha(60, 58));
        assertEquals(0, alpha(60, 54));

        brush(40, 100, 255);
        stroke(40, 40, 100, 160, 220);
        int centre = alpha(60, 20);
        int edge = alpha(60, 34);
        assertTrue(centre > 0 && centre < edge && edge < 255);
    }

    /** The dirty rectangle is the newest segment's bounds grown by half the width, the blur and 1. */
    @Test
    public void dirtyRectCoversTheNewestSegment() {
        brush(40, 0, 255);
        overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 100, 0));
        overlay.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        overlay.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 160, 120, 0));
        // Mask points (20,50), (50,50), (80,60): the newest segment runs from (35,50) to (65,55)
        // and grows by 40 / 2 + 0 + 1 = 21.
        assertEquals(new Rect(14, 29, 86, 76), controller.brush.dirtyRect);
    }

    private void brush(int sizeIndex, float hardness, int opacity) {
        controller.brush.hardness = hardness;
        controller.brush.sizeIndex = sizeIndex;
        controller.brush.setOpacity(opacity);
    }

    /** One finger from (x0, y) through each x along the image's row y. */
    private void stroke(float y, float x0, float... xs) {
        long time = 0;
        overlay.onTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (float x : xs) {
            overlay.onTouchEvent(MotionEvent.obtain(0, time += 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        overlay.onTouchEvent(MotionEvent.obtain(0, time + 10, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
    }

    private int alpha(int x, int y) {
        return Color.alpha(mask.getPixel(x, y));
    }
}
