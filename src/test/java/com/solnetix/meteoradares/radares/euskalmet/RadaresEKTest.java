package com.solnetix.meteoradares.radares.euskalmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import sites.SitesServer;

/** The three Euskalmet radars, opened from the main menu's Euskalmet dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadaresEKTest {

	@BeforeClass
	public static void servidor() throws Exception {
		SitesServer.start();
	}

	private static Activity menu(int item) throws Exception {
		return Launch.menu("btnRadarEuskalmet", String.valueOf(item));
	}

	/** The hour the screens give a frame's stamp: built in the device zone, read back as UTC. */
	private static String hora(String url) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new SimpleDateFormat("HH:mm").format(utc.parse(url.substring(90, 100)));
	}

	/** The newest frame's stamp: the ten minutes 70-79 minutes back, from the device clock. */
	private static String ultimo() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -(cal.get(Calendar.MINUTE) % 10) - 70);
		return new SimpleDateFormat("yyMMddHHmm").format(cal.getTime());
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
			float escala = (float) a.findViewById(R.id.mapa).getHeight() / fuente.getHeight();
			Bitmap mostrado = bitmap(a);
			if (i == 0) {
				assertEquals(fuente.getHeight() * 0.9f * escala, mostrado.getHeight(), 1.5f);
				assertEquals(fuente.getWidth() * 0.6f * escala, mostrado.getWidth(), 1.5f);
			} else if (i == 1) {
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
		List<String> esperados = new ArrayList<>();
		for (String url : RadarEKCAPPIActivity.listaURL) esperados.add(hora(url) + "  " + a.getString(R.string.s_tituloRadarEKCAPPI));
		esperados.add(0, esperados.get(9));
		List<String> vistos = new ArrayList<>(Arrays.asList(a.getTitle().toString()));
		a.findViewById(R.id.btnPlay).performClick();
		for (int i = 0; i < 300 && vistos.size() < esperados.size(); i++) {
			// Frames sent before the animation is seen to end are still shown by this idle.
			boolean acabada = !RadarEKCAPPIActivity.isShowingAnimation;
			shadowOf(Looper.getMainLooper()).idle();
			String titulo = a.getTitle().toString();
			if (!titulo.equals(vistos.get(vistos.size() - 1))) vistos.add(titulo);
			if (acabada) break;
			Thread.sleep(100);
		}
		assertEquals(esperados, vistos);
	}

	@Test
	public void favoritoEntraYSaleDelMenu() throws Exception {
		Activity a = menu(2);
		a.findViewById(R.id.btnFavorito).performClick();
		assertEquals(Arrays.asList("EK - Radar MAX " + RadarEKMAXActivity.class.getName()), Launch.storedFavourites());
		assertEquals(R.drawable.ic_menu_star_on, estrella(a));
		a.finish();
		Launch.settle();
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
		assertNull(((ImageView) a.findViewById(R.id.mapa)).getDrawable());
	}
}
