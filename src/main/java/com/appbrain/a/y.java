/*
 * Slide-in listener; only the end matters, where endSlideIn clears u.dismissed. Start and repeat
 * do nothing.
 */
package com.appbrain.a;

import android.view.animation.Animation;

final class y implements Animation.AnimationListener {
	@Override
	public final void onAnimationEnd(Animation animation) {
		u.endSlideIn();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
