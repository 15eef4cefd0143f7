package com.renlenex.effects.cache;

import com.renlenex.effects.image.Image;
import com.renlenex.effects.image.ImageData;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ObjectCacheTest {

    private static List<Hash> key(String... parts) {
        Hash[] hashes = new Hash[parts.length];
        for (int i = 0; i < parts.length; i++) {
            hashes[i] = Hash.with(parts[i]);
        }
        return Arrays.asList(hashes);
    }

    private static ImageData buffer(int side) {
        return new ImageData(side, side, 4, Image.DataType.BUF);
    }

    @Test
    public void matchTakeBackFreeOldestFirstAndRemoveAll() {
        ObjectCache cache = new ObjectCache();
        ImageData first = buffer(10);     // 400 bytes
        ImageData second = buffer(10);
        ImageData third = buffer(5);      // 100 bytes
        cache.add(first, key("Size:10", "Source"));
        cache.add(second, key("Size:10", "Source"));
        cache.add(third, key("Size:5", "Source"));

        // An equal key made anew finds the newest object under it; remove() hands it over.
        ObjectCache.ObjectMatch match = cache.getMatch(key("Size:10", "Source"));
        assertSame(second, match.getObject());
        match.remove();
        assertSame(first, cache.getAnyObject(key("Size:10", "Source")));
        assertNull(cache.getMatch(key("Size:10", "Destination")));

        // Asked for 300 bytes, the cache disposes the oldest object (400 bytes) and stops there.
        MemoryNotificationCenter.MemoryStatus status = new MemoryNotificationCenter.MemoryStatus();
        status.shouldBeFreed = 300;
        cache.update(MemoryNotificationCenter.getInstance(), status);
        assertTrue(first.isDisposed());
        assertFalse(third.isDisposed());
        assertNull(cache.getMatch(key("Size:10", "Source")));

        cache.removeAll();
        assertTrue(third.isDisposed());
        assertFalse(second.isDisposed());
        assertNull(cache.getAnyObject(key("Size:5", "Source")));

        // A result keyed by one image is not handed out for another image of the same size.
        cache.add(second, Node.nodeFor(second).getHashes());
        assertNull(cache.getMatch(Node.nodeFor(buffer(10)).getHashes()));
    }
}
