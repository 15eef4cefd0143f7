/*
 * Holds a brush edit's settings and flattens them into a Parcel, reading them back in exactly the
 * same field order, so the object can be passed wherever Android takes a Parcelable. The scalar
 * fields, two Bundles and two offsets go in as native Parcel values, while the list of applied ids
 * is stored at the end as a JSON array string. toJsonArray builds that string when writing, and
 * parseIds turns it back into a list when the private Parcel constructor runs through CREATOR.
 */
package com.telnevia.polygon.brush;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EditingData implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild an instance; newArray returns an array filled with
     * nulls.
     */
    public static final Parcelable.Creator<EditingData> CREATOR = new Parcelable.Creator<EditingData>() {
        @Override
        public final  EditingData createFromParcel(Parcel source) {
            return new EditingData(source);
        }

        @Override
        public final  EditingData[] newArray(int size) {
            return new EditingData[size];
        }
    };
    private Bundle extrasBundle;
    /**
     * Public and mutable; UndoTask clears it in place.
     */
    public List<Long> appliedIds;
    private int blendMode;
    private int colorMode;
    private int flags;
    private int hardness;
    private int opacity;
    private int rotation;
    private int strokeSize;
    private Bundle stateBundle;
    private long timestamp;
    private double offsetX;
    private double offsetY;
    private int width;
    private int height;
    private String sourcePath;
    private String label;

    private EditingData(Parcel parcel) {
        // These defaults are overwritten by the reads below; only appliedIds keeps its empty list,
        // and only when the JSON read fails.
        this.offsetX = -1.0;
        this.offsetY = -1.0;
        this.appliedIds = new ArrayList();
        // Read order must mirror writeToParcel exactly: a Parcel holds no field names, so
        // reordering or adding a field on one side shifts every later value.
        this.sourcePath = parcel.readString();
        this.label = parcel.readString();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.rotation = parcel.readInt();
        this.opacity = parcel.readInt();
        this.timestamp = parcel.readLong();
        this.colorMode = parcel.readInt();
        this.blendMode = parcel.readInt();
        this.strokeSize = parcel.readInt();
        this.hardness = parcel.readInt();
        this.extrasBundle = parcel.readBundle();
        this.flags = parcel.readInt();
        this.stateBundle = parcel.readBundle();
        this.offsetX = parcel.readDouble();
        this.offsetY = parcel.readDouble();
        try {
            // Example: "[3,7]" yields [3, 7]; a string that is not a JSON array throws
            // JSONException and appliedIds stays the empty list.
            this.appliedIds = parseIds(new JSONArray(parcel.readString()));
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * A null list is written as an empty array, so reading back gives an empty list, not null.
     */
    private JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        if (this.appliedIds != null) {
            for (Long id : this.appliedIds) {
                array.put(id);
            }
        }
        return array;
    }

    /**
     * Returns a new list; if an element cannot be read as a long, ids read before it are kept and
     * the rest dropped. Example: [1, "x", 3] gives [1].
     */
    private static List<Long> parseIds(JSONArray array) {
        List<Long> list = new ArrayList();
        if (array.length() == 0) {
            return list;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(Long.valueOf(array.getLong(i)));
            }
            return list;
        } catch (JSONException e) {
            e.getMessage();
            return list;
        }
    }

    /**
     * No file descriptors are written, so no content flags apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.sourcePath);
        parcel.writeString(this.label);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeInt(this.rotation);
        parcel.writeInt(this.opacity);
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.colorMode);
        parcel.writeInt(this.blendMode);
        parcel.writeInt(this.strokeSize);
        parcel.writeInt(this.hardness);
        parcel.writeBundle(this.extrasBundle);
        parcel.writeInt(this.flags);
        parcel.writeBundle(this.stateBundle);
        parcel.writeDouble(this.offsetX);
        parcel.writeDouble(this.offsetY);
        // The ids go last, matching the constructor's final readString.
        parcel.writeString(toJsonArray().toString());
    }
}
