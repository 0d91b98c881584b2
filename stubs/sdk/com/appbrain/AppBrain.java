/*
 * Stand-in for the AppBrain SDK's entry class (not rebuilt here): only the members the app calls.
 * It shows no ads and makes no network request.
 */
package com.appbrain;

import android.content.Context;

public final class AppBrain {
	private static final Ads ADS = new Ads();

	private AppBrain() {
	}

	/**
	 * Empty here, while the AppBrain SDK's init starts the SDK.
	 */
	public static void init(Context context) {
	}

	public static Ads getAds() {
		return ADS;
	}

	/** Interstitials: none is ever shown, so both calls return false. */
	public static final class Ads {
		private Ads() {
		}

		public boolean showInterstitial(Context context) {
			return false;
		}

		public boolean maybeShowInterstitial(Context context) {
			return false;
		}
	}
}
