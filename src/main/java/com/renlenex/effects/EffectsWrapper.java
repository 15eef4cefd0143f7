package com.renlenex.effects;

import android.graphics.Bitmap;

import bolts.CancellationToken;
import bolts.CancellationTokenRegistration;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The effects' native layer. Image buffers hold straight (not premultiplied) pixels of 4 bytes,
 * row after row with no padding, in the byte order Bitmap.copyPixelsToBuffer gives for ARGB_8888
 * (R, G, B, A on Android); alpha is the 4th byte and the routines treat the other three alike.
 * Masks hold one byte per pixel. The routines take the id of the task they run for and
 * stop early once that task is interrupted (see obtainEffectInstanceID).
 * <p>
 * What the Polygonize effect and the image buffers reach is written here in Java: buffers,
 * resize, premultiplication, blending, polygonize4buf and the task ids. The other effects'
 * routines are declared native and come from the effects' native library, which this build does
 * not load; calling one throws UnsatisfiedLinkError. The Java routines run on the calling thread
 * whatever their multithreaded flag says.
 */
public final class EffectsWrapper {

    private static final AtomicInteger sLastTaskId = new AtomicInteger();
    /**
     * Live task ids, each with whether it was interrupted.
     */
    private static final ConcurrentHashMap<Integer, Boolean> sTasks = new ConcurrentHashMap<Integer, Boolean>();

    private EffectsWrapper() {
    }

    /* ============================== task ids ============================== */

    /**
     * Registers a new task and returns its id (1, 2, 3, ...); release it when the task ends.
     */
    public static int obtainEffectInstanceID() {
        int taskId = sLastTaskId.incrementAndGet();
        sTasks.put(taskId, Boolean.FALSE);
        return taskId;
    }

    public static void releaseEffectInstanceID(int taskId) {
        sTasks.remove(taskId);
    }

    /**
     * Asks the routines running for the task to stop; a released id stays released.
     */
    public static void interruptEffectInstance(int taskId) {
        sTasks.replace(taskId, Boolean.TRUE);
    }

    /**
     * True once the task was interrupted, and for an id that is not (or no longer) registered, so
     * work left running for a released task stops too.
     */
    public static boolean isInterrupted(int taskId) {
        return !Boolean.FALSE.equals(sTasks.get(taskId));
    }

    /**
     * Gives one effect run a task id that the run's cancellation token interrupts. start() obtains
     * the id on its first call and returns the same id afterwards; stop() detaches it from the
     * token and releases it, so a finished run leaves no task behind.
     */
    public static final class NativeTaskIDProvider {
        private final CancellationToken mToken;
        private int mTaskId;
        private CancellationTokenRegistration mRegistration;

        public NativeTaskIDProvider(CancellationToken token) {
            mToken = token;
        }

        public synchronized int start() {
            if (mTaskId == 0) {
                final int taskId = obtainEffectInstanceID();
                mTaskId = taskId;
                // A token that is already cancelled runs this at once.
                if (mToken != null) {
                    mRegistration = mToken.register(new Runnable() {
                        @Override
                        public void run() {
                            interruptEffectInstance(taskId);
                        }
                    });
                }
            }
            return mTaskId;
        }

        public synchronized void stop() {
            if (mRegistration != null) {
                mRegistration.close();
                mRegistration = null;
            }
            if (mTaskId != 0) {
                releaseEffectInstanceID(mTaskId);
                mTaskId = 0;
            }
        }
    }

    /* =============================== buffers ============================== */

    public static ByteBuffer allocNativeBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /**
     * A direct buffer's memory goes back to the system when the collector reclaims the buffer, so
     * there is nothing to do here; the caller must not use the buffer afterwards.
     */
    public static void freeNativeBuffer(ByteBuffer buffer) {
    }

