/*
 * Describes one image on the device: its path, EXIF orientation, parent folder path and flags. The
 * Parcel constructor and writeToParcel share one field order. setPath keeps folderPath derived
 * from path.
 */
package com.telnevia.polygon.image_picker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

public class ImageData implements Parcelable {

    public String path; // image path on the disk

    String originalPath;

    //image EXIF orientation
    int orientation;

    //image parent (direct) folder location path
    String folderPath;

    private boolean hidden = false;

    // set for images read from the MediaStore cursor
    boolean fromCursor = false;

    public ImageData() {
    }

    /**
     * The read order must match writeToParcel exactly, field for field.
     */
    protected ImageData(Parcel in) {
        path = in.readString();
        originalPath = in.readString();
        orientation = in.readInt();
        folderPath = in.readString();
        hidden = in.readInt() == 1;
        fromCursor = in.readInt() == 1;
    }

    public static final Creator<ImageData> CREATOR = new Creator<ImageData>() {
        @Override
        public ImageData createFromParcel(Parcel in) {
            return new ImageData(in);
        }

        @Override
        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };

    /**
     * For example, "/sdcard/DCIM/a.jpg" gives folderPath "/sdcard/DCIM", and "/a.jpg" gives an
     * empty folderPath. A null path, an empty path or a path without a separator leaves folderPath
     * null.
     */
    public final void setPath(final String path) {
        this.path = path;
        this.folderPath = null;
        if ((!TextUtils.isEmpty(path)) && path.contains(File.separator))
            this.folderPath = path.substring(0, path.lastIndexOf(File.separator));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(originalPath);
        dest.writeInt(orientation);
        dest.writeString(folderPath);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeInt(fromCursor ? 1 : 0);
    }
}
