/*
 * Stand-in for the AppBrain SDK class that x.java hands a clicked promo bar's ad to. Nothing to do
 * here.
 */
package com.appbrain.a;

import android.app.Activity;

final class z {
	private z() {
	}

	static void a(Activity activity, com.appbrain.e.j.i ad) {
	}
}