    /**
     * Scales src (srcWidth x srcHeight) into dst (dstWidth x dstHeight). Both have the same number
     * of bytes per pixel (1 or 4), taken from src's capacity. filter 0 takes the nearest pixel; any
     * other value interpolates between the four nearest, with the pixel centres of both grids
     * aligned (a 2x2 image scaled to 4x4 keeps its corner pixels).
     */
    public static void resize(ByteBuffer src, int srcWidth, int srcHeight, ByteBuffer dst, int dstWidth, int dstHeight, int filter) {
        int channels = src.capacity() / (srcWidth * srcHeight);
        byte[] in = read(src, srcWidth * srcHeight * channels);
        byte[] out = new byte[dstWidth * dstHeight * channels];
        float scaleX = srcWidth / (float) dstWidth;
        float scaleY = srcHeight / (float) dstHeight;
        for (int y = 0; y < dstHeight; y++) {
            float fy = Math.max(0, Math.min(srcHeight - 1, (y + 0.5f) * scaleY - 0.5f));
            int y0 = filter == 0 ? Math.min(srcHeight - 1, (int) ((y + 0.5f) * scaleY)) : (int) fy;
            int y1 = Math.min(srcHeight - 1, y0 + 1);
            float wy = filter == 0 ? 0 : fy - y0;
            for (int x = 0; x < dstWidth; x++) {
                float fx = Math.max(0, Math.min(srcWidth - 1, (x + 0.5f) * scaleX - 0.5f));
                int x0 = filter == 0 ? Math.min(srcWidth - 1, (int) ((x + 0.5f) * scaleX)) : (int) fx;
                int x1 = Math.min(srcWidth - 1, x0 + 1);
                float wx = filter == 0 ? 0 : fx - x0;
                for (int c = 0; c < channels; c++) {
                    float top = (in[(y0 * srcWidth + x0) * channels + c] & 0xff) * (1 - wx)
                            + (in[(y0 * srcWidth + x1) * channels + c] & 0xff) * wx;
                    float bottom = (in[(y1 * srcWidth + x0) * channels + c] & 0xff) * (1 - wx)
                            + (in[(y1 * srcWidth + x1) * channels + c] & 0xff) * wx;
                    out[(y * dstWidth + x) * channels + c] = (byte) Math.round(top * (1 - wy) + bottom * wy);
                }
            }
        }
        write(dst, out);
    }

    /**
     * Writes the buffer's straight pixels into the ARGB_8888 bitmap, which stores them
     * premultiplied: each colour byte becomes (c * a + 127) / 255.
     */
    public static void premultiplyBufferToBitmap(ByteBuffer in, Bitmap out) {
        byte[] bytes = read(in, out.getWidth() * out.getHeight() * 4);
        for (int i = 0; i < bytes.length; i += 4) {
            int alpha = bytes[i + 3] & 0xff;
            if (alpha != 255) {
                for (int c = i; c < i + 3; c++) {
                    bytes[c] = (byte) (((bytes[c] & 0xff) * alpha + 127) / 255);
                }
            }
        }
        out.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
    }

    /**
     * Reads the ARGB_8888 bitmap's premultiplied pixels into the buffer as straight ones: each
     * colour byte becomes (c * 255 + a / 2) / a, at most 255 (and stays 0 where a is 0).
     */
    public static void unpremultiplyBitmapToBuffer(Bitmap in, ByteBuffer out) {
        ByteBuffer view = out.duplicate();
        ((Buffer) view).clear();
        in.copyPixelsToBuffer(view);
        byte[] bytes = read(out, in.getWidth() * in.getHeight() * 4);
        for (int i = 0; i < bytes.length; i += 4) {
            int alpha = bytes[i + 3] & 0xff;
            if (alpha != 255 && alpha != 0) {
                for (int c = i; c < i + 3; c++) {
                    bytes[c] = (byte) Math.min(255, ((bytes[c] & 0xff) * 255 + alpha / 2) / alpha);
                }
            }
        }
        write(out, bytes);
    }

