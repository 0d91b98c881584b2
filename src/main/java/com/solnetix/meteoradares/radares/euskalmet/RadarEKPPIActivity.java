/*
 * Shows a radar image sequence as a still image or a one-frame-per-second animation. A background
 * task works out the frame addresses for the last hour and a half from the clock, at ten-minute
 * steps. It fetches each frame into a disk cache and then displays the newest one. The frames sit
 * in a static list shared by the UI thread and worker threads. A handler receives an index into
 * that list, loads the bitmap from the memory or disk cache (downloading it on a miss), then
 * crops, scales and centres it and puts the frame's time in the title. Touch gestures pan and
 * pinch-zoom the image through a matrix, and a star button adds or removes this screen in a
 * favourites table.
 */
package com.solnetix.meteoradares.radares.euskalmet;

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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The static fields outlive the activity instance, so a recreated screen reuses the image cache,
 * the task reference and whatever frame list an earlier instance left behind.
 */
public class RadarEKPPIActivity extends TrackedActivity {

	/**
	 * Every frame address is this prefix, then a ten-digit yyMMddHHmm stamp, then .png. The prefix
	 * is 90 characters long, which is why the stamp is read with substring(90, 100).
	 */
	public static String URI_IMAGEN = "http://www.euskalmet.euskadi.net/meteorologia/meteorologia_dat/meteodat/datos/kapildui/K01";
	public static final String URI_ABSOLUTE = "http://www.euskalmet.euskadi.net/meteorologia/meteorologia_dat/meteodat/datos/kapildui/";

	private static ImageCache mImageCache;
	private static Refresh refreshThread;	
	static SharedPreferences settings;
	private ImageButton ibtnRefresh;
	private ImageView mapa;
	private ImageButton btnPlay;
	private boolean error_unavez;
	/**
	 * Frames in time order, oldest first, used from the UI thread and from worker threads. The
	 * copy-on-write list lets the fetch and animation loops iterate a snapshot while other threads
	 * add, remove or clear entries.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	/**
	 * URLs of the frames in the same order as listaImagenes. Its last entry is compared with a
	 * freshly computed latest address to decide whether a newer frame must be fetched.
	 */
	public static List<String> listaURL;
	static Rect bordes;
	/**
	 * Together with numminutos this sets the lookback window of 1 h 30 min, which gives nine
	 * earlier frames at ten-minute steps plus the latest one.
	 */
	private static int numhoras = 1;
	private static int numminutos = 30;
	private static String ultdireccion = null;
	private static String hora;
	private static float density;
	protected String LOG_TAG = this.getClass().getName();
	/**
	 * True until the first frame is drawn, so the centring translation is added to the matrix only
	 * once per creation.
	 */
	private static boolean centrado;
	private ImageButton btnFavorito;
	/**
	 * Prevents a second animation thread from starting while one is still stepping through the
	 * frames.
	 */
	public static boolean isShowingAnimation = false;

	
	/* Favoritos y NªPulsaciones*/
	
	private static String np;
	private static String pagina, activity;
	
	// Contante para la carpeta de cache de imagenes
	private static final String IMAGE_CACHE_DIR = "images";
	private static final String TAG = "ImageFetcher"; // nombre con el que aparecen los Log
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10; // 10MB
	
	private static final int DELETE_CACHE = 0;
	private AdView adView;
	
	// constantes para el soporte multitouch
	static final int NONE = 0;
    /**
     * DRAG means one finger is moving the image; ZOOM means a second finger has landed far enough
     * from the first.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;
    // Matrices para mover y hacer zoom en las imagenes.
    Matrix matrix = new Matrix();
    /**
     * Holds the transform as it was at the start of the gesture. Each move rebuilds matrix from
     * it, so a translation or scale is measured from the gesture start instead of compounding on
     * every event.
     */
    Matrix savedMatrix = new Matrix();	
	PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    int mode = NONE;
    private int width, height;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		
        setContentView(R.layout.radareuskalmet);
        

        settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
	    // A counter from the "perfil" preferences, defaulting to 0, used only as part of the
	    // tracked event label.
	    np = String.valueOf(settings.getInt("np", 0));
        density = getResources().getDisplayMetrics().density;


        centrado = true;
        
		/* PAGINA FAVORITOS */
		pagina = getString(R.string.s_bd_ek_ppi);
		activity = "com.solnetix.meteoradares.radares.euskalmet.RadarEKPPIActivity";	

