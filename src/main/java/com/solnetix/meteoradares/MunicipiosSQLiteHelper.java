package com.solnetix.meteoradares;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local copy of the towns of each province, filled from the server as provinces are chosen.
 * _id is the row id that SimpleCursorAdapter needs.
 */
public class MunicipiosSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * _id INTEGER PRIMARY KEY is SQLite's rowid, so an insert that omits _id gets the next free
	 * id.
	 */
	private static final String SQL_CREATE = "CREATE TABLE Municipios (_id INTEGER PRIMARY KEY, "
			+ "provincia TEXT, municipio TEXT, url TEXT)";

	public MunicipiosSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);
	}

	/**
	 * As with the favourites table, a version change keeps the table and its rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
