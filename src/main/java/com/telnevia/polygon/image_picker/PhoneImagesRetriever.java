package com.telnevia.polygon.image_picker;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneImagesRetriever {


     ArrayList<ImageData> images; //images read from the MediaStore cursor

    /**
     * resetFolder comes first and gets every image; each other folder collects the images sharing
     * its folderPath, in input order.
     */
    public static ArrayList<FolderData> groupIntoFolders(ArrayList<ImageData> phonePhotos,
                                                         FolderData resetFolder) {
        ArrayList<ImageData> backupInput = (ArrayList<ImageData>) phonePhotos.clone();
        ArrayList<FolderData> folders = new ArrayList<>();
        HashMap<String, FolderData> map = new HashMap<>();
        resetFolder.images.clear();
        if (backupInput != null) {
            resetFolder.images.addAll(backupInput);
        }
        // Cover is the second image's originalPath; with fewer than two images it is null.
        resetFolder.coverPath = (backupInput != null && backupInput.size() > 1) ? backupInput.get(1).originalPath : null;
        map.put(resetFolder.bucketId, resetFolder);
        folders.add(resetFolder);
        if (backupInput != null) {
            for (ImageData pc : backupInput) {
                // HashMap accepts a null key, so all images with a null folderPath share one
                // unnamed folder.
                if (!map.containsKey(pc.folderPath)) {
                    FolderData folder = new FolderData();
                    folder.bucketId = pc.folderPath;
                    if (!TextUtils.isEmpty(pc.folderPath)) {
                        // Last path segment: "/sdcard/DCIM" becomes "DCIM".
                        folder.name = pc.folderPath.substring((pc.folderPath.lastIndexOf("/") + 1));
                    }
                    // The first image met sets the cover, so input order decides it.
                    folder.coverPath = pc.path;
                    folder.images.add(pc);
                    folders.add(folder);
                    map.put(folder.bucketId, folder);
                } else {
                    map.get(pc.folderPath).images.add(pc);
                }
            }
        }
        return folders;
    }
}
