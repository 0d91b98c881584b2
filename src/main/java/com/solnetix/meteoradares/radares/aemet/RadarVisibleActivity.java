package com.solnetix.meteoradares.radares.aemet;

import android.annotation.SuppressLint;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/***************************************************************************************************
** RadarVisibleActivity hereda de TrackedActivity
***************************************************************************************************/

public class RadarVisibleActivity extends TrackedActivity {

	// ---------------------------------------------------------------------------------------------
	public static final String URI_ABSOLUTE = 		"http://www.aemet.es/es/eltiempo/observacion/satelite/visible?img=12";
	private static final String URI_RELATIVE = 		"<!-- <img src=\"/imagenes_d/eltiempo/observacion/satelite/";
	private static final String URI_Ultima_Imagen = "<img src=\"/imagenes_d/eltiempo/observacion/satelite/";
	public static final String URI_IMAGEN = 		"http://www.aemet.es/imagenes_d/eltiempo/observacion/satelite/";

	private static boolean centrado;
	// Copy-on-write: the animation thread reads it while a refresh clears and replaces it.
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	private static int TIEMPOANIM = 1000;
	
	/* variables comunes */
	private static String activity;
	private static String pagina;
	private static String np;
	static SharedPreferences settings;
	public static boolean isShowingAnimation = false;
	private static float density;
	private static String hora;
	
	private ImageButton btnRefresh;
	private ImageButton btnPlay;
	private ImageButton btnFavorito;
	private ImageView mapa;
	
	// Remember some things for zooming
	Matrix matrix 			= new Matrix();
	Matrix savedMatrix 		= new Matrix();
	PointF start 			= new PointF();
	PointF mid 				= new PointF();
	float oldDist 			= 1f;
	static final int NONE 	= 0;
	static final int DRAG 	= 1;
	static final int ZOOM 	= 2;
	int mode 				= NONE;
    static Rect bordes;
    public static ArrayList<String> listaURL;
	private int width;
	private int height;
	private AdView adView;
	private static final String TAG = "ImageFetcher";
	private static final String IMAGE_CACHE_DIR = "images";
	private static ImageCache mImageCache;
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10; //Tamaño de la caché: 10 Mb
	private Refresh refreshThread;
	private static final int DELETE_CACHE = 0;