    private static byte[] read(ByteBuffer buffer, int length) {
        ByteBuffer view = buffer.duplicate();
        ((Buffer) view).clear();
        byte[] bytes = new byte[length];
        view.get(bytes);
        return bytes;
    }

    private static void write(ByteBuffer buffer, byte[] bytes) {
        ByteBuffer view = buffer.duplicate();
        ((Buffer) view).clear();
        view.put(bytes);
    }
    /* =============================== blending ============================== */

    /**
     * Blends the effect's output over the source the way GLBlendInstruction's shader does, pixel by
     * pixel, and writes the premultiplied result to out (which may be dst). With values in 0..1:
     * the source is premultiplied by its alpha (premultiplySource); the effect's pixel takes the
     * source's alpha (copySourceAlpha) and is premultiplied (premultiplyDest); fade mixes it back
     * toward the source, D = S * fade/100 + D * (1 - fade/100); blendMode (BlendMode's ordinal)
     * combines S and D, e.g. Multiply gives Sc*Dc + Sc*(1-Da) + Dc*(1-Sa) with alpha
     * Sa + Da - Sa*Da, while Normal (and any number outside 1..23) keeps D; finally the mask's
     * alpha m mixes from the source to that result, S + (R - S) * m, where no mask counts as 1.
     * A mask holds one byte (or, with 4 bytes per pixel, its 4th byte) per pixel of width x height.
     */
    public static void blending(ByteBuffer src, ByteBuffer dst, ByteBuffer mask, ByteBuffer out, int width, int height,
                                boolean premultiplySource, boolean copySourceAlpha, boolean premultiplyDest,
                                int blendMode, int fade, boolean multithreaded, int taskId) {
        int count = width * height;
        byte[] srcBytes = read(src, count * 4);
        byte[] dstBytes = read(dst, count * 4);
        int maskChannels = mask == null ? 0 : mask.capacity() / count;
        byte[] maskBytes = mask == null ? null : read(mask, count * maskChannels);
        byte[] outBytes = new byte[count * 4];
        float f = fade / 100f;
        float[] s = new float[4];
        float[] d = new float[4];
        for (int y = 0; y < height; y++) {
            if (isInterrupted(taskId)) {
                return;
            }
            for (int i = y * width; i < (y + 1) * width; i++) {
                for (int c = 0; c < 4; c++) {
                    s[c] = (srcBytes[i * 4 + c] & 0xff) / 255f;
                    d[c] = (dstBytes[i * 4 + c] & 0xff) / 255f;
                }
                if (premultiplySource) {
                    s[0] *= s[3];
                    s[1] *= s[3];
                    s[2] *= s[3];
                }
                if (copySourceAlpha) {
                    d[3] = s[3];
                }
                if (premultiplyDest) {
                    d[0] *= d[3];
                    d[1] *= d[3];
                    d[2] *= d[3];
                }
                for (int c = 0; c < 4; c++) {
                    d[c] = s[c] * f + d[c] * (1 - f);
                }
                float m = maskBytes == null ? 1 : (maskBytes[i * maskChannels + maskChannels - 1] & 0xff) / 255f;
                float sa = s[3];
                float da = d[3];
                for (int c = 0; c < 3; c++) {
                    float r = blendColor(blendMode, s[c], sa, d[c], da);
                    outBytes[i * 4 + c] = toByte(s[c] + (r - s[c]) * m);
                }
                outBytes[i * 4 + 3] = toByte(sa + (blendAlpha(blendMode, sa, da) - sa) * m);
            }
        }
        write(out, outBytes);
    }

