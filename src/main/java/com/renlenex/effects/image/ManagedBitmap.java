/*
 * Keeps one image in up to two native stores, an Android bitmap and a RenderScript allocation. It
 * copies between them only when the other store has been handed out since the last sync. getBitmap
 * and getAllocation each bring over pending changes from the other store before returning, using
 * bitmapAccessed and allocAccessed as dirty markers. setRenderScript must be called before
 * getAllocation, and an instance built from a Type has no bitmap, so only its allocation can be
 * used. Copy and scale run through a Canvas or, when both sides share a context, through
 * RenderScript's bicubic resize.
 */
package com.renlenex.effects.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSIllegalArgumentException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicResize;
import android.support.v8.renderscript.Type;

class ManagedBitmap extends ManagedNativeObject {

    private Type type;
    private Bitmap bitmap;
    private Allocation allocation;
    private RenderScript renderScript;
    /**
     * Guards free so that the bitmap is recycled and its bytes are released only once, even over
     * repeated calls.
     */
    private volatile boolean recycled;
    /**
     * True once the bitmap has been created or handed out, so the allocation may be stale and is
     * refreshed from the bitmap on the next getAllocation.
     */
    private boolean bitmapAccessed;
    /**
     * True once the allocation has been handed out, so the bitmap may be stale and is refreshed on
     * the next getBitmap or context change.
     */
    private boolean allocAccessed;

