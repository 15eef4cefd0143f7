/*
 * Holds CPU-side pixels either in a bitmap, which can also be exposed as a RenderScript
 * allocation, or in a raw byte buffer, and converts between those forms on demand. Each accessor
 * calls castToType. On first use that allocates storage lazily; later it moves the pixels to the
 * requested form and disposes the old backing object. dataType records the current form and
 * decides which managed object the copy and scale methods dispatch to. The GL form is rejected by
 * every entry point.
 */
package com.renlenex.effects.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import java.nio.ByteBuffer;
import java.util.Locale;

public final class ImageData extends Image {

    /**
     * Backing for both the BMP and RS forms; the RS form is the same bitmap with a RenderScript
     * context attached.
     */
    private ManagedBitmap managedBitmap;
    private ManagedByteBuffer managedBuffer;
    /**
     * Current form. Before any storage exists it is only the form the constructor asked for.
     */
    private DataType dataType;
    /**
     * Set only by the Type constructor. A lazily allocated bitmap-side store is then built from
     * this Type instead of from the channel count.
     */
    private Type type;

    public ImageData(int width, int height, int channels, DataType dataType) {
        if (dataType == DataType.GL) {
            throw new UnsupportedOperationException("cant create ImageData with GL dataType");
        }
        create(width, height, channels, dataType);
    }

    /**
     * The channel count comes from the element's vector size. No storage is allocated until an
     * accessor needs it.
     */
    public ImageData(final Type type) {
        create(type.getX(), type.getY(), type.getElement().getVectorSize(), DataType.RS);
        this.type = type;
    }

    public ImageData(Bitmap bitmap) {
        create(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig() == Bitmap.Config.ALPHA_8 ? 1 : 4, DataType.BMP);
        managedBitmap = new ManagedBitmap(bitmap);
    }

    private void create(int width, int height, int channels, DataType dataType) {
        super.create(width, height, channels);
        this.dataType = dataType;
    }

    @Override
    protected final DataType getDataType() {
        return this.dataType;
    }

    /**
     * Converts to BUF first, so a bitmap-backed image disposes its bitmap and the returned buffer
     * becomes the only copy of the pixels.
     */
    public final  ByteBuffer getByteBuffer() {
        castToType(DataType.BUF);
        return managedBuffer.get();
    }

    /**
     * A BUF image is first converted to a bitmap. Passing the same context again leaves the
     * existing allocation in place.
     */
    public final  Allocation getAllocation(RenderScript renderScript) {
        if (renderScript == null) {
            throw new RuntimeException("can't get allocation without RenderScript context");
        }
        castToType(DataType.RS);
        managedBitmap.setRenderScript(renderScript);
        return managedBitmap.getAllocation();
    }

    public final  Bitmap getBitmap() {
        castToType(DataType.BMP);
        return managedBitmap.getBitmap();
    }

    /**
     * The channel count is 4 for ARGB_8888 and 1 for every other config, and the target must match
     * this image's size exactly or a RuntimeException is thrown. castToType with the current form
     * allocates storage only if none exists yet.
     */
    public final void copyTo(Bitmap bitmap) {
        checkSize(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? 4 : 1);
        castToType(dataType);
        if(dataType == DataType.BUF){
            bitmap.copyPixelsFromBuffer(managedBuffer.get());
        }else{
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(managedBitmap.getBitmap(), 0, 0, null);
        }
    }

