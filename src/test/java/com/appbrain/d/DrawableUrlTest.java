/*
 * Checks that h, built from an activity and a file URI, starts at level 1 with a ColorDrawable as
 * its current drawable. Once loading is done it should report level 10 and a BitmapDrawable of the
 * image's size. Each test writes a 40 by 30 PNG to a temporary folder, so no network is involved.
 */
package com.appbrain.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DrawableUrlTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	private h cargar() throws Exception {
		File png = carpeta.newFile("promo.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return new h(activity, png.toURI().toString());
	}

	private static void esperarCarga(h drawable) throws InterruptedException {
		long limite = System.currentTimeMillis() + 10000;
		// Polls every 10 ms for up to 10 seconds, idling the main looper so that results posted
		// from a loading thread get delivered. On timeout it returns quietly and leaves the
		// failure to the caller's assertions.
		while (drawable.getLevel() != 10 && System.currentTimeMillis() < limite) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void muestraMarcadorHastaCargarLaImagenYLuegoLaImagen() throws Exception {
		h drawable = cargar();

		assertEquals(1, drawable.getLevel());
		assertTrue(drawable.getCurrent() instanceof ColorDrawable);

		esperarCarga(drawable);
		assertEquals(10, drawable.getLevel());
		Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
	}

	@Test
	public void otroNivelNoLaDevuelveAlMarcador() throws Exception {
		h drawable = cargar();
		esperarCarga(drawable);

		// A later setLevel(0) is expected to be ignored: the level stays 10 and the image stays
		// the current drawable.
		drawable.setLevel(0);
		assertEquals(10, drawable.getLevel());
		assertTrue(drawable.getCurrent() instanceof BitmapDrawable);
	}
}
