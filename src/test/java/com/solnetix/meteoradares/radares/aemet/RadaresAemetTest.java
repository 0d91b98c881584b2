/*
 * Drives the AEMET rain-radar and satellite screens the way a user reaches them from the main
 * menu, under Robolectric, against a site server started once for the class. The tests read each
 * screen's static frame list by reflection. They derive the expected title time from the UTC stamp
 * in the newest frame's file name, then check the title, the shown bitmap, refresh and Play, drag
 * and pinch, offline alerts and favourites. Network routing is swapped with Launch.route and put
 * back with ProxySelector.setDefault in finally blocks, so a failing test does not leave its
 * routing for the next one.
 */
package com.solnetix.meteoradares.radares.aemet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.RadaresActivity;
import com.solnetix.meteoradares.util.DiskLruCache;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import sites.SitesServer;

/** AEMET rain radar and visible/infrared satellites, started from the main menu as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadaresAemetTest {

	/**
	 * Runs once before any test, so every test in the class shares one server.
	 */
	@BeforeClass
	public static void servidor() throws Exception {
		SitesServer.start();
	}

	/** The frames the screen keeps (its static list), as URLs. */
	private static List<?> frames(Class<?> screen) throws Exception {
		// The field is static, so get(null) reads it without an activity instance; if it were not
		// static, the read would throw.
		Field f = screen.getDeclaredField("listaImagenes");
		f.setAccessible(true);
		return (List<?>) f.get(null);
	}

	private static String url(Object imagen) throws Exception {
		// The element type is only known as Object here, so getUrl is looked up on the runtime
		// class; getMethod finds only public methods.
		return (String) imagen.getClass().getMethod("getUrl").invoke(imagen);
	}

	/** HH:mm (device zone) of the yyyyMMddHHmm UTC stamp in a frame's file name. */
	private static String hora(Object imagen) throws Exception {
		String u = url(imagen);
		// The file name is the text after the last slash; its first 12 characters must be the
		// yyyyMMddHHmm stamp, or substring throws.
		String nombre = u.substring(u.lastIndexOf('/') + 1);
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Parsed as UTC and formatted in the device's default zone. For example, a stamp ending in
		// 1230 shows as 13:30 in a zone one hour ahead.
		return new SimpleDateFormat("HH:mm").format(utc.parse(nombre.substring(0, 12)));
	}

	private static boolean muestraImagen(Activity a) {
		ImageView mapa = (ImageView) a.findViewById(R.id.mapa);
		// False for a null drawable, for a drawable of another type, or for a BitmapDrawable with
		// no bitmap.
		return mapa.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) mapa.getDrawable()).getBitmap() != null;
	}

	@Test
	public void radarDeUnaCiudadMuestraLaUltimaDeSus12Imagenes() throws Exception {
		Activity a = Launch.menu("btnRadarAEMET", "0", "1");
		assertTrue(a instanceof RadarLluviaActivity);
		List<?> frames = frames(RadarLluviaActivity.class);
		assertEquals(12, frames.size());
		// The newest frame is index 11 of the 12, and its suffix ties the list to the radar that
		// was picked.
		assertTrue(url(frames.get(11)).endsWith("_r8ba.gif"));
		// The rain-radar title joins the time and the radar name with " - ".
		assertEquals(hora(frames.get(11)) + " - Radar Barcelona", a.getTitle().toString());
		assertTrue(muestraImagen(a));
	}

	@Test
	public void satelitesVisibleEInfrarrojoMuestranSuUltimaImagen() throws Exception {
		Activity a = Launch.menu("btnRadarAEMET", "3", "0");
		assertTrue(a instanceof RadarVisibleActivity);
		List<?> frames = frames(RadarVisibleActivity.class);
		assertEquals(12, frames.size());
		// Satellite titles join the time and the title string with two spaces, not " - ".
		assertEquals(hora(frames.get(11)) + "  " + a.getString(R.string.s_tituloRadarVisible), a.getTitle().toString());
		assertTrue(muestraImagen(a));

		a = Launch.menu("btnRadarAEMET", "3", "1");
		assertTrue(a instanceof RadarInfrarrojosActivity);
		frames = frames(RadarInfrarrojosActivity.class);
		// The infrared screen keeps 14 frames, so its newest frame is index 13.
		assertEquals(14, frames.size());
		assertEquals(hora(frames.get(13)) + "  " + a.getString(R.string.s_tituloRadarInfrarrojos), a.getTitle().toString());
		assertTrue(muestraImagen(a));
	}

	/** Refresh reloads the 12 frames; Play steps through them in order and ends on the newest. */
	@Test
	public void refreshRecargaYPlayRecorreLasImagenes() throws Exception {
		Activity a = Launch.menu("btnRadarAEMET", "0", "0");
		List<?> antes = frames(RadarLluviaActivity.class);
		String ultima = hora(antes.get(11));
		assertEquals(ultima + " - Radar Península", a.getTitle().toString());

		Launch.tap("btnRefresh");
		List<?> frames = frames(RadarLluviaActivity.class);
		// Refresh must put a new list object in the static field; antes still points to the old
		// one.
		assertNotSame(antes, frames);
		assertEquals(12, frames.size());
		assertEquals(hora(frames.get(11)) + " - Radar Península", a.getTitle().toString());

		List<String> titulos = play(a);
		List<String> esperados = new ArrayList<String>();
		for (Object f : frames) esperados.add(hora(f) + " - Radar Península");
		assertTrue(titulos.size() >= 3);
		// Play must start within the first ten frames. Each later title must have a strictly
		// higher index, so the frames were shown in ascending order.
		assertTrue(esperados.indexOf(titulos.get(0)) < 10);
		for (int i = 1; i < titulos.size(); i++) {
			assertTrue(esperados.indexOf(titulos.get(i)) > esperados.indexOf(titulos.get(i - 1)));
		}
		// The last frame shown is the newest, index 11.
		assertEquals(esperados.get(11), a.getTitle().toString());
	}

	/** Taps Play and waits for the animation to end: the titles shown, in order. */
	private static List<String> play(Activity a) throws Exception {
		Launch.tap("btnPlay");
		List<String> titulos = new ArrayList<String>();
		// Polls at most 200 times, 100 ms apart, while the static flag is set. Each pass idles the
		// main looper so posted frame changes run. Titles are recorded only once, so a frame that
		// stays on screen across passes counts once.
		for (int i = 0; i < 200 && RadarLluviaActivity.isShowingAnimation; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!titulos.contains(a.getTitle().toString())) titulos.add(a.getTitle().toString());
			Thread.sleep(100);
		}
		// One last idle runs anything posted after the flag was cleared, before the flag is
		// asserted false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(RadarLluviaActivity.isShowingAnimation);
		return titulos;
	}

	/** A frame missing from the cache is downloaded off the main thread during Play, then shown. */
	@Test
	public void unaImagenQueFaltaSeDescargaFueraDelHiloPrincipal() throws Exception {
		Activity a = Launch.menu("btnRadarAEMET", "0", "0");
		Object primera = frames(RadarLluviaActivity.class).get(0);
		File cache = DiskLruCache.getDiskCacheDir(a, "images");
		// createFilePath maps the frame URL to its file in the cache folder. delete returns false
		// when the file is absent, so the assert also proves the oldest frame was cached.
		assertTrue(new File(DiskLruCache.openCache(a, cache, 0).createFilePath(url(primera))).delete());
		final List<URI> enElHiloPrincipal = new ArrayList<URI>();
		// The callback sees each connection's URI. It records the ones made on the main thread and
		// sends every connection direct.
		ProxySelector antes = Launch.route(uri -> {
			if (Looper.getMainLooper().isCurrentThread()) enElHiloPrincipal.add(uri);
			return Proxy.NO_PROXY;
		});
		List<String> titulos;
		try {
			titulos = play(a);
		} finally {
			// Restored even when play throws, so later tests keep the earlier routing.
			ProxySelector.setDefault(antes);
		}
		assertEquals(Collections.emptyList(), enElHiloPrincipal);
		// The deleted oldest frame's title appears, so it was fetched again and shown.
		assertTrue(titulos.contains(hora(primera) + " - Radar Península"));
	}

	/** Leaving a screen while its images load closes the loading dialog with it. */
	@Test
	public void salirMientrasCargaCierraElDialogo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each screen gets radarElegido "0". The leave-while-loading check itself is shared with
		// the forecast tests.
		PrediccionesAemetTest.salirMientrasCarga(new Intent(app, RadarLluviaActivity.class).putExtra("radarElegido", "0"),
				new Intent(app, RadarInfrarrojosActivity.class).putExtra("radarElegido", "0"),
				new Intent(app, RadarVisibleActivity.class).putExtra("radarElegido", "0"));
	}

	/** One finger drags the map, two fingers moving apart zoom it. */
	@Test
	public void arrastrarYPellizcarMuevenElMapa() throws Exception {
		Activity a = Launch.menu("btnRadarAEMET", "0", "0");
		ImageView mapa = (ImageView) a.findViewById(R.id.mapa);
		float[] v = new float[9];
		// getValues fills the 9-value array; MTRANS_X and MSCALE_X are the horizontal translation
		// and scale before any touch.
		new Matrix(mapa.getImageMatrix()).getValues(v);
		float x0 = v[Matrix.MTRANS_X], escala0 = v[Matrix.MSCALE_X];

		toque(mapa, MotionEvent.ACTION_DOWN, 100, 100);
		toque(mapa, MotionEvent.ACTION_MOVE, 140, 100);
		toque(mapa, MotionEvent.ACTION_UP, 140, 100);
		mapa.getImageMatrix().getValues(v);
		// The finger moved from x=100 to x=140, so the image must shift 40 px, within 0.5.
		assertEquals(x0 + 40, v[Matrix.MTRANS_X], 0.5f);

		toque(mapa, MotionEvent.ACTION_DOWN, 100, 100);
		// A second finger goes down; its pointer index 1 is shifted into the action's index bits.
		// The fingers are at x=100 and x=200, 100 px apart.
		toque(mapa, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		// The fingers move to x=50 and x=250, 200 px apart. That is twice the starting distance,
		// so the scale must double.
		toque(mapa, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		mapa.getImageMatrix().getValues(v);
		assertEquals(escala0 * 2, v[Matrix.MSCALE_X], 0.01f);
	}

	private static void toque(ImageView mapa, int accion, float... xy) {
		// xy holds x,y pairs, one pair per pointer; an odd trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time equals event time. Meta and button state are 0, precision is 1 on both axes,
		// and device, edge flags, source and flags are 0.
		MotionEvent e = MotionEvent.obtain(t, t, accion, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		mapa.dispatchTouchEvent(e);
		// Returns the event to MotionEvent's pool once it has been dispatched.
		e.recycle();
	}

	/** Without a network each screen tells so instead of loading. */
	@Test
	public void sinConexionCadaPantallaLoAvisa() throws Exception {
		Launch.offline();
		// Three menu paths: a rain radar and both satellites.
		for (String[] taps : new String[][] { { "0", "3" }, { "3", "0" }, { "3", "1" } }) {
			Activity a = Launch.menu("btnRadarAEMET", taps[0], taps[1]);
			AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alerta.isShowing());
			assertEquals(a.getString(R.string.s_alerta_conexion), shadowOf(alerta).getMessage().toString());
			assertFalse(muestraImagen(a));
		}
	}

	/**
	 * The star adds the screen to the main menu's Favoritos, which reopens it with its radar;
	 * a second tap removes it.
	 */
	@Test
	public void laEstrellaAnadeYQuitaElFavoritoDelMenu() throws Exception {
		// Stars the radar picked as item 4, backs out twice, then stars the visible satellite and
		// returns to the main menu.
		Launch.menu("btnRadarAEMET", "0", "4", "btnFavorito", "back", "back", "btnRadarAEMET", "3", "0", "btnFavorito", "back");
		assertTrue(Launch.activity() instanceof RadaresActivity);
		Launch.tap("btnFavoritos");
		AlertDialog favoritos = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, favoritos.getListView().getCount());
		// Favourites are listed in the order they were added.
		assertEquals("AE - Radar Bizkaia", favoritos.getListView().getItemAtPosition(0));
		assertEquals("AE - Satélite visible", favoritos.getListView().getItemAtPosition(1));

		Launch.tap("0");
		Activity a = Launch.activity();
		assertTrue(a instanceof RadarLluviaActivity);
		assertTrue(a.getTitle().toString().endsWith(" - Radar Bizkaia"));
		// The Bizkaia frames end in _r8ss.gif, so opening the favourite restored the chosen radar,
		// not only the screen.
		assertTrue(url(frames(RadarLluviaActivity.class).get(11)).endsWith("_r8ss.gif"));
		// A second tap on the star removes the favourite, leaving only the satellite.
		Launch.tap("btnFavorito");
		Launch.tap("back");
		Launch.tap("btnFavoritos");
		favoritos = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, favoritos.getListView().getCount());
		assertEquals("AE - Satélite visible", favoritos.getListView().getItemAtPosition(0));
	}
}
