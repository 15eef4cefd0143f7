package com.renlenex.effects.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.FrameLayout;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.effect.Effect;
import com.renlenex.effects.parameter.EnumParameter;
import com.renlenex.effects.renderer.GLView;
import com.renlenex.effects.utils.Transform2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bolts.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GL path of EffectView (issue 3): an EffectView in an activity renders Polygonize through the
 * GPU stand-in on a 320x240 photo.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectViewTest {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
    private EffectView view;
    private Effect effect;
    private Bitmap photo;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new EffectView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(400, 400));
        view.setEffectContext(new EffectsContext(activity, null));
        effect = view.getEffectContext().createEffect("Polygonize");
        effect.getParameter("blendmode").setValue("Normal");
        effect.getParameter("density").setValue(50);
        effect.getParameter("fade").setValue(0);
        view.progressListener = percent -> {
            progress.add(percent);
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        };
        photo = photo();
        view.setEffectAsync(effect);
        view.onResume();
        view.setImageBitmapAsync(photo);
        waitForProgress100();
    }

    @Test
    public void rendersLikeTheCpuPathInEveryBlendMode() throws Exception {
        assertFalse(onMainThread.contains(false));
        EnumParameter<?> blendMode = (EnumParameter<?>) effect.getParameter("blendmode");
        for (int mode = 0; mode < blendMode.getValues().size(); mode++) {
            blendMode.setIndex(mode);
            Bitmap gl = destination();
            assertEquals(WIDTH, gl.getWidth());
            assertEquals(HEIGHT, gl.getHeight());
            Bitmap cpu = await(effect.applyAsync(photo, Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888), null));
            assertTrue(blendMode.getValue() + " " + maxDifference(gl, cpu), maxDifference(gl, cpu) <= 2);
        }
    }

    @Test
    public void fadeAndBlendModeReblendWhileDensityRunsAgain() throws Exception {
        Bitmap plain = destination();
        progress.clear();

        effect.getParameter("fade").setValue(100);
        Bitmap faded = destination();
        // Fade 100 mixes the result back to the source.
        assertTrue(maxDifference(faded, photo) <= 2);

        effect.getParameter("fade").setValue(0);
        effect.getParameter("blendmode").setValue("Difference");
        Bitmap difference = destination();
        assertTrue(maxDifference(difference, plain) > 50);
        assertTrue(progress.isEmpty());

        effect.getParameter("blendmode").setValue("Normal");
        effect.getParameter("density").setValue(90);
        waitForProgress100();
        Bitmap denser = destination();
        assertTrue(maxDifference(denser, plain) > 50);
    }

    @Test
    public void maskKeepsTheSourceWhereTransparent() throws Exception {
        // The left half of the mask is transparent, the right half opaque.
        Bitmap mask = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ALPHA_8);
        new Canvas(mask).drawRect(WIDTH / 2f, 0, WIDTH, HEIGHT, paint(Color.BLACK));
        Bitmap plain = destination();
        view.setMaskBitmap(mask);
        // The view hands the new mask to its instruction when it next draws a frame. The frame's
        // task is asked for on the GL thread, as the view itself does, so that a frame being drawn
        // cannot drop it.
        GLView glView = (GLView) view.getChildAt(0);
        Task<Task<Object>> frame = Task.call(glView::initIdleTaskForGL, glView.getExecutor());
        glView.requestRender();
        await(await(frame));
        Bitmap masked = destination();

        Bitmap left = Bitmap.createBitmap(masked, 0, 0, WIDTH / 2 - 1, HEIGHT);
        assertTrue(maxDifference(left, Bitmap.createBitmap(photo, 0, 0, WIDTH / 2 - 1, HEIGHT)) <= 2);
        Bitmap right = Bitmap.createBitmap(masked, WIDTH / 2 + 1, 0, WIDTH / 2 - 1, HEIGHT);
        assertTrue(maxDifference(right, Bitmap.createBitmap(plain, WIDTH / 2 + 1, 0, WIDTH / 2 - 1, HEIGHT)) <= 2);
    }

    @Test
    public void contentTransformMovesAndScalesTheContent() {
        // A 4:3 photo letterboxed in the 400x400 view spans 400x300, centred.
        RectF rect = new RectF();
        view.getContentRectF(rect);
        assertEquals(new RectF(0, 50, 400, 350), rect);

        Transform2D transform = Transform2D.create();
        transform.postScale(2);
        transform.postTranslate(0.5f, 0);
        view.setContentTransform(transform);
        view.getContentRectF(rect);
        assertEquals(new RectF(-100, -100, 700, 500), rect);
    }

    private Bitmap destination() throws Exception {
        return await(view.requestDestinationImageAsync(null));
    }

    private void waitForProgress100() {
        long end = System.currentTimeMillis() + 60000;
        while (!progress.contains(100)) {
            assertTrue("progress " + progress, System.currentTimeMillis() < end);
            idle();
        }
    }

    private static <T> T await(Task<T> task) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!task.isCompleted()) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
        if (task.isFaulted()) {
            throw task.getError();
        }
        return task.getResult();
    }

    /**
     * Runs what other threads posted to the main looper, then gives them time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A photo of coloured shapes on a gradient.
     */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint row = new Paint();
        for (int y = 0; y < HEIGHT; y++) {
            row.setColor(Color.rgb(40 + y / 2, 90, 200 - y / 2));
            canvas.drawRect(0, y, WIDTH, y + 1, row);
        }
        canvas.drawCircle(90, 80, 60, paint(Color.rgb(230, 60, 40)));
        canvas.drawRect(170, 110, 300, 220, paint(Color.rgb(250, 220, 50)));
        canvas.drawCircle(220, 60, 35, paint(Color.rgb(40, 200, 90)));
        return bitmap;
    }

    private static Paint paint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    /**
     * The largest difference between two bitmaps' stored (alpha-premultiplied) channels.
     */
    private static int maxDifference(Bitmap a, Bitmap b) {
        ByteBuffer p = ByteBuffer.allocate(a.getByteCount());
        ByteBuffer q = ByteBuffer.allocate(b.getByteCount());
        a.copyPixelsToBuffer(p);
        b.copyPixelsToBuffer(q);
        int max = 0;
        for (int i = 0; i < p.capacity(); i++) {
            max = Math.max(max, Math.abs((p.get(i) & 0xff) - (q.get(i) & 0xff)));
        }
        return max;
    }
}
