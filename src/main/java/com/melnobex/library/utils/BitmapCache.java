package com.melnobex.library.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps kept by their resource id, the least recently used dropped first once they take
 * more than an eighth of the memory the app may use.
 */
public class BitmapCache {

	private static final BitmapCache instance = new BitmapCache();

	private final LruCache<Integer, Bitmap> cache;

	private BitmapCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<Integer, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(Integer resId, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public static BitmapCache getInstance() {
		return instance;
	}

	/** The bitmap, or null when it isn't cached */
	public Bitmap get(int resId) {
		return cache.get(resId);
	}

	public void put(int resId, Bitmap bitmap) {
		cache.put(resId, bitmap);
	}
}
