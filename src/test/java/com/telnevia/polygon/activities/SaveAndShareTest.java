/*
 * Robolectric tests for saving an edited photo and handing it to the share screen. The first test
 * writes a 640x480 PNG into a temporary folder and opens PolygonEffectActivity on it. It waits for
 * the effect and a render, taps OK, and checks the started ShareActivity intent, the media
 * scanner's records, the first analytics log entry and how closely the saved file matches the
 * render. It ends by checking OK's enabled state across stop and restart. The second test calls
 * Utils.saveBitmap directly and checks the resulting folder, file name, timestamp and MIME
 * lookups.
 */
package com.telnevia.polygon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.effects.view.EffectView;
import com.telnevia.polygon.R;
import com.telnevia.polygon.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Set;

import bolts.Task;
import host.HostRun;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Once the render is done, OK saves it at the photo's size, has it scanned, logs
     * editor_save and opens the share screen on the file; OK stays off until the editor is back.
     */
    @Test
    public void okSavesTheRenderAndOpensTheShareScreen() throws Exception {
        // A blue background with a yellow circle and a red rectangle gives the effect varied
        // input; PNG is lossless, so the editor reads exactly these pixels.
        Bitmap source = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawColor(Color.rgb(0x4F, 0xC3, 0xF7));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(200, 220, 130, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(340, 200, 560, 400, paint);
        File photo = folder.newFile("photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The editor receives the photo only as a file path in the "SelectedImage" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolygonEffectActivity.class)
                .putExtra("SelectedImage", photo.getPath());
        ActivityController<PolygonEffectActivity> editor = Robolectric.buildActivity(PolygonEffectActivity.class, intent).setup();
        PolygonEffectActivity activity = editor.get();
        ProgressBar progress = activity.findViewById(R.id.progressBarEffect);
        // The progress bar turning INVISIBLE is taken as the sign that the effect is ready;
        // idleUntil returns false if the condition never holds within the limit, which fails the
        // assertion.
        assertTrue(HostRun.idleUntil(() -> progress.getVisibility() == View.INVISIBLE, 120_000));
        // This render is the reference for the saved file; waiting for the Task to complete makes
        // getResult valid in the pixel loop below.
        Task<Bitmap> render = ((EffectView) activity.findViewById(R.id.imageViewEffect)).requestDestinationImageAsync(null);
        assertTrue(HostRun.idleUntil(render::isCompleted, 60_000));

        View ok = activity.findViewById(R.id.imageButtonOKEffect);
        ok.performClick();
        // Checked right after the click, before the share screen has started, so OK is off while
        // the save is under way.
        assertFalse(ok.isEnabled());
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line can take it.
        assertTrue(HostRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60_000));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("PolygonImage");
        // Set.of(path) demands that the scanner saw exactly the shared file and no other path.
        assertEquals(Set.of(path), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(Set.of("image/jpeg"), ShadowMediaScannerConnection.getSavedMimeTypes());
        // Analytics are read back from the log under PAanalytics.TAG; the first entry must be
        // editor_save with the settings the editor had, unchanged by the test.
        assertEquals("editor_save {density=50, fade=50, blend_mode=Normal}",
                ShadowLog.getLogsForTag(PAanalytics.TAG).get(0).msg);

        // The file holds the render, up to JPEG's losses at the polygons' edges.
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
        // Sums the absolute red, green and blue differences over every pixel of the render and the
        // decoded JPEG.
        long difference = 0;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int a = render.getResult().getPixel(x, y);
                int b = saved.getPixel(x, y);
                difference += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b));
            }
        }
        // The limit 640*480*3*2 = 1,843,200 allows a mean error below 2 of 255 per channel; the
        // message reports that mean on failure.
        assertTrue("mean " + difference / (640 * 480 * 3.0), difference < 640 * 480 * 3 * 2);

        // Stopping must keep OK disabled; only restart and resume turn it back on.
        editor.pause().stop();
        assertFalse(ok.isEnabled());
        editor.restart().resume();
        assertTrue(ok.isEnabled());
    }

    /**
     * The saved file is a JPEG named by the time of saving in Pictures/Polygon; its MIME type,
     * the one the scanner and the share intents are given, comes from that name.
     */
    @Test
    public void savedFileIsATimeNamedJpegInPicturesPolygon() {
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The before and after times bracket the call, so the timestamp in the file name must fall
        // between them.
        long before = System.currentTimeMillis();
        File file = new File(Utils.saveBitmap(bitmap));
        long after = System.currentTimeMillis();

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(new File(pictures, "Polygon"), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("Polygon_\\d+\\.jpg"));
        // Removing every non-digit leaves the number from the name, e.g. Polygon_12345.jpg gives
        // 12345.
        long time = Long.parseLong(file.getName().replaceAll("\\D", ""));
        assertTrue(time >= before && time <= after);
        // Decoding fills options.outMimeType from the file's bytes, so this checks that the
        // content is JPEG and not only the extension.
        BitmapFactory.Options options = new BitmapFactory.Options();
        assertEquals(30, BitmapFactory.decodeFile(file.getPath(), options).getWidth());
        assertEquals("image/jpeg", options.outMimeType);
        // getMimeType goes by the path's extension; a path without one gives null.
        assertEquals("image/jpeg", Utils.getMimeType(file.getPath()));
        assertEquals("image/png", Utils.getMimeType("/a/b.png"));
        assertNull(Utils.getMimeType("/a/b"));
    }
}
