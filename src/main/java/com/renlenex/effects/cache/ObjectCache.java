package com.renlenex.effects.cache;

import com.renlenex.effects.image.Sizable;
import com.renlenex.effects.memory.Disposable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds objects that cache nodes let go (textures, image buffers), each under the hash list of the
 * node that made it, until a node with an equal hash list takes it back. Several objects may share
 * a key. When MemoryNotificationCenter reports that memory must be freed, the objects added
 * longest ago are disposed first until at least that many bytes (Sizable sizes) are gone; e.g.
 * with 4 MB, 4 MB and 1 MB buffers added in that order, a request for 5 MB disposes the first two.
 * removeAll disposes everything. Disposal happens outside the cache's lock.
 */
public class ObjectCache implements Observer {

    private final LinkedList<Entry> mEntries = new LinkedList<Entry>();

    public synchronized void add(Object object, List<Hash> hashes) {
        mEntries.addLast(new Entry(object, hashes));
    }

    /**
     * The most recently added object under an equal key, or null.
     */
    public synchronized ObjectMatch getMatch(List<Hash> hashes) {
        Entry entry = find(hashes);
        return entry == null ? null : new ObjectMatch(entry);
    }

    /**
     * Like getMatch, but leaves the object in the cache.
     */
    public synchronized Object getAnyObject(List<Hash> hashes) {
        Entry entry = find(hashes);
        return entry == null ? null : entry.object;
    }

    public void removeAll() {
        List<Entry> removed;
        synchronized (this) {
            removed = new ArrayList<Entry>(mEntries);
            mEntries.clear();
        }
        dispose(removed);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof MemoryNotificationCenter.MemoryStatus)) {
            return;
        }
        long toFree = ((MemoryNotificationCenter.MemoryStatus) data).shouldBeFreed;
        List<Entry> removed = new ArrayList<Entry>();
        synchronized (this) {
            Iterator<Entry> iterator = mEntries.iterator();
            while (toFree > 0 && iterator.hasNext()) {
                Entry entry = iterator.next();
                iterator.remove();
                removed.add(entry);
                if (entry.object instanceof Sizable) {
                    toFree -= ((Sizable) entry.object).getSizeInBytes();
                }
            }
        }
        dispose(removed);
    }

    private Entry find(List<Hash> hashes) {
        Iterator<Entry> iterator = mEntries.descendingIterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.hashes.equals(hashes)) {
                return entry;
            }
        }
        return null;
    }

    private static void dispose(List<Entry> entries) {
        for (Entry entry : entries) {
            if (entry.object instanceof Disposable) {
                ((Disposable) entry.object).dispose();
            }
        }
    }

    private static final class Entry {
        final Object object;
        final List<Hash> hashes;

        Entry(Object object, List<Hash> hashes) {
            this.object = object;
            this.hashes = hashes;
        }
    }

    /**
     * A cached object found for a key; remove() takes it out of the cache for the caller to own.
     */
    public final class ObjectMatch {
        private final Entry mEntry;

        private ObjectMatch(Entry entry) {
            mEntry = entry;
        }

        @SuppressWarnings("unchecked")
        public <T> T getObject() {
            return (T) mEntry.object;
        }

        public void remove() {
            synchronized (ObjectCache.this) {
                mEntries.remove(mEntry);
            }
        }
    }
}
