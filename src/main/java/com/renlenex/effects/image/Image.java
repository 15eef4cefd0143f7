/*
 * Abstract base for image holders. It records width, height and channel count, and reports their
 * product as its byte size.
 */
package com.renlenex.effects.image;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.renlenex.effects.memory.RCObject;

public abstract class Image extends RCObject implements Sizable {

    protected abstract DataType getDataType();

    private int width;
    private int height;
    private int channels;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getChannels() {
        return this.channels;
    }

    public Point getSize() {
        return new Point(this.width, this.height);
    }

    protected void create(int width, int height, int channels) {
        this.width = width;
        this.height = height;
        this.channels = channels;
    }

    @Override
    public int getSizeInBytes() {
        // One byte per channel: a 640x480 four-channel image is 1228800 bytes.
        return this.getWidth() * this.getHeight() * this.getChannels();
    }

    @Override
    public String toString() {
        // Keeps only the text after the last dot of the inherited string, then appends the type
        // and dimensions, e.g. [BMP-640x480x4].
        String shotName = super.toString();
        shotName = shotName.substring(shotName.lastIndexOf(".") + 1, shotName.length());
        return String.format("%s[%s-%dx%dx%d] ", shotName, this.getDataType(), this. getWidth(), this.getHeight(), this.getChannels());
    }

    public Bitmap.Config getConfig() {
        // Any channel count other than 1 maps to ARGB_8888.
        return (this.channels == 1) ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888;
    }

    public enum DataType {
        BMP,
        RS,
        BUF,
        GL
    }
}
