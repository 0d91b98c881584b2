/*
 * Shows a dialog with a title, a message and an OK button; the OK button has no listener of its
 * own, and the call returns without waiting for the user.
 */
package com.solnetix.meteoradares.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An information dialog with an OK button.
 */
public class AlertDialogs {

	public static void alertDialogs(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