	private String LOG_TAG = this.getClass().getName();	
	/* Manejador que se encarga actualizar la UI */
	private final Handler handler_actualiza_mapa = new Handler(){
		public void handleMessage(Message msg){
			/* Obtenemos nuestro mensaje */
			try {
				Imagen imagen;
				Bitmap imagenmapa;
				if (!listaImagenes.isEmpty() ){
					// msg.what is used as the index into listaImagenes. The animation sends
					// 0..size-1 and mostrarUltimaImagen sends size-1. A list shrunk by a refresh
					// in between lands in the IndexOutOfBoundsException catch.
					imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					
					// Check if image is in memory cache, otherwise try to get it from disk cache
					// otherwise try to download it
					imagenmapa = mImageCache.getBitmapFromMemCache(url);
					// Lookup order is memory cache, then disk cache, then network. A downloaded
					// file is decoded back through the disk cache and then promoted to memory.
					if (imagenmapa == null){
						// search in disk cache
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}
					if (imagenmapa == null) {
						// try to download the image on a background thread, which sends the same
						// index again once the image is in the caches
						final int what = msg.what;
						new Thread() {
							public void run() {
								File bitmap = downloadBitmap(getApplicationContext(), url);
								if (bitmap != null){
									Bitmap descargada = mImageCache.getBitmapFromDiskCache(url);
									// When image is found save image on memCache
									if (descargada != null){
										mImageCache.addBitmapToCache(url, descargada);
										handler_actualiza_mapa.sendEmptyMessage(what);
									}
								}
							}
						}.start();
					}
					
					if (imagenmapa != null){
						width = mapa.getWidth();
						height = mapa.getHeight();
						
						String position = "";
						if (width < height){
							position = "portrait";
						} else {
							position = "landscape";
						}
						try {
							// On OutOfMemoryError the unscaled bitmap is kept and still displayed.
							imagenmapa = resize(density, width, height, imagenmapa, position);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						
						if (imagenmapa != null){
							hora = getHoraImagen(listaImagenes.get(msg.what).getUrl());
							setTitle(hora+"  "+getString(R.string.s_tituloRadarVisible));
							mapa.setImageBitmap(imagenmapa);
							
							// Centring is applied once, on the first image shown after onCreate.
							// Later frames reuse the user's pan and zoom matrix. The dx and dy
							// values are integer divisions, so odd differences lose half a pixel.
							if (centrado){
								float dx = 0, dy = 0;
								if (position.equals("portrait")){
									dx = (mapa.getWidth() - imagenmapa.getWidth())/2;
									dy = (mapa.getHeight() - imagenmapa.getHeight())/2;
								} else if (position.equals("landscape")){
									dx = (mapa.getWidth() - imagenmapa.getWidth())/2;
									dy = (mapa.getHeight() - imagenmapa.getHeight())/2;
								}
								matrix.postTranslate(dx, dy);
								mapa.setImageMatrix(matrix);
								centrado = false;
							}
						}
					}
				}
			} catch(IndexOutOfBoundsException ex){
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				ex.printStackTrace();
			} catch(Exception ex){
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				ex.printStackTrace();
			}
		}
	};
	
	/* Manejador que se encarga mostrar un mensaje cuando las imágenes no están disponibles */
	private final Handler handler_error_captura = new Handler(){
		public void handleMessage(Message msg){
			/* Obtenemos nuestro mensaje */
			switch (msg.what){
				// Only message 1 shows a toast. solicitarDirecciones sends 0 on a non-200 status,
				// which falls through without user feedback.
				case 1: {
					Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();	   	    	               	      		     			            		   
				}break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Ponemos la pantalla completa
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// para leer las preferencias del usuario
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// np is the stored integer "np" as text, defaulting to "0", and is used only as a label
		// for analytics.
		np = String.valueOf(settings.getInt("np", 0));
		// Proporción de píxeles entre el densidad en DPI de la pantalla y la densidad base (160 dpi)
		density = getResources().getDisplayMetrics().density;
		centrado = true;
		pagina = getString(R.string.s_bd_ae_visible);
		// This string is the key stored with pagina in the favourites table.
		activity = "com.solnetix.meteoradares.radares.aemet.RadarVisibleActivity";
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		
		setUpAds();
		
		setTitle(getString(R.string.s_tituloRadarVisible));
			
		// no se está mostrando ninguna animación
		isShowingAnimation = false;
		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		hora = "";
		if (checkFavoritos()){
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		} else{
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}
		
		btnFavorito.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if (checkFavoritos()){
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				} else{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});
				
		btnPlay.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if (listaImagenes!=null){
					if (!isShowingAnimation){
						// isShowingAnimation prevents a second animation thread from starting
						// while one is running.
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});
		
		btnRefresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				EasyTracker.getTracker().trackEvent("Button Click", "AEMET", np+" Visible", 1);
				
				if (isOnline()){
					// No sé si el thread está vivo o muerto
					try{
						// Both branches start a fresh Refresh task. An earlier task is not
						// cancelled and may still be running.
						if(refreshThread != null){
							refreshThread = null;
			                refreshThread = new Refresh(); 
			                refreshThread.execute();
			                
						} else {
							refreshThread = new Refresh(); 
			                refreshThread.execute();
							
						}
			
					} catch(Exception e){
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				} else {
					AlertDialogs.alertDialogs(v.getContext(), getString(
							R.string.s_alerta_informacion),getString(R.string.s_alerta_conexion));
				}
			}
		});

		// Listener táctil para desplazar y ampliar o reducir el mapa
		
		mapa.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	ImageView view = (ImageView)v;// parametro v es el cual se ejecuta este evento listener
            	
				switch (event.getAction() & MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_DOWN:
						// The matrix at touch-down is the base that each move is applied to, so
						// drags do not accumulate per event.
						savedMatrix.set(matrix);
						start.set(event.getX(), event.getY());
						mode = DRAG;
						break;
						
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
					{
						mode = NONE;
						break;
					}
						
					case MotionEvent.ACTION_POINTER_DOWN:
					{
						oldDist = spacing(event);
						// A second finger closer than 12 pixels is ignored, which avoids a
						// near-zero oldDist in the scale division.
						if (oldDist > 12f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mode = ZOOM;
						}
						break;
					}
					

					case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) { 
						//Si se desplaza la imagen
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

					} else if (mode == ZOOM) { 
						//Si se hace zoom
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// The scale is relative to the finger distance when the second pointer
							// went down, about the midpoint at that moment.
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
					
				}
				
				view.setImageMatrix(matrix);
				return true;
            } 

