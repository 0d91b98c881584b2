/*
 * Shows a loop of satellite image frames in a full-screen view that the user can drag and
 * pinch-zoom. On creation, and again on each refresh, a background task reads a remote index page
 * line by line. It builds the shared static frame list from image-name lines, attaches UTC dates
 * from option lines, then downloads each frame into a disk cache. When the task ends, a plain
 * thread posts frame indices, from the last entry down to 0, to a main-thread handler every
 * TIEMPOANIM milliseconds; the handler scales the cached bitmap to the view and puts the frame's
 * time in the title. A star button adds or removes this page in a favourites SQLite table keyed by
 * page name.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class EumetSatVisActivity extends TrackedActivity {
	/**
	 * Tag used only by the download log lines in downloadBitmap.
	 */
	private static final String TAG = "ImageFetcher";
	/**
	 * Dialog id handled by onCreateDialog; it is the only id that builds a dialog there.
	 */
	private static final int DELETE_CACHE = 0;
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * 1024*1024*10 = 10,485,760 bytes, the size limit passed to DiskLruCache.openCache for the
	 * frame cache.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10;
	
	public static final String URI_ABSOLUTE = "http://oiswww.eumetsat.org/IPPS/html/MSG/RGB/EVIEW/SEGMENT5/index.htm";
	public static final String URI_IMAGEN = "http://oiswww.eumetsat.org/IPPS/html/MSG/RGB/EVIEW/SEGMENT5/IMAGESDisplay/"; 
	/**
	 * Marker searched in each line of the index page; a line containing it yields an image name
	 * taken from between its first two double quotes.
	 */
	private static final String URI_IMAGENES = "array_nom_imagen[";
	/**
	 * Marker for date lines; the text after the next '>' up to the following 'U' is parsed as the
	 * frame date.
	 */
	private static final String URI_FECHAS = "<option value=";
	/**
	 * Shared by the refresh task, both animation threads and the map handler; copy-on-write
	 * iteration in solicitarImagenes sees a snapshot, so set() during the loop does not disturb
	 * it. onPause may set it to null.
	 */
	private static List<Imagen> 	listaImagenes 	= new CopyOnWriteArrayList<Imagen>();
	/**
	 * Set true in onCreate; the map handler centres the first frame it shows, then clears it, so
	 * later frames keep the user's pan and zoom.
	 */
	private static boolean 			centrado 		= false;
	/**
	 * True while an animation thread runs; Play starts a new loop only when it is false.
	 */
	public static boolean 			isShowingAnimation 	= false;
	
	private static final int 		TIEMPOANIM 		= 1500;												// Milisegundos para el Sleep (animación)
	/**
	 * Both parse checks use <=, so with 6 up to seven image lines (indices 0 to 6) and seven date
	 * lines are taken.
	 */
	private static int 				numImagenes 	= 6;
	
	
	static 	SharedPreferences settings;
	private static 	float 	 density;
	private ImageView 	mapa;
	private int 		width;
    private int 		height;
    
    private static 	ImageCache	mImageCache;
    private static 	Refresh 	refreshThread;
	private static 	String 		hora;
	
	// FAVORITOS
	private ImageButton btnFavorito;
	private static String np;	// Número princiapl para analytics
	private static String pagina;
	private static String activity;
	private ImageButton btnPlay;
	private ImageButton btnRefresh;
	
	// ZOOM / DRAG
	public static ArrayList<String> listaURL;
	/**
	 * matrix is the transform shown on the map; savedMatrix is its snapshot at gesture start, so
	 * each move is applied to the snapshot rather than piling up per event.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/**
	 * start is the first finger's down position, mid the pinch centre, and oldDist the finger
	 * spacing when the pinch began.
	 */
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	/**
	 * Chooses what ACTION_MOVE does: NONE leaves the matrix alone, DRAG translates it, ZOOM scales
	 * it.
	 */
	int mode = NONE;
	static final int NONE 	= 0;
	static final int DRAG 	= 1;
	static final int ZOOM 	= 2;
	static Rect bordes;
	
	//ADS
	private AdView adView;
	private String LOG_TAG = getClass().getName();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is requested before setContentView, so the layout is inflated without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.eumetsat);
        
        settings 	= this.getSharedPreferences("perfil", Context.MODE_PRIVATE);
    	// Stored int "np", default 0, turned into the label for analytics events.
    	np 			= String.valueOf(settings.getInt("np",0));						// Para Analytics
    	density 	= getResources().getDisplayMetrics().density;
    	
    	centrado 	= true;
    	pagina 		= getString(R.string.s_bd_eu_visible);
        activity 	= "com.solnetix.meteoradares.eumetsat.EumetSatVisActivity";
    	// The cache must exist before the first refresh, since cogerFoto and the map handler both
    	// read it.
    	mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);											// Cache de imagenes
    	setUpAds();
    	setTitle(getString(R.string.s_tituloEumetSatVis));
    	isShowingAnimation = false;
    	
        mapa 			= (ImageView)	this.findViewById(R.id.mapa);
        btnPlay 		= (ImageButton)	this.findViewById(R.id.btnPlay);
        btnFavorito 	= (ImageButton)	this.findViewById(R.id.btnFavorito);
        btnRefresh 		= (ImageButton)	this.findViewById(R.id.btnRefresh);
        hora 			= "";
        
        // Marcar o desmarcar favorita
        if(checkFavoritos()){
        	btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
        }else{
        	btnFavorito.setImageResource(R.drawable.ic_menu_star);
        }
    	
        // Añadir o borrar favoritos
        btnFavorito.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The table is queried again on every click, so the toggle follows the stored
        		// state rather than the icon.
        		if(checkFavoritos()){
        			delFavorito();
        			btnFavorito.setImageResource(R.drawable.ic_menu_star);
        		}else{
        			addFavoritos();
        			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
        		}
        	}
        });
        
        // Mostrar animación de la lista ya descargada
        btnPlay.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if(listaImagenes!=null){
					// Prevents a second loop from sending interleaved frame indices while one is
					// already running.
					if(isShowingAnimation==false){
						isShowingAnimation = true;
						mostrarAnimacionRep();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
        	}
        });
        
        // Refresh del mapa
        btnRefresh.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		EasyTracker.getTracker().trackEvent("Button Click", "EumetSatVisRefr", np, 1);
        		if (isOnline()) {
					try {
						// Both branches build a fresh task, because an AsyncTask instance can be
						// executed only once.
						if(refreshThread!=null){
								refreshThread = null;
								refreshThread = new Refresh();
								refreshThread.execute();
						}else{
							refreshThread = new Refresh();
							refreshThread.execute();
						}
					}catch (Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				}else{
					// Offline, no task starts and an alert is shown instead.
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
        	}
        });
        
        // DRAG AND ZOOM
        mapa.setOnTouchListener(new View.OnTouchListener() {
        	@Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                // ACTION_MASK strips the pointer index bits, so a second-finger down or up matches
                // the POINTER cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Below 12 px the fingers are treated as one point; a tiny starting distance
                    // would make newDist / oldDist very large.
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
                        matrix.set(savedMatrix);
                        // Offset from the down point, e.g. a finger moving from (100,200) to
                        // (130,180) translates the saved matrix by (30,-20).
                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    }else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 12f) {
                            matrix.set(savedMatrix);
                            // Ratio of spacing now to spacing at pinch start, e.g. 150 px over 100
                            // px gives 1.5, scaled about the pinch centre.
                            float scale = newDist / oldDist;
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    }
                    break;
                }
                view.setImageMatrix(matrix);
                // Returning true keeps the view receiving the move and up events of this gesture.
                return true;
            }
        	
        	
        	/** Determine the space between the first two fingers */
            private float spacing(MotionEvent event) {
               float x = event.getX(0) - event.getX(1);
               float y = event.getY(0) - event.getY(1);
               // Euclidean distance, e.g. dx 30 and dy 40 give 50.
               return FloatMath.sqrt(x * x + y * y);
            }
            
            /** Calculate the mid point of the first two fingers */
            private void midPoint(PointF point, MotionEvent event) {
               float x = event.getX(0) + event.getX(1);
               float y = event.getY(0) + event.getY(1);
               point.set(x / 2, y / 2);
            }
		});
        
        // The first load goes through the refresh click, so it also gets the online check and the
        // analytics event.
        btnRefresh.performClick();
    }

    
    @Override
	protected void onPause() {
    	// Sends queued analytics events before the activity leaves the foreground.
    	EasyTracker.getTracker().dispatch();

    	super.onPause();
    	
    	// The view and static lists are dropped here; onResume takes them again.
    	if(mapa!=null)
    		mapa=null;
    	
    	if(listaImagenes!=null && !listaImagenes.isEmpty()){
    		listaImagenes.clear();
    		listaImagenes = null;
		}
    	
    	if(listaURL!=null && !listaURL.isEmpty()){
    		listaURL.clear();
    		listaURL = null;
    	}
    	
    	if(mImageCache!=null){
    		mImageCache.clearCaches();
    		mImageCache = null;
		}
    	
    	// A task already cancelled is released; a running one is cancelled with interruption and its
    	// dialog closed,
    	// while its reference stays until a later pause or refresh replaces it.
    	if(refreshThread!=null){
    		if(refreshThread.isCancelled()){
    			refreshThread = null;
    		}else{
    			refreshThread.cancel(true);
    			refreshThread.dialog.dismiss();
    		}
    	}
    	
    	System.gc();

	}
    
    @Override
	protected void onResume() {
    	super.onResume();
    	// After onPause, the view and the cache are taken again as onCreate does, and a refresh
    	// loads the frames again.
    	if(mapa==null){
    		mapa 		= (ImageView)	this.findViewById(R.id.mapa);
    		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
    		// onCreate already sets mapa, so the first onResume after creation skips this branch
    		// and starts no second refresh.
    		btnRefresh.performClick();
    	}
	}
    
    @Override
	public void onDestroy(){
    	Log.i(LOG_TAG, "onDestroy");
    	if(listaImagenes!=null && !listaImagenes.isEmpty()){
    		listaImagenes.clear();
    		listaImagenes = null;
		}
    	
		super.onDestroy();
	}
    
    /**
     * Runs the page parse and frame downloads off the main thread between a progress dialog and
     * the start of the animation. The dialog is built with the activity as its context when the
     * task is constructed.
     */
    public class Refresh extends AsyncTask<String, Void, Void> {
    	ProgressDialog dialog = new ProgressDialog(EumetSatVisActivity.this);
    	
    	@Override
		protected void onPreExecute() {
	        try {
	            dialog.setMessage(getString(R.string.s_pdEMBajandoImagenes));
	            // Back can dismiss the dialog, but no listener cancels the task, so the download
	            // keeps running.
	            dialog.setCancelable(true);
	            dialog.setCanceledOnTouchOutside(false);
	            dialog.show();
	        }catch (Resources.NotFoundException e) {
	             e.printStackTrace();
	        }
		}
    	
    	@Override
        protected Void doInBackground(String... urls) {
    		Log.i(LOG_TAG, "doInBackground");
    		try {
    			// After onPause the list may be null, so it is rebuilt before parsing; clearing
    			// drops frames from an earlier refresh.
    			if(listaImagenes == null)
    				listaImagenes = new CopyOnWriteArrayList<Imagen>();
    			if(!listaImagenes.isEmpty())
    				listaImagenes.clear();
    			
    			// Order matters: parsing fills the list, then each entry is downloaded. Any
    			// exception is printed and the task still finishes normally.
    			solicitarDirecciones();
    			solicitarImagenes();
			}catch (Exception e) {
				e.printStackTrace();
			}
    		return null;
        }

    	@Override
        protected void onPostExecute(Void unused) {
    		// onPostExecute runs on the main thread and only when the task was not cancelled; with
    		// an empty list the animation loop runs zero times.
    		dialog.dismiss();
    		mostrarAnimacion();
    	}
    	
		private void solicitarDirecciones(){
    		try {
    			URL url = new URL(URI_ABSOLUTE);
				// inputStreamToString closes its BufferedReader, which also closes this reader.
				InputStreamReader web = new InputStreamReader(url.openStream());
				inputStreamToString(web, URI_IMAGENES, URI_FECHAS);	
				if (web!= null) web.close();
    		}catch (Exception e) {
    			Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
    			// handler_error_captura ignores code 0, so a failed page fetch
    			// shows no message and leaves the list empty.
    			handler_error_captura.sendEmptyMessage(0);
    		}
    	}
		
		private void mostrarAnimacion(){
			// Set as Play sets it, so Play starts no second thread while this one runs.
			isShowingAnimation = true;
			Thread hilo = new Thread() {
				public void run() {
					try {
						// Counts down from the last index, so frames play in reverse page order
						// and index 0 is shown last and stays on screen. With seven frames that is
						// seven messages 1500 ms apart, about 10.5 s.
						for (int i = listaImagenes.size()-1; i >= 0; i--) {
							handler_actualiza_mapa.sendEmptyMessage(i);
							try{						
			                    sleep(TIEMPOANIM);  						// Tiempo entre cada imagen
			                }catch(InterruptedException e){
			                    e.printStackTrace();
			                }catch(Exception e){
								e.printStackTrace();
							}
						}
					}catch (Exception e) {
						Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
						e.printStackTrace();
						isShowingAnimation = false;
					}
					// Cleared on every exit path, so Play can start a new loop afterwards.
					isShowingAnimation = false;
				}
			};
			hilo.start();
		}
		
		private void solicitarImagenes(){
    		try {
    			// A runtime exception from any download clears the whole list, so the animation
    			// then shows nothing.
    			for (Imagen imagen : listaImagenes)
					cogerFoto(imagen);
			}catch (Exception e) {
				listaImagenes.clear();
				Log.i(LOG_TAG, "Fallo al coger imagen");
				e.getStackTrace();
			}
    	}
    	
		private Boolean cogerFoto(Imagen img) {
			String url = img.getUrl();
			File f = null;
			Bitmap bitmap = null;
			Boolean capturada = false;
			
			// The disk cache is checked first; the network is used only on a miss or when the
			// cache is gone.
			if (mImageCache != null) 
				bitmap = mImageCache.getBitmapFromDiskCache(url);
			
			if (bitmap == null) 
				f = downloadBitmap(getApplicationContext(), url);
			
			if(bitmap!=null || f!=null){
				listaImagenes.set(listaImagenes.indexOf(img), img);
				capturada = true;
			}
			
			if(bitmap!=null){
				// The bitmap served only to test presence; the map handler decodes it again when
				// the frame is shown.
				bitmap.recycle();
			}
			
			return capturada;
		}
    	
		public void mostrarUltimaImagen() {
    		try {
    			if (listaImagenes!= null && !listaImagenes.isEmpty()) {
    				 // Index 0 is the first image line on the page, the frame the animation ends
    				 // on.
    				 handler_actualiza_mapa.sendEmptyMessage(0);
    			}
    		}catch (Exception e) {
    			e.printStackTrace();
    			Log.i(LOG_TAG, "Fallo al recargar la imagen");
    		}
    	}
    }

	/**
	 * Same countdown loop as Refresh.mostrarAnimacion; Play has set isShowingAnimation before
	 * calling it.
	 */
	private void mostrarAnimacionRep(){
		Thread hilo = new Thread() {
			public void run() {
				try {
					for (int i = listaImagenes.size()-1; i >= 0; i--) {
						handler_actualiza_mapa.sendEmptyMessage(i);
						try {	
		                    sleep(TIEMPOANIM);  						// Tiempo entre cada imagen
		                }catch(InterruptedException e){
		                    e.printStackTrace();
		                } catch (Exception e) {
							e.printStackTrace();
						}
					}
				}catch (Exception e) {
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}
				isShowingAnimation = false;
			}
		};
		hilo.start();
	}

	// Metodo para setear la hora sacada de la propia imagen
	private String getHoraImagen(Date date) {
		// No time zone is set, so a date parsed as UTC is shown in the device's default zone. A
		// null date makes format throw, which is caught here, so null comes back and the title is
		// not changed.
		String strhora = null;
		SimpleDateFormat postHora = new SimpleDateFormat("HH:mm");
		try { 
			strhora = postHora.format(date);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return strhora;
	}
	
	// (DIR)Lee cada linea del inputstream
	private static void inputStreamToString(InputStreamReader stream, String uri_imagenes, String uri_fechas) {
		// ii counts image lines and i counts date lines separately, so the nth date goes to the
		// nth image. A date line seen before its image makes get(i) throw; the inner catch logs it
		// and i still advances.
		BufferedReader br = new BufferedReader(stream);
		String line;
		int ii=0, i=0;
		try {
			while ((line = br.readLine()) != null){
				if((line.contains(uri_imagenes) && ii <= numImagenes)){
					// For a line such as x = "img1.jpg"; the text between the first two quotes,
					// img1.jpg, is appended to URI_IMAGEN.
					int inicio = line.indexOf("\"");
					int fin = line.indexOf("\"", inicio+1);
					String adressa = line.substring(inicio+1,fin);
					String str = new String (URI_IMAGEN + adressa);
					Imagen imagen = new Imagen(str);
					listaImagenes.add(ii, imagen);
					ii++;
				}
				
				// Fecha imagen
				if(line.contains(uri_fechas)){
					int inicio = line.indexOf(">",line.indexOf(uri_fechas));
					// If no 'U' follows, fin is -1 and substring throws, and the outer catch ends
					// parsing of the rest of the page.
					int fin = line.indexOf("U", inicio+1);
					if(i <= numImagenes){
						String adressa = line.substring(inicio+1,fin);
						try {
			            	// The trimmed text must match dd/MM/yyHH:mm and is read as UTC.
			            	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyHH:mm");
			            	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			            	Date date = sdf.parse(adressa.trim());
			            	listaImagenes.get(i).setDate(date);
			            }catch (ParseException e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
						i++;
					}
				}
			}
			br.close();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// RESIZE IMAGE
	public Bitmap resize(float density, float newWidth, float newHeight, Bitmap imagenmapa, String position) {
		float scaleWidth 	= 0;
		float scaleHeight 	= 0;
        Bitmap bitmapOrig 	= null;
        bitmapOrig 			= imagenmapa;
        // Keeps the aspect ratio: portrait fits the bitmap to the view height, landscape fits it
        // to the view width. E.g. a 1000x800 bitmap in a 480-wide landscape view gets scale 0.48
        // and becomes 480x384.
        if (position.equals("portrait")) {
        	scaleHeight 	= (newHeight) / imagenmapa.getHeight();
            scaleWidth 		= scaleHeight;
        }else if(position.equals("landscape")) {
        	scaleWidth 		= (newWidth) / imagenmapa.getWidth();
            scaleHeight 	= scaleWidth;
        }
		Matrix matrixmapa = new Matrix();
		matrixmapa.postScale(scaleWidth, scaleHeight);
		try {
			bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa, true);
		}catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapOrig;
    }
	
	/**
	 * Returns the cache file for the URL, either one already cached or one just downloaded;
	 * returns null when the download fails. It is called from the refresh task and from background
	 * threads started by the map handler.
	 */
	public File downloadBitmap(Context context, String urlString) {
		File cacheDir 		= DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);										// Comprueba si en cache
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);	// Creación de la cache
		final File cacheFile = new File(cache.createFilePath(urlString));
	    // On a cache hit the path is returned without touching the network.
	    if (cache.containsKey(urlString)) {
	            Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
	    } else {
	            Log.d(TAG, "downloadBitmap - downloading - " + urlString);
	        
	        Utils.disableConnectionReuseIfNecessary();
	        HttpURLConnection urlConnection = null;
	        BufferedOutputStream out = null;
	        InputStream in = null;
	        boolean copiado = false;
	        try {
	            final URL url = new URL(urlString);
	            urlConnection = (HttpURLConnection) url.openConnection();
	            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
	            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
	            int b;
	            // Bytes are copied one at a time through 8 KB buffers; a partial file written
	            // before an IOException is deleted in finally.
	            while((b = in.read())!=-1){
	            	out.write(b);
	            }
	            copiado = true;
	        }catch (FileNotFoundException fnfe){
	        	Log.e(TAG, "Error in downloadBitmap - " + fnfe);
	        	fnfe.printStackTrace();
	        	handler_error_captura.sendEmptyMessage(1);
	        	return null;
	        } catch (IOException ioe) {
	            Log.e(TAG, "Error in downloadBitmap s- " + ioe);
	            return null;
	        }finally {
	            if (urlConnection != null) 
	                urlConnection.disconnect();
	            if (out != null) {
	                try {
	                    out.close();
	                } catch (final IOException ioe) {
	                    Log.e(TAG, "Error in downloadBitmap t- " + ioe);
	                }
	            }
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (final IOException ioe) {
	                    Log.e(TAG, "Error in downloadBitmap t- " + ioe);
	                }
	            }
	            if (!copiado)
	                cacheFile.delete();
	        }
	    }
	    return cacheFile;
	}
	
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // False when there is no active network; true while it is connected or still connecting.
        return netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Positive button clears the caches only while mImageCache exists, which is not the case
		// after onPause; any other id returns null.
		case DELETE_CACHE:
			dialog =  new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_delete)
			.setTitle(R.string.s_alert_dialog_two_buttons_title)
			.setMessage(R.string.s_alert_dialog_delCache)
			.setPositiveButton(R.string.s_alert_dialog_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(mImageCache != null){
						mImageCache.clearCaches();
						Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		}
		return dialog;
	}
	
	/**
	 * Created with the activity on the main thread, so frames are drawn there whichever thread
	 * sends them. msg.what is the frame index; a list that shrank or became null since the message
	 * was sent throws, and the catches below log it.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bitmap imagenmapa 	= null;
				int i 				= 0;
				if(!listaImagenes.isEmpty()){
					Imagen imagen = listaImagenes.get(msg.what);
					final String url = imagen.getUrl();			
					// i is fixed at 0 here, so every frame is taken from the disk cache; one not yet
					// there is downloaded on a background thread, which then sends the frame again.
					if (i == 0) {
						if (DiskLruCache.openCache(EumetSatVisActivity.this, DiskLruCache.getDiskCacheDir(EumetSatVisActivity.this, IMAGE_CACHE_DIR), IMAGE_CACHE_SIZE).containsKey(url)){
							imagenmapa = mImageCache.getBitmapFromDiskCache(url);
						}else{
							// The index is captured so the retry redraws the same frame; a failed
							// download sends nothing, so that frame is skipped.
							final int frame = msg.what;
							new Thread() {
								public void run() {
									if (downloadBitmap(EumetSatVisActivity.this, url) != null)
										handler_actualiza_mapa.sendEmptyMessage(frame);
								}
							}.start();
						}
					}
					if(imagenmapa != null){
						// Sizes are read each time a frame is shown, so after rotation the fit
						// follows the new orientation.
						width 		= mapa.getWidth();
						height		= mapa.getHeight();
						String position = "landscape";
						if(width < height)
							position = "portrait";
						Bitmap imgmapa = null;
						try{
							imgmapa = resize(density, width, height, imagenmapa, position);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						if(imgmapa!=null){
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());		// Poner como título la hora de la imagen
							if(hora!=null)
								setTitle (hora + "  " + getString(R.string.s_tituloEumetSatVis));
							mapa.setImageBitmap(imgmapa);
							// Centrado en la pantalla la primera vez a tamaño original
							if(centrado){
								float x=0,y=0;
								if(position.equals("portrait")){
									// Integer division of view minus image width, e.g. a 480-wide
									// view and a 1000-wide image give -260, which centres the
									// wider image horizontally. In portrait the image already
									// fills the height, so y stays 0.
									x = (mapa.getWidth()-imgmapa.getWidth()) / 2;
								}else if(position.equals("landscape")){
									x = (mapa.getWidth()-imgmapa.getWidth()) / 2;
									y = (mapa.getHeight()-imgmapa.getHeight()) / 2;
								}
								matrix.postTranslate(x, y);
								mapa.setImageMatrix(matrix);
								centrado = false;
							}	
						}
					}
				}
			}catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}  
	};
	
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 1, sent by downloadBitmap, shows a message; any other code is ignored.
			switch (msg.what) {
			case 1:
	    		Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
	    		break;
	    	default: break;
    		}
       	    super.handleMessage(msg);
       }
	};
	
	private void addFavoritos(){
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db != null) {
			// Bound arguments hold the page name and activity class; no duplicate check here, as
			// the star click checks first.
			db.execSQL("INSERT INTO Favoritos (pagina, activity) "+
					   "VALUES (?, ?)", new Object[] {pagina, activity});
			db.close();
		}	
    }
	
	private boolean checkFavoritos() {
		boolean contiene=false;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		
        String[] args = new String[] {pagina};
        // Matches on page name only; any row at all means the page is a favourite.
        Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);

        if (c.moveToFirst()) {
            contiene = true;
        }
        c.close();
        db.close();
        return contiene;	
	}
	
	private void delFavorito(){
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db != null) {
			String[] args = new String[] {pagina};
			// Removes every row with this page name, including any duplicates.
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}	
    }
	
	// Cargo los anuncios y recojo la disposición del layout para saber donde ponerlos
    private void setUpAds(){
    	// Crear vista anuncios
    	adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");											// Identificador AdMob
        adView.setAdSize(AdSize.SMART_BANNER);	
        
        // Dispocisión del layout
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlayout);
        // The banner is added to the root RelativeLayout with no placement rules of its own.
        layout.addView(adView);
        
        // Request para cargar el anuncio
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
