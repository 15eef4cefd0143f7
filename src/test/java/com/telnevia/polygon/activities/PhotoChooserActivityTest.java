/*
 * Robolectric tests of the photo chooser. startChooser writes five dated images into a temporary
 * folder, installs the folder as the media store, deletes one file, grants storage permission and
 * starts the activity. It then idles until the grid has loaded its thumbnails. The tests read
 * colours out of the cells to check order and filtering, and send a tap to check the editor intent
 * and the recorded analytics. cellColor and assertCellColor compare colours with a tolerance
 * because JPEG encoding shifts them.
 */
package com.telnevia.polygon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telnevia.polygon.R;
import com.telnevia.polygon.StaticMembers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import host.HostRun;
import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PhotoChooserActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File middle;
    private PhotoChooserActivity activity;
    private RecyclerView grid;

    /**
     * Five files, oldest first: a red JPEG, a GIF, a green PNG, a file deleted after the media
     * store listed it, and a blue JPEG. The chooser is then started as the launcher starts it.
     */
    @Before
    public void startChooser() throws Exception {
        // Ages set modification times one minute apart. Newest first, the order is e, d, c, b, a;
        // with b and d dropped, the grid shows blue, green, red.
        photo("a.jpg", Color.RED, 1);
        photo("b.gif", Color.YELLOW, 2);
        middle = photo("c.png", Color.GREEN, 3);
        File missing = photo("d.jpg", Color.BLACK, 4);
        photo("e.jpg", Color.BLUE, 5);
        // The media store is filled from the folder before d.jpg is deleted, so d stays listed
        // although its file is gone.
        MediaStoreProvider.install(folder.getRoot());
        assertTrue(missing.delete());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before launch, so the tests expect app_open as the first analytics event.
        StaticMembers.shouldLogAppOpen = true;
        activity = Robolectric.buildActivity(PhotoChooserActivity.class).setup().get();
        grid = activity.findViewById(R.id.recyclerViewPhotoChooser);
        long started = SystemClock.uptimeMillis();
        ThreadPoolExecutor loader = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 30 s until all of these hold: at least 2.5 s have passed, AsyncTask's pool
        // has no running or queued work, the main looper has nothing scheduled, and four cells
        // exist with the last one's picture set.
        assertTrue(HostRun.idleUntil(() -> SystemClock.uptimeMillis() - started > 2500
                && loader.getActiveCount() == 0 && loader.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()
                && grid.getChildCount() == 4 && cellColor(3) != Color.TRANSPARENT, 30_000));
    }

    /** Camera tile first, then the photos newest first, GIF and missing file left out. */
    @Test
    public void gridShowsCameraTileThenPhotosNewestFirst() {
        // Four items: the camera tile, with its colour sampled from its picture, followed by three
        // photos.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertCellColor(0xFFFFB300, 0);
        assertCellColor(Color.BLUE, 1);
        assertCellColor(Color.GREEN, 2);
        assertCellColor(Color.RED, 3);
        // While the grid loads, only the launch event is recorded.
        assertEquals(List.of("app_open {}"), HostRun.analytics());
    }

    /** A short tap on a photo opens the editor on that file. */
    @Test
    public void shortTapOpensEditorOnThePhoto() {
        // Child 2 is the green c.png, the file kept in middle.
        View cell = grid.getChildAt(2);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 100 ms later at the same point make a short tap rather than a long
        // press.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PolygonEffectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(middle.getPath(), started.getStringExtra("SelectedImage"));
        // Index 1 because the editor event follows the app_open event.
        assertEquals("editor_open {source=gallery}", HostRun.analytics().get(1));
    }

    private File photo(String name, int color, int age) throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Base time plus age in minutes; e.g. age 5 adds 300,000 ms, which makes e.jpg the newest
        // file.
        file.setLastModified(1_500_000_000_000L + age * 60_000L);
        return file;
    }

    /**
     * The colour of a grid cell's picture a quarter down its middle (clear of the camera tile's
     * word), TRANSPARENT while it has none.
     */
    private int cellColor(int position) {
        ImageView cell = grid.getChildAt(position).findViewById(R.id.imageViewPhoto);
        // A missing or non-bitmap drawable counts as no picture yet, which is what startChooser
        // polls for.
        if (!(cell.getDrawable() instanceof BitmapDrawable)) {
            return Color.TRANSPARENT;
        }
        Bitmap bitmap = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 4);
    }

    /** JPEG keeps a solid colour within a few steps of each channel. */
    private void assertCellColor(int expected, int position) {
        int actual = cellColor(position);
        // Alpha is not compared; each colour channel may differ by up to 7.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }
}
