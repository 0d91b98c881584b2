/*
 * Stand-in for the AppBrain SDK helper that gives u.java an activity's content frame
 * (android.R.id.content), or null when there is none.
 */
package cmn;

import android.app.Activity;
import android.widget.FrameLayout;

public final class af {
	private af() {
	}

	public static FrameLayout a(Activity activity) {
		return (FrameLayout) activity.findViewById(android.R.id.content);
	}
}
