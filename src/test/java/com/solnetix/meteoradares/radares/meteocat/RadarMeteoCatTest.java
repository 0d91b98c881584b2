/*
 * Drives the MeteoCat radar screen under Robolectric: opened from the menu, it downloads 66 tiles
 * into the "images" disk cache, combines them into frames "combined0" to "combined10" in the "Cat"
 * ImageCache, and plays them, putting each frame's hour before two spaces in the title. animacion
 * idles the main looper and records those hours while the static
 * RadarMeteoCatActivity.isShowingAnimation flag is set, and hora computes the hour a frame should
 * show. retener, which the forecast tests also use, routes every request through Launch.route and
 * holds matching ones on a latch until released, and setting the default ProxySelector back to
 * DIRECTO ends that routing. Tests cover Play, refreshing mid-animation, an unreadable tile,
 * leaving during the download, offline use and favourites.
 */
package com.solnetix.meteoradares.radares.meteocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import sites.SitesServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarMeteoCatTest {

	@BeforeClass
	public static void servidor() throws Exception {
		// Runs once before the first test of the class.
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
		// The newest hour is checked against the clock both before and after, since a 6-minute
		// boundary may pass during the animation. For example, at 10:35:50 hora gives 10:24, and
		// at 10:36:10 it gives 10:30.
		long t = hora(antes).equals(ultima) ? antes : despues;
		List<String> esperadas = new ArrayList<>();
		// Eleven hours, oldest first, 6 minutes apart. With 10:24 as the newest, the oldest is
		// 09:24.
		for (int i = 10; i >= 0; i--) {
			esperadas.add(hora(t - i * 360000L));
		}
		assertEquals(esperadas.get(10), ultima);
		assertEquals(esperadas.get(0), horas.get(0));
		// Polling every 50 ms can miss frames, so the test only requires a subset of more than
		// five.
		assertTrue(horas.toString(), esperadas.containsAll(horas) && horas.size() > 5);
		assertEquals(ultima + "  " + texto(R.string.s_tituloRadarMCatalunya), Launch.activity().getTitle());
		ImageView mapa = Launch.activity().findViewById(R.id.mapa);
		assertEquals(1024, ((BitmapDrawable) mapa.getDrawable()).getBitmap().getWidth());
		// the 66 tiles, downloaded to disk, are combined into 11 frames over the background
		DiskLruCache tiles = DiskLruCache.openCache(Launch.activity(), DiskLruCache.getDiskCacheDir(Launch.activity(), "images"), 0);
		// 66 URLs make 6 tiles for each of the 11 frames.
		assertEquals(66, RadarMeteoCatActivity.listaURL.size());
		for (String url : RadarMeteoCatActivity.listaURL) {
			assertTrue(url, tiles.containsKey(url));
		}
		ImageCache cat = new ImageCache(Launch.activity(), "Cat");
		for (int i = 0; i < 11; i++) {
			assertNotNull("combined" + i, cat.getBitmapFromDiskCache("combined" + i));
		}
		// No twelfth combined frame, so there are exactly 11.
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
	public void actualizarDuranteLaAnimacionVuelveAMostrarla() throws Exception {
		radarDesdeElMenu();
		// Waits up to 60 s for the animation to begin, idling the main looper every 50 ms.
		for (long fin = System.currentTimeMillis() + 60000; !RadarMeteoCatActivity.isShowingAnimation
				&& System.currentTimeMillis() < fin; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(1500); // a frame message waits on the UI thread
		Launch.activity().findViewById(R.id.btnRefresh).performClick();
		Launch.settle();
		List<String> horas = animacion();
		// After the refresh, another full animation of more than five frames must run.
		assertTrue(horas.toString(), horas.size() > 5);
	}

	@Test
	public void unaTeselaIlegibleNoRompeLaAnimacion() throws Exception {
		// the first tile of the oldest frame, and of the next should the newest time move on, is no image
		long ultima = System.currentTimeMillis() / 360000 * 360000 - 360000;
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		DiskLruCache tiles = DiskLruCache.openCache(RuntimeEnvironment.getApplication(),
				DiskLruCache.getDiskCacheDir(RuntimeEnvironment.getApplication(), "images"), 0);
		// Two frames: the oldest, 60 minutes before the newest, and the one 6 minutes after it.
		for (long t = ultima - 3600000; t <= ultima - 3240000; t += 360000) {
			// The tile's cache file is written with text in place of a PNG, so the download is
			// skipped and decoding fails.
			try (FileOutputStream out = new FileOutputStream(tiles.createFilePath("http://www.meteo.cat/servmet/radar/animacio/tiles/radar/"
					+ f.format(t) + "/07/000/000/063/000/000/079.png"))) {
				out.write("no es una imagen".getBytes());
			}
		}
		radarDesdeElMenu();
		animacion();
		// animacion has already asserted that the animation ran, and the screen must still be the
		// radar.
		assertTrue(Launch.activity() instanceof RadarMeteoCatActivity);
	}

	@Test
	public void salirDuranteLaDescargaCierraElDialogoYNoRompeLasDescargas() throws Exception {
		File[] viejas = DiskLruCache.getDiskCacheDir(RuntimeEnvironment.getApplication(), "images").listFiles();
		for (int i = 0; viejas != null && i < viejas.length; i++) {
			viejas[i].delete(); // so that each tile is downloaded
		}
		List<Throwable> fallos = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions that escape any thread, such as the download threads.
		Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> fallos.add(e));
		AtomicInteger retenidas = new AtomicInteger();
		CountDownLatch suelta = retener("/tiles/", retenidas);
		try {
			ActivityController<RadarMeteoCatActivity> c = Robolectric.buildActivity(RadarMeteoCatActivity.class).setup();
			Dialog dialogo = ShadowDialog.getLatestDialog();
			// leave while the 66 tile downloads are under way
			for (long fin = System.currentTimeMillis() + 60000; retenidas.get() < 66 && System.currentTimeMillis() < fin; ) {
				Thread.sleep(50);
			}
			// Pausing alone must close the dialog, so its state is read before the downloads are
			// released.
			c.pause();
			boolean abierto = dialogo.isShowing();
			suelta.countDown();
			// Gives the released downloads 3 s to finish while the activity is only paused.
			Launch.await(3000);
			c.stop().destroy();
			assertTrue(fallos.size() + " downloads failed, as " + (fallos.isEmpty() ? "" : fallos.get(0)), fallos.isEmpty());
			assertFalse(abierto);
		} finally {
			// The hold, the proxy selector and the handler are restored even if an assertion
			// failed.
			suelta.countDown();
			ProxySelector.setDefault(DIRECTO);
			Thread.setDefaultUncaughtExceptionHandler(antes);
		}
	}

	@Test
	public void sinConexionMuestraElAvisoYNoDescarga() throws Exception {
		Launch.offline();
		Launch.start(new Intent(RuntimeEnvironment.getApplication(), RadarMeteoCatActivity.class));
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aviso.isShowing());
		assertEquals(texto(R.string.s_alerta_conexion), shadowOf(aviso).getMessage().toString());
		// Offline, no image is set and the title has no hour.
		assertNull(((ImageView) Launch.activity().findViewById(R.id.mapa)).getDrawable());
		assertEquals(texto(R.string.s_tituloRadarMCatalunya), Launch.activity().getTitle());
	}

	@Test
	public void laEstrellaPoneYQuitaElRadarDeFavoritos() throws Exception {
		radarDesdeElMenu();
		animacion();
		Launch.tap("btnFavorito");
		volverAlMenu();
		// The radar's favourite label.
		assertEquals("[MC - Radar]", Launch.favourites().toString());
		Launch.tap("0");
		assertTrue(Launch.activity() instanceof RadarMeteoCatActivity);
		// The animation must end before the star is tapped again.
		animacion();
		Launch.tap("btnFavorito");
		volverAlMenu();
		assertEquals("[]", Launch.favourites().toString());
	}

	/**
	 * The default selector when the class loads. Restoring it ends the routing that retener sets
	 * up.
	 */
	static final ProxySelector DIRECTO = ProxySelector.getDefault();

	/**
	 * Holds each request whose path contains the given part before it connects, until the latch
	 * is counted down, and counts them. ProxySelector.setDefault(DIRECTO) ends it.
	 */
	static CountDownLatch retener(String parte, AtomicInteger retenidas) {
		CountDownLatch suelta = new CountDownLatch(1);
		Launch.route(uri -> {
			// Only requests whose path contains the given part are held. All others connect at
			// once.
			if (uri.getPath().contains(parte)) {
				retenidas.incrementAndGet();
				try {
					// The wait gives up after 60 s. The timeout result is ignored, and the request
					// then goes ahead.
					suelta.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// a cancelled task goes on at once
				}
			}
			return Proxy.NO_PROXY;
		});
		return suelta;
	}

	private static void radarDesdeElMenu() throws Exception {
		// The path is MeteoCat, item "0" (radar).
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
		// Polls every 50 ms for up to 120 s.
		for (long fin = System.currentTimeMillis() + 120000; System.currentTimeMillis() < fin; Thread.sleep(50)) {
			String titulo = Launch.activity().getTitle().toString();
			// Records a title only when it changes and carries an hour before the two spaces.
			if (!titulo.equals(visto) && titulo.contains("  ")) {
				horas.add(titulo.substring(0, titulo.indexOf("  ")));
			}
			visto = titulo;
			// Breaks one pass after the flag clears, so the last idle has shown the final frames.
			if (acabada) {
				break;
			} else if (RadarMeteoCatActivity.isShowingAnimation) {
				empezada = true;
			} else if (empezada) {
				acabada = true; // one more idle shows the frames sent before the end
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if, within 120 s, the flag was never set and then cleared.
		assertTrue("the animation ran", acabada && !RadarMeteoCatActivity.isShowingAnimation);
		return horas;
	}

	private static void volverAlMenu() throws Exception {
		Launch.tap("back");
		assertTrue(Launch.activity() instanceof RadaresActivity);
	}

	private static String hora(long ahora) {
		// Floors to 6 minutes (360000 ms), then steps back one frame, formatted in the JVM's
		// default zone. For example, 10:35:50 gives "10:24".
		return new SimpleDateFormat("HH:mm").format(ahora / 360000 * 360000 - 360000);
	}

	private static String texto(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
