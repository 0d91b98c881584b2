/*
 * Shows the national AEMET forecast for the day index passed as the "dia" extra (0, 1 or 2): a map
 * image with optional afternoon variant, the forecast text, and a favourites star. onCreate fills
 * the static and instance state (day, prediccio, ultimagen, density, pagina) before it starts a
 * Refresh AsyncTask, and the handlers and task read that state. In the background, Jsoup scrapes
 * two map pages and one forecast page, the bitmaps go into the shared Imagen, and datos gets its
 * rows. Back on the UI thread, the chosen bitmap is scaled to the map view and the text goes into
 * a ListView. Touch events pan and pinch-zoom the map through the two matrices, and the arrow
 * buttons restart this activity with the neighbouring day.
 */
package com.solnetix.meteoradares.radares.aemet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solnetix.meteoradares.FavoritosSQLiteHelper;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.util.AdaptadorTitulares;
import com.solnetix.meteoradares.util.AlertDialogs;
import com.solnetix.meteoradares.util.Imagen;
import com.solnetix.meteoradares.util.Titular;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PrediccionAEActivity extends TrackedActivity {

	/**
	 * Static so the Refresh task and listeners read the current screen's day; onCreate overwrites
	 * it from the intent on every launch.
	 */
	private static int dia = 0;
	private String LOG_TAG = this.getClass().getName();

	private PrediccionAE prediccio;
	/**
	 * Set only for days 0, 1 and 2; for any other day it stays null, and pagina then ends in the
	 * text "null" through string concatenation.
	 */
	private String PRED_DIA;

	/**
	 * Replaced in each onCreate so bitmaps of a previous day are not reused; solicitarImagen fills
	 * it and handler_actualiza_mapa reads it.
	 */
	private static Imagen ultimagen = null;
	/**
	 * True when the afternoon map page points to a different image than the morning page; it gates
	 * the afternoon download and the morning/afternoon buttons.
	 */
	private static boolean isEvening;

	/**
	 * Stays null when solicitarPrediccion throws before assigning it, which onPostExecute reports
	 * as a connection alert.
	 */
	public Titular[] datos;
	private ImageView mapa;
	/**
	 * Refreshed from the map view's size on every map message, so the scale follows the current
	 * layout.
	 */
	private int width;
	private int height;
	private static float density;
	static Rect bordes;

	static SharedPreferences settings;
	/**
	 * Stored "np" preference as text, "0" when absent; sent as the tracker label.
	 */
	private static String np;
	private ImageButton btnFavorito;
	/**
	 * Key of this screen's favourites row: one row per day, since PRED_DIA differs by day.
	 */
	private static String pagina;
	private static String activity;
	private static int extras;
	private Refresh refreshThread;

	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken at gesture start; each move rebuilds matrix from it so offsets and scales are
	 * not compounded event after event.
	 */
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger distance when the second finger went down; the zoom ratio is measured against it.
	 */
	float oldDist = 1f;
	
	/** called when the bitmap has been downloaded; resizes it to the map view and shows it **/
	private final Handler handler_actualiza_mapa = new Handler() {
		
		// what 0 shows the morning bitmap and what 1 the afternoon one. Any other value leaves
		// imagen null, so resize throws and the outer catch logs it with nothing shown.
		public void handleMessage(Message msg) {
			try{
			Bitmap imagen = null;
			Button btnmanana = (Button) findViewById(R.id.btnmanana);
			Button btntarde = (Button) findViewById(R.id.btntarde);
			LinearLayout llayout = (LinearLayout) findViewById(R.id.llayout);
 
			if (ultimagen != null) {
				
				if (msg.what == 0)
					imagen = ultimagen.getBitmap();
				if (msg.what == 1)
					imagen = ultimagen.getBitmapTarde();
				
				width = mapa.getWidth();
				height = mapa.getHeight();
				String orientación;
				// Orientation is judged from the layout's shape rather than the device: taller
				// than wide means portrait, where resize fits the height.
				if (llayout.getWidth() < llayout.getHeight())
					orientación = "portrait";
				else
					orientación = "landscape";
				
				Bitmap mapResize = null;
				try{
					mapResize = resize(density, width, height,
						imagen, orientación);
				}
				catch(OutOfMemoryError oom){
					Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
					oom.getStackTrace();
				}
				if (mapResize != null) {
					mapa.setImageBitmap(mapResize);

					// The buttons are only updated once a scaled map is shown, and stay hidden
					// when there is no separate afternoon map.
					if (isEvening == true) {
						btnmanana.setVisibility(View.VISIBLE);
						btntarde.setVisibility(View.VISIBLE);
					} else {
						btnmanana.setVisibility(View.GONE);
						btntarde.setVisibility(View.GONE);
					}
				}
			}
			System.gc();
			}
			catch(IndexOutOfBoundsException ioobe){
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				ioobe.printStackTrace();
			}
			catch(Exception e){
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};

	private final Handler handler_error_captura = new Handler() {
		public void handleMessage(Message msg) {
			// Only what 1 is handled, sent from the background thread when the morning map
			// download throws; the handler runs the toast on the thread that created it.
			switch (msg.what) {
			case 1:
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.s_imag_no_disponible),
						Toast.LENGTH_LONG)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/* Esta clase crea un hilo (AsyncTask) para cargar la imagen y la predicción*/

	public class Refresh extends AsyncTask<String, Void, Void> {
		/**
		 * Created when the task object is built in onCreate, so onDestroy can dismiss it directly
		 * through the field.
		 */
		ProgressDialog dialog = new ProgressDialog(PrediccionAEActivity.this);
			private String urlbitmap;

			protected void onPreExecute() {
				try{
					this.dialog.setMessage(getString(R.string.s_prediccionBajandoImagen));
					// Back closes the dialog, but the download keeps running.
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				catch(Resources.NotFoundException nfe){
					nfe.printStackTrace();
				}
			}

			protected Void doInBackground(String... urls) {
				Log.i(LOG_TAG, "doInBackground");
				try {
					// Days 2 and 3 skip the map pages. Since both calls share one try, an
					// exception in solicitarImagen also skips the forecast text, leaving datos
					// null.
					if ((dia!=2) && (dia!=3)){
						solicitarImagen();
					}
					solicitarPrediccion();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void unused) {
				dialog.dismiss();
				// Day 2 shows no map; other days post message 0, so the morning map is shown
				// first.
				if (dia!=2){
					mostrarImagen();
				}
				mostrarTexto();
				// A failed download or an unexpected page leaves datos unset; the user is told.
				if (datos == null)
					AlertDialogs.alertDialogs(PrediccionAEActivity.this, getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
			}

			private void mostrarTexto() {
				AdaptadorTitulares adaptador = new AdaptadorTitulares(PrediccionAEActivity.this, datos);
				ListView lvprediccio = (ListView) PrediccionAEActivity.this.findViewById(R.id.lvprediccio);
				lvprediccio.setAdapter(adaptador);

			}

			private void solicitarImagen() throws IOException {
				Button btnManana = (Button) findViewById(R.id.btnmanana);
				Button btnTarde = (Button) findViewById(R.id.btntarde);
				String address_bitmap;
				
				// 30-second timeout. Jsoup's getElementById returns null when the page lacks that
				// id, and the resulting exception ends doInBackground's work.
				Document doc = Jsoup.parse(new URL(prediccio.getURLbitmap012()), 30000);
				Element content = doc.getElementById("mapa_espanha");
				Elements elements = content.getElementsByTag("img");

				// Jsoup's Elements.attr takes the src of the first img that has one; the site host
				// is prefixed to make the path an absolute address.
				address_bitmap = "http://www.aemet.es" + elements.attr("src");
				
				Document docTarde = Jsoup.parse(new URL(prediccio.getURLbitmap1224()), 30000);
				Element contentTarde = docTarde.getElementById("mapa_espanha");
				Elements elementsTarde = contentTarde.getElementsByTag("img");

				String addressBitmapTarde = "http://www.aemet.es" + elementsTarde.attr("src");
								
				// Identical image addresses mean the afternoon page repeats the morning map, so no
				// separate afternoon view is offered.
				if (address_bitmap.compareTo(addressBitmapTarde) != 0)
					isEvening = true;
				else
					isEvening = false;
				
				// A failed morning download triggers the "image not available" toast; the finally
				// block closes the stream when decoding throws.
				InputStream is = null;
				try {
					is = new URL(address_bitmap).openConnection().getInputStream();
					if (is != null) {
						ultimagen.setBitmap(BitmapFactory.decodeStream(is));
						ultimagen.setUrl(address_bitmap);
						is.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					handler_error_captura.sendEmptyMessage(1);
				} finally {
					if (is != null)
						is.close();
				}
				
			
				//Si hay predicción por la tarde...
				if (isEvening) {
					is=null;
					try {
						is = new URL(addressBitmapTarde).openConnection()
								.getInputStream();
						if (is != null) {
							ultimagen.setBitmapTarde(BitmapFactory
									.decodeStream(is));
							ultimagen.setUrlTarde(addressBitmapTarde);
							is.close();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (is != null)
							is.close();
					}
				}
			}


			/**
			 * Titles come from h3 headings starting with "Fen" (adverse phenomena) or "Pred"
			 * (forecast); when several match, the last one wins.
			 */
			private void solicitarPrediccion() throws MalformedURLException, IOException {
				String titulo;
				
				Document doc = Jsoup.parse(new URL(prediccio.getURLprediccion()), 30000);
				Elements content_titulos = doc.select("h3");

				// Recorremos el HTML obenido y obtenemos los h3
				for (Element h3 : content_titulos) {
					titulo = h3.text();

					// Cogemos solo fenómenos adversos y predicción
					if (titulo.startsWith("Fen")) {
						prediccio.setTitle_fenomenos(titulo);
					}
					if (titulo.startsWith("Pred")) {
						prediccio.setTitle_prediccion(titulo);
					}
				}

				// Bodies come from elements with class texto_normal in page order. With a
				// phenomena heading, block 0 is phenomena and block 1 is the forecast; otherwise
				// block 0 is the forecast. A missing block throws IndexOutOfBoundsException,
				// leaving datos null.
				Elements content = doc.getElementsByClass("texto_normal");
				StringBuffer fenomenos = new StringBuffer();
				StringBuffer prediccion = new StringBuffer();

				if (prediccio.getTitle_fenomenos() != null) {

					Elements elements = content.get(0).getElementsByTag("p");

					for (Element e : elements) {
						// The setter runs after every paragraph, so the stored text ends up as all
						// paragraphs joined. With no paragraphs, it is never called.
						fenomenos.append(e.text() + "\n");
						prediccio.setFenomenos(fenomenos.toString());
					}

					Elements elementsPrediccion = content.get(1).getElementsByTag("p");
					for (Element e : elementsPrediccion) {
						
						// Each forecast paragraph gets a blank line after it: paragraphs "A" and
						// "B" become "A\n\nB\n\n".
						prediccion.append(e.text() + "\n\n");
						prediccio.setPrediccion(prediccion.toString());
					}
					
					// Two rows: phenomena first, its title pushed down by two line breaks, then
					// the forecast.
					datos = new Titular[] {
							new Titular("\n\n"+prediccio.getTitle_fenomenos(),prediccio.getFenomenos()),
							new Titular(prediccio.getTitle_prediccion(),prediccio.getPrediccion()) 
							};
					
					
				} else {
					Elements elements = content.get(0).getElementsByTag("p");
					for (Element e : elements) {
						prediccion.append(e.text() + "\n\n");
						prediccio.setPrediccion(prediccion.toString());
					}
					
					// Without a phenomena heading, the list has the forecast row only.
					datos = new Titular[] {
							new Titular(prediccio.getTitle_prediccion(),prediccio.getPrediccion()) 
							};
				}
			}
		}

	/**
	 * muestra la imagen de la mañana mediante el handler
	 */
	private void mostrarImagen() {
		// The handler runs on the UI thread, which is needed because this touches views.
		handler_actualiza_mapa.sendEmptyMessage(0);
	}

	/**
	 * realiza un resize de la imagen recibida originalmente y la deja al tamaño máximo, dependiendo de la orientación
	 * 
	 * @param density
	 * @param newWidth
	 * @param newHeight
	 * @param imagenmapa
	 * @param orientación
	 * @return bitmap redimensionado para un ancho/alto
	 */
	public Bitmap resize(final float density, float newWidth, float newHeight,
			Bitmap imagenmapa, String orientación) {
		// Both axes share one factor, fitting the height in portrait or the width in landscape.
		// Example: a 300x400 bitmap in a portrait view 800 high gives 800/400 = 2, so 600x800. On
		// OutOfMemoryError the original unscaled bitmap is returned.
		int width = imagenmapa.getWidth();
		int height = imagenmapa.getHeight();
		Bitmap resizedMap = imagenmapa;
		// Any orientation string other than the two handled leaves both factors at 0.
		float scaleWidth = 0;
		float scaleHeight = 0;

		if (orientación.equals("portrait")) {
			scaleHeight = newHeight / height;
			scaleWidth = scaleHeight;
		} else if (orientación.equals("landscape")) {
			scaleWidth = newWidth / width;
			scaleHeight = scaleWidth;
		}
		final Matrix matrixmapa = new Matrix();
		matrixmapa.preScale(scaleWidth, scaleHeight);
		try{
			resizedMap = Bitmap.createBitmap(resizedMap, 0, 0, width, height, matrixmapa,
				true);
		}
		catch(OutOfMemoryError out){
			System.out.println("Error de memoria");
			out.getStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return resizedMap;
	}

	/**
	 * comprueba si el usuario tiene en funcionamiento alguna opción de conectividad
	 * @return boleano que indica si está conectado o no
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) 
        getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();        
		// Null active network info means no connection at all, so the result is false.
		return netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
					
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.prediccioaemet);

		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		np = Integer.toString(settings.getInt("np", 0));

		final ImageButton btnanterior = (ImageButton) findViewById(R.id.btnAnterior);
		final ImageButton btnsiguiente = (ImageButton) findViewById(R.id.btnSiguiente);

		Bundle extras = getIntent().getExtras();
		// Callers must put an int "dia" extra; a missing extra or bundle fails here with a
		// NullPointerException.
		dia = (Integer) extras.get("dia");

		prediccio = new PrediccionAE(dia);
		isEvening = false;
		ultimagen = new Imagen(prediccio.getURLbitmap012());

		density = getResources().getDisplayMetrics().density;

		// Day 0 hides "previous" and day 2 hides "next", matching the cases the navigation
		// listeners handle.
		if (dia == 0) {
			setTitle(getString(R.string.s_tituloPrediccioAEAvui));
			PRED_DIA = getString(R.string.s_array_predicciones_hoy);
			btnanterior.setVisibility(View.GONE);
			btnsiguiente.setVisibility(View.VISIBLE);
		}
		if (dia == 1) {
			setTitle(getString(R.string.s_tituloPrediccioAEDema));
			PRED_DIA = getString(R.string.s_array_predicciones_manana);
			btnanterior.setVisibility(View.VISIBLE);
			btnsiguiente.setVisibility(View.VISIBLE);
		}
		if (dia == 2) {
			setTitle(getString(R.string.s_tituloPrediccioAEDemaPassat));
			PRED_DIA = getString(R.string.s_array_predicciones_pasado_manana);
			btnanterior.setVisibility(View.VISIBLE);
			btnsiguiente.setVisibility(View.GONE);
		}

        EasyTracker.getTracker().trackEvent("Prediccio AEMET General", PRED_DIA, np, 1);
        setUpAds();
        
        
		pagina = getString(R.string.s_bd_ae_prediccion) + PRED_DIA;
		activity = "com.solnetix.meteoradares.radares.aemet.PrediccionAEActivity";
		// The day is stored with the favourites row as its extras value, next to the activity
		// class name.
		PrediccionAEActivity.extras = dia;
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		
		// The star reflects whether any row with this pagina exists.
		if (checkFavoritos())
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		else
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		
		btnFavorito.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checking the database on each click keeps the toggle right even if the row
				// changed since onCreate.
				if (checkFavoritos()) {
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				} else {
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});
		
		
		
		// A new Refresh is started for each screen; onDestroy cancels it.
		if (isOnline()) {
			try {
				if (refreshThread != null) {
					refreshThread = null;
					refreshThread = new Refresh();
					refreshThread.execute();

				} else {
					refreshThread = new Refresh();
					refreshThread.execute();
				}

			} catch (Exception e) {
				Log.i(LOG_TAG, "Fallo al cargar imagen");
				e.printStackTrace();
			}
		} else {
			AlertDialogs.alertDialogs(PrediccionAEActivity.this, getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
		}

		Button btnmanana = (Button) findViewById(R.id.btnmanana);
		btnmanana.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler_actualiza_mapa.sendEmptyMessage(0);
			}
		});

		Button btntarde = (Button) findViewById(R.id.btntarde);
		btntarde.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing unless a distinct afternoon map was found.
				if (isEvening == true) {
					handler_actualiza_mapa.sendEmptyMessage(1);
				}
			}
		});

		btnanterior.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = null;
				// Opens a fresh instance for the previous day, and finish() closes this one so the
				// back stack does not grow per step.
				switch (dia) {
				case 1:
					intent = new Intent(getApplicationContext(), PrediccionAEActivity.class);
					intent.putExtra("dia", 0);
					break;
				case 2:
					intent = new Intent(getApplicationContext(), PrediccionAEActivity.class);
					intent.putExtra("dia", 1);
					break;

				default:
					break;
				}
				startActivity(intent);
				finish();
			}
		});

		btnsiguiente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = null;
				// Mirror of the previous-day switch: day 0 goes to 1 and day 1 goes to 2.
				switch (dia) {
				case 0:
					intent = new Intent(getApplicationContext(), PrediccionAEActivity.class);
					intent.putExtra("dia", 1);
					break;
				case 1:
					intent = new Intent(getApplicationContext(), PrediccionAEActivity.class);
					intent.putExtra("dia", 2);
					break;

				default:
					break;
				}
				startActivity(intent);
				finish();
			}
		});
		
		/**
		 * listener para recoger el evento touch en el mapa y poder realizar el zoom y posterior drag con el mapa
		 */
		mapa = (ImageView) findViewById(R.id.mapa);
		mapa.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				// Handle touch events here...
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// One finger down starts a drag measured from this point against the current
				// matrix.
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger starts a zoom only when the fingers are more than 12 px
					// apart, which keeps the later ratio newDist/oldDist from exploding on a tiny
					// base.
					oldDist = spacing(event);
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// The whole offset from the gesture start is applied to the saved matrix:
						// a move from (100,100) to (130,90) translates by (30,-10).
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// Fingers 100 px apart at start and 150 px now give a scale of 1.5
							// around the starting midpoint.
							float scale = (newDist / oldDist);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				// The matrix is applied on every event, including up events where it is unchanged.
				view.setImageMatrix(matrix);
				return true;
			}

			/**
			 * 
			 * @param event
			 * @return spacing entre 2 puntos
			 */
			private float spacing(MotionEvent event) {
				// Euclidean distance between the first two pointers; called only on a
				// second-finger event or while in ZOOM mode.
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			/**
			 * Calculate the mid point of the first two fingers
			 *
			 * @param point
			 * @param event
			 */
			private void midPoint(PointF point, MotionEvent event) {
				// Average of the first two pointer positions; it stays fixed for the whole pinch
				// as the zoom pivot.
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});

	}

	protected void onPause() {
		// Sends the queued tracker events before the activity may be stopped.
		EasyTracker.getTracker().dispatch();
		super.onPause();
	}

	protected void onDestroy() {
		// A running download is cancelled and its dialog closed, so it never dismisses a dialog
		// of this destroyed activity nor shows its day on it.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		super.onDestroy();
	}

	private void addFavoritos() {
		// Opens version 1 of "DBFavoritos" and inserts with bound arguments; the day is stored as
		// text.
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if (db != null) {
			db.execSQL("INSERT INTO Favoritos (pagina, activity,extras) "
					+ "VALUES (?, ?, ?)",
					new Object[] { pagina, activity, String.valueOf(extras) });

			db.close();

		}
	}

	private boolean checkFavoritos() {
		// Only presence matters: the first row for pagina makes this true. The cursor is closed
		// before the database.
		boolean contiene = false;

		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		String[] args = new String[] { pagina };
		Cursor c = db.rawQuery(
				"SELECT pagina, activity, extras FROM Favoritos "
						+ "WHERE pagina=?", args);

		if (c.moveToFirst())
			contiene = true;

		c.close();
		db.close();

		return contiene;
	}

	private void delFavorito() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if (db != null) {
			String[] args = new String[] { pagina };
			// Removes every row with this pagina, duplicates included.
			db.delete("Favoritos", "pagina=?", args);

			db.close();
		}
	}
	
	private void setUpAds() {
		// Ads
        AdView adView = (AdView) this.findViewById(R.id.adView);
        // A default request with no targeting, loaded into the layout's ad view.
        AdRequest adRequest = new AdRequest.Builder()
            .build();
        adView.loadAd(adRequest);
	}
}
