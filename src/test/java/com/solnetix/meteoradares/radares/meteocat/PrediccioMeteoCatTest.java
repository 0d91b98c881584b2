/*
 * Drives the MeteoCat forecast screen under Robolectric, opened from the menu or by an Intent
 * whose "dia" extra picks today, tomorrow or the day after, as the titles show. Each test checks
 * the screen against the same page that pagina reads from the site's URL: the map's symbol count
 * comes from the "codi" and "beaufort" keys, and the list rows' dates come from fecha. Other tests
 * cover the morning and afternoon buttons, day navigation, changing day while a download is held
 * by RadarMeteoCatTest.retener, the offline alert and the favourites star. The helpers read
 * whatever screen Launch.activity() returns.
 */
package com.solnetix.meteoradares.radares.meteocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.RadaresActivity;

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

import java.net.ProxySelector;
import java.net.URL;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import sites.SitesServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrediccioMeteoCatTest {

	@BeforeClass
	public static void servidor() throws Exception {
		// Runs once before the first test of the class, so every test shares one server.
		SitesServer.start();
	}

	@Test
	public void prediccioDesdeElMenuColocaLosSimbolosYElTexto() throws Exception {
		// Taken before the screen opens, so a run that crosses midnight in Madrid still passes on
		// the check at the end.
		String hoy = fecha(0);
		// Opens the forecast for today: MeteoCat, item 1, then day 0.
		desdeElMenu(0);
		Activity pantalla = Launch.activity();
		assertEquals(texto(R.string.s_tituloPrediccioMCAvui), pantalla.getTitle());
		ImageView mapa = pantalla.findViewById(R.id.mapa);
		// The background's bitmap size bounds the symbol margins checked below.
		Bitmap fondo = ((BitmapDrawable) mapa.getDrawable()).getBitmap();
		RelativeLayout rl = pantalla.findViewById(R.id.rl_mapa);
		// The background must be child 0, which is why the symbol loops here and in simbolos start
		// at index 1.
		assertSame(mapa, rl.getChildAt(0));
		// each sky and sea code, the temperature trend, and each wind with its Beaufort label
		String mati = pagina("index").split("\"tarda\"")[0];
		// For example, 10 "codi" and 4 "beaufort" keys give 1 + 10 + 1 + 8 = 20 children: the
		// background, the symbols, the trend, and a symbol and a label per wind.
		assertEquals(1 + cuenta(mati, "\"codi\"") + 1 + 2 * cuenta(mati, "\"beaufort\""), rl.getChildCount());
		for (int i = 1; i < rl.getChildCount(); i++) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl.getChildAt(i).getLayoutParams();
			if (rl.getChildAt(i) instanceof ImageView) {
				// An image symbol may start up to 59 px beyond the left or top edge, but it must
				// start inside the background. Text labels are not checked.
				assertTrue(lp.leftMargin > -60 && lp.leftMargin < fondo.getWidth());
				assertTrue(lp.topMargin > -60 && lp.topMargin < fondo.getHeight());
			}
		}
		assertEquals(View.VISIBLE, pantalla.findViewById(R.id.btnmati).getVisibility());
		assertEquals(View.VISIBLE, pantalla.findViewById(R.id.btntarda).getVisibility());
		List<String> lista = lista();
		assertEquals(5, lista.size());
		// Accepts the date from before the screen opened or from now, in case the day rolled over
		// in between.
		assertTrue(lista.get(0), lista.get(0).startsWith(hoy) || lista.get(0).startsWith(fecha(0)));
	}

	@Test
	public void tardaCambiaLosSimbolosYMatiLosDevuelve() throws Exception {
		// Opened directly on tomorrow, without the menu.
		Launch.start(new Intent(RuntimeEnvironment.getApplication(), PrediccioActivity.class).putExtra("dia", 1));
		// A snapshot of positions, pixel hashes and label texts, so that equal lists mean an
		// identical map.
		List<Object> mati = simbolos();
		Launch.tap("btntarda");
		List<Object> tarda = simbolos();
		assertNotEquals(mati, tarda);
		// Element [1] is the text between the first and second "tarda" keys, which is the
		// afternoon section.
		String pagina = pagina("d1").split("\"tarda\"")[1];
		// No +1 for the background here, because simbolos leaves child 0 out.
		assertEquals(cuenta(pagina, "\"codi\"") + 1 + 2 * cuenta(pagina, "\"beaufort\""), tarda.size());
		Launch.tap("btnmati");
		assertEquals(mati, simbolos());
	}

	@Test
	public void anteriorYSiguienteVanDeHoyAPasadoMananaSinSalirse() throws Exception {
		Launch.start(new Intent(RuntimeEnvironment.getApplication(), PrediccioActivity.class).putExtra("dia", 0));
		// On today, Anterior is gone and Siguiente is shown.
		botones(View.GONE, View.VISIBLE);
		Launch.tap("btnSiguiente");
		assertEquals(texto(R.string.s_tituloPrediccioMCDema), Launch.activity().getTitle());
		assertTrue(lista().get(0).startsWith(fecha(1)));
		botones(View.VISIBLE, View.VISIBLE);
		Launch.tap("btnSiguiente");
		assertEquals(texto(R.string.s_tituloPrediccioMCDemaPassat), Launch.activity().getTitle());
		assertTrue(lista().get(0).startsWith(fecha(2)));
		// On the day after tomorrow, Siguiente is gone, so navigation can't go past it.
		botones(View.VISIBLE, View.GONE);
		Launch.tap("btnAnterior");
		assertEquals(texto(R.string.s_tituloPrediccioMCDema), Launch.activity().getTitle());
	}

	@Test
	public void siguienteDuranteLaDescargaCancelaLaDelDiaQueSeCierra() throws Exception {
		// Every request with "/prediccio/" in its path waits until suelta is counted down. The
		// counter is not read in this test.
		CountDownLatch suelta = RadarMeteoCatTest.retener("/prediccio/", new AtomicInteger());
		try {
			ActivityController<PrediccioActivity> hoy = Robolectric.buildActivity(PrediccioActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), PrediccioActivity.class).putExtra("dia", 0)).setup();
			// Right after setup, the latest dialog is today's download dialog.
			Dialog descargaHoy = ShadowDialog.getLatestDialog();
			// as the host does: the next day's screen starts before the finished one is destroyed
			hoy.get().findViewById(R.id.btnSiguiente).performClick();
			ActivityController<PrediccioActivity> manana = Robolectric.buildActivity(PrediccioActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			Dialog descargaManana = ShadowDialog.getLatestDialog();
			// Destroying today's screen must close only its own dialog and leave tomorrow's
			// showing.
			hoy.pause().stop().destroy();
			assertFalse(descargaHoy.isShowing());
			assertTrue(descargaManana.isShowing());
			// Releases the held requests, and settle lets tomorrow's download complete.
			suelta.countDown();
			Launch.settle();
			assertFalse(descargaManana.isShowing());
			assertEquals(5, ((ListView) manana.get().findViewById(R.id.lvprediccio)).getAdapter().getCount());
			manana.pause().stop().destroy();
		} finally {
			// Counted down again in case an assertion failed first, so no request stays blocked. A
			// second countDown does nothing.
			suelta.countDown();
			// Putting the direct selector back ends retener's hold for later tests.
			ProxySelector.setDefault(RadarMeteoCatTest.DIRECTO);
		}
	}

	@Test
	public void sinConexionMuestraElAvisoYNadaMas() throws Exception {
		Launch.offline();
		Launch.start(new Intent(RuntimeEnvironment.getApplication(), PrediccioActivity.class).putExtra("dia", 0));
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aviso.isShowing());
		assertEquals(texto(R.string.s_alerta_conexion), shadowOf(aviso).getMessage().toString());
		// lista gives zero rows when no adapter has been set.
		assertEquals(0, lista().size());
		assertEquals(View.GONE, Launch.activity().findViewById(R.id.btnmati).getVisibility());
	}

	@Test
	public void laEstrellaPoneYQuitaElDiaDeFavoritos() throws Exception {
		desdeElMenu(2);
		Launch.tap("btnFavorito");
		volverAlMenu();
		// The favourite's label is "MC - " followed by the day-after menu string.
		assertEquals("[MC - " + texto(R.string.s_array_mc_prediccio_dema_passat) + "]", Launch.favourites().toString());
		// Tapping "0" in the menu opens the first favourite.
		Launch.tap("0");
		assertEquals(texto(R.string.s_tituloPrediccioMCDemaPassat), Launch.activity().getTitle());
		// A second tap on the star removes the favourite.
		Launch.tap("btnFavorito");
		volverAlMenu();
		assertEquals("[]", Launch.favourites().toString());
	}

	private static void desdeElMenu(int dia) throws Exception {
		// The path is MeteoCat, item "1" (forecast), then the day's item.
		assertTrue(Launch.menu("btnRadarMeteoCat", "1", String.valueOf(dia)) instanceof PrediccioActivity);
	}

	private static void volverAlMenu() throws Exception {
		Launch.tap("back");
		assertTrue(Launch.activity() instanceof RadaresActivity);
	}

	private static void botones(int anterior, int siguiente) {
		assertEquals(anterior, Launch.activity().findViewById(R.id.btnAnterior).getVisibility());
		assertEquals(siguiente, Launch.activity().findViewById(R.id.btnSiguiente).getVisibility());
	}

	/** The symbol views over the map: where each sits, its picture's pixels, a label's text. */
	private static List<Object> simbolos() {
		RelativeLayout rl = Launch.activity().findViewById(R.id.rl_mapa);
		List<Object> simbolos = new ArrayList<>();
		for (int i = 1; i < rl.getChildCount(); i++) {
			View v = rl.getChildAt(i);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			// Each entry starts with its margins, so a moved symbol changes the snapshot.
			String s = lp.leftMargin + "," + lp.topMargin + " ";
			if (v instanceof ImageView) {
				Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
				IntBuffer pixels = IntBuffer.allocate(b.getWidth() * b.getHeight());
				b.copyPixelsToBuffer(pixels);
				// The hash of the pixels stands for the picture, so two Bitmap objects with the
				// same content compare equal.
				s += Arrays.hashCode(pixels.array());
			} else {
				s += ((TextView) v).getText();
			}
			simbolos.add(s);
		}
		return simbolos;
	}

	/** The texts of the forecast list's rows. */
	private static List<String> lista() {
		ListView lv = Launch.activity().findViewById(R.id.lvprediccio);
		List<String> textos = new ArrayList<>();
		// The adapter is checked for null on every pass, and a null adapter yields an empty list.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to reuse, and its text2 holds the date text.
			textos.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text2)).getText().toString());
		}
		return textos;
	}

	private static String pagina(String nombre) throws Exception {
		try (Scanner s = new Scanner(new URL("http://www.meteo.cat/servmet/prediccio/ctermini/cat/" + nombre + ".html").openStream(), "UTF-8")) {
			// The "\A" delimiter makes next() return the whole stream as one token. An empty page
			// throws NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	private static int cuenta(String texto, String clave) {
		// A limit of -1 keeps trailing empty parts, so a key at the very end still counts. For
		// example, "x\"codi\"y\"codi\"" splits into "x", "y" and "", which gives 2.
		return texto.split(clave, -1).length - 1;
	}

	/** dd/MM/yyyy of today + n in Catalonia, as the forecast page dates its text. */
	private static String fecha(int n) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid"));
		c.add(Calendar.DATE, n);
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		// Both the calendar arithmetic and the formatter use Madrid, so the result doesn't depend
		// on the JVM's zone, and adding days rolls over the month and the year.
		f.setTimeZone(c.getTimeZone());
		return f.format(c.getTime());
	}

	private static String texto(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
