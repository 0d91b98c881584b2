package com.solnetix.meteoradares;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The favourites database: one row per saved screen, with the page label, the activity class
 * name and the extras that reopen it.
 */
public class FavoritosSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * No key or unique constraint, so the same page can be stored twice. Columns left out of an
	 * insert read back as NULL.
	 */
	private static final String SQL_CREATE = "CREATE TABLE Favoritos (pagina TEXT, activity TEXT, "
			+ "extras INTEGER, extras_radar TEXT, extras_region TEXT, extras_prediccion TEXT)";

	public FavoritosSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);
	}

	/**
	 * Raising the version runs this and leaves the table untouched, so a changed SQL_CREATE only
	 * reaches new installs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