    /**
     * One premultiplied colour channel of blend mode mode (numbers as in GLBlendInstruction's
     * shader) for source Sc, Sa over destination Dc, Da.
     */
    private static float blendColor(int mode, float sc, float sa, float dc, float da) {
        float rest = sc * (1 - da) + dc * (1 - sa);
        switch (mode) {
            case 1: // Multiply
                return sc * dc + rest;
            case 2: // Screen
                return sc + dc - sc * dc;
            case 3: // Overlay
                return 2 * dc <= da ? 2 * sc * dc + rest : sc * (1 + da) + dc * (1 + sa) - 2 * dc * sc - da * sa;
            case 4: // Darken
                return Math.min(sc * da, dc * sa) + rest;
            case 5: // Lighten
                return Math.max(sc * da, dc * sa) + rest;
            case 6: // ColorDodge
                return sa * da * Math.min(dc * sa / Math.max(da * (sa - sc), 0.001f), 1) + rest;
            case 7: // ColorBurn
                return sa * da * (1 - Math.min(sa * (da - dc) / Math.max(sc * da, 0.001f), 1)) + rest;
            case 8: // SoftLight
                return dc * (sa + (2 * sc - sa) * (1 - dc / Math.max(da, 0.001f))) + rest;
            case 9: // HardLight
                return 2 * sc <= sa ? 2 * sc * dc + rest : sc * (1 + da) + dc * (1 + sa) - 2 * dc * sc - da * sa;
            case 10: // Difference
                return sc + dc - 2 * Math.min(sc * da, dc * sa);
            case 11: // Exclusion
                return sc * da + dc * sa - 2 * sc * dc + rest;
            case 12: // Clear
                return 0;
            case 13: // Copy
                return sc;
            case 14: // SourceIn
                return sc * da;
            case 15: // SourceOut
                return sc * (1 - da);
            case 16: // SourceAtop
                return sc * da + dc * (1 - sa);
            case 17: // DestinationOver
                return dc + sc * (1 - da);
            case 18: // DestinationIn
                return dc * sa;
            case 19: // DestinationOut
                return dc * (1 - sa);
            case 20: // DestinationAtop
                return dc * sa + sc * (1 - da);
            case 21: // XOR
                return sc * (1 - da) + dc * (1 - sa);
            case 22: // PlusDarker
                return sc + dc - sa * da;
            case 23: // PlusLighter
                return sc + dc;
            default: // Normal
                return dc;
        }
    }

    private static float blendAlpha(int mode, float sa, float da) {
        switch (mode) {
            case 12:
                return 0;
            case 13:
            case 20:
                return sa;
            case 14:
            case 18:
                return sa * da;
            case 15:
                return sa * (1 - da);
            case 16:
                return da;
            case 19:
                return da * (1 - sa);
            case 21:
                return sa + da - 2 * sa * da;
            case 23:
                return sa + da;
            default:
                return mode >= 1 && mode <= 22 ? sa + da - sa * da : da;
        }
    }

    /**
     * 0..1 to a byte, clamped and rounded as a GL colour buffer stores it (0.5 gives 128).
     */
    private static byte toByte(float value) {
        return (byte) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }
    /* ============================== polygonize ============================= */

