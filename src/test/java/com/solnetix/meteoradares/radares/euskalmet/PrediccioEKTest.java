/*
 * Tests the Euskalmet forecast screen opened from the menu, and the Prueba screen. They read what
 * reached the WebView through ShadowWebView and what the forecast ListView's adapter holds.
 * Failures are forced by going offline, by routing through a proxy on a closed local port, or by a
 * semaphore that holds connections until the screen has closed. The routing is put back in a
 * finally block.
 */
package com.solnetix.meteoradares.radares.euskalmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solnetix.meteoradares.Launch;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.util.Titular;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

import sites.SitesServer;

/** The Euskalmet forecast (menu item 3) and the sample screen Prueba. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrediccioEKTest {

	/**
	 * The opening of the base-map image tag, which the loaded markup must start with.
	 */
	private static final String MAPA = "<img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/images/oceano/mapaweb.jpg\"";

	@BeforeClass
	public static void servidor() throws Exception {
		SitesServer.start();
	}

	private static Activity menu() throws Exception {
		return Launch.menu("btnRadarEuskalmet", "3");
	}

	private static ShadowWebView.LoadData cargado(Activity a) {
		// Null when loadData was never called; the tests use this to mean nothing was loaded.
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadData();
	}

	/** Sends the app's connections through proxy, each once paso lets it; restored with ProxySelector.setDefault. */
	private static ProxySelector red(Proxy proxy, Semaphore paso) {
		return Launch.route(uri -> {
			// Taking and at once returning the permit makes the semaphore a gate. With 0 permits
			// every connection waits until a release; after that, each passes and leaves the
			// permit for the next. With 1 permit, connections never wait.
			paso.acquireUninterruptibly();
			paso.release();
			return proxy;
		});
	}

	private static ListAdapter lista(Activity a) {
		// Null while no adapter has been set, which the failure tests rely on.
		return ((ListView) a.findViewById(R.id.lvprediccio)).getAdapter();
	}

	@Test
	public void prediccionDesdeElMenu() throws Exception {
		// Today in the Madrid zone, as dd/MM/yyyy; the headline text must begin with it followed
		// by ": ".
		String hoy = LocalDate.now(ZoneId.of("Europe/Madrid")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		Activity a = menu();
		assertEquals(PrediccioEKActivity.class, a.getClass());
		assertEquals(a.getString(R.string.s_tituloPrediccioEKAvui), a.getTitle().toString());
		// The page's escaped map markup reaches the WebView as markup: the base map and the six symbols.
		ShadowWebView.LoadData datos = cargado(a);
		assertTrue(datos.data, datos.data.startsWith(MAPA));
		// A split on the image prefix gives one more piece than there are matches, so 7 means the
		// base map plus six symbols.
		assertEquals(7, datos.data.split("<img src=\"http://www.euskalmet.euskadi.net/").length - 1);
		assertEquals("text/html", datos.mimeType);
		assertEquals(1, lista(a).getCount());
		Titular t = (Titular) lista(a).getItem(0);
		assertEquals("Eguraldia", t.getTitulo());
		assertTrue(t.getTexto(), t.getTexto().startsWith(hoy + ": "));
	}

	@Test
	public void sinConexionAvisaYNoCarga() throws Exception {
		Launch.offline();
		Activity a = menu();
		assertEquals(PrediccioEKActivity.class, a.getClass());
		AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alerta.isShowing());
		assertEquals(a.getString(R.string.s_alerta_conexion), shadowOf(alerta).getMessage().toString());
		assertNull(cargado(a));
		// No adapter was set, so the list stayed empty.
		assertNull(lista(a));
	}

	@Test
	public void fallaLaDescargaAvisaYNoCarga() throws Exception {
		// The network is up but the site cannot be reached (a proxy on a closed port).
		ProxySelector antes = red(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)), new Semaphore(1));
		try {
			Activity a = menu();
			AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(alerta.isShowing());
			// A failed download gives s_imag_no_disponible, not the no-connection message.
			assertEquals(a.getString(R.string.s_imag_no_disponible), shadowOf(alerta).getMessage().toString());
			assertNull(cargado(a));
			assertNull(lista(a));
		} finally {
			ProxySelector.setDefault(antes);
		}
	}

	@Test
	public void cerrarDuranteLaDescargaCancelaYCierraElDialogo() throws Exception {
		// Zero permits: the first connection blocks until the screen has been destroyed.
		Semaphore paso = new Semaphore(0);
		ProxySelector antes = red(Proxy.NO_PROXY, paso);
		try {
			// The download waits while the screen closes.
			ActivityController<PrediccioEKActivity> c = Robolectric.buildActivity(PrediccioEKActivity.class).setup();
			Dialog dialogo = ShadowDialog.getLatestDialog();
			assertTrue(dialogo.isShowing());
			c.pause().stop().destroy();
			// Destroying the screen must dismiss its loading dialog.
			assertFalse(dialogo.isShowing());
			paso.release();
			while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) Thread.sleep(100);
			// Once no pool task is active, idling delivers anything the task posted; the WebView
			// must still have nothing loaded.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(cargado(c.get()));
		} finally {
			// A second release frees a connection still blocked if an assertion failed before the
			// first release.
			paso.release();
			ProxySelector.setDefault(antes);
		}
	}

	@Test
	public void pruebaMuestraSuPaginaFija() throws Exception {
		// Started by class name rather than from the menu.
		Activity a = Launch.start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
				"com.solnetix.meteoradares.radares.euskalmet.Prueba"));
		assertEquals(Prueba.class, a.getClass());
		String datos = cargado(a).data;
		assertTrue(datos, datos.startsWith("<html><body>" + MAPA));
		// Each match of the div prefix adds one piece to the split; the page must hold 21 of them.
		assertEquals(21, datos.split("<div style=").length - 1);
		assertEquals(1, lista(a).getCount());
		Titular t = (Titular) lista(a).getItem(0);
		assertEquals("Eguraldia", t.getTitulo());
		assertTrue(t.getTexto(), t.getTexto().startsWith("Viento sur y temperaturas altas"));
	}
}
