/*
 * Close-button listener: removes all bars with clicked false.
 */
package com.appbrain.a;

import android.view.View;

final class w implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		u.dismissBars(false);
	}
}
