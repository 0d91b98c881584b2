package com.solnetix.meteoradares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app in the market, once every LANZAMIENTOS launches, until the user
 * rates it or says never. The counts are kept in the given preferences.
 */
public class Rater {

	private static final int LANZAMIENTOS = 5;
	private static final String PREF_LANZAMIENTOS = "rater_lanzamientos";
	private static final String PREF_NO_PREGUNTAR = "rater_no_preguntar";

	private final Activity activity;
	private final SharedPreferences settings;
	private final String appName;
	private final String packageName;

	public Rater(Activity activity, SharedPreferences settings, String appName, String packageName) {
		this.activity = activity;
		this.settings = settings;
		this.appName = appName;
		this.packageName = packageName;
	}

	public void run() {
		if (settings.getBoolean(PREF_NO_PREGUNTAR, false)) {
			return;
		}
		// The count includes this launch. Launches 1 to 4 store 1 to 4, and launch 5 computes 5,
		// resets to 0 and may ask.
		int lanzamientos = settings.getInt(PREF_LANZAMIENTOS, 0) + 1;
		if (lanzamientos < LANZAMIENTOS) {
			settings.edit().putInt(PREF_LANZAMIENTOS, lanzamientos).apply();
			return;
		}
		// "Later" or closing the dialog asks again after another LANZAMIENTOS launches.
		settings.edit().putInt(PREF_LANZAMIENTOS, 0).apply();

		// Only resolves where an installed store handles the market scheme.
		final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// Without a market on the device there is nothing to rate with.
		if (market.resolveActivity(activity.getPackageManager()) == null) {
			return;
		}

		new AlertDialog.Builder(activity)
				.setTitle("Valorar " + appName)
				.setMessage("Si te gusta " + appName + ", ¿podrías valorarla en el Market? Solo será un momento. ¡Gracias por tu apoyo!")
				.setPositiveButton("Valorar", new DialogInterface.OnClickListener() {
					// Stored before the store opens, so returning from it never asks again.
					public void onClick(DialogInterface dialog, int which) {
						noPreguntarMas();
						activity.startActivity(market);
					}
				})
				.setNeutralButton("Más tarde", null)
				.setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						noPreguntarMas();
					}
				})
				.show();
	}

	/**
	 * apply writes in the background, but the flag is in memory at once for the next run().
	 */
	private void noPreguntarMas() {
		settings.edit().putBoolean(PREF_NO_PREGUNTAR, true).apply();
	}
}
