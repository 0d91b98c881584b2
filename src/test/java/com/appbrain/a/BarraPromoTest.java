/*
 * Robolectric tests that call u.a with an ad and then check the bar tagged u.BAR_TAG that should
 * appear in the activity's content view. They check its position, text, colours and close mark,
 * its click handling, and that only one bar is shown at a time. Each test starts from a new
 * activity with u's statics reset. mostrar idles the main looper before looking for the bar, so
 * work posted to the main thread has run by then.
 */
package com.appbrain.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appbrain.e.j.i;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BarraPromoTest {

	private Activity activity;
	private FrameLayout contenido;

	@Before
	public void setUp() {
		// u keeps its state in statics, which outlive a test
		u.bars = null;
		u.dismissed = false;
		// Each test gets a new activity, so no bar from an earlier test is left in contenido.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		contenido = activity.findViewById(android.R.id.content);
	}

	private LinearLayout mostrar(i ad) {
		u.a(activity, ad);
		// The tests expect the bar only after queued main-thread work has run; looking before this
		// could find nothing.
		ShadowLooper.idleMainLooper();
		return barra();
	}

	/**
	 * Only the content view's direct children are scanned. Returns null when no tagged bar is
	 * found, and fails the test if two are present at once.
	 */
	private LinearLayout barra() {
		LinearLayout encontrada = null;
		for (int k = 0; k < contenido.getChildCount(); k++) {
			View hijo = contenido.getChildAt(k);
			if (u.BAR_TAG.equals(hijo.getTag())) {
				assertNull("more than one bar", encontrada);
				encontrada = (LinearLayout) hijo;
			}
		}
		return encontrada;
	}

	@Test
	public void barraAbajoConTextoYBotonCerrarQueLaQuita() {
		LinearLayout bar = mostrar(new i(0, "Prueba AppBrain", true));

		assertNotNull(bar);
		// The bar must sit at the bottom of the content FrameLayout.
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
		TextView texto = (TextView) bar.getChildAt(0);
		TextView cerrar = (TextView) bar.getChildAt(1);
		assertEquals("Prueba AppBrain", texto.getText().toString());
		assertEquals(0xFFFFFFFF, texto.getCurrentTextColor());
		// getCurrent goes down to the drawable that is in use when the background is a container
		// drawable. With 0 as the first argument the test expects white text on a translucent
		// black background.
		assertEquals(0xCC000000, ((ColorDrawable) bar.getBackground().getCurrent()).getColor());
		assertEquals("\u00d7", cerrar.getText().toString());

		cerrar.performClick();
		assertNull(barra());
	}

	@Test
	public void tocarBarraLaQuitaYPasaElAnuncio() {
		i ad = new i(0, "Prueba AppBrain", true);
		LinearLayout bar = mostrar(ad);

		// Only identity is checked: the listener must hold this exact activity and this exact ad
		// instance.
		x listener = (x) shadowOf(bar).getOnClickListener();
		assertSame(activity, listener.activity);
		assertSame(ad, listener.ad);
		bar.performClick();
		assertNull(barra());
	}

	@Test
	public void anuncioNoClicableNoReaccionaAlToque() {
		// The only difference from the other tests is false as the third argument. With it, the
		// bar is expected to have no click listener and to stay shown after a tap.
		LinearLayout bar = mostrar(new i(0, "Prueba AppBrain", false));

		assertFalse(bar.hasOnClickListeners());
		bar.performClick();
		assertSame(bar, barra());
	}

	@Test
	public void segundaLlamadaNoAnadeOtraBarra() {
		LinearLayout bar = mostrar(new i(0, "Primera", true));

		// barra() fails on a second bar
		assertSame(bar, mostrar(new i(1, "Segunda", true)));
		// The bar keeps the first ad's text, so the second call neither adds a bar nor replaces
		// what the first one shows.
		assertEquals("Primera", ((TextView) bar.getChildAt(0)).getText().toString());
	}

	@Test
	public void estilo1EsTextoNegroSobreClaro() {
		// Changing only the first argument from 0 to 1 is expected to flip the colours: black text
		// on a translucent white background.
		LinearLayout bar = mostrar(new i(1, "Prueba AppBrain", true));

		assertEquals(0xFF000000, ((TextView) bar.getChildAt(0)).getCurrentTextColor());
		assertEquals(0xCCFFFFFF, ((ColorDrawable) bar.getBackground().getCurrent()).getColor());
	}

	@Test
	public void trasCerrarLaSiguienteEsperaYEntraDeslizandose() {
		// otherwise the slide-out's frames move the clock on while idling
		ShadowChoreographer.setPaused(true);
		LinearLayout primera = mostrar(new i(0, "Primera", true));
		// The first bar of a run appears without an animation.
		assertNull(primera.getAnimation());
		primera.getChildAt(1).performClick();

		// Right after a close, a new call shows nothing at once. The bar appears only after 200 ms
		// of looper time, and then it carries an animation.
		assertNull(mostrar(new i(0, "Segunda", true)));
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
		LinearLayout bar = barra();
		assertNotNull(bar);
		assertNotNull(bar.getAnimation());
	}
}
