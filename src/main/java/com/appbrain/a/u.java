package com.appbrain.a;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
 * Shows a promo bar at the bottom of an activity's content frame. c holds weak references to shown
 * bars. d is set by a dismissal and cleared when the next slide-in ends.
 */
public class u {
	/**
	 * Colors of one bar style: a is the text and close button color,
	 * b the bar background and c the pressed background.
	 */
	private static final class a {
		private int a, b, c;
	}

	static final String a_4;
	private static final Handler b;
	static List c;
	static boolean d;

	static {
		a_4 = u.class.getName();
		b = new Handler(Looper.getMainLooper());
	}

	private static Drawable a(int normalColor, int pressedColor) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
		drawable.addState(new int[0], new ColorDrawable(normalColor));
		return drawable;
	}

	static void a(Activity activity, com.appbrain.e.j.i ad) {
		boolean wasDismissed = u.d;
		// right after a dismissal, wait for the old bar's slide-out animation
		long delay = 0;
		if (wasDismissed) {
			delay = 200;
		}

		// Always posted to the main looper, so views are built on the UI thread. The flag is read
		// now, so only a bar shown right after a dismissal slides in.
		u.b.postDelayed(new v(activity, ad, wasDismissed), delay);
	}

	static void access$1300(Activity activity, com.appbrain.e.j.i ad, boolean animate) {
		FrameLayout layout = af.a(activity);
		if(layout != null){
			boolean found;
			int j = 0;
			// Looks for a child tagged with a_4, the tag every bar gets.
			while(true){
				if(j >= layout.getChildCount()){
					found = false;
					break;
				}
				Object tag = layout.getChildAt(j).getTag();
				if(tag != null && tag.equals(a_4)){
					found = true;
					break;
				}

				++j;
			}
			// only one bar per activity
			if(found) return;
			int barStyle = ad.t();
			a colors = new a();
			// Any other style leaves all three colors 0, so text and background are fully
			// transparent.
			switch(barStyle) {
			case 0:
				colors.a = 0xFFFFFFFF;
				colors.b = 0xCC000000;
				colors.c = 0xCC444444;
				break;
			case 1:
				colors.a = 0xFF000000;
				colors.b = 0xCCFFFFFF;
				colors.c = 0xCCBBBBBB;
				break;
			default:
				break;
			}
			// One size serves as the bar's minimum height and the close button's width.
			int dp = q.b(50f);
			TextView promoTextView = new TextView(activity);
			promoTextView.setPadding(q.b(16f), q.b(4f), q.b(16f), q.b(4f));
			promoTextView.setText(ad.j());
			promoTextView.setTextColor(colors.a);
			TextView closeButton = new TextView(activity);
			closeButton.setTextSize(1, 28f);
			closeButton.setTextColor(colors.a);
			// Transparent normally, pressed color only while touched.
			cmn.a.a().a(closeButton, a(0, colors.c));
			closeButton.setGravity(17);
			closeButton.setText("\u00d7");
			closeButton.setOnClickListener(new w());
			LinearLayout bar = new LinearLayout(activity);
			bar.setTag(a_4);
			bar.setOrientation(0);
			cmn.a.a().a(bar, a(colors.b, colors.c));
			bar.setBaselineAligned(false);
			bar.setGravity(16);
			bar.setMinimumHeight(dp);
			// Width 0 with weight 1: the text takes whatever width the close button leaves.
			bar.addView(promoTextView, new LinearLayout.LayoutParams(0, -2, 1f));
			bar.addView(closeButton, new LinearLayout.LayoutParams(dp, -1));
			// The bar itself reacts to taps only when ad.o() holds; the close button always does.
			if(ad.o()) {
				bar.setOnClickListener(new x(activity, ad));
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
			// 80 is Gravity.BOTTOM.
			params.gravity = 80;
			layout.addView(bar, params);
			if(c == null) {
				c = new ArrayList();
			}
			// Weak references let bars of destroyed activities be collected; dismissal clears the
			// list.
			c.add(new WeakReference(bar));
			if(animate) {
				// Slides up from one bar height below its final place.
				TranslateAnimation a = new TranslateAnimation(1, 0f, 1, 0f, 1, 1f, 1, 0f);
				a.setDuration(200);
				a.setAnimationListener(new y());
				bar.startAnimation(a);
			}
		}
	}

	/**
	 * Dismisses every tracked bar and passes clicked on to t.a.
	 */
	static void access$1400(boolean clicked) {
		Iterator i;
		if(c != null) {
			i = c.iterator();
			while(i.hasNext()) {
				View bar = (View) ((WeakReference) i.next()).get();
				if(bar != null) {
					if(bar.getAnimation() != null) {
						bar.getAnimation().cancel();
					}
					// Bars already detached are skipped.
					if(bar.getParent() != null) {
						if(bar.isShown()) {
							TranslateAnimation animation = new TranslateAnimation(1, 0f, 1, 0f, 1, 0f, 1, 1f);
							animation.setDuration(200);
							bar.startAnimation(animation);
						}
						((ViewGroup) bar.getParent()).removeView(bar);
					}
				}
			}
			c.clear();
		}
		// Stays true until a slide-in ends, so the next bar waits 200 ms and animates.
		d = true;
		t.a(clicked);
	}

	/**
	 * Clears the dismissal flag; the result is always false.
	 */
	static boolean access$1500() {
		d = false;
		return false;
	}
}
