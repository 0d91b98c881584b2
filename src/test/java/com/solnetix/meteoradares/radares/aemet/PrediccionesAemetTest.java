/*
 * Robolectric tests that drive the AEMET national, regional and municipal forecast screens through
 * Launch taps, with downloads served by SitesServer, which is started once per class. The helper
 * red steers chosen connections through a ProxySelector from Launch.route. It can send them to a
 * dead proxy, a rewriting proxy, or hold them on latches so a test can act while a load is in
 * flight. Each test that installs a selector restores the previous one in a finally block, so
 * later tests see the normal routing. Other helpers read the shown map bitmap, the forecast list's
 * text and the town rows stored in DBMunicipios.
 */
package com.solnetix.meteoradares.radares.aemet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.MunicipiosSQLiteHelper;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.radares.aemet.municipios.HorasAdapter;
import com.solnetix.meteoradares.radares.aemet.municipios.PredMunicipiosActivity;
import com.solnetix.meteoradares.radares.aemet.municipios.PrediccionXHoras;
import com.sun.net.httpserver.HttpServer;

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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sites.SitesServer;

/** AEMET national, regional and municipal forecasts, started from the main menu as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrediccionesAemetTest {

	/**
	 * Runs once before any test in the class, so every screen's downloads in these tests can reach
	 * the shared server.
	 */
	@BeforeClass
	public static void servidor() throws Exception {
		SitesServer.start();
	}

	/**
	 * A missing drawable, or one that is not a BitmapDrawable, gives null, which the tests read as
	 * "no map shown", as on the third day's screen.
	 */
	private static Bitmap mapa(Activity a) {
		ImageView mapa = (ImageView) a.findViewById(R.id.mapa);
		return mapa.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) mapa.getDrawable()).getBitmap() : null;
	}

	/** The forecast texts the list shows, heading and body of each entry. */
	private static String texto(Activity a) {
		ListView lista = (ListView) a.findViewById(R.id.lvprediccio);
		StringBuilder s = new StringBuilder();
		// Each row is built with getView(i, null, lista), a freshly inflated view, so the text is
		// read even for entries not laid out on screen. The heading and body are joined with '|',
		// so a test can match a heading followed by its separator, such as "Fenómenos
		// significativos|".
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View fila = lista.getAdapter().getView(i, null, lista);
			s.append(((TextView) fila.findViewById(android.R.id.text1)).getText()).append('|')
					.append(((TextView) fila.findViewById(android.R.id.text2)).getText()).append('|');
		}
		return s.toString();
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both give false.
	 */
	private static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Sends the app's connections whose address contains the text through the proxy, the rest
	 * directly; each such connection first counts down llega and waits for abre (when given).
	 * Returns the selector it replaces.
	 */
	static ProxySelector red(final String texto, final Proxy proxy, final CountDownLatch llega, final CountDownLatch abre) {
		// Only URIs whose text contains texto are affected; all others go direct. The count-down
		// comes before the wait, so a test awaiting llega knows the connection has reached the
		// selector and is now held.
		return Launch.route(uri -> {
			if (!uri.toString().contains(texto)) return Proxy.NO_PROXY;
			if (llega != null) llega.countDown();
			try {
				// The wait is bounded at 10 seconds, so a latch that is never released delays the
				// connection but does not hang it. An interrupt is swallowed and the proxy is
				// still returned.
				if (abre != null) abre.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return proxy;
		});
	}

	/** Today's map with its morning/afternoon buttons and text, then the next days with the arrows. */
	@Test
	public void prediccionNacionalDeHoyYLosDiasSiguientes() throws Exception {
		Activity a = Launch.menu("btnRadarAEMET", "1", "0");
		assertTrue(a instanceof PrediccionAEActivity);
		assertEquals(a.getString(R.string.s_tituloPrediccioAEAvui), a.getTitle().toString());
		Bitmap manana = mapa(a);
		assertTrue(manana != null);
		assertTrue(visible(a, R.id.btnmanana) && visible(a, R.id.btntarde));
		assertFalse(visible(a, R.id.btnAnterior));
		// Today's national forecast has exactly two entries; the text checks below look for their
		// headings and bodies.
		assertEquals(2, ((ListView) a.findViewById(R.id.lvprediccio)).getCount());
		assertTrue(texto(a).contains("Fenómenos significativos|"));
		assertTrue(texto(a).contains("Predicción para España"));

		// sameAs compares pixels, so the afternoon map must differ from the morning one, and the
		// morning button must bring back the very same image.
		Launch.tap("btntarde");
		assertFalse(mapa(a).sameAs(manana));
		Launch.tap("btnmanana");
		assertTrue(mapa(a).sameAs(manana));

		// Each arrow opens another screen, so the activity is fetched again before it is checked.
		// The third day has a title and text but no map, and no further arrow.
		Launch.tap("btnSiguiente");
		a = Launch.activity();
		assertEquals(a.getString(R.string.s_tituloPrediccioAEDema), a.getTitle().toString());
		assertTrue(mapa(a) != null);
		Launch.tap("btnSiguiente");
		a = Launch.activity();
		assertEquals(a.getString(R.string.s_tituloPrediccioAEDemaPassat), a.getTitle().toString());
		assertNull(mapa(a));
		assertFalse(visible(a, R.id.btnSiguiente));
		assertTrue(texto(a).contains("Predicción para España"));
		Launch.tap("btnAnterior");
		assertEquals(a.getString(R.string.s_tituloPrediccioAEDema), Launch.activity().getTitle().toString());
	}

	@Test
	public void prediccionDeUnaComunidadPorDias() throws Exception {
		// Taps 2, 9, 0 reach Madrid's forecast for today. Taps 2, 0, 2 reach Andalucía's forecast
		// for the day after tomorrow, which has no map; its back arrow returns to tomorrow, which
		// has one.
		Activity a = Launch.menu("btnRadarAEMET", "2", "9", "0");
		assertTrue(a instanceof PrediccionAECCAActivity);
		assertEquals("Comunidad de Madrid - " + a.getString(R.string.s_tituloPrediccioAEAvui), a.getTitle().toString());
		assertTrue(mapa(a) != null);
		assertTrue(visible(a, R.id.btntarde));
		assertTrue(texto(a).contains("Predicción para Comunidad de Madrid"));

		a = Launch.menu("btnRadarAEMET", "2", "0", "2");
		assertEquals("Andalucía - " + a.getString(R.string.s_tituloPrediccioAEDemaPassat), a.getTitle().toString());
		assertNull(mapa(a));
		assertTrue(texto(a).contains("Predicción para Andalucía"));
		Launch.tap("btnAnterior");
		a = Launch.activity();
		assertEquals("Andalucía - " + a.getString(R.string.s_tituloPrediccioAEDema), a.getTitle().toString());
		assertTrue(mapa(a) != null);
	}

	/** A province's towns come from AEMET into DBMunicipios; a town shows its hourly table. */
	@Test
	public void prediccionPorHorasDeUnMunicipio() throws Exception {
		Activity a = Launch.menu("btnMunicipios", "spinner_provincias:33");
		assertTrue(a instanceof PredMunicipiosActivity);
		Spinner municipios = (Spinner) a.findViewById(R.id.spinner_municipios);
		// Picking position 33 fills the town spinner with 4 entries and stores the same 4 rows
		// under Madrid in DBMunicipios.
		assertEquals(4, municipios.getCount());
		assertEquals(4, filas("Madrid"));

		Launch.tap("spinner_municipios:2");
		ListView horas = (ListView) a.findViewById(R.id.listhoras);
		// The hourly table holds more than one day of hours but no more than two. Its first row
		// shows a whole hour as HH:00, a visible date and a weather icon.
		assertTrue(horas.getCount() > 24 && horas.getCount() <= 48);
		View fila = horas.getAdapter().getView(0, null, horas);
		assertTrue(((TextView) fila.findViewById(R.id.tvhora)).getText().toString().matches("\\d\\d:00"));
		assertEquals(View.VISIBLE, fila.findViewById(R.id.tvfecha).getVisibility());
		assertTrue(((ImageView) fila.findViewById(R.id.ivicon)).getDrawable() != null);
	}

	/** A second pick of a province lists its towns from DBMunicipios, not from AEMET. */
	@Test
	public void lasSegundaVezLosMunicipiosSalenDeLaBaseDeDatos() throws Exception {
		Activity a = Launch.menu("btnMunicipios", "spinner_provincias:33");
		SQLiteDatabase db = new MunicipiosSQLiteHelper(a, "DBMunicipios", null, 1).getWritableDatabase();
		// Deleting exactly one town behind the screen's back makes the source visible. Leaving the
		// province and picking it again must then list 3 towns; a fresh download would show 4
		// again.
		assertEquals(1, db.delete("Municipios", "municipio=?", new String[] { "Móstoles" }));
		db.close();
		Launch.tap("spinner_provincias:9");
		Launch.tap("spinner_provincias:33");
		assertEquals(3, ((Spinner) a.findViewById(R.id.spinner_municipios)).getCount());
	}

	/**
	 * Opens its own helper and closes both the cursor and the database, so the count does not keep
	 * a connection open across tests.
	 */
	private static int filas(String provincia) {
		SQLiteDatabase db = new MunicipiosSQLiteHelper(RuntimeEnvironment.getApplication(), "DBMunicipios", null, 1).getReadableDatabase();
		Cursor c = db.query("Municipios", null, "provincia=?", new String[] { provincia }, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/** A forecast whose download fails after the connection check says so instead of showing nothing. */
	@Test
	public void unaDescargaFallidaLoAvisa() throws Exception {
		// All taps but the last run with normal routing, so the screen passes its connection
		// check. The last tap then runs with aemet addresses sent to a proxy at port 9 on
		// loopback, so its download fails. For { "btnRadarAEMET", "1", "0" }, the menu taps are
		// the first two and "0" is tapped with the failing route.
		for (String[] taps : new String[][] { { "btnRadarAEMET", "1", "0" }, { "btnRadarAEMET", "2", "9", "0" } }) {
			Launch.menu(Arrays.copyOf(taps, taps.length - 1));
			ProxySelector antes = red("aemet", new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)), null, null);
			try {
				Launch.tap(taps[taps.length - 1]);
			} finally {
				ProxySelector.setDefault(antes);
			}
			Activity a = Launch.activity();
			AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alerta.isShowing());
			assertEquals(a.getString(R.string.s_alerta_conexion), shadowOf(alerta).getMessage().toString());
		}
	}

	/** Leaving a forecast while it loads closes the loading dialog with the screen. */
	@Test
	public void salirMientrasCargaCierraElDialogo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each intent carries the extras its screen reads at start. The municipal screen gets
		// empty page and region values because its load only starts when a province is picked.
		salirMientrasCarga(new Intent(app, PrediccionAECCAActivity.class).putExtra("dia", 0).putExtra("region", "Comunidad de Madrid")
				.putExtra("prediccionElegida", "mad"), new Intent(app, PrediccionAEActivity.class).putExtra("dia", 0),
				new Intent(app, PredMunicipiosActivity.class).putExtra("pagina", "").putExtra("region", ""));
	}

	/** Opens each screen with its AEMET downloads held, closes it, and checks that its loading dialog went with it. */
	static void salirMientrasCarga(Intent... pantallas) throws Exception {
		for (Intent intent : pantallas) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> pantalla = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			CountDownLatch salida = new CountDownLatch(1);
			// Connections stay direct, but each aemet request is held on salida, so the loading
			// dialog is certainly still up when the screen is destroyed.
			ProxySelector antes = red("aemet", Proxy.NO_PROXY, null, salida);
			try {
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(pantalla, intent).setup();
				// The municipal screen starts loading only once a province is selected, so
				// position 33 is picked and the looper is run to start it.
				if (pantalla == PredMunicipiosActivity.class) {
					((Spinner) controller.get().findViewById(R.id.spinner_provincias)).setSelection(33);
					shadowOf(Looper.getMainLooper()).idle();
				}
				Dialog cargando = ShadowDialog.getLatestDialog();
				assertTrue(cargando.isShowing());
				// Running the full pause, stop and destroy sequence is what must dismiss the
				// dialog along with the screen.
				controller.pause().stop().destroy();
				assertFalse(pantalla.getSimpleName(), cargando.isShowing());
			} finally {
				// The held requests are released even if an assertion failed. Launch.settle then
				// lets them finish before the next screen is opened.
				salida.countDown();
				ProxySelector.setDefault(antes);
			}
			Launch.settle();
		}
	}

	/** Picking a second province while the first one's towns still download keeps each town in its own province. */
	@Test
	public void otraProvinciaMientrasCarganLosMunicipios() throws Exception {
		Activity a = Launch.menu("btnMunicipios");
		Spinner provincias = (Spinner) a.findViewById(R.id.spinner_provincias);
		CountDownLatch descargando = new CountDownLatch(1), segunda = new CountDownLatch(1);
		// Only requests containing "?p=08" are held. The test waits on descargando, so the first
		// pick's download is known to be in flight before the second province is chosen; segunda
		// releases it afterwards.
		ProxySelector antes = red("?p=08", Proxy.NO_PROXY, descargando, segunda);
		try {
			provincias.setSelection(9);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(descargando.await(10, TimeUnit.SECONDS));
			provincias.setSelection(33);
			shadowOf(Looper.getMainLooper()).idle();
			segunda.countDown();
			Launch.settle();
		} finally {
			ProxySelector.setDefault(antes);
		}
		// Both provinces must end up with their own 4 rows, and the spinner shows the 4 towns of
		// the last pick.
		assertEquals(4, filas("Barcelona"));
		assertEquals(4, filas("Madrid"));
		assertEquals(4, ((Spinner) a.findViewById(R.id.spinner_municipios)).getCount());
	}

	/** Probabilities given without their hours in brackets are shown as they come. */
	@Test
	public void probabilidadesSinHorasEntreParentesis() throws Exception {
		// A local server on a free port acts as the HTTP proxy for hourly-table requests. It
		// fetches each real URL itself with NO_PROXY, which keeps that fetch out of the test
		// selector and prevents a loop. It then strips every " (dd-dd)" group after the
		// probabilities, keeps the content type and sends the exact byte length.
		HttpServer sinHoras = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sinHoras.createContext("/", ex -> {
			HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			byte[] tabla = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
					.replaceAll(" \\(\\d\\d-\\d\\d\\)", "").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(200, tabla.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(tabla);
			}
		});
		sinHoras.start();
		ProxySelector antes = red("/horas/tabla/", new Proxy(Proxy.Type.HTTP, sinHoras.getAddress()), null, null);
		Activity a;
		try {
			a = Launch.menu("btnMunicipios", "spinner_provincias:33", "spinner_municipios:2");
		} finally {
			ProxySelector.setDefault(antes);
			sinHoras.stop(0);
		}
		ListView horas = (ListView) a.findViewById(R.id.listhoras);
		assertTrue(horas.getCount() > 24);
		View fila = horas.getAdapter().getView(0, null, horas);
		// With the brackets gone, the probability must still show as two spaces, digits and a
		// percent sign.
		assertTrue(((TextView) fila.findViewById(R.id.tvprobprec)).getText().toString().matches("  \\d+%"));
	}

	/** A reused row whose hour has a sky with no icon shows none, not the previous hour's. */
	@Test
	public void unCieloSinIconoNoMuestraElDeLaHoraAnterior() throws Exception {
		// The two hours differ only in their sky, and the test expects "Niebla" to have no icon.
		ArrayList<PrediccionXHoras> horas = new ArrayList<PrediccionXHoras>();
		for (String cielo : new String[] { "Cielo despejado", "Niebla" }) {
			horas.add(new PrediccionXHoras("lunes 1", "12", cielo, "20", "20", "Norte", "10", "20", "0", "0", "50", "0%", "0%", "0%"));
		}
		Activity a = Launch.menu("btnMunicipios");
		ListView lista = (ListView) a.findViewById(R.id.listhoras);
		HorasAdapter adaptador = new HorasAdapter(a, horas);
		View fila = adaptador.getView(0, null, lista);
		ImageView icono = (ImageView) fila.findViewById(R.id.ivicon);
		assertTrue(((BitmapDrawable) icono.getDrawable()).getBitmap() != null);
		// Passing the first row back as the convertView must reuse that same view. Its icon keeps
		// a BitmapDrawable, but now with a null bitmap rather than the previous hour's picture.
		assertTrue(adaptador.getView(1, fila, lista) == fila);
		assertNull(((BitmapDrawable) icono.getDrawable()).getBitmap());
	}

	@Test
	public void sinConexionCadaPantallaLoAvisa() throws Exception {
		// The network is switched off once, before all three paths; each must still reach its
		// screen and raise the connection alert.
		Launch.offline();
		for (String[] taps : new String[][] { { "btnRadarAEMET", "1", "1" }, { "btnRadarAEMET", "2", "13", "1" },
				{ "btnMunicipios", "spinner_provincias:33" } }) {
			Activity a = Launch.menu(taps);
			AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alerta.isShowing());
			assertEquals(a.getString(R.string.s_alerta_conexion), shadowOf(alerta).getMessage().toString());
		}
	}

	/** The stars add the forecasts to the main menu's Favoritos, which reopens each as it was saved. */
	@Test
	public void laEstrellaAnadeYQuitaLasPrediccionesDeFavoritos() throws Exception {
		// One tap sequence stores three favourites: tomorrow's national forecast, Madrid's
		// regional forecast for today and the town picked in Madrid. It then opens the Favoritos
		// dialog, which lists them in that order.
		Launch.menu("btnRadarAEMET", "1", "1", "btnFavorito", "back", "btnRadarAEMET", "2", "9", "0", "btnFavorito", "back", "back",
				"btnMunicipios", "spinner_provincias:33", "spinner_municipios:2", "btnFavorito", "back", "btnFavoritos");
		ListView favoritos = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(3, favoritos.getCount());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.s_bd_ae_prediccion) + "Mañana", favoritos.getItemAtPosition(0));
		assertEquals("AE - Predicción Comunidad de Madrid Hoy", favoritos.getItemAtPosition(1));
		assertEquals("Madrid", favoritos.getItemAtPosition(2));

		Launch.tap("2");
		Activity a = Launch.activity();
		assertTrue(a instanceof PredMunicipiosActivity);
		// Reopening the town favourite selects it in the spinner, with the name read from cursor
		// column 2, and loads its hourly table again.
		assertEquals("Madrid", ((Cursor) ((Spinner) a.findViewById(R.id.spinner_municipios)).getSelectedItem()).getString(2));
		assertTrue(((ListView) a.findViewById(R.id.listhoras)).getCount() > 24);
		Launch.tap("back");
		Launch.tap("btnFavoritos");
		Launch.tap("0");
		a = Launch.activity();
		assertEquals(a.getString(R.string.s_tituloPrediccioAEDema), a.getTitle().toString());
		Launch.tap("back");
		Launch.tap("btnFavoritos");
		Launch.tap("1");
		a = Launch.activity();
		assertEquals("Comunidad de Madrid - " + a.getString(R.string.s_tituloPrediccioAEAvui), a.getTitle().toString());
		assertTrue(texto(a).contains("Predicción para Comunidad de Madrid"));
		// The star on the reopened regional forecast removes it, so the list shrinks to two and
		// the town moves up to position 1.
		Launch.tap("btnFavorito");
		Launch.tap("back");
		Launch.tap("btnFavoritos");
		favoritos = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(2, favoritos.getCount());
		assertEquals("Madrid", favoritos.getItemAtPosition(1));
	}
}
