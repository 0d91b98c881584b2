/*
 * Downloads a URL and parses the whole body as one JSON object. Callers get null, not an
 * exception, when the connection, the read or the parse fails.
 */
package com.solnetix.meteoradares.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import android.util.Log;

public class JSONManager {

	private static final String TAG = "JSONManager";

	/**
	 * Downloads the URL and parses the body as a JSON object; null on any failure.
	 */
	public static JSONObject getJSONfromURL(String url) {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			// The body is decoded as UTF-8, whatever charset the response declares. An HTTP error
			// status makes getInputStream throw, which ends in the null return.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8192);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			Log.e(TAG, "Error in getJSONfromURL - " + e);
			return null;
		} finally {
			if (urlConnection != null) {
				// Runs after both the normal return and the null return.
				urlConnection.disconnect();
			}
		}
	}
}
