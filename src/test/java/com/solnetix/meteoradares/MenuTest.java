/*
 * Robolectric tests of the splash and of the main menu, RadaresActivity, run through Launch so
 * that started Intents are followed into their activities. They cover the splash's first-run
 * preferences and its delay, which dialog items open which screens with which extras, and the
 * favourites list read from DBFavoritos. They also cover the back key's count, the rate prompt,
 * and the clearing of caches and favourites on start. The tests set up state by writing directly
 * to the perfil preferences, the Favoritos table and the image cache folders before starting the
 * menu.
 */
package com.solnetix.meteoradares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.solnetix.meteoradares.eumetsat.EumetSatInfActivity;
import com.solnetix.meteoradares.eumetsat.EumetSatNatActivity;
import com.solnetix.meteoradares.eumetsat.EumetSatPrecActivity;
import com.solnetix.meteoradares.eumetsat.EumetSatVisActivity;
import com.solnetix.meteoradares.radares.aemet.ListaCiudadesActivity;
import com.solnetix.meteoradares.radares.aemet.ListaComunidadesActivity;
import com.solnetix.meteoradares.radares.aemet.PrediccionAEActivity;
import com.solnetix.meteoradares.radares.aemet.PrediccionAECCAActivity;
import com.solnetix.meteoradares.radares.aemet.RadarInfrarrojosActivity;
import com.solnetix.meteoradares.radares.aemet.RadarLluviaActivity;
import com.solnetix.meteoradares.radares.aemet.RadarVisibleActivity;
import com.solnetix.meteoradares.radares.aemet.municipios.PredMunicipiosActivity;
import com.solnetix.meteoradares.radares.euskalmet.PrediccioEKActivity;
import com.solnetix.meteoradares.radares.euskalmet.RadarEKCAPPIActivity;
import com.solnetix.meteoradares.radares.euskalmet.RadarEKMAXActivity;
import com.solnetix.meteoradares.radares.euskalmet.RadarEKPPIActivity;
import com.solnetix.meteoradares.radares.meteocat.PrediccioActivity;
import com.solnetix.meteoradares.radares.meteocat.RadarCatInfActivity;
import com.solnetix.meteoradares.radares.meteocat.RadarCatVisibleActivity;
import com.solnetix.meteoradares.radares.meteocat.RadarMeteoCatActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarGInfrarrojosActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarGVaporAguaActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarGVisibleActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaEcoActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaIntensActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaPrecActivity;
import com.solnetix.meteoradares.util.ImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The splash and the main menu's jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences perfil = app.getSharedPreferences("perfil", 0);

	@Test
	public void splashWritesItsPreferencesOnceAndOpensTheMenuAfterTwoSeconds() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		int np = -1;
		// Two launches in one test. The first checks the values written on a fresh install. The
		// second checks that they are kept, after the loop body has set contadorAppBrain to 7.
		for (int vez = 1; vez <= 2; vez++) {
			long inicio = System.currentTimeMillis();
			Activity splash = Robolectric.buildActivity(Introduccion.class, launcher).setup().get();
			if (vez == 1) {
				np = perfil.getInt("np", -1);
				// Only the range 0 to 99999 is checked; the second launch must find the same
				// value.
				assertTrue(np >= 0 && np < 100000);
				assertEquals(1, perfil.getInt("reset", -1));
				assertEquals(0, perfil.getInt("contadorAppBrain", -1));
			} else {
				// Kept: the menu cleared reset (versionCode 30) and the count was changed since.
				assertEquals(np, perfil.getInt("np", -1));
				assertEquals(0, perfil.getInt("reset", -1));
				assertEquals(7, perfil.getInt("contadorAppBrain", -1));
			}
			// Polls in real time, for up to 10 seconds, for the Intent the splash starts. peek
			// leaves the Intent in the queue, so settle can still follow it.
			while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() - inicio < 10000) {
				Thread.sleep(20);
			}
			// The menu must be started no sooner than 2000 ms after the splash was built.
			assertTrue(System.currentTimeMillis() - inicio >= 2000);
			// settle takes the started Intent and opens its activity through Launch, so
			// Launch.activity is then the menu.
			Launch.settle();
			assertTrue(splash.isFinishing());
			assertTrue(Launch.activity() instanceof RadaresActivity);
			// Written synchronously. The second pass expects the splash to leave this value alone
			// rather than set it back to 0.
			perfil.edit().putInt("contadorAppBrain", 7).commit();
		}
	}

	@Test
	public void eachMenuItemOpensItsScreen() throws Exception {
		menu();
		// The items are positions in the dialogs each button opens, in order. For example, AEMET,
		// then item 1, then day 0, 1 or 2 opens PrediccionAEActivity with dia set to that day.
		opens(ListaCiudadesActivity.class, null, R.id.btnRadarAEMET, 0);
		opens(ListaComunidadesActivity.class, null, R.id.btnRadarAEMET, 2);
		for (int dia = 0; dia < 3; dia++) {
			opens(PrediccionAEActivity.class, dia, R.id.btnRadarAEMET, 1, dia);
			opens(PrediccioActivity.class, dia, R.id.btnRadarMeteoCat, 1, dia);
		}
		// Items 3 and 4 of the AEMET dialog both lead to a second dialog, where item 0 opens
		// RadarVisibleActivity and item 1 opens RadarInfrarrojosActivity.
		for (int item = 3; item <= 4; item++) {
			opens(RadarVisibleActivity.class, null, R.id.btnRadarAEMET, item, 0);
			opens(RadarInfrarrojosActivity.class, null, R.id.btnRadarAEMET, item, 1);
		}
		opens(RadarMeteoCatActivity.class, null, R.id.btnRadarMeteoCat, 0);
		opens(RadarCatVisibleActivity.class, null, R.id.btnRadarMeteoCat, 2, 0);
		opens(RadarCatInfActivity.class, null, R.id.btnRadarMeteoCat, 2, 1);
		Class<?>[] radarGalicia = { RadarMeteoGaliciaActivity.class, RadarMeteoGaliciaEcoActivity.class,
				RadarMeteoGaliciaPrecActivity.class, RadarMeteoGaliciaIntensActivity.class };
		Class<?>[] sateliteGalicia = { RadarGVisibleActivity.class, RadarGInfrarrojosActivity.class,
				RadarGVaporAguaActivity.class };
		Class<?>[] euskalmet = { RadarEKCAPPIActivity.class, RadarEKPPIActivity.class, RadarEKMAXActivity.class,
				PrediccioEKActivity.class };
		Class<?>[] eumetsat = { EumetSatPrecActivity.class, EumetSatVisActivity.class, EumetSatNatActivity.class,
				EumetSatInfActivity.class };
		// One loop covers four lists of different lengths; the satellite list has three entries,
		// hence i < 3.
		for (int i = 0; i < 4; i++) {
			opens(radarGalicia[i], null, R.id.btnRadarMGalicia, 0, i);
			if (i < 3) opens(sateliteGalicia[i], null, R.id.btnRadarMGalicia, 1, i);
			opens(euskalmet[i], null, R.id.btnRadarEuskalmet, i);
			opens(eumetsat[i], null, R.id.btnRadarEumetSat, i);
		}

		Launch.activity().findViewById(R.id.btnMunicipios).performClick();
		Intent municipios = started(PredMunicipiosActivity.class);
		// The towns screen gets exactly two extras, region and pagina, and both are empty strings.
		assertEquals(2, municipios.getExtras().size());
		assertEquals("", municipios.getStringExtra("region"));
		assertEquals("", municipios.getStringExtra("pagina"));
	}

	@Test
	public void favouritesListTheTableAndAPickReopensItsScreen() throws Exception {
		Activity menu = menu();
		// Each test starts with an empty table, so the dialog lists nothing.
		assertEquals(0, favoritos().getListView().getCount());

		SQLiteDatabase db = new FavoritosSQLiteHelper(app, "DBFavoritos", null, 1).getWritableDatabase();
		// Rows go straight into the table the menu reads. Each row sets only the columns that kind
		// of favourite uses, and the rest stay NULL.
		db.execSQL("INSERT INTO Favoritos (pagina, activity, extras_radar) VALUES (?, ?, ?)",
				new Object[] { "AE - Radar Madrid", RadarLluviaActivity.class.getName(), "ma" });
		// extras is stored as the text 1, yet the Intent must carry it as the int extra dia with
		// value 1. extras_prediccion must arrive as prediccionElegida.
		db.execSQL("INSERT INTO Favoritos (pagina, activity, extras, extras_region, extras_prediccion) "
				+ "VALUES (?, ?, ?, ?, ?)", new Object[] { "AE - Predicción Aragón Mañana",
				PrediccionAECCAActivity.class.getName(), "1", "Aragón", "arn" });
		db.close();

		AlertDialog lista = favoritos();
		assertEquals(2, lista.getListView().getCount());
		assertEquals("AE - Radar Madrid", lista.getListView().getItemAtPosition(0).toString());
		shadowOf(lista).clickOnItem(1);
		Intent prediccion = started(PrediccionAECCAActivity.class);
		assertEquals(1, prediccion.getIntExtra("dia", -1));
		assertEquals("Aragón", prediccion.getStringExtra("region"));
		assertEquals("arn", prediccion.getStringExtra("prediccionElegida"));
		assertEquals("AE - Predicción Aragón Mañana", prediccion.getStringExtra("pagina"));
		// A NULL column gives no extra at all: here radarElegido is missing, and for the radar row
		// region and prediccionElegida are missing.
		assertNull(prediccion.getStringExtra("radarElegido"));

		// Each click on Favoritos reads the table again and opens a new dialog for the next pick.
		shadowOf(favoritos()).clickOnItem(0);
		Intent radar = started(RadarLluviaActivity.class);
		assertEquals("ma", radar.getStringExtra("radarElegido"));
		assertEquals("AE - Radar Madrid", radar.getStringExtra("pagina"));
		assertNull(radar.getStringExtra("region"));
		assertNull(radar.getStringExtra("prediccionElegida"));
		// started only takes each Intent off the queue and never launches it, so the menu stays on
		// top.
		assertEquals(menu, Launch.activity());
	}

	@Test
	public void aFavouriteWhoseScreenNoLongerExistsOpensNothing() throws Exception {
		Activity menu = menu();
		SQLiteDatabase db = new FavoritosSQLiteHelper(app, "DBFavoritos", null, 1).getWritableDatabase();
		db.execSQL("INSERT INTO Favoritos (pagina, activity) VALUES (?, ?)",
				new Object[] { "AE - Radar Viejo", "com.solnetix.meteoradares.RadarViejoActivity" });
		db.close();

		shadowOf(favoritos()).clickOnItem(0);
		// Nothing is started and the menu stays open; an unknown class name must not end in an
		// exception.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(menu, Launch.activity());
	}

	@Test
	public void muroAsksForAnInterstitialAndClosesBackOnTheMenu() throws Exception {
		Activity menu = menu();
		menu.findViewById(R.id.btnmuro).performClick();
		Intent muro = started(MuroActivity.class);
		// Launch.start follows the muro Intent, and settle drops a finishing activity. The menu
		// being back on top therefore shows that muro finished.
		assertEquals(menu, Launch.start(muro));
	}

	@Test
	public void backStoresTheNextAppBrainCountAndCloses() throws Exception {
		// Pairs of stored and expected counts: 10 becomes 11, and 11 goes back to 1.
		int[][] cuentas = { { 10, 11 }, { 11, 1 } };
		for (int[] cuenta : cuentas) {
			perfil.edit().putInt("contadorAppBrain", cuenta[0]).commit();
			Activity menu = menu();
			menu.onBackPressed();
			assertTrue(menu.isFinishing());
			assertEquals(cuenta[1], perfil.getInt("contadorAppBrain", -1));
			Launch.settle();
		}
	}

	@Test
	public void rateDialogAfterFiveLaunchesOnlyWithAStoreAndNeverAfterNo() throws Exception {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solnetix.meteoradares"));
		// With no store that resolves the market Intent, launch 5 resets the count but shows
		// nothing. The store is registered from launch 6, so launch 10 reaches 5 again and shows
		// the dialog. After No, gracias, launch 15 shows nothing.
		for (int lanzamiento = 1; lanzamiento <= 15; lanzamiento++) {
			if (lanzamiento == 6) {
				ResolveInfo store = new ResolveInfo();
				store.activityInfo = new ActivityInfo();
				store.activityInfo.packageName = "com.android.vending";
				store.activityInfo.name = "com.android.vending.Details";
				// From here on Robolectric's package manager resolves the market Intent, which
				// Rater's resolveActivity check needs.
				shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
			}
			menu();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			if (lanzamiento == 10) {
				assertTrue(dialog.isShowing());
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				Launch.settle();
				// Clears the remembered dialog, so on later launches getLatestDialog is null
				// unless a new dialog is shown.
				ShadowDialog.reset();
			} else {
				assertNull("launch " + lanzamiento, dialog);
			}
		}
	}

	@Test
	public void menuStartClearsOldImageCachesAndResetsFavouritesOnce() throws Exception {
		// As in a new process: the menu's static caches are made anew, on this test's cache folder.
		ReflectionHelpers.setStaticField(RadaresActivity.class, "mImageCache", null);
		ReflectionHelpers.setStaticField(RadaresActivity.class, "mCombinedCache", null);
		// reset set to 1 makes the first menu start delete all favourites and store reset as 0.
		perfil.edit().putInt("reset", 1).commit();
		addFavorito("MC - Radar");
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Puts one file in each of the images and Cat disk folders. Both must survive a start
		// while olddate is 4 hours old, and be gone once it is 8 hours old.
		new ImageCache(app, "images").addBitmapToCache("http://x/a.png", bitmap);
		new ImageCache(app, "Cat").addBitmapToCache("combined0", bitmap);

		// First run: favourites wiped once, olddate only recorded.
		menu();
		assertEquals(0, favoritosGuardados());
		assertEquals(0, perfil.getInt("reset", -1));
		assertNotNull(perfil.getString("olddate", null));
		assertTrue(enCache());

		addFavorito("MC - Radar");
		String cuatroHoras = hace(4);
		// Four hours is under the limit: the favourite added after the wipe stays, and olddate is
		// not rewritten.
		perfil.edit().putString("olddate", cuatroHoras).commit();
		menu();
		assertEquals(1, favoritosGuardados());
		assertEquals(cuatroHoras, perfil.getString("olddate", null));
		assertTrue(enCache());

		String ochoHoras = hace(8);
		perfil.edit().putString("olddate", ochoHoras).commit();
		// Eight hours is over the limit: olddate is renewed and both disk folders are emptied, so
		// both reads return null.
		menu();
		assertNotEquals(ochoHoras, perfil.getString("olddate", null));
		assertNull(new ImageCache(app, "images").getBitmapFromDiskCache("http://x/a.png"));
		assertNull(new ImageCache(app, "Cat").getBitmapFromDiskCache("combined0"));
	}

	private Activity menu() throws Exception {
		// Goes through Launch, so the menu is on its stack and whatever the menu starts is
		// followed.
		return Launch.start(new Intent(app, RadaresActivity.class));
	}

	/** Clicks a menu button, then the given items of the dialogs it opens; checks the screen started. */
	private void opens(Class<?> screen, Integer dia, int button, int... items) {
		Launch.activity().findViewById(button).performClick();
		for (int item : items) {
			// Each click goes to the dialog shown last, so the items step through nested dialogs
			// in order.
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		}
		Bundle extras = started(screen).getExtras();
		if (dia == null) {
			// Screens without a day are started with no extras at all; the class name labels the
			// failure.
			assertNull(screen.getSimpleName(), extras);
		} else {
			assertEquals(1, extras.size());
			assertEquals((int) dia, extras.getInt("dia", -1));
		}
	}

	private Intent started(Class<?> screen) {
		// Takes the Intent off Robolectric's queue without launching it.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private AlertDialog favoritos() {
		Launch.activity().findViewById(R.id.btnFavoritos).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void addFavorito(String pagina) {
		SQLiteDatabase db = new FavoritosSQLiteHelper(app, "DBFavoritos", null, 1).getWritableDatabase();
		db.execSQL("INSERT INTO Favoritos (pagina, activity) VALUES (?, ?)",
				new Object[] { pagina, RadarMeteoCatActivity.class.getName() });
		db.close();
	}

	private long favoritosGuardados() {
		SQLiteDatabase db = new FavoritosSQLiteHelper(app, "DBFavoritos", null, 1).getReadableDatabase();
		long filas = DatabaseUtils.queryNumEntries(db, "Favoritos");
		db.close();
		return filas;
	}

	private boolean enCache() {
		// True only when both seeded files decode from disk. Each check makes a new ImageCache, so
		// an in-memory copy plays no part.
		return new ImageCache(app, "images").getBitmapFromDiskCache("http://x/a.png") != null
				&& new ImageCache(app, "Cat").getBitmapFromDiskCache("combined0") != null;
	}

	private static String hace(int horas) {
		// The date format olddate is stored in, moved back by the given hours. The L makes the
		// product long; for example, 8 hours is 28800000 ms.
		return new SimpleDateFormat("ddMMyyyyHHmm").format(new Date(System.currentTimeMillis() - horas * 3600000L));
	}
}
