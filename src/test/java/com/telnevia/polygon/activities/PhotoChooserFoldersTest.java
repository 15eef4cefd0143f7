/*
 * Robolectric tests of PhotoChooserActivity over a temporary media store that holds fourteen small
 * JPEGs in two folders. startChooser writes the files with spaced modification times and installs
 * MediaStoreProvider over the temporary root. It then grants storage access, starts the activity
 * and waits until the loader pool and main looper are drained and every cell is drawn. Each test
 * then drives the screen by clicks, raw touches, key events and ActivityController lifecycle
 * steps, and checks visibility, adapter counts, colours sampled from drawables, started intents
 * and HostRun.analytics(). The helpers read the activity and grid fields set in setup, so they
 * only work once startChooser has run; colours are compared with a tolerance because JPEG shifts
 * them slightly.
 */
package com.telnevia.polygon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import host.HostRun;
import host.MediaStoreProvider;

/**
 * The chooser over fourteen photos in two folders: photo i (0 oldest .. 13 newest), named
 * "p<i>_hill_walk.jpg", has its own hue and lies in Pets when i is a multiple of 3 (5 photos),
 * else in Holidays (9 photos).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoChooserFoldersTest {
    /**
     * Index i of a photo sets both its hue (color(i)) and its age, so a larger index is a newer
     * photo.
     */
    private static final int PHOTOS = 14;

    /**
     * A fresh root for each test, removed afterwards, so the store sees only the photos written
     * here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept by index so tests can delete a photo or look up its store row.
     */
    private final File[] photos = new File[PHOTOS];
    private ActivityController<PhotoChooserActivity> controller;
    private PhotoChooserActivity activity;
    private RecyclerView grid;

    @Before
    public void startChooser() throws Exception {
        File holidays = folder.newFolder("Holidays");
        File pets = folder.newFolder("Pets");
        for (int i = 0; i < PHOTOS; i++) {
            // i % 3 == 0 puts 0, 3, 6, 9 and 12 in Pets (5 photos); the other 9 go to Holidays;
            // the age i makes photo 13 the newest.
            photos[i] = photo(new File(i % 3 == 0 ? pets : holidays, "p" + i + "_hill_walk.jpg"), color(i), i);
        }
        // Installed before the activity is built, so its first load reads these files.
        MediaStoreProvider.install(folder.getRoot());
        // Granted before setup, so the chooser does not open with the storage request that
        // PhotoChooserPermissionTest drives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The camera and Other tests expect "app_open {}" as the first analytics entry.
        StaticMembers.shouldLogAppOpen = true;
        controller = Robolectric.buildActivity(PhotoChooserActivity.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.recyclerViewPhotoChooser);
        // The loads of onCreate, onResume and a second later have all run and been shown, nothing
        // is left to run, and every cell has its picture.
        ThreadPoolExecutor loader = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All four parts must hold together: an idle pool with an empty queue and a main looper
        // with nothing scheduled mean no later load can change the grid under a test, and
        // cellsShown means the pictures are in.
        assertTrue(HostRun.idleUntil(() -> loader.getActiveCount() == 0 && loader.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero() && cellsShown(), 30_000));
    }

    /** The folder list, choosing a folder, the toolbar and Back. */
    @Test
    public void folderListChoosesTheGridsFolder() {
        View list = activity.findViewById(R.id.fragment_container);
        TextView title = activity.findViewById(R.id.selectedFolderName);
        // Tapping the folder name opens the list and takes the grid out of layout (GONE).
        title.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        RecyclerView rows = activity.findViewById(R.id.folders_list_recycler_view);
        // Covers load after the rows appear, so the row checks wait for them.
        assertTrue(HostRun.idleUntil(() -> coversShown(rows), 30_000));
        // Recent counts all 14 photos and is chosen at start; its cover is the newest photo
        // overall, 13, which is also the newest in Holidays (13 % 3 = 1), while Pets' newest is
        // 12.
        assertRow(rows, 0, "Recent", "14 images", color(13), true);
        assertRow(rows, 1, "Holidays", "9 images", color(13), false);
        assertRow(rows, 2, "Pets", "5 images", color(12), false);
        // Other shows a name only, with no count line.
        assertEquals("Other", ((TextView) rows.getChildAt(3).findViewById(R.id.folder_name)).getText());
        assertEquals(View.GONE, rows.getChildAt(3).findViewById(R.id.folder_description).getVisibility());

        rows.getChildAt(2).findViewById(R.id.folder_row_layout).performClick();
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals("Pets", title.getText());
        // 6 cells: the camera tile at position 0 plus the 5 Pets photos.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertTrue(HostRun.idleUntil(this::cellsShown, 30_000));
        for (int cell = 1; cell <= 5; cell++) {
            // Cells run newest first, so cell c holds photo 15 - 3c: cell 1 is photo 12 and cell 5
            // is photo 0.
            assertNear(color(15 - 3 * cell), centre(cellView(cell)));
        }
        title.performClick();
        assertTrue(HostRun.idleUntil(() -> coversShown(rows), 30_000));
        // The check mark has moved from Recent to the chosen Pets row.
        assertRow(rows, 0, "Recent", "14 images", color(13), false);
        assertRow(rows, 2, "Pets", "5 images", color(12), true);

        // A toolbar tap closes the list; with the list closed it brings the grid back to the top.
        activity.findViewById(R.id.toolbar).performClick();
        // With the list closed, the list is INVISIBLE rather than GONE and the grid is back.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        title.performClick();
        rows.getChildAt(0).findViewById(R.id.folder_row_layout).performClick();
        // 15 = 14 Recent photos plus the camera tile.
        assertEquals(15, grid.getAdapter().getItemCount());
        assertTrue(HostRun.idleUntil(() -> grid.getChildCount() > 0, 30_000));
        // Scrolls down 300 px so the grid can scroll back up, giving the toolbar tap something to
        // undo.
        grid.scrollBy(0, 300);
        assertTrue(grid.canScrollVertically(-1));
        activity.findViewById(R.id.toolbar).performClick();
        // Waits, because the return to the top may take several frames.
        assertTrue(HostRun.idleUntil(() -> !grid.canScrollVertically(-1), 30_000));

        // Back closes an open list first, and leaves only then.
        title.performClick();
        pressBack();
        // The first Back only hides the list; the second finishes the activity.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Coming back after every photo was deleted lists Recent and Other alone, the chosen folder's
     * place gone; leaving within a second of coming back runs no load afterwards.
     */
    @Test
    public void comingBackReloadsTheFolders() {
        activity.findViewById(R.id.selectedFolderName).performClick();
        RecyclerView rows = activity.findViewById(R.id.folders_list_recycler_view);
        assertTrue(HostRun.idleUntil(() -> coversShown(rows), 30_000));
        // Pets is chosen, so the test can show its row is gone after every file is deleted.
        rows.getChildAt(2).findViewById(R.id.folder_row_layout).performClick();
        // The files are deleted while the activity is stopped, so the load that runs on coming
        // back finds none of them.
        controller.pause().stop();
        for (File photo : photos) {
            assertTrue(photo.delete());
        }
        controller.restart().resume();
        ThreadPoolExecutor loader = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(HostRun.idleUntil(() -> loader.getActiveCount() == 0 && loader.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(), 30_000));
        RecyclerView shown = activity.findViewById(R.id.folders_list_recycler_view);
        // After the reload the list has two rows, Recent and Other, and no folder rows.
        assertTrue(HostRun.idleUntil(() -> shown.getChildCount() == 2, 30_000));
        assertEquals("Recent", ((TextView) shown.getChildAt(0).findViewById(R.id.folder_name)).getText());
        // With no photos, Recent describes itself as "Empty" instead of giving a count.
        assertEquals("Empty", ((TextView) shown.getChildAt(0).findViewById(R.id.folder_description)).getText());

        // Back and away again at once: no load or refresh adds the folder list while away.
        controller.pause().resume().pause();
        assertTrue(HostRun.idleUntil(() -> loader.getActiveCount() == 0 && loader.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(), 30_000));
        // After the final pause the container holds no fragment, so nothing re-added the folder
        // list.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** Holding a photo enlarges it with rounded corners until release; a tap only hides it. */
    @Test
    public void holdingAPhotoPreviewsIt() {
        View preview = activity.findViewById(R.id.relativeLayoutShowPhoto);
        ImageView enlarged = activity.findViewById(R.id.imageViewImage);
        // Cell 0 is the camera tile, so cell 1 is the first photo: photo 13 in Recent.
        press(1, MotionEvent.ACTION_DOWN);
        // At 400 ms the hold is not yet long enough; the extra 200 ms crosses the threshold, which
        // lies somewhere between 400 and 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, preview.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The enlarged view is drawn into a bitmap so its pixels can be sampled.
        Bitmap shown = Bitmap.createBitmap(enlarged.getWidth(), enlarged.getHeight(), Bitmap.Config.ARGB_8888);
        enlarged.draw(new Canvas(shown));
        assertTrue(shown.getWidth() > grid.getChildAt(1).getWidth());
        assertNear(color(13), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // The middle of the top edge is still photo while the corner (0, 0) is transparent, which
        // is the rounding.
        assertNear(color(13), shown.getPixel(shown.getWidth() / 2, 0));
        assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));
        press(1, MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, preview.getVisibility());

        press(1, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, preview.getVisibility());
        // A touch on another cell while the preview shows hides it and starts no activity.
        press(2, MotionEvent.ACTION_DOWN);
        press(2, MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The camera tile asks for a shot into DCIM; the file the camera wrote there opens in the
     * editor, and the media scanner hears of it.
     */
    @Test
    public void cameraShotOpensInEditor() throws Exception {
        // The camera tile is cell 0; a full down-and-up press is what starts the capture.
        press(0, MotionEvent.ACTION_DOWN);
        press(0, MotionEvent.ACTION_UP);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // EXTRA_OUTPUT is a store URI; dataOf reads its _data column to get the file path.
        File shot = new File(dataOf(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), shot.getParentFile());
        // Writes the shot as the camera would, with age 14, newer than every other photo.
        photo(shot, Color.WHITE, PHOTOS);

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PolygonEffectActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(shot.getPath(), editor.getStringExtra("SelectedImage"));
        // The scanner was given the shot's path, so the store will learn of the new file.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot.getPath()));
        // Exactly two events, in order, the second naming camera as the source.
        assertEquals(List.of("app_open {}", "editor_open {source=camera}"), HostRun.analytics());
    }

    /**
     * Other asks the system picker; a picked store image opens in the editor, one whose file
     * is gone gives a toast.
     */
    @Test
    public void otherPicksAnImage() {
        activity.findViewById(R.id.selectedFolderName).performClick();
        RecyclerView rows = activity.findViewById(R.id.folders_list_recycler_view);
        // Four rows: Recent, Holidays, Pets and Other.
        assertTrue(HostRun.idleUntil(() -> rows.getChildCount() == 4, 30_000));
        rows.getChildAt(3).findViewById(R.id.folder_row_layout).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
        shadowOf(activity).getNextStartedActivity(); // the picker's intent; the editor's come after it

        // The file is gone but its store row still exists, since storeUri on the next line finds
        // it by path.
        assertTrue(photos[0].delete());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(storeUri(photos[0])));
        assertEquals("Could not load the image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Photo 4 lies in Holidays and still exists, so the picked image opens in the editor.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(storeUri(photos[4])));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PolygonEffectActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photos[4].getPath(), editor.getStringExtra("SelectedImage"));
        assertEquals(List.of("app_open {}", "editor_open {source=gallery}"), HostRun.analytics());
    }

    /** A distinct saturated hue for photo i. */
    private static int color(int i) {
        // Hue i × 25 degrees runs from 0 for photo 0 to 325 for photo 13, staying under 360, so
        // every photo's hue differs at full saturation and value.
        return Color.HSVToColor(new float[]{i * 25f, 1f, 1f});
    }

    /**
     * Writes a 64x48 JPEG of one colour at quality 100 and returns the same file, so calls can be
     * nested in an assignment.
     */
    private static File photo(File file, int color, int age) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // age × 60_000L is long arithmetic; each step of age adds one minute to a fixed base,
        // which fixes newest-first order.
        file.setLastModified(1_500_000_000_000L + age * 60_000L);
        return file;
    }

    private void pressBack() {
        // Sends both halves of the key press, so the activity receives a complete Back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void press(int cell, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and (10, 10) lies inside the cell; the event goes
        // straight to the child view.
        grid.getChildAt(cell).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** True once the grid shows cells and each has its picture. */
    private boolean cellsShown() {
        // Returns false at the first cell whose drawable is still null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (cellView(i).getDrawable() == null) {
                return false;
            }
        }
        // An empty grid also counts as not shown.
        return grid.getChildCount() > 0;
    }

    private ImageView cellView(int position) {
        return grid.getChildAt(position).findViewById(R.id.imageViewPhoto);
    }

    /** True once the list shows its four rows and each folder its cover. */
    private static boolean coversShown(RecyclerView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // TRANSPARENT from centre means the cover has no bitmap yet.
            if (centre(cover(rows, i)) == Color.TRANSPARENT) {
                return false;
            }
        }
        // All four rows must be present, not only those already laid out.
        return rows.getChildCount() == 4;
    }

    private static ImageView cover(RecyclerView rows, int row) {
        return rows.getChildAt(row).findViewById(R.id.folder_preview_imageview);
    }

    /** The colour in the middle of a view's bitmap, TRANSPARENT while it shows none. */
    private static int centre(ImageView view) {
        // A null drawable or a non-bitmap placeholder counts as no picture.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return Color.TRANSPARENT;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private void assertRow(RecyclerView rows, int row, String name, String count, int cover, boolean checked) {
        View view = rows.getChildAt(row);
        assertEquals(name, ((TextView) view.findViewById(R.id.folder_name)).getText());
        assertEquals(count, ((TextView) view.findViewById(R.id.folder_description)).getText());
        assertNear(cover, centre(cover(rows, row)));
        // The check mark is compared by bitmap content against ic_selected, so an unchecked row
        // must show a different bitmap.
        Drawable mark = ((ImageView) view.findViewById(R.id.item_selected_indicator)).getDrawable();
        Bitmap selected = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_selected)).getBitmap();
        assertEquals(checked, ((BitmapDrawable) mark).getBitmap().sameAs(selected));
    }

    /** JPEG keeps a solid colour within a few steps of each channel. */
    private static void assertNear(int expected, int actual) {
        // The limit is under 8 per channel; the failure message shows both colours in hex.
        assertTrue(Integer.toHexString(expected) + " " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    private String dataOf(Uri uri) {
        // The _data column of the store row holds the file path.
        try (Cursor row = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    private Uri storeUri(File file) {
        // Finds the row whose _data equals the path and appends its _id to the images URI.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{file.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
    }
}
