/*
 * Shows a regional weather forecast for one of three days: a downloaded map that can be dragged
 * and pinch-zoomed, plus forecast text scraped from web pages into a list. onCreate reads the day,
 * region and chosen forecast from the launching intent and builds a PrediccionAECCAA that supplies
 * the page URLs. It then sets the title and the day buttons and starts the Refresh task, which
 * fills the shared Imagen and datos fields in the background. The map is drawn through
 * handler_actualiza_mapa, where message 0 selects the morning image and message 1 the afternoon
 * one. The star button reads and writes a Favoritos table keyed by a page label built in onCreate,
 * and the day buttons replace this activity with a new instance for the next or previous day.
 */
package com.solnetix.meteoradares.radares.aemet;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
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
import java.net.URLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PrediccionAECCAActivity extends Activity {

	private String LOG_TAG = getClass().getName();
	static SharedPreferences settings;
	
	/**
	 * Day label from string resources, chosen by dia in onCreate; it feeds the title-independent
	 * tracking event and the favourites key pagina.
	 */
	private String PRED_DIA;

	private ImageView mapa;
	private int height;
	private int width;
	private Refresh refreshThread;
	
	/**
	 * Set by solicitarImagen when the two map pages point at different images. It decides whether
	 * the afternoon button does anything and whether the morning/afternoon buttons are shown.
	 * Being static, it is shared across instances, which is why onCreate resets it.
	 */
	private static boolean isEvening;
	static Rect bordes;
	private static float density;
	/**
	 * Holds the morning and afternoon bitmaps; written on the background thread by Refresh and
	 * read on the UI thread by handler_actualiza_mapa once onPostExecute runs.
	 */
	private static Imagen ultimagen = null;
	
	/**
	 * Stays null until solicitarPrediccion parses the text page; then holds one or two entries,
	 * depending on whether a phenomena section was found.
	 */
	public Titular[] datos;
	
	/**
	 * dia is 0, 1 or 2 for today, tomorrow and the day after; extras is a copy stored in the
	 * favourites row.
	 */
	private static int dia,extras;
	  
	private String prediccionElegida,region;
	private static String extras_prediccion,extras_region;
	/**
	 * Profile value read from preferences as a string and sent as the label of the tracking event.
	 */
	private static String np;
	private PrediccionAECCAA prediccio;
	
	private static String pagina,activity;
	private ImageButton btnFavorito;


	/**
	 * matrix is the current pan/zoom transform; savedMatrix is a snapshot taken when a gesture
	 * starts, so each move rebuilds from it instead of compounding deltas.
	 */
	Matrix matrix = new Matrix();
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
	 * Finger spacing captured when the second finger goes down; each zoom move divides the new
	 * spacing by it.
	 */
	float oldDist = 1f;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.prediccioaemet);
		
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));

		
		ImageButton btnanterior = (ImageButton) findViewById(R.id.btnAnterior);
		ImageButton btnsiguiente = (ImageButton) findViewById(R.id.btnSiguiente);
		
		// The launching intent must carry extras with "dia" as an Integer; a missing value fails
		// on the unboxing cast below.
		prediccionElegida = getIntent().getExtras().getString("prediccionElegida");
		region = getIntent().getExtras().getString("region");
		dia = (Integer) getIntent().getExtras().get("dia");
		prediccio = new PrediccionAECCAA(dia,prediccionElegida);
		
		// Reset before the download because the static value may still hold the previous
		// instance's result.
		isEvening = false;
		ultimagen = new Imagen(prediccio.getURLbitmap012());
		density = getResources().getDisplayMetrics().density;
		
		// Values other than 0, 1 and 2 match no branch, leaving PRED_DIA null and the buttons with
		// their layout visibility.
		if(dia==0){
			setTitle(region+" - "+getString(R.string.s_tituloPrediccioAEAvui));
			PRED_DIA = getString(R.string.s_array_predicciones_hoy);
			btnanterior.setVisibility(View.GONE);
			btnsiguiente.setVisibility(View.VISIBLE);
		}		
		if(dia==1){
			setTitle(region+" - "+getString(R.string.s_tituloPrediccioAEDema));
			PRED_DIA = getString(R.string.s_array_predicciones_manana);
			btnanterior.setVisibility(View.VISIBLE);
			btnsiguiente.setVisibility(View.VISIBLE);
		}
		if(dia==2){
			setTitle(region+" - "+getString(R.string.s_tituloPrediccioAEDemaPassat));
			PRED_DIA = getString(R.string.s_array_predicciones_pasado_manana);
			btnanterior.setVisibility(View.VISIBLE);
			btnsiguiente.setVisibility(View.GONE);
		}
		EasyTracker.getTracker().trackEvent("Prediccio AEMET CCAA", region + PRED_DIA, np, 1);
		
		setUpAds();
		
		// The favourites key is the common prefix, the region, a space and the day label, so every
		// instance for the same region and day shares one row.
		pagina = getString(R.string.s_bd_ae_prediccion_comun)+region+" "+PRED_DIA;
		activity = "com.solnetix.meteoradares.radares.aemet.PrediccionAECCAActivity";
		extras = dia;
		extras_region = region;
		extras_prediccion = prediccionElegida;
		
		
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		// Must run after pagina is set above, since the lookup is by that key.
		if (checkFavoritos()) {
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		}else{
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}
		btnFavorito.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The database is queried again on each click rather than keeping the state in a
				// field, so the star follows the stored row.
				if (checkFavoritos()) {
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}else{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}				
			}
		});

		
		// Comprobar estado conexión:        
		if (isOnline()) {
		    try {
									
				// Each creation starts a fresh download; onDestroy cancels it.
				if (refreshThread != null) {
	    			refreshThread = null;
	    			refreshThread = new Refresh();
	    			refreshThread.execute();	    			
				}else{
					refreshThread = new Refresh();
					refreshThread.execute();
				}
			} catch (Exception e) {
				Log.i(LOG_TAG, "Fallo al cargar imagen");

				e.printStackTrace();
			}
		}else{
			// Offline, no task is started, so the map and the list stay empty.
			AlertDialogs.alertDialogs(this, getString(R.string.s_alerta_informacion),getString(R.string.s_alerta_conexion));
		}

		
		Button btnmanana = (Button) findViewById(R.id.btnmanana);
		btnmanana.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handler_actualiza_mapa.sendEmptyMessage(0);				
			}
		});
		Button btntarde = (Button) findViewById(R.id.btntarde);
		btntarde.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Without a separate afternoon image the click is ignored.
					if(isEvening){
					handler_actualiza_mapa.sendEmptyMessage(1);
					}	
			}
		});
		
		btnanterior.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Builds a launch for the previous day with the same region and forecast; finish()
				// then removes this instance, so days replace each other instead of piling up on
				// the back stack.
				Intent intent = null;
				switch (dia) {
				case 1:
					intent = new Intent(getApplicationContext(),PrediccionAECCAActivity.class);
					intent.putExtra("dia", 0);	
					intent.putExtra("region", region);
					intent.putExtra("prediccionElegida", prediccionElegida);
					break;
				case 2:
					intent = new Intent(getApplicationContext(),PrediccionAECCAActivity.class);
					intent.putExtra("dia", 1);				
					intent.putExtra("region", region);
					intent.putExtra("prediccionElegida", prediccionElegida);
					break;
				default:
					break;
				}
				startActivity(intent);
				finish();
			}
		});
		btnsiguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Mirrors the previous-day button: 0 goes to 1 and 1 goes to 2, carrying region
				// and forecast along.
				Intent intent = null;
				switch (dia) {
				case 0:
					intent = new Intent(getApplicationContext(),PrediccionAECCAActivity.class);
					intent.putExtra("dia", 1);				
					intent.putExtra("region", region);
					intent.putExtra("prediccionElegida", prediccionElegida);
					break;
				case 1:
					intent = new Intent(getApplicationContext(),PrediccionAECCAActivity.class);
					intent.putExtra("dia", 2);
					intent.putExtra("region", region);
					intent.putExtra("prediccionElegida", prediccionElegida);
					break;
				default:
					break;
				}
				startActivity(intent);
				finish();
			}
		});
		
		  // ** = Implementate zoom en el mapa = //
        mapa = (ImageView)findViewById(R.id.mapa);		     
        mapa.setOnTouchListener(new View.OnTouchListener() {
			
			/**
			 * Determine the space between the first two fingers
			 */
			private float spacing(MotionEvent event) {
				// Distance between pointers 0 and 1; fingers at (0,0) and (30,40) give 50.
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
		}
		 
		 /**
		 * Calculate the mid point of the first two fingers
		 */
		private void midPoint(PointF point, MotionEvent event) {
			
		 // Average of the first two pointers; (100,200) and (300,400) give (200,300), the pivot
		 // for scaling.
		 float x = event.getX(0) + event.getX(1);
		 float y = event.getY(0) + event.getY(1);
		 point.set(x / 2, y / 2);
		
		}
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 ImageView view = (ImageView) v;
				 // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match
				 // whichever finger caused them.
				 switch (event.getAction() & MotionEvent.ACTION_MASK) {
			        case MotionEvent.ACTION_DOWN:
			            savedMatrix.set(matrix);
			            start.set(event.getX(), event.getY());
			            mode = DRAG;
			            break;
			        case MotionEvent.ACTION_POINTER_DOWN:
			            oldDist = spacing(event);
			            // A second finger closer than 12 px to the first is ignored and the
			            // gesture stays a drag.
			            if (oldDist > 12f) {
			                savedMatrix.set(matrix);
			                midPoint(mid, event);
			                mode = ZOOM;
			            }
			            break;
			        case MotionEvent.ACTION_UP:
			        case MotionEvent.ACTION_POINTER_UP:
			            // Lifting any finger ends the gesture; the remaining finger does not drag
			            // again until a fresh ACTION_DOWN.
			            mode = NONE;
			            break;
			        case MotionEvent.ACTION_MOVE:
			            if (mode == DRAG) {
			                // Restores the snapshot and applies the total offset from the
			                // touch-down point, not the step since the last event.
			                matrix.set(savedMatrix);
			                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
			            }
			            else if (mode == ZOOM) {
			                // pinch zooming
			                float newDist = spacing(event);
			                if (newDist > 12f) {
			                    matrix.set(savedMatrix);
			                    // Ratio of the current to the initial spacing: 100 px growing to
			                    // 150 px gives 1.5, applied around the saved midpoint.
			                    float scale = newDist / oldDist; // setting the scaling of the
			                                                    // matrix...if scale > 1 means
			                                                    // zoom in...if scale < 1 means
			                                                    // zoom out
			                    matrix.postScale(scale, scale, mid.x, mid.y);
			                }
			            }
			            break;
			    }
			     
			    // Applied after every event, including down and up, which then just reapply the
			    // unchanged matrix.
			    view.setImageMatrix(matrix); // display the transformation on screen
			    return true; 
			}
		});

	}

	/**
	 * Created on the main thread, so messages posted from Refresh or the buttons run on the UI
	 * thread where the views can be touched.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			    try {
			    		
						ImageView mapa = (ImageView) findViewById(R.id.mapa);
						Bitmap imagen = null;
						Button btnmanana = (Button) findViewById(R.id.btnmanana);
						Button btntarde = (Button) findViewById(R.id.btntarde);	
						
						// If message 1 arrives but no afternoon bitmap was stored, imagen is null;
						// resize then hits the exception inside its own catch and returns null, so
						// the view keeps its previous image.
						if (ultimagen != null) {
							if(msg.what == 0){
								imagen = ultimagen.getBitmap();
							}
							if(msg.what == 1){
								imagen = ultimagen.getBitmapTarde();
							}
							
							float width = mapa.getWidth();
							float height = mapa.getHeight();
							
							Bitmap bitmapResized = null;
 
							try {
								bitmapResized = resize(density, width, height, imagen);
							} catch (OutOfMemoryError oom) {
								Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
								oom.getStackTrace();
							}

							if (bitmapResized != null) {
								mapa.setImageBitmap(bitmapResized);

								// Both buttons appear only when a distinct afternoon map exists;
								// otherwise only the single map is shown.
								if (isEvening) {
									btnmanana.setVisibility(View.VISIBLE);
									btntarde.setVisibility(View.VISIBLE);
								} else {
									btnmanana.setVisibility(View.GONE);
									btntarde.setVisibility(View.GONE);
								}
							}
						}
				System.gc();
			} catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Message 1 is sent from the background thread when the morning image fails to download, and
	 * is turned into a toast here on the UI thread.
	 */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponible),
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The first display after a download always uses the morning image.
	 */
	private void mostrarImagen() {		
		handler_actualiza_mapa.sendEmptyMessage(0);
	}
	
	/**
	 * Shows a progress dialog, fetches map and text in the background, then fills the view on the
	 * UI thread. Exceptions in the background are only logged, so onPostExecute still runs with
	 * whatever was loaded, and tells the user when no text was.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
		
		private String urlbitmap;
		/**
		 * Created with the activity as context; onDestroy dismisses it so it does not outlive the
		 * screen.
		 */
		ProgressDialog dialog = new ProgressDialog(PrediccionAECCAActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_prediccionBajandoImagen));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(String... args) {
			
			Log.i(LOG_TAG, "doInBackground");
				try {
					// No map image for day 2 or 3
					if (dia != 2 && dia != 3) {
						solicitarImagen();
					}
					
					// Both calls share one try, so an exception while reading the map pages skips
					// the text download as well and leaves datos null.
					solicitarPrediccion();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			
			// Day 2 has no image downloaded, so nothing is sent to the map handler.
			if (dia != 2) {
				mostrarImagen();
			}
			
			mostrarTexto();
			// A failed download or an unexpected page leaves datos unset; the user is told.
			if (datos == null) {
				AlertDialogs.alertDialogs(PrediccionAECCAActivity.this, getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
			}
		}
		
		private void mostrarTexto() {

			// Built even when datos is null; the alert shown afterwards explains the empty list.
			AdaptadorTitulares adaptador = new AdaptadorTitulares(PrediccionAECCAActivity.this, datos);

			ListView lvprediccio = (ListView) findViewById(R.id.lvprediccio);
			lvprediccio.setAdapter(adaptador);

		}
		
		private void solicitarImagen() throws IOException {
			
			// Each page is fetched with a 30 second timeout; a page without the mapa_ccaa element
			// makes content null and the exception ends the whole background step.
			Document doc = Jsoup.parse(new URL(prediccio.getURLbitmap012()), 30 * 1000);
			Element content = doc.getElementById("mapa_ccaa");
			Elements elements = content.getElementsByTag("img");

			 // attr on the selection returns the src of the first img that has one; the relative
			 // path is prefixed with the site root.
			 String address_bitmap = "http://www.aemet.es"+elements.attr("src");
			
			 Document doc24 = Jsoup.parse(new URL(prediccio.getURLbitmap1224()), 30 * 1000);
			 Element content24 = doc24.getElementById("mapa_ccaa");
			 Elements elements24 = content24.getElementsByTag("img");

			 String address_bitmap24 = "http://www.aemet.es"+elements24.attr("src");			 
				
			// When the second page shows a different image, there is a separate afternoon map to
			// fetch; identical addresses mean one map serves the whole day.
			if (address_bitmap.compareTo(address_bitmap24) != 0) {
				isEvening = true;
			} else {
				isEvening = false;
			}
			
			InputStream is = null;
			
			try {
				URL url = new URL(address_bitmap);
				URLConnection ucon = url.openConnection(); 
				is = ucon.getInputStream();				
				
				if (is != null) {
					// BitmapFactory.decodeStream returns null for data it cannot decode, and that
					// null is stored as the bitmap.
					ultimagen.setBitmap(BitmapFactory.decodeStream(is));
					ultimagen.setUrl(address_bitmap);
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} 
			catch (Exception e) {
				e.printStackTrace();
				// Only a failed morning download is reported to the user; a failed afternoon
				// download below is just logged.
				handler_error_captura.sendEmptyMessage(1);
			}
			finally {
				if (is != null)
					is.close();
			}
			
			if (isEvening) {

				InputStream is1 = null;

				try {
					URL url24 = new URL(address_bitmap24);
					URLConnection ucon24 = url24.openConnection();
					is1 = ucon24.getInputStream();

					if (is1 != null) {
						ultimagen.setBitmapTarde(BitmapFactory.decodeStream(is1));
						ultimagen.setUrlTarde(address_bitmap24);
						is1.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (is1 != null)
						is1.close();
				}
			}
		}

		private void solicitarPrediccion() throws MalformedURLException, IOException {
			
			// Headings are scanned for sections whose text starts with "Fen" (phenomena) or "Pred"
			// (forecast); if several match, the last one wins.
			Document doc = Jsoup.parse(new URL(prediccio.getURLprediccion()), 30 * 1000);
						
			Elements content_titulos = doc.select("h3");
			
			for (Element element : content_titulos) {
				String titulo = element.text();	
				if(titulo.startsWith("Fen")){
					prediccio.setTitle_fenomenos(titulo);
				}
				if(titulo.startsWith("Pred")){
					prediccio.setTitle_prediccion(titulo);
				}
			}

			Elements content = doc.getElementsByClass("texto_normal");
			
			StringBuffer fenomenos = new StringBuffer();
			StringBuffer prediccion = new StringBuffer();
			
			// With a phenomena heading, the first texto_normal block holds phenomena and the
			// second the forecast; without it, the first block is the forecast. Fewer blocks than
			// expected throw IndexOutOfBoundsException and leave datos null.
			if(prediccio.getTitle_fenomenos()!=null){
			Elements elements = content.get(0).getElementsByTag("p");
			for (Element e : elements){
				String text = e.text();
				fenomenos.append(text+"\n");
				// The setter runs once per paragraph with the text accumulated so far, so the
				// final value holds every paragraph; phenomena are separated by one newline,
				// forecast paragraphs by a blank line.
				prediccio.setFenomenos(fenomenos.toString());
			}
			Elements elements1 = content.get(1).getElementsByTag("p");	
			for (Element e : elements1){
				String text = e.text();
				prediccion.append(text+"\n\n");
				prediccio.setPrediccion(prediccion.toString());
			}

			// The leading blank lines push the first title down in the list.
			datos = new Titular[] { new Titular("\n\n"+prediccio.getTitle_fenomenos(), prediccio.getFenomenos()),
					new Titular(prediccio.getTitle_prediccion(), prediccio.getPrediccion())};
			}else{
				Elements elements = content.get(0).getElementsByTag("p");
				for (Element e : elements){
					String text = e.text();
					prediccion.append(text+"\n\n");
					prediccio.setPrediccion(prediccion.toString());
				}
				datos = new Titular[] {new Titular(prediccio.getTitle_prediccion(), prediccio.getPrediccion())};
			}
		}		
	}
	
	/**
	 * Scales by the ratio of the target width to the bitmap width and uses the same factor
	 * vertically, so the aspect ratio holds: a 600x400 bitmap in a 1080-wide view becomes
	 * 1080x720. On an error the input bitmap, possibly null, is returned unchanged.
	 */
	public Bitmap resize(float density,float newWidth, float newHeight, Bitmap imagenmapa) {
		
		Bitmap bitmapOrig = imagenmapa;
		try {
	            float scaleWidth = newWidth / bitmapOrig.getWidth();
	            float scaleHeight = scaleWidth ;
	            Matrix matrixmapa = new Matrix();                

	            matrixmapa.postScale(scaleWidth, scaleHeight);
	            
	            bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa, true);
	        
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
        
        return bitmapOrig;
        
    }
	
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Connected or still connecting both count as online.
		return netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
}


	
    @Override
    protected void onPause() {
        //realease the track session
        EasyTracker.getTracker().dispatch();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A running download is cancelled and its dialog closed, so it never dismisses a dialog
        // of this destroyed activity.
        if (refreshThread != null) {
            // cancel(true) interrupts the background thread, and AsyncTask then skips
            // onPostExecute, so no view updates follow.
            refreshThread.cancel(true);
            refreshThread.dialog.dismiss();
        }
        super.onDestroy();
    }
	
	private void addFavoritos() {
		
		// Each call opens the favourites database through a new helper at version 1 and closes it
		// before returning.
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
        SQLiteDatabase db = favdbhelper.getWritableDatabase();                
         
        if(db != null){
     	
	    // Values are bound as arguments; the day is stored as a string.
	    db.execSQL("INSERT INTO Favoritos (pagina, activity,extras,extras_region,extras_prediccion) " +
	    		"VALUES (?, ?, ?, ?, ?)",
	    		new Object[] {pagina, activity, String.valueOf(extras), extras_region, extras_prediccion});
	    db.close();
        }
	}
	
	private boolean checkFavoritos() {
		
		boolean contiene = false;
		
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
        SQLiteDatabase db = favdbhelper.getReadableDatabase();  
                
		String[] args = new String[] {pagina};
        // Only whether a row exists matters; the column list requires the table to have
        // extras_radar even though this screen never writes it.
        Cursor c = db.rawQuery("SELECT pagina, activity, extras, extras_radar, extras_region, extras_prediccion FROM Favoritos WHERE pagina=?", args);
		if (c.moveToFirst()) {
		    contiene = true;
		}
		c.close();
		db.close();
		return contiene;
		
	}
	
	private void delFavorito() {

		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
        SQLiteDatabase db = favdbhelper.getWritableDatabase();                
         
        if(db != null){
        	
        String[] args = new String[1];
        args[0] = pagina;

        // Removes every row with this page key, so duplicates would all go at once.
        db.delete("Favoritos", "pagina=?", args);
        db.close();
        }
        
	}

	private void setUpAds() {
		// Look up the AdView as a resource and load a request.
	    AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}	
}