    public final void copyFrom(Bitmap bitmap) {
        checkSize(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? 4 : 1);
        castToType(dataType);
        if (dataType == DataType.BUF) {
            bitmap.copyPixelsToBuffer(managedBuffer.get());
        } else {
            Canvas canvas = new Canvas(managedBitmap.getBitmap());
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    /**
     * The destination is put in its own form first. The copy then dispatches on both forms, e.g.
     * BUF into BMP goes through managedBuffer.copyTo(managedBitmap).
     */
    public final void copyTo(ImageData resource) {
        checkConvert(resource.getDataType());
        checkSize(resource.getWidth(), resource.getHeight(), resource.getConfig() == Bitmap.Config.ALPHA_8 ? 1 : 4);
        resource.castToType(resource.dataType);
        if (dataType == DataType.BUF) {
            managedBuffer.copyTo(resource.dataType == DataType.BUF ? resource.managedBuffer : resource.managedBitmap);
        } else {
            managedBitmap.copyTo(resource.dataType == DataType.BUF ? resource.managedBuffer : resource.managedBitmap);
        }
    }

    public final void copyFrom(ImageData resource) {
        resource.copyTo(this);
    }

    /**
     * If width, height and channels are all equal, this falls back to a plain copy. Otherwise the
     * managed objects resample, e.g. 200x100 into 50x50.
     */
    public final void scaleTo(ImageData resource) {
        checkConvert(resource.getDataType());
        resource.castToType(resource.dataType);
        if (isValidSize(resource.getWidth(), resource.getHeight(), resource.getChannels())) {
            copyTo(resource);
        } else {
            if (dataType == DataType.BUF) {
                managedBuffer.scaleTo(resource.dataType == DataType.BUF ? resource.managedBuffer : resource.managedBitmap);
            } else {
                managedBitmap.scaleTo(resource.dataType == DataType.BUF ? resource.managedBuffer : resource.managedBitmap);
            }
        }
    }

    /**
     * Example: an image built from a bitmap and then asked for BUF allocates a buffer, copies the
     * pixels, disposes the bitmap and ends as BUF. The add and free calls bracket the moment both
     * copies exist, so the counted size rises by one image and then returns. BMP and RS share
     * managedBitmap, so switching between them only changes dataType.
     */
    private void castToType(DataType forceDataType) {
        //makes sure that forceDataType argument is valid
        checkConvert(forceDataType);

        //nothing allocated yet: allocates the backing object of the requested type
        if (isNull()) {
            if (forceDataType == DataType.BUF) {
                managedBuffer = new ManagedByteBuffer(getWidth(), getHeight(), getChannels());
            } else {
                // A Type-built image keeps its element layout for the bitmap-side store.
                if (type != null) {
                    managedBitmap = new ManagedBitmap(getWidth(), getHeight(), type);
                } else {
                    managedBitmap = new ManagedBitmap(getWidth(), getHeight(), getChannels());
                }
            }
            this.dataType = forceDataType;
        }

        if (forceDataType != getDataType()) {
            if (this.dataType == DataType.BUF) {
                addSelfMemorySize(this.getSizeInBytes());
                managedBitmap = new ManagedBitmap(getWidth(), getHeight(), getChannels());
                managedBuffer.copyTo(managedBitmap);
                managedBuffer.dispose();
                managedBuffer = null;
                freeSelfMemorySize(this.getSizeInBytes());
            } else if (forceDataType == DataType.BUF) {
                addSelfMemorySize(this.getSizeInBytes());
                managedBuffer = new ManagedByteBuffer(getWidth(), getHeight(), getChannels());
                managedBitmap.copyTo(managedBuffer);
                managedBitmap.dispose();
                managedBitmap = null;
                freeSelfMemorySize(this.getSizeInBytes());
            }
            this.dataType = forceDataType;
        }
    }

    /**
     * True before the first accessor call for images not built from a bitmap, and again after
     * free.
     */
    public final boolean isNull() {
        return managedBitmap == null && managedBuffer == null;
    }

    private boolean isValidSize(int width, int height, int channels) {
        return getWidth() == width && getHeight() == height && getChannels() == channels;
    }

    private void checkSize(int width, int height, int channels) {
        if (!isValidSize(width, height, channels)) {
            String message = String.format(Locale.US, "improper sizes. my: %dx%dx%d | your: %dx%dx%d", getWidth(), getHeight(), getChannels(), width, height, channels);
            throw new RuntimeException(message);
        }
    }

    private void checkConvert(DataType fromDataType) {
        if (fromDataType == DataType.GL) {
            throw new RuntimeException("cannot copy from other data dataType: " + fromDataType);
        }
    }

    /**
     * Disposes whichever backing objects exist. Because the references are cleared, a second call
     * finds nothing left to dispose.
     */
    @Override
    protected final synchronized boolean free() {
        if (managedBitmap != null) {
            managedBitmap.dispose();
            managedBitmap = null;
        }
        if (managedBuffer != null) {
            managedBuffer.dispose();
            managedBuffer = null;
        }
        return true;
    }
}
