/*
 * Loads drawable resources as bitmaps into ImageViews through a Glide RequestManager bound to the
 * given context. The nested GlideSignature is a Glide Key that can also be parcelled or
 * serialized. Its equals and hashCode use only currentVersion, but its disk cache key uses the
 * random signature. As a result, two signatures that compare equal can still produce different
 * disk cache keys.
 */
package com.telnevia.polygon.image_picker;

import android.content.Context;
import android.os.Parcel;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestOptions;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Random;

public class GlideLoader {

    public enum LoadSource {
        CARDVIEW,
        USUAL
    }

    public Context context;
    public RequestManager requestManager;

    public GlideLoader(Context context) {
        this.context = context;
        // Glide.with ties the requests made through this manager to the lifecycle of the given
        // context.
        requestManager = Glide.with(context);
    }

    public final void loadBitmap(int drawableRes, ImageView imageView, RequestOptions requestOptions) {
        // listener(null) attaches no request listener, and the caller's options are applied
        // unchanged.
        requestManager.asBitmap().load(drawableRes).apply(requestOptions).listener(null).into(imageView);
    }

    public static class GlideSignature implements android.os.Parcelable, Key, Serializable {
        public static final Creator<GlideSignature> CREATOR = new Creator<GlideSignature>() {
            @Override
            public GlideSignature createFromParcel(Parcel in) {
                return new GlideSignature(in);
            }

            @Override
            public GlideSignature[] newArray(int size) {
                return new GlideSignature[size];
            }
        };
        /**
         * Each new instance draws its own random value; the Parcel constructor overwrites it with
         * the written one, so a parcel round trip keeps it.
         */
        Integer signature = new Random().nextInt();
        private int currentVersion;

        public GlideSignature(int v) {
            this.currentVersion = v;
        }

        protected GlideSignature(Parcel in){
            this.currentVersion=in.readInt();
            this.signature=(Integer)in.readValue(Integer.class.getClassLoader());
        }

        /**
         * Mutates this instance and returns it, which changes equals and hashCode, so an instance
         * must not be changed while used as a hash key.
         */
        public GlideSignature genSignature(int currentVersion) {
            this.currentVersion = currentVersion;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof GlideSignature) {
                // Two signatures are equal when their currentVersion values match, whatever their
                // random values; null or other types give false.
                result = ((GlideSignature)o).currentVersion == this.currentVersion;
            }
            return result;
        }

        @Override
        public int hashCode() {
            return currentVersion;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // putInt fills only the first 4 bytes of the 32-byte buffer, and the whole 32 bytes,
            // including the 28 zero bytes, go into the digest.
            messageDigest.update(ByteBuffer.allocate(32).putInt(signature).array());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(currentVersion);
            dest.writeValue(signature);
        }
    }
}
