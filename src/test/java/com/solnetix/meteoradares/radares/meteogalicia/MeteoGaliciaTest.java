package com.solnetix.meteoradares.radares.meteogalicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.RadaresActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sites.SitesServer;

/**
 * The MeteoGalicia radars (main menu, MeteoGalicia, item 0) and satellites (item 1), run against
 * the sites' stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeteoGaliciaTest {

	private static final Class<?>[] RADARES = { RadarMeteoGaliciaActivity.class, RadarMeteoGaliciaEcoActivity.class,
			RadarMeteoGaliciaPrecActivity.class, RadarMeteoGaliciaIntensActivity.class };
	private static final int[] TITULOS_RADAR = { R.string.s_tituloRadarMGalicia, R.string.s_tituloRadarEcoMGalicia,
			R.string.s_tituloRadarPrecMGalicia, R.string.s_tituloRadarIntensMGalicia };
	private static final Class<?>[] SATELITES = { RadarGVisibleActivity.class, RadarGInfrarrojosActivity.class,
			RadarGVaporAguaActivity.class };
	private static final int[] TITULOS_SAT = { R.string.s_tituloSatMGVis, R.string.s_tituloSatMGInfr,
			R.string.s_tituloSatMGVapor };
	/** Hours the newest satellite frame lies behind the clock: visible 2, infrared and vapour 1. */
	private static final int[] RETRASO_SAT = { 2, 1, 1 };

	private static final Pattern RADAR = Pattern.compile("/(\\d{8}_\\d{4})_[A-Z]+\\.png$");
	private static final Pattern SAT = Pattern.compile("Day%20(\\d\\d)/webexterna_\\w+_%5B(\\d\\d)-00%5D\\.jpg$");

	private final ProxySelector directo = ProxySelector.getDefault();
	private HttpServer falta;

	@BeforeClass
	public static void servidor() throws Exception {
		SitesServer.start();
	}

	@Before
	public void menu() throws Exception {
		// A new process starts with RadarGVisibleActivity's static ImageCache unset, and the
		// activity makes it only when unset; each Robolectric test has its own cache directory,
		// so it is unset here as a fresh start would find it.
		Field cache = RadarGVisibleActivity.class.getDeclaredField("mImageCache");
		cache.setAccessible(true);
		cache.set(null, null);
		Launch.start(new Intent(RuntimeEnvironment.getApplication(), RadaresActivity.class));
	}

	@After
	public void sinProxy() {
		ProxySelector.setDefault(directo);
		if (falta != null) falta.stop(0);
	}

	@Test
	public void radares() throws Exception {
		for (int i = 0; i < RADARES.length; i++) {
			long antes = System.currentTimeMillis();
			Activity radar = abrir(0, i);
			assertEquals(RADARES[i], radar.getClass());
			List<String> urls = listaURL(radar);
			assertEquals(13, urls.size());
			// The newest frame: a minute ending in 5, 3 to 12 minutes (plus the seconds) before
			// the clock less two hours, read in the device's zone; the first is two hours older.
			SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd_HHmm");
			long ultima = local.parse(sello(urls.get(12))).getTime();
			long min = (antes - ultima) / 60000 - 120;
			assertTrue(urls.get(12), sello(urls.get(12)).endsWith("5") && min >= 2 && min <= 13);
			assertEquals(ultima - 120 * 60000, local.parse(sello(urls.get(0))).getTime());
			assertEquals(horaRadar(urls.get(12)) + "  " + radar.getString(TITULOS_RADAR[i]), radar.getTitle());
			assertNotNull(mapa(radar));
			assertEquals(List.of(horaRadar(urls.get(0)), horaRadar(urls.get(1))),
					horas(reproducir(radar, 2)));
			volver();
		}
	}

	@Test
	public void satelites() throws Exception {
		for (int i = 0; i < SATELITES.length; i++) {
			Calendar antes = Calendar.getInstance();
			Activity sat = abrir(1, i);
			assertEquals(SATELITES[i], sat.getClass());
			List<String> urls = listaURL(sat);
			assertEquals(9, urls.size());
			// Hourly frames: the newest one or two hours behind the clock, the first eight older.
			Calendar despues = Calendar.getInstance();
			assertTrue(urls.get(8), ultimaSat(urls.get(8), antes, RETRASO_SAT[i])
					|| ultimaSat(urls.get(8), despues, RETRASO_SAT[i]));
			assertEquals((horaSat(urls.get(8)) + 16) % 24, horaSat(urls.get(0)));
			// The title shows the frame's hour plus two.
			assertEquals(tituloSat(urls.get(8)) + "  " + sat.getString(TITULOS_SAT[i]), sat.getTitle());
			assertNotNull(mapa(sat));
			assertEquals(List.of(tituloSat(urls.get(0)), tituloSat(urls.get(1))), horas(reproducir(sat, 2)));
			volver();
		}
	}

	@Test
	public void sinConexion() throws Exception {
		Launch.offline();
		String alerta = RuntimeEnvironment.getApplication().getString(R.string.s_alerta_conexion);
		for (int i = 0; i < RADARES.length + SATELITES.length; i++) {
			boolean radar = i < RADARES.length;
			Activity pantalla = abrir(radar ? 0 : 1, radar ? i : i - RADARES.length);
			assertTrue(Launch.screen(), Launch.screen().contains(alerta));
			assertEquals(pantalla.getString(radar ? TITULOS_RADAR[i] : TITULOS_SAT[i - RADARES.length]),
					pantalla.getTitle());
			assertNull(mapa(pantalla));
			ShadowDialog.getLatestDialog().dismiss();
			volver();
		}
	}

	@Test
	public void favoritos() throws Exception {
		for (int i = 0; i < RADARES.length + SATELITES.length; i++) {
			boolean radar = i < RADARES.length;
			Class<?> clase = radar ? RADARES[i] : SATELITES[i - RADARES.length];
			abrir(radar ? 0 : 1, radar ? i : i - RADARES.length);
			Launch.tap("btnFavorito");
			volver();
			// The star adds the screen to the menu's Favoritos list, which opens it again.
			assertEquals(1, Launch.favourites().size());
			Launch.tap("0");
			assertEquals(clase, Launch.activity().getClass());
			Launch.tap("btnFavorito");
			volver();
			assertEquals(Collections.emptyList(), Launch.favourites());
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	@Test
	public void imagenQueFalta() throws Exception {
		// Every frame of these screens is answered 404 (through a proxy that the test puts in the
		// way): the radars show their placeholder under the newest frame's hour; the satellites
		// show nothing, the visible one with a toast.
		falta = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		falta.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		falta.start();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(uri.getHost().equals("www.meteogalicia.es")
						? new Proxy(Proxy.Type.HTTP, falta.getAddress()) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		Bitmap noDisponible = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				R.drawable.imagen_no_disponible);
		for (int i = 0; i < RADARES.length; i++) {
			Activity radar = abrir(0, i);
			List<String> urls = listaURL(radar);
			assertEquals(horaRadar(urls.get(urls.size() - 1)) + "  " + radar.getString(TITULOS_RADAR[i]),
					radar.getTitle());
			assertEquals(noDisponible.getPixel(2, 2), mapa(radar).getPixel(2, 2));
			volver();
		}
		for (int i = 0; i < SATELITES.length; i++) {
			ShadowToast.reset();
			Activity sat = abrir(1, i);
			assertEquals(sat.getString(TITULOS_SAT[i]), sat.getTitle());
			assertNull(mapa(sat));
			assertEquals(i == 0 ? sat.getString(R.string.s_imag_no_disponibles) : null,
					ShadowToast.getTextOfLatestToast());
			volver();
		}
	}

	/** From the main menu: MeteoGalicia, then the submenu (0 radar, 1 satellite), then its item. */
	private static Activity abrir(int submenu, int item) throws Exception {
		Launch.tap("btnRadarMGalicia");
		Launch.tap(String.valueOf(submenu));
		Launch.tap(String.valueOf(item));
		return Launch.activity();
	}

	/** Back to the menu. */
	private static void volver() throws Exception {
		Launch.activity().finish();
		Launch.settle();
	}

	@SuppressWarnings("unchecked")
	private static List<String> listaURL(Activity pantalla) throws Exception {
		return (List<String>) pantalla.getClass().getField("listaURL").get(null);
	}

	private static Bitmap mapa(Activity pantalla) {
		Drawable d = ((ImageView) pantalla.findViewById(R.id.mapa)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** Presses Play and returns the next n titles the screen shows. */
	private static List<String> reproducir(Activity pantalla, int n) throws Exception {
		List<String> vistos = new ArrayList<>();
		String ultimo = pantalla.getTitle().toString();
		pantalla.findViewById(R.id.btnPlay).performClick();
		for (long fin = System.currentTimeMillis() + 10000; vistos.size() < n && System.currentTimeMillis() < fin;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!pantalla.getTitle().toString().equals(ultimo)) vistos.add(ultimo = pantalla.getTitle().toString());
			Thread.sleep(20);
		}
		return vistos;
	}

	private static List<String> horas(List<String> titulos) {
		List<String> horas = new ArrayList<>();
		for (String t : titulos) horas.add(t.substring(0, 5));
		return horas;
	}

	private static String sello(String url) {
		Matcher m = RADAR.matcher(url);
		assertTrue(url, m.find());
		return m.group(1);
	}

	/** A radar frame's stamp read as UTC, shown in the device's zone. */
	private static String horaRadar(String url) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd_HHmm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new SimpleDateFormat("HH:mm").format(utc.parse(sello(url)));
	}

	private static int horaSat(String url) {
		Matcher m = SAT.matcher(url);
		assertTrue(url, m.find());
		return Integer.parseInt(m.group(2));
	}

	private static String tituloSat(String url) {
		return String.format("%02d:00", (horaSat(url) + 2) % 24);
	}

	/** Whether a satellite frame is the one of the clock's day and hour less the delay. */
	private static boolean ultimaSat(String url, Calendar reloj, int retraso) {
		Calendar c = (Calendar) reloj.clone();
		c.add(Calendar.HOUR_OF_DAY, -retraso);
		Matcher m = SAT.matcher(url);
		return m.find() && Integer.parseInt(m.group(1)) == c.get(Calendar.DAY_OF_MONTH)
				&& Integer.parseInt(m.group(2)) == c.get(Calendar.HOUR_OF_DAY);
	}
}
