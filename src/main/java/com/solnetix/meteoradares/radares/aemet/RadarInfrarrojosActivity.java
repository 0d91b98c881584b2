/*
 * Shows a sequence of satellite infrared frames with pan, pinch-zoom and timed playback. On
 * creation and on each refresh, a background task fetches a web page and scans its lines for
 * image-path markers to build a static list of at most 14 frame addresses. It then downloads each
 * frame into a disk cache and asks the UI handler to show the last frame. That handler loads a
 * frame from the memory or disk cache, scales it to the view, puts the frame time in the title and
 * centres the first frame shown. The play button starts a thread that sends every index to the
 * same handler one second apart, and a star button adds or removes this screen from a favourites
 * SQLite table keyed by a page string.
 */
package com.solnetix.meteoradares.radares.aemet;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class RadarInfrarrojosActivity extends TrackedActivity {
	
	private String LOG_TAG = this.getClass().getName();
	
	/**
	 * Prefix onto which inputStreamToString appends each 21-character file name to form a frame
	 * address.
	 */
	public static final String URI_IMAGEN = "http://www.aemet.es/imagenes_d/eltiempo/observacion/satelite/";
	public static final String URI_ABSOLUTE = "http://www.aemet.es/es/eltiempo/observacion/satelite/infra?img=23";
	/**
	 * A line containing either marker is scanned for frame names. This marker also matches image
	 * tags inside an HTML comment, and the next one matches plain image tags.
	 */
	private static final String URI_RELATIVE = "<!-- <img src=\"/imagenes_d/eltiempo/observacion/satelite/";
	private static final String URI_Ultima_Imagen = "<img src=\"/imagenes_d/eltiempo/observacion/satelite/";
	
	// Copy-on-write: the animation thread reads it while a refresh clears and replaces it.
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	public static ArrayList<String> listaURL;
	
	/**
	 * Delay in milliseconds between frames in mostrarAnimacion.
	 */
	private static final int TIEMPOANIM = 1000;
	
	private Refresh refreshThread;
	
	private AdView adView;
	
	/**
	 * Static, so it is replaced on every onCreate and shared with the downloading threads and the
	 * UI handler.
	 */
	private static ImageCache mImageCache;
    private static final String IMAGE_CACHE_DIR = "images";
    private static final String TAG = "ImageFetcher";
    private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10 MiB

	/**
	 * hora holds the time text of the frame last shown, np is the preference value used in the
	 * analytics label, and centrado stays true until a frame has been centred once.
	 */
	private static String hora;
	private static String np;
	private static boolean centrado;
	private ImageButton btnFavorito;
	private ImageButton btnPlay;
	private ImageButton btnRefresh;
	private ImageView mapa;
	static SharedPreferences settings;
	
	private int width;
	private int height;
	private static float density;
	
	/**
	 * Guards the play button so that only one animation thread runs at a time; the thread clears
	 * it when its loop ends.
	 */
	public static boolean isShowingAnimation = false;
	static Rect bordes;
	
	//Touch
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
	 * Finger spacing when the second finger lands; the zoom scale is the current spacing divided
	 * by this value.
	 */
	float oldDist = 1f;
	
	private static String pagina;
	private static String activity;
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	private static final int DELETE_CACHE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		
		settings = getSharedPreferences("perfil",MODE_PRIVATE);
	    // Stored as an int with default 0 and kept as text for the analytics label.
	    np=String.valueOf(settings.getInt("np", 0));
	    
	    density = getResources().getDisplayMetrics().density;

		centrado = true;
		
		pagina = getString(R.string.s_bd_ae_infrarrojos);
		activity = "com.solnetix.meteoradares.radares.aemet.RadarInfrarrojosActivity";
		
		//Para guardar las imagenes en cache
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		setUpAds();
		
		setTitle(getString(R.string.s_tituloRadarInfrarrojos)); 
		
		isShowingAnimation=false;

		mapa = (ImageView) this.findViewById(R.id.mapa);
		btnPlay = (ImageButton) this.findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) this.findViewById(R.id.btnFavorito);
		btnRefresh = (ImageButton) this.findViewById(R.id.btnRefresh);
		
		hora="";
		
		// The star icon reflects whether the favourites table already holds a row for this page.
		if (checkFavoritos()) {
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		}
		else{
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}
		
		btnFavorito.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click queries the database again instead of keeping a flag, so the icon
				// follows the stored state.
				if (checkFavoritos()) {
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}
				else{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		}); 
		
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listaImagenes != null) {
					if(!isShowingAnimation){
						isShowingAnimation=true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		EasyTracker.getTracker().trackEvent("Button Click", "AEMET", 
        				np + " Infrarrojos", 1);
				
				if(isOnline()){ 
					try{
						// An AsyncTask instance can execute only once, so each tap builds a new
						// Refresh.
						if(refreshThread != null){
							refreshThread=null;
							refreshThread=new Refresh();
							refreshThread.execute();
						}
						else{
							refreshThread=new Refresh(); 
							refreshThread.execute();
						}

					}
					catch(Exception e){
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
					
					
				}
				else{
					// With no network the user gets an alert and nothing is downloaded.
					AlertDialogs.alertDialogs(v.getContext(),
						getString(R.string.s_alerta_informacion),
						getString(R.string.s_alerta_conexion));
				}
			}
		});

		mapa.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				// Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match
				// whichever finger changed.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Zoom starts only when the fingers are more than 12 px apart, which keeps a
					// tiny starting distance from producing a huge scale. For example, oldDist 100
					// and a later spacing of 150 give scale 1.5 about the midpoint.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
				break;

				case MotionEvent.ACTION_MOVE:

					if (mode == DRAG) {
						// Resetting to the snapshot makes the translation the total offset since
						// ACTION_DOWN. A finger moved from (100,200) to (130,180) gives a
						// translation of (30,-20).
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
					} 
					else if (mode == ZOOM) { 
						// pinch zooming
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							float scale = newDist / oldDist; //setting the scaling of the matrix
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}
				// Applied after every event, including DOWN and UP, which leave the matrix
				// unchanged.
				view.setImageMatrix(matrix); // display the transformation on screen
				return true; // indicate event was handled
			}

			// Determine the space between the first two fingers
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				// Euclidean distance between pointers 0 and 1; for example, (0,0) and (30,40) give
				// 50.
				return FloatMath.sqrt(x * x + y * y);
			}

			// Calculate the mid point of the first two fingers
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});
		
		btnRefresh.performClick();
	}
	
	@Override
	public void onDestroy(){
		Log.i(LOG_TAG, "onDestroy");
		// A running refresh is cancelled and its dialog closed, so it never dismisses a dialog of
		// this destroyed activity.
		if(refreshThread != null){
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		
		// The frame list is static and outlives this activity, so it is emptied here;
		// doInBackground creates a new list when it finds null.
		if(listaImagenes != null && !listaImagenes.isEmpty()){
			listaImagenes.clear();
			listaImagenes=null;
		}
		super.onDestroy();
	}
	
	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground empties the list and
	 * then fetches addresses and frames, and onPostExecute closes the dialog and shows the newest
	 * frame.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
		
		ProgressDialog dialog = new ProgressDialog(RadarInfrarrojosActivity.this);
		
		@Override
		protected void onPreExecute(){
			try{
				dialog.setMessage(getString(R.string.s_pdBajandoImagenes));
				// Back closes only the dialog; nothing ties it to the task, so the download
				// continues.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			catch (Resources.NotFoundException e){
				e.printStackTrace();
			}

		}
		@Override
		protected Void doInBackground(String... params) {
			Log.i(LOG_TAG, "doInBackground");
			
			try{ 

				if (listaImagenes == null){
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				}
				if (!listaImagenes.isEmpty()){
					listaImagenes.clear();
				}
					// solicitarDirecciones replaces the static list with the newly parsed one, so
					// solicitarImagenes must come after it. Exceptions are caught here, so
					// onPostExecute still runs with whatever list is left.
					solicitarDirecciones();
					solicitarImagenes();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void v) {
			dialog.dismiss(); 
			mostrarUltimaImagen();
		}
	}
	
	private void solicitarDirecciones() {
		// On status 200 the body goes to inputStreamToString, which writes the static list itself,
		// so this handler always returns null. Any other status sends message 0 to
		// handler_error_captura.
		ResponseHandler<String> responseHandler = new BasicResponseHandler() {
			public String handleResponse(HttpResponse response) {
				HttpEntity entity;
				String result = null;
				StatusLine responseLine = response.getStatusLine();

				if (responseLine.getStatusCode() == 200) {
					entity = response.getEntity();
						try {
							inputStreamToString(entity.getContent(), URI_RELATIVE, URI_Ultima_Imagen);
					    } 
						catch (IOException e) {
							e.getStackTrace();
					    }
						
				}
				else{
					Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
					handler_error_captura.sendEmptyMessage(0);
				}
				return result;
			}
		};

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet(URI_ABSOLUTE);
			httpClient.execute(httpMethod, responseHandler);
		}
		catch (ClientProtocolException e) {
			Log.i(LOG_TAG, "Fallo con protocolo");
			e.getStackTrace();
		} 
		catch (IOException e) {
			e.getStackTrace();
			Log.i(LOG_TAG, "Fallo con ioException");
			// After a network error the list is left null; mostrarUltimaImagen checks for null and
			// the next refresh creates a new list.
			if(listaImagenes != null && !listaImagenes.isEmpty()){
				listaImagenes.clear();
				listaImagenes=null;
			}
		}
		catch(Exception e){
			e.getStackTrace();
			Log.i(LOG_TAG, "DefaultHttpClient - Fallo de conexion?");
		}
	}

	private void mostrarAnimacion() {
	    // The sleeps run on a plain thread so the UI is never blocked; only indices cross to
	    // handler_actualiza_mapa, which does the loading and drawing.
	    new Thread() {
	        @Override
	        public void run() {
	        	try{
		        	Message msg;
					int i=0;
					
					// This loop sends one index per second (TIEMPOANIM ms) to the UI handler. The
					// thread keeps no reference, so it cannot be stopped. It iterates a snapshot
					// of the copy-on-write list, so a refresh that clears or replaces it does
					// not break the loop.
					for (Imagen imagen : listaImagenes){
						msg = new Message();
						msg.what = i;
						handler_actualiza_mapa.sendEmptyMessage(msg.what);
						i++;
						try {
							sleep(TIEMPOANIM);
						} 
						catch (InterruptedException e) {
							e.printStackTrace();
						}
						catch (Exception e){
							e.printStackTrace();
						}
					}
	        	}
	        	catch (Exception e){
	        		Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
	        		e.printStackTrace();
	        		isShowingAnimation=false;
	        	}
	        	// Cleared after the loop so the play button can start a new run.
	        	isShowingAnimation=false;
	        }
	    }.start();
	}

	/**
	 * Created with the default constructor during activity construction, so it runs on the main
	 * thread. msg.what is an index into the frame list.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				if (!listaImagenes.isEmpty()){
					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					Bitmap imagenmapa=null;
					// The memory cache is tried first and the disk cache only on a miss.
					imagenmapa = mImageCache.getBitmapFromMemCache(url);
                    if (imagenmapa == null) {
                    	imagenmapa = mImageCache.getBitmapFromDiskCache(url);
                    }
					// A frame that is in neither cache is downloaded on a background thread, then
					// read back from the disk cache and added to the memory cache, and the same
					// index is sent again to show it.
					if(imagenmapa==null){
						final int what = msg.what;
						new Thread(){
							public void run(){
								File f = downloadBitmap(getApplicationContext(), url);
								if(f!=null){
									Bitmap descargada = mImageCache.getBitmapFromDiskCache(url);
									if(descargada!=null){
										mImageCache.addBitmapToCache(url, descargada);
										handler_actualiza_mapa.sendEmptyMessage(what);
									}
								}
							}
						}.start();
					}
					
					if(imagenmapa != null){
						String position;
						
						// The view's shape picks the mode: narrower than tall is portrait, which
						// fits height, and anything else is landscape, which fits width.
						width = mapa.getWidth();
						height = mapa.getHeight();
						if(width < height){
							position="portrait";
						}
						else{
							position="landscape";
						}
						
						try{
							
							// If scaling runs out of memory, resize returns the unscaled bitmap,
							// which is still shown.
							imagenmapa = resize(density, width, height, imagenmapa, position);
							
						}
						catch (OutOfMemoryError oom){
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}
						
						if(imagenmapa!=null){
							hora=getHoraImagen(listaImagenes.get(msg.what).getUrl());
							setTitle(hora + "  " + getString(R.string.s_tituloRadarInfrarrojos));
							mapa.setImageBitmap(imagenmapa);
							// Centring happens only once per onCreate, because centrado is then
							// cleared; later frames keep the user's pan and zoom. For example, a
							// 1080-px-wide view with a 2400-px-wide scaled image gives centralx =
							// (1080 - 2400) / 2 = -660, so the middle of the image is shown.
							if (centrado){
								float centralx = 0;
								float centraly = 0;
								if(position.equals("portrait")){									
									centralx = (mapa.getWidth() - imagenmapa.getWidth())/2; 
									centraly = (mapa.getHeight() - imagenmapa.getHeight())/2;
								}
								else if(position.equals("landscape")){
									centralx = (mapa.getWidth() - imagenmapa.getWidth())/2;
									centraly = (mapa.getHeight() - imagenmapa.getHeight())/2;
								}
								matrix.postTranslate(centralx, centraly);
								mapa.setImageMatrix(matrix); // display the transformation on screen
								centrado=false;
							}
						}
					}
				}
			}
			catch (IndexOutOfBoundsException e) {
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
	 * Message 1 shows a long toast with the s_imag_no_disponibles string; other values only reach
	 * the base handler.
	 */
	private final Handler handler_error_captura = new Handler() {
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
	 * Puts every frame into the disk cache in list order. Any exception empties the whole list, so
	 * the handler has nothing to show.
	 */
	private void solicitarImagenes(){
		try{
			for (Imagen imagen : listaImagenes){
				cogerFoto(imagen);
			}
		}
		catch (Exception e){
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
	}

	/**
	 * Checks the disk cache first and downloads only on a miss; it returns true when the frame is
	 * cached or was downloaded.
	 */
	private Boolean cogerFoto(Imagen img) {
		Bitmap imagen = null;
		String url = img.getUrl();
		Boolean capturada=false;
		File f=null;
		
		if(mImageCache != null){
			imagen = mImageCache.getBitmapFromDiskCache(url);
			
		}
		if(imagen==null){
			f = downloadBitmap(getApplicationContext(), url);
		}
		
		if((imagen!=null || f!=null)){
			listaImagenes.set(listaImagenes.indexOf(img), img);
			
			capturada = true;
		}
		if (imagen!= null){
			// The bitmap is decoded only to test whether it is present, so it is recycled at once;
			// the handler decodes it again when it displays the frame.
			imagen.recycle();
			imagen=null;
		}
		
		return capturada;
	}

	/**
	 * Sends the last index, so the newest frame is shown; with 14 frames that is index 13.
	 */
	public void mostrarUltimaImagen(){
		try{
			if(listaImagenes != null && !listaImagenes.isEmpty()){
				handler_actualiza_mapa.sendEmptyMessage((listaImagenes.size() - 1));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al recargar la imagen");
		}
	}
	
	private String getHoraImagen(String direccion) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat postHora = new SimpleDateFormat("HH:mm");
		String strhora=null;
		
		// Only addresses longer than 58 characters are parsed, and the text from the first "20"
		// onward is read as yyyyMMddHHmm in UTC, then shown as HH:mm in the device's default zone.
		// If no "20" occurs, indexOf returns -1 and substring throws, which this method does not
		// catch.
		if (direccion!=null && direccion.length() > 58){
			String cadena;
			int i= direccion.indexOf("20");
			cadena = direccion.substring(i);
			Date date;
			try {
				// DateFormat.parse reads the leading yyyyMMddHHmm digits and ignores any text
				// after them, such as a file extension.
				date = sdf.parse(cadena); 
				strhora=postHora.format(date);
			} 
			catch (ParseException e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al parsear la hora");
				strhora=null;
			}
		}
		return strhora;
	}
	
	/**
	 * Returns nothing. It builds the parsed list and then assigns it to the static listaImagenes,
	 * replacing whatever list was there.
	 */
	private static void inputStreamToString(InputStream in, String descarga_direcciones, String descarga_ultimaImagen) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		List<Imagen> lista = new ArrayList<Imagen>();
		String direccion;
		
		try{
			int j = 0;
			// Each line holding either marker is split on "/", and every segment starting with
			// "20" gives one image; its first 21 characters are appended to URI_IMAGEN, so a line
			// with several such segments adds several images.
			while ((line = reader.readLine()) != null) {
				
				if (line.contains(descarga_direcciones) || line.contains(descarga_ultimaImagen)) {
						
					//Leemos las direcciones
		            String nombre[] = line.split("/");
					for (int i = 0; i < nombre.length; i++) {
						//Las imagenes siempre comienzan por 20 (por el 2012, 2026 ....)
						if (nombre[i].startsWith("20")) {
							// Each segment needs at least 21 characters; a shorter one makes
							// substring throw an exception that is not an IOException, so it
							// leaves this method and the static list is not replaced.
							direccion = new String(URI_IMAGEN + nombre[i].toString().substring(0, 21));
							Imagen imagen = new Imagen(direccion);
							// j always equals the list size, so each image is appended at the end
							// in page order.
							lista.add(j, imagen);
							++j;
						}
					}
				}
			}
			reader.close();
			
			// Nos quedamos con las ultimas 14 imagenes (o todas si hay menos)
			listaImagenes = new CopyOnWriteArrayList<Imagen>(lista.subList(Math.max(0, lista.size() - 14), lista.size()));
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public Bitmap resize(float density, float width, float height, Bitmap imagenmapa, String position) {
		Bitmap bitmapOrig, resizedBitmap;
		float scaleWidth=0;
		float scaleHeight=0;
		bitmapOrig=imagenmapa;
		
		// Portrait fits the image to the view height and landscape fits it to the width, keeping
		// the aspect ratio. For example, an 800-px-tall image in a 1600-px-tall portrait view gets
		// scale 2.0. Any other value of position leaves the scale at 0.
		if(position.equals("portrait")){
			scaleHeight = height / imagenmapa.getHeight();
			scaleWidth=scaleHeight;
		}
		else if(position.equals("landscape")){
			scaleWidth = width / imagenmapa.getWidth();
			scaleHeight=scaleWidth;
		}
		
		Matrix matrixmapa = new Matrix();
		matrixmapa.postScale(scaleWidth, scaleHeight);

		// "resizedBitmap" is a new bitmap object which has required width 
		//and height and rest of the specifications of bitmap "bmp" object
		try{
			// Filtering is on, which smooths the scaled pixels. If creation fails, the original
			// bitmap is returned unchanged.
			resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0,
					bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa, true);
			imagenmapa=resizedBitmap;
		}
		catch (OutOfMemoryError out){
			System.out.println("Error de memoria");
			out.getStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return imagenmapa;
	}
	
	/**
    * Download a bitmap from a URL and write the content to the disk cache.
    *
    * @param urlString The URL to fetch
    * @return the cached file, or null if the download failed
    */
   public File downloadBitmap(Context context, String urlString) {
       final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
       HttpURLConnection urlConnection = null;
       BufferedOutputStream out = null;
       File fotitofinal = null;
       
       File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
       // Uses the same IMAGE_CACHE_DIR name that onCreate gives the ImageCache. The file path
       // comes from the URL, so later disk-cache reads by URL can find it.
       DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, DISK_CACHE_SIZE);
       fotitofinal = new File(cache.createFilePath(urlString));

       // If the bitmap is already in the disk cache, return its file
       if (cache.containsKey(urlString)) {
           Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);

       } else {
           Log.d(TAG, "downloadBitmap - downloading - " + urlString);

           // Otherwise, we need to load the bitmap from the network
           Utils.disableConnectionReuseIfNecessary();
           try {
               final URL url = new URL(urlString);
               urlConnection = (HttpURLConnection) url.openConnection();
               final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192); 
               
               out = new BufferedOutputStream(new FileOutputStream(fotitofinal), 8192);

               int b;
               // Read bytes and write them to the output stream until there is nothing left
               while ((b = in.read()) != -1) {
                   out.write(b);
               }

           } catch (final FileNotFoundException e) {
        	   Log.e(TAG, "Error in downloadBitmap - " + e);
        	   e.printStackTrace();
        	   handler_error_captura.sendEmptyMessage(1);
        	   fotitofinal = null;
           } catch (final IOException e) {
               Log.e(TAG, "Error in downloadBitmap s- " + e);
               fotitofinal = null;
           } finally {
               if (urlConnection != null) {
                   urlConnection.disconnect();
               }
               if ( out != null) {
                   try {
                       out.close();
                   } catch (final IOException e) {
                       Log.e(TAG, "Error in downloadBitmap t- " + e);
                   }
               }
           }
       }
       return fotitofinal;
   }
   
   //Para comprobar la conectividad al hacer un refresh
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialogo = null;
		switch (id) {
		case DELETE_CACHE:
			dialogo = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_menu_delete)
				.setTitle(R.string.s_alert_dialog_two_buttons_title)
				.setMessage(R.string.s_alert_dialog_delCache)
				.setPositiveButton(R.string.s_alert_dialog_ok, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
								if(mImageCache != null){
									mImageCache.clearCaches();
									Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
								}
							}
						})
				.setNegativeButton(R.string.s_alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						})
				.create();
		}
		return dialogo;
	}
	
	//Metodos para añadir, comprobar y borrar un favorito
	private void addFavoritos() {
		FavoritosSQLiteHelper favdbhelper = 
			new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1); 
		
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db!=null){
			db.execSQL("INSERT INTO Favoritos (pagina, activity) " +
				"VALUES (?, ?)", new Object[] { pagina, activity });
			db.close();
		}
	}
	
	private boolean checkFavoritos() {
		FavoritosSQLiteHelper favdbhelper = 
			new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1); 
		
		boolean contiene = false;
		
		// Opens and closes its own database on each call, like the add and delete methods.
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		String[] args = new String[] {pagina};
		
		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos " +
			"WHERE pagina=?", args);
		
		// Nos aseguramos de que existe al menos un registro
		if (c.moveToFirst()) {
			contiene = true;
		}
		c.close();
		db.close();
		
		return contiene;
	}
	
	/**
	 * Removes every row whose page column equals this screen's page string.
	 */
	private void delFavorito() {
		FavoritosSQLiteHelper favdbhelper = 
			new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1); 
		
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db!=null){ 
			String[] args = new String[] { pagina };
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}
	}

	/**
	 * The banner is built in code and added to the RelativeLayout with id rlayout before the
	 * request loads it.
	 */
	private void setUpAds(){
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.SMART_BANNER);

		//layout principal
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
	}

}
