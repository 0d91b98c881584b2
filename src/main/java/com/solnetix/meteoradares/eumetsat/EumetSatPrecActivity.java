/*
 * Shows a timed animation of western-Europe precipitation images taken from a remote product page,
 * with pan and pinch-zoom and a favourite toggle. A Refresh task reads the page, parses image URLs
 * and their UTC timestamps into the static listaImagenes, and downloads each image into a disk
 * cache. The task then starts a thread that posts frame indices to handler_actualiza_mapa, which
 * loads that frame from the cache, scales it to the view and puts its time in the title. onPause
 * empties the list and cache and nulls mapa, and onResume rebuilds them and refreshes when it
 * finds mapa null. Favourites are rows in a SQLite table keyed by pagina.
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

public class EumetSatPrecActivity extends TrackedActivity {

	private String LOG_TAG = this.getClass().getName();


	public final static String URI_ABSOLUTE = "http://oiswww.eumetsat.org/IPPS/html/MSG/PRODUCTS/MPE/WESTERNEUROPE/";

	public final static String URI_IMAGEN ="http://oiswww.eumetsat.org/IPPS/html/MSG/PRODUCTS/MPE/WESTERNEUROPE/IMAGESDisplay/";

	/**
	 * Markers that inputStreamToString looks for in each page line: the first marks a line holding
	 * an image name, the second a line holding a frame's date and time.
	 */
	private static final String URI_IMAGENES="array_nom_imagen[";
	private static final String URI_FECHAS="<option value=";

	public static ArrayList<String> listaURL = null;
	/**
	 * Static and copy-on-write because the refresh task fills it while animation threads read its
	 * size and the UI thread reads frames; iteration works on a snapshot.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	/**
	 * Set while an animation thread is running so Play does not start a second one over it.
	 */
	public static boolean isShowingAnimation = false;	
	/**
	 * The parser compares its counters with <= against this value, so indices 0 through 6 are
	 * accepted and at most seven frames are kept.
	 */
	private static int numImagenes = 6;


	private int width; 
	private int height;

	/**
	 * Profile number from the "perfil" preferences, sent as the label of the refresh analytics
	 * event.
	 */
	private static String np;
	static SharedPreferences settings;

	private static String hora;
	/**
	 * True until the first frame has been centred; after that, later frames reuse the matrix so
	 * the user's pan and zoom carry over.
	 */
	private static boolean centrado;
	private static float density;

	private ImageView mapa;

	private ImageButton btnPlay;
	private ImageButton btnFavorito;
	private ImageButton btnRefresh;

	/**
	 * Static, so a later onPause can still reach and cancel the task started from a click.
	 */
	private static Refresh refreshThread;

	/**
	 * Key and target of this screen's row in the Favoritos table.
	 */
	private static String pagina;
	private static String activity;



	private static final String TAG = "ImageFetcher";
	/**
	 * Disk cache limit of 10,485,760 bytes (10 MiB).
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10;

	private static final int DELETE_CACHE = 0;
	private static ImageCache mImageCache;

	/**
	 * Milliseconds each frame stays on screen during an animation.
	 */
	private static final int TIEMPOANIM = 1000;

	private AdView adView;

	/**
	 * matrix is applied to mapa. savedMatrix is a copy taken when a gesture starts, so each move
	 * is applied to that copy and not added on top of earlier moves.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	private static final String IMAGE_CACHE_DIR = "images";


	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * Gesture state: DRAG after one finger goes down, ZOOM after a second finger lands far enough
	 * away, NONE when a finger lifts.
	 */
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	static Rect bordes;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.eumetsatprec);

		// A missing "np" entry gives "0".
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));	


		density = getResources().getDisplayMetrics().density;

		centrado = true;

		pagina = getString(R.string.s_bd_eu_precipitacion);
		activity = "com.solnetix.meteoradares.eumetsat.EumetSatPrecActivity";

		// The cache has to exist before the refresh at the end of onCreate, because cogerFoto
		// reads it.
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		setUpAds();

		setTitle(getString(R.string.s_tituloEumetSatPrec));
		isShowingAnimation= false;

		mapa = (ImageView) findViewById(R.id.mapa);

		hora="";

		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);


		// The star shows whether a Favoritos row for pagina already exists.
		if(checkFavoritos()){
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		}else{
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}

		btnFavorito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				// Toggles the row and the icon together, so the icon matches the table.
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
			@Override
			public void onClick(View v) {
				if(listaImagenes != null){
					// Only one animation thread is started. mostrarAnimacionRep clears the flag
					// when its loop ends.
					if(!isShowingAnimation){
						isShowingAnimation=true;
						mostrarAnimacionRep();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EasyTracker.getTracker().trackEvent("Button Click", "EumetSatPrecRefr", np, 1);	

				if(isOnline()){
					try{
						// An AsyncTask can be executed only once, so both branches build a new
						// Refresh for each click.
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
				} else {
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
			}
		});

		mapa.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				// Masking drops the pointer-index bits, so a second finger going down or up is
				// seen as ACTION_POINTER_DOWN or ACTION_POINTER_UP.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode=DRAG;
					break;

				// ACTION_UP falls through to the next case, so lifting any finger ends the
				// gesture.
				case MotionEvent.ACTION_UP:

				case MotionEvent.ACTION_POINTER_UP:
					mode=NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:

					oldDist = spacing(event);
					// A pinch starts only when the fingers are more than 12 px apart, which keeps
					// the later ratio from growing huge when the starting distance is tiny.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode=ZOOM;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (mode==DRAG) {
						matrix.set(savedMatrix);
						// Translates by the total offset from the touch-down point, applied to the
						// snapshot. A finger that moved from (100,100) to (130,80) gives a shift
						// of (30,-20).
						matrix.postTranslate(event.getX()-start.x, event.getY() - start.y);

					} else if (mode==ZOOM) {

						float newDist = spacing(event);
						if(newDist > 12f){
							matrix.set(savedMatrix);
							// The scale is relative to the distance at pinch start. Fingers 100 px
							// apart that spread to 150 px give 1.5, applied around the midpoint
							// saved at the start.
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);

						}
					}
					break;
				}
				view.setImageMatrix(matrix);

				// Returning true keeps the view receiving the rest of the gesture's events.
				return true;
			}

			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				// Distance between the first two pointers. Points (0,0) and (30,40) give 50.
				return FloatMath.sqrt(x * x + y * y);
			}

			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});


		btnRefresh.performClick();

	}


	/**
	 * Created on the UI thread, so frames are drawn there. msg.what is the index of the frame in
	 * listaImagenes.
	 */
	private final Handler handler_actualiza_mapa = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			try{
				Boolean capturada = false;
				Bitmap imagenmapa = null;

				if(!listaImagenes.isEmpty()){
					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();

					capturada = DiskLruCache.openCache(EumetSatPrecActivity.this,
							DiskLruCache.getDiskCacheDir(EumetSatPrecActivity.this, IMAGE_CACHE_DIR), IMAGE_CACHE_SIZE).containsKey(url);
					// On a miss imagenmapa stays null, so nothing is drawn for this message.
					if(capturada == false){

						// A cache miss downloads on a background thread, which then sends this frame
						// again to be shown from the cache.
						final int frame = msg.what;
						new Thread() {
							public void run() {
								if(downloadBitmap(EumetSatPrecActivity.this, url) != null){
									handler_actualiza_mapa.sendEmptyMessage(frame);
								}
							}
						}.start();
					}else{
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}

					if(imagenmapa != null){

						width = mapa.getWidth();
						height = mapa.getHeight();

						String position;
						// A view taller than it is wide is treated as portrait, which makes resize
						// fit the image's height. Otherwise it fits the width.
						if(width < height){
							position = "portrait";
						}else{
							position = "landscape";
						}

						Bitmap imgmapa = null;
						try{	
							imgmapa = resize(density, width, height, imagenmapa, position);

						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}

						if(imgmapa!=null){
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							if(hora!=null){
								setTitle(hora+"  "+getString(R.string.s_tituloEumetSatPrec));
							}

							mapa.setImageBitmap(imgmapa);

							if(centrado){
								float xMapaImg=0, yMapaImg=0; 
								// Portrait fills the height, so only the horizontal gap is split.
								// A 1080 px view with a 900 px image gives x = 90. Landscape also
								// centres vertically.
								if(position.equals("portrait")){
									xMapaImg = (mapa.getWidth() - imgmapa.getWidth()) / 2;
								} else if(position.equals("landscape")){
									xMapaImg = (mapa.getWidth() - imgmapa.getWidth()) / 2;
									yMapaImg = (mapa.getHeight()-imgmapa.getHeight()) / 2;
								}

								matrix.postTranslate(xMapaImg, yMapaImg);
								mapa.setImageMatrix(matrix);
								centrado=false;
							}
						}
					}
				}
			}catch(IndexOutOfBoundsException e){
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}catch(Exception e){
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};


	private final Handler handler_error_captura = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			// Code 1 comes from downloadBitmap and shows a toast. Code 0, sent when the page can't
			// be read, matches no case and shows nothing.
			switch(msg.what){
			case 1: 
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * onPreExecute shows a progress dialog, doInBackground rebuilds the frame list off the UI
	 * thread, and onPostExecute closes the dialog and plays the frames.
	 */
	public class Refresh extends AsyncTask <String, Void, Void>{

		/**
		 * Built when the task object is constructed, which happens in the click handler on the UI
		 * thread.
		 */
		ProgressDialog dialog = new ProgressDialog(EumetSatPrecActivity.this);

		@Override
		protected void onPreExecute() {
			try{
				dialog.setMessage(getString(R.string.s_pdEMBajandoImagenes));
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
			try{

				// onPause may have set the static list to null. Old frames are removed so the
				// parser's indices start at 0 again.
				if(listaImagenes == null){
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				}
				if(!listaImagenes.isEmpty()){
					listaImagenes.clear();
				}

				// The order matters: the page parse fills the list, and solicitarImagenes then
				// walks it to fetch each image.
				solicitarDirecciones();
				solicitarImagenes();

			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			mostrarAnimacion();
		}


		private void solicitarDirecciones() {

			URL url; 
			InputStreamReader web = null;

			try {			            
				url = new URL(URI_ABSOLUTE);			
				web = new InputStreamReader(url.openStream());

				inputStreamToString(web, URI_IMAGENES, URI_FECHAS);

				if (web != null) {
					web.close();
				}

			} catch (Exception e) {
				Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
				handler_error_captura.sendEmptyMessage(0);
			}
		}

		/**
		 * Posts frames from the highest index down to 0, one every TIEMPOANIM ms, so index 0 is
		 * left on screen. With seven frames this takes about seven seconds.
		 */
		private void mostrarAnimacion(){
			// Set as Play sets it, so Play starts no second thread while this one runs.
			isShowingAnimation=true;
			new Thread() {
				public void run() {
					try {
						// The size is read once. If the list shrinks during the loop, the handler
						// hits an index out of range and catches it.
						for(int i = listaImagenes.size()-1;i>= 0;i--){
							handler_actualiza_mapa.sendEmptyMessage(i);
							try{
								sleep(TIEMPOANIM);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch(Exception e){
								e.printStackTrace();
							}
						}
					}catch (Exception e){
						Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
						e.printStackTrace();
						isShowingAnimation=false;
					}
					isShowingAnimation=false;
				}
			}.start();
		}

		/**
		 * Iterates a snapshot of the list. Any exception empties the list, so no frames are shown.
		 */
		private void solicitarImagenes(){
			try{

				for(Imagen imagen : listaImagenes){
					cogerFoto(imagen);
				}

			}catch (Exception e) {
				listaImagenes.clear();
				Log.i(LOG_TAG, "Fallo al coger imagen");
				e.getStackTrace();
			}
		}

		/**
		 * Returns true when the frame is already in ImageCache or was downloaded into the disk
		 * cache. The decoded bitmap is only used to test presence, so it is recycled.
		 */
		private Boolean cogerFoto(Imagen img){
			Bitmap bitmap = null;
			String url = img.getUrl();
			File f = null;
			Boolean capturada = false;

			if(mImageCache != null){
				bitmap = mImageCache.getBitmapFromDiskCache(url);
			}

			if(bitmap == null){
				f = downloadBitmap(EumetSatPrecActivity.this, url);
			}
			
			if(bitmap != null || f != null){
				listaImagenes.set(listaImagenes.indexOf(img), img);
				capturada=true;
			}
			
			
			if(bitmap != null){
				bitmap.recycle();
			}
			
			return capturada;
		}


		public void mostrarUltimaImagen(){

			try{
				if(listaImagenes != null && !listaImagenes.isEmpty()){
					// Posts index 0 only, and only when frames exist.
					handler_actualiza_mapa.sendEmptyMessage(0);
				}

			} catch (Exception e) {

				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}

	}


	/**
	 * Same loop as mostrarAnimacion, run from the Play button. It clears isShowingAnimation when
	 * the loop finishes.
	 */
	private void mostrarAnimacionRep(){
		new Thread() {
			public void run() {
				try {
					for(int i = listaImagenes.size()-1;i>= 0;i--){
						handler_actualiza_mapa.sendEmptyMessage(i);
						try{
							sleep(TIEMPOANIM);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}catch (Exception e){
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation=false;
				}
				isShowingAnimation=false;
			}
		}.start();
	}


	@Override
	protected void onPause() {	

		EasyTracker.getTracker().dispatch();
		super.onPause();	

		// Releases the view, the static frame list and the cache. onResume treats mapa == null as
		// the sign to rebuild them and refresh.
		adView.pause();

		if(mapa!=null){
			mapa = null;
		}

		// The list is set to null only when it held frames; an empty list is kept.
		if(listaImagenes != null){
			if(!listaImagenes.isEmpty()){
				listaImagenes.clear();
				listaImagenes=null;
			}
		}

		if(listaURL != null){
			if(!listaURL.isEmpty()){
				listaURL.clear();
				listaURL=null;
			}
		}

		if(mImageCache != null){	
			mImageCache.clearCaches();
			mImageCache=null;			
		}


		// A running refresh is cancelled with interruption and its dialog closed. A task that was
		// already cancelled is dropped so the next refresh creates a new one.
		if(refreshThread != null){
			if(refreshThread.isCancelled()){
				refreshThread = null;
			}else{
				// cancel(true) interrupts doInBackground; the dialog is closed by hand.
				refreshThread.cancel(true);
				refreshThread.dialog.dismiss();
			}
		}


		System.gc();


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adView.destroy();
		if(mapa!=null){
			mapa = null;
		}
		if(listaImagenes != null){
			if(!listaImagenes.isEmpty()){
				listaImagenes.clear();
				listaImagenes=null;
			}
		}

		if(mImageCache != null){
			mImageCache.clearCaches();
			mImageCache=null;
		}



		Log.i(LOG_TAG, "onDestroy");
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the banner that onPause paused.
		adView.resume();

		// After onPause, the view and the cache are taken again as onCreate does, and a refresh
		// loads the frames again.
		if(mapa == null){
			mapa = (ImageView) findViewById(R.id.mapa);
			mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
			btnRefresh.performClick();
		}
	}

	/**
	 * Picks one uniform scale from the orientation. Portrait: a 1600 px view height and an 800 px
	 * image height give 2.0, so an image 600 px wide becomes 1200. Landscape: a 1920 px view width
	 * and an 800 px image width give 2.4. If createBitmap runs out of memory, the unscaled bitmap
	 * is returned.
	 */
	public Bitmap resize(float density, float widthMapa, float heightMapa, Bitmap imagenmapa, String position){

		float scaleWidth = 0;
		float scaleHeight = 0;

		if(position.equals("portrait")){
			scaleHeight = heightMapa/imagenmapa.getHeight();
			scaleWidth = scaleHeight;
		}else if(position.equals("landscape")){
			scaleWidth = widthMapa/imagenmapa.getWidth();
			scaleHeight = scaleWidth;
		}

		Matrix matrixmapa = new Matrix();

		matrixmapa.postScale(scaleWidth, scaleHeight);


		Bitmap bitmapOrig = imagenmapa;
		try{
			bitmapOrig = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa, true);

		}catch(OutOfMemoryError out)
		{
			System.out.println("Error de memoria");
			out.getStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

		return bitmapOrig;
	}

	/**
	 * The formatter has no zone set, so the UTC times parsed from the page are shown in the
	 * device's default zone, for example 12:00 UTC shows as 14:00 at UTC+2. A null date makes
	 * format throw, and the method returns null.
	 */
	private String getHoraImagen(Date date){
		SimpleDateFormat postHora = new SimpleDateFormat("HH:mm");
		String strhora=null;
		try{
			strhora = postHora.format(date);

		}catch(Exception e){
			e.printStackTrace();
		}

		return strhora;
	}


	/**
	 * Called from background threads. The file name comes from the cache's path for the URL. An
	 * existing entry is returned without a network call. Otherwise the response is copied into
	 * that file, and the file is returned on success or null on failure.
	 */
	public File downloadBitmap(Context context, String urlString) {

		final int IO_BUFFER_SIZE = 8 * 1024;

		HttpURLConnection urlConnection = null;

		File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);

		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
		File cacheFile = new File(cache.createFilePath(urlString));

		if (cache.containsKey(urlString)) {

			return cacheFile;

		} else {

			Utils.disableConnectionReuseIfNecessary();

			BufferedOutputStream out = null;
			InputStream in = null;

			try {
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();

				in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
				out = new BufferedOutputStream(new FileOutputStream(cacheFile), IO_BUFFER_SIZE);

				int b;
				// Copies one byte at a time through the two 8 KiB buffers.
				while ((b = in.read()) != -1) {
					out.write(b);
				}

				return cacheFile;

			} catch (final FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				e.printStackTrace();
				// HttpURLConnection throws FileNotFoundException for a missing resource, so the
				// user gets the images-unavailable toast.
				handler_error_captura.sendEmptyMessage(1);
			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap s- " + e);
			} finally {
				// The finally block also runs after the successful return, closing the connection
				// and flushing the output file.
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
				if (in != null) {
					try {
						in.close();
					} catch (final IOException e) {
						Log.e(TAG, "Error in downloadBitmap t- " + e);
					}
				}
			}
			// A copy cut off midway leaves no partial file for later lookups to take as cached.
			cacheFile.delete();
			return null;
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}


	// Parses the product page, collecting image URLs and their UTC timestamps
	private static void inputStreamToString(InputStreamReader is, String uri_imagenes, String uri_fechas) {

		String line = "";

		String adressa = "";
		String str = "";
		BufferedReader br = new BufferedReader(is);
		try {
			// i counts image lines and j counts date lines. The j-th date is stored on the j-th
			// image, so dates pair with images only by their order on the page.
			int i=0,j=0;
			while (true) {
				line = br.readLine();

				if (line == null) {
					break;
				}

				if(line.contains(uri_imagenes)){
					if(i<=numImagenes){
						// The image name is the text between the first two double quotes on the
						// line, added to URI_IMAGEN.
						int inicio = line.indexOf("\"");
						int fin = line.indexOf("\"", inicio+1);
						adressa = line.substring(inicio+1, fin);
						str = new String(URI_IMAGEN+adressa);
						Imagen imagen = new Imagen(str);
						listaImagenes.add(i, imagen);
						i++;
					}
				}

				if(line.contains(uri_fechas)){
					// The date text runs from the '>' after the option marker up to the next 'U'.
					// It is trimmed and parsed as "dd/MM/yyHH:mm" in UTC.
					int inicio = line.indexOf(">", line.indexOf(uri_fechas));
					int fin = line.indexOf("U", inicio+1);

					if(j<=numImagenes)
					{

						adressa = line.substring(inicio+1, fin);

						try {
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyHH:mm");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							Date date = sdf.parse(adressa.trim());
							// A date line with no matching image throws here and is caught, but j
							// still advances. A text that fails to parse leaves that image without
							// a date.
							listaImagenes.get(j).setDate(date);
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (Exception ei){
							ei.printStackTrace();
						}
						j++;
					}

				}


			}
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}

	}

	
	/**
	 * Builds a smart banner in code, adds it to the rlayout container and requests an ad.
	 */
	private void setUpAds(){
	    adView = new AdView(this);
	    adView.setAdUnitId("YOUR_AD_UNIT_ID");
	    adView.setAdSize(AdSize.SMART_BANNER);
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlayout);
	    layout.addView(adView);

	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		// Confirmation dialog for clearing the image caches. Any other id returns null.
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(EumetSatPrecActivity.this)
			.setIcon(R.drawable.ic_menu_delete)
			.setTitle(R.string.s_alert_dialog_two_buttons_title)
			.setMessage(R.string.s_alert_dialog_delCache)
			.setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					if(mImageCache != null){
						mImageCache.clearCaches();
						Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
			return dialog;

		}
		return null;
	}
	/**
	 * Inserts a row for pagina. The star button calls this only after checkFavoritos has found no
	 * row.
	 */
	private void addFavoritos(){

		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);	  	
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if(db != null)
		{  
			db.execSQL("INSERT INTO Favoritos (pagina, activity) " +
					"VALUES (?, ?)", new Object[] {pagina, activity});
			db.close();
		}

	}

	/**
	 * True when at least one Favoritos row has this pagina.
	 */
	private boolean checkFavoritos(){

		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase	db = favdbhelper.getReadableDatabase();

		String[] args = new String[] {pagina};

		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);

		boolean contiene = false;

		if (c.moveToFirst()) contiene = true;

		c.close();
		db.close();
		return contiene;

	}

	/**
	 * Removes every Favoritos row with this pagina.
	 */
	private void delFavorito(){

		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);	  	
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if(db != null){

			String[] args = new String[] {pagina};

			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}
	}


}
