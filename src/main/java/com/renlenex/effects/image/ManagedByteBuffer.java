/*
 * Keeps pixel data in a natively allocated ByteBuffer of width × height × bpb bytes and moves it
 * to and from other native images. It does plain copies to another buffer, premultiplying or
 * unpremultiplying copies to and from bitmaps, and resizes through EffectsWrapper.resize. Each
 * allocation and release is reported through addSelfMemorySize and freeSelfMemorySize, so the
 * tracked size rises by the capacity in the constructor and falls back in free. The copy and get
 * paths clear position and limit before and after touching a buffer, so the next user sees it from
 * index zero at full capacity.
 */
package com.renlenex.effects.image;

import android.graphics.Bitmap;

import com.renlenex.effects.EffectsWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class ManagedByteBuffer extends ManagedNativeObject {
    private ByteBuffer byteBuffer;

    ManagedByteBuffer(int width, int height, int bpb) {
        // Example: width 100, height 50 and bpb 4 ask for 100 × 50 × 4 = 20000 bytes.
        byteBuffer = EffectsWrapper.allocNativeBuffer(width * height * bpb);
        create(width, height, bpb);
        addSelfMemorySize(byteBuffer.capacity());
    }

    ByteBuffer get() {
        ((Buffer) byteBuffer).clear();
        return byteBuffer;
    }

    @Override
    protected void copyTo(final ManagedByteBuffer out) {
        ((Buffer) byteBuffer).clear();
        ((Buffer) out.byteBuffer).clear();
        // Copies all of this buffer from position zero into out; put throws
        // BufferOverflowException if out has less capacity than this buffer.
        out.byteBuffer.put(byteBuffer);
        ((Buffer) byteBuffer).clear();
        ((Buffer) out.byteBuffer).clear();
    }

    @Override
    protected void copyFrom(final ManagedByteBuffer in) {
        // Delegates, so the copy always runs from the source buffer's copyTo.
        in.copyTo(this);
    }

    @Override
    protected void scaleTo(final ManagedByteBuffer out) {
        EffectsWrapper.resize(byteBuffer, getWidth(), getHeight(), out.byteBuffer, out.getWidth(), out.getHeight(), 1);
    }

    @Override
    protected void copyTo(final ManagedBitmap out) {
        ((Buffer) byteBuffer).clear();
        copyBufferToBitmap(byteBuffer, out.getBitmap());
        ((Buffer) byteBuffer).clear();
    }

    @Override
    protected void copyFrom(final ManagedBitmap in) {
        ((Buffer) byteBuffer).clear();
        copyBitmapToBuffer(in.getBitmap(), byteBuffer);
        ((Buffer) byteBuffer).clear();
    }

    @Override
    protected void scaleTo(final ManagedBitmap out) {
        // The temporary buffer is counted against this object only while it exists and is released
        // at the end, so the net tracked size is unchanged.
        addSelfMemorySize(out.getSizeInBytes());
        ByteBuffer buffer = EffectsWrapper.allocNativeBuffer(out.getSizeInBytes());
        EffectsWrapper.resize(byteBuffer, getWidth(), getHeight(), buffer, out.getWidth(), out.getHeight(), 1);
        // Reads the resized bytes straight into the bitmap, without the premultiply step that
        // copyBufferToBitmap applies to ARGB_8888.
        out.getBitmap().copyPixelsFromBuffer(buffer);
        EffectsWrapper.freeNativeBuffer(buffer);
        freeSelfMemorySize(out.getSizeInBytes());
    }

    @Override
    public DataType getDataType() {
        return DataType.BUF;
    }

    @Override
    public synchronized boolean free() {
        ((Buffer) byteBuffer).clear();
        freeSelfMemorySize(byteBuffer.capacity());
        EffectsWrapper.freeNativeBuffer(byteBuffer);
        // After this the field is null, so any later get or copy on this object throws
        // NullPointerException.
        byteBuffer = null;
        return true;

    }

    // Copies buffer pixels into the bitmap, premultiplying ARGB_8888 data
    private void copyBufferToBitmap(ByteBuffer in, Bitmap out) {
        ((Buffer) in).clear();
        if (out.getConfig() == Bitmap.Config.ARGB_8888)
            EffectsWrapper.premultiplyBufferToBitmap(in, out);
        else
            out.copyPixelsFromBuffer(in);
        ((Buffer) in).clear();
    }

    // Copies bitmap pixels into the buffer, unpremultiplying ARGB_8888 data
    private void copyBitmapToBuffer(Bitmap in, ByteBuffer out) {
        ((Buffer) out).clear();
        if (in.getConfig() == Bitmap.Config.ARGB_8888)
            EffectsWrapper.unpremultiplyBitmapToBuffer(in, out);
        else
            in.copyPixelsToBuffer(out);
        ((Buffer) out).clear();
    }
}
