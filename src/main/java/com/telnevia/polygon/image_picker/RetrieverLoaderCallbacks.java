/*
 * onCreateLoader builds a CursorLoader only for loader id 0, with rows sorted newest-modified
 * first. LoaderManager then passes the cursor to onLoadFinished, which fills the retriever with
 * images in that same order. onLoaderReset does nothing.
 */
package com.telnevia.polygon.image_picker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;

/**
 * Loader callbacks that query MediaStore images and turn each row into an ImageData, kept in the
 * given retriever's images.
 */
class RetrieverLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Context context;
    private final PhoneImagesRetriever retriever;

    RetrieverLoaderCallbacks(Context context, PhoneImagesRetriever retriever) {
        this.context = context;
        this.retriever = retriever;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            final int count = cursor.getCount();
            // Each finished load replaces the previous list, while a null cursor leaves the
            // previous list in place.
            retriever.images = new ArrayList<ImageData>();

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                final int pathColumnId = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                final int orientationColumnId = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                // This is the same DATA column as the path, so originalPath always equals path.
                final int originalPathColumnId = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                String path = cursor.getString(pathColumnId);

                // Rows with a null path or no "/" are skipped, so setPath always finds a separator
                // and sets a non-null folderPath.
                if ((path != null) && (path.contains("/"))) {
                    ImageData image = new ImageData();
                    image.setPath(path);
                    image.orientation = cursor.getInt(orientationColumnId);
                    image.originalPath = cursor.getString(originalPathColumnId);
                    image.fromCursor = true;
                    retriever.images.add(image);
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderIndex, Bundle bundle) {
        CursorLoader loader = null;

        // Any other loader id gets a null loader.
        if (loaderIndex == 0) {
            // DATA is listed twice, and getColumnIndex returns one index for that name.
            final String[] projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION,
            };

            //latest added item is first
            loader = new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC" );
        }
        return loader;
    }
}
