package com.telnevia.polygon.brush;

import com.renlenex.studio.util.ModernAsyncTask;

class PurgeableBitmap$1 extends ModernAsyncTask
{
    private final PurgeableBitmap purgeableBitmap;

    PurgeableBitmap$1(PurgeableBitmap purgeableBitmap)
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
        super.onPostExecute((Void) result);
        PurgeableBitmap.access$4800(purgeableBitmap);
    }

    /**
     * Runs on the background thread; an OOMException is printed and followed by a GC request
     * rather than propagated.
     */
    private Void saveBitmap()
    {
        try
        {
            PurgeableBitmap.saveRawBitmap(PurgeableBitmap.access$4300(purgeableBitmap), null);
        }
        catch (OOMException oomException)
        {
            oomException.printStackTrace();
            System.gc();
        }
        return null;
    }
}
