/*
 * Downloads a short series of remote satellite frames and plays them as a looping animation in a
 * map view that can be dragged and pinch-zoomed. On create, and on each refresh click, the Refresh
 * task reads an index page and parses image paths and their times into the shared static
 * listaImagenes through inputStreamToString. It then saves each frame into a disk cache with
 * downloadBitmap and starts playback. Playback threads post frame indexes to
 * handler_actualiza_mapa, which scales the cached frame to the view with resize and shows its
 * HH:mm time in the title. onPause releases the lists, cache and view, and onResume takes them
 * again and refreshes; a star button toggles this page in a favorites SQLite table.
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

public class EumetSatInfActivity extends TrackedActivity{
	private String LOG_TAG = getClass().getName();
	/**
	 * Index page whose HTML lines are scanned for frame paths and frame times.
	 */
	public static final String URI_ABSOLUTE = "http://oiswww.eumetsat.org/IPPS/html/MSG/IMAGERY/IR108/BW/WESTERNEUROPE/index.htm";
	/**
	 * Prefix joined to each relative path found between quotes on the index page to form a frame
	 * URL.
	 */
	public static final String URI_IMAGEN="http://oiswww.eumetsat.org/IPPS/html/MSG/IMAGERY/IR108/BW/WESTERNEUROPE/IMAGESDisplay/";
	private static final String TAG = "ImageFetcher";
	private static final int DELETE_CACHE = 0;
	/**
	 * A line containing this marker yields one frame path, taken from between its first pair of
	 * double quotes.
	 */
	private static final String URI_IMAGENES="array_nom_imagen[";
	/**
	 * A line containing this marker yields one frame time, read from after the next '>' up to the
	 * next 'U'.
	 */
	private static final String URI_FECHAS = "<option value=";
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * 5242880 bytes, that is 5 × 1024 × 1024, passed as the size limit each time the disk cache is
	 * opened.
	 */
	private static final int IMAGE_CACHE_SIZE = 5242880;
	/**
	 * Milliseconds each frame stays on screen; seven frames make one pass of about 7 × 1.5 = 10.5
	 * seconds.
	 */
	private static final int TIEMPOANIM = 1500;
	static SharedPreferences settings;
	private static ImageCache mImageCache;
	private static String np, hora, pagina, activity;
	/**
	 * Guards the play button so that only one playback thread is started while a pass is running.
	 */
	public static boolean isShowingAnimation = false;
	private static float density;
	private static boolean centrado;
	private static Refresh refreshThread;
	/**
	 * Copy-on-write list, so playback threads and the refresh task can iterate over a snapshot
	 * while another thread adds, sets or clears entries.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Current gesture state: DRAG after one finger goes down, ZOOM after a second finger lands far
	 * enough away, NONE after a finger lifts.
	 */
	int mode = NONE;
	Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts; each move rebuilds matrix from it, so the
	 * offsets of successive move events do not add up.
	 */
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	static Rect bordes;
	private AdView adView;
	private int width, height;
	public static ArrayList<String> listaURL;
	/**
	 * Cap on parsed entries; the tests use step<=numImagenes, so indexes 0 to 6 are filled, up to
	 * seven frames and seven times.
	 */
	private static int numImagenes = 6;
	private ImageButton btnPlay, btnFavorito, btnRefresh;
	private ImageView mapa;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Full-screen flags are set before setContentView so the layout is inflated without the
		// status bar.
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		setContentView(R.layout.eumetsat);
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		// The stored integer is turned into text because it is sent as the label of the refresh
		// tracking event.
		np = String.valueOf(settings.getInt("np", 0));		
		density = this.getResources().getDisplayMetrics().density;
		// Makes the first frame shown by the handler be centred once; later frames keep the user's
		// pan and zoom.
		centrado = true;
		// pagina is the key of this page in the favorites table; activity is stored with it.
		pagina = this.getString(R.string.s_bd_eu_infrarrojos);
		activity = "com.solnetix.meteoradares.eumetsat.EumetSatInfActivity";
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);		
		setUpAds();
		setTitle(getString(R.string.s_tituloEumetSatInf));
		isShowingAnimation = false;
		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);		
		hora="";		
		// The star icon starts out matching whether pagina already has a row in the favorites
		// table.
		if (checkFavoritos()) {btnFavorito.setImageResource(R.drawable.ic_menu_star_on);}
		else{btnFavorito.setImageResource(R.drawable.ic_menu_star);}
		
		btnFavorito.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each click reads the table again, so the icon follows the stored state and not a
				// cached flag.
				if (checkFavoritos()) {delFavorito(); btnFavorito.setImageResource(R.drawable.ic_menu_star);}
				else{addFavoritos();btnFavorito.setImageResource(R.drawable.ic_menu_star_on);}
			}
		});
		
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Playback starts only when no pass is running; the thread clears
				// isShowingAnimation when it ends.
				if (listaImagenes!=null){
					if (!isShowingAnimation){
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
				// Counts every refresh, including the automatic one that onCreate and onResume
				// trigger through performClick.
				EasyTracker.getTracker().trackEvent("Button Click", "EumetSatInfRefr", np, 1);
				if (isOnline()){
					try{
						// Both branches end with a new Refresh task held in refreshThread; the
						// earlier reference is only replaced.
						if (refreshThread!=null){
							refreshThread=null;
							refreshThread = new Refresh();
							refreshThread.execute();
						}else {
							refreshThread = new Refresh();
							refreshThread.execute();
						}						
					}catch(Exception e){
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();					
					}
				}else{
					// With no active network nothing is fetched, and the user sees a connection
					// alert.
					AlertDialogs.alertDialogs(v.getContext(),getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
				}
			}
		});
		mapa.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;			
	            // Masking strips the pointer index bits, so second-finger down and up events match
	            // the POINTER cases.
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:
	                savedMatrix.set(matrix);
	                start.set(event.getX(), event.getY());
	                mode = DRAG; 
	                break;
	            // Zoom starts only when the two fingers are more than 12 pixels apart, which keeps
	            // the scale divisor far from zero.
	            case MotionEvent.ACTION_POINTER_DOWN:
	                oldDist = spacing(event);
	                if (oldDist > 12f) {
	                    savedMatrix.set(matrix);
	                    midPoint(mid, event);
	                    mode = ZOOM;
	                }
	                break;
	            case MotionEvent.ACTION_POINTER_UP:
	            case MotionEvent.ACTION_UP:
	                mode = NONE;
	                break;
	            case MotionEvent.ACTION_MOVE:
	                if (mode == DRAG) {
	                    matrix.set(savedMatrix);
	                    // The image is moved by the total offset from where the finger went down,
	                    // applied to the snapshot.
	                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
	                }else if (mode == ZOOM) {
	                    float newDist = spacing(event);                                       
          
	                    if (newDist > 12f) {
	                        matrix.set(savedMatrix);
	                        // Fingers 100 px apart at the start and 150 px apart now give a scale
	                        // of 1.5 about the midpoint saved when zoom began.
	                        float scale = newDist / oldDist; 
	                        matrix.postScale(scale, scale, mid.x, mid.y); 
	                    }
	                }
	                break;
	            }
	            // The matrix is applied after every event, including those that do not change it.
	            view.setImageMatrix(matrix);
	            return true; 
			}
			// Straight-line distance between the first two pointers.
			private float spacing(MotionEvent event) {
		         float x = event.getX(0) - event.getX(1);  
		         float y = event.getY(0) - event.getY(1);  
		         return FloatMath.sqrt(x * x + y * y);  
		         } 			
			// Midpoint of the first two pointers, written into the given point so no new object is
			// created per event.
			private void midPoint(PointF point, MotionEvent event) {
		        float x = event.getX(0) + event.getX(1);
		        float y = event.getY(0) + event.getY(1);
		        point.set(x / 2, y / 2);
			}
		});			
		// Simulated click that performs the first download and playback, going through the same
		// online check as a user click.
		btnRefresh.performClick();
	}	
	
	@Override 
	protected void onPause() 
	{
		// Sends queued tracking events before the activity leaves the foreground.
		EasyTracker.getTracker().dispatch();
	    super.onPause();
	    // The image and URL lists, the cache and the view are released when the activity leaves the
	    // foreground; onResume takes them again and Refresh recreates listaImagenes.
	    if (listaImagenes!= null && !listaImagenes.isEmpty()){
	    	listaImagenes.clear();
	    	listaImagenes=null;
		}		
	    if (listaURL!=null && !listaURL.isEmpty()){
	    	listaURL.clear();
	    	listaURL=null;
	    }
	    if (mImageCache!=null){
	    	mImageCache.clearCaches();
	    	mImageCache=null;
	    }
	    if (mapa!=null){
	    	mapa=null;
	    }	    
	    // A running Refresh task is cancelled here and its dialog closed; one that is already
	    // cancelled is only dropped.
	    if (refreshThread!=null){
	    	if (refreshThread.isCancelled())refreshThread=null;
	    	else {refreshThread.cancel(true); refreshThread.dialog.dismiss();}
	    }
	    // Asks for a collection after the frame lists, bitmaps and cache have been released.
	    System.gc();
	 }	
	@Override
	protected void onResume(){
		super.onResume();
		// After onPause, the view and the cache are taken again as onCreate does, and a refresh
		// loads the frames again.
		if (mapa==null){
			mapa = (ImageView) findViewById(R.id.mapa);
			mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
			// The view is found and the cache opened first, so the refresh started here has both
			// ready.
			btnRefresh.performClick();
		}
	}
	@Override
	  public void onDestroy(){
			Log.i(LOG_TAG, "onDestroy");
	    	// Entries are cleared only when the list has items; an empty list is left as it is.
	    	if (listaImagenes!= null && !listaImagenes.isEmpty()){
	    		listaImagenes.clear();
	    		listaImagenes=null;
	    	}	    	
	        super.onDestroy();	    
	  }
	/**
	 * Funcion para obtener la hora de la imágen en formato HH:mm
	 * @param date fecha de la imágen
	 * @return la hora formateada o null si no se ha podido formatear
	 */
	private String getHoraImagen(Date date){
        // Formats in the device's default time zone while parsing used UTC, so a frame parsed as
        // 12:00 UTC shows as 14:00 on a device at UTC+2. Any exception gives null, and the caller
        // then leaves the title unchanged.
        SimpleDateFormat postHora = new SimpleDateFormat("HH:mm");
        String strhora = null;
        try {
        	strhora =postHora.format(date);                
        } catch (Exception e) {
            e.printStackTrace();
        }			    
		return strhora;
	}
	/**
	 * Playback started by the play button; same loop as Refresh.mostrarAnimacion.
	 */
	private void mostrarAnimacionRep() {
		   new Thread() {                          
	            public void run() {
	            	try{
		                // The size is read once; if the list is cleared during the pass, the
		                // handler catches the out-of-range index, and a list set to null ends the
		                // pass in the outer catch.
		                int imagenes = listaImagenes.size();                
		                // Indexes are posted from the last entry down to 0, so each pass ends
		                // resting on entry 0.
		                for (int i=imagenes-1;i>=0;i--){
		                    handler_actualiza_mapa.sendEmptyMessage(i);
		                    
		                    try{
		                    	sleep(TIEMPOANIM);
		                    }catch(InterruptedException e){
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
	/**
	 * Hilo que ejecuta en segundo plano la descarga de datos necesarios para capturar la imagen así como la descarga de las mismas
	 */
	 public class Refresh extends AsyncTask<String, Void, Void>{
		 /**
		  * The dialog belongs to this task, which lets onPause dismiss it when it cancels the
		  * task.
		  */
		 ProgressDialog dialog = new ProgressDialog(EumetSatInfActivity.this);		 
		 @Override
	     protected void onPreExecute() {	
			try{
				dialog.setMessage(getString(R.string.s_pdEMBajandoImagenes));
				// The back key closes the dialog, but a touch outside it does not.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}catch(Resources.NotFoundException e){
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG, "doInBackground");
			try{
				// onPause may have set the list to null, so it is rebuilt here before parsing
				// writes into it.
				if(listaImagenes==null){listaImagenes=new CopyOnWriteArrayList<Imagen>();}
				if (!listaImagenes.isEmpty()){listaImagenes.clear();}
				// Order matters: parsing fills the list with URLs and times that solicitarImagenes
				// then downloads.
				solicitarDirecciones();
				solicitarImagenes();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}		
		@Override
		protected void onPostExecute(Void res){
			// Runs on the UI thread once downloading ends, whether or not any frame was fetched.
			dialog.dismiss();
			mostrarAnimacion();
		}		
		/**
		 * Fetches the index page and parses it into listaImagenes; any failure posts message 0,
		 * which the error handler shows no toast for.
		 */
		private void solicitarDirecciones(){
			InputStreamReader web;
			try{
				URL url = new URL(URI_ABSOLUTE);
		    	web=new InputStreamReader(url.openStream());
    			inputStreamToString(web, URI_IMAGENES, URI_FECHAS);    			
	            if (web!=null) web.close();	            
				}
			catch(Exception e){
				Log.i(LOG_TAG, "Fallo al capturar web, status != 200");
				handler_error_captura.sendEmptyMessage(0);				
			}
		}
		 private void mostrarAnimacion() {
			// Set as Play sets it, so Play starts no second thread while this one runs.
			isShowingAnimation = true;
	        // Playback is started automatically after each refresh; it walks the same indexes as
	        // mostrarAnimacionRep.
	        new Thread() {                          
	            public void run() {
	            	try{
		                int imagenes = listaImagenes.size();                
		                for (int i=imagenes-1;i>=0;i--){
		                    handler_actualiza_mapa.sendEmptyMessage(i);
		                    try{
		                    	Thread.sleep(TIEMPOANIM);
		                    }catch(InterruptedException e){		                    	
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

		private void solicitarImagenes(){
			try{
				// Frames are fetched one after another; one exception clears the whole list, so
				// nothing then plays.
				for (Imagen img: listaImagenes){cogerFoto(img);}				
			}catch(Exception e){				
				listaImagenes.clear();							
				Log.i(LOG_TAG, "Fallo al coger imagen");				
				e.getStackTrace();
			}
		}
		/**
		 * Metodo para coger una foto de una dirección web y guardarla
		 * @param img Recibe la imagen con la url donde esta ubicada la foto
		 * @return Un boolean que indica si ha tenido éxito la adquisición de la imagen o no
		 */
		private Boolean cogerFoto(Imagen img){
			Bitmap bitmap = null;
			String url = img.getUrl();
			File f=null;
			Boolean capturada=false;
			// The cache can be null after onPause; downloadBitmap then decides on its own whether
			// to download.
			if (mImageCache!= null) {
				bitmap = mImageCache.getBitmapFromDiskCache(url);
	 		}
			if (bitmap == null){ //solo se baja la imagen si no esta guardada en cache
				f = downloadBitmap(getApplicationContext(),url);			
			}
			//Si ha ido bien la captura de datos
			if ((bitmap!=null)||(f!=null)){		
				// The entry is written back at its own index.
				listaImagenes.set(listaImagenes.indexOf(img), img);
				capturada=true;
			}
			// The decoded bitmap only proves the frame is cached, so its memory is freed at once.
			if (bitmap!=null)bitmap.recycle();		
			return capturada;
		}
		public void mostrarUltimaImagen(){			
			try{
				if ((listaImagenes!=null) && (!listaImagenes.isEmpty())){				
					// Shows entry 0, where each playback pass also stops.
					handler_actualiza_mapa.sendEmptyMessage(0);
				}
			}catch(Exception e){				
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}	
	}
	/**
	 * Metodo para parsear el texto de la página web de origen que contiene las direcciones de las imagenes y las fechas a las que corresponde cada una.
	 * @param stream Acceso a la web
	 * @param uri_imagenes patrón para identificar las lineas de la web donde estan contenidas las urls
	 * @param uri_fechas patrón para identificar las lineas de la web donde estan contenidas las fechas
	 */	
	private static void inputStreamToString(InputStreamReader stream, String uri_imagenes, String uri_fechas){
		// Fills listaImagenes in page order. A line such as array_nom_imagen[0]="a.jpg" gives the
		// text between the quotes, a.jpg, which becomes URI_IMAGEN + "a.jpg". Times are matched to
		// frames by count, so the n-th time line goes to the n-th frame.
		BufferedReader br = new BufferedReader(stream);
		String line = null, adressa, str;
		int step=0,step2=0, inicio=0, fin =0;
		try{
			Imagen imagen;
			while (null != (line = br.readLine())) {	
			    if (line.contains(uri_imagenes)&&(step<=numImagenes)) { //se extraen las direcciones de las imágenes contenidas en la página
			          inicio = line.indexOf("\"");
			          fin =line.indexOf("\"", inicio+1);
			          adressa = line.substring(inicio+1, fin);			          
			          str = new String(URI_IMAGEN+adressa);
			          imagen = new Imagen(str);
			          // The list was cleared before parsing, so step always equals the list size
			          // and each new frame is added at the end.
			          listaImagenes.add(step, imagen);
			          step++;
			    }			    
			    if (line.contains(uri_fechas)) { //se extraen las fechas de las imágenes contenidas en la página
		    		inicio =line.indexOf(">", line.indexOf(uri_fechas));
			        fin =line.indexOf("U", inicio+1);
			        // Only the first seven time lines are used; a time with no matching frame
			        // makes get throw, which is caught, and step2 still advances.
			        if (step2<=numImagenes){
			        	adressa = line.substring(inicio+1, fin);
			        	try{			                 
			        		// The time text is day/month/two-digit year followed directly by
			        		// hour:minute, read as UTC; trim removes only spaces at the ends.
			        		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyHH:mm");
			                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			        		Date date = sdf.parse(adressa.trim());
			                 listaImagenes.get(step2).setDate(date);
			        	}catch( ParseException e){
			        		e.printStackTrace();
		    			}catch(Exception e){
		    				e.printStackTrace();				
		    			}
			        	step2++;
			        }
			    }			
			}
			br.close();
		}catch(IOException e){
			e.printStackTrace();			
		}catch(Exception e){
			e.printStackTrace();
		}			
	}
	/**
	 * Makes sure the frame file exists through downloadBitmap, then decodes it from the disk cache
	 * and scales it with one factor for both axes, keeping its aspect ratio.
	 */
	public Bitmap resize(float density, float newWidth, float newHeight, String url,String position){
		Bitmap bitmapOrig = null;
		float scaleWidth=0, scaleHeight=0;
		Bitmap img;
		if (downloadBitmap(this, url)!=null)bitmapOrig = mImageCache.getBitmapFromDiskCache(url);		
		if(position.equals("portrait")){ 
			// Portrait fits the height: a 600 px tall bitmap in a 1280 px tall view gives a scale
			// of about 2.13.
			scaleHeight = (newHeight) / (bitmapOrig.getHeight());//define mi porcentaje de cambio de alto				
			scaleWidth  = scaleHeight;
		}else if (position.equals("landscape")){
			// Landscape fits the width: an 800 px wide bitmap in a 1200 px wide view gives a scale
			// of 1.5.
			scaleWidth = (newWidth)  / (bitmapOrig.getWidth());//define mi porcentaje de cambio de ancho
			scaleHeight = scaleWidth;			
		}		
		Matrix matrixmapa = new Matrix(); // Creo una nueva matriz para hacer el resize
		matrixmapa.postScale(scaleWidth, scaleHeight);//y aplicarselo a mi bitmap
		img=null;
		try{
			// An out-of-memory error or other failure is caught and leaves img null, and the
			// handler then shows nothing new.
			img = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa, true); //redimenciono la imagen en funcion de mi matriz creada
		}catch(OutOfMemoryError e){
			System.out.println("Error de memoria");
			e.getStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	    return img;
	}
	public File downloadBitmap(Context context, String urlString) {
		// The cache is opened on each call; the file name is derived from the URL, so the same URL
		// always maps to the same file.
		final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
		File cacheFile = new File(cache.createFilePath(urlString));
		// Only URLs not yet cached are downloaded; a cached URL returns its file at once.
		if(!cache.containsKey(urlString)){					
	        Utils.disableConnectionReuseIfNecessary();
	        HttpURLConnection urlConnection = null;
	        BufferedOutputStream out = null;
	        InputStream in = null;
	        File copia = cacheFile;
	
	        try {
	            final URL url = new URL(urlString);
	            urlConnection = (HttpURLConnection) url.openConnection();
	            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
	            // The response is written straight into the cache file, so a failed copy must
	            // delete it.
	            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
	            int ch = 0;
	            // Bytes are copied one at a time, with both streams buffered in 8192-byte blocks.
	            while ((ch = in.read()) != -1) {
	                out.write(ch);	                	
	            }
	            
	        }catch (FileNotFoundException e) {
	        	cacheFile = null;
	            Log.e(TAG, "Error in downloadBitmap - " + e);
	            e.printStackTrace();
	            handler_error_captura.sendEmptyMessage(1);
	        }
	        catch (final IOException e) {
	        	// Other I/O errors also return null, but without a toast.
	        	cacheFile = null;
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
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (final IOException e) {
	                    Log.e(TAG, "Error in downloadBitmap t- " + e);
	                }
	            }
	            // A failed copy leaves no partial file for the cache to serve later.
	            if (cacheFile == null) copia.delete();
	        }
		}							
		// Null means the download failed; otherwise this is the cache file for the URL, new or
		// already present.
		return cacheFile;		
	}	
	/**
	 * Metodo para indicar postedriormente si el dispositivo esta o no conectado a la red.
	 * @return un boolean que indica si hay red o no.
	 */
	public boolean isOnline() {
	    // True only when there is an active network that is connected or connecting.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return ((netInfo != null) && (cm.getActiveNetworkInfo().isConnectedOrConnecting()));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		// Only DELETE_CACHE builds a dialog; any other id returns null.
		switch(id) {
	    case DELETE_CACHE:
	        return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.ic_menu_delete)
	            .setTitle(R.string.s_alert_dialog_two_buttons_title)
	            .setMessage(R.string.s_alert_dialog_delCache)	            
	            .setPositiveButton(R.string.s_alert_dialog_ok,
	                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {  	                	
	                    // The cache is null after onPause, and clearing is then skipped with no
	                    // toast.
	                    if (mImageCache!= null){
	                    	mImageCache.clearCaches();
	                    	Toast.makeText(getApplicationContext(),R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
	                    }
	                }
	            })
	            .setNegativeButton(R.string.s_alert_dialog_cancel,
	                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    /* User clicked Cancel */
	                }
	            })
	            .create();
	    }
	    return null;
	}  
	/**
	 * Crea una entrada en la base de datos de favoritos con la pagina y ubicación de esta vista
	 */
	private void addFavoritos(){		
		// The page key and activity are bound as parameters; this insert does not check for an
		// existing row.
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db!=null){			
			db.execSQL("INSERT INTO Favoritos " +
						"(pagina, activity) "+
			           "VALUES (?, ?)", new Object[]{pagina, activity});
			db.close();			
		}
	}
	/**
	 * Comprueba si esta página ya existe en la base de datos de favoritos para mostrar el estado de la estrella
	 * @return un booleando que indicador si existe o no este link en la base de datos de favoritos
	 */
	private boolean checkFavoritos(){
		boolean contiene = false;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		String[] args = {pagina};
		// Any row with this page key counts as a favorite; the cursor is closed before the
		// database.
		Cursor c = db.rawQuery(" SELECT pagina, activity FROM Favoritos WHERE pagina=?" , args);
		if (c.moveToFirst()){contiene = true;}
		c.close();
		db.close();
		return contiene;
	}
	/**
	 * Borra la página de la lista de favoritos.
	 */
	private void delFavorito(){
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if(db!=null){
			String[] args = {pagina};
			// Removes every row with this page key.
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}
	}
	private void setUpAds() {
		// A smart banner is added to the root layout at run time and one ad request is made.
		adView = new AdView(this);	
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlayout);
		layout.addView(adView);					
		AdRequest adRequest = new AdRequest.Builder().build(); 
		adView.loadAd(adRequest);		
	}
	/**
	 * Created on the UI thread, so messages from playback and download threads are handled there;
	 * msg.what is the index of the frame to show.
	 */
	private final Handler handler_actualiza_mapa = new Handler(){    	
    	@Override
    	public void handleMessage(Message msg){
    		try{    			
        		Bitmap imagenmapa=null;
        		if(!listaImagenes.isEmpty()){
        			Imagen imagen = listaImagenes.get(msg.what);
        			final String url = imagen.getUrl();
        			// A frame not yet in the disk cache is downloaded off the UI thread and then sent
        			// again, so resize finds it in the cache.
        			if (!DiskLruCache.openCache(EumetSatInfActivity.this, DiskLruCache.getDiskCacheDir(EumetSatInfActivity.this, IMAGE_CACHE_DIR), IMAGE_CACHE_SIZE).containsKey(url)){
        				// The index is copied into a final local because the download thread posts
        				// it back once the file is saved.
        				final int frame = msg.what;
        				new Thread(){
        					public void run(){
        						if (downloadBitmap(EumetSatInfActivity.this, url)!=null) handler_actualiza_mapa.sendEmptyMessage(frame);
        					}
        				}.start();
        				return;
        			}
        			// Frames are sized to the view's current size, read again for each frame so
        			// that rotation is taken into account.
        			width = mapa.getWidth();
        			height = mapa.getHeight();
        			String position;
        			// A 720 × 1280 view counts as portrait; a square view counts as landscape.
        			if (width<height){position="portrait";}
        			else{position="landscape";}        			
    				try{
    					imagenmapa = resize(density, width, height, url, position); //redimensionó la imagen del mapa    					
    				}catch(OutOfMemoryError e){
    					Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
    	    			e.getStackTrace();
    	    		}   			
            		if (imagenmapa!=null){
            			// The time comes from the entry's parsed date; a null result leaves the
            			// previous title.
            			hora= getHoraImagen(listaImagenes.get(msg.what).getDate());            			
            			if(hora!=null){setTitle((hora+"  "+getString(R.string.s_tituloEumetSatInf)));}
            			mapa.setImageBitmap(imagenmapa);
            			// Centring runs once. In a 720 px wide portrait view, an 800 × 600 frame
            			// scaled to 1707 × 1280 gives dx = (720 − 1707) / 2 = −493, so the image
            			// overflows equally on both sides.
            			if (centrado){
            				float dx=0, dy=0;
            				if (position.equals("portrait")){
            					dx = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
            				}else if (position.equals("landscape")){
            					dx = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
            					dy = (mapa.getHeight() - imagenmapa.getHeight()) / 2;
            				}            				
	            			matrix.postTranslate(dx, dy);	            			
	            			mapa.setImageMatrix(matrix);
	            			// Later frames keep using the same matrix, so the centring and any pan
	            			// or zoom stay between frames.
	            			centrado=false;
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

    /**
     * Error reports from the background work; only code 1, a missing frame, shows a toast.
     */
    private final Handler handler_error_captura = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
	    	switch(msg.what){
	    	case 1:
	    		Toast.makeText(getApplicationContext(),getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
	    		break;
	    	}
	    	super.handleMessage(msg);
    	}
    }; 
}
