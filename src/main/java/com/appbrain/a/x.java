package com.appbrain.a;

import android.app.Activity;
import android.view.View;

final class x implements View.OnClickListener {
	final Activity a;
	final com.appbrain.e.j.i b;

	x(Activity activity, com.appbrain.e.j.i ad) {
		this.a = activity;
		this.b = ad;
	}

	@Override
	public final void onClick(View v) {
		// Bars are dismissed before z.a handles the ad.
		u.access$1400(true);
		z.a(this.a, this.b);
	}
}
