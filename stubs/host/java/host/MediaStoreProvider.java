package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Host stand-in for Android's media store (a device service): the provider of authority "media"
 * answering for its images table (content://media/external/images/media and .../media/ID). It
 * lists the image files (jpg, jpeg, png, gif, webp, bmp) found under one folder and its
 * subfolders when it is installed, with the columns _id, _data, orientation (degrees, from EXIF)
 * and date_modified (seconds). Like the real store it knows a file from the moment it was
 * scanned: ids grow with the files' modification times, a file deleted later stays listed, and a
 * new file is listed once inserted or scanned. Queries take any projection, selection and sort
 * order, as SQL over that table.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private static final List<String> IMAGE_EXTENSIONS =
            List.of("jpg", "jpeg", "png", "gif", "webp", "bmp");

    private static File scannedFolder;
    private SQLiteDatabase db;

    /**
     * Registers the provider for this Robolectric run, listing the images under folder.
     */
    public static MediaStoreProvider install(File folder) {
        scannedFolder = folder;
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT, orientation INTEGER, date_modified INTEGER)");
        List<File> files = new ArrayList<>();
        collectImages(scannedFolder, files);
        files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getPath));
        for (File file : files) {
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            insert(null, values);
        }
        return true;
    }

    private static void collectImages(File dir, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectImages(child, out);
            } else {
                String name = child.getName();
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                if (IMAGE_EXTENSIONS.contains(extension)) {
                    out.add(child);
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String id = rowId(uri);
        if (id != null) {
            selection = TextUtils.isEmpty(selection) ? "_id=?" : "(" + selection + ") AND _id=?";
            String[] args = selectionArgs == null ? new String[0] : selectionArgs;
            selectionArgs = Arrays.copyOf(args, args.length + 1);
            selectionArgs[args.length] = id;
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Adds a file as the scanner would: _data names it; orientation and date_modified are read
     * from the file unless given.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        if (!values.containsKey("date_modified")) {
            values.put("date_modified", file.lastModified() / 1000);
        }
        if (!values.containsKey("orientation")) {
            values.put("orientation", orientation(file));
        }
        long id = db.insert(TABLE, null, values);
        return ContentUris.withAppendedId(Uri.parse("content://media/external/images/media"), id);
    }

    /**
     * The scanner's call "scan_file" with a file's path, which the platform makes when an app of
     * an old target SDK hands a file:// Uri to another app (e.g. a camera's output): lists the
     * file unless it is listed already and answers its content Uri under Intent.EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri uri;
        try (Cursor known = db.query(TABLE, new String[]{"_id"}, "_data=?", new String[]{arg},
                null, null, null)) {
            if (known.moveToFirst()) {
                uri = ContentUris.withAppendedId(Uri.parse("content://media/external/images/media"), known.getLong(0));
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", arg);
                uri = insert(null, values);
            }
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return rowId(uri) != null ? "vnd.android.cursor.item/image" : "vnd.android.cursor.dir/image";
    }

    /**
     * The row id of ".../images/media/ID", null for the table itself.
     */
    private static String rowId(Uri uri) {
        String last = uri == null ? null : uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    private static int orientation(File file) {
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
