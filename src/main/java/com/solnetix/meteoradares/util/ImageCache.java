package com.solnetix.meteoradares.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

/**
 * Memory cache of the bitmaps added with addBitmapToCache, over the disk folder that DiskLruCache
 * gives for the same name. Bitmaps read from disk are decoded anew on each call and never shared
 * with the memory cache, since the callers recycle them.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	private final DiskLruCache mDiskCache;
	private final File mCacheDir;
	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(Context context, String uniqueName) {
		mCacheDir = DiskLruCache.getDiskCacheDir(context, uniqueName);
		mDiskCache = DiskLruCache.openCache(context, mCacheDir, 0);
		// An eighth of the heap, in bytes.
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mMemoryCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// At most 4 bytes a pixel. Only the dimensions are read, which stay valid after a
				// caller recycles the bitmap (RadarMeteoCatActivity does).
				return bitmap.getWidth() * bitmap.getHeight() * 4;
			}
		};
	}

	/**
	 * Keeps the bitmap in memory and writes it to disk as PNG before returning, unless the key's
	 * file is already there (a downloaded image).
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		// Replaces any bitmap under the key, and stays in memory even if the disk write below
		// fails.
		mMemoryCache.put(key, bitmap);

		File file = new File(mDiskCache.createFilePath(key));
		// An existing file is never overwritten, so a newer bitmap under the same key lives only
		// in memory.
		if (file.exists()) {
			return;
		}
		OutputStream out = null;
		boolean escrito = false;
		try {
			// Recreated in case the folder was removed after construction.
			mCacheDir.mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			// compress returning false counts as a failed write as well.
			escrito = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "addBitmapToCache - " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// A failed close may leave buffered bytes unwritten, so the file is dropped.
					escrito = false;
				}
			}
			// No half-written file is left for getBitmapFromDiskCache.
			if (!escrito) {
				file.delete();
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * A newly decoded bitmap, or null when the file is missing or cannot be decoded.
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		File file = new File(mDiskCache.createFilePath(key));
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Empties the memory cache and deletes the folder's files; the cache can be used afterwards.
	 */
	public void clearCaches() {
		mMemoryCache.evictAll();
		// listFiles gives null when the folder is missing or cannot be read.
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		// Recreated so this instance and others on the same folder keep writing.
		mCacheDir.mkdirs();
	}
}
