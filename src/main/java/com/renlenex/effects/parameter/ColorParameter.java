/*
 * Holds one colour as a packed ARGB int whose alpha, red, green and blue channels can each be read
 * or set alone. Every channel setter rebuilds the whole int from the current channels with
 * Color.argb and then notifies observers. setValue replaces the int only when isValid accepts the
 * value.
 */
package com.renlenex.effects.parameter;

import android.graphics.Color;

import java.util.Collections;
import java.util.Map;

public class ColorParameter extends Parameter<Integer> {
    /**
     * Alpha sits in the top byte, then red, green and blue; for example, opaque red is 0xFFFF0000.
     */
    private int mColor;

    public ColorParameter(Map<String, Object> jsonObject) {
        // The json "value" may be any Number, such as a Long or Double from parsing; intValue
        // truncates it to an int.
        Integer value = ((Number)jsonObject.get("value")).intValue();
        init(value, jsonObject);
    }

    public ColorParameter(final int color) {
        this(color, null);
    }

    public ColorParameter(final int color, Map<String, Object> jsonObject) {
        init(color, jsonObject);
    }

    public ColorParameter(final int red, final int green, final int blue) {
        this(red, green, blue, null);
    }

    public ColorParameter(final int red, final int green, final int blue, Map<String, Object> jsonObject) {
        // A missing alpha defaults to 0xff, fully opaque, so ColorParameter(255, 0, 0) becomes
        // argb(255, 255, 0, 0) = 0xFFFF0000.
        this(0xff, red, green, blue, jsonObject);
    }

    public ColorParameter(final int alpha, final int red, final int green, final int blue) {
        this(alpha, red, green, blue, null);
    }

    public ColorParameter(final int alpha, final int red, final int green, final int blue, Map<String, Object> jsonObject) {
        this(Color.argb(alpha, red, green, blue), jsonObject);
    }

    private void init(Number value, Map<String, Object> jsonObject ) {
        mColor = value.intValue();
        if (jsonObject != null) {
            // Keeps a read-only view, so puts through mDefaultJsonObject throw
            // UnsupportedOperationException.
            mDefaultJsonObject = Collections.unmodifiableMap(jsonObject);
        } else {
            mDefaultJsonObject = null;
        }
    }

    public void setAlpha(final int alpha) {
        // Each setter reads the other three channels from the current colour before packing, so
        // only the named channel changes; setAlpha(0x80) on 0xFFFF0000 gives 0x80FF0000.
        mColor = Color.argb(alpha, getRed(), getGreen(), getBlue());
        setChanged();
        notifyObservers();
    }

    public void setRed(final int red) {
        mColor = Color.argb(getAlpha(), red, getGreen(), getBlue());
        setChanged();
        notifyObservers();
    }

    public void setGreen(final int green) {
        mColor = Color.argb(getAlpha(), getRed(), green, getBlue());
        setChanged();
        notifyObservers();
    }

    public void setBlue(final int blue) {
        mColor = Color.argb(getAlpha(), getRed(), getGreen(), blue);
        setChanged();
        notifyObservers();
    }

    public int getAlpha() {
        return Color.alpha(mColor);
    }


    public int getRed() {
        return Color.red(mColor);
    }


    public int getGreen() {
        return Color.green(mColor);
    }


    public int getBlue() {
        return Color.blue(mColor);
    }

    @Override
    public boolean setValue(final Object value) {
        boolean result = false;
        if (isValid(value)) {
            // Stores the packed int as given, so 0x80FF0000 means alpha 128, red 255, green 0 and
            // blue 0.
            mColor = (Integer)value;
            result = true;
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public Integer getValue() {
        return mColor;
    }

    @Override
    public ParameterType getValueType() {
        return ParameterType.COLOR;
    }
}
