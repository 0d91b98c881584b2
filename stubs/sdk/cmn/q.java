/*
 * Stand-in for the AppBrain SDK helper that turns dp into pixels for u.java (screen density).
 */
package cmn;

import android.content.res.Resources;

public final class q {
	private q() {
	}

	public static int b(float dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
