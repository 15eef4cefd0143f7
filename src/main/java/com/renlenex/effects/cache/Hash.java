/*
 * Provides cache keys: each Hash stores a readable description and that string's hashCode, built
 * from strings, numbers, classes, sizes, bitmaps, parameter maps or lists of other hashes.
 * Equality compares the description as well as the integer, so hashes built from the same
 * description always match, and a list hash is composed from the descriptions of its parts.
 */
package com.renlenex.effects.cache;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.Parameter;
import com.renlenex.effects.utils.Debug;

import java.util.List;
import java.util.Map;

public class Hash {

    private final String mDescription;
    private final int mValue;

    public Hash(String description) {
        mDescription = description;
        // The value is computed once from the description with String.hashCode, whose formula is
        // fixed, so the same description gives the same value in every run.
        mValue = description.hashCode();
    }

    public Hash(Hash hash) {
        mDescription = hash.mDescription;
        mValue = hash.getValue();
    }

    public static Hash with(String des) {
        return new Hash(des);
    }

    public static Hash with(Number number) {
        return with(number.toString());
    }

    public static Hash with(Class<?> aClass) {
        return with(aClass.getCanonicalName());
    }

    public static Hash with(Point size) {
        // The description comes from Point.toString, so two points with equal x and y produce the
        // same key.
        return with(String.format("Size:%s", size.toString()));
    }

    public static Hash with(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        return with(String.format("%s[%dx%d]", bitmap.toString(), bitmap.getWidth(), bitmap.getHeight()));
    }

    /**
     * A null bitmap logs a warning and yields null instead of a hash.
     */
    public static Hash with(ImageData bitmap) {
        if (bitmap == null) {
            Debug.Warning("with(ImageData):null");

            return null;
        }
        // The instance is encoded with width, height and config, so two images of equal size
        // and config still get different keys.
        return with(String.format("ImageData@%x[%dx%d]@%s", System.identityHashCode(bitmap), bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()));
    }

    public static Hash with(Map<String, Parameter<?>> parameterMap) {
        if (parameterMap == null)
            return null;
        // An empty map gets a fixed description, because the bracket replacement below would
        // otherwise turn the lone "[" into "]".
        if (parameterMap.size() == 0)
            return with("{Empty:Parameter}");
        StringBuilder combinedString = new StringBuilder("[");
        for (Map.Entry<String, Parameter<?>> next : parameterMap.entrySet()) {
            String key = next.getKey();
            Parameter<?> value = next.getValue();
            // Each entry adds "key:value|" and the final "|" becomes "]", so {a=1, b=2} gives
            // "[a:1|b:2]" in the map's iteration order, which therefore affects the key.
            combinedString.append(key).append(":").append(value.getValue().toString()).append("|");
        }
        combinedString.replace(combinedString.length() - 1, combinedString.length(), "]");
        return with(combinedString.toString());
    }

    public static Hash with(List<Hash> hashes) {
        if (hashes == null)
            return null;
        if (hashes.size() == 0)
            return with("{Empty:Hashes}");
        // Example: hashes with descriptions "A" and "B" build "[A|" then "[A|B|", and the last
        // separator turns it into "[A|B]".
        StringBuilder combinedString = new StringBuilder("[");
        for (Hash hash : hashes)
            combinedString.append(hash.toString()).append("|");
        //replace last separator with close bracket
        combinedString.replace(combinedString.length() - 1, combinedString.length(), "]");

        return with(combinedString.toString());
    }

    @Override
    public String toString() {
        return mDescription;
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Hash))
            return false;

        Hash otherObject = (Hash) object;
        // Two hashes are equal when their integer values and their descriptions match.
        return otherObject == this || (mValue == otherObject.getValue() && mDescription.equals(otherObject.mDescription));

    }
}
