/*
 * Stand-in for the AppBrain SDK's ad record as u.java reads it: the bar style (0 or 1), the text and
 * whether a tap on the bar opens the ad.
 */
package com.appbrain.e.j;

public final class i {
	private final int style;
	private final String text;
	private final boolean clickable;

	public i(int style, String text, boolean clickable) {
		this.style = style;
		this.text = text;
		this.clickable = clickable;
	}

	public int t() {
		return style;
	}

	public String j() {
		return text;
	}

	public boolean o() {
		return clickable;
	}
}
