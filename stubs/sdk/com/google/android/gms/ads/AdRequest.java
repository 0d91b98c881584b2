/*
 * Stand-in for Google Mobile Ads' AdRequest and its Builder (not rebuilt here): an empty request.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
