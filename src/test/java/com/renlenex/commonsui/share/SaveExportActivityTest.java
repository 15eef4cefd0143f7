/*
 * Robolectric tests of the share sheet activity on a landscape 731x411 dp screen. Each test builds
 * the activity from an intent that names a temporary PNG. The first checks the window, the hosted
 * fragment and the share list. The second checks recreation and drag-to-close. The helpers write
 * the PNG, build the intent and send touch events straight to the activity.
 */
package com.renlenex.commonsui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.renlenex.commonsui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class SaveExportActivityTest {

    /**
     * The sheet comes up at the bottom, as wide as the screen's shorter side, hosting the
     * fragment with the intent's extras; a row sends the file.
     */
    @Test
    public void sheetShowsFileAndSendsItToTheChosenNetwork() throws Exception {
        File file = writePng();
        SaveExportActivity activity = Robolectric.buildActivity(SaveExportActivity.class, intentFor(file)).setup().get();

        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // In landscape the shorter side is the height, so the sheet's width must equal
        // heightPixels, which makes it narrower than the 731 dp screen.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, window.width);
        // The decor view's laid-out width matching the attribute shows that the width took effect
        // after setup(), and not only in the parameters.
        assertEquals(window.width, activity.getWindow().getDecorView().getWidth());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, window.gravity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        Fragment fragment = activity.getFragmentManager().findFragmentByTag("export_fragment_tag");
        assertTrue(fragment instanceof SaveExportFragment);
        assertEquals(file.getPath(), fragment.getArguments().getString(SaveExportFragment.ARG_FILE_PATH));
        assertTrue(fragment.getArguments().getBoolean("fixOrientation"));
        // A drawable in the preview shows that the file named by the intent's path was loaded.
        assertNotNull(((ImageView) activity.findViewById(R.id.si_ui_export_preview)).getDrawable());

        ListView targets = activity.findViewById(R.id.si_ui_export_targets);
        // Five share rows. Clicking position 3 with id 3 and no view selects the fourth row, which
        // the assertions below expect to send the file's URI as the stream to one named package.
        assertEquals(5, targets.getAdapter().getCount());
        targets.performItemClick(null, 3, 3);
        Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * A recreated sheet keeps its one fragment; only a downward drag of over 20 px closes
     * it, with the slide-out.
     */
    @Test
    public void recreatedSheetKeepsItsFragmentAndClosesOnADownwardDrag() throws Exception {
        // recreate() after setup() destroys and rebuilds the activity, so the fragment found below
        // is the restored one; a second added copy would make the count 2.
        SaveExportActivity activity = Robolectric.buildActivity(SaveExportActivity.class, intentFor(writePng()))
                .setup().recreate().get();
        Fragment restored = activity.getFragmentManager().findFragmentByTag("export_fragment_tag");
        assertTrue(restored.isAdded() && !restored.isHidden());
        assertEquals(1, activity.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof SaveExportFragment).count());

        // 100 to 80 is an upward drag and 100 to 120 is exactly 20 px down, so neither closes the
        // sheet; 100 to 121 is 21 px down, the first value past the threshold.
        drag(activity, 100, 80);
        drag(activity, 100, 120);
        assertFalse(activity.isFinishing());
        drag(activity, 100, 121);
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_out_to_bottom,
                Shadows.shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    /**
     * Sends a DOWN and then a MOVE with the same timestamp at x 50 and no UP, so closing must be
     * triggered by the move itself.
     */
    private static void drag(SaveExportActivity activity, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, toY, 0));
    }

    /**
     * The fragment's file-path key and "fixOrientation" are the extras the first test expects to
     * find unchanged in the fragment's arguments.
     */
    private static Intent intentFor(File file) {
        return new Intent().putExtra(SaveExportFragment.ARG_FILE_PATH, file.getPath())
                .putExtra("fixOrientation", true);
    }

    /**
     * Encodes a 64x48 solid red bitmap as PNG in memory and writes it to a new temp file, so the
     * sheet gets a real image it can decode.
     */
    private static File writePng() throws Exception {
        File file = File.createTempFile("export", ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(file.toPath(), png.toByteArray());
        return file;
    }
}
