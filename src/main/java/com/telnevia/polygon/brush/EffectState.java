/*
 * Holds an editing session's working bitmap and the directory it belongs to, and makes the pair
 * Parcelable. Only the directory string crosses the Parcel: writeToParcel writes it, and the
 * Parcel constructor, reached through CREATOR, reads it back. A restored instance therefore has a
 * null bitmap until setBitmap is called again. setBitmap shrinks oversized input to the configured
 * pixel limit before converting it to a mutable ARGB copy.
 */
package com.telnevia.polygon.brush;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class EffectState implements Parcelable {
    public static final Creator<EffectState> CREATOR = new Creator<EffectState>() {
        @Override
        public final EffectState createFromParcel(Parcel parcel) {
            return new EffectState(parcel);
        }

        @Override
        public final EffectState[] newArray(int size) {
            return new EffectState[size];
        }
    };
    Bitmap bitmap;
    String directory;

    static Bitmap getMaskBitmap() {
        return null;
    }

    static EditingData getEditingData() {
        return null;
    }

    static EffectHistory getEffectHistory() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read fields in the same order writeToParcel writes them; today that is the single
     * directory string.
     */
    public EffectState(Parcel parcel) {
        this.directory = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.directory);
    }

    public final void setBitmap(Bitmap bitmap) {
        // A null argument leaves this null, so the stored bitmap is cleared.
        Bitmap argbBitmap = null;
        if (bitmap != null) {
            // e.g. 4000 x 3000 = 12,000,000 pixels, which is checked against the limit.
            int pixelCount = bitmap.getWidth() * bitmap.getHeight();
            int maxPixels = RenlenexContext.getMaxBitmapPixels();
            // Downscale bitmaps that exceed the allowed pixel count
            if (pixelCount > maxPixels) {
                ImageSize scaleToPixelCount = PurgeableBitmap.scaleToMaxArea(new ImageSize(bitmap.getWidth(), bitmap.getHeight()), maxPixels);
                // Filtering is off, so the shrink samples pixels without smoothing; the target
                // size comes from scaleToMaxArea with maxPixels as the limit.
                bitmap = Bitmap.createScaledBitmap(bitmap, scaleToPixelCount.width, scaleToPixelCount.height, false);
            }
            argbBitmap = PurgeableBitmap.toMutableArgb(bitmap);
        }
        this.bitmap = argbBitmap;
    }
}
