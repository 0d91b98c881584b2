/*
 * Shows the last hours of MeteoGalicia infrared satellite images, one per hour, in a full-screen
 * view that can be dragged, pinch-zoomed and played as an animation. Opening the screen clicks the
 * refresh button, which starts Refresh. Its background step builds the hourly URL list into the
 * shared static listaImagenes and fills the disk cache through cogerFoto and downloadBitmap, and
 * afterwards mostrarUltimaImagen shows the newest entry. Each display goes through
 * handler_actualiza_mapa: it takes a list index, loads the bitmap from the memory or disk cache
 * (downloading it on a worker thread if absent), scales it to the view and applies the matrix that
 * the touch listener also edits. The play button sends those indexes one per second from a thread,
 * and the star button adds or removes this screen in a SQLite favourites table.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity tracked through TrackedActivity. Most of its state is static, so the image list, the
 * Refresh task and the centring flag are shared by every instance and outlive a single screen.
 */
public class RadarGInfrarrojosActivity extends TrackedActivity {
	private String LOG_TAG = getClass().getName();
	/**
	 * Images of the current sequence, oldest first and newest last. It is a copy-on-write list, so
	 * the animation thread and the handler can iterate or index it while a Refresh or a download
	 * thread clears it or appends to it. Refresh creates a new one when onDestroy or a failed
	 * solicitarDirecciones has set it to null.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	/**
	 * URLs of listaImagenes in the same order, rebuilt by listaURL() and extended when
	 * mostrarUltimaImagen appends a newer image.
	 */
	public static ArrayList<String> listaURL;
	/**
	 * An image URL is URI_IMAGEN + two-digit day + URI_REL1 + HH-mm + URI_REL2. URI_IMAGEN is 84
	 * characters long and URI_REL1 is 25, which fixes the offsets that solicitarDirecciones reads
	 * back.
	 */
	public static final String URI_IMAGEN = "http://www.meteogalicia.es/datosred/satelite/ULTIMOS_30_DIAS/IMAGENES/Monthly/Day%20";
	public static final String URI_REL1 = "/webexterna_ColorIR87_%5B";
	public static final String URI_REL2 = "%5D.jpg";
	/**
	 * Set while the play thread is sending frames; static, so it is shared across instances.
	 */
	public static boolean isShowingAnimation = false;
	/**
	 * Task of the latest refresh, kept so that onDestroy can cancel it and dismiss its dialog.
	 */
	private static Refresh refreshThread;
	private static String pagina,np;
	private static String hora;
	private static String ultdireccion;
	/**
	 * numhores is how many hourly images precede the newest one; TIEMPOANIM is how many
	 * milliseconds each frame stays on screen during the animation.
	 */
	private static int numhores = 8, TIEMPOANIM=1000;
	/**
	 * True until the first image is drawn after onCreate; handler_actualiza_mapa then offsets the
	 * matrix once and clears it.
	 */
	private static boolean centrado;
	static SharedPreferences settings;
	static Rect bordes;
	private ImageButton btnPlay;
	private ImageButton btnFavorito;
	private ImageButton ibtnRefresh;
	private ImageView mapa;
	private static float density;
	private float height;
	private float width;
	private static String activity;
	
