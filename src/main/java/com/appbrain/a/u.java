/*
 * Builds a horizontal bar with the ad's text and a close "×" button and pins it to the bottom of
 * the activity's frame. The entry point a posts a v runnable on the main looper, and v calls
 * showBar unless the activity is finishing by then. A click on the close button (w) or on the bar
 * (x) calls dismissBars, which slides out and removes every tracked bar and sets dismissed. When a
 * slide-in animation ends, its listener y clears dismissed through endSlideIn.
 */
package com.appbrain.a;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cmn.af;
import cmn.q;

/**
 * Shows a promo bar at the bottom of an activity's content frame. bars holds weak references to shown
 * bars. dismissed is set by a dismissal and cleared when the next slide-in ends.
 */
public class u {
	/**
	 * Colors of one bar style.
	 */
	private static final class BarColors {
		/**
		 * ARGB ints filled by the style switch in showBar.
		 */
		private int text, background, pressed;
	}

	static final String BAR_TAG;
	private static final Handler handler;
	static List<WeakReference<View>> bars;
	/**
	 * Read by a to choose both the posting delay and whether the next bar animates.
	 */
	static boolean dismissed;

	static {
		BAR_TAG = u.class.getName();
		// A main-looper Handler makes the posted runnable build views on the UI thread whatever
		// thread calls a.
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The pressed state is added first because StateListDrawable uses the first matching entry,
	 * and the empty state set matches every state, so putting it first would hide the pressed
	 * color.
	 */
	private static Drawable background(int normalColor, int pressedColor) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
		drawable.addState(new int[0], new ColorDrawable(normalColor));
		return drawable;
	}

	static void a(Activity activity, com.appbrain.e.j.i ad) {
		boolean wasDismissed = u.dismissed;
		// right after a dismissal, wait for the old bar's slide-out animation
		long delay = 0;
		if (wasDismissed) {
			delay = 200;
		}

		// wasDismissed is also passed on as the animate flag: a true value gives a 200 ms delay
		// and a slide-in, while false shows the bar at once with no animation.
		u.handler.postDelayed(new v(activity, ad, wasDismissed), delay);
	}

	static void showBar(Activity activity, com.appbrain.e.j.i ad, boolean animate) {
		FrameLayout layout = af.a(activity);
		// If af.a gives no layout, nothing is shown or tracked.
		if(layout != null){
			boolean found;
			int j = 0;
			// Looks for a child tagged with BAR_TAG, the tag every bar gets.
			while(true){
				if(j >= layout.getChildCount()){
					found = false;
					break;
				}
				Object tag = layout.getChildAt(j).getTag();
				if(tag != null && tag.equals(BAR_TAG)){
					found = true;
					break;
				}

				++j;
			}
			// only one bar per activity
			if(found) return;
			// Style 0 gives white text on translucent black and style 1 gives black text on
			// translucent white, both with alpha 0xCC; any other value leaves all three colors at
			// 0, which is fully transparent.
			int barStyle = ad.t();
			BarColors colors = new BarColors();
			switch(barStyle) {
			case 0:
				colors.text = 0xFFFFFFFF;
				colors.background = 0xCC000000;
				colors.pressed = 0xCC444444;
				break;
			case 1:
				colors.text = 0xFF000000;
				colors.background = 0xCCFFFFFF;
				colors.pressed = 0xCCBBBBBB;
				break;
			default:
				break;
			}
			// This one value sets both the bar's minimum height and the close button's width.
			int dp = q.b(50f);
			TextView promoTextView = new TextView(activity);
			promoTextView.setPadding(q.b(16f), q.b(4f), q.b(16f), q.b(4f));
			promoTextView.setText(ad.j());
			promoTextView.setTextColor(colors.text);
			TextView closeButton = new TextView(activity);
			closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f);
			closeButton.setTextColor(colors.text);
			cmn.a.a().a(closeButton, background(Color.TRANSPARENT, colors.pressed));
			closeButton.setGravity(Gravity.CENTER);
			closeButton.setText("\u00d7");
			closeButton.setOnClickListener(new w());
			LinearLayout bar = new LinearLayout(activity);
			bar.setTag(BAR_TAG);
			bar.setOrientation(LinearLayout.HORIZONTAL);
			cmn.a.a().a(bar, background(colors.background, colors.pressed));
			bar.setBaselineAligned(false);
			bar.setGravity(Gravity.CENTER_VERTICAL);
			bar.setMinimumHeight(dp);
			// Width 0 with weight 1 lets the text take all the width left after the close button's
			// fixed width.
			bar.addView(promoTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			bar.addView(closeButton, new LinearLayout.LayoutParams(dp, ViewGroup.LayoutParams.MATCH_PARENT));
			// The bar body only reacts to clicks when ad.o() is true; otherwise only the close
			// button does.
			if(ad.o()) {
				bar.setOnClickListener(new x(activity, ad));
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			layout.addView(bar, params);
			// The list is created lazily when the first bar is added.
			if(bars == null) {
				bars = new ArrayList<WeakReference<View>>();
			}
			bars.add(new WeakReference<View>(bar));
			if(animate) {
				// Moves the bar from one full height below its place up to 0 over 200 ms.
				TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
				animation.setDuration(200);
				animation.setAnimationListener(new y());
				bar.startAnimation(animation);
			}
		}
	}

	/**
	 * clicked is true when the bar itself was clicked (x) and false for the close button (w); it
	 * is only passed on to t.a.
	 */
	static void dismissBars(boolean clicked) {
		Iterator<WeakReference<View>> i;
		if(bars != null) {
			i = bars.iterator();
			while(i.hasNext()) {
				View bar = i.next().get();
				if(bar != null) {
					if(bar.getAnimation() != null) {
						bar.getAnimation().cancel();
					}
					if(bar.getParent() != null) {
						// The slide-out only starts for visible bars; the bar is removed from its
						// parent whether or not it was shown.
						if(bar.isShown()) {
							TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
							animation.setDuration(200);
							bar.startAnimation(animation);
						}
						((ViewGroup) bar.getParent()).removeView(bar);
					}
				}
			}
			// This also drops references whose bars were already collected.
			bars.clear();
		}
		// Set even when no bars existed, so the next a call still waits and animates.
		dismissed = true;
		t.a(clicked);
	}

	/**
	 * y ignores the result; the only effect is clearing dismissed.
	 */
	static boolean endSlideIn() {
		dismissed = false;
		return false;
	}
}
