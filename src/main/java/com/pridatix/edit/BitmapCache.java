/*
 * Wraps an LruCache of bitmaps keyed by position; since sizeOf is not overridden, cacheSize counts
 * entries, and the least recently used entries are evicted beyond it.
 */
package com.pridatix.edit;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    LruCache<Long, Bitmap> cache;

    BitmapCache(int cacheSize) {
        cache = new LruCache<>(cacheSize);
    }

    void clearCache() {
        cache.evictAll();
    }

    Bitmap getBitmap(long position) {
        return cache.get(position);
    }

    void putBitmap(long position, Bitmap bitmap) {
        cache.put(position, bitmap);
    }

}
