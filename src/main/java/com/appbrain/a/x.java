/*
 * Bar click listener: dismisses all bars with clicked true, then passes the activity and ad to
 * z.a.
 */
package com.appbrain.a;

import android.app.Activity;
import android.view.View;

final class x implements View.OnClickListener {
	final Activity activity;
	final com.appbrain.e.j.i ad;

	x(Activity activity, com.appbrain.e.j.i ad) {
		this.activity = activity;
		this.ad = ad;
	}

	@Override
	public final void onClick(View v) {
		u.dismissBars(true);
		z.a(this.activity, this.ad);
	}
}
