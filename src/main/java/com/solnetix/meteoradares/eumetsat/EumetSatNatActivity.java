/*
 * Shows an animated loop of recent satellite frames in a full-screen, zoomable image view. A
 * Refresh task reads the index page line by line and builds a static list of Imagen entries with
 * URLs and UTC dates. It then downloads each frame into a disk cache and starts a thread that
 * posts frame indexes to handler_actualiza_mapa, which loads, scales and shows each frame on the
 * UI thread. onPause drops the list, cache and task, and onResume rebuilds them; a star button
 * toggles the page's row in a SQLite favourites table.
 */
package com.solnetix.meteoradares.eumetsat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.solnetix.meteoradares.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class EumetSatNatActivity extends TrackedActivity {
	
	/**
	 * Tag for Log calls, taken from the runtime class name.
	 */
	private String LOG_TAG = getClass().getName();
	
	static SharedPreferences settings;
	
	private ImageView mapa;
	private ImageButton btnPlay;
	private ImageButton btnRefresh;
	private ImageButton btnFavorito;
	
	/**
	 * The profile's "np" integer as text, sent as the label of the refresh analytics event; it is
	 * "0" when the key is missing.
	 */
	private static String np;
	// Variables para favoritos
	private static String pagina;
	// activity
	private static String activity;
	private static final String TAG = "ImageFetcher";
	private static final String IMAGE_CACHE_DIR = "images";
	private static final int DELETE_CACHE = 0;
	/**
	 * 1024*1024*10 = 10,485,760 bytes, the size passed each time the disk cache is opened here.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10;
	/**
	 * Set in onCreate and onResume and nulled in onPause; cogerFoto checks it for null before
	 * reading from it.
	 */
	private static ImageCache mImageCache;
	// Direcciones 
	
	public static final String URI_ABSOLUTE = "http://oiswww.eumetsat.org/IPPS/html/MSG/RGB/NATURALCOLOR/WESTERNEUROPE/index.htm";
	/**
	 * Base for frame URLs; the relative path found on each matching page line is appended to it.
	 */
	public static final String URI_IMAGEN = "http://oiswww.eumetsat.org/IPPS/html/MSG/RGB/NATURALCOLOR/WESTERNEUROPE/IMAGESDisplay/";
	public static ArrayList<String> listaURL;
	/**
	 * Shared by the refresh task, which fills it, the animation threads, which read its size, and
	 * the UI handler, which reads entries by index. The copy-on-write list lets the for-each in
	 * solicitarImagenes run on a snapshot while other threads read. onPause sets it to null and
	 * doInBackground recreates it.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	
	/**
	 * Markers searched for in page lines: the first picks lines that carry a frame path, the
	 * second picks lines that carry a frame date.
	 */
	private static final String URI_IMAGENES = "array_nom_imagen[";
	private static final String URI_FECHAS = "<option value=";
	private static String hora;
	/**
	 * Set to true by onCreate so that the first frame shown is centred once; the handler then
	 * clears it, and later frames keep whatever matrix the user has set.
	 */
	private static boolean centrado = false;
	
	/**
	 * Last Refresh task started; onPause uses it to cancel the task and close its dialog.
	 */
	private static Refresh refreshThread;
    /**
     * Raised by whichever code starts an animation and cleared when that thread ends; the Play
     * button starts a new loop only while it is false.
     */
    public static boolean isShowingAnimation=false;
	/**
	 * Pause in milliseconds between frames; with seven frames, one loop lasts about 10.5 s.
	 */
	private static final int TIEMPOANIM=1500;
	private static float density;
	
	// Tamaño pantalla
	private int width;
	private int height;
	
	/**
	 * Highest index the parser accepts: its counters start at 0 and run while <= 6, so at most
	 * seven frames and seven dates are kept.
	 */
	private static int numImagenes=6;
	
	static Rect bordes;
	
	// Estados del gesto tactil
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Gesture state: matrix is the transform applied to the view, savedMatrix is its value when
	 * the current gesture began, start is the first finger's down point, mid is the pinch centre
	 * and oldDist is the finger gap at pinch start.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int mode = NONE;
	
	private AdView adView;
	
	/**
	 * Sets up the window, preferences, cache, ads and listeners, then clicks Refresh itself so the
	 * first load starts at once; the listeners must be attached before that performClick.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setContentView(R.layout.eumetsat);
		
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		
		np = String.valueOf(settings.getInt("np", 0));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		
		centrado = true;
		pagina = getString(R.string.s_bd_eu_natural);
		// The class name stored in the favourite row next to the page title.
		activity= "com.solnetix.meteoradares.eumetsat.EumetSatNatActivity";
		mImageCache = new ImageCache(this,IMAGE_CACHE_DIR);
		
		// AdMob
		setUpAds();
		
		setTitle(getString(R.string.s_tituloEumetSatNat));
		isShowingAnimation=false;
		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		
		hora="";
		
		// Favoritos
		if(checkFavoritos())
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		else
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
				
		// Each click queries the table again instead of trusting the icon, so the star follows the
		// stored state.
		btnFavorito.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(checkFavoritos()){ // EXISTE -> DELETE
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				} else{ // NO EXISTE -> ADD
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});     	
		
		// A new loop starts only when none is running; the flag is raised before the thread
		// starts, so a quick second tap does not start another loop.
		btnPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listaImagenes!=null){
					if(!isShowingAnimation){
						isShowingAnimation=true;
						mostrarAnimacionRep();
					}	
					Log.i(LOG_TAG, "No hay imagenes que mostrar");				
				}
			}
		});
		
		btnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				EasyTracker.getTracker().trackEvent(
						"Button Click", // Category
				        "EumetSatNatRefr", // Action
				        np, // Label
				        1); // Amount
				
				// Without a network an alert is shown and no task starts.
				if (isOnline()){
					
					try{
						// Both branches start a fresh task because an AsyncTask can execute only
						// once; a previous task that is still running is not cancelled here.
						if(refreshThread!=null){
							refreshThread=null;
							refreshThread = new Refresh();
							refreshThread.execute();
						}else{
							refreshThread = new Refresh();
							refreshThread.execute();
						}															
					}catch(Exception e){
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}										
				} else{
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
			}
		});
		
		// Pan and zoom by touch
		mapa.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {	        
	            ImageView view = (ImageView) v;	 	            
	            // Masking with ACTION_MASK strips the pointer index bits, so second-finger down
	            // and up events match their cases.
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            // MotionEvent reported when the first pointer touches the screen
	            case MotionEvent.ACTION_DOWN:
	                // A drag starts from a copy of the current transform; each move rebuilds the
	                // matrix from that copy plus the total finger offset, so offsets are not added
	                // twice.
	                savedMatrix.set(matrix);
	                start.set(event.getX(), event.getY());
	                mode = DRAG;
	                break;
	                
	 	             // MotionEvent reported when a pointer leaves the screen
	            case MotionEvent.ACTION_POINTER_UP:
	            // Lifting any finger ends the gesture; moves are then ignored until all fingers
	            // are lifted and one touches again.
	            case MotionEvent.ACTION_UP:
	                mode = NONE;
	                break;
	                
	                // MotionEvent reported when a non-primary pointer touches the screen
	            case MotionEvent.ACTION_POINTER_DOWN:
	                oldDist = spacing(event);
	                // Pinches narrower than 12 pixels are ignored, which keeps oldDist away from
	                // zero before it is used as a divisor.
	                if (oldDist > 12f) {
	                    savedMatrix.set(matrix);
	                    midPoint(mid, event);
	                    mode = ZOOM;	                    
	                }
	                break;
	            case MotionEvent.ACTION_MOVE:
	                if (mode == DRAG) { 
	                    matrix.set(savedMatrix);	                    	                    
	                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
	                }
	                else if (mode == ZOOM) {
	                    float newDist = spacing(event);	                    
	                    if (newDist > 12f) {
	                        matrix.set(savedMatrix);
	                        // The scale is relative to the gap at pinch start: fingers 100 px
	                        // apart that move to 150 px give 1.5, applied on top of savedMatrix
	                        // about the saved midpoint.
	                        float scale = (newDist / oldDist);
	                        matrix.postScale(scale, scale, mid.x, mid.y);                       
	                    }
	                }
	                break;
	            }	             
	            // Every event, even an ignored one, reapplies the matrix; returning true keeps the
	            // rest of the gesture coming to this listener.
	            view.setImageMatrix(matrix);	 	            
	            return true;
	        }
	  
	        /** 
	         *  Method to calculate the Dist value of two fingers
	         */
	        private float spacing(MotionEvent event) {
	            // Euclidean distance between pointers 0 and 1; it is only called once a second
	            // pointer is down.
	            float x = event.getX(0) - event.getX(1);
	            float y = event.getY(0) - event.getY(1);
	            return FloatMath.sqrt(x * x + y * y);
	        }
	  
	        /**
	         * Calculate the mid point of the first and second MotionEvent
	         */
	        private void midPoint(PointF point, MotionEvent event) {
	            float x = event.getX(0) + event.getX(1);
	            float y = event.getY(0) + event.getY(1);
	            point.set(x / 2, y / 2);
	        }
	    });	
		
		// Starts the first load through the same path as a user tap, including the network check
		// and the analytics event.
		btnRefresh.performClick();
	}
		
	protected void onPause() {
		
		EasyTracker.getTracker().dispatch();
		
		super.onPause();
	
		// onPause drops the view reference, cached images, URL lists and the running task; onResume
		// restores them.
		if(mapa!=null)
			mapa=null;
	
		if (listaImagenes!=null && !listaImagenes.isEmpty()){
			listaImagenes.clear();
			listaImagenes=null;
		}
		
		if(listaURL!=null && !listaURL.isEmpty()){
			listaURL.clear();
			listaURL=null;
		}
					
		if(mImageCache!=null){
			mImageCache.clearCaches();
			mImageCache=null;
		}
		
		// A live task is cancelled and its dialog closed, so the dialog does not outlive the
		// pause; a task that was already cancelled is only forgotten.
		if(refreshThread!=null){
			if(refreshThread.isCancelled())
				refreshThread=null;
			else{
				refreshThread.cancel(true);
				refreshThread.dialog.dismiss();
			}
		}
		
		System.gc();
					
	}	
	
	@Override
	protected void onResume() {
		// A null mapa is the sign that onPause ran; on the first resume after onCreate it is still
		// set, so no second load starts.
		super.onResume();
		// After onPause, the view and the cache are taken again as onCreate does, and a refresh
		// loads the frames again.
		if(mapa==null){
			mapa = (ImageView) findViewById(R.id.mapa);
			mImageCache = new ImageCache(this,IMAGE_CACHE_DIR);
			btnRefresh.performClick();
		}
	}
	
	@Override
	public void onDestroy (){
		
		Log.i(LOG_TAG, "onDestroy");
		
		if (listaImagenes!=null && !listaImagenes.isEmpty()){
			listaImagenes.clear();
			listaImagenes=null;
		}
			
		super.onDestroy();
	}
	
	/**
	 * msg.what is the frame's index in listaImagenes. A frame missing from the disk cache is
	 * downloaded on a worker thread and nothing is drawn for this message; the repeated message
	 * then draws it. Exceptions, such as an index past the end after the list shrank, are logged
	 * and the frame is skipped.
	 */
	private final Handler handler_actualiza_mapa = new Handler(){	
		@Override
		public void handleMessage(Message msg) {
			
			try{
				
				final String url;
				Bitmap imagenmapa=null;
							
				if (!(listaImagenes.isEmpty()) ){
					
					Imagen img = listaImagenes.get(msg.what);
					url= img.getUrl();
					
					// Opens the disk cache on each message only to test whether the frame's URL
					// key is stored.
					boolean IsCacheOK=DiskLruCache.openCache(EumetSatNatActivity.this, DiskLruCache.getDiskCacheDir(EumetSatNatActivity.this, IMAGE_CACHE_DIR), IMAGE_CACHE_SIZE).containsKey(url);
					
					if (!IsCacheOK){
						// Download the file if it is not present in cache, off the UI thread; the frame
						// is then sent again to be shown from the cache.
						final int frame = msg.what;
						new Thread(){
							public void run(){
								if(downloadBitmap(EumetSatNatActivity.this, url)!=null)
									handler_actualiza_mapa.sendEmptyMessage(frame);
							}
						}.start();
					}else{
						imagenmapa=mImageCache.getBitmapFromDiskCache(url);
					}
												
					if (imagenmapa!=null){	
						
						// Scaling uses the view's current size, so each frame is fitted again
						// after a rotation.
						width = mapa.getWidth();
						height = mapa.getHeight();
						
						String orientation;
						// A square view counts as landscape.
						if(width < height){	    		 
							orientation = "portrait";
						} else{    		 
							orientation = "landscape";			   
						}		
		
						Bitmap imgmapa = null;
						try{
							// If scaling runs out of memory, imgmapa stays null and nothing is
							// drawn for this frame.
							imgmapa = resize(density,width,height,imagenmapa,orientation);
						}catch(OutOfMemoryError oom){
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						
						if (imgmapa!=null){
							
							// The title shows the frame time from getHoraImagen before the page
							// title; a null time leaves the title unchanged.
							hora=getHoraImagen(listaImagenes.get(msg.what).getDate());
							if (hora!=null)
								setTitle(hora+"  "+getString(R.string.s_tituloEumetSatNat));
							mapa.setImageBitmap(imgmapa);

							if(centrado){
								float offsetx=0;
								float offsety=0;
								
								if (orientation.equals("portrait")){
									// Portrait example: a 1080x1920 view and an 800x600 frame
									// scale by 1920/600 = 3.2 to 2560x1920, so offsetx =
									// (1080-2560)/2 = -740 and the frame's middle sits in the
									// view. The difference is halved in integer arithmetic before
									// it becomes a float.
									offsetx = (mapa.getWidth()-imgmapa.getWidth()) /2;
								}else if(orientation.equals("landscape")){
									// Centrar el mapa landscape scale
									offsetx = (mapa.getWidth()-imgmapa.getWidth()) /2;
									// Landscape example: a 1920x1080 view and an 800x600 frame
									// scale by 2.4 to 1920x1440, so offsetx is 0 and offsety =
									// (1080-1440)/2 = -180.
									offsety = (mapa.getHeight()-imgmapa.getHeight()) /2;	
								}

								// postTranslate adds to the user's current matrix, which is why
								// centring runs only while centrado is set.
								matrix.postTranslate(offsetx, offsety);
								mapa.setImageMatrix(matrix);		
								
								centrado=false;
							}					
						}
							
					}


				}
			}catch(IndexOutOfBoundsException ioobe){
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				ioobe.printStackTrace();
			}catch(Exception e){
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}		
	};
		/**
		 * Shows a long toast only for what 1, which downloadBitmap sends when the file is reported
		 * as not found; other codes, such as the 0 from solicitarDirecciones, fall to the default
		 * branch and show nothing.
		 */
		private final Handler handler_error_captura = new Handler(){	
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();				
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}			
	};
		
	/**
	 * Formats a frame date as hours and minutes in the device's default time zone, although
	 * parsing used UTC; it returns null if formatting throws.
	 */
	private String getHoraImagen(Date date){
					
	SimpleDateFormat postHora = new SimpleDateFormat("HH:mm");
	String strhora=null;
	
	try {						 			
		strhora = postHora.format(date);
		
	}catch(Exception e){
		e.printStackTrace();
	}
	return strhora;	
	}
	
	/**
	 * Plays the list once, from the last index down to 0, posting each index to the UI handler and
	 * sleeping 1500 ms between posts. The list size is read once, when the loop starts, and the
	 * flag is cleared when the loop ends or fails.
	 */
	private void mostrarAnimacionRep(){ 		 
	   	   		   
		new Thread(){

			public void run(){
				try{
					 for(int i=listaImagenes.size()-1; i>=0;i--){
						 handler_actualiza_mapa.sendEmptyMessage(i);
						 try {
							 sleep(TIEMPOANIM);
						 } catch (InterruptedException e) {
							 e.printStackTrace();
						 } catch (Exception e) {
							 e.printStackTrace();
						 }
					 }
					 
				}catch(Exception e){
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation=false;
				}
				isShowingAnimation=false;	
			}			

		}.start();

	}
	
	/**
	 * Parses the page line by line rather than building a string. Image lines add a new Imagen at
	 * the next index, and date lines set the date on the entry with the same running index, so the
	 * n-th date goes to the n-th image. Exceptions are logged, and whatever was parsed stays in
	 * the list.
	 */
	private static void inputStreamToString(InputStreamReader is, String uri_imagenes, String uri_fechas){

	BufferedReader br = new BufferedReader(is);
	String linea;
	int cont_its=0;
	int cont_fecha=0;

	try {

		while ((linea = br.readLine()) != null){

			if (linea.contains(uri_imagenes) && cont_its<=numImagenes){ // Recoger las direcciones de las imagenes
				// array_nom_imagen[0] = route(g,'W/10271.gif'); // array_exis_imagen_ok[0] = 1	
				int ini_linea = linea.indexOf("\"");
				int fin_linea = linea.indexOf("\"", ini_linea+1);

				String adressa = linea.substring(ini_linea+1, fin_linea); // W/10271.gif
				String str = new String(URI_IMAGEN+adressa); // http://oiswww.eumetsat.org/IPPS/html/MSG/RGB/NATURALCOLOR/WESTERNEUROPE/IMAGESDisplay/W/10271.gif
				
				Imagen imagen = new Imagen(str);
				listaImagenes.add(cont_its,imagen);
				cont_its++;									
			}
			if(linea.contains(uri_fechas)){ // Recoger Fechas
				// The date text runs from the ">" after the option marker up to the next "U"; it
				// is trimmed and then parsed with the pattern dd/MM/yyHH:mm in UTC.
				int inifec = linea.indexOf(">",linea.indexOf(uri_fechas));
				int finfec = linea.indexOf("U",inifec+1);	// Usando UTC

				if (cont_fecha<=numImagenes){
					String adressa = linea.substring(inifec+1, finfec);
					try{
						//formateamos string a date
						DateFormat formatter = new SimpleDateFormat("dd/MM/yyHH:mm");	
						
						// Set time zone
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
						
						Date dateResult = formatter.parse(adressa.trim());

						// A date whose index has no image yet throws, and only that date is
						// skipped; cont_fecha still advances, so later dates keep their positions.
						listaImagenes.get(cont_fecha).setDate(dateResult);
					} catch (ParseException pe ) {
						pe.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} 					
					cont_fecha++;
				}
			}
		}
		br.close();

	}catch(IOException e){
		e.printStackTrace();
	}catch (Exception e){
		e.printStackTrace();
	}	
}
	
	/**
	 * Uses one factor for both axes to keep the aspect ratio: portrait fits the height and
	 * landscape fits the width, so the other side can overflow or fall short of the view. If
	 * creating the bitmap fails, the original is returned unscaled.
	 */
	public Bitmap resize(float density, float newWidth, float newHeight, Bitmap imagenmapa, String orientation) {
        	        		
		int width = imagenmapa.getWidth();
		int height = imagenmapa.getHeight();
		float scaleW = 0 ,scaleH = 0;
		Bitmap bitmapOrig = imagenmapa;		
		Bitmap resizedBitmap=null;
		
		if(orientation.equals("portrait")){
   			scaleH = newHeight / height;
   			scaleW=scaleH;
		}
		else if (orientation.equals("landscape")){
			scaleW = newWidth / width;
			scaleH=scaleW;
		}
		Matrix matrixmapa = new Matrix();
		// RESIZE THE BIT MAP
		matrixmapa.postScale(scaleW, scaleH);
		try {  
			resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0, width,
					height, matrixmapa, true);
			 
		}catch (OutOfMemoryError out){
			 System.out.println("Error de memoria");					
			 out.getStackTrace();
		 }catch(Exception e ){
			 e.printStackTrace();
		}
		if (resizedBitmap!=null){
			return resizedBitmap;			
		}else
			return bitmapOrig;
        
    }
	
	/**
	 * Returns the file that the cache maps the URL to, and makes no request when the key is
	 * already present. Otherwise it copies the response byte by byte, through 8 KB buffers, into
	 * that file. A not-found error also sends the toast message, while other I/O errors only log;
	 * both return null.
	 */
	public File downloadBitmap(Context context, String urlString) {
	
		// Get the file name from the URL
		final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
		File cacheFile = new File (cache.createFilePath (urlString));
	
		if (!cache.containsKey (urlString)) {
	
			Utils.disableConnectionReuseIfNecessary();
	
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			InputStream in = null;
			boolean copiado = false;
	
			try {
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection ();
				in = new BufferedInputStream(urlConnection
																		.getInputStream(), 8192);
	
				out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
	
				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				copiado = true;
			} catch (final FileNotFoundException fnfe) {
				Log.e(TAG, "Error in downloadBitmap - " + fnfe);
				fnfe.printStackTrace();
				handler_error_captura.sendEmptyMessage(1);
				return null;
			} catch (final IOException ioe) {
				Log.e(TAG, "Error in downloadBitmap s- " + ioe);
				return null;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect ();
				}
				if (out != null) {
					try {
						out.close ();
					} catch (final IOException ioe) {
						Log.e(TAG, "Error in downloadBitmap t- " + ioe);
					}
				}
				if (in != null) {
					try {
						in.close ();
					} catch (final IOException ioe) {
						Log.e(TAG, "Error in downloadBitmap t- " + ioe);
					}
				}
				// A copy cut off midway leaves no partial file for the cache to serve later.
				if (!copiado) {
					cacheFile.delete();
				}
	
			}
		}
		// Callers treat non-null as available: the file is in the cache.
		return cacheFile;
	}
	
	/**
	 * Counts a connecting network as online, so a load may start before the link is fully up.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs one load: the dialog on the UI thread, the page parse and downloads in the background,
	 * then dismissal and playback. The dialog is created with the task, so onPause can reach it
	 * through refreshThread.
	 */
	public class Refresh extends AsyncTask<String, Void, Void>{

		ProgressDialog dialog = new ProgressDialog(EumetSatNatActivity.this);

		@Override
		protected void onPreExecute() {
			try{
				dialog.setMessage(getString(R.string.s_pdEMBajandoImagenes));
				// The back key closes only the dialog; touches outside do not close it, and the
				// task keeps running either way.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				
				dialog.show();

			}catch(Resources.NotFoundException rne){
				rne.printStackTrace();// string de carga no esta definido				
			}

		}

		@Override
		protected Void doInBackground(String... arg0) {

			Log.i(LOG_TAG, "doInBackground");

			try {   				  
				// Emptying the shared list first keeps stale frames from an earlier load out of
				// the indexes the parser now fills from 0.
				if (listaImagenes==null)
					listaImagenes= new CopyOnWriteArrayList<Imagen>();

				if(!listaImagenes.isEmpty())
					listaImagenes.clear();
								
				// Order matters: images are fetched only for the entries that the parse added.
				solicitarDirecciones();		
				solicitarImagenes();	

			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread after the downloads; playback starts even when the list is empty,
		 * and the loop then posts nothing.
		 */
		@Override
		protected void onPostExecute(Void result) {			

			// Cerrar dialog
			dialog.dismiss();

			// Empezar animacion
			mostrarAnimacion();		
		}

		private void solicitarDirecciones() {

			try {
				// openStream throws for a failed request, which lands in the catch below.
				URL url = new URL(URI_ABSOLUTE);				

				InputStreamReader web = new InputStreamReader(url.openStream());

				inputStreamToString(web,URI_IMAGENES,URI_FECHAS);

				if(web!=null)
					web.close();

				// Error de captura, no hay imagenes
			} catch (Exception e) {
				Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
				handler_error_captura.sendEmptyMessage(0);
			} 

		}

		private void mostrarAnimacion() {

			// Set as Play sets it, so Play starts no second thread while this one runs.
			isShowingAnimation=true;
			// Same loop as mostrarAnimacionRep: from the last index to the first, 1500 ms apart.
			new Thread(){

				public void run(){
					try{
						for(int i=listaImagenes.size()-1; i>=0;i--){
							handler_actualiza_mapa.sendEmptyMessage(i);

							try {
								sleep(TIEMPOANIM);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}


					}catch(Exception e){
						Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
						e.printStackTrace();
						isShowingAnimation=false;
					}
					isShowingAnimation=false;
				}			

			}.start();
		}

		/**
		 * A frame that throws empties the whole list, so nothing is played; a download that fails
		 * by returning null does not throw.
		 */
		private void solicitarImagenes() {

			try {
				for(Imagen img:listaImagenes){
					cogerFoto(img);
				}	
			}catch(Exception e){
				listaImagenes.clear();
				Log.i(LOG_TAG,"Fallo al coger imagen");
				e.getStackTrace();
			}	
		}

		/**
		 * Reports whether the frame is available, either from a disk cache hit or a successful
		 * download. The decoded bitmap is only a presence test and is recycled at once to free its
		 * memory; solicitarImagenes ignores the result.
		 */
		private Boolean cogerFoto(Imagen img) {

			Bitmap bitmap = null;
			String url = img.getUrl();
			File f=null;
			Boolean capturada = false;
			
			// First try the hard drive
			if(mImageCache != null)
				bitmap = mImageCache.getBitmapFromDiskCache(url);

			if (bitmap==null){
				// Download the file if it is not present in cache
				f=downloadBitmap(getApplicationContext(), url);
			}

			if (bitmap!=null || f!=null){	
				listaImagenes.set(listaImagenes.indexOf(img), img);
				capturada=true;
			}
				
			if (bitmap != null)
				bitmap.recycle();

			return capturada;
		}

		/**
		 * Posts index 0, the first entry parsed from the page.
		 */
		public void mostrarUltimaImagen(){
			// Mostrar la primera imagen
			try{
				if (listaImagenes!=null && !(listaImagenes.isEmpty()))
					handler_actualiza_mapa.sendEmptyMessage(0);				
			}catch(Exception e){
				e.printStackTrace();
				Log.i(LOG_TAG,"Fallo al recargar la imagen");
			}
		}

	}
	
	// Opciones menu
	
	protected Dialog onCreateDialog(int id) {
	    // Builds the confirmation dialog for DELETE_CACHE: OK clears the image cache, if there is
	    // one, and shows a toast, while Cancel only closes; other ids give null.
	    Dialog dialog;
	    switch(id) {
			case DELETE_CACHE:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_menu_delete)
				.setTitle(R.string.s_alert_dialog_two_buttons_title)
				.setMessage(R.string.s_alert_dialog_delCache)
				.setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {	
							
						if(mImageCache!=null){										
							mImageCache.clearCaches();	
							
							Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;
			default:
				dialog = null;
	    }

	    return dialog;
	}
	
	private void addFavoritos(){


			// Inserts a row for this page with bound parameters; the toggle in onCreate checks
			// first, so a click does not add a second row for the same page.
			SQLiteDatabase db;
			FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
			db = favdbhelper.getWritableDatabase();

			if(db!=null){	
				
				db.execSQL("INSERT INTO Favoritos " +
						"(pagina, activity) "+
						"VALUES (?, ?)", new Object[] {pagina, activity});						
				
				db.close();
			}			
	}
	
	private boolean checkFavoritos(){
		
		// A page counts as a favourite when at least one row has its title; the cursor and
		// database are closed before returning.
		boolean contiene = false;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		String[] args = {pagina};	
		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);			// Nos aseguramos de que existe al menos un registro
		
		if (c.moveToFirst())
			contiene = true;
		
		c.close();	
		db.close();
		
		return contiene;	
	}
	
	private void delFavorito(){


			// Deletes every row with this page's title, including any duplicates.
			SQLiteDatabase db;		
			FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
			db = favdbhelper.getWritableDatabase();

			if(db!=null){	
				
				String[] args = new String[] {pagina};
				db.delete("Favoritos", "pagina=?", args);			
				
				db.close();
			}
	}
	
	// ads
	private void setUpAds(){
		// Adds a smart banner at runtime to the layout found as R.id.rlayout, which the cast
		// requires to be a RelativeLayout, then requests an ad.
		adView = new AdView(this);
	    adView.setAdUnitId("YOUR_AD_UNIT_ID");
	    adView.setAdSize(AdSize.SMART_BANNER);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlayout);
		layout.addView(adView);
	    
	    AdRequest adRequest = new AdRequest.Builder()
	    .build();
	   
		adView.loadAd(adRequest);
	}

}
