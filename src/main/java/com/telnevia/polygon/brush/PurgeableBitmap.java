/*
 * Stores bitmaps in a raw file layout (an int magic number, width, height, config ordinal, then
 * pixel bytes from copyPixelsToBuffer) and reads them back, turning OutOfMemoryError into
 * OOMException. It also scales an image size down to a pixel budget and makes mutable ARGB_8888
 * copies of bitmaps. PurgeTask runs a save on a ModernAsyncTask and then drops the bitmap
 * reference a PurgeableBitmap holds.
 */
package com.telnevia.polygon.brush;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renlenex.common.exceptions.ExceptionReportService;
import com.renlenex.studio.L;
import com.renlenex.studio.util.ModernAsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PurgeableBitmap
{

    Bitmap bitmap;

    static Bitmap bitmapToPurge(PurgeableBitmap purgeableBitmap)
    {
        return null;
    }

    static Bitmap releaseBitmap(PurgeableBitmap purgeableBitmap)
    {
        // Clearing the reference lets the bitmap be garbage-collected; the return value is always
        // null.
        purgeableBitmap.bitmap = null;
        return null;
    }

    /**
     * Reads a bitmap written by {@link #saveRawBitmap}: magic, width, height, config ordinal, raw pixels.
     */
    static Bitmap readRawBitmap(String path)
            throws OOMException
    {
        DataInputStream input = null;
        Bitmap bitmap = null;
        try
        {
            input = new DataInputStream(new FileInputStream(path));
            // A file not starting with the magic number is closed and null is returned.
            if(input.readInt() == 0x2E524157){
                // The config is looked up by enum ordinal, so reading relies on Bitmap.Config
                // keeping the order it had when the file was written.
                bitmap = Bitmap.createBitmap(input.readInt(), input.readInt(), Bitmap.Config.values()[input.readInt()]);
                // rowBytes times height is the buffer size copyPixelsFromBuffer needs for this
                // bitmap.
                byte pixels[] = new byte[bitmap.getRowBytes() * bitmap.getHeight()];
                input.readFully(pixels);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            }
            input.close();
        }
        catch (IOException e){
            e.printStackTrace();
            ExceptionReportService.report(e);
        }
        catch (OutOfMemoryError e){
                throw new OOMException(e);
            }
        return bitmap;
    }
    public static void saveRawBitmap(Bitmap bitmap, String path)
            throws OOMException
    {
        if (bitmap == null || TextUtils.isEmpty(path))
        {
            L.warn("brush", "saveRawBitmap", "Bitmap is NULL or empty filePath !!!");
            return;
        }
        try
        {
            File file = new File(path);
            if (!file.exists() && file.getParent() != null)
            {
                File parent = file.getParentFile();
                if (!parent.exists())
                {
                    parent.mkdirs();
                }
            }

            DataOutputStream output = new DataOutputStream(new FileOutputStream(file));
            output.writeInt(0x2E524157);
            output.writeInt(bitmap.getWidth());
            output.writeInt(bitmap.getHeight());
            // A null config is written as ARGB_8888 so the reader still gets a valid ordinal.
            output.writeInt(bitmap.getConfig() != null ? bitmap.getConfig().ordinal() : Bitmap.Config.ARGB_8888.ordinal());
            byte pixels[] = new byte[bitmap.getRowBytes() * bitmap.getHeight()];
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
            output.write(pixels);
            output.close();
        }
        catch (IOException e)
        {
            // Write failures are only printed, while read failures are also reported.
            e.printStackTrace();

        }catch (OutOfMemoryError e){
             throw new OOMException(e);
        }

    }

    /**
     * Returns a size with the same aspect ratio whose area does not exceed {@code maxPixelCount}.
     */
    public static ImageSize scaleToMaxArea(ImageSize size, int maxPixelCount)
    {
        if (size.area <= maxPixelCount)
        {
            return new ImageSize(size.width, size.height);
        }
        int w, h;

        float aspectRatio = ((float) size.width) / ((float) size.height);

        // From w*h = max and w = aspect*h comes h = sqrt(max / aspect); rounding can overshoot, so
        // the loop trims. E.g. 400x300 with max 10000: aspect 1.333, h = 87, w = 116, 10092 is too
        // big, and w drops to 114 for 9918.
        h = Math.round((float) Math.sqrt(maxPixelCount / aspectRatio));

        w = Math.round(aspectRatio * h);
        while (w * h > maxPixelCount) {
            // Square sizes shrink on both sides to stay square; otherwise the longer side shrinks.
            if (size.width == size.height) {
                w--;
                h--;
            } else {
                if (w < h) {
                    h--;
                } else {
                    w--;
                }
            }
        }

        return new ImageSize(w, h);
    }

    public static Bitmap toMutableArgb(Bitmap src)
    {
        if ((src == null) || (src.isRecycled()))
        {
            throw new IllegalArgumentException("Source bitmap is null or recycled");
        }

        if ((!src.isMutable()) || (src.getConfig() != Bitmap.Config.ARGB_8888))
        {
            try
            {
                // On running out of memory, a GC is requested and the original bitmap is returned,
                // which may still be immutable or in another config.
                src = src.copy(Bitmap.Config.ARGB_8888, true);
            }
            catch (OutOfMemoryError e)
            {
                System.gc();

            }
        }
        return src;
    }

    /**
     * Writes the bitmap out in the background, then drops it from memory.
     */
    static class PurgeTask extends ModernAsyncTask
    {
        private final PurgeableBitmap purgeableBitmap;

        PurgeTask(PurgeableBitmap purgeableBitmap)
        {
            this.purgeableBitmap = purgeableBitmap;
        }

        @Override
        protected final Object doInBackground()
        {
            return saveBitmap();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // Release runs only after the background save has finished.
            PurgeableBitmap.releaseBitmap(purgeableBitmap);
        }

        private Void saveBitmap()
        {
            try
            {
                PurgeableBitmap.saveRawBitmap(PurgeableBitmap.bitmapToPurge(purgeableBitmap), null);
            }
            catch (OOMException oomException)
            {
                oomException.printStackTrace();
                System.gc();
            }
            return null;
        }
    }
}
