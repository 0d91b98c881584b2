package com.solnetix.meteoradares.eumetsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sites.SitesServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EumetSatTest {

	/** The EUMETSAT menu's items 0-3, each screen's own title and its favourite label. */
	private static final Class<?>[] PANTALLAS = {EumetSatPrecActivity.class, EumetSatVisActivity.class,
			EumetSatNatActivity.class, EumetSatInfActivity.class};
	private static final int[] TITULOS = {R.string.s_tituloEumetSatPrec, R.string.s_tituloEumetSatVis,
			R.string.s_tituloEumetSatNat, R.string.s_tituloEumetSatInf};
	/**
	 * Spacing between frames: 15 minutes = 900000 ms.
	 */
	private static final long CUARTO = 15 * 60 * 1000;

	@BeforeClass
	public static void servidor() throws Exception {
		SitesServer.start();
	}

	/**
	 * Main menu, EUMETSAT, items 0-3: each screen reads its page, downloads the 7 frames, plays them
	 * from the oldest to the newest with each frame's hour in its own title, and stays on the newest.
	 */
	@Test
	public void cadaPantallaReproduceLasSieteImagenesDeSuPagina() throws Exception {
		Launch.start(new Intent(RuntimeEnvironment.getApplication(), RadaresActivity.class));
		for (int n = 0; n < PANTALLAS.length; n++) {
			long antes = System.currentTimeMillis();
			Launch.tap("btnRadarEumetSat");
			Launch.tap(String.valueOf(n));
			Activity pantalla = Launch.activity();
			assertEquals(PANTALLAS[n], pantalla.getClass());
			String titulo = pantalla.getString(TITULOS[n]);
			List<String> vistos = vistos(pantalla, titulo);
			// The clock can cross a quarter-hour boundary while the frames load, so the frames
			// expected at either the start or the end of the screen's run are accepted.
			assertTrue(vistos.toString(), vistos.equals(fotogramas(antes, titulo))
					|| vistos.equals(fotogramas(System.currentTimeMillis(), titulo)));
			assertNotNull(((BitmapDrawable) ((ImageView) pantalla.findViewById(R.id.mapa)).getDrawable()).getBitmap());
			Launch.tap("back");
		}
	}

	/** Play replays the 7 frames from the oldest to the newest; a tap while it plays starts no second run. */
	@Test
	public void playAvanzaLasImagenesUnaVez() throws Exception {
		long antes = System.currentTimeMillis();
		Activity pantalla = Launch.start(new Intent(RuntimeEnvironment.getApplication(), EumetSatInfActivity.class));
		String titulo = pantalla.getString(R.string.s_tituloEumetSatInf);
		vistos(pantalla, titulo);
		Launch.await(2000);
		Launch.tap("btnPlay");
		List<String> vistos = new ArrayList<String>();
		// Records 3 frames, then taps Play again mid-run; a restart would jump back to the oldest
		// frame and break the expected sequence.
		anotar(pantalla, titulo, vistos, 3);
		Launch.tap("btnPlay");
		anotar(pantalla, titulo, vistos, 7);
		assertTrue(vistos.toString(), vistos.equals(fotogramas(antes, titulo))
				|| vistos.equals(fotogramas(System.currentTimeMillis(), titulo)));
	}

	/** Without a network each screen's isOnline check shows the no-connection alert and loads nothing. */
	@Test
	public void sinConexionCadaPantallaAvisa() throws Exception {
		Launch.offline();
		for (int n = 0; n < PANTALLAS.length; n++) {
			Activity pantalla = Launch.start(new Intent(RuntimeEnvironment.getApplication(), PANTALLAS[n]));
			AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(alerta.isShowing());
			assertEquals(pantalla.getString(R.string.s_alerta_conexion), shadowOf(alerta).getMessage().toString());
			assertEquals(pantalla.getString(TITULOS[n]), pantalla.getTitle().toString());
			assertNull(((ImageView) pantalla.findViewById(R.id.mapa)).getDrawable());
		}
	}

	/**
	 * The star stores the screen in DBFavoritos, the main menu's Favoritos list shows it and reopens
	 * the screen, and the star there removes it again.
	 */
	@Test
	public void estrellaAnadeYQuitaElFavorito() throws Exception {
		Launch.menu("btnRadarEumetSat", "1", "btnFavorito");
		String pagina = Launch.activity().getString(R.string.s_bd_eu_visible);
		// Each stored favourite is the page label, a space, and the screen's class name.
		assertEquals(Arrays.asList(pagina + " " + EumetSatVisActivity.class.getName()), Launch.storedFavourites());
		Launch.tap("back");
		assertEquals(Arrays.asList(pagina), Launch.favourites());
		Launch.tap("0");
		assertEquals(EumetSatVisActivity.class, Launch.activity().getClass());
		Launch.tap("btnFavorito");
		assertTrue(Launch.storedFavourites().isEmpty());
		Launch.tap("back");
		assertTrue(Launch.favourites().isEmpty());
	}

	/**
	 * Each screen paused (the screen turned off) and resumed shows a frame again, its view, cache and
	 * frames restored.
	 */
	@Test
	public void alVolverCadaPantallaMuestraOtraVezSusImagenes() throws Exception {
		for (int n = 0; n < PANTALLAS.length; n++) {
			ActivityController<? extends Activity> controlador = pantalla(n);
			Activity pantalla = controlador.get();
			String titulo = pantalla.getString(TITULOS[n]);
			anotar(pantalla, titulo, new ArrayList<String>(), 1);
			controlador.pause().resume();
			// Resets to the bare title so a frame title left from before the pause is not counted
			// as a new frame.
			pantalla.setTitle(titulo);
			ImageView mapa = (ImageView) pantalla.findViewById(R.id.mapa);
			// Cleared so the next assertion proves a frame was drawn after the resume.
			mapa.setImageDrawable(null);
			List<String> vistos = new ArrayList<String>();
			anotar(pantalla, titulo, vistos, 1);
			assertEquals(PANTALLAS[n].getSimpleName(), 1, vistos.size());
			assertNotNull(mapa.getDrawable());
		}
	}

	/**
	 * A frame no longer in the disk cache (emptied while the frames play) is downloaded away from the
	 * main thread and still shown.
	 */
	@Test
	public void unaImagenQueFaltaEnLaCacheSeDescargaFueraDelHiloPrincipal() throws Exception {
		final List<URI> enElPrincipal = new CopyOnWriteArrayList<URI>();
		ProxySelector antes = Launch.route(uri -> {
			// Records every URI whose connection is set up on the main thread; the assertion below
			// requires none.
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) enElPrincipal.add(uri);
			return Proxy.NO_PROXY;
		});
		try {
			for (int n = 0; n < PANTALLAS.length; n++) {
				Activity pantalla = pantalla(n).get();
				String titulo = pantalla.getString(TITULOS[n]);
				anotar(pantalla, titulo, new ArrayList<String>(), 1);
				// Empties the disk cache while the frames play, so the next frame has to be
				// downloaded again.
				new ImageCache(pantalla, "images").clearCaches();
				pantalla.setTitle(titulo);
				List<String> vistos = new ArrayList<String>();
				anotar(pantalla, titulo, vistos, 2);
				assertEquals(PANTALLAS[n].getSimpleName(), 2, vistos.size());
				assertEquals(PANTALLAS[n].getSimpleName(), Collections.emptyList(), enElPrincipal);
			}
		} finally {
			// Restored in finally so a failure does not leave later tests going through this
			// selector.
			ProxySelector.setDefault(antes);
		}
	}

	/** A download cut off halfway leaves no file in the disk cache, so a later lookup downloads it again. */
	@Test
	public void unaDescargaCortadaNoQuedaEnLaCache() throws Exception {
		final ServerSocket servidor = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = servidor.accept();
						BufferedReader pedido = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Reads the request headers up to the blank line before answering.
						for (String linea = pedido.readLine(); linea != null && !linea.isEmpty(); linea = pedido.readLine()) {
						}
						OutputStream out = s.getOutputStream();
						// Announces a 0x3e8 = 1000-byte chunk but sends only 100 bytes and closes,
						// leaving a cut-off body.
						out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".getBytes());
						out.write(new byte[100]);
						s.close();
					}
				} catch (IOException e) {
					// the test has closed the server
				}
			}
		}.start();
		Context app = RuntimeEnvironment.getApplication();
		DiskLruCache cache = DiskLruCache.openCache(app, DiskLruCache.getDiskCacheDir(app, "images"), 0);
		try {
			for (Class<?> clase : PANTALLAS) {
				String url = "http://127.0.0.1:" + servidor.getLocalPort() + "/" + clase.getSimpleName() + ".png";
				Object pantalla = Robolectric.buildActivity(clase.asSubclass(Activity.class)).get();
				// A cut-off download gives no bitmap.
				assertNull(clase.getMethod("downloadBitmap", Context.class, String.class).invoke(pantalla, app, url));
				assertTrue(clase.getSimpleName(), !cache.containsKey(url));
			}
		} finally {
			servidor.close();
		}
	}

	/** The titles of the 7 frames the server lists when the clock reads ahora, oldest first. */
	private static List<String> fotogramas(long ahora, String titulo) {
		// Rounds down to the quarter hour and steps back one: at 10:37 this gives 10:15, so the
		// list runs 08:45 to 10:15.
		long ultima = ahora / CUARTO * CUARTO - CUARTO;
		List<String> titulos = new ArrayList<String>();
		for (int i = 6; i >= 0; i--) {
			// Two spaces separate the hour from the screen title, as in the titles the screens
			// show.
			titulos.add(new SimpleDateFormat("HH:mm").format(new Date(ultima - i * CUARTO)) + "  " + titulo);
		}
		return titulos;
	}

	/** The frame titles the screen shows while it plays, until 7 have been shown. */
	private static List<String> vistos(Activity pantalla, String titulo) throws Exception {
		List<String> vistos = new ArrayList<String>();
		anotar(pantalla, titulo, vistos, 7);
		return vistos;
	}

	/** Screen n of the EUMETSAT menu, started as Android starts it. */
	private static ActivityController<? extends Activity> pantalla(int n) {
		return Robolectric.buildActivity(PANTALLAS[n].asSubclass(Activity.class),
				new Intent(RuntimeEnvironment.getApplication(), PANTALLAS[n])).setup();
	}

	private static void anotar(Activity pantalla, String titulo, List<String> vistos, int hasta) throws Exception {
		// Polls at most 600 times, 50 ms apart (about 30 s), idling the main looper so posted
		// title changes run between reads.
		for (int i = 0; i < 600 && vistos.size() < hasta; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String visto = pantalla.getTitle().toString();
			// A bare title means no frame is showing, and a title equal to the last one recorded
			// is the same frame still on screen, so neither is counted.
			if (!visto.equals(titulo) && (vistos.isEmpty() || !visto.equals(vistos.get(vistos.size() - 1)))) {
				vistos.add(visto);
			}
			Thread.sleep(50);
		}
	}
}
