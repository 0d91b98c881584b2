package com.solnetix.meteoradares.radares.euskalmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.widget.ImageView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.util.ImageCache;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

import sites.SitesServer;

/** The three Euskalmet radars, opened from the main menu's Euskalmet dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadaresEKTest {

	@BeforeClass
	public static void servidor() throws Exception {
		SitesServer.start();
	}

	/**
	 * The screens keep their image cache in a static field, made on the folder of the application
	 * that first opened them; each test's application has its own folder, so each test starts anew.
	 */
	@Before
	public void cacheNueva() throws Exception {
		for (Class<?> clase : new Class<?>[] {RadarEKCAPPIActivity.class, RadarEKPPIActivity.class, RadarEKMAXActivity.class}) {
			Field cache = clase.getDeclaredField("mImageCache");
			cache.setAccessible(true);
			// Clearing the static field makes the next screen build its cache on this test's
			// application folder.
			cache.set(null, null);
		}
	}

	private static Activity menu(int item) throws Exception {
		return Launch.menu("btnRadarEuskalmet", String.valueOf(item));
	}

	/** The hour the screens give a frame's stamp: built in the device zone, read back as UTC. */
	private static String hora(String url) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Characters 90 to 99 of the URL hold the yyMMddHHmm stamp.
		return new SimpleDateFormat("HH:mm").format(utc.parse(url.substring(90, 100)));
	}

	/** The newest frame's stamp: the ten minutes 70-79 minutes back, from the device clock. */
	private static String ultimo() {
		Calendar cal = Calendar.getInstance();
		// The time is rounded down to the ten minutes and then moved back 70 minutes. For example,
		// 10:47 loses 7 + 70 minutes and becomes 09:30.
		cal.add(Calendar.MINUTE, -(cal.get(Calendar.MINUTE) % 10) - 70);
		return new SimpleDateFormat("yyMMddHHmm").format(cal.getTime());
	}

	/** The ten frames' titles, oldest first. */
	private static List<String> diezTitulos(Activity a, Class<?> clase, int titulo) throws Exception {
		List<String> titulos = new ArrayList<>();
		for (String url : (List<String>) clase.getField("listaURL").get(null)) titulos.add(hora(url) + "  " + a.getString(titulo));
		return titulos;
	}

	/** Taps Play, then the given buttons: the titles shown in turn until the animation has ended. */
	private static List<String> reproducir(Activity a, Class<?> clase, int... botones) throws Exception {
		// The title shown before Play is kept as the first entry.
		List<String> vistos = new ArrayList<>(Arrays.asList(a.getTitle().toString()));
		a.findViewById(R.id.btnPlay).performClick();
		for (int boton : botones) a.findViewById(boton).performClick();
		// The loop is bounded at 300 rounds of about 100 ms, roughly 30 s.
		for (int i = 0; i < 300; i++) {
			// Frames sent before the animation is seen to end are still shown by this idle.
			boolean acabada = !clase.getField("isShowingAnimation").getBoolean(null);
			shadowOf(Looper.getMainLooper()).idle();
			String titulo = a.getTitle().toString();
			// Only changes are recorded, so a title shown for several rounds appears once, but one
			// shown again later is added again.
			if (!titulo.equals(vistos.get(vistos.size() - 1))) vistos.add(titulo);
			if (acabada) break;
			Thread.sleep(100);
		}
		return vistos;
	}

	/**
	 * Connects the app as a device would: never from the main thread (NetworkOnMainThreadException),
	 * and each connection once paso lets it; restored with ProxySelector.setDefault.
	 */
	private static ProxySelector red(Semaphore paso) {
		return Launch.route(uri -> {
			if (Looper.getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
			paso.acquireUninterruptibly();
			paso.release();
			return Proxy.NO_PROXY;
		});
	}

	private static void vaciarCache() {
		// This clears the disk and memory caches kept under "images" for the current application.
		new ImageCache(RuntimeEnvironment.getApplication(), "images").clearCaches();
	}

	private static Bitmap bitmap(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.mapa)).getDrawable()).getBitmap();
	}

	@Test
	public void radaresDesdeElMenu() throws Exception {
		Class<?>[] clases = {RadarEKCAPPIActivity.class, RadarEKPPIActivity.class, RadarEKMAXActivity.class};
		int[] titulos = {R.string.s_tituloRadarEKCAPPI, R.string.s_tituloRadarEKPPI, R.string.s_tituloRadarEKMAX};
		String[] radares = {"K02", "K01", "K70"};
		for (int i = 0; i < 3; i++) {
			String antes = ultimo();
			Activity a = menu(i);
			// The stamp is taken before and after opening the screen, because a ten-minute
			// boundary can pass while it loads; the URL may match either one.
			String despues = ultimo();
			assertEquals(clases[i], a.getClass());
			List<String> urls = (List<String>) clases[i].getField("listaURL").get(null);
			assertEquals(10, urls.size());
			String url = urls.get(9);
			assertTrue(url, url.contains("/kapildui/" + radares[i] + antes) || url.contains(radares[i] + despues));
			assertEquals(hora(url) + "  " + a.getString(titulos[i]), a.getTitle().toString());
			// Shown cut and scaled to the view's height: CAPPI keeps 60% x 90%; PPI (whole-number scale) and
			// MAX drop 80 px at the top.
			Bitmap fuente = BitmapFactory.decodeStream(new URL(url).openStream());
			// The scale is the view height divided by the source height.
			float escala = (float) a.findViewById(R.id.mapa).getHeight() / fuente.getHeight();
			Bitmap mostrado = bitmap(a);
			if (i == 0) {
				assertEquals(fuente.getHeight() * 0.9f * escala, mostrado.getHeight(), 1.5f);
				assertEquals(fuente.getWidth() * 0.6f * escala, mostrado.getWidth(), 1.5f);
			} else if (i == 1) {
				// PPI truncates its scale to a whole number, so the height must match exactly. For
				// example, a scale of 2.7 becomes 2.
				assertEquals((fuente.getHeight() - 80) * (int) escala, mostrado.getHeight());
			} else {
				assertEquals((fuente.getHeight() - 80) * escala, mostrado.getHeight(), 1.5f);
			}
		}
	}

	@Test
	public void playRecorreLosDiezFotogramas() throws Exception {
		Activity a = menu(0);
		// Before Play the newest frame is shown; Play then steps from the oldest to the newest.
		List<String> esperados = diezTitulos(a, RadarEKCAPPIActivity.class, R.string.s_tituloRadarEKCAPPI);
		// The newest frame's title, index 9, comes first because it is shown before Play.
		esperados.add(0, esperados.get(9));
		assertEquals(esperados, reproducir(a, RadarEKCAPPIActivity.class));
	}

	@Test
	public void refrescarDuranteLaAnimacionNoLaCorta() throws Exception {
		Activity a = menu(2);
		List<String> diez = diezTitulos(a, RadarEKMAXActivity.class, R.string.s_tituloRadarEKMAX);
		// The refresh rebuilds the frame list while Play walks it; a frame shown during the rebuild
		// may be skipped, the later ones all show.
		List<String> vistos = reproducir(a, RadarEKMAXActivity.class, R.id.btnRefresh);
		// The first two frames may be skipped, since the rebuild can happen while they would be
		// shown.
		assertTrue(vistos.toString(), vistos.containsAll(diez.subList(2, 10)));
	}

	@Test
	public void fotogramaQueFaltaSeDescargaFueraDelHiloPrincipal() throws Exception {
		Class<?>[] clases = {RadarEKCAPPIActivity.class, RadarEKMAXActivity.class};
		int[] titulos = {R.string.s_tituloRadarEKCAPPI, R.string.s_tituloRadarEKMAX};
		for (int i = 0; i < 2; i++) {
			// Test index 0 opens CAPPI, menu item 0, and index 1 opens MAX, menu item 2; PPI is
			// not used here.
			Activity a = menu(i == 0 ? 0 : 2);
			List<String> diez = diezTitulos(a, clases[i], titulos[i]);
			// The frames are gone from the disk cache (as after a failed download), so Play has to fetch each.
			vaciarCache();
			// With one permit nothing waits; only the main-thread check applies.
			ProxySelector antes = red(new Semaphore(1));
			try {
				List<String> vistos = reproducir(a, clases[i]);
				assertTrue(vistos.toString(), vistos.containsAll(diez));
			} finally {
				ProxySelector.setDefault(antes);
			}
		}
	}

	@Test
	public void cerrarDuranteLaDescargaCancelaYCierraElDialogo() throws Exception {
		Class<?>[] clases = {RadarEKCAPPIActivity.class, RadarEKPPIActivity.class, RadarEKMAXActivity.class};
		int[] titulos = {R.string.s_tituloRadarEKCAPPI, R.string.s_tituloRadarEKPPI, R.string.s_tituloRadarEKMAX};
		for (int i = 0; i < 3; i++) {
			// With an empty cache the first frame has to be downloaded, so the refresh blocks on
			// paso.
			vaciarCache();
			Semaphore paso = new Semaphore(0);
			ProxySelector antes = red(paso);
			try {
				// The refresh that onCreate starts waits on its first download while the screen closes.
				ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) clases[i]).setup();
				Dialog dialogo = ShadowDialog.getLatestDialog();
				assertTrue(dialogo.isShowing());
				c.pause().stop().destroy();
				assertFalse(dialogo.isShowing());
				paso.release();
				while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				// The cancelled task showed no frame on the closed screen.
				assertEquals(c.get().getString(titulos[i]), c.get().getTitle().toString());
			} finally {
				// This frees a download still waiting if an assertion failed before the release
				// above.
				paso.release();
				ProxySelector.setDefault(antes);
			}
		}
	}

	@Test
	public void favoritoEntraYSaleDelMenu() throws Exception {
		Activity a = menu(2);
		a.findViewById(R.id.btnFavorito).performClick();
		// The stored entry is the menu label followed by the screen's class name.
		assertEquals(Arrays.asList("EK - Radar MAX " + RadarEKMAXActivity.class.getName()), Launch.storedFavourites());
		assertEquals(R.drawable.ic_menu_star_on, estrella(a));
		a.finish();
		Launch.settle();
		// The menu shows only the label.
		assertEquals("EK - Radar MAX", Launch.favourites().get(0));
		Launch.tap("0");
		a = Launch.activity();
		assertEquals(RadarEKMAXActivity.class, a.getClass());
		assertEquals(R.drawable.ic_menu_star_on, estrella(a));
		a.findViewById(R.id.btnFavorito).performClick();
		assertTrue(Launch.storedFavourites().isEmpty());
		assertEquals(R.drawable.ic_menu_star, estrella(a));
	}

	private static int estrella(Activity a) {
		// This is the resource id the star's drawable was created from.
		return shadowOf(((ImageView) a.findViewById(R.id.btnFavorito)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sinConexionAvisaYNoDescarga() throws Exception {
		Launch.offline();
		Activity a = menu(1);
		assertEquals(RadarEKPPIActivity.class, a.getClass());
		AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alerta.isShowing());
		assertEquals(a.getString(R.string.s_alerta_conexion), shadowOf(alerta).getMessage().toString());
		assertEquals(a.getString(R.string.s_tituloRadarEKPPI), a.getTitle().toString());
		// No frame was ever set on the map.
		assertNull(((ImageView) a.findViewById(R.id.mapa)).getDrawable());
	}
}