    /**
     * Covers the image with triangles and fills each with the mean colour of the source pixels it
     * covers, then mixes the source back in by fade/100 (0 gives flat triangles, 100 the source).
     * The triangles split the cells of a grid with 4 + 5 * size cells along the longer side (size
     * 0 gives 4, size 3.9 about 24, size 30 about 154), so a larger size gives more and smaller
     * triangles; every inner grid point is moved by up to 0.3 cells and every cell is cut along one
     * of its diagonals, both chosen by a fixed hash of the grid position. The layout is thus the
     * same on every run and, relative to the image, at every resolution. The triangles are built on
     * src (srcWidth x srcHeight) and dst (dstWidth x dstHeight) takes the pixel of src at the same
     * relative position.
     */
    public static void polygonize4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth,
                                      int dstHeight, float size, int fade, boolean multithreaded, int taskId) {
        float cells = 4 + 5 * size;
        int longSide = Math.max(srcWidth, srcHeight);
        int columns = Math.max(1, Math.round(cells * srcWidth / longSide));
        int rows = Math.max(1, Math.round(cells * srcHeight / longSide));
        float cellWidth = srcWidth / (float) columns;
        float cellHeight = srcHeight / (float) rows;

        // Grid points; those on the border stay on it, so the triangles cover the whole image.
        float[] pointX = new float[(columns + 1) * (rows + 1)];
        float[] pointY = new float[pointX.length];
        for (int j = 0; j <= rows; j++) {
            for (int i = 0; i <= columns; i++) {
                int hash = hash(i, j);
                float jitterX = i == 0 || i == columns ? 0 : ((hash & 0xffff) / 65535f - 0.5f) * 0.6f;
                float jitterY = j == 0 || j == rows ? 0 : ((hash >>> 16 & 0x7fff) / 32767f - 0.5f) * 0.6f;
                pointX[j * (columns + 1) + i] = (i + jitterX) * cellWidth;
                pointY[j * (columns + 1) + i] = (j + jitterY) * cellHeight;
            }
        }

        // Each pixel gets the number of the triangle that holds its centre.
        int[] labels = new int[srcWidth * srcHeight];
        int triangles = 0;
        for (int j = 0; j < rows; j++) {
            if (isInterrupted(taskId)) {
                return;
            }
            for (int i = 0; i < columns; i++) {
                int a = j * (columns + 1) + i;
                int b = a + 1;
                int d = a + columns + 1;
                int c = d + 1;
                // Cut along a-c or b-d; a cut that would fold a triangle over takes the other
                // diagonal.
                boolean acCut = (hash(i, j) & 0x80000000) != 0;
                if (acCut ? !isClockwise(pointX, pointY, a, b, c) || !isClockwise(pointX, pointY, a, c, d)
                        : !isClockwise(pointX, pointY, a, b, d) || !isClockwise(pointX, pointY, b, c, d)) {
                    acCut = !acCut;
                }
                if (acCut) {
                    fillTriangle(labels, srcWidth, srcHeight, pointX, pointY, a, b, c, triangles++);
                    fillTriangle(labels, srcWidth, srcHeight, pointX, pointY, a, c, d, triangles++);
                } else {
                    fillTriangle(labels, srcWidth, srcHeight, pointX, pointY, a, b, d, triangles++);
                    fillTriangle(labels, srcWidth, srcHeight, pointX, pointY, b, c, d, triangles++);
                }
            }
        }

        byte[] in = read(src, srcWidth * srcHeight * 4);
        long[] sums = new long[triangles * 4];
        int[] counts = new int[triangles];
        for (int p = 0; p < labels.length; p++) {
            int label = labels[p];
            counts[label]++;
            for (int c = 0; c < 4; c++) {
                sums[label * 4 + c] += in[p * 4 + c] & 0xff;
            }
        }
        if (isInterrupted(taskId)) {
            return;
        }

        byte[] out = new byte[dstWidth * dstHeight * 4];
        for (int y = 0; y < dstHeight; y++) {
            int sy = (int) ((long) y * srcHeight / dstHeight);
            for (int x = 0; x < dstWidth; x++) {
                int p = sy * srcWidth + (int) ((long) x * srcWidth / dstWidth);
                int label = labels[p];
                for (int c = 0; c < 4; c++) {
                    float mean = sums[label * 4 + c] / (float) counts[label];
                    out[(y * dstWidth + x) * 4 + c] = (byte) Math.round(mean + ((in[p * 4 + c] & 0xff) - mean) * fade / 100f);
                }
            }
        }
        write(dst, out);
    }

    /**
     * A fixed pseudo-random 32-bit value for grid position (i, j).
     */
    private static int hash(int i, int j) {
        int h = i * 0x9E3779B1 ^ j * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        return h ^ h >>> 15;
    }

    /**
     * True when points p, q, r turn clockwise on screen (y down) and are not on one line.
     */
    private static boolean isClockwise(float[] x, float[] y, int p, int q, int r) {
        return (x[q] - x[p]) * (y[r] - y[p]) - (y[q] - y[p]) * (x[r] - x[p]) > 0;
    }

    /**
     * Gives label to every pixel whose centre lies in the clockwise triangle p, q, r, row by row:
     * each edge limits the row's centres to one side of where it crosses the row. Centres on an
     * edge shared with a triangle filled later go to the later one.
     */
    private static void fillTriangle(int[] labels, int width, int height, float[] x, float[] y,
                                     int p, int q, int r, int label) {
        int[] corners = {p, q, r};
        int top = Math.max(0, (int) Math.floor(Math.min(y[p], Math.min(y[q], y[r])) - 0.5f));
        int bottom = Math.min(height - 1, (int) Math.ceil(Math.max(y[p], Math.max(y[q], y[r]))));
        for (int row = top; row <= bottom; row++) {
            double cy = row + 0.5;
            double from = 0;
            double to = width;
            boolean empty = false;
            for (int e = 0; e < 3; e++) {
                int a = corners[e];
                int b = corners[(e + 1) % 3];
                // Inside: (x[b]-x[a])*(cy-y[a]) - (y[b]-y[a])*(cx-x[a]) >= 0, i.e. k*cx <= m.
                double k = y[b] - y[a];
                double m = (x[b] - x[a]) * (cy - y[a]) + k * x[a] + 1e-4;
                if (k > 0) {
                    to = Math.min(to, m / k);
                } else if (k < 0) {
                    from = Math.max(from, m / k);
                } else if (m < 0) {
                    empty = true;
                }
            }
            if (empty) {
                continue;
            }
            int first = Math.max(0, (int) Math.ceil(from - 0.5));
            int last = Math.min(width - 1, (int) Math.floor(to - 0.5));
            for (int col = first; col <= last; col++) {
                labels[row * width + col] = label;
            }
        }
    }

    /* ============================ native library =========================== */

    public static native void bathroom14buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight);
    public static native void bathroom24buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int x, int y, int radius);
    public static native void bleaching4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, ByteBuffer overlayBuffer, int overlayWidth, int overlayHeight, int lines, int brightness, int contrast, int fade, boolean multithreaded, int taskId);
    public static native void blemishfix4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int[] blemishX, int[] blemishY, int[] rs, int[] ss, int blemishCount, int fade, boolean multithreaded, int taskId);
    public static native void bw4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int bwMode, int bwFade, boolean multithreaded, int taskId);
    public static native void calculateDistancesData(ByteBuffer src, ByteBuffer dst, float[] lab, int width, int height);
    public static native void calculateSelectedLab(ByteBuffer src, int[] centersX, int[] centersY, int pointCount, int width, int height, float scale, float[] l, float[] a, float[] b);
    public static native void calculateSelectiveAdjustmentMask(ByteBuffer src, ByteBuffer dst, int width, int height, int activePointIndex, int[] centersX, int[] centersY, int[] pointRadius, ByteBuffer[] lDataBuffers, int pointsCount, int tolerance, int taskId);
    public static native void caricature4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int x, int y, int radius, boolean multithreaded, int taskId);
    public static native void cartoonizer4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int diffMinRadius, int diffMaxRadius, int gamma1, int gamma2, int medianRadius, int fade, boolean multithreaded, int taskId);
    public static native void changeAlpha(ByteBuffer buffer, int pixelCount, int alpha);
    public static native void comicboom4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, ByteBuffer textureBuffer, int textureWidth, int textureHeight, int paramLines, int paramBrightness, int paramFade, boolean multithreaded, int taskId);
    public static native void contours4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int paramLines, int paramBrightness, int paramContrast, int paramFade, boolean multithreaded, int taskId);
    public static native void convertRGBtoLAB(ByteBuffer src, ByteBuffer dst, int width, int height, boolean multithreaded, int taskId);
    public static native void convolution4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int paramBias, int paramFade, float paramScaleFactor);
    public static native void crossprocess4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int paramMode, int paramFade, boolean multithreaded, int taskId);
    public static native void crossprocessing4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float contrast, float amount, int mode, int fade, boolean multithreaded, int taskId);
    public static native void cylindermirror4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight);
    public static native void drawOrientations4array(byte[] out, float[] x2, float[] y2, int w, int h, float amount, float length, float details);
    public static native void dusk4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int paramFade, float paramVignette, boolean multithreaded, int taskId);
    public static native void effect124buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fadePercent, boolean multithreaded, int taskId);
    public static native void effect134buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int value, boolean multithreaded, int taskId);
    public static native void effect144buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int value, boolean multithreaded, int taskId);
    public static native void fisheye4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int x, int y, int r, boolean multithreaded, int taskId);
    public static native void focalzoom4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int blurStrength, int centerX, int centerY, int size, int hardness, int mode, int fade, boolean multithreaded, int taskId);
    public static native void grannyspaper4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, ByteBuffer texture1Buffer, int texture1Width, int texture1Height, ByteBuffer texture2Buffer, int texture2Width, int texture2Height, int lines, int brightness, int contrast, int fade, boolean multithreaded, int taskId);
    public static native void halftonedots4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int pointSize, int contrast, int fade, boolean multithreaded, int taskId);
    public static native void hdr4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int blurVal, float unSharpVal, float saturationVal, int modeVal, int fadeVal, boolean multithreaded, int taskId);
    public static native void holgaart14buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int left, int right, int fade, boolean multithreaded, int taskId);
    public static native void holgaart4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int left, int right, int vignetteType, ByteBuffer textureBuffer, int textureWidth, int textureHeight, int fadeInt, boolean multithreaded, int taskId);
    public static native void hue4buf(ByteBuffer src, ByteBuffer dst, int width, int height, float degreeValue, boolean multithreaded, int taskId);
    public static native void invert4buf(ByteBuffer src, ByteBuffer dst, int width, int height, float shift, float amount, boolean invert, boolean multithreaded, int taskId);
    public static native void lensblur4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fade, int lightness, int thresholdRm, int radius, int shape, int multi, boolean multithreaded, int taskId);
    public static native void lomo4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float vignette, float contrast, float amount, int modeVal, int fadeVal, boolean multithreaded, int taskId);
    public static native void mirrors4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int flipMode, int mode, int offset);
    public static native void motionblur4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int distance, int angle, boolean colorize, int hue, int saturation, int value, int noiseCorrection, int fade, boolean multithreaded, int taskId);
    public static native void negativeFilter(ByteBuffer src, int width, int height);
    public static native void neoncola4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int lines, int brightness, int contrast, int fade, boolean multithreaded, int taskId);
    public static native void oil4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fade, int scale, boolean multithreaded, int taskId);
    public static native void oilpainting(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float sigmaD, float sigmaT, int maxAngle, float sigmaG, float radius, long context, boolean multithreaded, int taskId);
    public static native long oilpaintingContextCreate(int options);
    public static native boolean oilpaintingContextDelete(long context);
    public static native boolean oilpaintingContextGetFloatSupportInfo(long context, int[] floatSupportInfo);
    public static native void oilpaintingShock(int width, int height, int srcTexture, int dstTexture, int tfmTexture, float sigmaG, float radius, long context, boolean multithreaded, int taskId);
    public static native void oilpaintingStGauss(int width, int height, int srcTexture, int dstTexture, int tfmTexture, float sigmaT, float maxAngle, long context, boolean multithreaded, int taskId);
    public static native void oilpaintingTfm(ByteBuffer src, int width, int height, int srcTexture, int tfmTexture, int tmpTexture, float sigmaD, long context, boolean multithreaded, int taskId);
    public static native void orton4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int radius, int orAmount, int upperIntensity, int orFade, boolean multithreaded, int taskId);
    public static native void pastelperfect4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, ByteBuffer overlayBuffer, int overlayWidth, int overlayHeight, int lines, int brightness, int contrast, int fade, boolean multithreaded, int taskId);
    public static native void pencil4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float realAmount, float realLength, float realDetails, int fade, boolean multithreaded, int taskId);
    public static native void pixelize4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int pixelSize, boolean multithreaded, int taskId);
    public static native void popart24buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int hue1, int hue2, int hue3, int hue4, int saturation, float angle, boolean multithreaded, int taskId);
    public static native void popart4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int hue1, int hue2, int hue3, int hue4, int saturation, boolean multithreaded, int taskId);
    public static native void popartunitedcolors4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int type1, int color11, int color12, int type2, int color21, int color22, int type3, int color31, int color32, int type4, int color41, int color42, int alpha);
    public static native void posterize4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int realColors, int details, int fade, boolean multithreaded, int taskId);
    public static native void pyramidnoisereduction4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float fdenoising, float fdenoising2, float fdetails, float fcontrast, float fnoise, int fade, boolean multithreaded, int taskId);
    public static native void radialblur4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float blur, int minBlur, int maxBlur, int centerX, int centerY, boolean multithreaded, int taskId);
    public static native void redeyeremoval4buf(ByteBuffer src, ByteBuffer dst, int width, int height, int currentX, int currentY, float currentRad);
    public static native void saturate4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int saturation);
    public static native void seafoamlightcross4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fade, boolean multithreaded, int taskId);
    public static native void selectiveAdjustment(ByteBuffer src, ByteBuffer dst, int width, int height, ByteBuffer[] lDataBuffers, int[] centersX, int[] centersY, int[] pointRadius, float[] brightness, float[] contrast, float[] saturation, float[] hue, float[] shadows, float[] highlights, float[] temp, int pointsCount, int tolerance, int taskId);
    public static native void sepia4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fade);
    public static native void sharpendodger4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fade, boolean multithreaded, int taskId);
    public static native void shear(ByteBuffer src, ByteBuffer dst, int width, int height, float angle, float size, float outliersCoef, int shape, boolean multithreaded, int taskId);
    public static native void sketcher4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int size1, int size2, int fill1, int fill2, int color1, int color2, int mode, int fade, boolean multithreaded, int taskId);
    public static native void sketchup4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, ByteBuffer textureBuffer, int textureWidth, int textureHeight, int linesSize, int brightness, int contrast, int fade, boolean multithreaded, int taskId);
    public static native void smartblur4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int blurring, int detail, int strength, boolean multithreaded, int taskId);
    public static native void soften4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int blur, int fade, boolean multithreaded, int taskId);
    public static native void solarizationFilter(ByteBuffer src, ByteBuffer dst, int width, int height);
    public static native void stenciler4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float vignette, int paperBlur, int intensity, float gamma, int color, ByteBuffer paperBuffer, int paperWidth, int paperHeight, int fade, boolean multithreaded, int taskId);
    public static native void sunlesstan4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int mode, int fade, boolean multithreaded, int taskId);
    public static native void swirled4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int xCenter, int yCenter, int radius, float angle, boolean multithreaded, int taskId);
    public static native void teethwhiten(ByteBuffer src, ByteBuffer dst, int width, int height, int fade, boolean multithreaded, int taskId);
    public static native void tintandtemperature4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float tint, float temperature, int fade, boolean multithreaded, int taskId);
    public static native void tranquil4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int contrast, int brightness, int fade, boolean multithreaded, int taskId);
    public static native void unitedcolors4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int mode, int color1, int color2, int fade, boolean multithreaded, int taskId);
    public static native void vignette4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int color, int radius, int mode, int fade, boolean multithreaded, int taskId);
    public static native void vignetteorchid4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fade, boolean multithreaded, int taskId);
    public static native void vintage4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float amount, int mode, int vintageFade, boolean multithreaded, int taskId);
    public static native void vintageivory4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fade, boolean multithreaded, int taskId);
    public static native void warmingamber4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fade, boolean multithreaded, int taskId);
    public static native void water4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int x, int y, int radius, float wave, int phase);
    public static native void yestercolor4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int color, int roundCorner, int fade, boolean multithreaded, int taskId);
}
