/*
 * Reference-counted holder of the resources the effects code shares: the application context, an
 * optional RenderScript effect factory, an object cache, an effect factory, a GL renderer, an
 * exception handler and a single-thread executor. The constructor builds these and rates the
 * device LOW, MEDIUM or HIGH once, from memory, screen size and API level. Most accessors throw
 * once the object is disposed. free() releases RenderScript, empties the cache, shuts the executor
 * down and drops the context.
 */
package com.renlenex.effects;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.support.v8.renderscript.RenderScript;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.effects.cache.MemoryNotificationCenter;
import com.renlenex.effects.cache.ObjectCache;
import com.renlenex.effects.effect.Effect;
import com.renlenex.effects.effect.EffectFactory;
import com.renlenex.effects.memory.RCObject;
import com.renlenex.effects.renderer.GLRenderer;
import com.renlenex.effects.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EffectsContext extends RCObject {
    /**
     * Device performance tier; toString gives its lowercase label, e.g. "medium".
     */
    public static enum DeviceType {

        LOW("low"),
        MEDIUM("medium"),
        HIGH("high");

        private String value;

        private DeviceType(String string) {
            value = string;
        }

        public final String toString() {
            return value;
        }
    }

    /**
     * Pixel count of a 1920x1080 screen, the reference that getScreenResolutionRatio divides by.
     */
    public static final int FULL_HD = 1920 * 1080;

    private Context mApplicationContext;

    private RSEffectFactory mRSEffectFactory;
    /**
     * Kept apart from mRSEffectFactory: enableRS() sets it without creating a factory, so a true
     * flag can sit beside a null factory.
     */
    private boolean rsEnabled;
    private ObjectCache mObjectCache;
    private EffectFactory mEffectFactory;
    private GLRenderer mRenderer;
    private ExceptionHandler mExceptionHandler;
    private DeviceType mDeviceType;
    private ExecutorService mEffectExecutor;

    /**
     * The RenderScript factory is built by reflection through its (Context) constructor. It is
     * skipped when no class is given or the system is x86, and any failure leaves it null with
     * RenderScript disabled.
     */
    public EffectsContext(Context context, Class<? extends RSEffectFactory> rsFactoryCls) {
        // Must be assigned first, because determineDeviceType reaches the system services through
        // getApplicationContext().
        mApplicationContext = context;
        if (rsFactoryCls != null && !isIntel()) {
            try {
                mRSEffectFactory = rsFactoryCls.getConstructor(Context.class).newInstance(context);
                rsEnabled = true;
            } catch (Throwable e) {
                e.printStackTrace();
                mRSEffectFactory = null;
                rsEnabled = false;
            }
        } else {
            rsEnabled = false;
        }
        mObjectCache = new ObjectCache();
        mEffectFactory = new EffectFactory(this);
        mExceptionHandler = new ExceptionHandler() {
            @Override
            public void onException(Exception e) {
                Log.e("EffectView", "!!!!! ERROR !!!!!");
                e.printStackTrace();
            }
        };
        mDeviceType = determineDeviceType();
        MemoryNotificationCenter.getInstance().addObserver(mObjectCache);
        // With one thread, tasks given to getEffectExecutor run one at a time in the order they
        // were submitted.
        mEffectExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Detects an x86 system from the machine field of the system libc's ELF header, trying the
     * 64-bit library directory first; any read error counts as not x86.
     */
    private boolean isIntel() {
        boolean intel = false;
        RandomAccessFile accessFile = null;
        File libc = new File(Environment.getRootDirectory(), "lib64/libc.so");
        if (!libc.exists()) {
            libc = new File(Environment.getRootDirectory(), "lib/libc.so");
        }
        try {
            accessFile = new RandomAccessFile(libc, "r");
            byte[] machine = new byte[2];
            accessFile.seek(0x12);
            accessFile.readFully(machine);
            // The two bytes at offset 0x12 are combined as a little-endian 16-bit value.
            int val = (machine[0] & 0xff) | ((machine[1] & 0xff) << 8);
            if (val == 0x3   // EM_386
                    || val == 0x3e) { // EM_X86_64
                intel = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            intel = false;
        } finally {
            try {
                if (accessFile != null) {
                    accessFile.close();
                }
            } catch (IOException e) {
                Debug.Error("cannot close Random Access file");
            }
        }
        return intel;
    }

    /**
     * Parses total RAM from the first line of /proc/meminfo, which is in kilobytes, and returns
     * bytes; e.g. "MemTotal: 2048000 kB" yields 2048000 * 1024. An IOException yields 0.
     */
    private long getTotalRAM() {
        RandomAccessFile reader = null;
        String load;
        long totalRam = 0;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Keeps the last run of digits found on the line.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            totalRam = Long.parseLong(value);

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return totalRam * 1024; // return bytes
    }

    /**
     * Example with heapLimit 512 MB, totalRam 4096 MB, availMem 2048 MB, 100 MB of used heap and a
     * 200 MB threshold: 4096/512 = 8 and (2048 - 100 - 200)/512 ≈ 3.41, so 4.59 rounds to a score
     * of 5. All inputs must share one unit, bytes here.
     */
    private double computeMemoryScore(int heapLimit, long availMem, long totalRam, long threshold) {
        // Total RAM in heap limits, minus the available memory (without the used heap and the low-memory threshold) in heap limits.
        return Math.round((double) totalRam / heapLimit - ((double) availMem - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) - threshold)
                                                   / heapLimit);
    }

    /**
     * Returns the physical pixel count relative to 1920x1080, e.g. 1.0 for 1080x1920 and about
     * 0.44 for 720x1280. API 17+ uses getRealMetrics, API 14–16 reads the raw size by reflection,
     * and older systems use getSize.
     */
    private float getScreenResolutionRatio() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int realWidth, realHeight;

        if (Build.VERSION.SDK_INT >= 17) {//new pleasant way to get real metrics
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            realWidth = realMetrics.widthPixels;
            realHeight = realMetrics.heightPixels;

        } else if (Build.VERSION.SDK_INT >= 14) {//reflection for this weird in-between time
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                //this may not be 100% accurate, but it's all we've got
                Point p = new Point();
                // getSize leaves out system decorations, so the ratio can come out lower on this
                // path.
                display.getSize(p);
                realWidth = p.x;
                realHeight = p.y;
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }

        } else {//This should be close, as lower API devices should not have window navigation bars
            Point p = new Point();
            display.getSize(p);
            realWidth = p.x;
            realHeight = p.y;
        }
        return (realHeight * realWidth) / (float) FULL_HD;
    }

    /**
     * Yields 1 on API 21 and later, 0 below.
     */
    private float getApiLevelScore() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 1f : 0;//return 1 if api is at least API21, 0 otherwise
    }

    private DeviceType determineDeviceType() {

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // The large memory class is in megabytes; this converts it to bytes to match the RAM
        // figures.
        int heapLimit = activityManager.getLargeMemoryClass() * 1024 * 1024;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        double memoryScore;
        long totalRam;
        // MemoryInfo.totalMem exists only from API 16, so older systems read /proc/meminfo
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            totalRam = getTotalRAM();
        } else {
            totalRam = memoryInfo.totalMem;
        }
        memoryScore = computeMemoryScore(heapLimit, memoryInfo.availMem, totalRam, memoryInfo.threshold);
        float screenResolutionRatio = getScreenResolutionRatio();
        float apiLevelScore = getApiLevelScore();

        // HIGH needs all three conditions: API 21+, a memory score of at least 3 and at least a
        // full-HD pixel count. MEDIUM drops the API check and relaxes the limits to 2.5 and 0.43,
        // which a 720x1280 screen (≈0.44) passes.
        if (apiLevelScore >= 1 && memoryScore >= 3 && screenResolutionRatio >= 1.0f) {
            return DeviceType.HIGH;
        } else if (memoryScore >= 2.5 && screenResolutionRatio >= 0.43) {
            return DeviceType.MEDIUM;
        } else {
            return DeviceType.LOW;
        }
    }

    public final DeviceType getDeviceType() {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        return mDeviceType;
    }

    public final Context getApplicationContext() {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        return mApplicationContext;
    }

    /**
     * Returns null when no factory was built in the constructor.
     */
    public final RSEffectFactory getRSEffectFactory() {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        return mRSEffectFactory;
    }

    public final Executor getEffectExecutor() {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        return mEffectExecutor;
    }

    /**
     * Decodes an asset in two passes, bounds first and then pixels, and returns it at exactly
     * width x height, or null on IOException. Example: a 2000x1000 asset requested at 500x500
     * gives scale min(0.25, 0.5) = 0.25 and inSampleSize 4, decoding 500x250. That bitmap is then
     * stretched to 500x500 without keeping the aspect ratio.
     */
    public final Bitmap getBitmapFromAssets(String path, int width, int height) {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }

        Bitmap bitmap = null;
        AssetManager assets = getApplicationContext().getAssets();
        InputStream ims;
        try {
            ims = assets.open(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(ims, null, options);
            float scale = Math.min((float) width / (float) options.outWidth, (float) height / (float) options.outHeight);
            options.inJustDecodeBounds = false;
            // For an asset smaller than requested, 1/scale is below 1 and truncates to 0, which
            // BitmapFactory treats as no subsampling.
            options.inSampleSize = (int) (1 / scale);
            // Rewinds the stream so the second decode starts again from the first byte.
            ims.reset();
            bitmap = BitmapFactory.decodeStream(ims, null, options);
            //the decoded size may differ from the requested one, so scale to the exact size
            if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (scaledBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    public final ObjectCache getObjectCache() {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        return mObjectCache;
    }

    public final Effect createEffect(String effectID) {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        return mEffectFactory.createEffect(effectID);
    }

    public final GLRenderer getRenderer() {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        return mRenderer;
    }

    /**
     * A null renderer is logged but still stored, which clears the previous one.
     */
    public final void setRenderer(GLRenderer renderer) {
        if (isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        if (renderer == null) {
            Debug.Error("Null pointer passed for renderer");
        }
        mRenderer = renderer;
    }

    public static interface ExceptionHandler {
        public void onException(final Exception e);
    }

    /**
     * Unlike most accessors, this is not guarded by the disposed check.
     */
    public final void setExceptionHandler(ExceptionHandler exceptionHandler) {
        mExceptionHandler = exceptionHandler;
    }

    /**
     * Unless a custom handler is set, the default one from the constructor logs the error and its
     * stack trace.
     */
    public final void reportException(Exception e) {
        mExceptionHandler.onException(e);
    }

    /**
     * Reads "<fileName>.json" from assets as UTF-8 text; an IOException goes to reportException
     * and null is returned. It throws after disposal because it goes through
     * getApplicationContext().
     */
    public final String loadJsonFromAsset(String fileName) {
        String json = null;
        try {
            InputStream is = getApplicationContext().getAssets().open(fileName + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            reportException(e);
            return null;
        }
        return json;
    }

    /**
     * Parses the smart_types asset into a map of Gson's generic values; if loading fails the JSON
     * is null, and Gson then returns null.
     */
    public final Map<String, Object> getBaseTypes() {
        final String baseTypes = loadJsonFromAsset("smart_types");
        Gson gson = new Gson();
        Type typeOfObjectsMap = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        return gson.fromJson(baseTypes, typeOfObjectsMap);
    }

    /**
     * Releases in order: the renderer reference, then the RenderScript factory and its
     * RenderScript context (only when one exists), then the cache contents and the executor. After
     * shutdown the executor accepts no new tasks. The application context is dropped last.
     */
    @Override
    protected final synchronized boolean free() {
        mRenderer = null;
        if (mRSEffectFactory != null) {
            RenderScript rs = mRSEffectFactory.getRenderScript();
            if (rs != null) {
                mRSEffectFactory.destroy();
                // finish() waits for queued RenderScript work before destroy() tears the context
                // down.
                rs.finish();
                rs.destroy();
            }
        }
        mObjectCache.removeAll();
        mEffectExecutor.shutdown();
        mApplicationContext = null;
        return true;
    }

    /**
     * Only flips the flag; the factory built in the constructor is kept.
     */
    public final void disableRS() {
        rsEnabled = false;
    }

    public final void enableRS() {
        rsEnabled = true;
    }

    public final boolean isRSEnabled() {
        return rsEnabled;
    }

}
