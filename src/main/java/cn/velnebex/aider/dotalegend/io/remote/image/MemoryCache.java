/*
 * Keeps decoded bitmaps keyed by url in an LruCache whose capacity and entry sizes are both
 * counted in bytes.
 */
package cn.velnebex.aider.dotalegend.io.remote.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images by url, shared between the loading threads and bounded to an eighth of the heap:
 * the least recently used go first.
 */
public final class MemoryCache {
    /**
     * The limit is maxMemory() / 8 bytes, for example 32 MB on a 256 MB heap, so sizeOf must
     * report bytes too for the bound to hold.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    public Bitmap get(String url) {
        return cache.get(url);
    }

    // A null bitmap drops the url.
    public void put(String url, Bitmap bitmap) {
        if (bitmap == null) {
            cache.remove(url);
        } else {
            cache.put(url, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
