/*
 * Stand-in for the AppBrain SDK class that u.java tells whether its promo bars were dismissed by a
 * click on the bar (true) or by the close button (false). Nothing to do here.
 */
package com.appbrain.a;

final class t {
	private t() {
	}

	static void a(boolean clicked) {
	}
}
