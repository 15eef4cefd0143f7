/*
 * getDefaultFolder always returns null in this code.
 */
package com.telnevia.polygon.image_picker;

import java.util.ArrayList;

public class ImagePickerUtils {

    static {
        new ArrayList<>();
    }

    public static FolderData getDefaultFolder() {
        return null;
    }
}