	    //Objecto de caché de imagenes
    	if (mImageCache == null) {
			// The field is static, so the cache is built once and later instances share the same
			// memory and disk cache.
			mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		}
        
        /* Anuncios */
        
        setUpAds();
        
        setTitle(getString(R.string.s_tituloRadarEKPPI));
        isShowingAnimation = false;
        mapa = (ImageView) findViewById(R.id.mapa);
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
        ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        
        hora = "";
        
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vRefresh) {
				EasyTracker.getTracker().trackEvent("Button Click", // Category
						"EKPPI", // Action
						np+" EKPPI", // Label 
						1 // Value
						);
				if (isOnline()) {
					try {
						// A task that is already running is not cancelled here. The field simply
						// points to the new task, so onDestroy only reaches the newest one.
						if (refreshThread != null) {
							refreshThread = null;
							refreshThread = new Refresh();
							refreshThread.execute();
						}else {
							refreshThread = new Refresh();
							refreshThread.execute();
						}
					} catch (Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				}else {
					AlertDialogs
							.alertDialogs(vRefresh.getContext(),
									getString(R.string.s_alerta_informacion),
									getString(R.string.s_alerta_conexion));
				}

			}
        });
        
        // The star reflects whether a favourites row exists for this page name.
        if (checkFavoritos()) {
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		} else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}
        
        btnFavorito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vFavoritos) {
				if (checkFavoritos()) {
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				} else {
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}			
        });
        
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vPlay) {
				if (listaImagenes != null) {
					// Starts only when no animation is running; it plays whatever frames the list
					// holds at that moment.
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
        });
        
		
		mapa.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			      ImageView view = (ImageView) v;
			      
			      // Handle touch events here...
			      switch (event.getAction() & MotionEvent.ACTION_MASK) {
			  
			      case MotionEvent.ACTION_DOWN:
			          savedMatrix.set(matrix);
			          start.set(event.getX(), event.getY());
			          mode = DRAG;
			          break;
			      case MotionEvent.ACTION_POINTER_DOWN:
			          // A pinch begins only when the fingers are more than 12 pixels apart, which
			          // also keeps oldDist, the divisor of the scale below, above zero.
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
			              matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			          } else if (mode == ZOOM) {
			              float newDist = spacing(event);
			              if (newDist > 12f) {
			                  matrix.set(savedMatrix);
			                  // The scale is the ratio of the current finger distance to the
			                  // starting one, applied about the starting midpoint. For example,
			                  // fingers 100 px apart spreading to 150 px give 1.5.
			                  float scale = (newDist / oldDist);
			                  matrix.postScale(scale, scale, mid.x, mid.y);
			              }
			          }
			          break;
			      }
					// The matrix is applied on every event, including down and up, so the view
					// always shows the current transform.
					view.setImageMatrix(matrix);
					return true;
			}
			   
			   /** Determine the space between the first two fingers */
		    private float spacing(MotionEvent event) {
		        float x = event.getX(0) - event.getX(1);
		        float y = event.getY(0) - event.getY(1);
		        return FloatMath.sqrt(x * x + y * y);
		    }
		 
		    /** Calculate the mid point of the first two fingers */
		    private void midPoint(PointF point, MotionEvent event) {
		        float x = event.getX(0) + event.getX(1);
		        float y = event.getY(0) + event.getY(1);
		        point.set(x / 2, y / 2);
		    }
	   
		});
		
        // The first load goes through the same click path as the button, so it also tracks the
        // event and checks connectivity.
        ibtnRefresh.performClick();
        
    }
    
    @Override
	protected void onPause() {
	    // Sends any queued tracker events before the screen leaves the foreground.
	    EasyTracker.getTracker().dispatch();
		super.onPause();
	}
	
    
    @Override
    public void onDestroy() {
    	Log.i(LOG_TAG, "onDestroy");
    	// A refresh still running is cancelled and its dialog closed with this screen, so its
    	// onPostExecute never runs on a destroyed window. Its downloads are not interrupted, so
    	// none leaves a half-written cache file.
    	if (refreshThread != null) {
    		refreshThread.cancel(false);
    		refreshThread.dialog.dismiss();
    	}
    	// The list is set to null so that a later refresh recreates it. An empty list is left as
    	// it is.
    	if (listaImagenes != null && !listaImagenes.isEmpty()) {
    		listaImagenes.clear();
    		listaImagenes = null;
		}
    	super.onDestroy();
    	
    	
    }
    
    /**
     * Resuelve todas las direcciones de imagenes que esten disponibles,
     * cada 10 minutos hasta la ultima imagen.
     * 
     * @param numhoras
     *            Número de horas hacia atrás para empezar a buscar direcciones
     */
    protected void solicitarDirecciones(int numhoras) {
    	// The newest address is computed from the clock, and its stamp is parsed back to anchor
    	// the window.
    	String ultDireccion = solicitarUltDireccion();
    	String fecha = ultDireccion.substring(90, 100);
    	// No time zone is set, so parsing uses the device default, the same zone
    	// solicitarUltDireccion formats in, and the stamps round-trip unchanged.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
    	try {
			Date date = sdf.parse(fecha);
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(date);
			Calendar caltemp = GregorianCalendar.getInstance();
			caltemp.setTime(date);
			caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
			// The loop stops on exact equality, so the window must be a multiple of ten minutes.
			// With the latest frame at 11:30 it adds 10:00, 10:10 and so on up to 11:20, nine
			// entries, and the latest is appended after the loop.
			caltemp.add(Calendar.MINUTE, -numminutos);
			caltemp.getTime();
			while (caltemp.compareTo(cal) != 0) {
				Date datetemp = caltemp.getTime();
				String nxtDireccion = URI_IMAGEN+sdf.format(datetemp)+".png";
				listaImagenes.add(new Imagen(nxtDireccion));
				caltemp.add(Calendar.MINUTE, 10);
			}
			listaImagenes.add(new Imagen(ultDireccion));
			if (listaImagenes != null) {
				// Rebuilt after the list is filled, so the URL order matches the frame order.
				listaURL = listaURL();
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}catch (Exception e) {
			Log.i(LOG_TAG, "Fallo al crear la lista de direcciones");
			// Any other failure sets the list to null; Refresh and mostrarUltimaImagen recreate it
			// when they find it null.
			listaImagenes = null;
		}
     }
    
    private void solicitarImagenes() {
    	try {	    	
	    	// Frames are fetched one after another on the calling background thread. The first
	    	// exception clears the whole list, so a partial set is not kept.
	    	for (Imagen imagen : listaImagenes) {
	    		cogerFoto(imagen);
			}
    	}catch (Exception e) {
    		listaImagenes.clear();
    		Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
    }
    
	protected String solicitarUltDireccion() {
		
		// Se obtiene la hora actual
		Calendar cal = GregorianCalendar.getInstance();
		// se obtienen los minutos actuales y se retrocede a la decena anterior menos 20 minutos
		int minute = cal.get(Calendar.MINUTE);
		// Example: at 12:37, resta is -27, giving 12:10. The steps below add 10 minutes and
		// subtract an hour, so the stamp is 11:20, which is the last ten-minute mark minus 70
		// minutes. Seconds remain in the calendar, but the pattern ignores them.
		int resta = -((minute%10)+20);
		cal.add(Calendar.MINUTE, resta);
		// se le suman 10 minutos
		cal.add(Calendar.MINUTE, 10);
		// Se obtiene el formato de fecha y hora
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		// Se resta una hora para que no de error
		cal.add(Calendar.HOUR_OF_DAY, -1);
		Date date = cal.getTime();
		// Devuelve la url de la imagen aproximada
		String nxtDireccion = URI_IMAGEN + sdf.format(date) + ".png";
		
		return nxtDireccion;
	}
	
	private void mostrarAnimacion() {
		// Posts each index to the UI handler and then sleeps for a second, so ten frames take
		// about ten seconds. The loop runs over a snapshot of the list, so changes made during the
		// run do not affect it.
		new Thread() {
			public void run() {
				try {					
					int i = 0;
					for (Imagen im : listaImagenes) {
						handler_actualiza_mapa.sendEmptyMessage(i);	
						i++;
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}	
				isShowingAnimation = false;							
			};			
		}.start();
	}
	
	/**
	 * Returns true when the frame is available, either already in the disk cache or just
	 * downloaded. The bitmap read from the disk cache is only a presence check and is recycled
	 * before returning. A freshly downloaded file is not decoded here.
	 */
	@SuppressWarnings("unused")
	private Boolean cogerFoto(Imagen img){
		Bitmap bitmap = null;
		String url = img.getUrl();
		Boolean capturada = false;
		File f = null;
		// Se busca primero la imagen en la cache de la SD
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		}
		// Si llegamos aqui es que no existe, por lo tanto, lo bajaremos
		// nosotros.. Y si ha habido algún error en la descarga no lo
		// tendremos en cuenta..Lo mas seguro es que no dispongamos de datos
		if (bitmap == null) {
			f = downloadBitmap(getApplicationContext(), url);
		}
		if (bitmap != null || f != null) {
			// Only available frames get a date, read from the stamp in their address; the handler
			// later formats it for the title.
			Date date = getDateImagen(img.getUrl());
			img.setDate(date);
			// indexOf relies on Imagen equality; with the same object already in the list this
			// stores it back in its own slot, and it is -1 once a refresh has emptied the list.
			int indice = listaImagenes.indexOf(img);
			if (indice >= 0) listaImagenes.set(indice, img);
			capturada = true;
		}	
		if (bitmap != null) {
			bitmap.recycle();
		}
		return capturada;
	}

	private void mostrarUltimaImagen() {
		
		try {
			// The list may have been set to null by onDestroy or by a failed address build.
			if (listaImagenes == null) {
				listaImagenes = new CopyOnWriteArrayList<Imagen>();
			}
			ultdireccion = solicitarUltDireccion();
			// A worker thread runs when there are no frames, no URLs, or when the freshly computed
			// latest address differs from the last known URL. Otherwise the last known frame is
			// redrawn.
			if (listaImagenes.isEmpty() || listaURL.isEmpty()
					|| !ultdireccion.equals(listaURL.get(listaURL.size() - 1))) {
				try {
					new Thread() {
						Imagen im = null;
						@Override
						public void run() {
							// The frame is appended before it is fetched, so the handler can find
							// it by its index.
							im = new Imagen(ultdireccion);
							listaImagenes.add(im);
							Boolean capturar = cogerFoto(im);
							if (capturar.booleanValue()) {
								// On success the new frame's own index is sent. On failure that
								// same frame is taken out, leaving the list as before.
								handler_actualiza_mapa.sendEmptyMessage(listaImagenes.indexOf(im));
								listaURL.add(ultdireccion);
							}else {
								listaImagenes.remove(im);
								handler_error_captura.sendEmptyMessage(2);
							}
							
							super.run();
						}
					}.start();
				} catch (Exception e) {
					Log.i(LOG_TAG, "Exception e - mostrarUltimaImagen()");
					e.printStackTrace();
				}
			}else {
				// The URL list and the frame list share one order, so the last URL index is also
				// the index of the last frame.
				handler_actualiza_mapa.sendEmptyMessage(listaURL.size() - 1);
				Log.i(LOG_TAG, "No hay nuevas imagenes");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al recargar la imagen");
		}
	}
	
	/**
	 * Returns the disk-cache file for the URL. If the key is already cached, the path comes back
	 * without any network access. Otherwise the response body is streamed into that file, and null
	 * is returned on an IOException. The method is static, so worker threads can call it.
	 */
	public static File downloadBitmap(Context context, String urlString) {
		DiskLruCache cache = null;
	    final File diskCacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);			    

	    	cache = DiskLruCache.openCache(context, diskCacheDir, IMAGE_CACHE_SIZE); // 10MB de tamaño	    	
	    	File cacheFile= new File(cache.createFilePath(urlString));	    	
	    	
	    	if(cache.containsKey(urlString)){
	    		Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
	    	}
	    	else {
	    		Log.d(TAG, "downloadBitmap - downloading - " + urlString);
	    		final int IO_BUFFER_SIZE = 8*1024;	    		
	    		Utils.disableConnectionReuseIfNecessary();
	    		HttpURLConnection urlConnection = null;
	    		BufferedOutputStream out = null;
	    		try {
	    			final URL url = new URL(urlString);
	    			urlConnection = (HttpURLConnection) url.openConnection();
	    			
	    			final InputStream in = new BufferedInputStream(urlConnection.getInputStream(),
	    					IO_BUFFER_SIZE);
	    			out = new BufferedOutputStream(new FileOutputStream(cacheFile), IO_BUFFER_SIZE);
	    			int b;
	    			
	    			// Bytes are copied one at a time, but both streams buffer 8 KB, so the
	    			// underlying reads and writes happen in blocks.
	    			while((b = in.read()) != -1){
	    				out.write(b);
	    			}
	    		}catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap - " + e);
					cacheFile = null;
				}finally {
					// Runs on both success and failure, so the connection is released and the
					// output file is closed either way.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					if (out != null) {
						try {
							out.close();
						}catch (final IOException e) {
							Log.e(TAG, "Error in downloadBitmap - " + e);
						}
					}
				}
	    	}				
		return cacheFile;
	}
	
	// Obtenemos información sobre la conexión
	public boolean isOnline() {
		// Reports offline when there is no active network at all (null), and otherwise whether
		// that network is connected or connecting.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting())
			return true;

		return false;
	}
	
	// Handlers
	// Refrescar Ventana
	private final Handler handler_actualiza_mapa = new Handler() {
		// msg.what is an index into listaImagenes. An index past the end, for example after the
		// list was cleared, is caught below and only logged.
		@Override
		public void handleMessage(Message msg) {
			try {				
				if (!listaImagenes.isEmpty()) {
					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					// The memory cache is tried first, then the disk cache.
					Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);
					if (imagenmapa == null) {
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}
					if (imagenmapa == null) {
						// A miss in both caches is downloaded on a worker thread, which sends the
						// same index again once the image is cached.
						final int indice = msg.what;
						new Thread() {
							@Override
							public void run() {
								File f = downloadBitmap(getApplicationContext(), url);
								if (f != null) {
									Bitmap descargada = mImageCache.getBitmapFromDiskCache(url);
									// Se guarda también en la caché
									if (descargada != null) {
										mImageCache.addBitmapToCache(url, descargada);
										handler_actualiza_mapa.sendEmptyMessage(indice);
									}
								}
							}
						}.start();
					}
					if (imagenmapa != null) {
						
						// The view's own size decides the layout: narrower than tall counts as
						// portrait.
						width = mapa.getWidth();
						height = mapa.getHeight();
						String position;
						if (mapa.getWidth() < mapa.getHeight())
							position = "portrait";
						else
							position = "landscape";
						
						try {
							// If resizing runs out of memory, the unscaled bitmap is kept and
							// still drawn.
							imagenmapa = resize(density, width, height, imagenmapa, position);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						
						if (imagenmapa != null) {
							
							// The title becomes the frame's HH:mm time, two spaces and the screen
							// title.
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							setTitle(hora+"  "+getString(R.string.s_tituloRadarEKPPI));
							mapa.setImageBitmap(imagenmapa);
							
							if (centrado) {
								// Centres the bitmap by half of the leftover space on each axis.
								// For example, a 400 px wide bitmap in a 480 px wide view moves 40
								// px right.
								float dx = 0, dy = 0;
								if (position.equals("portrait")) {
									dx = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
									dy = (mapa.getHeight() - imagenmapa.getHeight()) / 2;
								}else if (position.equals("landscape")) {
									dx = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
									dy = (mapa.getHeight() - imagenmapa.getHeight()) / 2;
								}	
								matrix.postTranslate(dx, dy);
								mapa.setImageMatrix(matrix);
								centrado = false;
							}
							
						}
						
					}

				}
			}catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			} 
			catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");				
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Code 1 shows the s_imag_no_disponibles toast at most once per refresh, because
	 * doInBackground sets error_unavez again. Code 2 shows the s_ultima_imag_no_disponible toast
	 * every time it arrives.
	 */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case (1):
				if (error_unavez) {
					Toast toast = Toast.makeText(
							getApplicationContext(),
							getString(R.string.s_imag_no_disponibles),
							Toast.LENGTH_LONG);
					toast.show();
					error_unavez = false;
				}
				break;
			case (2):
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.s_ultima_imag_no_disponible),
						Toast.LENGTH_LONG);
				toast.show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Replaces the static field with a new list of the frames' URLs in list order and returns that
	 * list.
	 */
	public static List<String> listaURL() {
		listaURL = new CopyOnWriteArrayList<String>();
		for (Imagen imagen : listaImagenes) {
			listaURL.add(imagen.getUrl());
		}
		return listaURL;
	}
	
	/**
	 * Parses the ten digits after the 90-character prefix as UTC. A null address, one of 90
	 * characters or fewer, or an unparsable stamp yields null.
	 */
	private Date getDateImagen(String direccion) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String fecha;
		Date date = null;
		if (direccion != null) {
			if (direccion.length() > 90) {
				fecha = direccion.substring(90, 100);
				try {
					date = sdf.parse(fecha);
				} catch (ParseException e) {
					e.printStackTrace();
					Log.i(LOG_TAG, "Fallo al parsear la hora");
					return date;
				}
			}
		}
		return date;
	}
	
	private String getHoraImagen(Date date) {
		// Formats in the device's default zone, so a stamp read as UTC is shown in local time.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}
	
	/**
	 * Uses one factor for both axes, taken from the view height in portrait or the view width in
	 * landscape, so the aspect ratio is kept. It also crops away the top 80 rows and the right 31
	 * percent. For example, a 600x700 source keeps columns 0 to 413 and rows 80 to 699 before
	 * scaling.
	 */
	protected Bitmap resize(float density, int newWidth, int newHeight, Bitmap imagenmapa, String position) {
		float scaleWidth = 0, scaleHeight = 0;
		
		if (position.equals("portrait")) {
			scaleHeight = newHeight / imagenmapa.getHeight();
			scaleWidth = scaleHeight;
		}else if (position.equals("landscape")) {
			scaleWidth = newWidth / imagenmapa.getWidth();
			scaleHeight = scaleWidth;
		}
		
	    //create a Matrix for the manipulation
	    Matrix matrixmapa = new Matrix();
	    // resize the bit map
	    matrixmapa.postScale(scaleWidth, scaleHeight);
	    
		// If creating the bitmap fails, including an OutOfMemoryError, the input bitmap is
		// returned unchanged.
		try {
			//Se crea el nuevo bitmap en base a las características
			//del anterior, recortado
			
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 80,
					(int) (imagenmapa.getWidth()*0.69), imagenmapa.getHeight()-80, matrixmapa,
					true);
		} catch (OutOfMemoryError oom) {
			Log.e(LOG_TAG, "Error de memoria");
			oom.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		return imagenmapa;		
	}
	
	/**
	 * Hilo para rellenar la lista de inmediato.
	 * 
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {

		/**
		 * Each task builds its own progress dialog, and onDestroy dismisses the one that belongs
		 * to the current task.
		 */
		ProgressDialog dialog = new ProgressDialog(RadarEKPPIActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdEKBajandoImagenes));
				// Back can close the dialog without stopping the task; a touch outside it cannot.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
	            dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			Log.i(LOG_TAG, "doInBackground");
			// Re-arms the once-per-refresh toast for error code 1.
			error_unavez = true;
			try {
				
				if (listaImagenes == null) {
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				}
				// Clearing first stops the new window from being appended to frames from an
				// earlier refresh.
				if (!listaImagenes.isEmpty()) {
					listaImagenes.clear();
				}
				solicitarDirecciones(numhoras);
				solicitarImagenes();				
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Runs on the UI thread after the fetch. It then checks for a frame newer than the
			// window and shows the newest one.
			dialog.dismiss();
			mostrarUltimaImagen();
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only DELETE_CACHE builds a dialog; any other id returns null. Confirming clears both the
		// memory cache and the disk cache.
		switch (id) {
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(RadarEKPPIActivity.this)
			.setIcon(R.drawable.ic_menu_delete)
			.setTitle(R.string.s_alert_dialog_two_buttons_title)
			.setMessage(R.string.s_alert_dialog_delCache)
			.setPositiveButton(R.string.s_alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mImageCache != null) {
								mImageCache.clearCaches();
								Toast.makeText(
										getApplicationContext(),
										R.string.s_alert_dialog_deletedCache,
										Toast.LENGTH_SHORT).show();
							}
						}
					})
			.setNegativeButton(R.string.s_alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/* User clicked Cancel */
						}
					}).create();
			break;
		default:
			break;

		}
		return dialog;
	}
	
	/**
	 * Inserts without checking for an existing row; the star click calls it only after
	 * checkFavoritos has found none.
	 */
	private void addFavoritos() {
		// Para Favoritos
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if (db != null) {
			db.execSQL("INSERT INTO Favoritos (pagina, activity) VALUES (?, ?)",
					new Object[] { pagina, activity });
			db.close();
		}				
	}

	/**
	 * True when at least one favourites row has this page name.
	 */
	private boolean checkFavoritos() {
		boolean contiene = false;
		// Para Favoritos
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		String[] args = new String[] { pagina };
		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?",
				args);
		if (c.moveToFirst()) {
			contiene = true;
		}
		c.close();
		db.close();
		return contiene;		
	}
	
	private void delFavorito() {
		// Para Favoritos
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if (db != null) {
			String[] args = new String[] { pagina };
			// Removes every row with this page name, so duplicate rows go too.
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}		
	}

	private void setUpAds() {
		// Creates a smart-size banner, adds it to the image layout and loads the first ad as the
		// screen is created.
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayoutImagen1);
	    layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder()
        .build();
		adView.loadAd(adRequest);
	}
	
}
