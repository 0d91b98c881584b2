/*
 * Stand-in for Google Analytics v1's EasyTracker (not rebuilt here): only the members the app
 * calls. It records and sends nothing.
 */
package com.google.android.apps.analytics.easytracking;

public class EasyTracker {
	private static final EasyTracker TRACKER = new EasyTracker();

	private EasyTracker() {
	}

	/** The one tracker; needs no context. */
	public static EasyTracker getTracker() {
		return TRACKER;
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void dispatch() {
	}
}
