package com.solnetix.meteoradares.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;

/**
 * Disk cache of downloaded images: one file per key (an image URL) in a folder under the
 * application's cache directory. The screens write the files themselves to createFilePath(key);
 * containsKey and ImageCache look at the disk, so every instance on the same folder sees them.
 * The size limit is not enforced: RadaresActivity empties the cache every 6 hours.
 */
public class DiskLruCache {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final File cacheDir;

	private DiskLruCache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * Depends only on the package, so an activity and the application context give the same folder.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	/**
	 * Creates the folder if it is missing. A failed mkdirs is not reported, so later writes into
	 * the folder fail instead.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new DiskLruCache(cacheDir);
	}

	/**
	 * The file name is the MD5 of the key in hex: always valid and the same for the same key.
	 */
	public String createFilePath(String key) {
		return new File(cacheDir, md5(key)).getAbsolutePath();
	}

	/**
	 * Checks existence only, so a file still being written also counts.
	 */
	public boolean containsKey(String key) {
		return new File(createFilePath(key)).exists();
	}

	private static String md5(String key) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			char[] hex = new char[hash.length * 2];
			for (int i = 0; i < hash.length; i++) {
				// Each byte gives two hex digits, high half first. Byte -93 (0xa3) gives "a3",
				// because the mask drops the sign bits that >> keeps. MD5's 16 bytes always make
				// 32 characters.
				hex[2 * i] = HEX[(hash[i] >> 4) & 0x0f];
				hex[2 * i + 1] = HEX[hash[i] & 0x0f];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
