/*
 * Drives the two MeteoCat satellite screens, item "2" of the MeteoCat menu, with PANTALLAS and
 * TITULOS paired by index: the screen class and its title string. A screen loads its image only
 * when Refresh is tapped. The tests check that the image is scaled to the view's height, that a
 * failed refresh keeps the earlier bitmap, that closing during a download closes its dialog, and
 * that the offline alert shows.
 */
package com.solnetix.meteoradares.radares.meteocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sites.SitesServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatelitMeteoCatTest {

	/**
	 * Index i matches menu item i and the title in TITULOS[i].
	 */
	private static final Class<?>[] PANTALLAS = { RadarCatVisibleActivity.class, RadarCatInfActivity.class };
	private static final int[] TITULOS = { R.string.s_tituloRadarVisibleMCatalunya, R.string.s_tituloRadarInfMCatalunya };

	@BeforeClass
	public static void servidor() throws Exception {
		// Runs once before the first test of the class.
		SitesServer.start();
	}

	@Test
	public void satelitesDesdeElMenuCarganAlActualizar() throws Exception {
		for (int i = 0; i < 2; i++) {
			assertEquals(PANTALLAS[i], Launch.menu("btnRadarMeteoCat", "2", String.valueOf(i)).getClass());
			ImageView mapa = Launch.activity().findViewById(R.id.mapa);
			// Nothing is shown until Refresh is tapped.
			assertNull(mapa.getDrawable());
			Launch.tap("btnRefresh");
			// cut and scaled to the height of the view
			Bitmap imagen = ((BitmapDrawable) mapa.getDrawable()).getBitmap();
			// The image's height must be within 1 px of the view's height.
			assertEquals(mapa.getHeight(), imagen.getHeight(), 1);
			assertEquals(RuntimeEnvironment.getApplication().getString(TITULOS[i]), Launch.activity().getTitle());
		}
	}

	@Test
	public void unaDescargaFallidaTrasOtraBuenaDejaLaImagenAnterior() throws Exception {
		Launch.menu("btnRadarMeteoCat", "2", "0");
		Launch.tap("btnRefresh");
		ImageView mapa = Launch.activity().findViewById(R.id.mapa);
		Bitmap antes = ((BitmapDrawable) mapa.getDrawable()).getBitmap();
		// the site cannot be reached (a proxy on a closed port), though the device is online
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		// The proxy properties are cleared even on failure, so later tests connect directly.
		try {
			Launch.tap("btnRefresh");
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		Bitmap despues = ((BitmapDrawable) mapa.getDrawable()).getBitmap();
		assertFalse(despues.isRecycled());
		// The same Bitmap object stays in place and has not been recycled.
		assertSame(antes, despues);
	}

	@Test
	public void cerrarDuranteLaDescargaLaCancelaYCierraSuDialogo() throws Exception {
		for (Class<?> pantalla : PANTALLAS) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(pantalla.asSubclass(Activity.class)).setup();
			// The refresh opens a download dialog, which is read next.
			c.get().findViewById(R.id.btnRefresh).performClick();
			Dialog dialogo = ShadowDialog.getLatestDialog();
			assertTrue(dialogo.isShowing());
			c.pause().stop().destroy();
			assertFalse(dialogo.isShowing());
			// Lets the cancelled task finish before the next screen is built.
			Launch.settle();
		}
	}

	@Test
	public void sinConexionActualizarMuestraElAviso() throws Exception {
		Launch.offline();
		for (Class<?> pantalla : PANTALLAS) {
			Launch.start(new Intent(RuntimeEnvironment.getApplication(), pantalla));
			Launch.tap("btnRefresh");
			AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(aviso.isShowing());
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.s_alerta_conexion),
					shadowOf(aviso).getMessage().toString());
			// Offline, Refresh shows the alert and sets no image.
			assertNull(((ImageView) Launch.activity().findViewById(R.id.mapa)).getDrawable());
		}
	}
}
