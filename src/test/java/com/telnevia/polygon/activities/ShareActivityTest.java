/*
 * Robolectric tests for ShareActivity, which is started with the image path in the "PolygonImage"
 * extra. One test waits for the preview and five share targets, taps each target in turn, and
 * checks the SEND intents and the events returned by HostRun.analytics(). A second test makes
 * activity starts fail when nothing can handle them, so a missing app shows a toast. A third
 * points the "crossPromotion.feed" system property at a JSON file and checks the promotion rows.
 * The helpers start and picture build the activity and the image files, and iconColor samples a
 * row's icon.
 */
package com.telnevia.polygon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlenex.social.export.SocialNetwork;
import com.telnevia.polygon.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.HostRun;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearFeed() {
        // System properties are JVM-wide, so clearing the feed after each test keeps it from
        // reaching later tests.
        System.clearProperty("crossPromotion.feed");
    }

    /**
     * The saved image shows; each target, in ShareAdapter's order, sends it to its network's
     * app (More: a chooser) and logs share_to; Back logs share_closed with the last one.
     */
    @Test
    public void targetsSendTheImageAndLeavingLogsShareClosed() throws Exception {
        File image = picture("Polygon_1.jpg", Color.RED);
        ShareActivity activity = start(image);
        ImageView result = activity.findViewById(R.id.imageViewShareResult);
        RecyclerView targets = activity.findViewById(R.id.recyclerViewShare);
        // Five children means all five targets in the order array below are bound; the preview and
        // the targets are awaited together.
        assertTrue(HostRun.idleUntil(() -> result.getDrawable() != null && targets.getChildCount() == 5, 30_000));

        SocialNetwork[] order = {SocialNetwork.FACEBOOK, SocialNetwork.INSTAGRAM,
                SocialNetwork.FACEBOOK_MESSENGER, SocialNetwork.WHATSAPP, SocialNetwork.MORE};
        List<String> events = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            assertEquals(order[i].title, ((TextView) targets.getChildAt(i).findViewById(R.id.textViewShare)).getText().toString());
            assertTrue(((ImageView) targets.getChildAt(i).findViewById(R.id.imageViewShare)).getDrawable() != null);
            targets.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent from the queue, so each pass sees only the
            // intent from its own tap.
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // MORE wraps the SEND intent in a chooser; it is unwrapped from EXTRA_INTENT so the
            // same checks apply to it.
            if (order[i] == SocialNetwork.MORE) {
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(order[i].packageName, sent.getPackage());
            assertEquals("image/jpeg", sent.getType());
            // The shared stream must be the file Uri of the exact image the activity was given.
            assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));
            events.add("share_to {destination=" + order[i].name() + "}");
        }
        // Back finishes the activity and logs share_closed with the last tapped target, which is
        // MORE after the loop.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        events.add("share_closed {destination=MORE}");
        // Comparing the full list means no event other than these six was logged, and that they
        // came in this order.
        assertEquals(events, HostRun.analytics());
    }

    /**
     * A target whose app is missing gives a toast and no share_to; leaving then logs share_closed
     * with no destination, as leaving without a tap does.
     */
    @Test
    public void missingAppSendsNothingAndLeavingNamesNoTarget() throws Exception {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // registered activity matches the intent, as happens when the app is not installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShareActivity activity = start(picture("Polygon_2.jpg", Color.RED));
        RecyclerView targets = activity.findViewById(R.id.recyclerViewShare);
        assertTrue(HostRun.idleUntil(() -> targets.getChildCount() == 5, 30_000));
        // Child 3 is the WhatsApp target in the order checked by the first test.
        targets.getChildAt(3).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // The only event is share_closed with a null destination, so the failed tap logged no
        // share_to.
        assertEquals(List.of("share_closed {destination=null}"), HostRun.analytics());
    }

    /**
     * Two feed items give two rows with their title, text and icon; the row or its TRY IT
     * opens the item's link and logs cross_promo_clicked with its bundle id and rank.
     */
    @Test
    public void crossPromotionRowsShowAndOpenTheirLinks() throws Exception {
        File feed = folder.newFile("feed.json");
        // Each item's iconUrl is the local path of a solid-colour PNG made by picture;
        // concatenating a File inserts its path.
        Files.writeString(feed.toPath(), "["
                + "{\"bundleId\":\"com.example.one\",\"title\":\"One\",\"text\":\"First app\",\"iconUrl\":\""
                + picture("one.png", Color.GREEN) + "\",\"actionUrl\":\"https://example.com/one\"},"
                + "{\"bundleId\":\"com.example.two\",\"title\":\"Two\",\"text\":\"Second app\",\"iconUrl\":\""
                + picture("two.png", Color.MAGENTA) + "\",\"actionUrl\":\"https://example.com/two\"}]");
        // Set before the activity starts, so the activity can find the feed when it starts.
        System.setProperty("crossPromotion.feed", feed.getPath());
        ShareActivity activity = start(picture("Polygon_3.jpg", Color.RED));
        RecyclerView rows = activity.findViewById(R.id.recyclerViewCrossPromotion);
        // The wait ends only when both rows exist and each has its own icon colour, so each icon
        // is matched to its item.
        assertTrue(HostRun.idleUntil(() -> rows.getChildCount() == 2 && iconColor(rows, 0) == Color.GREEN
                && iconColor(rows, 1) == Color.MAGENTA, 30_000));
        assertEquals("One", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals("Second app", ((TextView) rows.getChildAt(1).findViewById(R.id.textViewLoremipsum)).getText().toString());

        // Clicking row 1 before row 0's TRY IT button covers both click routes and fixes the order
        // of the two log entries; rank is the row index.
        rows.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/two"), opened.getData());
        rows.getChildAt(0).findViewById(R.id.buttonTRYIT).performClick();
        assertEquals(Uri.parse("https://example.com/one"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(List.of("cross_promo_clicked {bundle_id=com.example.two, rank=1}",
                "cross_promo_clicked {bundle_id=com.example.one, rank=0}"), HostRun.analytics());
    }

    private ShareActivity start(File image) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("PolygonImage", image.getPath());
        // setup() runs the activity through create, start and resume, so its views are ready for
        // the test.
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /**
     * Writes a 64x48 image of one colour, as PNG when the name ends in .png and as JPEG otherwise.
     */
    private File picture(String name, int color) throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** The colour in the middle of a row's icon, TRANSPARENT while it has none. */
    private static int iconColor(RecyclerView rows, int row) {
        ImageView icon = rows.getChildAt(row).findViewById(R.id.imageViewAppPhoto);
        // An icon with no bitmap yet gives TRANSPARENT, which matches neither GREEN nor MAGENTA,
        // so the wait in the feed test keeps polling.
        if (!(icon.getDrawable() instanceof BitmapDrawable)) {
            return Color.TRANSPARENT;
        }
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The centre pixel is sampled, so any scaling of the single-colour icon still yields its
        // colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
