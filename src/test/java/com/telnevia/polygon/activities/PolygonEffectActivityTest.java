package com.telnevia.polygon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.EffectsWrapper;
import com.renlenex.effects.effect.Effect;
import com.renlenex.effects.renderer.GLView;
import com.telnevia.polygon.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lwjgl.opengles.GLES20;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import host.HostRun;

/**
 * The editor on a 640x480 photo, driven through its views: Robolectric's screen gives the effect
 * view 320x370 pixels, where the photo's content spans (0, 65)-(320, 305) at half size and the
 * half-size mask maps one to one onto it.
 */
@RunWith(RobolectricTestRunner.class)
public class PolygonEffectActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Bitmap photo = photo(640, 480);
    private ActivityController<PolygonEffectActivity> controller;
    private PolygonEffectActivity activity;
    private ProgressBar progress;

    /** The editor comes up with its controls and renders Polygonize (50, 50, Normal), level by level. */
    @Test
    public void editorComesUpAndRendersThePhoto() throws Exception {
        start(photo);
        // The bar shows the first level's progress, then hides at 100.
        boolean[] shownMidway = {false};
        assertTrue(HostRun.idleUntil(() -> {
            shownMidway[0] |= progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0;
            return progress.getVisibility() == View.INVISIBLE;
        }, 120_000));
        assertTrue(shownMidway[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effectMode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brushMode).getVisibility());
        LinearLayout labels = activity.findViewById(R.id.scrollBlendmode);
        assertEquals(10, labels.getChildCount());
        assertEquals("NORMAL", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals("DIFFERENCE", ((TextView) labels.getChildAt(9)).getText().toString());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBarDensity)).getProgress());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBarFade)).getProgress());
        // The screen shows the red square red, at the square's middle: photo (448, 288).
        int shown = surfacePixel(224, 209);
        assertTrue(Integer.toHexString(shown), Color.red(shown) > 200 && Color.green(shown) < 60 && Color.blue(shown) < 60);

        Bitmap result = render();
        assertEquals(640, result.getWidth());
        assertEquals(480, result.getHeight());
        // Fade 50 mixes the polygons half way back to the photo.
        assertTrue(maxDifference(result, half(polygons(50, "Normal"), photo)) <= 3);
    }

    /**
     * Fade changes only how much of the photo shows through, blending the effect's cached
     * levels again (the effect takes no task id); density renders the polygons again.
     */
    @Test
    public void densitySliderRendersAgainAndFadeReblends() throws Exception {
        start(photo);
        waitRendered();
        int taskId = lastTaskId();
        ((SeekBar) activity.findViewById(R.id.seekBarFade)).setProgress(0);
        assertEquals("0", ((TextView) activity.findViewById(R.id.textViewFade)).getText().toString());
        Bitmap plain = render();
        assertEquals(taskId + 1, lastTaskId());
        assertTrue(maxDifference(plain, polygons(50, "Normal")) <= 2);

        ((SeekBar) activity.findViewById(R.id.seekBarDensity)).setProgress(90);
        assertEquals("90", ((TextView) activity.findViewById(R.id.textViewDensity)).getText().toString());
        assertTrue(maxDifference(render(), polygons(90, "Normal")) <= 2);
    }

    /**
     * A tapped label is the one highlighted, is scrolled toward the middle (as far as the row
     * goes) and its mode is the one rendered; it stays so across pause and resume, also once the
     * screen is made again.
     */
    @Test
    public void blendLabelsSelectCentreAndRenderTheirMode() throws Exception {
        String[] modes = {"Normal", "Multiply", "ColorBurn", "Darken", "Lighten", "Screen", "Overlay", "SoftLight", "HardLight", "Difference"};
        start(photo);
        waitRendered();
        ((SeekBar) activity.findViewById(R.id.seekBarFade)).setProgress(0);
        LinearLayout labels = activity.findViewById(R.id.scrollBlendmode);
        HorizontalScrollView scroll = activity.findViewById(R.id.horizontalScrollBlendmode);
        int maxScroll = labels.getWidth() - scroll.getWidth();
        for (int i : new int[]{9, 2, 5, 0, 7, 1, 8, 3, 6, 4, 1}) {
            TextView label = (TextView) labels.getChildAt(i);
            label.performClick();
            for (int frame = 0; frame < 20; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                scroll.computeScroll();
            }
            int middle = label.getLeft() + label.getWidth() / 2 - 160;
            assertEquals(Math.max(0, Math.min(maxScroll, middle)), scroll.getScrollX());
            assertOnlyHighlighted(labels, i);
            assertTrue(modes[i], maxDifference(render(), polygons(50, modes[i])) <= 2);
        }

        controller.pause().resume();
        waitRendered();
        assertOnlyHighlighted(labels, 1);
        assertTrue(maxDifference(render(), polygons(50, "Multiply")) <= 2);

        // The screen made again (turned) shows that mode too, and keeps it across pause and resume.
        activity = controller.recreate().get();
        progress = activity.findViewById(R.id.progressBarEffect);
        ((SeekBar) activity.findViewById(R.id.seekBarFade)).setProgress(0);
        controller.pause().resume();
        waitRendered();
        assertOnlyHighlighted(activity.findViewById(R.id.scrollBlendmode), 1);
        assertTrue(maxDifference(render(), polygons(50, "Multiply")) <= 2);
    }

    /**
     * The Brush tab brings the brush panel and the overlay; a stroke with the eraser shows the
     * plain photo under it, the brush paints the effect back, and the two buttons switch tools.
     */
    @Test
    public void brushStrokesEraseAndPaintBackTheEffect() throws Exception {
        start(photo);
        waitRendered();
        Bitmap effect = render();
        brushMode();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brushSettingsContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.effectContainer).getVisibility());

        // The default 25 px eraser along content row 120 (photo row 240), x 20 to 300.
        drag(20, 185, 300, 185);
        Bitmap erased = render();
        assertTrue(maxDifference(crop(erased, 60, 232, 520, 16), crop(photo, 60, 232, 520, 16)) <= 2);
        assertTrue(maxDifference(crop(erased, 0, 0, 640, 200), crop(effect, 0, 0, 640, 200)) <= 2);

        SeekBar opacity = activity.findViewById(R.id.seekBarOpacity);
        ImageButton brush = activity.findViewById(R.id.brushButton);
        ImageButton eraser = activity.findViewById(R.id.eraseButton);
        brush.performClick();
        assertEquals(opacity.getMax(), opacity.getProgress());
        assertEquals(R.drawable.ic_tab_brush_active, shadowOf(brush.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_tab_erease_normal, shadowOf(eraser.getDrawable()).getCreatedFromResId());
        drag(100, 185, 200, 185);
        Bitmap painted = render();
        assertTrue(maxDifference(crop(painted, 240, 232, 140, 16), crop(effect, 240, 232, 140, 16)) <= 2);
        assertTrue(maxDifference(crop(painted, 440, 232, 140, 16), crop(photo, 440, 232, 140, 16)) <= 2);

        eraser.performClick();
        assertEquals(0, opacity.getProgress());
        assertEquals(R.drawable.ic_tab_erease_active, shadowOf(eraser.getDrawable()).getCreatedFromResId());
    }

    /**
     * The brush sliders: size 0..999 gives widths of 1..100 px (the label), hardness 0 a blur as
     * wide as the stroke, and the opacity slider's middle half strength, on vertical eraser strokes.
     */
    @Test
    public void brushSlidersSetWidthSoftnessAndStrength() throws Exception {
        start(photo);
        waitRendered();
        brushMode();
        SeekBar size = activity.findViewById(R.id.seekBarSize);
        SeekBar hardness = activity.findViewById(R.id.seekBarHardness);
        TextView sizeLabel = activity.findViewById(R.id.textViewSize);
        size.setProgress(0);
        assertEquals("1", sizeLabel.getText().toString());
        size.setProgress(size.getMax());
        assertEquals("100", sizeLabel.getText().toString());
        drag(60, 80, 60, 240);
        assertEquals(0, alpha(12, 100));
        assertEquals(255, alpha(8, 100));

        size.setProgress(499);
        hardness.setProgress(0);
        assertEquals("0", ((TextView) activity.findViewById(R.id.textViewHardness)).getText().toString());
        drag(200, 80, 200, 240);
        int centre = alpha(200, 100);
        int edge = alpha(230, 100);
        assertTrue(centre > 0 && centre < edge && edge < 255);

        size.setProgress(249);
        hardness.setProgress(hardness.getMax());
        ((SeekBar) activity.findViewById(R.id.seekBarOpacity)).setProgress(500);
        drag(290, 80, 290, 240);
        assertEquals(128, alpha(290, 100));
    }

    /**
     * In effect mode one finger pans and two zoom about their midpoint, up to 20x; in brush
     * mode one finger strokes and two still zoom; taps toggle the mode's panel, the tabs switch
     * modes or toggle their panel, and Back leaves.
     */
    @Test
    public void fingersPanZoomAndStrokeWhileTapsAndTabsTogglePanels() throws Exception {
        start(photo);
        waitRendered();
        View effectPanel = activity.findViewById(R.id.effectContainer);
        View brushPanel = activity.findViewById(R.id.brushSettingsContainer);
        View overlay = activity.findViewById(R.id.mask_brush_overlay);
        tap(160, 150);
        assertEquals(View.GONE, effectPanel.getVisibility());
        tap(160, 150);
        assertEquals(View.VISIBLE, effectPanel.getVisibility());

        RectF before = content();
        drag(160, 150, 200, 180);
        RectF panned = content();
        assertTrue(panned.left > before.left && panned.top > before.top);
        assertEquals(before.width(), panned.width(), 0.01);
        assertEquals(View.VISIBLE, effectPanel.getVisibility());

        // The point under the fingers' midpoint stays there while the content grows 4x.
        pinch(160, 150, 20, 80);
        RectF zoomed = content();
        assertEquals(4 * panned.width(), zoomed.width(), 0.1);
        assertEquals((160 - panned.left) / panned.width(), (160 - zoomed.left) / zoomed.width(), 0.001);
        pinch(160, 150, 20, 80);
        pinch(160, 150, 20, 80);
        assertEquals(20 * 320, content().width(), 0.5);
        // With no edge in view the content follows one finger, or two, as far as they go.
        RectF at20x = content();
        drag(100, 100, 140, 140);
        assertEquals(at20x.left + 40, content().left, 0.05);
        assertEquals(at20x.top + 40, content().top, 0.05);
        twoFingers(140, 140, 100, 120, 50, 50);
        assertEquals(at20x.left, content().left, 0.05);
        assertEquals(at20x.top + 20, content().top, 0.05);
        // Four fingers land and the first two lift: the two left hold the content where it is.
        RectF held = content();
        float[] four = {100, 150, 140, 150, 180, 150, 220, 150};
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        for (int n = 2; n <= 4; n++) {
            touch(MotionEvent.ACTION_POINTER_DOWN | (n - 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), Arrays.copyOf(four, 2 * n));
        }
        touch(MotionEvent.ACTION_POINTER_UP, four);
        touch(MotionEvent.ACTION_POINTER_UP, new int[]{1, 2, 3}, Arrays.copyOfRange(four, 2, 8));
        touch(MotionEvent.ACTION_MOVE, new int[]{2, 3}, Arrays.copyOfRange(four, 4, 8));
        assertEquals(held.left, content().left, 0.05);
        assertEquals(held.width(), content().width(), 0.05);
        touch(MotionEvent.ACTION_POINTER_UP, new int[]{2, 3}, Arrays.copyOfRange(four, 4, 8));
        touch(MotionEvent.ACTION_UP, new int[]{3}, 220, 150);

        Bitmap mask = activity.maskBitmap.copy(Bitmap.Config.ALPHA_8, false);
        brushMode();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        RectF atBrush = content();
        drag(100, 150, 200, 150);
        assertEquals(atBrush, content());
        assertFalse(mask.sameAs(activity.maskBitmap));
        mask = activity.maskBitmap.copy(Bitmap.Config.ALPHA_8, false);
        pinch(160, 150, 80, 20);
        assertEquals(atBrush.width() / 4, content().width(), 0.5);
        assertTrue(mask.sameAs(activity.maskBitmap));
        tap(160, 150);
        assertEquals(View.GONE, brushPanel.getVisibility());
        activity.findViewById(R.id.brushMode).performClick();
        assertEquals(View.VISIBLE, brushPanel.getVisibility());
        assertEquals(View.GONE, effectPanel.getVisibility());

        activity.findViewById(R.id.effectMode).performClick();
        assertEquals(View.VISIBLE, effectPanel.getVisibility());
        assertEquals(View.GONE, brushPanel.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        activity.findViewById(R.id.effectMode).performClick();
        assertEquals(View.GONE, effectPanel.getVisibility());

        activity.findViewById(R.id.imageButtonBackEffect).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Edge damping: an edge pulled in is held back in proportion to how far it has come, up to a
     * quarter of the first layout's size, for pans and for zooming out alike. A square photo fills
     * the square (0, 25)-(320, 345) that the editor measures from.
     */
    @Test
    public void pulledEdgesAreDampedAndZoomIsCapped() throws Exception {
        start(photo(480, 480));
        waitRendered();
        RectF rest = content();
        assertEquals(25, rest.top, 0.01);
        assertEquals(345, rest.bottom, 0.01);
        // An edge in place lets the whole move through.
        touch(MotionEvent.ACTION_DOWN, 160, 150);
        touch(MotionEvent.ACTION_MOVE, 160, 180);
        assertEquals(55, content().top, 0.01);
        for (int y = 210; y <= 600; y += 30) {
            touch(MotionEvent.ACTION_MOVE, 160, y);
        }
        touch(MotionEvent.ACTION_UP, 160, 600);
        float top = content().top;
        assertTrue(top > 100 && top < 105);
        // Pulling away from that edge is not held back.
        touch(MotionEvent.ACTION_DOWN, 160, 250);
        touch(MotionEvent.ACTION_MOVE, 160, 250 - (top - 25));
        touch(MotionEvent.ACTION_UP, 160, 250 - (top - 25));
        assertEquals(25, content().top, 0.01);

        // Zooming out about the middle stops as the edges near a quarter of the size in.
        for (int i = 0; i < 4; i++) {
            pinch(160, 185, 80, 20);
        }
        float width = content().width();
        assertTrue(width > 160 && width < 170);
        for (int i = 0; i < 4; i++) {
            pinch(160, 150, 20, 80);
        }
        assertEquals(20 * 320, content().width(), 0.5);
    }

    private void start(Bitmap source) throws Exception {
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolygonEffectActivity.class)
                .putExtra("SelectedImage", file.getPath());
        controller = Robolectric.buildActivity(PolygonEffectActivity.class, intent).setup();
        activity = controller.get();
        progress = activity.findViewById(R.id.progressBarEffect);
    }

    /** Waits until the progress bar hides: the render has reached 100. */
    private void waitRendered() {
        assertTrue(HostRun.idleUntil(() -> progress.getVisibility() == View.INVISIBLE, 120_000));
    }

    /** The render, once the one running now has reached 100. */
    private Bitmap render() throws Exception {
        Task<Bitmap> task = activity.effectView.requestDestinationImageAsync(null);
        assertTrue(HostRun.idleUntil(task::isCompleted, 60_000));
        return task.getResult();
    }

    /** The photo polygonized on the CPU with no fade and blended in the given mode. */
    private Bitmap polygons(int density, String blendMode) throws Exception {
        Effect effect = new EffectsContext(RuntimeEnvironment.getApplication(), null).createEffect("Polygonize");
        effect.getParameter("density").setValue(density);
        effect.getParameter("fade").setValue(0);
        effect.getParameter("blendmode").setValue(blendMode);
        Task<Bitmap> task = effect.applyAsync(photo, Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888), null);
        assertTrue(task.waitForCompletion(60, TimeUnit.SECONDS));
        return task.getResult();
    }

    /** The newest native task id; each run of the effect takes the next one, and so does this call. */
    private static int lastTaskId() {
        int id = EffectsWrapper.obtainEffectInstanceID();
        EffectsWrapper.releaseEffectInstanceID(id);
        return id;
    }

    private void brushMode() {
        activity.findViewById(R.id.brushMode).performClick();
        View overlay = activity.findViewById(R.id.mask_brush_overlay);
        assertTrue(HostRun.idleUntil(() -> overlay.getWidth() > 0, 5_000));
    }

    private void assertOnlyHighlighted(LinearLayout labels, int selected) {
        int highlight = activity.getResources().getColor(R.color.colorItems);
        for (int i = 0; i < labels.getChildCount(); i++) {
            TextView label = (TextView) labels.getChildAt(i);
            assertEquals(i == selected, label.getCurrentTextColor() == highlight);
            assertEquals(i == selected, shadowOf(label.getBackground()).getCreatedFromResId() == R.drawable.rounded_corner);
        }
    }

    private RectF content() {
        RectF rect = new RectF();
        activity.effectView.getContentRectF(rect);
        return rect;
    }

    private int alpha(int x, int y) {
        return Color.alpha(activity.maskBitmap.getPixel(x, y));
    }

    /** A touch at (x, y) of the effect view, given to the window as a finger's. */
    private void touch(int action, float... xy) {
        touch(action, null, xy);
    }

    /** The same, with the given pointer ids (0, 1, ... when null). */
    private void touch(int action, int[] ids, float... xy) {
        int[] at = new int[2];
        activity.effectView.getLocationInWindow(at);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids == null ? i : ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] + at[0];
            coords[i].y = xy[2 * i + 1] + at[1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** One finger from (x0, y0) to (x1, y1) in ten moves. */
    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Two fingers level with (x, y), their half distance going from h0 to h1 in ten moves. */
    private void pinch(float x, float y, float h0, float h1) {
        twoFingers(x, y, x, y, h0, h1);
    }

    /**
     * Two fingers level with a midpoint going from (x0, y0) to (x1, y1), their half distance
     * going from h0 to h1, in ten moves.
     */
    private void twoFingers(float x0, float y0, float x1, float y1, float h0, float h1) {
        touch(MotionEvent.ACTION_DOWN, x0 - h0, y0);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0 - h0, y0, x0 + h0, y0);
        for (int i = 1; i <= 10; i++) {
            float x = x0 + (x1 - x0) * i / 10;
            float y = y0 + (y1 - y0) * i / 10;
            float h = h0 + (h1 - h0) * i / 10;
            touch(MotionEvent.ACTION_MOVE, x - h, y, x + h, y);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1 - h1, y1, x1 + h1, y1);
        touch(MotionEvent.ACTION_UP, x1 - h1, y1);
    }

    /**
     * The colour the editor's GL surface shows at (x, y) of the effect view once the next frame is
     * drawn, read from Mesa on the view's render thread as GL_RGBA bytes.
     */
    private int surfacePixel(int x, int y) {
        GLView glView = (GLView) activity.effectView.getChildAt(0);
        Task<Task<Object>> frame = Task.call(glView::initIdleTaskForGL, glView.getExecutor());
        glView.requestRender();
        assertTrue(HostRun.idleUntil(() -> frame.isCompleted() && frame.getResult().isCompleted(), 10_000));
        ByteBuffer rgba = ByteBuffer.allocateDirect(4);
        Task<Object> read = Task.call(() -> {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glReadPixels(x, glView.getHeight() - 1 - y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
            return null;
        }, glView.getExecutor());
        assertTrue(HostRun.idleUntil(read::isCompleted, 10_000));
        return Color.rgb(rgba.get(0) & 0xff, rgba.get(1) & 0xff, rgba.get(2) & 0xff);
    }

    /** A gradient with a yellow disc and a red square. */
    private static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int y = 0; y < height; y++) {
            paint.setColor(Color.rgb(40 + y * 160 / height, 90, 220 - y * 160 / height));
            canvas.drawRect(0, y, width, y + 1, paint);
        }
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(width * 0.3f, height * 0.45f, height * 0.27f, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(width * 0.55f, height * 0.4f, width * 0.85f, height * 0.8f, paint);
        return bitmap;
    }

    private static Bitmap crop(Bitmap bitmap, int x, int y, int width, int height) {
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /** The pixel-wise mean of two bitmaps of one size. */
    private static Bitmap half(Bitmap a, Bitmap b) {
        Bitmap result = a.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setAlpha(128);
        new Canvas(result).drawBitmap(b, 0, 0, paint);
        return result;
    }

    private static int maxDifference(Bitmap a, Bitmap b) {
        int max = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                max = Math.max(max, Math.abs(Color.red(p) - Color.red(q)));
                max = Math.max(max, Math.abs(Color.green(p) - Color.green(q)));
                max = Math.max(max, Math.abs(Color.blue(p) - Color.blue(q)));
            }
        }
        return max;
    }
}
