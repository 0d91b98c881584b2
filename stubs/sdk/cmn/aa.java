/*
 * Stand-in for the AppBrain SDK's image loader used by com.appbrain.d.h: reads the image at a URL
 * on a background thread and hands the decoded Bitmap to the callback on the main thread. When the
 * image cannot be read or decoded the callback is not called.
 */
package cmn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class aa {
	private aa() {
	}

	/** owner is not used here (h.java passes null). */
	public static void a(Object owner, final String url, final p callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
				}
				if (bitmap != null) {
					final Bitmap result = bitmap;
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.a(result);
						}
					});
				}
			}
		}).start();
	}
}