	private static final String IMAGE_CACHE_DIR = "images";
	private static final String TAG = "ImageFetcher";
	private static ImageCache mImageCache;
	/**
	 * 10 MB, the size limit passed to DiskLruCache.openCache in downloadBitmap.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024*1024*10; //10MB
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	private static final int DELETE_CACHE = 0;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
		        WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN 
		);
		setContentView(R.layout.radarmeteogsat);
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		
		// Analytics label taken from the "np" preference; it is 0 when none was stored.
		np = String.valueOf(settings.getInt("np", 0));
		density = getResources().getDisplayMetrics().density;
		centrado = true;
		pagina = getString(R.string.s_bd_mg_infrarrojos);
		// Class name stored with pagina in the favourites table.
		activity = "com.solnetix.meteoradares.radares.meteogalicia.RadarGInfrarrojosActivity";
		
		// Memory and disk cache of decoded images in the images directory, read by cogerFoto and
		// handler_actualiza_mapa.
		mImageCache = new ImageCache(this,IMAGE_CACHE_DIR);
		
		setUpAds();
		
		setTitle(getString(R.string.s_tituloSatMGInfr));
		isShowingAnimation = false;
		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);	
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		hora = "";
		
		// Each click starts a new Refresh, because an AsyncTask instance can run only once; when
		// offline an alert is shown instead. The performClick call at the end of onCreate runs
		// this once, so the screen loads as it opens.
		ibtnRefresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "MGalicia Infrarrojos", np+" Infrarrojos", 1);
				if(isOnline()){
					try {
						if(refreshThread != null){
							refreshThread = null;
							refreshThread = new Refresh();
							refreshThread.execute();
						}
						else {
							refreshThread = new Refresh();
							refreshThread.execute();
						}
					} catch (Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				}
			    else
			    	//No hay conexión a Internet disponible
			    	AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
			}
				
		});
		
		// The star shows whether a favourites row with this screen's pagina exists.
		if(checkFavoritos())
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		else
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		
		btnFavorito.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(checkFavoritos()){
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}
				else{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}			
		});
		
		btnPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A click while frames are still being sent is ignored; the animation thread
				// clears the flag when it finishes.
				if(listaImagenes != null){
					if(!isShowingAnimation){
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG,"No hay imagenes que mostrar");
				}
			}			
		});
		
/************** Se crea el listener para el movimiento del mapa ***************/		
		mapa.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        ImageView view = (ImageView) v;
		        // ACTION_MASK strips the pointer index, so second-finger down and up events match
		        // the cases below.
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		         
		        // One finger: the matrix and the touch point are saved so that moves are measured
		        // from the start of the gesture.
		        case MotionEvent.ACTION_DOWN:
		            savedMatrix.set(matrix);
		            start.set(event.getX(), event.getY());
		            mode = DRAG;
		            break;
		         
		        case MotionEvent.ACTION_POINTER_DOWN:
		            oldDist = spacing(event);
		            // A second finger switches to zoom only if the fingers are more than 12 px
		            // apart, which keeps the scale ratio below from dividing by a near-zero
		            // distance.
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
		         
		        // Each move rebuilds from savedMatrix, so the transform is relative to where the
		        // gesture began and is not summed event by event.
		        case MotionEvent.ACTION_MOVE:
		            if (mode == DRAG) {
		                matrix.set(savedMatrix);
		                matrix.postTranslate(event.getX() - start.x, event.getY()
		                        - start.y);
		            } else if (mode == ZOOM) {
		                float newDist = spacing(event);
		                if (newDist > 12f) {
		                    matrix.set(savedMatrix);
		                    // Pinch ratio about the midpoint of the fingers: fingers that started
		                    // 100 px apart and are now 150 px apart give a scale of 1.5.
		                    float scale = newDist / oldDist;
		                    matrix.postScale(scale, scale, mid.x, mid.y);
		                }
		            }
		            break;
		    }
		     
		    // Returning true consumes the event, so the view keeps receiving the rest of the
		    // gesture.
		    view.setImageMatrix(matrix);
		    return true;
		    }

		    // Distance between the first two pointers.
		    private float spacing(MotionEvent ev) {
		        float x = ev.getX(0) - ev.getX(1);
		        float y = ev.getY(0) - ev.getY(1);
		        return FloatMath.sqrt(x * x + y * y);
		    }

		    // Midpoint of the first two pointers, written into point.
		    private void midPoint(PointF point, MotionEvent event) {
		        float x = event.getX(0) + event.getX(1);
		        float y = event.getY(0) + event.getY(1);
		        point.set(x / 2, y / 2);
		    }
		});
