/*
 * Shows a sequence of hourly satellite images in a full-screen activity, with pan, pinch zoom and
 * a favorites star. A Refresh task builds one address per hour for the last numhores hours up to
 * the latest image, downloads each into a disk cache and then shows the newest frame. The static
 * listaImagenes is the shared state: Refresh clears and refills it on a worker thread,
 * handler_actualiza_mapa reads an index from it on the UI thread, and the play button's thread
 * posts each index in turn. Favorites are rows in a SQLite table keyed by the page name.
 */
package com.solnetix.meteoradares.radares.meteogalicia;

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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Most fields are static, so they outlive one instance and carry over to the next; onCreate resets
 * centrado and isShowingAnimation on each start.
 */
public class RadarGVisibleActivity extends TrackedActivity {

	/**
	 * True until the first frame is drawn; the handler then moves the image into place once and
	 * sets it false, so later frames keep the user's pan and zoom.
	 */
	private static boolean centrado;          
	private static float density;             
	private static Refresh refreshThread;
	/**
	 * Delay in milliseconds between frames, so with nine images one run of the animation takes
	 * about nine seconds.
	 */
	private static final int TIEMPOANIM = 1000;	
	/**
	 * Hours of history requested: with 8 the list holds nine images, one per hour from eight hours
	 * before the latest up to the latest.
	 */
	private static int numhores = 8;
	/**
	 * Addresses of listaImagenes in the same order, rebuilt by listaURL() after the address list
	 * is built and extended when a newer image is fetched.
	 */
	public static ArrayList<String> listaURL;
	private String LOG_TAG = this.getClass().getName();

	private ImageView mapa;
	private ImageButton btnPlay, btnFavorito, ibtnRefresh;

	/**
	 * A CopyOnWriteArrayList lets the animation thread iterate over a snapshot while Refresh or
	 * the reload thread changes the list. It can become null in onDestroy or when building
	 * addresses fails; doInBackground recreates it.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	private static String ultdireccion; 
	private static String activity ,np, pagina, hora; 
	static SharedPreferences settings; 
	private AdView adView;

	/**
	 * An image address is URI_IMAGEN, a two-digit day, URI_REL1, the time as HH-mm, then URI_REL2.
	 */
	public static final String URI_IMAGEN = "http://www.meteogalicia.es/datosred/satelite/ULTIMOS_30_DIAS/IMAGENES/Monthly/Day%20";
	public static final String URI_REL1 = "/webexterna_ColorHRV_%5B";
	public static final String URI_REL2 = "%5D.jpg";     
	/**
	 * Keeps the play button from starting a second animation thread; the thread sets it false when
	 * its loop ends.
	 */
	public static boolean isShowingAnimation = false;

