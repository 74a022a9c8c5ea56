/*
 * Keeps decoded thumbnails in one shared LruCache, limited by byte size, and drops the least
 * recently used ones when the limit is reached.
 */
package com.avos.mixbit.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Process-wide memory cache of thumbnails by key, up to an eighth of the heap (LruCache is thread-safe). */
public class BitmapCache {
	private static BitmapCache sInstance;
	private final LruCache<String, Bitmap> mMemoryCache;

	private BitmapCache() {
		// Example: a 64 MiB heap gives an 8 MiB limit; the min keeps a very large heap from
		// overflowing the int.
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mMemoryCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each bitmap in bytes, the same unit as the limit given above.
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * synchronized, so threads that call first at the same time still share one instance.
	 */
	public static synchronized BitmapCache getInstance() {
		if (sInstance == null) {
			sInstance = new BitmapCache();
		}
		return sInstance;
	}

	public Bitmap getBitmapFromMemCache(String key) {
		// A null key returns null instead of reaching the cache.
		return key == null ? null : mMemoryCache.get(key);
	}

	/** A null key or bitmap is ignored. */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}
}
