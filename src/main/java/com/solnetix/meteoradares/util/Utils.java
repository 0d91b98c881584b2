/*
 * Two connection helpers: one turns HTTP keep-alive off on releases older than Froyo, the other
 * reports whether a network is connected now.
 */
package com.solnetix.meteoradares.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class Utils {

	/**
	 * Before Froyo, reusing a kept-alive HttpURLConnection could break later downloads.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) System.setProperty("http.keepAlive", "false");
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// When there is no active network the value is null, and that counts as offline.
		return netInfo != null && netInfo.isConnected();
	}
}
