package com.solnetix.meteoradares.radares.meteogalicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.RadaresActivity;
import com.solnetix.meteoradares.util.DiskLruCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

	/**
	 * Listed in menu order, and paired by index with TITULOS_RADAR.
	 */
	private static final Class<?>[] RADARES = { RadarMeteoGaliciaActivity.class, RadarMeteoGaliciaEcoActivity.class,
			RadarMeteoGaliciaPrecActivity.class, RadarMeteoGaliciaIntensActivity.class };
	private static final int[] TITULOS_RADAR = { R.string.s_tituloRadarMGalicia, R.string.s_tituloRadarEcoMGalicia,
			R.string.s_tituloRadarPrecMGalicia, R.string.s_tituloRadarIntensMGalicia };
	/**
	 * Listed in menu order, and paired by index with TITULOS_SAT and RETRASO_SAT.
	 */
	private static final Class<?>[] SATELITES = { RadarGVisibleActivity.class, RadarGInfrarrojosActivity.class,
			RadarGVaporAguaActivity.class };
	private static final int[] TITULOS_SAT = { R.string.s_tituloSatMGVis, R.string.s_tituloSatMGInfr,
			R.string.s_tituloSatMGVapor };
	/** Hours the newest satellite frame lies behind the clock: visible 2, infrared and vapour 1. */
	private static final int[] RETRASO_SAT = { 2, 1, 1 };

	/**
	 * Group 1 is the frame's yyyyMMdd_HHmm stamp.
	 */
	private static final Pattern RADAR = Pattern.compile("/(\\d{8}_\\d{4})_[A-Z]+\\.png$");
	/**
	 * Group 1 is the day of the month, and group 2 is the hour inside the URL-encoded "[HH-00]".
	 */
	private static final Pattern SAT = Pattern.compile("Day%20(\\d\\d)/webexterna_\\w+_%5B(\\d\\d)-00%5D\\.jpg$");

	private static final Class<?>[] TODAS = { RadarMeteoGaliciaActivity.class, RadarMeteoGaliciaEcoActivity.class,
			RadarMeteoGaliciaPrecActivity.class, RadarMeteoGaliciaIntensActivity.class, RadarGVisibleActivity.class,
			RadarGInfrarrojosActivity.class, RadarGVaporAguaActivity.class };
	/** The one colour of the image that the proxy below answers with. */
	private static final int COLOR = Color.rgb(20, 160, 60);

	private final ProxySelector directo = ProxySelector.getDefault();
	private HttpServer falta;
	/** A proxy for www.meteogalicia.es: it answers "imagen", "falta" (404) or "corta" (half an image, then the connection drops), once the gate opens (2 s at most). */
	private ServerSocket proxy;
	private volatile String respuesta;
	/**
	 * Starts open (count 0), so the proxy answers at once until a test sets a closed latch.
	 */
	private volatile CountDownLatch puerta = new CountDownLatch(0);
	private byte[] png;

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
		// The field is static, so the object passed is null.
		cache.set(null, null);
		Launch.start(new Intent(RuntimeEnvironment.getApplication(), RadaresActivity.class));
	}

	@After
	public void sinProxy() {
		// The selector is restored first, so no new request is routed to a server that is about to
		// close.
		ProxySelector.setDefault(directo);
		if (falta != null) falta.stop(0);
		// Opens the gate, so proxy threads still waiting answer and end.
		puerta.countDown();
		if (proxy != null) {
			try {
				proxy.close();
			} catch (IOException e) {
			}
		}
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
			// the clock, read in UTC as the images are named; the first is two hours older.
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd_HHmm");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Example: with the clock at 10:17:30 UTC, the newest frame is 10:05 (12 minutes back)
			// and the first is 08:05. The check allows one minute either side of the 3-to-12
			// range.
			long ultima = utc.parse(sello(urls.get(12))).getTime();
			long min = (antes - ultima) / 60000;
			assertTrue(urls.get(12), sello(urls.get(12)).endsWith("5") && min >= 2 && min <= 13);
			// 120 * 60000 ms is the two hours between the first and the newest of the 13 frames.
			assertEquals(ultima - 120 * 60000, utc.parse(sello(urls.get(0))).getTime());
			assertEquals(horaRadar(urls.get(12)) + "  " + radar.getString(TITULOS_RADAR[i]), radar.getTitle());
			assertNotNull(mapa(radar));
			// The first two titles after Play are the two oldest frames.
			assertEquals(List.of(horaRadar(urls.get(0)), horaRadar(urls.get(1))),
					horas(reproducir(radar, 2)));
			volver();
		}
	}

	@Test
	public void satelites() throws Exception {
		for (int i = 0; i < SATELITES.length; i++) {
			// antes and despues bracket the opening, so an hour boundary crossed meanwhile still
			// matches one of them.
			Calendar antes = Calendar.getInstance();
			Activity sat = abrir(1, i);
			assertEquals(SATELITES[i], sat.getClass());
			List<String> urls = listaURL(sat);
			assertEquals(9, urls.size());
			// Hourly frames: the newest one or two hours behind the clock, the first eight older.
			Calendar despues = Calendar.getInstance();
			assertTrue(urls.get(8), ultimaSat(urls.get(8), antes, RETRASO_SAT[i])
					|| ultimaSat(urls.get(8), despues, RETRASO_SAT[i]));
			// This is the newest hour minus 8, kept within 0 to 23. For example, a newest hour of
			// 03 gives a first hour of 19.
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
			// For i at or past RADARES.length, the index is moved into SATELITES.
			Activity pantalla = abrir(radar ? 0 : 1, radar ? i : i - RADARES.length);
			assertTrue(Launch.screen(), Launch.screen().contains(alerta));
			assertEquals(pantalla.getString(radar ? TITULOS_RADAR[i] : TITULOS_SAT[i - RADARES.length]),
					pantalla.getTitle());
			assertNull(mapa(pantalla));
			// Dismissed so that the next screen's check does not find this alert.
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
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		falta.start();
		Launch.route(uri -> uri.getHost().equals("www.meteogalicia.es")
				? new Proxy(Proxy.Type.HTTP, falta.getAddress()) : Proxy.NO_PROXY);
		Bitmap noDisponible = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				R.drawable.imagen_no_disponible);
		for (int i = 0; i < RADARES.length; i++) {
			Activity radar = abrir(0, i);
			List<String> urls = listaURL(radar);
			assertEquals(horaRadar(urls.get(urls.size() - 1)) + "  " + radar.getString(TITULOS_RADAR[i]),
					radar.getTitle());
			// The pixel is compared with the placeholder drawable's pixel at the same point.
			assertEquals(noDisponible.getPixel(2, 2), mapa(radar).getPixel(2, 2));
			volver();
		}
		for (int i = 0; i < SATELITES.length; i++) {
			// Cleared so that a toast from an earlier screen is not read as this one's.
			ShadowToast.reset();
			Activity sat = abrir(1, i);
			assertEquals(sat.getString(TITULOS_SAT[i]), sat.getTitle());
			assertNull(mapa(sat));
			assertEquals(i == 0 ? sat.getString(R.string.s_imag_no_disponibles) : null,
					ShadowToast.getTextOfLatestToast());
			volver();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cerrarDuranteLaDescarga() throws Exception {
		// Each screen is closed (as a rotation does) while its first refresh is still downloading:
		// the refresh's dialog goes with it, and the refresh, once done, shows nothing on it.
		proxy("imagen");
		for (Class<?> clase : TODAS) {
			// A new, closed gate for each screen, so its first refresh is still downloading when
			// the screen is destroyed.
			puerta = new CountDownLatch(1);
			ActivityController<? extends Activity> pantalla = Robolectric
					.buildActivity((Class<? extends Activity>) clase).setup();
			Dialog progreso = ShadowDialog.getLatestDialog();
			assertTrue(clase.getSimpleName(), progreso.isShowing());
			CharSequence titulo = pantalla.get().getTitle();
			pantalla.pause().stop().destroy();
			assertFalse(clase.getSimpleName(), progreso.isShowing());
			puerta.countDown();
			Launch.settle();
			// The late download must leave the closed screen's title as it was.
			assertEquals(clase.getSimpleName(), titulo, pantalla.get().getTitle());
		}
	}

	@Test
	public void refrescarDuranteLaAnimacion() throws Exception {
		// Refresh rebuilds the frame list while Play walks it: the animation plays on.
		for (Class<?> clase : List.of(RadarMeteoGaliciaEcoActivity.class, RadarMeteoGaliciaPrecActivity.class,
				RadarGInfrarrojosActivity.class, RadarGVaporAguaActivity.class)) {
			// An animation that an earlier test left playing clears the static flag when it ends.
			for (int i = 0; i < 150 && clase.getField("isShowingAnimation").getBoolean(null); i++)
				Thread.sleep(100);
			Activity pantalla = Launch.start(new Intent(RuntimeEnvironment.getApplication(), clase));
			pantalla.findViewById(R.id.btnPlay).performClick();
			Launch.await(1200);
			// Read a second after the refresh starts, long before 13 frames could have played out.
			pantalla.findViewById(R.id.btnRefresh).performClick();
			// Twelve idles 100 ms apart, about 1.2 s in all.
			for (int i = 0; i < 12; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertTrue(clase.getSimpleName(), clase.getField("isShowingAnimation").getBoolean(null));
			Launch.settle();
			volver();
		}
	}

	@Test
	public void refrescarMientrasLlegaLaUltima() throws Exception {
		// The clock has moved on to a new frame since the list was built (its newest frame is
		// taken off), and a refresh rebuilds the list while that new frame is downloading.
		List<Throwable> fallos = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> fallos.add(e));
		try {
			for (Class<?> clase : TODAS) {
				ProxySelector.setDefault(directo);
				Activity pantalla = Launch.start(new Intent(RuntimeEnvironment.getApplication(), clase));
				Field campo = clase.getDeclaredField("listaImagenes");
				campo.setAccessible(true);
				List<?> lista = (List<?>) campo.get(null);
				// Drops the newest frame, so the screen's list is one frame behind the clock.
				lista.remove(lista.size() - 1);
				List<String> urls = listaURL(pantalla);
				// Deletes that frame's cached file so it has to be downloaded again. 1 << 20 is 1
				// MiB.
				new File(DiskLruCache.openCache(pantalla, DiskLruCache.getDiskCacheDir(pantalla, "images"), 1 << 20)
						.createFilePath(urls.get(urls.size() - 1))).delete();
				proxy("imagen");
				// A closed gate keeps that download in flight while Refresh rebuilds the list.
				puerta = new CountDownLatch(1);
				campo = clase.getDeclaredField("refreshThread");
				campo.setAccessible(true);
				// Calls every no-argument mostrarUltimaImagen, both on the screen and on its
				// static refresh thread object.
				for (Object o : new Object[] { pantalla, campo.get(null) }) {
					for (Method m : o.getClass().getDeclaredMethods()) {
						if (m.getName().equals("mostrarUltimaImagen")) {
							m.setAccessible(true);
							m.invoke(o);
						}
					}
				}
				Launch.tap("btnRefresh");
				Launch.await(500);
				assertEquals(clase.getSimpleName(), List.of(), fallos);
				volver();
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(antes);
		}
	}

	@Test
	public void imagenFueraDelHiloPrincipal() throws Exception {
		// Frames that failed to download are fetched again when Play shows them, off the UI
		// thread: the screen goes on answering meanwhile, and shows the image once it has come.
		for (Class<?> clase : List.of(RadarMeteoGaliciaActivity.class, RadarMeteoGaliciaEcoActivity.class,
				RadarGVisibleActivity.class, RadarGInfrarrojosActivity.class)) {
			// The first load gets a 404 for every frame, so Play has to fetch each frame again.
			proxy("falta");
			Activity pantalla = Launch.start(new Intent(RuntimeEnvironment.getApplication(), clase));
			proxy("imagen");
			puerta = new CountDownLatch(1);
			pantalla.findViewById(R.id.btnPlay).performClick();
			long mayor = 0;
			// For 500 ms, each idle must return quickly while the gate holds the fetch back.
			for (long fin = System.currentTimeMillis() + 500; System.currentTimeMillis() < fin;) {
				long antes = System.currentTimeMillis();
				shadowOf(Looper.getMainLooper()).idle();
				mayor = Math.max(mayor, System.currentTimeMillis() - antes);
				Thread.sleep(20);
			}
			assertTrue(clase.getSimpleName() + " " + mayor, mayor < 1000);
			puerta.countDown();
			// Allows up to 5 s for the fetched image to reach the map.
			for (long fin = System.currentTimeMillis() + 5000; System.currentTimeMillis() < fin
					&& (mapa(pantalla) == null || mapa(pantalla).getPixel(2, 2) != COLOR);) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertEquals(clase.getSimpleName(), COLOR, mapa(pantalla).getPixel(2, 2));
			volver();
		}
	}

	@Test
	public void descargaCortada() throws Exception {
		// The connection drops halfway through every frame; Refresh, with the connection back,
		// downloads them whole and shows the newest.
		for (Class<?> clase : TODAS) {
			proxy("corta");
			Activity pantalla = Launch.start(new Intent(RuntimeEnvironment.getApplication(), clase));
			proxy("imagen");
			Launch.tap("btnRefresh");
			assertNotNull(clase.getSimpleName(), mapa(pantalla));
			assertEquals(clase.getSimpleName(), COLOR, mapa(pantalla).getPixel(2, 2));
			volver();
		}
	}

	/** Puts the proxy between the screens and www.meteogalicia.es, answering as given. */
	private void proxy(String como) throws IOException {
		respuesta = como;
		// The proxy is started once per test; later calls change only the answer it gives.
		if (proxy != null) return;
		// A 40×40 image of a single colour, so any pixel reads COLOR.
		Bitmap imagen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		imagen.eraseColor(COLOR);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		imagen.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		png = bytes.toByteArray();
		// Port 0, a backlog of 50, and loopback only.
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread escucha = new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket s = proxy.accept();
					// One thread per connection, so a connection waiting on the gate does not
					// block the others from being accepted.
					new Thread(() -> contestar(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests.
		escucha.setDaemon(true);
		escucha.start();
		Launch.route(uri -> uri.getHost().equals("www.meteogalicia.es")
				? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
	}

	private void contestar(Socket s) {
		try (s) {
			// ISO-8859-1 maps header bytes one to one.
			BufferedReader peticion = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			// Reads and discards the request headers, up to the blank line.
			for (String linea = peticion.readLine(); linea != null && !linea.isEmpty(); linea = peticion.readLine()) {
			}
			// Waits at most 2 s, then answers anyway.
			puerta.await(2, TimeUnit.SECONDS);
			OutputStream out = s.getOutputStream();
			if (respuesta.equals("falta")) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
			} else if (respuesta.equals("corta")) {
				// Announces a chunk of the full PNG length, sends half of it, and closes, so the
				// reader sees a cut stream.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n"
						+ "Connection: close\r\n\r\n" + Integer.toHexString(png.length) + "\r\n").getBytes());
				out.write(png, 0, png.length / 2);
			} else {
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
						+ "\r\nConnection: close\r\n\r\n").getBytes());
				out.write(png);
			}
			out.flush();
		} catch (Exception e) {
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
		// listaURL is a public static field on each screen class.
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
		// The first five characters of a title are "HH:mm".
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
		// For example, hour 23 gives "01:00".
		return String.format("%02d:00", (horaSat(url) + 2) % 24);
	}

	/** Whether a satellite frame is the one of the clock's day and hour less the delay. */
	private static boolean ultimaSat(String url, Calendar reloj, int retraso) {
		// The clone leaves the caller's calendar unchanged, and add() rolls the day back when
		// needed. For example, 00:30 on the 5th, less 1 h, is 23:30 on the 4th.
		Calendar c = (Calendar) reloj.clone();
		c.add(Calendar.HOUR_OF_DAY, -retraso);
		Matcher m = SAT.matcher(url);
		return m.find() && Integer.parseInt(m.group(1)) == c.get(Calendar.DAY_OF_MONTH)
				&& Integer.parseInt(m.group(2)) == c.get(Calendar.HOUR_OF_DAY);
	}
}
