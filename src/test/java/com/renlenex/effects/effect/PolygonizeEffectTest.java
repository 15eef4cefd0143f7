package com.renlenex.effects.effect;

import android.graphics.Bitmap;
import android.os.Parcel;

import bolts.CancellationTokenSource;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.image.ImageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Polygonize effect from the catalogue, applied to a bitmap, and its Parcel round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PolygonizeEffectTest {

    private EffectsContext context;

    @Before
    public void setUp() {
        context = new EffectsContext(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * A photo-like picture: a colour gradient (thousands of colours) with a solid square on it.
     */
    private static Bitmap photo(int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean square = x > width / 4 && x < width / 2 && y > height / 4 && y < height / 2;
                pixels[y * width + x] = square ? 0xffc02020 : 0xff000000 | (x * 255 / width) << 16 | (y * 255 / height) << 8 | 128;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private Bitmap polygonize(Bitmap source, int density) throws InterruptedException {
        Effect effect = context.createEffect("Polygonize");
        effect.getParameter("density").setValue(density);
        effect.getParameter("fade").setValue(0);
        Bitmap destination = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Task<Bitmap> task = effect.applyAsync(source, destination, new CancellationTokenSource().getToken());
        assertTrue(task.waitForCompletion(30, TimeUnit.SECONDS));
        assertEquals(destination, task.getResult());
        return destination;
    }

    private static Set<Integer> colours(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Set<Integer> colours = new HashSet<Integer>();
        for (int pixel : pixels) {
            colours.add(pixel);
        }
        return colours;
    }

    private static double meanRed(Bitmap bitmap) {
        long sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                sum += bitmap.getPixel(x, y) >> 16 & 0xff;
            }
        }
        return sum / (double) (bitmap.getWidth() * bitmap.getHeight());
    }

    @Test
    public void polygonizeGivesFlatPolygonsThatMultiplyWithDensityAndParcelKeepsParameters() throws Exception {
        Bitmap source = photo(640, 480);
        Bitmap coarse = polygonize(source, 20);
        Bitmap fine = polygonize(source, 80);

        // Flat polygons: a few hundred colours where the photo has thousands, each polygon's
        // colour the mean of its pixels, so the picture's mean stays.
        assertTrue(colours(source).size() > 20000);
        assertTrue(colours(coarse).size() < 500);
        assertEquals(meanRed(source), meanRed(coarse), 1.0);
        // More density, more (and so smaller) polygons.
        assertTrue(colours(fine).size() > 4 * colours(coarse).size());
        // The same input gives the same polygons.
        assertTrue(coarse.sameAs(polygonize(source, 20)));

        Effect effect = context.createEffect("Polygonize");
        effect.getParameter("density").setValue(37);
        effect.getParameter("fade").setValue(12);
        effect.getParameter("blendmode").setValue("Screen");
        Parcel parcel = Parcel.obtain();
        effect.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Effect restored = Effect.CREATOR.createFromParcel(parcel);
        assertEquals(PolygonizeEffect.class, restored.getClass());
        assertEquals(37, restored.getParameter("density").getValue());
        assertEquals(12, restored.getParameter("fade").getValue());
        assertEquals("Screen", restored.getParameter("blendmode").getValue());

        // An image made from a bitmap (as applyAsync makes one from its copy of the source)
        // recycles that bitmap once it has moved the pixels into a buffer.
        Bitmap wrapped = photo(8, 8);
        new ImageData(wrapped).getByteBuffer();
        assertTrue(wrapped.isRecycled());
    }

    @Test
    public void cancelledTokenStopsTheWorkAndLeavesNoTaskHanging() throws Exception {
        Bitmap source = photo(1280, 960);
        Bitmap destination = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Effect effect = context.createEffect("Polygonize");
        CancellationTokenSource cancellation = new CancellationTokenSource();
        Task<Bitmap> task = effect.applyAsync(source, destination, cancellation.getToken());
        cancellation.cancel();
        assertTrue(task.waitForCompletion(30, TimeUnit.SECONDS));
        assertTrue(task.isCancelled());
        assertEquals(0, destination.getPixel(640, 480));
        // The effects' executor is free for the next run.
        Task<Bitmap> next = effect.applyAsync(source, destination, new CancellationTokenSource().getToken());
        assertTrue(next.waitForCompletion(30, TimeUnit.SECONDS));
        assertEquals(destination, next.getResult());
    }
}
