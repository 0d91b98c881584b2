/*
 * Shows a looping radar map for the last hour and a half. A background task works out the image
 * addresses at ten-minute steps and fetches each one into a disk cache. A handler on the UI thread
 * then draws one frame by its list index, cropped and scaled to the view. The frame list, the URL
 * list, the image cache and the running task are static, so every instance of this screen shares
 * them and they outlive any one of them. The refresh button, pressed once at start-up, drives the
 * cycle: Refresh builds and downloads the list, then mostrarUltimaImagen shows or fetches the
 * newest frame, while play steps through the frames and touch gestures pan and zoom the map
 * through one shared matrix.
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
import java.io.FileNotFoundException;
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

public class RadarEKMAXActivity extends TrackedActivity{
    protected String LOG_TAG = getClass().getName();
	public static final String URI_ABSOLUTE ="http://www.euskalmet.euskadi.net/meteorologia/meteorologia_dat/meteodat/datos/kapildui/";
	/**
	 * Prefix to which a ten-digit yyMMddHHmm stamp and .png are appended to form each frame
	 * address. It is 90 characters long, which is why the stamp is read back at indices 90 to 99.
	 */
	public static String URI_IMAGEN = URI_ABSOLUTE + "K70";
	/**
	 * The one Refresh task remembered across instances; onDestroy cancels it and closes its
	 * dialog.
	 */
	private static Refresh refreshThread;
	/**
	 * Set by the play button and cleared when the animation thread ends, so a second press does
	 * nothing while frames are still being sent.
	 */
	public static boolean isShowingAnimation = false;
	private ImageView mapa;
	private ImageButton btnFavorito, ibtnRefresh, btnPlay;
	private AdView adView;
	private int width, height;
	private static float density = 0;
	static Rect bordes = null;
	/**
	 * True until the first frame is drawn on this screen, which is then centred through the touch
	 * matrix; later frames keep whatever pan and zoom the user has set.
	 */
	private static boolean centrado;
	static SharedPreferences settings;
	private static String np;
	private static ImageCache mImageCache = null;
	/**
	 * Length of the history window: the first frame is numhoras hours and numminutos minutes
	 * before the newest, here 1 h 30 min, which gives ten frames. The sum must be a whole number
	 * of ten-minute steps for the address loop to end.
	 */
	private static int numhoras = 1, numminutos = 30;
	/**
	 * Frames in display order, oldest first; the numbers sent to handler_actualiza_mapa are
	 * indices into this list. CopyOnWriteArrayList iterators walk a snapshot, so other threads may
	 * add or remove frames while a loop is running.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	private static String hora, pagina, activity;
	/**
	 * Newest address last computed by mostrarUltimaImagen, read later by the download thread it
	 * starts.
	 */
	private static String ultdireccion = null;
	/**
	 * URLs of listaImagenes in the same order, rebuilt by listaURL(). mostrarUltimaImagen compares
	 * its last entry with the newest address to decide whether anything new exists.
	 */
	public static List<String> listaURL;
	/**
	 * Lets the unavailable-image toast appear at most once per refresh: doInBackground sets it and
	 * the error handler clears it on first use.
	 */
	private boolean error_unavez;
	private static final String TAG = "ImageFetcher";
    private static final String IMAGE_CACHE_DIR = "images";
    private static final int IMAGE_CACHE_SIZE = 1024*1024*10; // 10MB

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.radareuskalmet);
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		// The user number read here is only used to label tracking events.
		np = String.valueOf(settings.getInt("np", 0));
        density = getResources().getDisplayMetrics().density;
		centrado = true;
		pagina = getString(R.string.s_bd_ek_max);
		activity = "com.solnetix.meteoradares.radares.euskalmet.RadarEKMAXActivity";
		// Created once per process and reused by later instances, since the field is static.
		if(mImageCache == null)mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
		setUpAds();
        setTitle(getString(R.string.s_tituloRadarEKMAX));

        // Clears a flag that an earlier instance may have left set, since the field is static.
        isShowingAnimation = false;
    	mapa = (ImageView)findViewById(R.id.mapa);
    	btnPlay = (ImageButton)findViewById(R.id.btnPlay);
    	btnFavorito = (ImageButton)findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
    	hora = "";
        
    	//************ Button refresh
		ibtnRefresh.setOnClickListener(new View.OnClickListener() {
	        public void onClick(final View v) {
				EasyTracker.getTracker().trackEvent("Button Click", "EKMAX", np+" EKMAX", 1);
	        	if(isOnline()){      	
	        		try{
			        	// Both branches start a new Refresh. One that is still running is only
			        	// dropped from refreshThread, not cancelled, so it keeps filling the
			        	// shared list.
			        	if(refreshThread != null){
			        		refreshThread = null;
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
	        	}else{
	        		AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
	        	}
	        }  
		});
		
		
		//*********** Button Favoritos
		if(checkFavoritos()) btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		else btnFavorito.setImageResource(R.drawable.ic_menu_star);
		
		// Toggles on the state stored in the database rather than on the icon, so a row is added
		// only when none exists for this page.
		btnFavorito.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(checkFavoritos()){
	        		delFavorito();
	        		btnFavorito.setImageResource(R.drawable.ic_menu_star);
	        	}else{
	        		addFavoritos();
	    			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
	        	}
	        }  
		});
		
		btnPlay.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// A null list, left by onDestroy or by a failed address build, makes the button do
	        	// nothing; an empty list starts a thread that ends at once.
	        	if(listaImagenes != null){
		        	if(!isShowingAnimation){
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
				// Routes touches to the private gesture method below, which returns true so the
				// view keeps receiving the whole gesture.
				return RadarEKMAXActivity.this.onTouch(v, event);
			}
		});
		
        //** Inicio  
        ibtnRefresh.performClick();
	}

	@Override
	protected void onPause() {
		// Sends the tracking events queued while the screen was shown before it goes into the
		// background.
		EasyTracker.getTracker().dispatch();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled and its dialog closed with this screen, so its
		// onPostExecute never runs on a destroyed window. Its downloads are not interrupted, so
		// none leaves a half-written cache file.
		if(refreshThread != null){
			refreshThread.cancel(false);
			refreshThread.dialog.dismiss();
		}
		 
		// Nulls the static list so the next instance starts afresh; doInBackground and
		// mostrarUltimaImagen create a new list when they find null.
		if(listaImagenes != null && !listaImagenes.isEmpty()){
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}
	
	
	/**
	 * Rellena un ArrayList de tipo Imagen con las direcciones de las N ultimas horas
	 */
	protected void solicitarDirecciones(int numhoras){
		// Takes the stamp from the newest address, steps back numhoras hours and numminutos
		// minutes, then adds one address every ten minutes, with the newest added last. If the
		// newest stamp is 13:30, the addresses run 12:00, 12:10 and on to 13:20, then 13:30, ten
		// in all.
		String ultDireccion = solicitarUltDireccion();
		String dateText = ultDireccion.substring(90,100);
    
		// Parsing and formatting both use the default time zone, so the rebuilt stamps match the
		// ones solicitarUltDireccion wrote.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		try {
			Date date = sdf.parse(dateText);
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(date);
			
			Calendar caltemp = GregorianCalendar.getInstance();
			caltemp.setTime(date);
		    caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
			caltemp.add(Calendar.MINUTE, -(numminutos));
			caltemp.getTime();
				
			// Ends only on exact equality, which needs the window to be a multiple of ten minutes;
			// caltemp then lands on the newest time after the last step.
			while(caltemp.compareTo(cal) != 0){  
				Date datetemp = caltemp.getTime();
				final String nxtDireccion = URI_IMAGEN + sdf.format(datetemp) + ".png"; 
				listaImagenes.add(new Imagen(nxtDireccion));	
				caltemp.add(Calendar.MINUTE, 10);

			}
			listaImagenes.add(new Imagen(ultDireccion));
			if(listaImagenes != null) listaURL = listaURL();
		}catch (ParseException e) {
			e.printStackTrace();
		}catch(Exception e){
			Log.i(LOG_TAG, "Fallo al crear la lista de direcciones");
			// Any other failure leaves the list null; the play button then does nothing, and the
			// next refresh creates a new list.
			listaImagenes = null;
		}
	}
	
	/**
	 * Solicita las imagenes al array por medio de URI
	 */
	private void solicitarImagenes(){
		// Fetches every frame in turn on the calling background thread. cogerFoto returns false
		// for a missing frame without throwing, so only an exception empties the whole list.
		try{
			for(Imagen imagen: listaImagenes){
				cogerFoto(imagen);
			}
		}catch(Exception e){
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
	}
	
	/**
	 * Construye la direccion de la ultima imagen disponible a partir de la hora actual.
	 */
	protected String solicitarUltDireccion() {
		// Rounds the clock down to a ten-minute mark and then goes back a further hour and ten
		// minutes, so the newest frame requested is 70 to 79 minutes old. At 14:37 the minutes
		// drop by 27 to 14:10, rise by 10 to 14:20, and the hour step gives 13:20. At 14:40 the
		// result is 13:30.
		String UltDireccion = null;
		Date date = null;
		
		Calendar cal = GregorianCalendar.getInstance();
		int minute = cal.get(Calendar.MINUTE);
		int resta = -((minute % 10) + 20); // resta de los minutos que limita a ~:10, 20, 30, 40, 50, 00
		cal.add(Calendar.MINUTE, resta);
		cal.add(Calendar.MINUTE, 10);
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		cal.add(Calendar.HOUR_OF_DAY, -1);
		date = cal.getTime();
		UltDireccion = URI_IMAGEN + sdf.format(date) + ".png";
		
		return UltDireccion;
	}
	
	
	/**
	 * Mediante un hilo, va ejecutando el handler_actualiza_mapa y enviando un sleep() cada 1000ms.
	 */
	private void mostrarAnimacion(){
		// Runs on its own thread so that the one-second pauses do not block the UI; the handler
		// does the drawing on the main thread.
		new Thread(){
			@Override
			public void run() {
				try{
					int i = 0;
				
					// Sends one frame index per second, from 0 up to the list size minus one. The
					// iterator walks the list as it was when the loop began, so a refresh or the
					// latest-image thread changing it meanwhile does not end the animation.
					for(Imagen imagen: listaImagenes){
						handler_actualiza_mapa.sendEmptyMessage(i++);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}catch(Exception e){
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}
				isShowingAnimation = false;
			}
		}.start();
	}
	
	/*
 * ASYNCTASK CLASS
	*/
	public class Refresh extends AsyncTask<String, Void, Void> {
		
		/**
		 * Shown for the whole refresh. It can be dismissed with back but not by touching outside
		 * it.
		 */
		ProgressDialog dialog = new ProgressDialog(RadarEKMAXActivity.this);
		@Override
		protected void onPreExecute() {
			try{
				dialog.setMessage(getString(R.string.s_pdEKBajandoImagenes));
				// Cancelling only closes the dialog: the task keeps downloading and still calls
				// mostrarUltimaImagen when it finishes.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs off the UI thread. It empties the shared list, rebuilds the addresses and downloads
		 * every frame into the disk cache before onPostExecute draws anything.
		 */
		@Override
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG, "doInBackground");
			error_unavez = true;
			try{
				if(listaImagenes == null) listaImagenes = new CopyOnWriteArrayList<Imagen>();
				if(!(listaImagenes.isEmpty())) listaImagenes.clear();
				solicitarDirecciones(numhoras);
				solicitarImagenes();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Runs on the UI thread after all downloads and hands over to mostrarUltimaImagen, which
		 * shows the newest frame.
		 */
		@Override
        protected void onPostExecute(Void result) {
	        dialog.dismiss();
	        mostrarUltimaImagen();
	    }

	}
	
/*
 * HANDLER AND THREAD
	*/
	private void mostrarUltimaImagen(){
		// Shows the newest frame. If the newest address is already the last URL, that index is
		// drawn at once. Otherwise a thread appends a new Imagen, downloads it, and then either
		// draws its index and records its URL, or removes it and posts code 2, which the error
		// handler's switch does not act on.
		try{
			if(listaImagenes == null) listaImagenes = new CopyOnWriteArrayList<Imagen>();
			
			// Recomputed from the clock, so after a long refresh the newest address may have moved
			// on by one step.
			ultdireccion = solicitarUltDireccion();
			if(!listaImagenes.isEmpty() && listaURL != null && !listaURL.isEmpty()
					&& ultdireccion.equals(listaURL.get(listaURL.size()-1))){
				handler_actualiza_mapa.sendEmptyMessage(listaURL.size()-1);
				Log.i(LOG_TAG, "No hay nuevas imagenes");
				
			}else{
					try{
						// Runs on a new thread because cogerFoto may reach the network, which
						// Android does not allow on the main thread.
						final Thread thread = new Thread(){
							Imagen im = null;

							@Override
							public void run() {
								im = new Imagen(ultdireccion);
								listaImagenes.add(im);
								Boolean capturar = cogerFoto(im);
								if(capturar==true){
									handler_actualiza_mapa.sendEmptyMessage(listaImagenes.indexOf(im));
									listaURL.add(ultdireccion);
								}else{
									listaImagenes.remove(im);
									handler_error_captura.sendEmptyMessage(2);
								}
								super.run();
							}
					};thread.start();	
				}catch(Exception e){
					Log.i(LOG_TAG, "Exception e - mostrarUltimaImagen()");
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al recargar la imagen");
		}
	}
	
	/**
	 * Makes sure one frame is on disk and stamps it with its time. A disk-cache hit or a
	 * successful download counts as captured, the date is parsed from the URL, and the frame is
	 * written back at its list position. The decoded bitmap only checks that the image exists and
	 * is recycled at once; drawing decodes it again.
	 */
	private Boolean cogerFoto(final Imagen img){
		Boolean capturada = false;
		Bitmap bitmap = null;
		File f = null;
		String url = img.getUrl();
		/* Checks the disk cache for the bitmap, null if not found */
		if(mImageCache != null) bitmap = mImageCache.getBitmapFromDiskCache(url);
		// No se encuentra la imagen en cache
		if(bitmap == null) f = downloadBitmap(getApplicationContext(), url);
		// Se ha capturado en Bitmap o se ha guardado en Cache
		if (bitmap != null || f != null) {
			Date date = getDateImagen(img.getUrl());
			img.setDate(date);
			// indexOf depends on Imagen equality; it is -1 once a refresh has emptied the list
			// meanwhile, and the frame is then not written back.
			int indice = listaImagenes.indexOf(img);
			if(indice >= 0) listaImagenes.set(indice, img);
			capturada = true;
		}
		if(bitmap != null) bitmap.recycle();
		return capturada;
	}
	
	/** Descarga la imagen con el 'urlString' solicitado y lo guarda en el disco.
	*
	* @param context: The context use. Typically this should be the
	* Application Context to avoid leaking activities.
	* @param urlString: The URL to fetch
	* @return the cached file if successful, null if error or url not found
	*/
   public File downloadBitmap(Context context, String urlString) {
       // Opens the disk cache on each call and returns the cache file at once if the URL is
       // already a key. Otherwise it streams the response byte by byte, through 8 KB buffers, into
       // the file the cache names for that URL. A 404 makes HttpURLConnection throw
       // FileNotFoundException, which posts code 1; other I/O errors are only logged, and both
       // cases return null.
       final int IO_BUFFER_SIZE = 8 * 1024;

       File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
       DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
       final File cacheFile = new File(cache.createFilePath(urlString));

       if (cache.containsKey(urlString)) {
           Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
           return cacheFile;
       }

       Log.d(TAG, "downloadBitmap - downloading - " + urlString); 

       Utils.disableConnectionReuseIfNecessary();
       HttpURLConnection urlConnection = null;
       BufferedOutputStream out = null;

       try {
           final URL url = new URL(urlString);
           urlConnection = (HttpURLConnection) url.openConnection();
           final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
           out = new BufferedOutputStream(new FileOutputStream(cacheFile), IO_BUFFER_SIZE);

           int b;
           while ((b = in.read()) != -1) {
               out.write(b);
           }
           return cacheFile;
       } catch (final FileNotFoundException e) {
           Log.e(TAG, "Error in downloadBitmap - " + e);
		   e.printStackTrace();
		   handler_error_captura.sendEmptyMessage(1);
       } catch (final IOException e) {
           Log.e(TAG, "Error in downloadBitmap - " + e);
       } finally {
           // The connection is closed, and the output flushed and closed, whether or not the copy
           // finished.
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
       return null;
   }

	/**
	 * Checks if there is access to the network.
	 * @return true if there is Network access, otherwise false.
	 */
	public boolean isOnline() {
		// True when an active network exists and is connected or connecting; when false, the
		// refresh button shows an alert instead of downloading.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) return true;
		else return false;
	}
	
	/**
	 * Replaces listaURL with a new list holding each frame's URL in the same order, and returns
	 * it.
	 */
	public static List<String> listaURL(){
		listaURL = new CopyOnWriteArrayList<String>();
		for(Imagen imagen : listaImagenes) listaURL.add(imagen.getUrl());
		return listaURL;
	}
	
	/**
	 * Reads the ten-digit stamp that follows URI_IMAGEN and parses it as UTC. It returns null for
	 * a null or short address, or for a stamp it cannot parse.
	 */
	private Date getDateImagen(String direccion){
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		if(direccion != null && direccion.length() > 90){
			final String dateText = direccion.substring(90,100);
			try {
				date = sdf.parse(dateText);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al parsear la hora");
				date = null;
			}
		}
	return date;
	}
	
	/**
	 * Devuelve un valor de tipo String con la hora de la imagen extraida del Objeto Date.
	 *  @param date, Objeto Date extraido de la URI.
	 */
	private String getHoraImagen(Date date){
		// Formats in the device's default zone, so the title shows the UTC stamp as local time. A
		// null date cannot be formatted, and the exception reaches the handler's catch before the
		// bitmap is set.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}
	
	/**
	 * Uses one factor on both axes so the map keeps its shape: view height over image height in
	 * portrait, view width over image width in landscape. The source is first cropped from x 5, y
	 * 80, to 65 percent of the width minus 5 and the height minus 80. An 800 by 600 image in a 480
	 * by 800 portrait view becomes 515 by 520, scaled by 800/600 to about 686 by 693. On failure
	 * the uncropped bitmap is returned.
	 */
	protected Bitmap resize(float density, int newWidth, int newHeight, Bitmap imagenmapa, String position){
		Bitmap base = imagenmapa;
		float scaleWidth = 0, scaleHeight = 0;
	  	
	  	if(position.equals("portrait")){
	  		scaleWidth = ((float) newHeight/imagenmapa.getHeight());
	  		scaleHeight = ((float) newHeight/imagenmapa.getHeight());
	  	}else if(position.equals("landscape")){
	  		scaleWidth = ((float) newWidth/imagenmapa.getWidth());
			scaleHeight = ((float) newWidth/imagenmapa.getWidth());
	  	}
		
		final Matrix matrixmapa = new Matrix();
		matrixmapa.postScale(scaleWidth , scaleHeight);
		
		try{
			base = Bitmap.createBitmap(base, 5, 80, (int)(base.getWidth()*0.650)-5, base.getHeight()-80, matrixmapa, true);
		}catch(OutOfMemoryError out){
			Log.e(LOG_TAG, "Error de memoria");
			out.getStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return base;
	}
    
    /*Handler que modifica el texto del titulo de la ventana y la imagen del mapa.*/
    private final Handler handler_actualiza_mapa = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// msg.what is the frame index. The bitmap comes from the memory cache, then the disk
    		// cache; if both miss, a thread downloads it and sends the same index again. This
    		// message then draws nothing, and the resent one draws the frame.
    		try{
	    		if(!listaImagenes.isEmpty()){
	    			final Imagen imagen = listaImagenes.get(msg.what);
	    			String position = null;
		    		final String url = imagen.getUrl();
		    		Bitmap imagenmapa = null;
		    		imagenmapa = mImageCache.getBitmapFromMemCache(url);
		    		// Try to read this bitmap from the disk cache
		    		if (imagenmapa == null) imagenmapa = mImageCache.getBitmapFromDiskCache(url);
		    		// downloadBitmap from network or other resources, off the UI thread; the frame is
		    		// sent again once it is cached
		    		if (imagenmapa == null) {
		    			final int frame = msg.what;
		    			new Thread(){
		    				@Override
		    				public void run() {
		    					final File f = downloadBitmap(getApplicationContext(), url);
		    					if(f != null){
		    						Bitmap descargada = mImageCache.getBitmapFromDiskCache(url);
		    						// Only images fetched for this handler are added to the memory cache;
		    						// disk-cache hits above are not.
		    						if(descargada != null){
		    							mImageCache.addBitmapToCache(url,descargada);
		    							handler_actualiza_mapa.sendEmptyMessage(frame);
		    						}
		    					}
		    				}
		    			}.start();
		    		}
		    		if(imagenmapa != null){
		    			// Orientation is judged from the view's own size, not from the device's.
		    			width = mapa.getWidth();
			      		height = mapa.getHeight();
			      		if(mapa.getWidth()<mapa.getHeight()) position = "portrait";
			      		else position = "landscape";
		    			try{
		    				imagenmapa = resize(density, width, height, imagenmapa, position); // REDIMENSIONAR Y RECORTAR
		    			}catch(OutOfMemoryError oom){
		    				Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
		    				oom.getStackTrace();
		    			}
		    			if(imagenmapa != null){
		    				hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
		    				RadarEKMAXActivity.this.setTitle(hora + "  " + getString(R.string.s_tituloRadarEKMAX));
		    				mapa.setImageBitmap(imagenmapa);
		    				// Runs once, adding a translation to the touch matrix, so every later
		    				// frame keeps the same pan and zoom. Integer division halves the
		    				// leftover space, for example (480 − 686) / 2 = −103.
		    				if(centrado){
		    					float dx = 0, dy = 0;
		    					if(position.equals("portrait")){
		    						dx = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
		    						dy = (mapa.getHeight() - imagenmapa.getHeight()) / 2;
		    					}else if(position.equals("landscape")){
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
    		}catch(Exception e){
    			Log.i(LOG_TAG, "error al cargar imagen en UI");
    			e.printStackTrace();
    		}
    	}
    };
    
    /*Handler*/
     private final Handler handler_error_captura = new Handler() {
      	/** Muestra un aviso al usuario si no pudo ser descargada la imagen */
      	@Override
      	public void handleMessage(Message msg) {
      		// Code 1 comes from downloadBitmap for a missing image and shows the toast once per
      		// refresh; any other code is ignored.
      		switch (msg.what) {
      		case 1:
      			if(error_unavez){
      				Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
      				error_unavez = false;
      			}
      			break;
      		}
      		super.handleMessage(msg);
      	}
      };

	/*
    * METODOS ALERTDIALOG
	*/
	private static final int DELETE_CACHE = 0;
	
	/**
	 * For DELETE_CACHE, builds a confirmation whose OK button empties the image caches and
	 * confirms with a toast; Cancel just closes it. Any other id gives no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		switch(id) {
		case DELETE_CACHE:
	        dialog = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.ic_menu_delete)
	            .setTitle(R.string.s_alert_dialog_two_buttons_title)
	            .setMessage(R.string.s_alert_dialog_delCache)
	            .setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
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
	            })
	            .create();
	        break;
		default:
	        dialog = null;
		}
		return dialog;
	}
	
	/*
 * MATRIX
	*/
	// These matrices will be used to scale points of the image
	Matrix matrix = new Matrix();
	/**
	 * matrix is the transform shown on the map, and savedMatrix keeps it as it was when a gesture
	 * began. Each move rebuilds matrix from savedMatrix, so movements are not added twice.
	 */
	Matrix savedMatrix = new Matrix();
	
	// The 3 states (events) which the user is trying to perform
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Current gesture: NONE, DRAG with one finger or ZOOM with two.
	 */
	int mode = NONE;
	
	// these PointF objects are used to record the point(s) the user is touching
	PointF start = new PointF();
	/**
	 * mid is the pinch centre fixed when the second finger lands, and oldDist is the finger
	 * spacing at that moment; each move's spacing divided by it gives the zoom factor.
	 */
	PointF mid = new PointF();
	float oldDist = 1.0f;
	
	/**
	 * A drag translates the map by the finger's offset from where it went down. A pinch scales
	 * about the starting midpoint by new spacing over starting spacing, so fingers moving from 200
	 * to 300 pixels apart give a scale of 1.5.
	 */
	private boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: // first finger down only
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		// Lifting any finger ends the gesture, so after a pinch the remaining finger does not drag
		// until it is lifted and put down again.
		case MotionEvent.ACTION_POINTER_UP: // secondary finger lifts
		case MotionEvent.ACTION_UP: // first finger lifts
			mode = NONE;
			break;	
		case MotionEvent.ACTION_POINTER_DOWN: // secondary finger lands
			oldDist = spacing(event);
			// Spacings of 12 pixels or less are ignored, so fingers landing almost together do not
			// start a zoom and the ratio is never taken over a tiny distance.
			if (oldDist > 12f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) { // movement of first finger
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			}else if (mode == ZOOM) { // pinch zooming
				final float newDist = spacing(event);
				if (newDist > 12f) {
					matrix.set(savedMatrix);
					final float scale = (newDist / oldDist); // setting the
															// scaling of
															// the matrix...
															// if scale > 1 ->
															// zoom in; if
															// scale < 1 ->
															// zoom out
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		
		// Applied after every event, including those that changed nothing.
		view.setImageMatrix(matrix); // display the transformation on screen
		return true; // indicate event was handled
	}
	
	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		// Straight-line distance between pointers 0 and 1; it is only called for events with at
		// least two pointers.
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		// Writes the average of the first two pointers' coordinates into the given point.
		final float x = event.getX(0) + event.getX(1);
		final float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/*
    *METODOS FAVORITOS BBDD
	*/
    private void addFavoritos(){
		// Stores this page's key with the class name. The caller does this only when
		// checkFavoritos finds no row, so this path never stores the page twice.
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,"DBFavoritos",null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db != null){
			db.execSQL("INSERT INTO Favoritos (pagina, activity)" + " VALUES (?, ?)", new Object[]{pagina, activity});
			db.close();
		}
	}
	
	/**
	 * True if any favourites row has this page's key; the database is opened and closed on every
	 * call.
	 */
	private boolean checkFavoritos(){
		boolean contiene = false;
		
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,"DBFavoritos",null, 1);
	 	SQLiteDatabase db = favdbhelper.getReadableDatabase();
	 	
	 	final String args[] = {pagina};
	 	Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);
		if(c.moveToFirst()) contiene = true;
		c.close();
		db.close();
		
		return contiene;
	}
	 
	private void delFavorito(){
	 	// Removes every row with this page's key, so turning the star off clears all copies.
	 	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,"DBFavoritos",null, 1);
	 	SQLiteDatabase db = favdbhelper.getWritableDatabase();
	 	if(db != null) {
	 		String args[] = {pagina};
	 		db.delete("Favoritos", "pagina=?", args);
	 		db.close();
	 }
	}
	
	/**
	 * Creates a smart banner in code, adds it to the image layout and requests an ad at once.
	 */
	private void setUpAds(){
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayoutImagen1);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
}