    ManagedBitmap(int width, int height, int channels) {
        if (channels == 4) {
            createFromBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        } else if (channels == 1) {
            createFromBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8));
        } else {
            throw new UnsupportedOperationException("Unsupported channels count: " + channels);
        }
    }

    /**
     * No bitmap is created here; storage appears only when setRenderScript builds an allocation of
     * this Type.
     */
    ManagedBitmap(final int width, final int height, final Type type) {
        this.type = type;
        create(width, height, type.getElement().getVectorSize());
        addSelfMemorySize(this.getSizeInBytes());
    }

    ManagedBitmap(Bitmap bitmap) {
        createFromBitmap(bitmap);
    }

    private synchronized void createFromBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        create(this.bitmap.getWidth(), this.bitmap.getHeight(), this.bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? 4 : 1);
        addSelfMemorySize(this.getSizeInBytes());
        bitmapAccessed = true;
    }

    void setRenderScript(RenderScript rs){
        // Passing the same context again is a no-op. A new context copies pending script writes
        // back to the bitmap, destroys the old allocation and builds a fresh one.
        if(this.renderScript != rs) {
            if(renderScript != null) {
                // Writes made through the old allocation are copied back to the bitmap first,
                // otherwise they would be lost when the allocation is destroyed.
                if (allocAccessed && bitmap != null) {
                    allocation.copyTo(bitmap);
                }
                allocation.destroy();
                renderScript.finish();
                allocation = null;
                renderScript = null;
            }
            this.renderScript = rs;
            if(bitmap != null){
                allocation = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 131);
            }else{
                allocation = Allocation.createTyped(renderScript, type, Allocation.MipmapControl.MIPMAP_NONE, 131);
            }
            renderScript.finish();
            // The new allocation has not been handed out yet. bitmapAccessed is left as it was, so
            // the next getAllocation still uploads the bitmap when needed.
            allocAccessed = false;
        }
    }

    /**
     * Example: after getBitmap sets bitmapAccessed, this call copies the bitmap into the
     * allocation, clears that flag and sets allocAccessed, so a later getBitmap copies the results
     * back. finish waits for queued RenderScript work before the caller uses the allocation.
     */
    synchronized Allocation getAllocation() {
        if (renderScript == null) {
            throw new RuntimeException("there was no rs context for this bitmap");
        }
        if (bitmap != null && bitmapAccessed) {
            allocation.copyFrom(bitmap);
            bitmapAccessed = false;
        }
        renderScript.finish();
        allocAccessed = true;
        return allocation;
    }

    /**
     * Throws for a Type-only instance. The returned bitmap is marked as possibly modified, so
     * callers who write to it need no further notification.
     */
    synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            throw new RuntimeException("no bitmap available");
        }
        if (allocAccessed)
        {
            allocation.copyTo(bitmap);
            allocAccessed = false;
        }
        bitmapAccessed = true;
        return bitmap;
    }

    @Override
    protected synchronized void copyTo(ManagedByteBuffer destination) {
        destination.copyFrom(this);
    }

    @Override
    protected synchronized void copyFrom(ManagedByteBuffer source) {
        source.copyTo(this);
    }

    /**
     * Scales into a temporary bitmap, copies its pixels into the buffer and recycles it. The
     * destination's byte size is counted only while that temporary exists.
     */
    @Override
    protected synchronized void scaleTo(ManagedByteBuffer destination) {
        if (bitmap == null) {
            throw new RuntimeException("no bitmap available");
        }
        addSelfMemorySize(destination.getSizeInBytes());
        Bitmap bmp = Bitmap.createScaledBitmap(getBitmap(), destination.getWidth(), destination.getHeight(), true);
        bmp.copyPixelsToBuffer(destination.get());
		bmp.recycle();
        freeSelfMemorySize(destination.getSizeInBytes());
    }

    @Override
    protected synchronized void copyTo(ManagedBitmap destination) {
        if (bitmap == null) {
            throw new RuntimeException("no bitmap available");
        }
        // getBitmap on both sides first brings back pending allocation writes and marks each
        // bitmap as touched. Drawing at the origin without scaling copies only the overlapping
        // area.
        Canvas canvas = new Canvas(destination.getBitmap());
        canvas.drawBitmap(getBitmap(), 0, 0, null);
    }

    @Override
    protected synchronized void copyFrom(ManagedBitmap source) {
        source.copyTo(this);
    }

    @Override
    protected synchronized void scaleTo(ManagedBitmap destination) {
        if (bitmap == null) {
            throw new RuntimeException("no bitmap available");
        }
        // The RenderScript path needs both sides on the same context and LOLLIPOP (API 21) or
        // later. Anything else falls back to a Canvas draw.
        if (renderScript != null && renderScript == destination.renderScript && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScriptIntrinsicResize sri = ScriptIntrinsicResize.create(renderScript);
            Allocation ain = getAllocation();
            Element e = ain.getType().getElement();
            // The resize accepts only unsigned byte or 32-bit float elements with 1 to 4
            // components; other element types throw.
            if (e.isCompatible(Element.U8(renderScript))
                    || e.isCompatible(Element.U8_2(renderScript))
                    || e.isCompatible(Element.U8_3(renderScript))
                    || e.isCompatible(Element.U8_4(renderScript))
                    || e.isCompatible(Element.F32(renderScript))
                    || e.isCompatible(Element.F32_2(renderScript))
                    || e.isCompatible(Element.F32_3(renderScript))
                    || e.isCompatible(Element.F32_4(renderScript)) ) {

                sri.setInput(ain);

                Allocation aout = destination.getAllocation();
                if (aout == ain) {
                    throw new RSIllegalArgumentException("Output cannot be same as Input.");
                }
                sri.forEach_bicubic(aout);

                sri.destroy();
                // finish blocks until the resize has written aout. destination.getAllocation
                // already set its allocAccessed, so its next getBitmap copies the result back.
                renderScript.finish();
            } else {
                throw new RSIllegalArgumentException("Unsuported element type.");
            }
        }else {
            Bitmap dstBit = destination.getBitmap();
            Canvas canvas = new Canvas(dstBit);
            Matrix matrix = new Matrix();
            // The scale factors map source size to destination size, e.g. 200x100 into 50x50 gives
            // 0.25 horizontally and 0.5 vertically.
            matrix.setScale((float) dstBit.getWidth() / bitmap.getWidth(),
                    (float) dstBit.getHeight() / bitmap.getHeight());
            canvas.drawBitmap(getBitmap(), matrix, null);
        }
    }

    @Override
    public DataType getDataType() {
        // Reports RS as soon as a context is attached, whichever store was last used.
        return renderScript == null ? DataType.BMP : DataType.RS;
    }

    @Override
    protected synchronized boolean free() {
        if (!recycled) {
            recycled = true;
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
            freeSelfMemorySize(getSizeInBytes());
        }
        // The allocation and context are released whenever a context is still attached,
        // independent of the recycled guard.
        if (renderScript != null) {
            allocation.destroy();
            renderScript.finish();
            allocation = null;
            renderScript = null;
        }
        return true;
    }
}
