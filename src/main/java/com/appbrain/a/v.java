/*
 * Delayed task from u.a that shows the bar, skipping an activity that started finishing during the
 * delay.
 */
package com.appbrain.a;

import android.app.Activity;

final class v implements Runnable {
	final Activity activity;
	final com.appbrain.e.j.i ad;
	final boolean animate;

	v(Activity activity, com.appbrain.e.j.i ad, boolean animate) {
		this.activity = activity;
		this.ad = ad;
		this.animate = animate;
	}

	@Override
	public final void run() {
		if(!this.activity.isFinishing()){
			u.showBar(this.activity, this.ad, this.animate);
		}
	}
}
