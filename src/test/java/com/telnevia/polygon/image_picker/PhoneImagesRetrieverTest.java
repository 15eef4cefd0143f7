package com.telnevia.polygon.image_picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneImagesRetrieverTest {

    /**
     * Recent comes first with every image; then one folder per direct parent directory, in the
     * order first met, named by its last segment, holding its images in input order with the
     * first as cover. A later load regroups into the same Recent without duplicates.
     */
    @Test
    public void groupsImagesByDirectParentFolder() {
        ArrayList<ImageData> images = images("/s/DCIM/a.jpg", "/s/Pets/b.jpg", "/s/DCIM/c.jpg",
                "/s/DCIM/Beach/d.jpg");
        FolderData recent = new FolderData();
        recent.bucketId = "Recent";
        PhoneImagesRetriever.groupIntoFolders(images, recent);
        List<FolderData> folders = PhoneImagesRetriever.groupIntoFolders(images, recent);

        assertSame(recent, folders.get(0));
        assertEquals(4, recent.images.size());
        assertFolder(folders.get(1), "DCIM", "/s/DCIM/a.jpg", "/s/DCIM/c.jpg");
        assertFolder(folders.get(2), "Pets", "/s/Pets/b.jpg");
        assertFolder(folders.get(3), "Beach", "/s/DCIM/Beach/d.jpg");
        assertEquals(4, folders.size());
    }

    private static ArrayList<ImageData> images(String... paths) {
        ArrayList<ImageData> images = new ArrayList<>();
        for (String path : paths) {
            ImageData image = new ImageData();
            image.setPath(path);
            images.add(image);
        }
        return images;
    }

    private static void assertFolder(FolderData folder, String name, String... paths) {
        assertEquals(name, folder.name);
        assertEquals(paths[0], folder.coverPath);
        List<String> held = new ArrayList<>();
        for (ImageData image : folder.images) {
            held.add(image.path);
        }
        assertEquals(List.of(paths), held);
    }
}
