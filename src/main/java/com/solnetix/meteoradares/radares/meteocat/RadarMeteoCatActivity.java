/*
 * Shows an animated radar map for one region. A background task fetches a JSON with the time of
 * the newest image, builds tile URLs for the hour before it, and downloads each tile on its own
 * thread into a disk cache. It then stitches each group of six tiles onto a background into a
 * 1024x768 frame kept in a second disk cache. A worker thread posts one frame index per second to
 * a main-thread handler, which shows that frame, puts its time in the title and, the first time,
 * scales and shifts the map. The image, URL and frame lists, the refresh task and the frame cache
 * are static and shared by the UI thread, the task and the download and animation threads; a
 * refresh rebuilds them, and leaving the screen drops them and finishes the activity.
 */
package com.solnetix.meteoradares.radares.meteocat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solnetix.meteoradares.FavoritosSQLiteHelper;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.util.AlertDialogs;
import com.solnetix.meteoradares.util.DiskLruCache;
import com.solnetix.meteoradares.util.ImageCache;
import com.solnetix.meteoradares.util.Imagen;
import com.solnetix.meteoradares.util.JSONManager;
import com.solnetix.meteoradares.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarMeteoCatActivity extends TrackedActivity{

	/**
	 * Play replays the stored frames, the star toggles the favorite row, and refresh starts a new
	 * download task.
	 */
	private ImageButton btnFavorito, btnPlay;
	private ImageButton ibtnRefresh;
	private ImageView mapa;
	
	/**
	 * Tag for this activity's log lines; TAG below is used only by the download code.
	 */
	protected String LOG_TAG = this.getClass().getName();
	
	// Google Analytics
	private static String np;
	/**
	 * pagina is the key of this screen's row in the Favoritos table and is also written with
	 * activity as that row's values.
	 */
	private static String pagina;
	private static String activity;
	
	/**
	 * Created and attached in setUpAds from onCreate; onPause, onResume and onDestroy call it
	 * without a null check, so setUpAds must keep running first.
	 */
	private AdView adView;
	/**
	 * Static, so it outlives the activity instance; onPause cancels it and dismisses its dialog,
	 * and a refresh click replaces it.
	 */
	private static Refresh refreshThread;
	/**
	 * True while an animation thread is posting frames. The play button starts a replay only when
	 * this is false, and the map handler ignores frames when it is false.
	 */
	public static boolean isShowingAnimation = false;
    /**
     * isUpdated is the result of checkUpdate; lastUpdate is set when a download and combination
     * round reaches its end.
     */
    private static boolean isUpdated = false;
    private static Date lastUpdate = null;
	
	/**
	 * Time text of the frame being shown, formatted as HH:mm and put in front of the window title.
	 */
	private static String hora;
	
	/**
	 * URL_FECHA_ULTIMA_IMATGE below returns the JSON whose dataUltimaImatge and dataSistema keys
	 * extraer_fechas reads.
	 */
	public static final String URI_ABSOLUTE = "http://meteo.cat/servmet/radar";
	
	// Urls para actualizar imaxenes
	public static final String URL_FECHA_ULTIMA_IMATGE = "http://www.meteo.cat/servmet/radar/animacio/datesRadarWeb.json";
	
	static Rect bordes;
    /**
     * Current image matrix of the map. Touch gestures and centrarMapa change it, and it is applied
     * with setImageMatrix; savedMatrix holds its value at the start of a gesture.
     */
    Matrix matrix = new Matrix();
   
    static SharedPreferences settings;
    
    // Número de píxeles por pulgada del dispositivo
 	private static float density;
 	/**
 	 * True until centrarMapa has run once after onCreate, so the first frame scales and shifts the
 	 * map and later frames keep the user's pan and zoom.
 	 */
 	private static boolean centrado;
	
	/** Lista de imaxes do radar de MeteoCat */
	private static List<Imagen> listaImagenes;
	/**
	 * Tile URLs in download order: eleven time steps, each with six tiles, as built by
	 * generarURLImagenes. listaImagenes holds one Imagen per URL in the same order and is a
	 * synchronized list because download threads write into it.
	 */
	public static ArrayList<String> listaURL;
	/**
	 * One Imagen per stitched frame, in time order; entry n matches the disk cache key
	 * "combined"+n that the map handler reads.
	 */
	private static List<Imagen> listaCombinada;
	
	// Fechas recibidas en el JSON
	public String dataUltimaImatge;
	/**
	 * Text and parsed UTC dates from the JSON; dateIniciRadar is the time step that
	 * generarURLImagenes advances.
	 */
	public String dataSistema;
	public Date dateUltimaImatge;
	public Date dateSistema;
	public Date dateIniciRadar;
	public static long nativeHeap;
	
	// Nombre del subdirectorio donde se guardarán los archivos
	private static final String IMAGE_CACHE_DIR = "images";
	// Log tag
	private static final String TAG = "ImageFetcher";
	// Tamaño máximo del caché interno 
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 5; // 5MB
	// Caché de las imágenes combinadas
	private static ImageCache mCombinedCache;

	// Para pinch to zoom and pan
	static final int NONE = 0;
	/**
	 * Gesture state for the map. DRAG follows one finger from start; ZOOM scales about mid by the
	 * ratio of the current finger spacing to oldDist.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	
	// Remember some things for zooming
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	
	/**
	 * Shared by the first animation and replays; it is created once and then shown again with each
	 * run.
	 */
	public ProgressDialog dialogAnimacion;

	/**
	 * Closes the animation dialog on the main thread. Animation threads send this after the frames
	 * are ready, so the dialog must not be touched from those threads.
	 */
	Handler handler_Animacion = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Throws if the dialog was never created or its window is already gone; the error
				// is only logged.
				dialogAnimacion.dismiss();
			} catch (Exception e) { 
				Log.e(LOG_TAG,"Diálogo de animación cancelado");
				e.printStackTrace();
			}
		}
	};
    
	/**
	 * Runs on the main thread and shows one frame per message. msg.what is the frame index into
	 * listaCombinada, and 100 selects the last frame through the key "combinedUltImagen".
	 */
	public final Handler handler_actualizar_mapa = new Handler(){			
		public synchronized void handleMessage(Message msg){
			super.handleMessage(msg);
			String nombre = null;
			// Frames are shown only while an animation run is active and there are combined
			// images and their cache. A refresh or leaving the screen sets the list to null, and a
			// failed combination sets the cache to null, while frame messages may still arrive.
			if(listaCombinada != null && !listaCombinada.isEmpty() && isShowingAnimation && mCombinedCache != null){
				if (msg.what == 100){
					nombre = "combinedUltImagen";
					// The title time is taken from the Imagen's date, which getDateImagen parsed
					// from the tile URL.
					hora = getHoraImagen(listaCombinada.get(listaCombinada.size()-1).getDate());				
				} else {
					nombre = "combined"+msg.what;
					hora = getHoraImagen(listaCombinada.get(msg.what).getDate());
				}
				// Each frame is read again from the disk cache. Keeping only one bitmap in memory
				// at a time lets all frames fit, and a cache miss just leaves the previous frame
				// showing.
				Bitmap img = mCombinedCache.getBitmapFromDiskCache(nombre);
				if (img != null){
					mapa.setImageBitmap(img);
					setTitle(hora+"  "+ getString(R.string.s_tituloRadarMCatalunya));
					
					if(nombre != null){
						// Only the first frame shown changes the matrix; after that, centrado is
						// false and the call returns.
						centrarMapa(nombre);
					}
				}
			}
			System.gc();
		}
	};

	// Handler
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 shows a toast saying the images are unavailable; any other value is ignored.
			switch (msg.what) {
				case 1: // No se puede capturar la imagen
					Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/* -------------------------------------------------------------------
	 * ONCREATE()
	 * ------------------------------------------------------------------- */
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, the shared lists, the buttons and the touch handling, and then
        // starts the first download by simulating a refresh click.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.radarmeteocat);
        
        settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// The int stored under "np" in the "perfil" preferences becomes the label of the analytics
		// event sent on refresh; it is 0 if none is stored.
		np = String.valueOf(settings.getInt("np", 0));
		
		density = getResources().getDisplayMetrics().density;
        centrado = true;
                     
        pagina = "MC - Radar";
        activity = "com.solnetix.meteoradares.radares.meteocat.RadarMeteoCatActivity";
        
        // Native heap size is only printed to the log.
        nativeHeap = Debug.getNativeHeapSize();
        System.out.println(nativeHeap);
        
        setUpAds();
        
		// The list may still exist from an earlier instance because it is static; a new
		// synchronized list is made only when onPause or a failure has set it to null.
		if (listaImagenes == null){
			listaImagenes = Collections.synchronizedList(new ArrayList<Imagen>());
		}
		
		setTitle(getString(R.string.s_tituloRadarMCatalunya));
        // Reset because the flag is static and an earlier instance may have left it true.
        isShowingAnimation = false;
        
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
        ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        
        hora = "";        
        
        ibtnRefresh.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				EasyTracker.getTracker().trackEvent("Button Click", "MeteoCat Radar", String.valueOf(np) + " Meteocat Radar", 1);
				// Without a network, an alert is shown and no task starts.
				if(isOnline())
		        {
					try{
						// Both branches start a new Refresh. The reference to an earlier task is
						// replaced, and that task is not cancelled here; an AsyncTask instance can
						// only be executed once, so a fresh one is needed.
						if (refreshThread != null){
							refreshThread = null;
	    					refreshThread = new Refresh();
	    					refreshThread.execute();
	    				}else {
	    					refreshThread = new Refresh();
		        			refreshThread.execute();
						}
					} catch (Exception e){
						Log.i(LOG_TAG,"Fallo al cargar imagenes");
						e.printStackTrace();
					}
		        } else {
		        	AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
		        }
			}
		});
        
        // Boton para marcar como favorito
        if(checkFavoritos())
		{
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		} else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}
        
        btnFavorito.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Aquí se ejecutan las acciones para bookmarks				
				if(checkFavoritos())
				{
					delFavorito(); 
					btnFavorito.setImageResource(R.drawable.ic_menu_star);					
				} else {
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);					
				}
			}
		});
        
        btnPlay.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The check is on the image list, not on the frame list; a replay with no frames
				// shows nothing, because its loop runs zero times.
				if(listaImagenes != null){
					if(!isShowingAnimation){
			        	isShowingAnimation = true;
			        	mostrarAnimacionRep();
			        }
				}
				else{
					Log.i(LOG_TAG,"No hay imagenes que mostrar");
				}
			}
		});
      
        //imatge
        mapa = (ImageView) findViewById(R.id.mapa);
        // Applies pan and pinch-zoom to the map's image matrix. Each move sets the matrix from
        // savedMatrix and adds the total change since the gesture began, so changes do not pile up
        // between events.
        mapa.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                float scale;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:   // first finger down only
                   savedMatrix.set(matrix);
                   start.set(event.getX(), event.getY());
                   // One finger starts a drag measured from start.
                   mode = DRAG;
                   break;
                case MotionEvent.ACTION_UP: // first finger lifted
                case MotionEvent.ACTION_POINTER_UP: // second finger lifted
                   mode = NONE;
                   break;
                // A second finger starts a zoom only if the fingers are more than 12 px apart;
                // closer fingers would give a tiny oldDist and a jumpy scale ratio.
                case MotionEvent.ACTION_POINTER_DOWN: // first and second finger down
                   oldDist = spacing(event);
                   if (oldDist > 12f) {
                      savedMatrix.set(matrix);
                      midPoint(mid, event);
                      mode = ZOOM;
                   }
                   break;
                case MotionEvent.ACTION_MOVE:

                   if (mode == DRAG) { //movement of first finger
                      matrix.set(savedMatrix);
                      // Translation is the total offset from the finger-down point, e.g. moving
                      // from (100,200) to (130,180) shifts the map by (30,-20).
                      matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                   }
                   else if (mode == ZOOM) { //pinch zooming
                      float newDist = spacing(event);
                      if (newDist > 12f) {
                         matrix.set(savedMatrix);
                         // The ratio is against the spacing at the second finger-down, e.g. 100 px
                         // growing to 150 px gives 1.5 about the midpoint.
                         scale = newDist / oldDist; //setting the scaling of the
                                     // matrix...if scale > 1 means
                                     // zoom in...if scale < 1 means
                                     // zoom out
                         matrix.postScale(scale, scale, mid.x, mid.y);
                      }
                   }
                   break;
                }

                view.setImageMatrix(matrix); // display the transformation on screen

                return true; // indicate event was handled
            }

            // Euclidean distance between the first two pointers; only called when at least two are
            // down.
            private float spacing(MotionEvent event) {
               float x = event.getX(0) - event.getX(1);
               float y = event.getY(0) - event.getY(1);
               return FloatMath.sqrt(x * x + y * y);
            }

            // Midpoint of the first two pointers, used as the pivot for scaling.
            private void midPoint(PointF point, MotionEvent event) {
               float x = event.getX(0) + event.getX(1);
               float y = event.getY(0) + event.getY(1);
               point.set(x / 2, y / 2);
            }
        });
        
        // Simulo que se hace click en ibtnRefresh para que se descarguen las imágenes y se muestre el radar
        ibtnRefresh.performClick();
    }
    
    /* -------------------------------------------------------------------
	 * ONPAUSE()
	 * ------------------------------------------------------------------- */
    
    @Override
	protected void onPause() {
		// Sends queued analytics events before pausing.
		EasyTracker.getTracker().dispatch();
		super.onPause();
		adView.pause();
				
		// The static lists are emptied and set to null so that running download and animation
		// threads see no list and the images can be freed; empty lists are left as they are.
		if (listaImagenes != null && !listaImagenes.isEmpty()) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		if (listaURL != null && !listaURL.isEmpty()) {
			listaURL.clear();
			listaURL = null;
		}
		if (listaCombinada != null && !listaCombinada.isEmpty()){
			listaCombinada.clear();
			listaCombinada = null;
		}
		// A running refresh is cancelled and its dialog closed. One that is already cancelled or
		// absent is just dropped.
		if(refreshThread == null || refreshThread.isCancelled()) {
			refreshThread = null;			
		}else {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		if(mapa != null) {
			// Drops the view reference; a map message that arrives after this would find mapa
			// null.
			mapa = null;
		}
		
		Log.e(LOG_TAG,String.valueOf(Thread.activeCount()));
		
		System.gc();
		
		// The activity always finishes when paused, so a return to the screen starts a new
		// instance and a new download.
		finish();
	}
    
    /* -------------------------------------------------------------------
	 * ONDESTROY()
	 * ------------------------------------------------------------------- */
    
	@Override
	public void onDestroy() {
		// Releases the ad view before the activity is destroyed.
		Log.i(LOG_TAG, "onDestroy");	
		adView.destroy();
		super.onDestroy();
	}
    
    /* -------------------------------------------------------------------
	 * ONRESUME()
	 * ------------------------------------------------------------------- */
    
    @Override
	protected void onResume() {
		// Resumes the ad view paused in onPause.
		super.onResume();   
		Log.i(LOG_TAG, "onResume");
		adView.resume();
	}
    
    // Se considera actualizado si la última actualización fue hace menos de un segundo
    public boolean checkUpdate() {
    	// Returns true only if lastUpdate is within the last 1000 ms. On the first call lastUpdate
    	// is set to now minus 1001 ms, which lies before the limit, so the answer is false and a
    	// download happens. For example, a refresh started 0.5 s after the previous round finished
    	// reuses the data, and one 2 s later downloads again.
    	Date now = new Date();
    	Date limitDate = new Date();
    	now.setTime(System.currentTimeMillis());
    	if (lastUpdate == null) {
    		lastUpdate = new Date();
    		lastUpdate.setTime(now.getTime() - 1000L - 1L);
    	}
    	limitDate.setTime(now.getTime() - 1000L);
    	if (lastUpdate.before(limitDate)) {
    		isUpdated = false;
    	} else {
    		isUpdated = true;
    	}
    	return isUpdated;
    }
    
    /**
     * Download task: onPreExecute clears old data on the UI thread, doInBackground fetches,
     * downloads and builds the latest frame, and onPostExecute starts the animation, which builds
     * the remaining frames.
     */
    public class Refresh extends AsyncTask<String, Void, Void> {
    	ProgressDialog dialog = new ProgressDialog(RadarMeteoCatActivity.this);
    	   
    	/**
    	 * Shows the download dialog and, unless data was refreshed within the last second, clears
    	 * the map and empties the shared lists. The URL and frame lists are also set to null so
    	 * that they are rebuilt from scratch.
    	 */
    	@Override
    	protected void onPreExecute() {
    		try {
        		System.gc();
    			dialog.setMessage(getString(R.string.s_pdMCBajandoImagenes));
    			dialog.setCancelable(true);
    			dialog.setCanceledOnTouchOutside(false);
    			dialog.show();
    			
    			isUpdated = checkUpdate();
        		
    			if (!isUpdated) {
    				mapa.setImageBitmap(null);
    				if (listaImagenes != null){
    					listaImagenes.clear();
        			}
    				if (listaURL != null){
    					listaURL.clear();
    				}
    				if (listaCombinada != null){
    					listaCombinada.clear();
    				}
    				
    	            listaURL = null;
    	            listaCombinada = null;
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
    	 }
    		 
    	/**
    	 * Runs off the UI thread. Each step runs only when no update happened in the last second
    	 * and the JSON was fetched. Any exception ends the round without setting lastUpdate, so
    	 * the next refresh tries again.
    	 */
    	@Override
    	protected Void doInBackground(String... arg0) {
    		Log.i(LOG_TAG,"doInBackground");
			
    		try {	
    			// onPause may have set the list to null while the task was waiting.
    			if (listaImagenes == null){
    				listaImagenes = Collections.synchronizedList(new ArrayList<Imagen>());
    			}
    			if(!isUpdated) {
    				if(!listaImagenes.isEmpty()){
    					// Para borrar las imagenes anteriores antes de descargar las nuevas
            			listaImagenes.clear();        			
            		}
    				
    				JSONObject jo;
    				// Returns null on failure, which skips the whole round.
    				jo = JSONManager.getJSONfromURL(URL_FECHA_ULTIMA_IMATGE);
    				
    				if(jo != null){
    					// Obtengo el valor de dataSistema y dataUtimaImatge
    					extraer_fechas(jo);
    					
    					// Obtengo las url de la úlitmas imágenes y las guardo en un ArrayList<String>
    					if(dataUltimaImatge != null){
    						// Builds the URLs from the parsed date, not from this string;
    						// extraer_fechas must have set dateUltimaImatge first.
    						generarURLImagenes(dataUltimaImatge);    							
    					}
    					
    					// Descargo las imágenes y las guardo en la cache secundaria (disco)
    					solicitarImagenes();
    					
    					// Borro la cache de las imágenes combinadas anteriores
    					if (mCombinedCache != null){
    						// Old frames are deleted and a fresh cache named "Cat" is made, so
    						// frame keys from the previous round cannot be read.
    						mCombinedCache.clearCaches();
   							mCombinedCache = new ImageCache(RadarMeteoCatActivity.this, "Cat");
    					} else {
    						// Creo un ImageCache para gestionar la cache de las imagenes combinadas
   							mCombinedCache = new ImageCache(RadarMeteoCatActivity.this, "Cat");
   						}
    					
    					// Recupero las imagenes desde el disco (más lento pero caben todas) y las combino de 
    					// la última imágen para generar las que forman la animación
   						combinarUltimaImagen();
   						
   						// Guardo el tiempo de la última actualización
   						lastUpdate = new Date();
   						// lastUpdate marks when this round finished; checkUpdate compares against
   						// it.
   						lastUpdate.getTime();
   						
   					}
    			}								
			} catch (Exception e) {
				e.printStackTrace();
			} 
    		return null;
    	}

    	/**
    	 * Runs on the UI thread even when nothing was downloaded, so the existing frames are shown
    	 * again.
    	 */
    	@Override
    	protected void onPostExecute(Void unused) {
    		dialog.dismiss();
    		// Muestro la animación una vez recuperadas las imágenes y generadas las combinaciones
    		mostrarAnimacion();
    	}
    	
    	/**
    	 * Reads the two date strings and parses them as UTC with pattern MM/dd/yyyy HH:mm. A
    	 * missing key or an unparseable date is caught, and listaImagenes is set to null, so the
    	 * later steps find no list and fail inside their own catches.
    	 */
    	private void extraer_fechas(JSONObject jo) throws JSONException{
    		
			if (jo != null){
				try{
					// Obtengo por separado los dos strings que me interesan
					dataUltimaImatge = jo.getString("dataUltimaImatge");
					dataSistema = jo.getString("dataSistema");
					
					if (dataUltimaImatge != null){
						dateUltimaImatge = new Date();
						dateSistema = new Date();
							
						// Cojo las fecha guardadas en formato json, las parseo y las guardo en objetos Date
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));		
						dateUltimaImatge = sdf.parse(dataUltimaImatge);  	
				  		dateSistema = sdf.parse(dataSistema);
					}
				} catch (Exception e) {
					listaImagenes = null;
					e.printStackTrace();
				}
			}
    	}
		    	
    	/**
    	 * Builds URLs from one hour before the newest image to the image itself, every 360000 ms
    	 * (6 minutes): steps at minutes 0, 6, …, 60 give 11 steps. Each step has x 63–65 and y
    	 * 79–80, 6 tiles, so 66 URLs, ordered (63,79), (63,80), (64,79), (64,80), (65,79),
    	 * (65,80). combineImages depends on this order.
    	 */
    	private void generarURLImagenes(String dataUltimaImatge) {
    		dateIniciRadar = new Date(dateUltimaImatge.getTime() - 3600000L);
    		int interval = 360000;

    		if (listaURL == null){
    			listaURL = new ArrayList<String>();
    		} else {
    			listaURL.clear();
    		}

    		// Bucle que genera todas las direcciones posibles
    		while ((dateIniciRadar.compareTo(dateUltimaImatge)) <= 0){
    			for(int x = 63; x < 66; x++){  
    				for(int y = 79; y < 81; y++){
    					StringBuffer sb = new StringBuffer();
    					String fecha = dataToUrlString(dateIniciRadar);
    					sb.append("http://www.meteo.cat/servmet/radar/animacio/tiles/radar/".toString());
    					sb.append(fecha);
    					sb.append("/07/000/000/0");
    					sb.append(x);
    					sb.append("/000/000/0");
    					sb.append(y);
    					sb.append(".png");
    					String adress = new String(sb.toString());
    					listaURL.add(adress);
    				}
    			}
    			// The Date is moved in place, so after the loop dateIniciRadar is one interval
    			// past the newest image.
    			dateIniciRadar.setTime(dateIniciRadar.getTime() + interval);
    		}
    	}  		
    		
    	/**
    	 * Formats the step in UTC as yyyy/MM/dd/HH/mm, which becomes the date part of the tile
    	 * path; getDateImagen parses the same 16 characters back.
    	 */
    	private String dataToUrlString(Date dataIniciRadarMeteocat) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String fecha = sdf.format(dataIniciRadarMeteocat);
			return fecha;
		}
    	
    	// Método para obtener las imagenes
    	private void solicitarImagenes() {
    		// Adds one Imagen per URL and starts one download thread for each, then joins them
    		// all, so combination never reads a tile that is still downloading. If anything
    		// throws, both lists are set to null and this round has no images.
    		try{
   		  		for (String url : listaURL){
   		  			listaImagenes.add(new Imagen(url));
   		  		}
   		  		List<Thread> descargas = new ArrayList<Thread>();
   		  		for (Imagen img : listaImagenes){   			
   		  			descargas.add(cogerFoto(img));
   		  		}	   				
   		  		// Las imágenes se combinan cuando todas las descargas han terminado
   		  		for (Thread descarga : descargas){
   		  			descarga.join();
   		  		}
   		  	} catch (Exception e){
   		  		if (listaImagenes != null && !listaImagenes.isEmpty()){
   		  			listaImagenes.clear();
   		  			listaImagenes = null;
		  		}
   		  		if (listaURL != null && !listaURL.isEmpty()){
   		  			listaURL.clear();
   		  			listaURL = null;
   		  		}
   		  		Log.i(LOG_TAG,"Fallo al añadir url a Imagen o al coger imagen");
   		  		e.getStackTrace();
   		  	}
    	}	
    	
    	// Guarda la imagen recuperada en disco y su path en el objeto imagen y el objeto imagen en array
    	private Thread cogerFoto(final Imagen imagen) {
 
    			// Each download runs on its own thread. This method returns before the file path
    			// and date are set on the Imagen; solicitarImagenes waits for the thread.
    			Thread descarga = new Thread() {
    				// Downloads or reuses the tile file and records its path and the date taken
    				// from its URL. If downloading fails, the Imagen keeps no path, and decoding
    				// that tile later yields null.
    				public void run() {
    					String url = imagen.getUrl();
    			        
    			        File f = downloadBitmap(RadarMeteoCatActivity.this, url);
    			        
    			  		if (f != null) {
    			  			String filePath = f.getAbsolutePath();
    			  			Date date = getDateImagen(imagen.getUrl());
    			  			imagen.setDate(date);
    			  			if (filePath != null){
    			  				imagen.setFilePath(filePath);
    			  			}
    			  			// Writes the same Imagen back into its slot. It is skipped if the list
    			  			// no longer contains it, for example after a refresh cleared it or
    			  			// leaving the screen set it to null.
    			  			List<Imagen> lista = listaImagenes;
    			  			// Locking the synchronized list itself makes the indexOf and set pair
    			  			// atomic against the other download threads.
    			  			if (lista != null) synchronized (lista) {
    			  				if (lista.indexOf(imagen) != -1){
    			  					lista.set(lista.indexOf(imagen), imagen);
    			  				}
    			  			}
    			  		}
    				}
    			};
    			descarga.start();
    			return descarga;
    	}

    	/**
    	 * Builds only the frame for the newest six tiles: with 66 images, index 60 gives one pass,
    	 * stored under "combinedUltImagen" and listed with path "combined0". The loop steps by 6,
    	 * so it always runs once, and fewer than six tiles gives an index error that reaches
    	 * doInBackground's catch.
    	 */
    	private void combinarUltimaImagen(){
    		if(listaImagenes != null && !isUpdated){
    			if (listaCombinada == null) {
    				listaCombinada = new ArrayList<Imagen>();
    			} else {
    				listaCombinada.clear();
    			}

    			int n = 0;
    			int imagenActual = listaImagenes.size() - 6;
    			while (imagenActual < listaImagenes.size()){
    				Bitmap combined = combineImages(imagenActual);
    				if (combined != null){				
    					Imagen img = new Imagen (listaImagenes.get(imagenActual).getUrl(), listaImagenes.get(imagenActual).getDate());
    					img.setFilePath("combined"+n);
    					listaCombinada.add(img);
    					// Written under the fixed key used by message 100 of the map handler.
    					mCombinedCache.addBitmapToCache("combinedUltImagen", combined);
    					if(combined != null && !combined.isRecycled()){
    						combined.recycle();
    					}
    				}
    				n++;
    				imagenActual += 6;
    			}
    		}    		
    	}
    	
    	// Método para combinar las imagenes recuperadas y guardar la combinacion en disco
    	private void combinarImagenes(){
    		
    		// Builds every frame from tiles 0–5, 6–11, … and stores it as "combined"+n. With 66
    		// tiles it makes frames 0 to 10, one per time step.
    		try{
    			// More than 9 frames counts as complete, so a replay right after a recent update
    			// reuses the cached frames. After a new download the list holds only the newest
    			// frame, so everything is rebuilt.
    			if (listaCombinada != null && listaCombinada.size() > 9){
    				System.out.println("Cache de las imagenes combinadas actualizada");
    			} else if (mCombinedCache != null){
    				// Removes all frames, including the newest one stored in doInBackground,
    				// before this rebuild.
    				mCombinedCache.clearCaches();   			
    			
    				if(listaImagenes != null) {
    					if (listaCombinada == null) {
    						listaCombinada = new ArrayList<Imagen>();
    					} else {
    						listaCombinada.clear();
    					}

    					int n = 0;
    					int imagenActual = 0;
    					while (imagenActual < listaImagenes.size()){
    						try{
    							Bitmap combined = combineImages(imagenActual);
    							if (combined != null){				
    								Imagen img = new Imagen (listaImagenes.get(imagenActual).getUrl(), listaImagenes.get(imagenActual).getDate());
    								img.setFilePath("combined"+n);
    								listaCombinada.add(img);
    								mCombinedCache.addBitmapToCache("combined"+n, combined);
    								if(combined != null && !combined.isRecycled()){
    									combined.recycle();
    								}
    							}
    							// n advances even when a frame is missing, so frame keys keep
    							// matching the groups of tiles.
    							n++;
    						} catch (NullPointerException npe){
    							npe.printStackTrace();
    							if (mCombinedCache != null){
    								mCombinedCache.clearCaches();
    								mCombinedCache = null;
    							}
    						} catch (Exception e){
        						e.printStackTrace();
        					}
    						imagenActual += 6;
    					}
    				}				
    			}
    		}catch (Exception e){
    			e.printStackTrace();
    		}
    	}
    	    	
    	// Método para combinar 6 imagenes recuperadas del array listaImagenes en una sola (mide 1024x768)
    	private Bitmap combineImages(int imagenActual) {
    		// Stitches tiles imagenActual to imagenActual+5 over the background into a new
    		// 1024x768 bitmap; the index must be a multiple of 6 with five more tiles after it.
    		// Each 256 px tile is drawn at double size, 512 px. Tiles with y 80 form the top row
    		// and y 79 the bottom row, in columns at x −256, 256 and 768, so parts outside the
    		// canvas are clipped.
    		Bitmap fons = null;

    		if (fons == null){
    			// The background is decoded again for every frame and recycled at the end;
    			// decoding is sampled down toward 1024x768.
    			fons= decodeSampledBitmapFromResource(getResources(), R.drawable.fonscata, 1024, 768);
    		}

    		int fheight, fwidth;

    		if (fons.getWidth() > 0){
    			fwidth = fons.getWidth();
    			fheight = fons.getHeight();
    		}

    		Bitmap d1, d2, d3, d4, d5, d6;      		

    		// Each tile's path comes from its download thread; a null or missing path makes
    		// decoding return null.
    		d1 = decodeSampledBitmapFromFile(listaImagenes.get(imagenActual).getFilePath(), 256, 256);
    		d2 = decodeSampledBitmapFromFile(listaImagenes.get(imagenActual + 1).getFilePath(), 256, 256);
    		d3 = decodeSampledBitmapFromFile(listaImagenes.get(imagenActual + 2).getFilePath(), 256, 256);
    		d4 = decodeSampledBitmapFromFile(listaImagenes.get(imagenActual + 3).getFilePath(), 256, 256);
    		d5 = decodeSampledBitmapFromFile(listaImagenes.get(imagenActual + 4).getFilePath(), 256, 256);
    		d6 = decodeSampledBitmapFromFile(listaImagenes.get(imagenActual + 5).getFilePath(), 256, 256);
    		
    		// New ARGB_8888 bitmaps start fully transparent, so areas with no drawing stay
    		// see-through.
    		Bitmap cs = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
    		Canvas comboImage = new Canvas(cs);

    		Paint paintAlpha = new Paint();
    		// Alpha 200 of 255 draws the background and every tile partly transparent.
    		paintAlpha.setAlpha(200);

    		comboImage.drawBitmap(fons, 0, 0, paintAlpha);
    		comboImage.drawBitmap(Bitmap.createScaledBitmap(d1, 512, 512, false), -256, 512, paintAlpha);
    		comboImage.drawBitmap(Bitmap.createScaledBitmap(d2, 512, 512, false), -256, 0, paintAlpha);
    		comboImage.drawBitmap(Bitmap.createScaledBitmap(d3, 512, 512, false), 256, 512, paintAlpha);
    		comboImage.drawBitmap(Bitmap.createScaledBitmap(d4, 512, 512, false), 256, 0, paintAlpha);
    		comboImage.drawBitmap(Bitmap.createScaledBitmap(d5, 512, 512, false), 768, 512, paintAlpha);
    		comboImage.drawBitmap(Bitmap.createScaledBitmap(d6, 512, 512, false), 768, 0, paintAlpha);
    		// The caller owns the returned bitmap, stores it in the disk cache and then recycles
    		// it.
    		comboImage.save();    		

    		if (fons != null){
    			fons.recycle();
    		}
    		if (d1 != null && !d1.isRecycled()){
    			d1.recycle();
    		}
    		if (d2 != null && !d2.isRecycled()){
    			d2.recycle();
    		}
    		if (d3 != null && !d3.isRecycled()){
    			d3.recycle();
    		}
    		if (d4 != null && !d4.isRecycled()){
    			d4.recycle();
    		}
    		if (d5 != null && !d5.isRecycled()){
    			d5.recycle();
    		}
    		
    		System.gc();
    		
    		return cs;
    	}
    	    	
    	/**
    	 * Asks the map handler for the newest frame via code 100 if any frame exists.
    	 */
    	public void mostrarUltimaImagen() {
    		long nativeHeap = Debug.getNativeHeapSize();
    		System.out.println(nativeHeap);
    		try{
        		if (listaCombinada != null && !listaCombinada.isEmpty()){
        			handler_actualizar_mapa.sendEmptyMessage(100);
        		}
    		} catch(Exception e){
    			e.printStackTrace();
    			Log.i(LOG_TAG,"Fallo al recargar la imagen");
    		}
    	}
    	
    	// Combina las imágenes y muestra la animación
    	private void mostrarAnimacion(){
    		
        	// Shows the animation dialog on the UI thread, then builds all frames on a worker
        	// thread and plays them. If the dialog cannot be shown, a dismiss message is sent at
        	// once.
        	try{
        		if (dialogAnimacion == null){
        			dialogAnimacion = new ProgressDialog(RadarMeteoCatActivity.this);
        		}
        		dialogAnimacion.setMessage(getString(R.string.s_pdActualizandoAnimacion));
        		dialogAnimacion.setCancelable(true);
        		dialogAnimacion.setCanceledOnTouchOutside(false);
        		dialogAnimacion.show();
        	} catch (Exception e1){
				Log.e(LOG_TAG,"Dialogo de la animación cancelado"); 
				handler_Animacion.sendEmptyMessage(0);
				e1.printStackTrace();
			}
        	
        	new Thread(){
            	public void run(){

            		// Frames must be on disk before any index is posted, since the handler reads
            		// each one from the frame cache.
            		combinarImagenes();
            		
            		handler_Animacion.sendEmptyMessage(0);
            		
            		isShowingAnimation = true;
            		
            		int n = 0;
            		try {
            			// One message per frame, one second apart, e.g. 11 frames take about 11 s.
            			// If onPause sets the list to null during playback, size() throws, the
            			// outer catch stops the run and clears the flag.
            			while (n < listaCombinada.size()) {
            				handler_actualizar_mapa.sendEmptyMessage(n);
            				n++;
            				try {
            					sleep(1000);
            				} catch (InterruptedException e) {
            					e.printStackTrace();
            				} catch (Exception e){
    							e.printStackTrace();
    						}
            			}
            		} catch (Exception e){
            			Log.i(LOG_TAG,"Cancelar mostrarAnimacion()");
            			e.printStackTrace();
            			isShowingAnimation = false;
            			handler_Animacion.sendEmptyMessage(0);
            			interrupt();
            		}
            		
            		isShowingAnimation = false;
            	}
            }.start();
        }
    }
       
    /**
     * Takes characters 56 to 72 of a tile URL, where the prefix ends and the 16-character
     * yyyy/MM/dd/HH/mm part sits, and parses them as UTC. URLs of 90 characters or fewer, or text
     * that does not parse, give null.
     */
    private Date getDateImagen(String url){
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    	Date date = null;
    	if(url != null && url.length() > 90){
    		String horarioIncompleto = url.substring(56, 72);

    		try {
    			date = sdf.parse(horarioIncompleto);
    		} catch (ParseException e) {
    			e.printStackTrace();
    			Log.i(LOG_TAG,"Fallo al parsear la hora");
    			date = null;
    		}
    	}
    	return date;
    }
    
    /**
     * Formats in the device's default time zone, so a UTC image time shows as local HH:mm. A null
     * date throws, so every Imagen shown needs a parsed date.
     */
    private String getHoraImagen(Date date){    	
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String hora = sdf.format(date);
		return hora;
    }
    
    /**
     * On the first frame only, centers the view in its parent, scales the matrix by screen density
     * (for example 0.50 at medium, 1.25 at xxhigh) and shifts the image left by a share of the
     * frame width. For a 1024 px frame that is 1024/4 = 256 px, or 1024/6 ≈ 170.7 px and 15 px up
     * at xxhigh.
     */
    private void centrarMapa(String nombre){
    	// Establece el centro del mapa
    	if(centrado){
    		float x = 0, y = 0;
    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapa.getLayoutParams();
    		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    		mapa.setLayoutParams(lp);
    		// Densities not listed leave the scale unchanged.
    		switch (getResources().getDisplayMetrics().densityDpi) {
    	        case DisplayMetrics.DENSITY_MEDIUM:
    	        	matrix.postScale(0.50f, 0.50f);
    	            break;
    	        case DisplayMetrics.DENSITY_LOW:
    	        	matrix.postScale(0.38f, 0.38f);
    	            break;
    	        case DisplayMetrics.DENSITY_HIGH:
    	        	matrix.postScale(0.75f, 0.75f);
    	            break;
    	        case DisplayMetrics.DENSITY_XHIGH:
    	        	matrix.postScale(1.00f, 1.00f);
    	            break;
    	        case DisplayMetrics.DENSITY_XXHIGH:
    	        	matrix.postScale(1.25f, 1.25f);
    	        	break;
    		}
    		if(nombre != null){
    			try{
    				if(getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XXHIGH){
    					// The frame is decoded again just to read its width; if that fails, the
    					// offset stays 0 while the scale still applies.
    					x = mCombinedCache.getBitmapFromDiskCache(nombre).getWidth() / 6f;
    					y = -15;
    				} else {
    					x = mCombinedCache.getBitmapFromDiskCache(nombre).getWidth() / 4f;
    				}
    			}catch (Exception e){
    				e.printStackTrace();
    			}
    		}
    		// preTranslate shifts in image coordinates before the scale, so the offset is a fixed
    		// share of the frame at every density.
    		matrix.preTranslate(-x, y);
    		mapa.setImageMatrix(matrix);
    		centrado = false;
    	}
    }
    
    // Muestra de nuevo la animación con las imágenes combinadas ya guardadas
    private void mostrarAnimacionRep(){
    	
    	// Replays frames already in listaCombinada without rebuilding them; the dialog is
    	// dismissed at once because no work precedes playback.
    	try{
    		if (dialogAnimacion == null){
    			dialogAnimacion = new ProgressDialog(this);
    		}
    		dialogAnimacion.setMessage(getString(R.string.s_pdActualizandoAnimacion));
    		dialogAnimacion.setCancelable(true);
    		dialogAnimacion.setCanceledOnTouchOutside(false);
    		dialogAnimacion.show();
    	} catch (Exception e1){
    		Log.e(LOG_TAG,"Dialogo de la animación cancelado"); 
    		e1.printStackTrace();
    	}
    	
    	new Thread(){
    		public void run(){

    			handler_Animacion.sendEmptyMessage(0);
    			
    			isShowingAnimation = true;
    			
    			int n = 0;
    			try {
    				// A null list throws here, and the catch ends the replay and clears the flag.
    				while (n < listaCombinada.size()) {
    					handler_actualizar_mapa.sendEmptyMessage(n);
    					n++;
    					try {
    						sleep(1000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					} catch (Exception e){
    						e.printStackTrace();
    					}
    				}
    			} catch (Exception e){
    				Log.i(LOG_TAG,"Cancelar mostrarAnimacion()");
    				e.printStackTrace();
    				isShowingAnimation = false;
    				handler_Animacion.sendEmptyMessage(0);
    				interrupt();
    			}
    			
    			isShowingAnimation = false;
    		}
    	}.start();
    }
    
    /**
     * On a cache hit the cached file is returned without any network access. If downloading fails,
     * the partial file is deleted, the result is null and callers must check for that.
     */
    public static File downloadBitmap(Context context, String urlString) {
    	// The disk cache is opened on each call with a 5 MB limit (5 × 1024 × 1024 bytes) and
    	// keyed by the full URL, so download threads running in parallel share one cache
    	// directory.
    	File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
    	DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
    	File cacheFile = new File(cache.createFilePath(urlString));

    	if (cache.containsKey(urlString)) {
    		Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
    	} else {
    		Log.d(TAG, "downloadBitmap - downloading - " + urlString);

    		// Utils adjusts connection reuse before opening the connection.
    		Utils.disableConnectionReuseIfNecessary();
    		HttpURLConnection urlConnection = null;
    		BufferedOutputStream out = null;

    		try {
    			final URL url = new URL(urlString);
    			urlConnection = (HttpURLConnection) url.openConnection();
    			final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
    			out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);

    			int b;
    			// Copies byte by byte through 8192-byte buffers until the stream ends.
    			while ((b = in.read()) != -1) {
    				out.write(b);
    			}

    		} catch (final IOException e) {
    			Log.e(TAG, "Error in downloadBitmap - " + e);
    			// A partly written file is deleted so that a later attempt does not mistake it for
    			// a complete download.
    			cacheFile.delete();
    			cacheFile = null;
    		} finally {
    			if (urlConnection != null) {
    				urlConnection.disconnect();
    			}
    			if (out != null) {
    				try {
    					out.close();
    				} catch (final IOException e) {
    					Log.e(TAG, "Error in downloadBitmap - " + e);
    				}
    			}
    		}
    		return cacheFile;
    	}
    	return cacheFile;
    }
    
    /**
     * Decodes an image file at reduced size. The first pass reads only width and height, the
     * second decodes with a power-of-two sample size. static synchronized lets only one thread at
     * a time run this or the resource variant below.
     */
    public static synchronized Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
    	// Obtener el tamaño de las imagenes sin decodificarlas
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(filePath, options);
		
		// Calcular el factor de reescalado
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    
		// Decodificar con el nuevo valor de inSampleSize
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(filePath, options);
	}
    
    /**
     * Same two-pass decode as the file variant, for a drawable resource.
     */
    public static synchronized Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		// Primero decodificar para obtener las dimensiones de la imagen
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeResource(res, resId, options);
		
		// Calcula el inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    
		// Decodificar con el nuevo valor de inSampleSize
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeResource(res, resId, options);
	}
    
    /**
     * Returns the largest power of two that keeps both halved sides above the request. For
     * example, 4096x3072 toward 1024x768 has halves 2048x1536: factor 1 passes, 2 gives 1024x768,
     * which is not above the request, so the result is 2. An image within the request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Alto y ancho de las imagenes en crudo
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Voy calculando el máximo factor de reescalado potencia de 2 que mantiene halfHeight y halfWidth por encima del tamaño requerido
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
    /**
     * True only if there is an active network that is connected or connecting; no network at all
     * gives false.
     */
    public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	   
	private void addFavoritos()
	{
		// Each favorites method opens its own helper and database and closes it before returning.
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if(db != null)
		{
			// Values are bound as arguments; nothing here prevents a second row with the same
			// pagina.
			db.execSQL("INSERT INTO Favoritos (pagina, activity) "
					+ "VALUES (?, ?)", new Object[]{pagina, activity});
			
			db.close();
		}
	} 
	
	private boolean checkFavoritos()
	{
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		
        String[] args = new String[]{pagina};

        // The screen counts as a favorite if at least one row has this pagina.
        Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);
        boolean contiene = false;
        if (c.moveToFirst()) contiene = true;
        c.close();
		db.close();
		return contiene;
	}
	
	private void delFavorito()
	{
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if(db != null)
		{
			// Removes every row with this pagina, so duplicate rows go too.
			db.delete("Favoritos", "pagina=?", new String[]{pagina});
			db.close();
		}
	}
    
	////////////////////////////
	//  Anuncios
	////////////////////////////
	private void setUpAds()
	{
		// The banner is created in code, added to the rlayout layout and given its first ad
		// request; the lifecycle methods above pause, resume and destroy it.
		adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.SMART_BANNER);
        
        // Añadir el adView al layout
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rlayout);
        relativeLayout.addView(adView);
        
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
	}
	
}
