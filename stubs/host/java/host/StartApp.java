package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.telnevia.polygon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start command (README), not a test: brings up the app's launcher activity under Robolectric
 * as a device's launcher would, with storage access granted and the media store stand-in listing
 * the images under the folder named by -Dphotos; lets it run until every grid cell shows its
 * picture, writes the screen to the PNG named by -Dscreen and prints the analytics events logged.
 * <pre>mvn -B -q test -Dtest=StartApp -Dphotos=/some/folder -Dscreen=/tmp/screen.png</pre>
 * The build's test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File photos = new File(System.getProperty("photos", "."));
        File screen = new File(System.getProperty("screen", "screen.png"));
        MediaStoreProvider.install(photos);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The chooser loads the gallery on AsyncTask threads and again a second after resuming.
        RecyclerView grid = activity.findViewById(R.id.recyclerViewPhotoChooser);
        long started = SystemClock.uptimeMillis();
        ThreadPoolExecutor loader = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean shown = HostRun.idleUntil(() -> SystemClock.uptimeMillis() - started > 2500
                && loader.getActiveCount() == 0 && loader.getQueue().isEmpty()
                && allCellsShown(grid), 30_000);
        HostRun.writeScreen(activity, screen);

        System.out.println("Started " + launcher.getName() + " on " + photos + "; screen written to "
                + screen + (shown ? "" : " (some cells were still loading)"));
        for (String event : HostRun.analytics()) {
            System.out.println("analytics: " + event);
        }
    }

    /**
     * True once the grid lays out all its items (or fills the screen) and each cell has a picture.
     */
    private static boolean allCellsShown(RecyclerView grid) {
        int items = grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
        if (grid.getChildCount() == 0 || (grid.getChildCount() < items && !grid.canScrollVertically(1))) {
            return false;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView cell = grid.getChildAt(i).findViewById(R.id.imageViewPhoto);
            if (cell.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
