package com.appbrain.a;

import android.app.Activity;

final class v implements Runnable {
	final Activity a;
	final com.appbrain.e.j.i b;
	final boolean c;

	v(Activity activity, com.appbrain.e.j.i ad, boolean animate) {
		super();
		this.a = activity;
		this.b = ad;
		this.c = animate;
	}

	@Override
	public final void run() {
		// The activity may have started finishing during the delay; no bar is added then.
		if(!this.a.isFinishing()){
			u.access$1300(this.a, this.b, this.c);
		}
	}
}
