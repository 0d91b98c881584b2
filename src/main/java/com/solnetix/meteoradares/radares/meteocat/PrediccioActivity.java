/*
 * Shows a one-day weather forecast. A background task downloads a forecast page with Jsoup, finds
 * the head script that starts with "var indexPred", and cuts it by string offsets into text
 * sections and morning and afternoon symbol lists. A main-thread handler then decodes the bundled
 * map, scales it to the ImageView width and places each symbol as a child view at coordinates
 * computed from its position string, while the text sections fill a ListView. The day index comes
 * from the launching intent's "dia" extra, and the previous and next buttons relaunch this
 * activity with another day, then finish the current one. A star button toggles a row in a
 * favorites SQLite table keyed by the page label.
 */
package com.solnetix.meteoradares.radares.meteocat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solnetix.meteoradares.FavoritosSQLiteHelper;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.radares.meteocat.simbols.EstatCel;
import com.solnetix.meteoradares.radares.meteocat.simbols.EstatMar;
import com.solnetix.meteoradares.radares.meteocat.simbols.EstatVent;
import com.solnetix.meteoradares.radares.meteocat.simbols.Simbol;
import com.solnetix.meteoradares.radares.meteocat.simbols.Temp;
import com.solnetix.meteoradares.util.AdaptadorTitulares;
import com.solnetix.meteoradares.util.AlertDialogs;
import com.solnetix.meteoradares.util.Imagen;
import com.solnetix.meteoradares.util.Titular;
import com.solnetix.meteoradares.util.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class PrediccioActivity extends TrackedActivity {

	/**
	 * The "np" integer preference as text, read in onCreate and sent as the analytics event label.
	 */
	private static String np;
	private String LOG_TAG=this.getClass().getName();
	
	/**
	 * Day label chosen in onCreate for dia 0, 1 or 2. It is both the analytics action and part of
	 * the favorites key pagina, and it stays null for any other day.
	 */
	private String PRED_DIA;
	static SharedPreferences settings;
	// Favoritos
	private static String pagina;
	/**
	 * pagina, activity and extras are the three columns written to the Favoritos table. Only
	 * pagina ("MC - " plus the day label) is used to find or delete the row.
	 */
	private static String activity;
	private static int extras;
	private static int dia;
	private static boolean centrado;
	
	/**
	 * This instance's task: onCreate starts it and onDestroy cancels it, so a rotation or a day
	 * change does not leave it running for a finished activity.
	 */
	private Refresh refreshThread;
	private ImageButton btnFavorito;

	/**
	 * Built from dia in onCreate. It supplies the page URI and image URL and receives the parsed
	 * text sections from the background task.
	 */
	private Prediccio prediccio;
	/**
	 * Holder for the map bitmap. The redraw handler replaces its bitmap with a freshly decoded map
	 * resource on every pass, because the previous pass recycled the bitmap it scaled.
	 */
	private static Imagen ultimagen=null;
	/**
	 * The five title/body rows for the ListView, set by parserTextPred. It is null until parsing
	 * gets that far.
	 */
	public Titular[] datos;
	
	// Zoom  (matrix = la matriz de identidad inicialmente)
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    // PuntoF registra la posición entremedio de los dedos
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    static Rect bordes;
    
    private static String hora=null;
    /**
     * Display density, read in onCreate and passed to resize.
     */
    private static float density;
    /**
     * Size of the map ImageView at redraw time. resize uses the width as its target.
     */
    private int width;
    private int height;
    
    private ImageView mapa;
    private ImageButton ibtnRefresh;
    
    /**
     * Selects which half-day the redraw handler draws: true for the morning lists, false for the
     * afternoon ones. onCreate starts it at true, and each of the two buttons sets it before
     * posting a redraw.
     */
    private boolean isMati;
    
    /**
     * Parsed symbols for each half-day, filled by parserSimbPred on the background thread and read
     * by the redraw handler. Any list or temperature left null is simply not drawn.
     */
    private Temp tempMati, tempTarda;
    private ArrayList<EstatCel> llistaCelMati, llistaCelTarda;
	private ArrayList<EstatMar> llistaMarMati, llistaMarTarda;
    private ArrayList<EstatVent> llistaVentMati, llistaVentTarda;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there even when the
	 * message is posted from elsewhere. Each message rebuilds the whole map overlay from the
	 * current state, so it can be posted again at any time, as the morning and afternoon buttons
	 * do.
	 */
	private final Handler handler_actualiza_mapa=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {

    		try{    	    	

    		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_mapa);
    		ImageView mapa = (ImageView) findViewById(R.id.mapa);
    		// Clearing the layout drops the map view and every symbol from the previous pass. The
    		// map is added back first, so the symbols added after it are drawn on top.
    		rl.removeAllViews();    
    		
	    	   // The map is decoded again on each pass because the previous pass recycled the
	    	   // bitmap it scaled.
	    	   ultimagen.setBitmap(BitmapFactory.decodeResource( getResources(), R.drawable.mapa_catalunya));
	    	   if (ultimagen!=null){
	    		 Bitmap imagen = ultimagen.getBitmap();
	    		 	// The view size is read here, at draw time. Only the width drives the scaling.
	    		 	width = mapa.getWidth();
				 	height = mapa.getHeight();
	    		 	Bitmap bitmapResized  = null;

						try {
							// resize returns its input when it fails, and that is shown as it is,
							// so it is recycled only when resize made a new bitmap. An
							// OutOfMemoryError here leaves bitmapResized null. In that case no map
							// or symbols are drawn and only the buttons are shown.
							bitmapResized = resize(density, width, height,imagen);
							if (imagen != null && bitmapResized != imagen) imagen.recycle();
						} catch (OutOfMemoryError oom){
							Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}

			    	if (bitmapResized!=null){  	
			    		mapa.setImageBitmap(bitmapResized);
			    		rl.addView(mapa);
			    		// w and h are the scaled bitmap's size, so symbol coordinates follow the
			    		// drawn map rather than the view.
			    		int w = bitmapResized.getWidth();
			    		int h = bitmapResized.getHeight();
			    		
			    		if (isMati) { //Cargar primero la prediccion para de ahi pintar sobre el mapa
				    		if (llistaCelMati!=null){
				    			// Sky symbols are anchored by their bottom centre: the icon sits
				    			// half its drawable width to the left of the computed point and
				    			// its full height above it.
				    			for (EstatCel ec : llistaCelMati){
						    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				    					String posicio = ec.getPosicio(); 								    		
								    	// calculaCoordenades fills X and Y as strings on the same
								    	// object, and the lines below parse them back to floats.
								    	ec = (EstatCel) calculaCoordenades (posicio,ec,w,h);									    	
								    	ImageView iv = new ImageView(getApplicationContext());									    		
								    	iv.setImageResource(ec.getImatge());									    	
								    	params.leftMargin = (int) (Float.parseFloat(ec.getX()) - iv.getDrawable().getIntrinsicWidth()/2);
								    	params.topMargin = (int) (Float.parseFloat(ec.getY()) - iv.getDrawable().getIntrinsicHeight());									    	
								    	iv.setLayoutParams(params);
								    	rl.addView(iv);
						    	}
				    		}

				    		if (llistaMarMati!=null){
				    			// Morning sea symbols are centred horizontally, with their top
				    			// edge at the computed point.
				    			for (EstatMar em : llistaMarMati){
						    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
						    		
									String posicio = em.getPosicio(); 								    		
									em = (EstatMar) calculaCoordenades (posicio,em,w,h);									    	
									ImageView iv = new ImageView(getApplicationContext());									    		
									iv.setImageResource(em.getImatge());		
								    
									params.leftMargin = (int) (Float.parseFloat(em.getX()) - iv.getDrawable().getIntrinsicWidth()/2);
									params.topMargin = (int) (Float.parseFloat(em.getY()) );
									iv.setLayoutParams(params);
									rl.addView(iv);
						    	}
				    		}
			    	
				    		// The temperature symbol is a single item at the fixed position set in
				    		// parserSimbPred, placed top-centred.
				    		if (tempMati!=null){
					    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);					    		
								String posicio = tempMati.getPosicio(); 								    		
								tempMati = (Temp) calculaCoordenades (posicio,tempMati,w,h);									    	
								ImageView iv = new ImageView(getApplicationContext());									    		
								iv.setImageResource(tempMati.getImatge());		
							    
								params.leftMargin = (int) (Float.parseFloat(tempMati.getX()) - iv.getDrawable().getIntrinsicWidth()/2);
								params.topMargin = (int) (Float.parseFloat(tempMati.getY()) );
								iv.setLayoutParams(params);
								rl.addView(iv);
							}
				    		
				    		if (llistaVentMati!=null){
				    			// Ids start at 1000, so each wind image has a distinct id that its
				    			// label's BELOW rule can point to.
				    			int id=1000;
				    			for (EstatVent ev : llistaVentMati){
				    				
							    		RelativeLayout.LayoutParams params_iv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
							    		RelativeLayout.LayoutParams params_tv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);										    	
								    	String posicio = ev.getPosicio(); 								    		
								    	ev = (EstatVent) calculaCoordenades (posicio,ev,w,h);									    	
								    	ImageView iv = new ImageView(getApplicationContext());
								    	TextView tv = new TextView(getApplicationContext());
								    	iv.setImageResource(ev.getImatge());									    		
								    								
		
					            		// An entry whose speed is "var" keeps the unrotated icon.
					            		// Any other entry is rotated about its centre by the
					            		// direction value in degrees, and setFillAfter keeps that
					            		// angle after the animation ends.
					            		if ((!ev.getVelocitat().contentEquals("var"))){
								        	Animation animation = new RotateAnimation(0, Float.parseFloat(ev.getDireccio()), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							        		animation.setFillAfter(true);						        			 
							        		iv.setAnimation(animation);
								        			}								    	
								    	// Wind icons start at the point's x and are centred
								    	// vertically on its y. The label carries the Beaufort text
								    	// and sits directly below its icon, at the same left
								    	// margin.
								    	params_iv.leftMargin = (int) (Float.parseFloat(ev.getX()) ) ;	
								    	params_iv.topMargin = (int) (Float.parseFloat(ev.getY()) - iv.getDrawable().getIntrinsicHeight()/2) ;									    	
								    	iv.setId(id++);
								    	iv.setLayoutParams(params_iv);	
								    	tv.setText(ev.getBeaufort());

								    	if (ev.getVelocitat().contentEquals("var")) {								    		
								    		params_tv.leftMargin = params_iv.leftMargin;								    		
								    		params_tv.addRule(RelativeLayout.BELOW, iv.getId());
										    tv.setLayoutParams(params_tv);
								    	}else {
								    		params_tv.leftMargin = params_iv.leftMargin ;
								    		params_tv.addRule(RelativeLayout.BELOW, iv.getId());
									    	tv.setLayoutParams(params_tv);
								    	}
								    		tv.setTextColor(Color.BLACK);
								    		tv.setTextSize(10);
								    		tv.setTypeface(null, Typeface.BOLD);
								    		rl.addView(iv);
								    		rl.addView(tv);
						    	}
				    		}

			    		}else {
			    				    	

					    		if (llistaCelTarda!=null){
					    			// Afternoon sky symbols use the same bottom-centre anchor as
					    			// the morning ones.
					    			for (EstatCel ec : llistaCelTarda){
							    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					    					String posicio = ec.getPosicio(); 								    		
									    	ec = (EstatCel) calculaCoordenades (posicio,ec,w,h);									    	
									    	ImageView iv = new ImageView(getApplicationContext());									    		
									    	iv.setImageResource(ec.getImatge());									    	
									    	params.leftMargin = (int) (Float.parseFloat(ec.getX()) - iv.getDrawable().getIntrinsicWidth()/2);
									    	params.topMargin = (int) (Float.parseFloat(ec.getY()) - iv.getDrawable().getIntrinsicHeight());

									    	iv.setLayoutParams(params);
									    	rl.addView(iv);
							    	}
					    		}
					    		
					    		if (llistaMarTarda!=null){
					    			// Afternoon sea symbols are anchored by their bottom centre,
					    			// like the sky symbols.
					    			for (EstatMar em : llistaMarTarda){
							    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
							    		String posicio = em.getPosicio(); 								    		
										em = (EstatMar) calculaCoordenades (posicio,em,w,h);									    	
										ImageView iv = new ImageView(getApplicationContext());									    		
										iv.setImageResource(em.getImatge());		
									    
										params.leftMargin = (int) (Float.parseFloat(em.getX()) - iv.getDrawable().getIntrinsicWidth()/2);
										params.topMargin = (int) (Float.parseFloat(em.getY()) - iv.getDrawable().getIntrinsicHeight());
										iv.setLayoutParams(params);
										rl.addView(iv);
							    	}
					    		}
					    		
					    		if (tempTarda!=null){
						    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);					    		
									String posicio = tempTarda.getPosicio(); 								    		
									tempTarda = (Temp) calculaCoordenades (posicio,tempTarda,w,h);									    	
									ImageView iv = new ImageView(getApplicationContext());									    		
									iv.setImageResource(tempTarda.getImatge());		
								    
									params.leftMargin = (int) (Float.parseFloat(tempTarda.getX()) - iv.getDrawable().getIntrinsicWidth()/2);
									params.topMargin = (int) (Float.parseFloat(tempTarda.getY()) );
									iv.setLayoutParams(params);
									rl.addView(iv);
								}
					    		
					    		if (llistaVentTarda!=null){
					    			// Ids from 2000 keep the afternoon icon ids apart from the
					    			// morning range.
					    			int id=2000;
					    			for (EstatVent ev : llistaVentTarda){
								    		RelativeLayout.LayoutParams params_iv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
								    		RelativeLayout.LayoutParams params_tv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);										    	
									    	String posicio = ev.getPosicio(); 								    		
									    	ev = (EstatVent) calculaCoordenades (posicio,ev,w,h);									    	
									    	ImageView iv = new ImageView(getApplicationContext());
									    	TextView tv = new TextView(getApplicationContext());
									    	iv.setImageResource(ev.getImatge());									    		
									    								
			
						            		if ((!ev.getVelocitat().contentEquals("var"))){
									        	Animation animation = new RotateAnimation(0, Float.parseFloat(ev.getDireccio()), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								        		animation.setFillAfter(true);						        			 
								        		iv.setAnimation(animation);
									        			}								    	
									    	params_iv.leftMargin = (int) (Float.parseFloat(ev.getX()) ) ;									    	
									    	params_iv.topMargin = (int) (Float.parseFloat(ev.getY()) - iv.getDrawable().getIntrinsicHeight()/2) ;									    	
									    	iv.setId(id++);
									    	iv.setLayoutParams(params_iv);	
									    	tv.setText(ev.getBeaufort());

									    	if (ev.getVelocitat().contentEquals("var")) {								    		
									    		params_tv.leftMargin = params_iv.leftMargin;								    		
									    		params_tv.addRule(RelativeLayout.BELOW, iv.getId());
											    tv.setLayoutParams(params_tv);
									    	}else {
									    		params_tv.leftMargin = params_iv.leftMargin ;
									    		params_tv.addRule(RelativeLayout.BELOW, iv.getId());
										    	tv.setLayoutParams(params_tv);
									    	}
									    		tv.setTextColor(Color.BLACK);
									    		tv.setTextSize(10);
									    		tv.setTypeface(null, Typeface.BOLD);
									    		rl.addView(iv);
									    		rl.addView(tv);
								    	}
					    		}
						
		    	}

	    	}

	    	// These buttons are shown whenever the map holder exists, even when scaling failed, so
	    	// either button can post a new redraw.
	    	Button btnmati = (Button) findViewById(R.id.btnmati);	
	    	Button btntarda = (Button) findViewById(R.id.btntarda);	
	    	btnmati.setVisibility(View.VISIBLE);
	    	btntarda.setVisibility(View.VISIBLE);
	    	
    	}
	    	// Requests a garbage collection after every pass.
	    	System.gc();

    	}catch (IndexOutOfBoundsException e) {
			Log.i(LOG_TAG,"error al cargar imagen en UI"); e.printStackTrace();
		} catch (Exception e) {
			Log.i(LOG_TAG,"error al cargar imagen en UI"); e.printStackTrace();
		}	
    	}
    }; 

	/**
	 * The background task posts what = 1 to show the "image not available" toast on the main
	 * thread. Other codes are ignored.
	 */
	private final Handler handler_error_captura=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponible), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
    
	//Cambiado el tamaño de la foto 
    public Bitmap resize(float density, float newWidth, float newHeight,Bitmap imagenmapa) {
		    // Copies the map, then scales the copy on both axes by newWidth over its own width.
		    // The result has the target width and keeps the aspect ratio: a 600x500 map with
		    // newWidth 900 gives a factor of 1.5 and a 900x750 bitmap. density and newHeight do
		    // not affect the result. On an error it returns the last bitmap made so far, which is
		    // the input itself if the first copy failed.
		    Bitmap bitmapOrig = imagenmapa;
		    try {	    
			    	bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(),bitmapOrig.getHeight()); 
					float scaleWidth = newWidth/bitmapOrig.getWidth();
					float scaleHeight = newWidth/bitmapOrig.getWidth();
					final Matrix matrixmapa = new Matrix();
					matrixmapa.preScale(scaleWidth,scaleHeight);
					bitmapOrig = Bitmap.createBitmap(bitmapOrig,0,0,bitmapOrig.getWidth(),bitmapOrig.getHeight(),matrixmapa,true);
		    } catch (OutOfMemoryError out) {
		    	System.out.println("Error de memoria"); out.getStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		    return bitmapOrig;
	}
    
    /**
     * Turns a "first, second" position string into pixel coordinates on a w by h bitmap: x grows
     * linearly with the first value, and y falls as the second value rises. Example with w = 1000,
     * h = 800 and "2.0, 41.5": x = (2.0 - 0.033055) / 4.2175 * 1000 + 0.5 ≈ 466.9, and y = (41.5 -
     * 43.2225) / -2.762778 * 800 + 0.5 ≈ 499.3. The string needs at least two comma-separated
     * numbers; otherwise an index or number-format exception reaches the caller.
     */
    private Simbol calculaCoordenades (String posicio, Simbol sb,int w, int h){
    	String [] coordenades;
    	coordenades = posicio.split(",");
    	Double longitud;
    	Double latitud;  
    	Double x,y;
    	longitud = Double.parseDouble(coordenades[0].trim());
    	latitud = Double.parseDouble(coordenades[1].trim());
    	Double lat = latitud-43.2225;
    	y = lat/-2.762778*h+0.500;
    	Double lon = longitud-0.033055;
    	x = lon/4.2175*w+0.500 ;
    	// X and Y are stored as strings, so the handler parses them back with Float.parseFloat.
    	sb.setX(x.toString());
    	sb.setY(y.toString());
    	
    	return sb;
    }
    
	/**
	 * Fetches and parses the forecast off the UI thread, then draws the map and text on it. Any
	 * exception in the steps stops the remaining ones and shows the "not available" toast, but
	 * onPostExecute still runs with whatever state was already set.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {

		/**
		 * The dialog belongs to the task, so onDestroy can dismiss it through refreshThread.
		 */
		ProgressDialog dialog = new ProgressDialog(PrediccioActivity.this);
		/**
		 * Text of the matching head script, set by solicitarPrediccion and read by both parsers.
		 * It stays null when no script matches, which makes the first parser throw.
		 */
		String script;
		
		@Override
		protected void onPreExecute() {
			try{
				dialog.setMessage(getString(R.string.s_prediccionMCBajandoImagen));
				// The Back key can cancel the dialog, while touches outside it are ignored.
				// Cancelling the dialog does not cancel the task, since no cancel listener is set.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG,"doInBackground");
			try{
					// Each parser reads script, which only solicitarPrediccion sets, so the
					// download must run first.
					solicitarPrediccion();
					parserTextPred(script);
					parserSimbPred(script,"mati");
					parserSimbPred(script,"tarda");
					solicitarImagen();

				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
					// The toast is skipped once the task is cancelled, since onDestroy cancels it
					// while the activity is closing.
					if (!isCancelled()) handler_error_captura.sendEmptyMessage(1);
				} catch (Exception e) {e.printStackTrace(); if (!isCancelled()) handler_error_captura.sendEmptyMessage(1); }

			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// Runs on the main thread after the background work returns, whether or not the steps
			// succeeded. AsyncTask does not call it for a cancelled task.
			dialog.dismiss();

			mostrarImagen();
			mostrarTexto();
		}
		
		/**
		 * Cuts one half-day out of script and rebuilds that half's temperature, sky, sea and wind
		 * fields by fixed string offsets. "mati" takes the text from the first "mati" to the first
		 * "tarda"; "tarda" takes everything from the first "tarda" on. Any marker that is missing
		 * gives an index of -1 and makes substring throw, which stops the task's remaining steps.
		 */
		private void parserSimbPred(String script, String mati_tarda) {
			String torn = "";
			if (mati_tarda.equals("mati")) {
				torn = script.substring(script.indexOf("mati"), script.indexOf("tarda"));
			}else if (mati_tarda.equals("tarda")){
				torn = script.substring(script.indexOf("tarda"));
			}
			
			//Temperatura
			String tendencies = torn.substring(torn.indexOf("["),torn.indexOf("]"));			
			// The type starts 8 characters after the start of "tipus" (its 5 letters plus 3 more)
			// and ends 3 characters before "valor". The value starts 7 characters after "valor"
			// and runs to the first "}". Only the half-day's first bracketed block is read.
			String temp_tipus = tendencies.substring(tendencies.indexOf("tipus")+8, tendencies.indexOf("valor")-3);
			String temp_valor = tendencies.substring(tendencies.indexOf("valor")+7, tendencies.indexOf("}"));
			
			if (mati_tarda.equals("mati")) {
				// The temperature always uses the fixed position "4, 41". On a 1000-pixel-wide map
				// that puts its x at about (4 - 0.033055) / 4.2175 * 1000 + 0.5 ≈ 941.
				tempMati = new Temp ("4, 41", temp_tipus, temp_valor);
			}else {
				tempTarda = new Temp ("4, 41", temp_tipus, temp_valor);
			}
						
			//Estat del cel
			String estat_del_cel = torn.substring (torn.indexOf("\"estatDelCel\":")+16, torn.indexOf("\"estatDelMar\":")-3);
			// The sky block read above runs from 16 characters after its key to 3 characters
			// before the sea key. It is split into entries on "},{".
			String[] posicions;
			posicions = estat_del_cel.split("\\}\\,\\{");
			
			if (mati_tarda.equals("mati")) {
				// Each list is replaced, not appended to, so a later parse shows only the new
				// entries. Its capacity is set to the entry count.
				llistaCelMati = new ArrayList<EstatCel>(posicions.length);
			}else {
				llistaCelTarda = new ArrayList<EstatCel>(posicions.length);
			}
			for (int i=0;i<posicions.length;i++){
	    		// The code runs from just after codi": to the entry's first comma. The position is
	    		// the text between the entry's first "(" and ")", which calculaCoordenades later
	    		// splits on a comma.
	    		String codi = posicions[i].substring(posicions[i].indexOf("codi\":")+6, posicions[i].indexOf(",")); // codi
	    		String posicio = posicions[i].substring(posicions[i].indexOf("(")+1, posicions[i].indexOf(")"));
	    		if (mati_tarda.equals("mati")) {
	    			llistaCelMati.add(new EstatCel(posicio,codi));
				}else {
					llistaCelTarda.add(new EstatCel(posicio,codi));
				}
			}
			
			//Estat del mar 
			String estat_del_mar = torn.substring(torn.indexOf("\"estatDelMar\":")+16, torn.indexOf("\"vent\":")-3);
			// The sea block is cut the same way as the sky block, from 16 characters after its key
			// to 3 characters before the wind key.
			String[] posicions_mar;
			posicions_mar = estat_del_mar.split("\\}\\,\\{");
			
			if (mati_tarda.equals("mati")) {
				llistaMarMati = new ArrayList<EstatMar>(posicions_mar.length);
			}else {
				llistaMarTarda = new ArrayList<EstatMar>(posicions_mar.length);
			}
			
			for (int i=0;i<posicions_mar.length;i++){
	    		String codi = posicions_mar[i].substring(posicions_mar[i].indexOf("codi\":")+6, posicions_mar[i].indexOf(",")); // codi
	    		String posicio = posicions_mar[i].substring(posicions_mar[i].indexOf("(")+1, posicions_mar[i].indexOf(")"));
	    		if (mati_tarda.equals("mati")) {
	    			llistaMarMati.add(new EstatMar(posicio,codi));
				}else {
					llistaMarTarda.add(new EstatMar(posicio,codi));
				}
	    		
			}

			//Vent
			String estat_vent = torn.substring(torn.indexOf("vent\":")+9, torn.indexOf("}]}}"));
			estat_vent.trim();
			// The wind block starts 9 characters after vent": and ends at the first "}]}}" of the
			// half-day. Like the other blocks, it is split into entries on "},{".
			String[] posicions_vent;
			posicions_vent = estat_vent.split("\\}\\,\\{");
			
			if (mati_tarda.equals("mati")) {				
				llistaVentMati = new ArrayList<EstatVent>(posicions_vent.length);
			}else {
				llistaVentTarda = new ArrayList<EstatVent>(posicions_vent.length);
			}
			

			for (int i=0;i<posicions_vent.length;i++){
				// Within an entry, fields are split on ," so that field 0 holds the position in
				// parentheses and field 1 the direction after its first colon. Fields 2 and 3 hold
				// the speed and the Beaufort text, each read between :" and the next quote. An
				// entry with fewer than four fields throws an index error.
				String[] var= posicions_vent[i].split(",\"");
				String posicio = var[0].substring(var[0].indexOf("(")+1, var[0].indexOf(")")); 
				String direccio = var[1].substring(var[1].indexOf(":")+1);		    				
				String velocitat = var[2].substring(var[2].indexOf(":\"")+2, var[2].indexOf("\"",var[2].indexOf(":\"")+2));
				String beaufort = var[3].substring(var[3].indexOf(":\"")+2, var[3].indexOf("\"",var[3].indexOf(":\"")+2));
				if (mati_tarda.equals("mati")) {
					llistaVentMati.add(new EstatVent(posicio,direccio,velocitat,beaufort));
				}else {
					llistaVentTarda.add(new EstatVent(posicio,direccio,velocitat,beaufort));
				}
			}
		}
		
		private void solicitarImagen() throws IOException {
		}
		
		/**
		 * Downloads and parses the forecast page with a 60-second timeout and keeps the text of
		 * the head script that begins with "var indexPred". If several scripts match, the last one
		 * wins.
		 */
		private void solicitarPrediccion() throws MalformedURLException, IOException{
			Document doc = Jsoup.parse(new URL(prediccio.getUri()), 60000);
			Elements elements = doc.head().getElementsByTag("script");
			
			for (int i = 0; i < elements.size(); i++) {
				Element e = elements.get(i);
				if (e.childNodeSize()>0){
					// A script element's first child node carries its source text in the "data"
					// attribute. Elements without children are skipped.
					Node nodeScript = e.childNode(0);
					if (nodeScript.hasAttr("data")){
						String temp = nodeScript.attr("data");
						temp = temp.trim();
						if (temp.startsWith("var indexPred")) {
							script = temp;
						}
					}
				}
			}
		}
		
		/**
		 * Drawing is posted to the handler rather than done here, so the same path serves the
		 * first draw and the morning and afternoon buttons.
		 */
		private void mostrarImagen() {
			/*Mensaje a enviar al Handler que mostrara la imagen por pantalla*/
	    	handler_actualiza_mapa.sendEmptyMessage(0);	
		}
		
		
		/**
		 * Binds datos to the forecast ListView. A failure here is only logged.
		 */
		private void mostrarTexto(){
			//Muestra los datos en un ListView personalizado
			try {	
				AdaptadorTitulares adaptador = new AdaptadorTitulares(PrediccioActivity.this, datos);
				ListView lvprediccio = (ListView) findViewById(R.id.lvprediccio);
				lvprediccio.setAdapter(adaptador);
			} catch(NullPointerException npe){
				Log.i(LOG_TAG,"Error al mostrar el texto");npe.printStackTrace();
			} catch(Exception e){e.printStackTrace();}
		}
		
		
		/**
		 * Takes the text from "variables" up to the first "}}}" and cuts it into five sections.
		 * Each section runs from just after its key to 3 characters before the next key, and the
		 * last one ends one character before the slice ends. The sections go into prediccio with
		 * fixed titles and become the rows of datos; the first row's title is prefixed with a
		 * heading and two blank lines.
		 */
		private void parserTextPred(String input){
			
			String str = input.substring(input.indexOf("variables"), input.indexOf("}}}"));
			// The sky section starts 14 characters after the start of estatDelCel": which is the
			// key's 13 characters plus one more.
			String estatdelcel = str.substring(str.indexOf("estatDelCel\":")+14, str.indexOf("precipitacions\":")-3);
			String precipitacions = str.substring(str.indexOf("precipitacions\":")+17, str.indexOf("temperatures\":")-3);
			String temperatures = str.substring(str.indexOf("temperatures\":")+15, str.indexOf("visibilitat\":")-3);
			String visibilitat = str.substring(str.indexOf("visibilitat\":")+14, str.indexOf("vent\":")-3);
			String vent = str.substring(str.indexOf("vent\":")+7, str.length()-1);

			prediccio.setEstat(estatdelcel);
			prediccio.setPrecipitacions(precipitacions);
			prediccio.setTemperatures(temperatures);
			prediccio.setVisibilitat(visibilitat);
			prediccio.setVent(vent);

			prediccio.setTitle_estat ("Estat del Cel") ;
			prediccio.setTitle_precipitacions("Precipitacions");
			prediccio.setTitle_temperatures("Temperatures");
			prediccio.setTitle_visibilitat("Visibilitat");
			prediccio.setTitle_vent("Vent");
				
			datos =new Titular[]{
				new Titular(
						"Predicci\u00f3\n\n" +prediccio.getTitle_estat(), prediccio.getEstat()),
				new Titular(prediccio.getTitle_precipitacions(),prediccio.getPrecipitacions()),
				new Titular(prediccio.getTitle_temperatures(), prediccio.getTemperatures()),
				new Titular(prediccio.getTitle_visibilitat(), prediccio.getVisibilitat()),
				new Titular(prediccio.getTitle_vent(), prediccio.getVent())
			};
		 
		}

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.predicciometeocat);
		
		// np is read as an int and kept as text for the analytics label. It is 0 when the
		// preference is unset.
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
	    np = String.valueOf(settings.getInt("np", 0));
	    centrado = true;
	    isMati = true;
  	
		ImageButton btnanterior = (ImageButton) findViewById(R.id.btnAnterior);
		ImageButton btnsiguiente = (ImageButton) findViewById(R.id.btnSiguiente);
		
		// The launching intent must carry an integer "dia" extra. Only 0, 1 and 2 set a title, a
		// label and the button visibility below.
		dia = (Integer) (getIntent().getExtras().get("dia"));
		
		prediccio = new Prediccio (dia);
		// The map holder is created here, before the task starts, so the redraw handler finds it
		// non-null.
		ultimagen = new Imagen (prediccio.getUrlbitmap());
		
		density = getResources().getDisplayMetrics().density;
		
		
		if (dia==0) { //Hoy
			setTitle(getString(R.string.s_tituloPrediccioMCAvui));
			PRED_DIA = getString(R.string.s_array_mc_prediccio_avui); 
			btnanterior.setVisibility(ImageButton.GONE);
			btnsiguiente.setVisibility(ImageButton.VISIBLE);
		}

		if (dia==1) { //Mañana
			setTitle(getString(R.string.s_tituloPrediccioMCDema));
			PRED_DIA = getString(R.string.s_array_mc_prediccio_dema); 
			btnanterior.setVisibility(ImageButton.VISIBLE);
			btnsiguiente.setVisibility(ImageButton.VISIBLE);
		}
		
		if (dia==2) { //Pasado
			setTitle(getString(R.string.s_tituloPrediccioMCDemaPassat));
			PRED_DIA = getString(R.string.s_array_mc_prediccio_dema_passat); 
			btnanterior.setVisibility(ImageButton.VISIBLE);
			btnsiguiente.setVisibility(ImageButton.GONE);
		}		
		
		setUpAds();
		EasyTracker.getTracker().trackEvent("Prediccio Meteocat", PRED_DIA, np, 1);
		
		
		// pagina identifies this day's page in the favorites table: "MC - " followed by the day
		// label.
		pagina = "MC - "+PRED_DIA;
		activity = "com.solnetix.meteoradares.radares.meteocat.PrediccioActivity";
		extras = dia;
		// BTN FAVORITOS
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		// The star icon shows whether a row with this pagina exists.
		if (checkFavoritos()){
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		}else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}
		
		btnFavorito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click checks the table again, so it deletes the row if one is present and
				// inserts one otherwise.
				if (checkFavoritos()){
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}else{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
				
			}
		});
		
		Button btnmati = (Button) findViewById(R.id.btnmati);	
    	btnmati.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The flag must be set before posting, because the handler reads it when it runs.
				isMati = true;
				handler_actualiza_mapa.sendEmptyMessage(0);
			}
		});
    	
    	Button btntarda = (Button) findViewById(R.id.btntarda);	
    	btntarda.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				isMati = false;
				handler_actualiza_mapa.sendEmptyMessage(0);
			}
		});

		//Refrescar en los hilos 
    	if (Utils.isOnline(this)){
    	try {			
    		
			// Both branches start a new task; one still running is cancelled by its own
			// instance's onDestroy.
			if (refreshThread!=null){
				refreshThread = null;
					
				refreshThread = new Refresh();	
				refreshThread.execute();					
			}
			else {
				refreshThread = new Refresh();		
				refreshThread.execute();
			}
		} catch (Exception e) {Log.i(LOG_TAG, "Fallo al cargar imagen"); e.printStackTrace();}}
	    else {
	    	// With no connection, no task is started and only this dialog is shown.
	    	AlertDialogs.alertDialogs(PrediccioActivity.this, getString(R.string.s_alerta_informacion),getString(R.string.s_alerta_conexion));	    }
		

		btnanterior.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Intent intent = null;
				// Previous goes one day back by relaunching this activity with the new day and
				// finishing the current one. The button is hidden for day 0.
				switch (dia) {
				case 0: break;
				case 1: intent = new Intent(getApplicationContext(),PrediccioActivity.class);
						intent.putExtra("dia",0);break;
				case 2: intent = new Intent(getApplicationContext(),PrediccioActivity.class);
						intent.putExtra("dia",1);break;
				}
				startActivity(intent);
				finish();
			}
		});
		
		btnsiguiente.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Intent intent;
				// Next goes one day forward the same way. Day 2 has the button hidden, and its
				// case does nothing.
				switch (dia) {
				case 0: intent = new Intent(getApplicationContext(),PrediccioActivity.class);
						intent.putExtra("dia",1);
						startActivity(intent);
						finish();break;
				case 1: intent = new Intent(getApplicationContext(),PrediccioActivity.class);
						intent.putExtra("dia",2);
						startActivity(intent);
						finish();break;
				case 2: break;
				}
			}
		});

	}

	/**
	 * Loads a banner ad into the layout's AdView. A missing view is only logged.
	 */
	private void setUpAds(){
		try {
			AdView adView = (AdView)this.findViewById(R.id.adView);
	     	AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
		} catch (NullPointerException npe) { npe.printStackTrace();} 
	}

	@Override
	protected void onPause() {
		// Queued analytics events are sent each time the screen is paused. The ad view follows the
		// activity's pause and resume.
		EasyTracker.getTracker().dispatch();
		super.onPause();
		((AdView) findViewById(R.id.adView)).pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((AdView) findViewById(R.id.adView)).resume();
	}

	@Override
	protected void onDestroy() {
		// A download still running is cancelled and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		((AdView) findViewById(R.id.adView)).destroy();
		super.onDestroy();
	}

	private void addFavoritos(){
		// The row stores pagina, the activity class name and the day as text, passed as bound
		// parameters.
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();	
		
		if (db != null) {
			db.execSQL("INSERT INTO Favoritos (pagina, activity,extras)"
					+" VALUES (?, ?, ?)", new Object[]{pagina, activity, String.valueOf(extras)});
			
			db.close();					
		}		
	}


	/**
	 * Returns true when at least one row has this pagina. The database is opened and closed on
	 * each call.
	 */
	private boolean checkFavoritos(){
		boolean contiene = false;
		
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		

		String[] args = {pagina};
		Cursor c = db.rawQuery("SELECT pagina, activity, extras FROM Favoritos WHERE pagina=?", args);

		if(c.moveToFirst()) {
			contiene = true;}

		c.close();
		db.close();	
		return contiene;
	}
	
	/**
	 * Deletes every row with this pagina, so any duplicates are removed too.
	 */
	private void delFavorito(){

		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();		
			
		if (db != null) {
				db.delete("Favoritos", "pagina=?", new String[]{pagina});
				
				db.close();				
		}
		
	}
}