/**************** FIN del listener para el movimiento del mapa ***************/
		ibtnRefresh.performClick();
	}

	/**
	 * Current image transform, shared by the touch listener and the one-time centring in
	 * handler_actualiza_mapa; savedMatrix is its copy at the start of a gesture.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// Se definen las opciones del movimiento
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Gesture state set by the touch listener: DRAG after one finger, ZOOM after a second finger,
	 * NONE once any finger is lifted.
	 */
	int mode = NONE;

	// Variables del tipo punto para el zoom
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Distance between the fingers when the pinch began, the denominator of the zoom scale.
	 */
	float oldDist = 1f;

	/**
	 * Sends queued analytics events before the activity leaves the foreground.
	 */
	@Override
	protected void onPause(){
		EasyTracker.getTracker().dispatch();
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		Log.i(LOG_TAG,"onDestroy");
		// A refresh still running is cancelled and its dialog dismissed, so it neither dismisses
		// a dialog of a window that is gone nor shows an image on this screen.
		if(refreshThread != null){
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		// The static list is dropped, so the next Refresh starts from a new list.
		if(listaImagenes!=null && !listaImagenes.isEmpty()){
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}
	
/**
 * Metodo que solicita las direcciones de las imagenes a mostrar y genera las direcciones de las imagenes anteriores.
 */
	private void solicitarDirecciones(int numhoras) throws ParseException{
		String ultDireccion, strdia, strhora,strminutos;
		Date d;

		// The newest URL is built from the clock, then its day, hour and minutes are cut back out
		// at the offsets 84, 111 and 114, which the prefix lengths fix.
		ultDireccion = solicitarUltDireccion();

		strdia = ultDireccion.substring(84,86);
		strhora = ultDireccion.substring(111,113);
		strminutos = ultDireccion.substring(114,116);

		SimpleDateFormat  sdfdia = new SimpleDateFormat("dd");
		SimpleDateFormat sdfhora = new SimpleDateFormat("HH-mm");
		
		try{
			Calendar cal, caltemp;
			
			// Year and month stay those of the current date, and the seconds and milliseconds of
			// now are kept, so d and every earlier step share them.
			cal = GregorianCalendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH,Integer.valueOf(strdia));
			cal.set(Calendar.HOUR_OF_DAY,Integer.valueOf(strhora));
			cal.set(Calendar.MINUTE,Integer.valueOf(strminutos));
			
			d = cal.getTime();

			// Starts numhoras hours before d and steps forward one hour at a time until it equals
			// cal, adding one entry per step. With numhoras 8 and a newest image at 14:00 on day
			// 05, the entries run from 06:00 to 13:00, and the 14:00 one is appended below, nine
			// in all, oldest first.
			caltemp = GregorianCalendar.getInstance();
			caltemp.setTime(d);
			caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
			Date dtemp;
			
			while(caltemp.compareTo(cal)!=0){
				dtemp = caltemp.getTime();
				// The day is formatted from each step's own time, so steps before midnight use the
				// previous day's folder.
				String nxtDireccion = URI_IMAGEN+sdfdia.format(dtemp)+URI_REL1+sdfhora.format(dtemp)+URI_REL2;
				listaImagenes.add(new Imagen(nxtDireccion,dtemp));
				caltemp.add(Calendar.HOUR_OF_DAY,+1);
			}
			
			listaImagenes.add(new Imagen(ultDireccion,d));

			if(listaImagenes != null)
				listaURL = listaURL();
		}catch(Exception e){
			// A failure discards the list by setting it to null; Refresh creates a new one on its
			// next run.
			Log.i(LOG_TAG,"Fallo al crear la lista de direcciones");
			listaImagenes = null;
		}
	}

/**
 * Metodo que solicita las imagenes pedidas y las guarda en el SD.
 */
	private void solicitarImagenes(){
	
		try{
			// Finds or downloads each image in order. One exception stops the loop and empties the
			// whole list.
			for(Imagen imagen : listaImagenes){
				cogerFoto(imagen);				
			}
		}catch(Exception e){
			listaImagenes.clear();
			Log.i(LOG_TAG,"Fallo al coger imagen");
			e.getStackTrace();
		}

	}


/**
 * Metodo que guarda en un String la URL de la ultima imagen actualizada.
 */
	private String solicitarUltDireccion(){

		Date d;
		Calendar cal;

		cal = GregorianCalendar.getInstance();
		// The newest image is taken to be the one from the previous whole hour. At 14:37 this
		// gives hour 13-00 of the same day, and at 00:20 on day 06 it gives day 05, 23-00.
		cal.set(Calendar.MINUTE,0);

		SimpleDateFormat sdfdia = new SimpleDateFormat("dd");
		SimpleDateFormat sdfhora = new SimpleDateFormat("HH-mm");

		cal.add(Calendar.HOUR_OF_DAY, -1);
		cal.add(Calendar.MINUTE, 0);

		d = cal.getTime();

		return URI_IMAGEN+sdfdia.format(d)+URI_REL1+sdfhora.format(d)+URI_REL2;
	}

/**
 * Metodo que muestra las imagenes una tras otra, un segundo cada una.
 */
	private void mostrarAnimacion(){

		Thread animacion = new Thread(){
			public void run(){
				try{
					int i = 0;
					// The for-each runs over a snapshot of the copy-on-write list, so the number
					// of frames is fixed when playing starts. Each index goes to
					// handler_actualiza_mapa, which draws on the UI thread, and the thread sleeps
					// TIEMPOANIM ms between frames.
					for(@SuppressWarnings("unused") Imagen imagen : listaImagenes){
						handler_actualiza_mapa.sendEmptyMessage(i++);
						try {sleep(TIEMPOANIM);} 
						catch (InterruptedException e) {e.printStackTrace();}
						catch (Exception e) {e.printStackTrace();}
					}
				}catch(Exception e){
					Log.i(LOG_TAG,"Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}
				// Cleared after the last frame, so the play button can start a new run.
				isShowingAnimation = false;
			}
		};		
		animacion.start();
	}

/**
 * Metodo que coge una imagen de la url indicada en el parametro y la guarda en el SD.
 * @param img
 * @return
 */
	private Boolean cogerFoto(Imagen img){
		// Counts as captured if the image is already in the disk cache or downloadBitmap returns a
		// file. The decoded bitmap serves only to check presence and is recycled at the end.
		Bitmap bitmap = null;
		String url = img.getUrl();
		File f = null;
		Boolean capturada = false;

		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromDiskCache(url);            
		}
		if (bitmap == null) {
			f = downloadBitmap(getApplicationContext(), url);  
		}
		
		if(bitmap != null || f != null){
			listaImagenes.set(listaImagenes.indexOf(img), img);        	
			capturada = true;
		}
		
		if(bitmap!=null)
			bitmap.recycle();

		return capturada;
	}





/**
 * Metodo que comprueba si la última imagen guardada es la última actualizada por MeteoGalicia,
 * si es asi la muestra, en caso contrario la añade a la lista y la muestra.
 */
	private void mostrarUltimaImagen(){
		Thread thImagenes;

		try{
			// An empty list leaves the screen unchanged. A null list ends in the catch below,
			// which only logs.
			if(!listaImagenes.isEmpty()){
				ultdireccion = solicitarUltDireccion();
				// The clock is read again because the hour may have turned during the refresh. If
				// the newest URL still matches the last entry it is shown at once; otherwise it is
				// appended and fetched on a thread.
				if (ultdireccion.equals(listaImagenes.get(listaImagenes.size()-1).getUrl())){
					handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
					System.out.println("Es igual");
				}
				else{
				    try{
				    	final Imagen nueva = new Imagen(ultdireccion);
				    	listaImagenes.add(nueva);
						thImagenes = new Thread()
	                    {
	                        @Override
	                        public void run() {
	                        	// A refresh can clear the list meanwhile: the new image is held
	                        	// here, and a failure ends only this thread.
	                        	try{
	                        		Boolean capturar = cogerFoto(nueva);
	                        		if(capturar){
	    								// Index size-1 is read after the download has finished.
	    								handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
	    								listaURL.add(ultdireccion);
	                        		}
	                        	}catch(Exception e){e.printStackTrace();}
	                        	super.run();
	                            System.gc();
	                        }
	                    };
	                    thImagenes.start();
				    }catch(Exception e){e.printStackTrace();}
				}
			    
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG,"Fallo al recargar la imagen");
		}
	}

/**
 * Metodo que consigue la fecha y la hora de la imagen pasada como parametro.
 * @param direccion
 * @return
 */
	private Date getDateImagen(String direccion){
		Date date = null;
		// Reads 13 characters from offset 53 as yyyyMMdd_HHmm in UTC. A parse failure gives null,
		// and so does a null or short address.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		String str;

		if(direccion != null && direccion.length()>52){
			str = direccion.substring(53,66);

			try {
				date = sdf.parse(str);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.i(LOG_TAG,"Fallo al parsear la hora");
				date = null;
			}
		}
		return date;
	}

/**
 * Metodo que coge la fecha-hora de la imagen y le suma 2 horas.
 * @return
 */
	private String getHoraImagen(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The title time is the image time plus two hours, formatted HH:mm, so 13:00 becomes
		// 15:00.
		cal.add(Calendar.HOUR_OF_DAY, +2);
		date = cal.getTime();
		SimpleDateFormat sdfhora = new SimpleDateFormat("HH:mm");
		return sdfhora.format(date);
	}

	/*
	 * Se define el Handler que recibe el mensaje de MostrarAnimacion() para dibujar la nueva imagen arriba.
	 */
	private final Handler handler_actualiza_mapa = new Handler(){
		// Draws image number msg.what of listaImagenes. Every display path (animation, refresh and
		// newest image) ends here on the UI thread.
		@Override
		public void handleMessage(Message msg)
		{
			String position;
			String url;
			try{
				if(!listaImagenes.isEmpty()){

					Imagen imagen = listaImagenes.get(msg.what);
					url = imagen.getUrl();
					// The memory cache is tried first, then the disk cache.
					Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);
					if (imagenmapa == null) { 
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}
					// A missing image is downloaded off the UI thread, which sends the same index
					// again with the file (or the URL, if the download failed) in obj.
					if(imagenmapa==null && msg.obj==null){
						final int posicion = msg.what;
						final String direccion = url;
						new Thread(){
							public void run(){
								File f = downloadBitmap(getApplicationContext(), direccion);
								handler_actualiza_mapa.obtainMessage(posicion, f!=null ? f : direccion).sendToTarget();
							}
						}.start();
						return;
					}
					// Second pass: a File in obj means the download succeeded, so the disk cache
					// is read again and the bitmap is kept in memory for later frames. A String in
					// obj means the download failed, so nothing is drawn and no further download
					// is started.
					if(imagenmapa==null){
						File f = msg.obj instanceof File ? (File) msg.obj : null;
						if (f!=null) {
							imagenmapa = mImageCache.getBitmapFromDiskCache(url);
							
							if(imagenmapa!=null){
								mImageCache.addBitmapToCache(url, imagenmapa);
							}
						}
					}
					if (imagenmapa != null) {
						width = mapa.getWidth();
						height = mapa.getHeight();
						
						// Portrait or landscape is decided from the shape of the view, not of the
						// device, and chooses which side resize fits.
						if(width < height) position="portrait";
						else position = "landscape";
						try{
							imagenmapa = resize(density, width, height, imagenmapa, position);
						}
						catch(OutOfMemoryError oom){
							Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();							
						}
					
						if(imagenmapa != null){
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							setTitle(hora+"  "+getString(R.string.s_tituloSatMGInfr));
							
							mapa.setImageBitmap(imagenmapa);
							
							// Runs once after onCreate. In landscape the image is centred; in
							// portrait it is centred vertically and shifted by 80% of the width
							// difference, so a view 480 wide and an image 1000 wide give dx -416.
							// The offset is posted onto the shared matrix, so later drags start
							// from it.
							if (centrado) {
								float dx = 0;
								float dy = 0;
								if (position.equals("portrait")) {
									dx = (float) ((mapa.getWidth() - imagenmapa.getWidth()) * 0.8);
									dy = (mapa.getHeight() - imagenmapa.getHeight()) / 2;
								} else if (position.equals("landscape")) {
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
			} catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			}catch(Exception e){
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};

/**
 * Metodo que redimensiona una imagen bitmap.
 * @param newWidth
 * @param newHeight
 * @param imagenmapa
 * @return
 */
	public Bitmap resize(float density, float newWidth, float newHeight, Bitmap imagenmapa, String position){
		
		Bitmap bitmapOrig = imagenmapa;
		float width= 0;
		float height=0;
		float scaleWidth=0;
		float scaleHeight=0;
		
		// Uniform scale: portrait fits the image height to newHeight and landscape fits its width
		// to newWidth. A 400 px tall image in a portrait view 800 px tall gets a scale of 2.0.
		if(position.equals("portrait")){
			height = newHeight;
			scaleHeight = height / imagenmapa.getHeight();
			scaleWidth = scaleHeight;
			
		}
		else if(position.equals("landscape")){
			width = newWidth;
			scaleWidth = width / imagenmapa.getWidth();
			scaleHeight = scaleWidth;
		}
		
		
		Matrix matrixmapa = new Matrix();//create a matrix object

		//resize the bit map
		matrixmapa.postScale(scaleWidth, scaleHeight);
		// On OutOfMemoryError or another exception the unscaled bitmap is returned.
		try{
			//recreate the new Bitmap and set it back
			bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0,bitmapOrig.getWidth(),  bitmapOrig.getHeight(), matrixmapa, true);
		}  
		catch(OutOfMemoryError out){System.out.println("Error de memoria");out.getStackTrace();}
		catch(Exception e){e.printStackTrace();}

		return bitmapOrig;
	}


	/**
	 * The main process to cache images.
	 */
	public File downloadBitmap(Context context, String urlString) {        
		// Returns the cache file if this URL is already cached. Otherwise it downloads the URL
		// into the file and returns it only after a complete copy. On an IOException it deletes
		// the file and returns null.
		final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		// The cache is opened on each call with the 10 MB limit, and the file path for each URL
		// comes from cache.createFilePath.
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
		File cacheFile = new File(cache.createFilePath(urlString));
		
		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
		} 
		else {
			Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			Utils.disableConnectionReuseIfNecessary();
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;

			try {
				final URL url = new URL(urlString);
				try {
					// A FileNotFoundException while opening the connection makes
					// handler_error_captura show a toast on the UI thread; each caller of this
					// method runs on a background thread.
					urlConnection = (HttpURLConnection) url.openConnection(); 
				}
				catch (FileNotFoundException e) {
					Log.e(TAG, "Error in downloadBitmap - " + e);
					e.printStackTrace();
					//Mostrar mensaje en UI avisando
					handler_error_captura.sendEmptyMessage(1);
				}
				
				InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
				out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
				int b;
				// Copies one byte at a time; the 8 KB buffers keep each byte from going straight
				// to the network or the disk.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				// The finally block runs before the caller receives the file, so the output has
				// been flushed and closed by then.
				return cacheFile;

			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				// A partly written file would pass for a cached image, so it is deleted.
				cacheFile.delete();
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
			// Reached only after a failed download, so the method returns null.
			cacheFile = null;
		}
		
		return cacheFile;
	}

	
	/*
	 * Se define el Handler que recibe el mensaje de downloadBitmap() para mostrar error de captura.
	 */
		private final Handler handler_error_captura = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				// Code 1 shows a long toast saying the images are not available; other codes do
				// nothing.
				switch (msg.what){
				case 1: Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles),Toast.LENGTH_LONG).show();
				}
				super.handleMessage(msg);
			}
		};


/**
 * Metodo que comprueba si hay conexion a Internet.
 * @return
 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True when an active network is connected or connecting; with no active network the
		// result is false.
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

/**
 * Metodo que devuelve una lista ArrayList de Strings con las URL de las imagenes.
 * @return
 */
	public static ArrayList<String> listaURL(){
			// Replaces the static list with the URLs of listaImagenes, in order, and returns it.
			listaURL = new ArrayList<String>();
			
			for(Imagen imagen : listaImagenes){
				listaURL.add(imagen.getUrl());
			}
			
			return listaURL;
	}


	/**
	 * Loads a full image sequence. onPreExecute shows a progress dialog, doInBackground rebuilds
	 * listaImagenes and fills the cache, and onPostExecute dismisses the dialog and shows the
	 * newest image.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog = new ProgressDialog(RadarGInfrarrojosActivity.this);
		@Override
		protected void onPreExecute() {
			try{
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				// The back key can cancel the dialog, but touches outside it do not.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			catch(Resources.NotFoundException e){e.printStackTrace();}
		}      
		@Override
		protected Void doInBackground(String... args) {
			Log.i(LOG_TAG,"doInBackground");
				try{
					// A new list is created if a failed address build or onDestroy left it null;
					// otherwise it is emptied so that entries of the previous refresh do not
					// remain.
					if(listaImagenes == null)
						listaImagenes = new CopyOnWriteArrayList<Imagen>();
					
					if(!listaImagenes.isEmpty())
						listaImagenes.clear();
					
					solicitarDirecciones(numhores);
					solicitarImagenes();
				}
				catch(Exception e){
					// Exceptions are only printed, so onPostExecute still runs and dismisses the
					// dialog.
					e.printStackTrace();
				}
			return null;
		}

		protected void onPostExecute(Void unused) {
			dialog.dismiss();
			mostrarUltimaImagen();
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only DELETE_CACHE builds a dialog; any other id returns null. Confirming clears both
		// caches through ImageCache and shows a toast.
		switch(id) {
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(RadarGInfrarrojosActivity.this)
		.setIcon(R.drawable.ic_menu_delete)
		.setTitle(R.string.s_alert_dialog_two_buttons_title)
		.setMessage(R.string.s_alert_dialog_delCache)
		.setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mImageCache != null) {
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
		}
		return dialog;
	}
	
	private void addFavoritos(){
		FavoritosSQLiteHelper favdbhelper = 
			new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		// Stores this screen's pagina with its activity class name as bind arguments. The star
		// button calls checkFavoritos first, so it does not add the same pagina twice.
		if(db != null){
			db.execSQL("INSERT INTO Favoritos (pagina, activity) VALUES " +
						"(?, ?)", new Object[] {pagina, activity});
			db.close();
		}
	}
	
	private boolean checkFavoritos(){
		boolean contiene = false;
		
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		String[] args = new String[] {pagina};

		// Any row with this pagina counts as a favourite.
		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos " +
								"WHERE pagina=?", args);
																
		if (c.moveToFirst()) {
			contiene = true;
		}
		c.close();
		db.close();
		
		return contiene;
	}
	
	private void delFavorito(){
		FavoritosSQLiteHelper favdbhelper = 
			new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		String[] args = new String[] {pagina};

		if(db != null){
			// Removes every row with this pagina.
			db.delete("Favoritos", "pagina=?", args);

			db.close();
		}
	}
	
	private void setUpAds(){
		// The banner is built in code, appended to the rlayout container and then loaded with a
		// default request.
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdSize(AdSize.SMART_BANNER);
	    // Add the AdView to the view hierarchy.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
		layout.addView(adView);
	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Start loading the ad in the background.
	    adView.loadAd(adRequest);
	}
}
