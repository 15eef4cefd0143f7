/*
 * Tracks an estimate of memory held by effect objects against a limit of 60% of the JVM maximum
 * heap, keeping per-tag totals and a peak. Callers report allocations with requestMemory and
 * releases with freeMemory using matching tags and sizes; when a request would pass the limit,
 * Observable observers receive a MemoryStatus saying how much to free. reportStatus builds a text
 * summary and triggers ObjectMonitor's report.
 */
package com.renlenex.effects.cache;

import com.renlenex.effects.utils.Debug;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryNotificationCenter extends Observable {
    private final static String TAG = "Memory";

    /**
     * Example: a 256MB maximum heap gives 268435456 × 60 / 100.0f, about 161061273 bytes or
     * 153.6MB.
     */
    public static final int MEMORY_LIMIT = (int) ((Runtime.getRuntime().maxMemory() * 60L) / 100.0f);
    private static MemoryNotificationCenter mInstance;
    /**
     * A single MemoryStatus instance is reused for every notification, so its fields are
     * overwritten by the next request.
     */
    private final MemoryStatus mMemoryStatus = new MemoryStatus();
    private final Map<String, Long> mCounter = new ConcurrentHashMap<>();
    /**
     * Running sum in bytes of requested minus freed sizes; it is the tracked estimate, not the
     * process heap.
     */
    private long mCurrentMemory;
    private long mPeakMemory;

    private MemoryNotificationCenter() {
    }

    public static synchronized MemoryNotificationCenter getInstance() {
        if (mInstance == null) {
            mInstance = new MemoryNotificationCenter();
        }
        return mInstance;
    }

    public int remainingMemory() {
        return (int) (MEMORY_LIMIT - mCurrentMemory);
    }

    private float toMegaBytes(long currentMemory) {
        return currentMemory / 1024.0f / 1024.0f;
    }

    public synchronized long getCurrentMemory() {
        return mCurrentMemory;
    }

    /**
     * The peak comparison runs before the peak is updated, so reportStatus is called only when a
     * new maximum is reached.
     */
    private synchronized void setCurrentMemory(long currentMemory) {
        mCurrentMemory = currentMemory;
        if (mPeakMemory < mCurrentMemory)
            reportStatus("new peak detected");
        mPeakMemory = Math.max(mPeakMemory, mCurrentMemory);
    }

    /**
     * Adds a signed delta to the total; freeMemory passes a negated size.
     */
    public void addCurrentMemory(long currentMemory) {
        setCurrentMemory(getCurrentMemory() + currentMemory);
    }

    private String getCurrentMemoryStatus() {
        return "current memory " + toMegaBytes(mCurrentMemory) + "MB";
    }

    private String getPeakMemoryStatus() {
        return "peak memory " + toMegaBytes(mPeakMemory) + "MB";
    }

    public synchronized void requestMemory(String tag, long size) {
        // extra is the heap the JVM reports in use, added to the tracked total only for the limit
        // check.
        int extra = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        long current = mCounter.get(tag) == null ? 0 : mCounter.get(tag);
        mCounter.put(tag, current + size);

        // Example with a 150MB limit: 140MB tracked, 10MB extra and a 20MB request give 170MB,
        // over the limit, so observers are told shouldBeFreed = 140 + 20 − 150 = 10MB.
        if (mCurrentMemory + extra + size > MEMORY_LIMIT) {
            mMemoryStatus.currentMemory = mCurrentMemory + extra;
            mMemoryStatus.shouldBeFreed = (mCurrentMemory + size) - MEMORY_LIMIT;

            // setChanged must come before notifyObservers, or java.util.Observable skips the
            // observers.
            setChanged();
            // tell observers how much memory should be freed
            notifyObservers(mMemoryStatus);

            // After the observers return, the total is checked again without the heap term; if it
            // still exceeds the limit a warning is logged, and the request is counted either way.
            if (mCurrentMemory + size > MEMORY_LIMIT)
                Debug.Warning("failed to free " + toMegaBytes(size) + "MB | " + getCurrentMemoryStatus());
        }

        addCurrentMemory(size);
    }

    public synchronized void freeMemory(String tag, long size) {
        long current = mCounter.get(tag) == null ? 0 : mCounter.get(tag);
        // More freed than requested under a tag lets the tag counter and the total go below zero.
        mCounter.put(tag, current - size);
        addCurrentMemory(-size);
    }

    public synchronized void reset() {
        // Clears the total and the status fields but keeps the per-tag counters and the peak.
        mCurrentMemory = 0;
        mMemoryStatus.currentMemory = mCurrentMemory;
        mMemoryStatus.shouldBeFreed = 0;
    }

    public synchronized String reportStatus(String tag) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("memory status requested. message: ").append(tag).append("\n");

        stringBuilder.append("object stats: { \n");
        for (Map.Entry<String, Long> stringLongEntry : mCounter.entrySet()) {
            stringBuilder.append("\t").append(stringLongEntry.getKey()).append(":").append(String.format("%.2fMB", toMegaBytes(stringLongEntry.getValue()))).append("\n");
        }
        stringBuilder.append("}\n");
        // system is the JVM heap currently in use, shown beside the tracked figures for
        // comparison.
        int system = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

        stringBuilder.append("memory status: {\n");
        stringBuilder.append(String.format("\tcurrent memory status: %.2fMB\n", toMegaBytes(mCurrentMemory)));
        stringBuilder.append(String.format("\tpeak memory: %.2fMB\n", toMegaBytes(mPeakMemory)));
        stringBuilder.append(String.format("\tsystem heap: %.2fMB\n", toMegaBytes(system)));
        stringBuilder.append("}\n");
        String status = stringBuilder.toString();

        ObjectMonitor.getInstance().report();

        return status;
    }

    public static final class MemoryStatus {
        public long shouldBeFreed;
        public long currentMemory;

        @Override
        public final String toString() {
            return "current: " + currentMemory + " | shouldBeFreed: " + shouldBeFreed;
        }
    }
}
