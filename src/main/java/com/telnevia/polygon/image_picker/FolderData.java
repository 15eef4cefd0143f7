/*
 * Holds one gallery folder: its images, nested subfolders, display fields and UI flags, and sends
 * all of it through a Parcel. The no-arg constructor and the Parcel constructor set the same
 * defaults. The Parcel constructor then reads fields in exactly the order writeToParcel writes
 * them, including one unused string slot, so the two methods must change together. Subfolders are
 * written and read recursively with this class's own CREATOR.
 */
package com.telnevia.polygon.image_picker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FolderData implements Parcelable {
    public ArrayList<ImageData> images;
    public List<FolderData> subFolders;
    public int drawableRes;
    public boolean selected;
    public String name;
    public String key;
    public boolean pinned;
    public String bucketId;
    public String coverPath;
    public int position;
    public boolean checked;
    public boolean expanded;
    public FolderData() {
        images = new ArrayList<ImageData>();
        subFolders = new ArrayList<FolderData>();
        selected = false;
        drawableRes = 0;
        position = -1;
        checked = false;
        expanded = false;
        pinned = false;

    }
    /**
     * The defaults are set before reading so the object starts in the same state the no-arg
     * constructor gives.
     */
    protected FolderData(Parcel in) {
        images = new ArrayList<ImageData>();
        subFolders = new ArrayList<FolderData>();
        selected = false;
        drawableRes = 0;
        position = -1;
        checked = false;
        expanded = false;
        pinned = false;

        name = in.readString();
        bucketId = in.readString();
        coverPath = in.readString();
        key = in.readString();
        // unused string, read and dropped
        in.readString();
        // Booleans travel as ints, and any value other than 1 reads back as false.
        selected = in.readInt() == 1;
        drawableRes = in.readInt();
        checked = in.readInt() == 1;
        position = in.readInt();
        in.readTypedList(images, ImageData.CREATOR);
        // Each nested folder is read with this same constructor, so its own subFolders are read
        // recursively.
        in.readTypedList(subFolders, CREATOR);
        pinned = in.readInt() == 1;
    }

    public static final Creator<FolderData> CREATOR = new Creator<FolderData>() {
        @Override
        public FolderData createFromParcel(Parcel in) {
            return new FolderData(in);
        }

        @Override
        public FolderData[] newArray(int size) {
            return new FolderData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(bucketId);
        dest.writeString(coverPath);
        dest.writeString(key);
        // placeholder for the unused string dropped when read
        dest.writeString(null);
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(drawableRes);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(position);
        dest.writeTypedList(images);
        dest.writeTypedList(subFolders);
        // Pinned is written last, matching the final read in the Parcel constructor.
        dest.writeInt(pinned ? 1 : 0);
     
    }
}
