/*
 * Stand-in for the AppBrain SDK helper that u.java uses to set a view's background drawable.
 */
package cmn;

import android.graphics.drawable.Drawable;
import android.view.View;

public class a {
	private static final a INSTANCE = new a();

	private a() {
	}

	public static a a() {
		return INSTANCE;
	}

	public void a(View view, Drawable background) {
		view.setBackground(background);
	}
}
