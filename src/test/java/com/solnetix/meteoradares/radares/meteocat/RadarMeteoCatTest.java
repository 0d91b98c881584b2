package com.solnetix.meteoradares.radares.meteocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.RadaresActivity;
import com.solnetix.meteoradares.util.DiskLruCache;
import com.solnetix.meteoradares.util.ImageCache;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import sites.SitesServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarMeteoCatTest {

	@BeforeClass
	public static void servidor() throws Exception {
		SitesServer.start();
	}

	@Test
	public void radarDesdeElMenuMuestraLasOnceImagenesDeLaUltimaHora() throws Exception {
		long antes = System.currentTimeMillis();
		radarDesdeElMenu();
		List<String> horas = animacion();
		long despues = System.currentTimeMillis();

		// The newest frame is the JSON's dataUltimaImatge: now floored to 6 min, minus 6 min.
		String ultima = horas.get(horas.size() - 1);
		long t = hora(antes).equals(ultima) ? antes : despues;
		List<String> esperadas = new ArrayList<>();
		for (int i = 10; i >= 0; i--) {
			esperadas.add(hora(t - i * 360000L));
		}
		assertEquals(esperadas.get(10), ultima);
		assertEquals(esperadas.get(0), horas.get(0));
		assertTrue(horas.toString(), esperadas.containsAll(horas) && horas.size() > 5);
		assertEquals(ultima + "  " + texto(R.string.s_tituloRadarMCatalunya), Launch.activity().getTitle());
		ImageView mapa = Launch.activity().findViewById(R.id.mapa);
		assertEquals(1024, ((BitmapDrawable) mapa.getDrawable()).getBitmap().getWidth());
		// the 66 tiles, downloaded to disk, are combined into 11 frames over the background
		DiskLruCache tiles = DiskLruCache.openCache(Launch.activity(), DiskLruCache.getDiskCacheDir(Launch.activity(), "images"), 0);
		assertEquals(66, RadarMeteoCatActivity.listaURL.size());
		for (String url : RadarMeteoCatActivity.listaURL) {
			assertTrue(url, tiles.containsKey(url));
		}
		ImageCache cat = new ImageCache(Launch.activity(), "Cat");
		for (int i = 0; i < 11; i++) {
			assertNotNull("combined" + i, cat.getBitmapFromDiskCache("combined" + i));
		}
		assertNull(cat.getBitmapFromDiskCache("combined11"));
	}

	@Test
	public void playRepiteLaAnimacionDesdeLasImagenesCombinadas() throws Exception {
		radarDesdeElMenu();
		List<String> primera = animacion();
		String ultima = primera.get(primera.size() - 1);
		Launch.activity().findViewById(R.id.btnPlay).performClick();
		List<String> otra = animacion();
		// from the newest frame back to the oldest, then on to the newest again
		assertEquals(ultima, otra.get(0));
		assertEquals(primera.get(0), otra.get(1));
		assertEquals(ultima, otra.get(otra.size() - 1));
	}

	@Test
	public void sinConexionMuestraElAvisoYNoDescarga() throws Exception {
		Launch.offline();
		Launch.start(new Intent(RuntimeEnvironment.getApplication(), RadarMeteoCatActivity.class));
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aviso.isShowing());
		assertEquals(texto(R.string.s_alerta_conexion), shadowOf(aviso).getMessage().toString());
		assertNull(((ImageView) Launch.activity().findViewById(R.id.mapa)).getDrawable());
		assertEquals(texto(R.string.s_tituloRadarMCatalunya), Launch.activity().getTitle());
	}

	@Test
	public void laEstrellaPoneYQuitaElRadarDeFavoritos() throws Exception {
		radarDesdeElMenu();
		animacion();
		Launch.tap("btnFavorito");
		volverAlMenu();
		assertEquals("[MC - Radar]", Launch.favourites().toString());
		Launch.tap("0");
		assertTrue(Launch.activity() instanceof RadarMeteoCatActivity);
		animacion();
		Launch.tap("btnFavorito");
		volverAlMenu();
		assertEquals("[]", Launch.favourites().toString());
	}

	private static void radarDesdeElMenu() throws Exception {
		assertTrue(Launch.menu("btnRadarMeteoCat", "0") instanceof RadarMeteoCatActivity);
	}

	/**
	 * Runs the looper until an animation has started and ended; the frame hours the title showed,
	 * starting with the one it showed before.
	 */
	private static List<String> animacion() throws Exception {
		List<String> horas = new ArrayList<>();
		String visto = "";
		boolean empezada = false, acabada = false;
		for (long fin = System.currentTimeMillis() + 120000; System.currentTimeMillis() < fin; Thread.sleep(50)) {
			String titulo = Launch.activity().getTitle().toString();
			if (!titulo.equals(visto) && titulo.contains("  ")) {
				horas.add(titulo.substring(0, titulo.indexOf("  ")));
			}
			visto = titulo;
			if (acabada) {
				break;
			} else if (RadarMeteoCatActivity.isShowingAnimation) {
				empezada = true;
			} else if (empezada) {
				acabada = true; // one more idle shows the frames sent before the end
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the animation ran", acabada && !RadarMeteoCatActivity.isShowingAnimation);
		return horas;
	}

	private static void volverAlMenu() throws Exception {
		Launch.tap("back");
		assertTrue(Launch.activity() instanceof RadaresActivity);
	}

	private static String hora(long ahora) {
		return new SimpleDateFormat("HH:mm").format(ahora / 360000 * 360000 - 360000);
	}

	private static String texto(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