			@SuppressLint("FloatMath")
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
      
        });
		
		//Decodificamos y redibujamos la imagen de nuevo.
		btnRefresh.performClick();
	}
	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A running refresh is cancelled and its dialog closed, so it never dismisses a dialog of
		// this destroyed activity.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		if (listaImagenes != null && !listaImagenes.isEmpty()) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}
	
	public class Refresh extends AsyncTask<String, Void, Void> {
	    ProgressDialog dialog = new ProgressDialog(RadarVisibleActivity.this);
	   
	    @Override
	   protected void onPreExecute() {
	        // Do Pre Execution Stuff, Such As Starting a Progress Dialog on the UI Thread
	    	try{       		
	    		dialog.setMessage(getString(R.string.s_pdBajandoImagenes));
	    		dialog.setCancelable(true);
	    		dialog.setCanceledOnTouchOutside(false);
	            dialog.show();
	    	} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
	    }
	
	    @Override
	    protected Void doInBackground(String... path) {
	        // So stuff that takes a while here, remember this is being done on a separate thread.
	    	Log.i(LOG_TAG, "doInBackground");

	    	try {
				// onDestroy and a network IOException can set the shared static list to null, so
				// it is recreated before each refresh.
				if (listaImagenes == null){
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				}
				if (!listaImagenes.isEmpty()){
					listaImagenes.clear();
				}
				// Order matters: URLs must be parsed into listaImagenes before solicitarImagenes
				// iterates it.
				solicitarDirecciones();
				solicitarImagenes();
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {	
	    	dialog.dismiss();

			mostrarUltimaImagen();  		
	        
	    }
	}
	
    private void solicitarDirecciones() {
    	ResponseHandler<String> responseHandler = new BasicResponseHandler() {
    		public String handleResponse(HttpResponse response) {
    			InputStream in = null;
    			StatusLine statusLine = response.getStatusLine();
    			String retorno = null;
    			if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
    				HttpEntity entity = response.getEntity();
    				try {
    					in = entity.getContent();
    					inputStreamToString(in, URI_RELATIVE, URI_Ultima_Imagen);
    				} catch (IOException e) {
    					e.getStackTrace();				
    				}
    			} else {
    				Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
        			handler_error_captura.sendEmptyMessage(0);
    			}
    			return retorno;
    		}
    	};
      
    	try {
    		DefaultHttpClient httpclient = new DefaultHttpClient();
    		HttpGet httpget = new HttpGet(URI_ABSOLUTE);
    		httpclient.execute(httpget, responseHandler);
    		
    	} catch (ClientProtocolException e) {
    		Log.i(LOG_TAG, "Fallo con protocolo");
    		e.getStackTrace();
    	} catch (IOException e) {
    		e.getStackTrace();
    		Log.i(LOG_TAG, "Fallo con ioException");
    		// The list is cleared and nulled only when non-empty. An empty list stays non-null.
    		if (listaImagenes!=null){
        		if (!listaImagenes.isEmpty()){
        			listaImagenes.clear();
        			listaImagenes = null;
        		}
    		}
    	} catch (Exception e) {
    		e.getStackTrace();
    		Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
    	}
    }

    /** Muestra en secuencia todas las imágenes de la lista.
	 */
	private void mostrarAnimacion() {
		new Thread() {
			public void run() {
				try {
					int x = 0;
					// The loop iterates a snapshot of the copy-on-write list from a background
					// thread, so a refresh that clears or replaces it does not end the animation.
					for (@SuppressWarnings("unused") Imagen imagen : listaImagenes) {
						handler_actualiza_mapa.sendEmptyMessage(x);
						x++;
						try {
							// Each frame is shown for TIEMPOANIM milliseconds, 1000 ms, so 12
							// frames take about 12 seconds.
							sleep(TIEMPOANIM);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
				 	Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}
				// The flag is cleared when the loop ends, allowing play to be pressed again. It is
				// set only in the play button listener.
				isShowingAnimation = false;
			}
		}.start();
	}
	
    /**
     *  Descarga las imágenes de internet a la caché de disco.
     */
    private void solicitarImagenes(){
    	try {
    		for (Imagen imagen : listaImagenes) {
    			cogerFoto(imagen);
    		}
    	} catch (Exception e) {
			// A failure for any single image empties the whole list, so nothing will be shown by
			// onPostExecute.
			listaImagenes.clear();
    		Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
    }
	
    private Boolean cogerFoto(Imagen img){
    	
    	Bitmap imagen_temp = null;
    	String direccion = img.getUrl();
    	Boolean capturada = false;
    	File f = null;
    	
    	// Obtenemos la imagen de la caché...
    	if (mImageCache != null) {
    		imagen_temp = mImageCache.getBitmapFromDiskCache(direccion);
    	}
    	
    	if (imagen_temp == null) {
    		f = downloadBitmap(getApplicationContext(), direccion);
    	} 
    	
    	if (imagen_temp!=null || f!=null) {
    		// Replaces the element with itself, so the list is unchanged. The return value only
    		// reports whether the image was found in cache or downloaded.
    		listaImagenes.set(listaImagenes.indexOf(img), img); // ponemos la imagen en la lista.
    		capturada = true;
    	}

    	if (imagen_temp!=null){ 
    		// The disk-cache bitmap was decoded only to test presence, so it is recycled right
    		// away to free memory.
    		imagen_temp.recycle();
        	imagen_temp = null;
    	}
    	    	
		return capturada;
	}

  
	public void mostrarUltimaImagen(){
    	try{
    		if (listaImagenes!=null){	
    	    	if(!listaImagenes.isEmpty()){ 
    	    		handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
    	    	}
    		}        	
    	} catch(Exception ex){
    		ex.printStackTrace();
    		Log.i(LOG_TAG, "Fallo al recargar la imagen");
    	}
    }
    
    @SuppressLint("SimpleDateFormat")
	private String getHoraImagen(String direccion) {
    	// SimpleDateFormat.parse ignores trailing text after the 12 digits, so any file extension
    	// after the timestamp does not break parsing.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	SimpleDateFormat postHora = new SimpleDateFormat("HH:mm");
    	String strhora = null;
    	
		// Only URLs longer than 58 characters are parsed. The timestamp is taken from the first
		// "20" in the URL onward, read as yyyyMMddHHmm in UTC and shown as HH:mm in the device
		// zone. Shorter or null input returns null, and the title then shows "null".
		if(direccion!=null && direccion.length() > 58){
			// If "20" is absent, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException, which is not a ParseException and is not caught
			// here.
			int i = direccion.indexOf("20");
			String cadena = direccion.substring(i);
			try {
				Date d = sdf.parse(cadena);
				strhora = postHora.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al parsear la hora");
				strhora = null;
			}
		}
		return strhora;
	}

    /**
     * Parses the HTML line by line and replaces the static image list with the last 12 URLs found.
     * Nothing is returned despite the name; the result is written to listaImagenes.
     */
    private static void inputStreamToString(InputStream is, String descarga_direcciones, String descarga_ultimaImagen) {
    	BufferedReader br = new BufferedReader(new InputStreamReader(is));
    	String line;
    	List<Imagen> lista = new ArrayList<Imagen>();
        try {
             int j = 0;
        	
            while ((line = br.readLine())!=null) {
                // Both the commented-out image tags (older frames) and the live tag (latest frame)
                // are matched, so the list is built in page order, oldest first, and the last
                // entry is the newest image.
                if (line.contains(descarga_direcciones) || line.contains(descarga_ultimaImagen)) {

                	String[] parser = line.split("/");
                	for (int i=0; i<parser.length; i++){
                		if (parser[i].startsWith("20")) {
                			// Each piece of the page path that starts with "20" is cut to its
                			// first 21 characters and appended to the image base URL. The piece
                			// must hold at least 21 characters or substring throws.
                			String str = new String(URI_IMAGEN+parser[i].toString().substring(0,21));
                			Imagen img = new Imagen(str);
                			lista.add(j, img);
                			j++;
                		}
                	}
                }
            }
            br.close();
            // Keeps only the last 12 parsed URLs, the frame count of the animation, or all of
            // them when there are fewer.
            listaImagenes = new CopyOnWriteArrayList<Imagen>(lista.subList(Math.max(0, lista.size()-12), lista.size()));
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap resize (float density, float width, float height, Bitmap imagenmapa, String position){
     
    	int tamimagenancho = imagenmapa.getWidth();
    	int tamimagenalto= imagenmapa.getHeight();
    	float scaleWidth = 0, scaleHeight = 0;
    	
    	if (position.equals("portrait")){
    		// Scales to fill height in portrait and width in landscape, keeping the aspect ratio.
    		// For example, a 1000-pixel-tall view and a 500-pixel image give a scale of 2.0. Any
    		// other position string leaves both scales at 0.
    		scaleHeight = height / tamimagenalto; 
    		scaleWidth = scaleHeight; //Proporcional
    	} else if (position.equals("landscape")){
    		scaleWidth = width / tamimagenancho; 
    		scaleHeight = scaleWidth; //Proporcional
    	}

    	
    	// Creamos una matriz para la manipulación de la imagen
    	Matrix matrixmapa = new Matrix();
     
    	// Redimensionamos el mapa
    	matrixmapa.postScale(scaleWidth, scaleHeight);
    	try{
    		// The filter flag set to true smooths the scaled bitmap. If this throws, the original
    		// bitmap is returned unchanged.
    		imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0, tamimagenancho, tamimagenalto, matrixmapa, true);
    	} catch (OutOfMemoryError out){
    		System.out.println("Error de memoria");
    		out.getStackTrace();
    	} catch (Exception e){
    		e.printStackTrace();
    	}       

    	return imagenmapa;
    }
    
	
	
	
	/**
	 * Descarga el bitmap de una url. No produce un bitmap de gran tamaño, simplemente lo descarga.
	 *
	 * @param context	The context to use
	 * @param urlString The URL to fetch
	 * @return Find diskCache dir or download the image, otherwise return null.
	 */
	
	@SuppressWarnings("deprecation")
	public File downloadBitmap(Context context, String urlString) {
		// The disk cache is reopened with a 10 MB limit on every call. Cache hits return the file
		// without any network access.
		final int MAX_SIZE = 10*1024*1024; // 10MB
		final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, MAX_SIZE);
		final File cacheFile = new File(cache.createFilePath(urlString));
		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
			return cacheFile;
		} 
		
		Log.d(TAG, "downloadBitmap - downloading - " + urlString);
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;

		Utils.disableConnectionReuseIfNecessary();
		
		try {
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
			out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8 * 1024);

			int c;
			// Copies one byte at a time through 8 KB buffers on both sides. On any failure the
			// partially written cacheFile is left in place.
			while((c=in.read())!=-1){
				out.write(c);
			}
			return cacheFile;
		} catch (final FileNotFoundException e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
			e.printStackTrace();
			
			// Enviar mensaje que indique que la imagen no está disponible.
			handler_error_captura.sendEmptyMessage(1);
		} catch (final IOException e) {
			Log.e(TAG, "Error in downloadBitmap s- " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap t- " + e);
				}
			}
		}
		return null;
	}
    
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Connecting counts as online, so a network that never finishes connecting still passes.
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		AlertDialog.Builder builder;
		switch(id) {
		// This dialog clears both the memory and disk image caches on OK.
		case DELETE_CACHE:
			builder = new AlertDialog.Builder(this);
			
			dialog = builder.setIcon(R.drawable.ic_menu_delete)
				.setTitle(R.string.s_alert_dialog_two_buttons_title)
				.setMessage(R.string.s_alert_dialog_delCache)
				.setPositiveButton(R.string.s_alert_dialog_ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// User clicked ok so do some stuff
							if (mImageCache != null) {
								mImageCache.clearCaches();
								Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
							}
						}
					})
				.setNegativeButton(R.string.s_alert_dialog_cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// User clicked cancel so do some stuff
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
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();	
		
		if (db != null){
			// The insert is not guarded by checkFavoritos, so callers must check first to avoid
			// duplicate rows.
			db.execSQL("INSERT INTO Favoritos (pagina, activity) " +
							"VALUES (?, ?)", new Object[] {pagina, activity});
		db.close();
		}
  	}
  	
  	private boolean checkFavoritos(){
  		// Finding a row with this pagina marks the radar as a favourite. The database is opened
  		// and closed on every call.
  		boolean contiene = true;

  		// Abrimos la base de datos
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos",null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();	
		
		String[] args = new String[] {pagina};
		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);
		
		// Si hemos obtenido resultados
			if (c.moveToFirst() == true) {
				contiene = true;
			} else {
				contiene = false;
			}
		c.close();
		db.close();
		return contiene;
  	}
  	
  	private void delFavorito(){
  		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos",  null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		
		if(db != null){
			String[] args = new String[] {pagina};	 
		    db.delete("Favoritos", "pagina=?", args);
		db.close();
		}
  	}	 
  	
  	// Creamos una vista del Ad y añadimos al layout
  	private void setUpAds(){
	     adView = new AdView(this);
	     adView.setAdUnitId("YOUR_AD_UNIT_ID");
	     adView.setAdSize(AdSize.SMART_BANNER);
	     
	     RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlayout);
	     layout.addView(adView);

	     AdRequest adRequest = new AdRequest.Builder().build();
	     
	     adView.loadAd(adRequest);
	}
	
}
