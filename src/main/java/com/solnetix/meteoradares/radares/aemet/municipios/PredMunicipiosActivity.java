/*
 * Lets the user pick a province and then a municipality, and shows that municipality's hourly
 * forecast in a list. Municipality lists are cached in a SQLite table; when a province has no
 * cached rows, they are scraped with Jsoup from a web page and inserted first. Picking a
 * municipality looks up its stored path, downloads the forecast table in a second AsyncTask and
 * turns each row into a PrediccionXHoras for HorasAdapter. Static fields hold the current
 * selection, which the spinner listener writes and the tasks, the favourite helpers and the star
 * button read. A star button adds or removes the current municipality in a favourites database.
 */
package com.solnetix.meteoradares.radares.aemet.municipios;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solnetix.meteoradares.FavoritosSQLiteHelper;
import com.solnetix.meteoradares.MunicipiosSQLiteHelper;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.util.AlertDialogs;
import com.solnetix.meteoradares.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PredMunicipiosActivity extends TrackedActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	private String LOG_TAG = getClass().getName();
	
	private static SimpleCursorAdapter cursoradapter;

	/**
	 * Province adapter, also used to map a province name to its spinner position. LoadInfMunicipio
	 * declares its own field with this name, which hides this one inside that task.
	 */
	private ArrayAdapter<CharSequence> adapter;
	private AdView adView;

	/**
	 * List address for the province last picked; LoadMunicipios copies it when the task is built.
	 */
	private String url_municXprov;
	/**
	 * Static, so every instance shares them. The municipality spinner query uses the province.
	 * checkFavoritos and delFavorito use the municipality.
	 */
	private static String provincia_seleccionada="";
	private static String municipio_seleccionado="";
	/**
	 * Read only to build the analytics event label; the version fields keep 0 and "" if the
	 * package lookup fails.
	 */
	static SharedPreferences settings;
	static int versionCode=0;
	static String versionName="";
	static String np;
	/**
	 * Read by LoadInfMunicipio when its background work runs, not when the task is built, so it
	 * must be set before execute().
	 */
	private static String url_municipio_horas;
	/**
	 * Overwritten by solicitarMunicipios with each number it parses.
	 */
	private int id;
	private Context context;
	/**
	 * Only the latest task of each kind is kept here; onDestroy can reach only these.
	 */
	private LoadMunicipios loadMunicsThread;
	private LoadInfMunicipio loadInfMunicThread;

	/**
	 * Values of the favourites row: pagina and extras hold the municipality name, extras_region
	 * the province, activity this class's full name. addFavoritos writes pagina while
	 * checkFavoritos and delFavorito match on municipio_seleccionado, so the two are always set
	 * together.
	 */
	private static String pagina;
	private static String activity;
	private static String extras_region;
	private static String extras="";

	private ImageButton btnFavorito;
	
	int i;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.municipios);

		Spinner spiner_municipios = (Spinner) findViewById(R.id.spinner_municipios);
		Spinner spiner_provincias = (Spinner) findViewById(R.id.spinner_provincias);
		// Position 0 of this list is treated as a prompt; onItemSelected ignores it.
		adapter = ArrayAdapter.createFromResource(this,
				R.array.provincias, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spiner_provincias.setAdapter(adapter);

		context=this;

		settings=getSharedPreferences("perfil", MODE_PRIVATE);
		// The profile value "np" as text, "0" when unset; used only in the analytics label.
		np=String.valueOf(settings.getInt("np", 0));

		// The launching intent must carry extras. An empty "pagina" means no municipality is
		// preselected.
		municipio_seleccionado= getIntent().getExtras().getString("pagina");
		provincia_seleccionada=getIntent().getExtras().getString("region");

		// With a preselected municipality, its URL comes from the cache and the province spinner
		// moves to its position. The spinner reports that selection once it lays out, so the
		// listener attached below then loads that province's municipalities.
		if(!"".equals(municipio_seleccionado)){
			url_municipio_horas=getUrlMunicipio(municipio_seleccionado);
			spiner_provincias.setSelection(adapter.getPosition(provincia_seleccionada));
		}

		setUpAds();

		try {
			versionCode=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		spiner_provincias.setOnItemSelectedListener(this);
		spiner_municipios.setOnItemSelectedListener(this);

		// Initialised from the extras so the star and a favourite added right away refer to the
		// preselected municipality.
		pagina=municipio_seleccionado;
		activity="com.solnetix.meteoradares.radares.aemet.municipios.PredMunicipiosActivity";
		extras_region=provincia_seleccionada;
		extras=municipio_seleccionado;

		btnFavorito=(ImageButton) findViewById(R.id.btnFavorito);

		// Both branches show the button; only the icon tells whether the municipality is a
		// favourite.
		if(checkFavoritos()){
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
			btnFavorito.setVisibility(View.VISIBLE);
		}else{
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
			btnFavorito.setVisibility(View.VISIBLE);
		}

		//Alterna el municipio actual entre favorito y no favorito
		btnFavorito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle follows the database, not the icon, so a stale icon cannot add a
				// duplicate or skip a delete.
				if(checkFavoritos()){
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}else{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Running downloads are cancelled and their dialogs closed, so none dismisses a dialog of
		// this destroyed activity. A started download still finishes its inserts.
		if(loadMunicsThread != null){
			loadMunicsThread.cancel(false);
			loadMunicsThread.pd.dismiss();
		}
		if(loadInfMunicThread != null){
			loadInfMunicThread.cancel(false);
			loadInfMunicThread.pd.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent.getId() == R.id.spinner_provincias){
			if(position!=0){
				// The label comes from the row view, while the URL key comes from
				// Provincias.array_provincias at the same position, so that array must follow the
				// order of R.array.provincias.
				provincia_seleccionada=((TextView) view).getText().toString();
				url_municXprov=Provincias.getURL_AEMET_MunXProv(Provincias.array_provincias[position]);
				extras_region=provincia_seleccionada;
				Log.i(LOG_TAG,"Lista Seleccionada: "+url_municXprov);
				loadMunicipios();
			}
		}else if(parent.getId()==R.id.spinner_municipios){
			if(position!=0){
				municipio_seleccionado=((TextView) view).getText().toString();
				// Label example: np "3", versionCode 12, versionName "2.1" give "3 12 2.1".
				EasyTracker.getTracker().trackEvent(provincia_seleccionada, municipio_seleccionado, np+" "+versionCode+" "+versionName, 1);
				// Resolved before the task starts because the task reads this static field while
				// it runs.
				url_municipio_horas=getUrlMunicipio(municipio_seleccionado);
				pagina=municipio_seleccionado;
				extras_region=provincia_seleccionada;
				extras=municipio_seleccionado;
				loadInfMunicipio();
				// Refreshes the star for the newly picked municipality.
				if(checkFavoritos()){
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
					btnFavorito.setVisibility(View.VISIBLE);
				}else{
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
					btnFavorito.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Offline, only an alert is shown. Otherwise each call starts a fresh task; a task still
	 * running is not cancelled, and its reference is simply replaced.
	 */
	private void loadMunicipios(){
		Log.i(LOG_TAG,"Cargando municipios...");
		if(Utils.isOnline(context)){
			try {
				if(loadMunicsThread != null){
					loadMunicsThread=null;
					loadMunicsThread = new LoadMunicipios();
					loadMunicsThread.execute();
				}else{
					loadMunicsThread = new LoadMunicipios();
					loadMunicsThread.execute();
				}
			} catch (Exception e) {
				Log.i(LOG_TAG,"Fallo al cargar los municipios");
				e.printStackTrace();
			}
		}else{
			AlertDialogs.alertDialogs(this,getString(R.string.s_alerta_informacion),getString(R.string.s_alerta_conexion));
		}
	}

	private void loadInfMunicipio(){
		Log.i(LOG_TAG,"Cargando información del municipio...");
		if(Utils.isOnline(context)){
			try {
				if(loadInfMunicThread != null){
					loadInfMunicThread=null;
					loadInfMunicThread = new LoadInfMunicipio();
					loadInfMunicThread.execute();
				}else{
					loadInfMunicThread = new LoadInfMunicipio();
					loadInfMunicThread.execute();
				}
			} catch (Exception e) {
				Log.i(LOG_TAG,"Fallo al cargar los municipios");
				e.printStackTrace();
			}
		}else{
			AlertDialogs.alertDialogs(this,getString(R.string.s_alerta_informacion),getString(R.string.s_alerta_conexion));
		}
	}

	/**
	 * Cache first: onPreExecute tries to fill the spinner from the database on the UI thread. If
	 * that works, the download is skipped. Otherwise the background step scrapes and inserts the
	 * rows, and onPostExecute fills the spinner again from the table.
	 */
	public class LoadMunicipios extends AsyncTask<String, Void, Void>{
		/**
		 * Built when the task is built, so the task must be created on the UI thread while the
		 * activity is alive.
		 */
		ProgressDialog pd = new ProgressDialog(context);
		Boolean cargado=false;
		ArrayList<Municipio> municipios=null;
		// The province picked when the task was made and its list address: a later pick changes
		// the statics while this download still runs.
		String provincia=provincia_seleccionada;
		String url_provincia=url_municXprov;

		@Override
		protected void onPreExecute() {
			try {
				pd.setMessage("Cargando Lista de Municipios...");
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(false);
				pd.show();
				// A database query on the UI thread; a true result means this province is already
				// cached.
				cargado=addMunicipiosSpinner();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String...url) {
			Log.i(LOG_TAG,"doInBackground");
			try {
				if(!cargado){
					solicitarMunicipios();
				}
			} catch (SQLiteConstraintException e) {
				Log.e(LOG_TAG,"Error insertando municipio");
			} catch (IOException e) {
				Log.e(LOG_TAG,"error IO al solicitar los municipios");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void noused) {
			super.onPostExecute(noused);
			// A cancelled AsyncTask gets onCancelled instead of this call, which is why onDestroy
			// dismisses the dialog itself.
			pd.dismiss();
			if(!cargado){
				// Reads back the rows just inserted. If the download failed, the table is still
				// empty for this province and the spinner keeps its old list.
				addMunicipiosSpinner();
			}
		}

		/**
		 * The prompt row goes in first, keyed by the province's spinner position. Then, for each
		 * option of the "localidades_selector" element, the first run of digits in its value
		 * becomes the row id. For example, a value "x/12345/y" gives id 12345. Options with no
		 * digits are skipped.
		 */
		private void solicitarMunicipios() throws IOException{
			Log.v(LOG_TAG,"Solicitando municipios...");
			Elements elements= Jsoup.connect(url_provincia).get().getElementById("localidades_selector").getElementsByTag("option");
			Iterator<Element> iterator=elements.iterator();
			addMunicipiosBD(adapter.getPosition(provincia), provincia, "Selecciona un municipio","");
			while(iterator.hasNext()){
				Element mun=iterator.next();
				try {
					String url=mun.attr("value");
					Pattern p=Pattern.compile("[0-9]+");
					Matcher matcher=p.matcher(url);
					if(matcher.find()){
						id=Integer.parseInt(matcher.group());
						addMunicipiosBD(id, provincia, mun.text(), url);
					}
				} catch (SQLiteConstraintException e) {
					Log.e(LOG_TAG,"Error insertando municipio");
				}
			}
		}

		/**
		 * Opens and closes the database for every row. Because of CONFLICT_IGNORE, a row that
		 * breaks a table constraint, such as a repeated key, is dropped and the stored row is
		 * kept.
		 */
		private void addMunicipiosBD(int id, String provincia, String municipio, String url){
			MunicipiosSQLiteHelper mundbhelper = new MunicipiosSQLiteHelper(context, "DBMunicipios", null, 1);
			SQLiteDatabase db = mundbhelper.getWritableDatabase();
			ContentValues cv_id=new ContentValues();
			cv_id.put("_id", id);
			cv_id.put("provincia", provincia);
			cv_id.put("municipio", municipio);
			cv_id.put("url", url);
			if(db != null){
				try {
					db.insertWithOnConflict("Municipios", null, cv_id, SQLiteDatabase.CONFLICT_IGNORE);
				} catch (SQLiteConstraintException e) {}
			}
			db.close();
		}

		/**
		 * Queries by the static province, not the task's copy. On success the new cursor stays
		 * open and belongs to the adapter. When there are no rows, the cursor is closed and
		 * cargado is returned unchanged.
		 */
		private Boolean addMunicipiosSpinner(){
			Spinner spiner_municipios=(Spinner) findViewById(R.id.spinner_municipios);
			MunicipiosSQLiteHelper mundbhelper = new MunicipiosSQLiteHelper(context, "DBMunicipios", null, 1);
			SQLiteDatabase mun = mundbhelper.getReadableDatabase();
			try {
				String[] args=new String[]{provincia_seleccionada.toString()};
				Cursor c=mun.query("Municipios", new String[]{"_id","provincia","municipio","url"}, "provincia=?", args, null, null, null);
				if(c.getCount()>0){
					String[] from = new String[] {"municipio"};
					int[] to = new int[] { android.R.id.text1 };
					SimpleCursorAdapter cursoradapter= new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, c, from, to);
					cursoradapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
					// The cursor of the adapter being replaced is closed.
					if(spiner_municipios.getAdapter() instanceof SimpleCursorAdapter) ((SimpleCursorAdapter) spiner_municipios.getAdapter()).getCursor().close();
					spiner_municipios.setAdapter(cursoradapter);
					// Only when the current municipality is a favourite, every row is compared by
					// name and a match is selected. The loop does not stop early, so the last
					// match wins.
					if(checkFavoritos()){
						for(int i=0;i<spiner_municipios.getCount();i++){
							Cursor value=(Cursor) spiner_municipios.getItemAtPosition(i);
							String municipio=value.getString(value.getColumnIndex("municipio"));
							if(municipio.equals(municipio_seleccionado)){
								spiner_municipios.setSelection(i);
							}
						}
					}
					cargado=true;
				}else c.close();
			} catch (Exception e) {
				e.printStackTrace();
				cargado=false;
			} finally{
				mun.close();
			}
			return cargado;
		}
	}

	/**
	 * Downloads the current municipality's forecast page, builds one PrediccionXHoras per hourly
	 * row and shows them in the list.
	 */
	public class LoadInfMunicipio extends AsyncTask<String, Void, Void>{

		ProgressDialog pd = new ProgressDialog(context);
		ArrayList<PrediccionXHoras> lista_pred = null;
		ListView list;
		StringBuffer sb = new StringBuffer();
		HorasAdapter adapter;

		@Override
		protected void onPreExecute() {
			try {
				pd.setMessage("Cargando Información del municipio...");
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(false);
				pd.show();

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String...url) {
			try {
				// On an IOException the rows parsed so far remain, and onPostExecute still shows
				// them.
				solicitarInfMunicipio();
			} catch (IOException e) {
				Log.e(LOG_TAG,"Error de IO al descargar la información del municipio - "+url_municipio_horas);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void noused) {
			super.onPostExecute(noused);
			pd.dismiss();
			// Always replaces the list, even with an empty one after a failed download.
			cargarFilas();
		}

		private void cargarFilas(){
			list = (ListView)findViewById(R.id.listhoras);
			adapter = new HorasAdapter(context, lista_pred);
			list.setAdapter(adapter);
		}

		private void solicitarInfMunicipio() throws IOException{
			// Each task starts with null, so lists from earlier picks do not add up.
			if (lista_pred==null){
				lista_pred=new ArrayList<PrediccionXHoras>();
			}
			// getElementsByAttributeValue compares the whole class attribute, so rows match only
			// when it is exactly "fila_hora cabecera_niv2".
			Elements elements= Jsoup.connect(url_municipio_horas).get().getElementsByAttributeValue("class", "fila_hora cabecera_niv2");
			int rowspan;
			// Declared outside the loop, so values carry over between rows: the day from the last
			// row that had one, and the probabilities from the last row with twelve or more cells.
			String dia="";
			String prob_prec="";
			String prob_nieve="";
			String prob_tormenta="";
			String reemplazar;
			for(Element e : elements){
				try{
					// A missing or non-numeric rowspan gives 0. A row whose header has a rowspan
					// starts a new day, for example rowspan "5" sets dia from its header text, and
					// later rows without one reuse that day.
					rowspan=Integer.parseInt(e.getElementsByTag("th").attr("rowspan"));
				}catch(NumberFormatException number_ex){
					rowspan=0;
				}
				if(rowspan!=0){
					dia=e.getElementsByTag("th").get(0).text();
				}
				PrediccionXHoras pxh = new PrediccionXHoras();
				pxh.setFecha(dia);
				Elements columnas=e.getElementsByTag("td");
				// Cells are read by fixed index. childNode counts text nodes too, so childNode(1)
				// is the second node in the cell, not necessarily its first element.
				pxh.setHora(columnas.get(0).text());
				pxh.setCielo(columnas.get(1).childNode(1).attr("title"));
				pxh.setTemperatura(columnas.get(2).text());
				pxh.setSens_termica(columnas.get(3).text());
				pxh.setViento(columnas.get(4).childNode(1).childNode(1).attr("title"));
				pxh.setVientoValor(columnas.get(4).children().get(1).text());
				pxh.setRacha(columnas.get(5).text());
				pxh.setPrecipitacion(columnas.get(6).text());
				pxh.setNieve(columnas.get(7).text());
				pxh.setHumedad(columnas.get(8).text());
				// Cells 9 to 11 hold the rain, snow and storm probabilities when present.
				if(columnas.size()>=12){
					prob_prec=columnas.get(9).text();
					// This strips the first parenthesised part, e.g. "40% (…)" becomes "40% ". A
					// text with no "(" is kept as it is. Every occurrence of the removed text is
					// deleted, not just the first.
					if(prob_prec.contains("(")){
						reemplazar=prob_prec.substring(prob_prec.indexOf("("), prob_prec.indexOf(")")+1);
						prob_prec=prob_prec.replace(reemplazar, "");
					}
					pxh.setProb_precipitacion(prob_prec);
					prob_nieve=columnas.get(10).text();
					if(prob_nieve.contains("(")){
						reemplazar=prob_nieve.substring(prob_nieve.indexOf("("), prob_nieve.indexOf(")")+1);
						prob_nieve=prob_nieve.replace(reemplazar, "");
					}
					pxh.setProb_nieve(prob_nieve);
					prob_tormenta=columnas.get(11).text();
					if(prob_tormenta.contains("(")){
						reemplazar=prob_tormenta.substring(prob_tormenta.indexOf("("), prob_tormenta.indexOf(")")+1);
						prob_tormenta=prob_tormenta.replace(reemplazar, "");
					}
					pxh.setProb_tormenta(prob_tormenta);
				}else{//Si la tabla no contiene informacion de probabilidades de precipitacion, nieve y tormenta
					// These are the previous row's probabilities, or "" if no earlier row had
					// them.
					pxh.setProb_precipitacion(prob_prec);
					pxh.setProb_nieve(prob_nieve);
					pxh.setProb_tormenta(prob_tormenta);
				}
				lista_pred.add(pxh);
			}
		}
	}

	/**
	 * Matches on the name only, so when two provinces share a name, the first row found supplies
	 * the path. With no match, ruta stays null and the concatenation appends the text "null".
	 */
	private String getUrlMunicipio(String municipio){
		SQLiteDatabase mun;
		Cursor c;
		String url="http://www.aemet.es/es/eltiempo/prediccion/municipios/horas/tabla/";
		MunicipiosSQLiteHelper mundbhelper = new MunicipiosSQLiteHelper(context, "DBMunicipios", null, 1);
		mun = mundbhelper.getReadableDatabase();
		String[] args=new String[]{municipio.toString()};
		c=mun.query("Municipios", new String[]{"_id","provincia","municipio","url"}, "municipio=?", args, null, null, null);
		String ruta=null;
		if(c.moveToFirst()){
			ruta=c.getString(3);
		}
		mun.close();
		return url+ruta;
	}

	/**
	 * Empties the whole municipality cache, so every province is downloaded again on its next
	 * pick.
	 */
	private void borrarMunicipiosAll(){
		SQLiteDatabase db;
		MunicipiosSQLiteHelper mundbhelper = new MunicipiosSQLiteHelper(context, "DBMunicipios", null, 1);
		db = mundbhelper.getWritableDatabase();
		if(db != null){
			db.delete("Municipios", null, null);
			db.close();
		}
	}

	/**
	 * Stores the current favourite values; a row that breaks a table constraint is ignored instead
	 * of failing.
	 */
	private void addFavoritos(){
		SQLiteDatabase db;
		FavoritosSQLiteHelper favdbhelper;
		ContentValues cv;
		favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		db=favdbhelper.getWritableDatabase();
		cv=new ContentValues();
		cv.put("pagina", pagina);
		cv.put("activity", activity);
		cv.put("extras_region", extras_region);
		cv.put("extras", extras);
		if(db != null){
			try{
				db.insertWithOnConflict("Favoritos", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			}catch(SQLiteConstraintException e){}
		}
		db.close();
	}

	/**
	 * True when any favourites row has pagina equal to the current municipality; the other columns
	 * are not compared.
	 */
	private boolean checkFavoritos(){
		boolean contiene=false;
		SQLiteDatabase db;
		FavoritosSQLiteHelper favdbhelper;
		favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		db=favdbhelper.getReadableDatabase();
		String[] args=new String[]{municipio_seleccionado};
		Cursor c=db.rawQuery("SELECT pagina, activity, extras_region, extras FROM Favoritos WHERE pagina=?", args);
		if(c.moveToFirst()){
			contiene=true;
		}
		c.close();
		db.close();
		return contiene;
	}

	/**
	 * Deletes every favourites row whose pagina is the current municipality.
	 */
	private void delFavorito(){
		SQLiteDatabase db;
		FavoritosSQLiteHelper favdbhelper;
		favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		db=favdbhelper.getWritableDatabase();
		if(db != null){
			String[] args=new String[]{municipio_seleccionado};
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}
	}

	/**
	 * Builds a smart banner in code, adds it to the layout's rlayout container and requests an ad
	 * with default settings.
	 */
	private void setUpAds(){
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);
		//Busco id del relativelayout donde se colocara el banner de publicidad
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.rlayout);
		//añado el banner al relativelayout
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

}
