package com.telnevia.polygon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * File, bitmap and screen helpers shared by the app's screens.
 */
public class Utils {

    /**
     * Decodes the image file at full size; null when the file is missing or no image.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a JPEG into the Polygon folder of the shared Pictures directory, named
     * by the time of saving (e.g. Pictures/Polygon/Polygon_1500000000000.jpg), and returns the
     * file's absolute path. A failed write throws, so nothing goes on to use a missing file.
     */
    public static String saveBitmap(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Polygon");
        dir.mkdirs();
        File file = new File(dir, "Polygon_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException("Could not save " + file, e);
        }
        return file.getAbsolutePath();
    }

    /**
     * The MIME type of a file from its name: "a.jpg" gives "image/jpeg"; null when unknown.
     */
    public static String getMimeType(String path) {
        return URLConnection.guessContentTypeFromName(path);
    }

    /**
     * Opens the system's settings screen of this app, where its permissions can be changed.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * A new fade-in for a view that appears; each view needs its own instance.
     */
    public static Animation createShowAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(200);
        return animation;
    }
}
