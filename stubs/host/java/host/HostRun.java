package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renlenex.analytics.PAanalytics;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host helpers for Robolectric runs: let the main looper and the app's background threads
 * (AsyncTask, Glide) run until a condition holds, write what an activity shows to a PNG, and
 * list the analytics events logged.
 */
public final class HostRun {
    private HostRun() {
    }

    /**
     * Runs the main looper in 50 ms steps of its clock, giving background threads real time
     * between steps, until done holds or timeoutMillis of real time have passed; returns done's
     * last answer.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Draws the activity's window, as laid out now, into a PNG file.
     */
    public static void writeScreen(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The analytics events logged so far, oldest first, as the analytics stand-in writes them
     * ("editor_open {source=gallery}").
     */
    public static List<String> analytics() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PAanalytics.TAG)) {
            events.add(item.msg);
        }
        return events;
    }
}
