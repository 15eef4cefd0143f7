/*
 * Groups a flat image list into folders keyed by each image's folderPath. The caller's reset
 * folder comes first and holds every image. The images field is filled by
 * RetrieverLoaderCallbacks.
 */
package com.telnevia.polygon.image_picker;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneImagesRetriever {


     ArrayList<ImageData> images; //images read from the MediaStore cursor

    public static ArrayList<FolderData> groupIntoFolders(ArrayList<ImageData> phonePhotos,
                                                         FolderData resetFolder) {
        // The shallow clone means later changes to the caller's list don't affect grouping, but
        // the ImageData objects are shared.
        ArrayList<ImageData> backupInput = (ArrayList<ImageData>) phonePhotos.clone();
        ArrayList<FolderData> folders = new ArrayList<>();
        HashMap<String, FolderData> map = new HashMap<>();
        resetFolder.images.clear();
        if (backupInput != null) {
            resetFolder.images.addAll(backupInput);
        }
        // The cover is the second image, index 1, so a list with 0 or 1 image gives a null cover.
        resetFolder.coverPath = (backupInput != null && backupInput.size() > 1) ? backupInput.get(1).originalPath : null;
        // An image whose folderPath equals the reset folder's bucketId joins the reset folder
        // instead of a new one; this also holds for null, since HashMap accepts a null key.
        map.put(resetFolder.bucketId, resetFolder);
        folders.add(resetFolder);
        if (backupInput != null) {
            for (ImageData image : backupInput) {
                // The first image seen for a folderPath creates that folder and supplies its
                // cover. For example, /a/x.jpg, /b/y.jpg and /a/z.jpg give reset, a holding x and
                // z with cover x, then b holding y.
                if (!map.containsKey(image.folderPath)) {
                    FolderData folder = new FolderData();
                    folder.bucketId = image.folderPath;
                    if (!TextUtils.isEmpty(image.folderPath)) {
                        // The name is the text after the last "/"; a null or empty folderPath
                        // leaves the name null.
                        folder.name = image.folderPath.substring((image.folderPath.lastIndexOf("/") + 1));
                    }
                    folder.coverPath = image.path;
                    folder.images.add(image);
                    folders.add(folder);
                    map.put(folder.bucketId, folder);
                } else {
                    map.get(image.folderPath).images.add(image);
                }
            }
        }
        return folders;
    }
}