	private float width, height;
	/**
	 * matrix is the transform applied to the image; savedMatrix holds it at the start of a
	 * gesture, and each move rebuilds matrix from it so changes don't pile up between events.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	static Rect bordes;
	
	static final int NONE = 0;    // Flag que indica la no pulsacion
	static final int DRAG = 1;    // Flag que indica el desplazamiento
	static final int ZOOM = 2;    // Flag que indica zoom
	int mode = NONE;    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarmeteogsat);

		settings 	= getSharedPreferences("perfil", Context.MODE_PRIVATE);
		// Read from the "perfil" preferences (0 if absent) and used only in the analytics event
		// label.
		np 			= String.valueOf(settings.getInt("np", 0));

		density     = getResources().getDisplayMetrics().density;
		centrado 	= true;
		pagina		= getString(R.string.s_bd_mg_visible);
		activity	= "com.solnetix.meteoradares.radares.meteogalicia.RadarGVisibleActivity";

		//Preparamos la cache de imagenes
		if (mImageCache == null) {
			mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		}

		setUpAds();

		setTitle(getString(R.string.s_tituloSatMGVis));
		isShowingAnimation=false;

		//Referenciacion UI					
		mapa 			    		= (ImageView)findViewById(R.id.mapa);
		btnPlay 			    	= (ImageButton)findViewById(R.id.btnPlay);
		btnFavorito 		    	= (ImageButton)findViewById(R.id.btnFavorito);
		ibtnRefresh			    	= (ImageButton)findViewById(R.id.btnRefresh);

		//Inicializacion
		hora ="";

		//Listener
		ibtnRefresh.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "MGalicia", String.valueOf(np)+" Visible", 1);
				if(isOnline()){
					try {
						// Both branches start a new task, because an AsyncTask instance can be
						// executed only once.
						if (refreshThread != null){
							refreshThread =null;
							refreshThread = new Refresh();
							refreshThread.execute();                        
						}else{  //entra por primera vez
							refreshThread = new Refresh();
							refreshThread.execute();
						}
					} catch (Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}	
				}else{
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
			}
		});

		// The star reflects whether a favorites row for this page already exists.
		if (checkFavoritos() ){
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);					
		} else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}

		btnFavorito.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (checkFavoritos() ){
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}else {
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);					
				}
			}
		});

		btnPlay.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A null list, after onDestroy or a failed refresh, starts no animation.
				if (listaImagenes != null){
					if (!isShowingAnimation){ 
						isShowingAnimation=true;
						mostrarAnimacion();
					}
				}else{
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}  
			}
		});             

		mapa.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				ImageView view = (ImageView) v;

				// ACTION_MASK removes the pointer index bits, so a second finger's down and up
				// match the POINTER cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {				
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;  							   					
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);										
					// A pinch starts only when the fingers are more than 12 px apart, since a
					// near-zero oldDist would make the scale ratio below blow up.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}															
					break;
				case MotionEvent.ACTION_UP:					
				// Lifting any finger ends the gesture, so lifting one of two fingers does not fall
				// back into a drag.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;                                                  
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						// The offset is measured from the down point and applied to the saved
						// matrix, so it is the total drag, not a step.
						matrix.postTranslate(event.getX()- start.x, event.getY() - start.y);														  
					}else if (mode == ZOOM) { 
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// Example: fingers 100 px apart at the start and 150 px now give a
							// scale of 1.5 around the midpoint.
							float scale = (newDist / oldDist); 
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				view.setImageMatrix(matrix);								
				return true; // indica que el evento fue manejado (false si quiero que el evento se siga propagando)
			}

			// Metodo para establecer la distancia entre los dos puntos pulsados
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			//Metodo para calcular el punto medio entre los dos puntos pulsados
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}

		});

		//Forzamos a que coja las imagenes la primera vez
		ibtnRefresh.performClick();
	}

	@Override
	protected void onPause() {
		// Sends queued analytics events before the screen goes to the background.
		EasyTracker.getTracker().dispatch();
		super.onPause();
	}

	@Override
	public void onDestroy(){
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled and its dialog dismissed, so it neither dismisses
		// a dialog of a window that is gone nor shows an image on this screen.
		if (refreshThread != null){
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		// The list is set to null only when it held items; an empty list stays as it is.
		if (listaImagenes != null){
			if(!listaImagenes.isEmpty()){
				listaImagenes.clear();
				listaImagenes = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Reads day, hour and minutes back out of the latest address at fixed character offsets, which
	 * hold only for the exact layout built by solicitarUltDireccion with the URI_ constants. It
	 * then steps forward one hour at a time from numhoras hours before that time, adding an Imagen
	 * per step, and adds the latest last. Example with numhoras 8 and latest 14:00: 06:00 through
	 * 13:00, then 14:00, nine entries.
	 */
	private void solicitarDirecciones(int numhoras) throws ParseException {
		String nxtDireccion;
		String ultDireccion = null;
		ultDireccion = solicitarUltDireccion();                 

		String strdia   = ultDireccion.substring(84, 86);
		String strhora  = ultDireccion.substring(110,112);
		String strminutos  = ultDireccion.substring(113,115);

		SimpleDateFormat sdfdia = new SimpleDateFormat("dd");
		SimpleDateFormat sdfhora = new SimpleDateFormat("HH-mm");

		try {

			Calendar cal = GregorianCalendar.getInstance();
			// Only day, hour and minute replace the current date's fields, so month and year are
			// today's.
			cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(strdia));
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strhora));
			cal.set(Calendar.MINUTE, Integer.valueOf(strminutos));           

			Date d = cal.getTime();

			Calendar caltemp = GregorianCalendar.getInstance();
			caltemp.setTime(d);
			// Calendar carries the subtraction across midnight and month starts; each address
			// takes its day from the shifted date.
			caltemp.add(Calendar.HOUR_OF_DAY, - numhoras);  
			
			Date dtemp = caltemp.getTime();

			// Both calendars come from the same instant d, so stepping one hour at a time meets
			// cal after numhoras steps; with 0 the loop doesn't run.
			while ( caltemp.compareTo(cal) != 0) {
				dtemp = caltemp.getTime();
				nxtDireccion = URI_IMAGEN + sdfdia.format(dtemp) + URI_REL1 + sdfhora.format(dtemp) + URI_REL2;
				listaImagenes.add(new Imagen(nxtDireccion ,dtemp));
				caltemp.add(Calendar.HOUR_OF_DAY, 1);
			}
			listaImagenes.add(new Imagen(ultDireccion ,d));  

			if (listaImagenes != null){
				listaURL = listaURL();
			} 
		} catch (Exception e) {
			Log.i(LOG_TAG, "Fallo al crear la lista de direcciones");
			listaImagenes = null;
		}
	}

	/**
	 * Fetches each image in list order; the first exception clears the list, so later steps see no
	 * partial set.
	 */
	private void solicitarImagenes(){
		try {
			for (Imagen imagen : listaImagenes) {
				cogerFoto(imagen);
			}
		} catch (Exception e) {
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}      
	}

	/**
	 * Address for two hours before the current hour with minutes at 0. Example: at 15:47 the
	 * minute becomes 0, giving 15:00, then 13:00; just after midnight the day is the previous one.
	 */
	private String solicitarUltDireccion(){
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(Calendar.MINUTE, 0);

		SimpleDateFormat sdfdia = new SimpleDateFormat("dd");
		SimpleDateFormat sdfhora = new SimpleDateFormat("HH-mm");

		cal.add(Calendar.HOUR_OF_DAY, - 2 );
		cal.add(Calendar.MINUTE, 0 );
		Date date = cal.getTime();
		return URI_IMAGEN + sdfdia.format(date) + URI_REL1 + sdfhora.format(date) + URI_REL2;               
	}

	/**
	 * The thread only posts indexes, one per TIEMPOANIM; drawing happens in handler_actualiza_mapa
	 * on the UI thread. The loop reads a snapshot of the list, so the frame count is fixed for one
	 * run.
	 */
	private void mostrarAnimacion() {   
		Thread animacion = new Thread() {
			@Override
			public void run() {
				try{
					int x = 0;
					for (Imagen imagen : listaImagenes ) {
						handler_actualiza_mapa.sendEmptyMessage(x);  
						x++;
						try {
							sleep(TIEMPOANIM);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}catch(Exception e2){
							e2.printStackTrace();
						}
					} 
				}catch(Exception e){
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}       
				// Cleared after the loop so the play button can start a new run.
				isShowingAnimation = false;
			}       
		};

		animacion.start();
	}

	/**
	 * Returns true when the image is already in the disk cache or has just been downloaded; the
	 * bitmap serves only as a presence check. If img is no longer in the list, indexOf gives -1
	 * and set throws IndexOutOfBoundsException.
	 */
	private Boolean cogerFoto(final Imagen img) {
		String url = img.getUrl();
		Bitmap bitmap = null;
		Boolean capturada = false;
		File f = null;

		if(mImageCache!=null){
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		}

		if (bitmap == null){
			f = this.downloadBitmap(getApplicationContext(), url);
		}

		if (bitmap != null || f != null){    
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}

		// The bitmap was needed only for the check, so its pixel memory is freed right away.
		if (bitmap != null){    
			bitmap.recycle();
		}       

		return capturada;
	}    

	/**
	 * Created on the UI thread, so downloadBitmap can ask for the toast from a worker thread.
	 */
	private final Handler handler_error_captura = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what){                                      
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles),Toast.LENGTH_LONG).show(); 
				break;  
			}                               
			super.handleMessage(msg);   
		}
	};

	/**
	 * msg.what is the index into listaImagenes; msg.obj is null on a first request, or a File or
	 * the address string when a background download returns.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {

		public void handleMessage(Message msg) {
			try  {
				if (!listaImagenes.isEmpty()){                                          
					Imagen imagen = listaImagenes.get(msg.what);                                           
					Bitmap imagenmapa = null;
					String url = imagen.getUrl();

					// Lookup order is memory cache, then disk cache, then network, off the UI
					// thread: the same index then comes back with the file (or the URL, if the
					// download failed) in obj. A freshly downloaded file is reread from disk and put
					// into the memory cache for later frames.
					imagenmapa = mImageCache.getBitmapFromMemCache(url); 
					if (imagenmapa == null) 
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					if (imagenmapa == null && msg.obj == null) {
						final int posicion = msg.what;
						final String direccion = url;
						new Thread() {
							@Override
							public void run() {
								File f = downloadBitmap(getApplicationContext(), direccion);
								handler_actualiza_mapa.obtainMessage(posicion, f != null ? f : direccion).sendToTarget();
							}
						}.start();
						return;
					}
					if (imagenmapa == null) {
						// A String in obj means the download failed, so this frame draws nothing.
						File f = msg.obj instanceof File ? (File) msg.obj : null;
						if (f != null) {
							imagenmapa = mImageCache.getBitmapFromDiskCache(url);
							if(imagenmapa != null) 
								mImageCache.addBitmapToCache(url, imagenmapa);
						}
					}               

					if (imagenmapa != null) {
						width = mapa.getWidth();
						height = mapa.getHeight();
						// Equal sides count as landscape.
						String position = width < height ? "portrait" : "landscape";
						try {
							// resize returns the unscaled bitmap if scaling fails.
							imagenmapa = resize(density, width, height, imagenmapa, position);
						} catch (OutOfMemoryError error) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							error.getStackTrace();
						}

						if (imagenmapa != null) {
							// The title shows the image time plus two hours, as getHoraImagen
							// computes.
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							setTitle(hora + "  " + getString(R.string.s_tituloSatMGVis));
							mapa.setImageBitmap(imagenmapa);

							if (centrado==true)       {
								float dx = 0;
								float dy = 0;
								if (position.equals("portrait")) {
									// Portrait shifts by 0.3 of the spare width. Example: view 720
									// wide and image 1200 wide after scaling gives dx = -144, so
									// the strip from 144 to 864 is shown; landscape centers both
									// ways.
									dx= (float) ((mapa.getWidth()- imagenmapa.getWidth())*0.3);
									dy= (mapa.getHeight() - imagenmapa.getHeight())/2 ;
								} else if (position.equals("landscape")) {
									dx= (mapa.getWidth()- imagenmapa.getWidth())/2;
									dy= (mapa.getHeight() - imagenmapa.getHeight())/2 ;
								}                                         
								matrix.postTranslate(dx, dy);
								mapa.setImageMatrix(matrix);	                                                                       
								centrado=false;
							}    
						}                                  
					}                                               
				}
			} catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			} catch (Exception e1) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e1.printStackTrace();
			}             
		}
	};

	/**
	 * After each refresh, compares the address computed now with the last one in the list: if
	 * equal, that frame is shown; if the hour has moved on, the new address is appended and
	 * fetched on a thread and shown as the last index when it arrives.
	 */
	private void mostrarUltimaImagen(){
		try{
			if (!listaImagenes.isEmpty()){
				ultdireccion = solicitarUltDireccion();
				if (ultdireccion.equals(listaImagenes.get(listaImagenes.size()-1).getUrl())){
					handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
					System.out.println("Es igual");
				} else {
					try {
						final Imagen nueva = new Imagen(ultdireccion);
						listaImagenes.add(nueva);
						Thread tRecarga = new Thread(){
							@Override
							public void run() {
								// A refresh can clear the list meanwhile: the new image is held
								// here, and a failure ends only this thread.
								try {
									Boolean capturar = cogerFoto(nueva);
									if (capturar){
										handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
										// Keeps listaURL in step with the appended image.
										listaURL.add(ultdireccion);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								super.run();
								System.gc();
							}                       
						};
						tRecarga.start();
					} catch (Exception e) {
						e.printStackTrace();
					}    
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al recargar la imagen");
		}
	}  

	/**
	 * Parses the 13 characters from offset 53 as yyyyMMdd_HHmm and adds two hours; returns null
	 * for a null address or when parsing fails.
	 */
	private Date getDateImagen(String direccion){
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");

		if (direccion != null ){      
			if (direccion.length() > 52){
				String str = direccion.substring(53, 66);           

				try {
					date = sdf.parse(str);
					date.setHours(date.getHours() + 2);
				} catch (ParseException e) {
					e.printStackTrace();
					Log.i(LOG_TAG, "Fallo al parsear la hora");
					date = null;
				}
			}
		}
		return date;
	}

	/**
	 * Adds two hours before formatting. Example: an image dated 10:00 gives "12:00".
	 */
	private String getHoraImagen(Date date){    
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.HOUR_OF_DAY, 2 );
		date = cal.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}

	/**
	 * Uses one factor for both axes: the view height over the image height in portrait, the view
	 * width over the image width in landscape. Example: a 1000×800 image in a 720×1280 portrait
	 * view gets 1280/800 = 1.6 and becomes 1600×1280, wider than the view.
	 */
	public Bitmap resize(float density, float nuevoancho, float nuevoalto,
			Bitmap imagenmapa, String position) {

		float anchooriginal = imagenmapa.getWidth();
		float altooriginal = imagenmapa.getHeight();

		float anchonuevo = nuevoancho;
		float altonuevo = nuevoalto;

		float scaleWidth =0;   
		float scaleHeight = 0;

		if (position.equals("portrait")) {
			scaleHeight = altonuevo / altooriginal;
			scaleWidth = scaleHeight;
		} else if (position.equals("landscape")) {
			scaleWidth = anchonuevo / anchooriginal;          
			scaleHeight = scaleWidth;   
		}       

		Matrix matrixmapa = new Matrix();
		matrixmapa.postScale(scaleWidth, scaleHeight);  

		try {          
			// On OutOfMemoryError or another exception the unscaled bitmap is returned.
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0, imagenmapa.getWidth(),imagenmapa.getHeight(), matrixmapa, true);
		} catch (OutOfMemoryError oomError) {
			System.out.println("Error de memoria");
			oomError.getStackTrace();             
		} catch(Exception e){
			e.printStackTrace();
		}
		return imagenmapa;
	}

	/**
	 * 	Tag usado para los logs
	 */
	private static final String TAG = "ImageFetcher";

	/**
	 * 	Tamano maximo de la cache en disco
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	/**
	 * 	Directorio destino de la cache en disco
	 */
	private static final String IMAGE_CACHE_DIR = "images";
	private static ImageCache mImageCache;
	/**
	 * 	Procedo a descargar el bitmap y lo me lo echo a la cache en disco
	 * @param context
	 *          Contexto actual
	 * @param url
	 *          URL de las imagenes que debo cargar
	 */
	public File downloadBitmap(Context context, String url) {

		// Returns the cache file for url, at once if the cache holds the key, otherwise after
		// streaming the response into it; null on failure. It opens the cache on each call and
		// runs on worker threads in this class.
		File getCache = null;
		// Open the cache
		final File httpCacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(context, httpCacheDir, IMAGE_CACHE_SIZE);
		// The path comes from the url, so one address always maps to the same file.
		final File cacheFile = new File(cache.createFilePath(url));

		if (cache.containsKey(url)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + url);
			return cacheFile;
		} else {
			Log.d(TAG, "downloadBitmap - downloading - " + url);
		}

		Utils.disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;

		try {                    
			final URL getUrl = new URL(url);
			urlConnection = (HttpURLConnection) getUrl.openConnection();
			final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);

			out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);                

			int b;
			// Copies byte by byte; both buffered streams keep this from hitting the network or
			// disk per byte.
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			return cacheFile;

		} catch (FileNotFoundException ex) {
			Log.e(TAG, "Error in downloadBitmap - " + ex);
			ex.printStackTrace();
			handler_error_captura.sendEmptyMessage(1); 
			getCache = null;

		}catch (final IOException e) {
			Log.e(TAG, "Error in downloadBitmap s- " + e);
			// A partly written file would pass for a cached image, so it is deleted.
			cacheFile.delete();
			getCache = null;

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap t- " + e);
					getCache = null;
				}
			}
		}		
		// Reached only after a catch, so the result is null.
		return getCache;
	}

	public boolean isOnline() {
		ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True when a network is connected or connecting; without an active network the refresh
		// shows an alert instead.
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces listaURL with a new list each call rather than adding to it.
	 */
	public static ArrayList<String> listaURL(){
		listaURL = new ArrayList<String>();
		for (Imagen imagen : listaImagenes) {
			listaURL.add(imagen.getUrl());
		}
		return listaURL;            
	}

	/**
	 *  Accion en caso de solicitar mensaje para borrar cache
	 */ 
	private static final int DELETE_CACHE = 0;
	/**
	 * Id DELETE_CACHE builds a confirm dialog whose OK button clears both caches of mImageCache.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(RadarGVisibleActivity.this)
			.setIcon(R.drawable.ic_menu_delete)
			.setTitle(R.string.s_alert_dialog_two_buttons_title)
			.setMessage(R.string.s_alert_dialog_delCache)
			.setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					if(mImageCache!=null) {
						mImageCache.clearCaches();
						Toast.makeText(getApplicationContext(),R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
					}                   
				}
			}).setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					/* User clicked Cancel */
				}
			})
			.create();        
			break;
		}
		return dialog;
	}  

	/**
	 * onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker: it clears
	 * the list, builds the addresses and downloads all images, then the latest one is shown. The
	 * dialog is a field so onDestroy can dismiss it.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {

		ProgressDialog dialog = new ProgressDialog(RadarGVisibleActivity.this);
		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				// Back dismisses the dialog, but the download keeps running.
				dialog.setCancelable(true);                    
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}                       
		}
		@Override
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG, "doInBackground");
			try {
				// Null after onDestroy or a failed refresh.
				if (listaImagenes==null){
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				} 
				if (!listaImagenes.isEmpty()){
					listaImagenes.clear();
				}
				solicitarDirecciones(numhores);
				solicitarImagenes();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * AsyncTask skips this after cancel, so a cancelled refresh shows no image.
		 */
		protected void onPostExecute(Void unused) {
			dialog.dismiss();
			mostrarUltimaImagen();
		}
	}  

	/**
	 * Stores the page name with this activity's class name; checkFavoritos matches on the page
	 * name alone.
	 */
	private void addFavoritos(){
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db!=null){
			// The values are bound to the ? placeholders, not joined into the SQL text.
			db.execSQL("INSERT INTO Favoritos (pagina, activity) " + "VALUES (?, ?)", new Object[] {pagina, activity});
			db.close();
		}
	}

	private boolean checkFavoritos(){

		boolean contiene = false;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		String[] args = new String[] {pagina};

		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);
		// moveToFirst is true when at least one row matched.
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
		if(db!=null){
			String where = "pagina=?";
			String[] whereArgs = new String[] {pagina}; 
			// Removes every row with this page name, duplicates included.
			db.delete("Favoritos", where, whereArgs);
			db.close();
		}
	}

	/**
	 * Adds a smart banner to the rlayout view and starts loading it; it takes no space until an ad
	 * arrives.
	 */
	private void setUpAds() {
        // Create an ad.
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.SMART_BANNER);
        
        // Add the AdView to the view hierarchy. The view will have no size
        // until the ad is loaded.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
        layout.addView(adView);
        
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        
    }

}
