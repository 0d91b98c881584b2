/*
 * Shows a series of hourly water-vapour satellite images in a full-screen ImageView that can be
 * dragged and pinch-zoomed, with refresh, play and favourite buttons and a banner ad. A refresh
 * runs Refresh off the UI thread: solicitarUltDireccion builds the address of the image one hour
 * back, solicitarDirecciones steps back numhores hours from it to fill listaImagenes with one
 * Imagen per hour, and solicitarImagenes downloads each file into the disk cache through
 * downloadBitmap. Every image is displayed by handler_actualiza_mapa, which takes a list index,
 * finds the bitmap in the memory or disk cache (downloading it on another thread if absent),
 * scales it to the view and puts its time in the title. The image list, the cache and the refresh
 * task are static, so they are shared by every instance of this screen.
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
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadarGVaporAguaActivity extends TrackedActivity 
{
	/* Zoom */
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	/**
	 * matrix is the transform applied to mapa; savedMatrix keeps it as it was when a gesture
	 * began, so each move is rebuilt from that base instead of compounding on the previous move.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/**
	 * start is the first finger's down point for DRAG, mid is the point between two fingers used
	 * as the zoom pivot, and oldDist is their distance when the second finger went down.
	 */
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int mode = NONE;
	
	private static String pagina; // Para favoritos
	private static String activity; // Para favoritos
	
	private AdView adView;
	
	private ImageView mapa;
	private static int numhores = 8; // Numero de horas hacia atras de las que se piden imagenes
	/**
	 * The "np" preference as text, used only as part of the analytics label.
	 */
	private static String np;
	static SharedPreferences settings;
	private static final int TIEMPOANIM = 1000; // Velocidad de cambio de las imagenes en milisegundos
	
	private ImageButton btnPlay;
	private ImageButton ibtnRefresh;
	private ImageButton btnFavorito;
	private float height, width;
	private static float density;
	
	/**
	 * Holds the URLs of listaImagenes in the same order; rebuilt by listaURL() and extended when a
	 * newer image is appended.
	 */
	public static ArrayList<String> listaURL;
	/**
	 * A CopyOnWriteArrayList lets the animation thread iterate while other threads add or clear;
	 * each iterator walks a snapshot and never throws ConcurrentModificationException.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	static Rect bordes;

	private static String hora;
	/**
	 * True until the first image is drawn on this screen; the initial offset is then added to
	 * matrix once and the flag cleared.
	 */
	private static boolean centrado;
	/**
	 * Keeps the play button from starting a second animation thread; the thread resets it when it
	 * ends.
	 */
	public static boolean isShowingAnimation = false;
	
	private static final int DELETE_CACHE = 0;
	
	private String LOG_TAG = this.getClass().getName();
		
	/**
	 * A full address is URI_IMAGEN + two-digit day of month + URI_REL1 + hour as "HH-mm" +
	 * URI_REL2, as built in solicitarUltDireccion and solicitarDirecciones.
	 */
	public static final String URI_IMAGEN="http://www.meteogalicia.es/datosred/satelite/ULTIMOS_30_DIAS/IMAGENES/Monthly/Day%20";
	public static final String URI_REL1="/webexterna_WVAtlantico_%5B";
	public static final String URI_REL2="%5D.jpg";
	private static String ultdireccion;
	// Refresh thread
	private static Refresh refreshThread;

	// Método para solicitar las imagenes en un
	// hilo de ejecución separado de la interfaz
	public class Refresh extends AsyncTask<String, Void, Void> 
	{
		/**
		 * Created together with the task; shown in onPreExecute and dismissed in onPostExecute or
		 * in onDestroy.
		 */
		ProgressDialog dialog = new ProgressDialog(RadarGVaporAguaActivity.this);
		@Override
		protected void onPreExecute()
		{
			try
			{
				this.dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				// Back can dismiss the dialog, but there is no cancel listener, so the download
				// keeps running.
				this.dialog.setCancelable(true);
				this.dialog.setCanceledOnTouchOutside(false);
				this.dialog.show();
			} 
			catch (Resources.NotFoundException e) {e.printStackTrace();}
		}
		@Override
		protected Void doInBackground(String... params) 
		{
			Log.i(LOG_TAG, "doInBackground");
			try 
			{
				// The list is null after onDestroy or after solicitarDirecciones fails, so it is
				// recreated before use.
				if(listaImagenes==null)
					listaImagenes=new CopyOnWriteArrayList<Imagen>();
				if(!listaImagenes.isEmpty())
					listaImagenes.clear();
				
					// Addresses must be in the list before solicitarImagenes iterates it; any
					// exception is swallowed so onPostExecute still runs.
					solicitarDirecciones(numhores);
					solicitarImagenes();
			} 
			catch (Exception e) {e.printStackTrace();}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the UI thread once the downloads finish, then shows the newest image.
			this.dialog.dismiss();
			mostrarUltimaImagen();
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Full screen is requested before setContentView so the layout is built without the status
		// bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarmeteogsat);
		
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));
		density=getResources().getDisplayMetrics().density;
		// Reset on each creation so the first image drawn here gets its starting offset again.
		centrado=true;
		
		// Para BBDD Favoritos
		pagina = getString(R.string.s_bd_mg_vapor);
		// Stored in the favourites row next to pagina.
		activity = "com.solnetix.meteoradares.radares.meteogalicia.RadarGVaporAguaActivity";

		// The static cache is replaced on every onCreate; the handler and cogerFoto read it from
		// here.
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		// Adview
		setUpAds();
		
		// Titulos
		setTitle(getString(R.string.s_tituloSatMGVapor));
		
		isShowingAnimation = false;
		
		// Mapa
		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		hora = "";

		ibtnRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{	
				// send an event to an analytics 
				// category  - action - label - value
				EasyTracker.getTracker().trackEvent("Button Click", "MGalicia", String.valueOf(np) +" VaporAgua", 1);
				
				if(isOnline())
				{
					try 
					{
						// An AsyncTask can run only once, so both branches create a new Refresh;
						// an earlier task is not cancelled, only its reference is replaced.
						if(refreshThread!=null)
						{
							refreshThread=null;
							refreshThread=new Refresh();
							refreshThread.execute();
						}
						else
						{
							refreshThread=new Refresh();
							refreshThread.execute();
						}
							
					} 
					catch (Exception e) 
					{
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}
				}
				else
					AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
			}
		});		
		
		// Favoritos
		if(checkFavoritos())
		{
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		}
		else
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		
		btnFavorito.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The star toggles the row: if pagina is present it is deleted, otherwise
				// inserted, and the icon follows.
				if(checkFavoritos()) // Si esta en favoritos
				{
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}
				else
				{
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
					
			}
		});
		
		btnPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(listaImagenes!=null)
				{
					// A second press during an animation does nothing.
					if(!isShowingAnimation)
					{
						isShowingAnimation=true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});
		
		mapa.setOnTouchListener(new OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						// Handle touch events here...  
						ImageView view = (ImageView) v;  
						// ACTION_MASK removes the pointer index bits so second-finger events match
						// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
						switch (event.getAction() & MotionEvent.ACTION_MASK) 
						{  
							case MotionEvent.ACTION_DOWN:  
								savedMatrix.set(matrix);  
								start.set(event.getX(), event.getY());  
								mode = DRAG;  
								break;  
							case MotionEvent.ACTION_POINTER_DOWN:  
								 oldDist = spacing(event);  
								 // Fingers closer than 12 px are ignored, so a tiny oldDist cannot
								 // produce a huge scale on the next move.
								 if (oldDist > 12f)   
								 {  
									 savedMatrix.set(matrix);  
									 midPoint(mid, event);  
									 mode = ZOOM;  
								 }  
								 break;  
							  
							case MotionEvent.ACTION_UP:  
							// Lifting any finger ends the gesture; moves with mode NONE change
							// nothing until the next ACTION_DOWN.
							case MotionEvent.ACTION_POINTER_UP:  
								mode = NONE;  
								break;  
							case MotionEvent.ACTION_MOVE:  
								 if (mode == DRAG)   
								 {  
									 matrix.set(savedMatrix);  
									 // The offset is measured from the down point and applied to
									 // the saved base: a finger moving from (100,100) to (130,90)
									 // shifts the image 30 px right and 10 px up from where it was
									 // at the touch.
									 matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the   transformation in the matrix of points  
								 }   
								 else if (mode == ZOOM)   
								 {  
									// pinch zooming  
									float newDist = spacing(event);   
									if (newDist > 12f)   
									{  
										matrix.set(savedMatrix);  
										// Scale is the ratio of current to initial finger
										// distance: fingers 100 px apart moved to 200 px give 2,
										// doubling the image around mid.
										float scale = newDist / oldDist; // setting the scaling of the matrix...if scale   > 1 means zoom in...if scale < 1 means zoom out  
										matrix.postScale(scale, scale, mid.x, mid.y);  
									}  
								}  
						 		break;  
						}
						// Display the matrix  
						view.setImageMatrix(matrix);  
						// Returning true keeps the following move and up events coming to this
						// listener.
						return true; // indicate event was handled 
					}
					
					private float spacing(MotionEvent event)   
					{  
					   float x = event.getX(0) - event.getX(1);  
					   float y = event.getY(0) - event.getY(1);  
					   return FloatMath.sqrt(x * x + y * y);  
					}  
					 
					private void midPoint(PointF point, MotionEvent event)   
					{  
					   float x = event.getX(0) + event.getX(1);  
					   float y = event.getY(0) + event.getY(1);  
					   point.set(x / 2, y / 2);  
					}  
	
				});
	
		// The first load goes through the refresh button, so it also gets the analytics event and
		// the connection check.
		ibtnRefresh.performClick();
		
	}
	
	@Override
	protected void onPause() {
		// dispatch any pending hits.
		EasyTracker.getTracker().dispatch();

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled and its dialog dismissed, so it neither dismisses
		// a dialog of a window that is gone nor shows an image on this screen.
		if(refreshThread != null)
		{
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		if(listaImagenes != null && !listaImagenes.isEmpty())
		{
			// Setting the list to null makes the next Refresh create a new one.
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}
	
	// Handler que muestra en el mapa la imagen de la lista indicada en msg.what
	private final Handler handler_actualiza_mapa = new Handler()
	{
		// These fields persist between messages; the handler is created on the main thread, so
		// handleMessage and its view updates run there.
		String url;
		Bitmap imagenmapa;
		Imagen imagen;
		String position;
		
		public void handleMessage(Message msg)
    	{
			try{
		    	if(!listaImagenes.isEmpty())
		    	{
		    		// msg.what is the index in listaImagenes; an index past the end lands in the
		    		// IndexOutOfBoundsException catch.
		    		imagen = listaImagenes.get(msg.what);
		    		url = imagen.getUrl();
		    		imagenmapa = mImageCache.getBitmapFromMemCache(url);// intento buscarlo primero en la cache
			    	
					if(imagenmapa==null)
					{
						imagenmapa=mImageCache.getBitmapFromDiskCache(url);
					}
					
					// A missing image is downloaded off the UI thread, which sends the same index
					// again with the file (or the URL, if the download failed) in obj.
					if(imagenmapa==null && msg.obj==null)
					{
						final int posicion = msg.what;
						final String direccion = url;
						new Thread()
						{
							@Override
							public void run()
							{
								File f = downloadBitmap(getApplicationContext(), direccion);
								// obj is the File on success or the URL string on failure, never
								// null, so the second message for this index never starts another
								// download.
								handler_actualiza_mapa.obtainMessage(posicion, f!=null ? f : direccion).sendToTarget();
							}
						}.start();
						return;
					}

					// Only the second message reaches here without a bitmap; it decodes from the
					// disk cache only when obj is a File, otherwise nothing is shown.
					if(imagenmapa==null)
					{
						File f = msg.obj instanceof File ? (File) msg.obj : null;
						if(f!=null)
						{
							imagenmapa = mImageCache.getBitmapFromDiskCache(url);
							if(imagenmapa!=null)
								mImageCache.addBitmapToCache(url, imagenmapa);
						}
					}
					
					if(imagenmapa!=null)
					{
						width = mapa.getWidth();
						height = mapa.getHeight();
						// Orientation comes from the view's size; a square view counts as
						// landscape.
						position="portrait"; // Vertical
						if(width<height)
							position="portrait"; // Vertical
						else
							position="landscape"; // Horizontal
						
						try
						{
							// If scaling runs out of memory, the unscaled bitmap is displayed.
							imagenmapa=resize(density, width, height, imagenmapa, position);
						} 
						catch (OutOfMemoryError e1) 
						{
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							e1.getStackTrace();
						}
						if(imagenmapa!=null)
						{
							// The title shows the image time as returned by getHoraImagen before
							// the screen name.
							hora = getHoraImagen((listaImagenes.get(msg.what)).getDate());
							setTitle(hora + "  " + getString(R.string.s_tituloSatMGVapor));
							mapa.setImageBitmap(imagenmapa);
							if(centrado)
							{
								// First image only: portrait places it at 0.8 of the spare width,
								// e.g. a 1080 px view and 1400 px image give dx = -256; landscape
								// centres it. The offset is posted onto the current matrix.
								float dx=0, dy=0;
								if(position.equals("portrait")) //en modo vertical
								{
									dx = (float) ((mapa.getWidth() - imagenmapa.getWidth())*0.8);
									dy = (mapa.getHeight() - imagenmapa.getHeight())/2;
								}
								else if(position.equals("landscape")) //en modo horizontal
								{
									dx = (mapa.getWidth() - imagenmapa.getWidth())/2; 
									dy = (mapa.getHeight() - imagenmapa.getHeight())/2;
								}
								matrix.postTranslate(dx, dy);
								mapa.setImageMatrix(matrix);
								centrado=false;
							}
						}
					}
		         }
			}
	    	catch(IndexOutOfBoundsException e1)
	    	{
	    		Log.i(LOG_TAG, "error al cargar imagen en UI");
	    		e1.printStackTrace();
	    	}
	    	catch( Exception e)
	    	{
	    		Log.i(LOG_TAG, "error al cargar imagen en UI");
	    		e.printStackTrace();
	    	}
    	}
	};
	
	private final Handler handler_error_captura = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Only what=1 is handled, sent by downloadBitmap from a background thread; the handler
			// moves the Toast onto the main thread.
			switch(msg.what)
			{
				case 1:
					Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
					break;
			}
			
			super.handleMessage(msg);
		}	
	};
	
	// Método para obtener las direcciones de las imaganes desde la url
	private void solicitarDirecciones(int numhoras) throws ParseException
    {
    	// Day, hour and minutes are read from fixed character positions of this address, so they
    	// depend on the layout of the URL constants.
    	String ultDireccion=solicitarUltDireccion();
    	String nxtDireccion;
    	Date d, dtemp;
    	String strdia=ultDireccion.substring(84, 86);
    	String strhora=ultDireccion.substring(113, 115);
    	String strminutos=ultDireccion.substring(116, 118);
    	SimpleDateFormat sdfdia=new SimpleDateFormat("dd");
    	SimpleDateFormat sdfhora=new SimpleDateFormat("HH-mm");
    	
    	try
    	{
	    	// cal is now with day, hour and minute replaced; seconds and milliseconds stay from
	    	// now and are copied into caltemp, so stepping whole hours reaches an exact compareTo
	    	// match.
	    	Calendar cal = GregorianCalendar.getInstance();
	    	cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(strdia));
	    	cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strhora));
	    	cal.set(Calendar.MINUTE, Integer.valueOf(strminutos));
	    	d=cal.getTime();
	    	
	    	Calendar caltemp=GregorianCalendar.getInstance();
	    	caltemp.setTime(d);
	    	caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
	    	dtemp = caltemp.getTime();
	    	// With numhores 8 and a last image at 14:00, entries are added for 06:00 through
	    	// 13:00, then 14:00 is appended below, 9 images in total.
	    	while(caltemp.compareTo(cal)!=0)
	    	{
	    		dtemp=caltemp.getTime();
	    		// Each hourly address is formatted in the default time zone, like the last one.
	    		nxtDireccion=URI_IMAGEN+sdfdia.format(dtemp)+URI_REL1+sdfhora.format(dtemp)+URI_REL2;
	    		listaImagenes.add(new Imagen(nxtDireccion, dtemp));
	    		caltemp.add(Calendar.HOUR_OF_DAY, +1);
	    	}
    		
	    	// Añadir la ultima imagen a la lista
	    	listaImagenes.add(new Imagen(ultDireccion, d));
	    	if(listaImagenes!=null)
	    		listaURL = listaURL();
			
    	} 
    	catch (Exception e)
		{
			Log.i(LOG_TAG, "Fallo al crear la lista de direcciones");
			listaImagenes=null;
		}
    }
    
	// Método para coger las fotos de las direcciones de la lista
    private void solicitarImagenes()
    {
    	
		try
		{
			// Coger las imagenes de la listaIm
			Iterator<Imagen> itImagen=listaImagenes.iterator();
			Imagen imagen;
			while(itImagen.hasNext())
			{
				imagen=itImagen.next();
				cogerFoto(imagen);
			}
		} 
		catch (Exception e) 
		{
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
		
	}
    
	// Método para obtener la url de la ultima imagen disponible
    private String solicitarUltDireccion()
    {
    	// Minutes are set to zero and one hour removed: at 15:37 on day 5 the address uses "05"
    	// and "14-00"; at 00:20 on day 6 the add rolls back to 23-00 on day 5.
    	Calendar cal = GregorianCalendar.getInstance();
    	cal.set(Calendar.MINUTE, 00);
    	SimpleDateFormat sdfdia=new SimpleDateFormat("dd");
    	SimpleDateFormat sdfhora=new SimpleDateFormat("HH-mm");
    	Date date;
    	cal.add(Calendar.HOUR_OF_DAY, -1); // la ultima imagen -1hora
    	cal.add(Calendar.MINUTE, 0); // la ultima imagen -0min
    	date = cal.getTime();
    	
    	return (URI_IMAGEN+sdfdia.format(date)+URI_REL1+sdfhora.format(date)+URI_REL2);
    }
    
    // ***** Métodos de conversión de formato de hora de las imagenes de motogalicia
    
	// Método para coger una imagen de una url
    private Boolean cogerFoto(Imagen img)
    {
		// The image counts as captured if its file is already in the disk cache or is downloaded
		// into it; the bitmap is decoded only to test presence and then recycled.
		String url = img.getUrl();
		File f = null;
		Bitmap bitmap = null;
		Boolean capturada = false;
		if(mImageCache!=null)
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		
		if(bitmap==null)
    	{
			f = downloadBitmap(getApplicationContext(), url);
    	}
		
		if(bitmap!=null || f!=null)
		{
			listaImagenes.set(listaImagenes.indexOf(img), img);
			capturada = true;
		}
		
		if(bitmap!=null)
			bitmap.recycle();
		
		return capturada;
	}
    
	private void mostrarAnimacion() //método para mostrar todas las imagenes que hay en el array
	{
		new Thread()
		{
			@Override
	  		public void run()
			{
				try
				{	
					// i follows the iterator position, so each message names the index of the
					// image just reached.
					int i = 0;			
					Iterator<Imagen> itImagen=listaImagenes.iterator();
		    		Imagen imagen;
					
					while(itImagen.hasNext())
					{
						imagen=itImagen.next();
						// One frame per TIEMPOANIM ms: 9 images take about 9 seconds; an image not
						// yet cached is downloaded by the handler and may appear after the next
						// frame.
						handler_actualiza_mapa.sendEmptyMessage(i);
						i++;
						try
						{
							sleep(TIEMPOANIM);
						} 
						catch (InterruptedException e) {e.printStackTrace();} 
						catch (Exception e) {e.printStackTrace();}
					}
				}
				catch( Exception e)
				{
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation=false;
				}
				isShowingAnimation=false;
			}
		}.start();
	}
	
	private void mostrarUltimaImagen(){
		try
		{
			if(!listaImagenes.isEmpty()){
				// The last address is recomputed from the clock; if the hour has not changed since
				// the list was built it equals the last entry and is simply shown.
				ultdireccion=solicitarUltDireccion();
				if(ultdireccion.equals(listaImagenes.get(listaImagenes.size()-1).getUrl()))
				{
					handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
					System.out.println("Es igual");					
				}
				else // si es diferente lo añadimos al final del array
				{
					// Otherwise a newer image exists: it is appended, fetched off the UI thread
					// and shown at the last index if it was captured.
					try
					{
						final Imagen nueva = new Imagen(ultdireccion);
						listaImagenes.add(nueva);
						new Thread()
			    		{
			    			@Override
			    	  		public void run()
			    			{
			    				// A refresh can clear the list meanwhile: the new image is held
			    				// here, and a failure ends only this thread.
			    				try
			    				{
			    					Boolean capturar = cogerFoto(nueva);
				    				if(capturar)
				    				{
				    					// The index is read when the message is sent, so it points
				    					// at the end of the list as it is then.
				    					handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
						    			listaURL.add(ultdireccion);
				    				}
			    				}
			    				catch (Exception e) {e.printStackTrace();}
				    		super.run();
				    		System.gc();
			    			}
			    		}.start();
					} catch (Exception e) {e.printStackTrace();}
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al recargar la imagen");
		}
		
	}
	
	private Date getDateImagen(String direccion)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str;
		Date date=null;
		if((direccion!=null) && (direccion.length()>52))
		{
			str=direccion.substring(53, 66);
			try
			{
				date = sdf.parse(str);
			}
			catch (ParseException e) 
			{
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al parsear la hora");
				date=null;
			}
		}
		return date;
	}
	
	private String getHoraImagen(Date date)
	{
		// Adds two hours and formats in the default time zone: a date at 14:00 gives "16:00".
		Calendar cal = Calendar.getInstance();
		String horaImg = new String();
		cal.setTime(date);
		cal.add(Calendar.HOUR_OF_DAY, +2);
		date = cal.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		horaImg = sdf.format(date);
		
		return horaImg;
	}
    
    // *****
    
	public Bitmap resize(float density, float newWidth, float newHeight, Bitmap imagenmapa, String position)
	{
		// A single factor keeps the aspect ratio: portrait fits the height, landscape the width. A
		// 800x600 image in a 1080x1920 portrait view scales by 3.2 to 2560x1920.
		float scaleWidth=0,scaleHeight=0;
		final Bitmap bitmapOrig = imagenmapa;
		if(position.equals("portrait"))
		{
			scaleHeight = newHeight/imagenmapa.getHeight();
			scaleWidth = scaleHeight; // escalamos proporcionalmente a la altura
		}
		else if(position.equals("landscape"))
		{
			scaleWidth = newWidth/imagenmapa.getWidth();
			scaleHeight = scaleWidth; // escalamos proporcionalmente al ancho
		}
		
		Matrix matrixmapa = new Matrix();
		matrixmapa.postScale(scaleWidth, scaleHeight);
		try
		{
			// Filtering is on for smoother scaling; on any error the original bitmap is returned.
			imagenmapa = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa, true);
		}
		catch(OutOfMemoryError out)
		{
			System.out.println("Error de memoria");
			out.getStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return imagenmapa;
	}
	
/**  Métodos y variables para cargar el Mapa en Bitmap desde Url*/
	
	// Variables que definen el directorio donde se guardan las imagenes par el Disco de la memoria del dispositivo
	private static final String TAG = "ImageFetcher";
    private static final String IMAGE_CACHE_DIR = "images";
    private static final int IMAGE_CACHE_SIZE = 1024*1024*10; // 10Mb
    
    private static ImageCache mImageCache;
    
    public File downloadBitmap(Context context, String urlString) 
    {
    	// The disk cache is opened on each call; the cache file path is derived from the URL.
    	final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
    	final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);

        final File cacheFile = new File(cache.createFilePath(urlString));

        // An image already cached is returned without any network access.
        if (cache.containsKey(urlString)) {
            Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
            return cacheFile;
        }

        Log.d(TAG, "downloadBitmap - downloading - " + urlString);
        
        Utils.disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;

        try 
        {
            final URL url = new URL(urlString);
            try
            {
            	urlConnection = (HttpURLConnection) url.openConnection();
            } 
            catch (FileNotFoundException eFileNotFound)
            {
            	Log.e(TAG, "Error in downloadBitmap - " + eFileNotFound);
                eFileNotFound.printStackTrace();
                handler_error_captura.sendEmptyMessage(1);
            }
            // Bytes are copied one by one through 8 KB buffers straight into the cache file.
            final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            
            // The finally block still closes the output and disconnects after this return.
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
        // Reached only after an IOException; callers treat null as a failed download.
        return null;
    }
    
    /* ************************************************************************************************+
     * Este método comprueba que el disp este conectado a la red
     */
    public boolean isOnline()
    {
    	ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	// netInfo is null when there is no active network, which counts as offline.
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting())
    	{
    		return true;
    	}
    	return false;
   	}
    
    public static ArrayList<String> listaURL()
    {
    	// Replaces the static list with a new one holding the URLs in list order.
    	listaURL = new ArrayList<String>();
    	Iterator<Imagen> it = listaImagenes.iterator();
    	Imagen img;
    	while(it.hasNext())
    	{
    		img=it.next();
    		listaURL.add(img.getUrl());
    	}
    	return listaURL;
    }
    
    /**
	*  Cuadro de dialogo
	*  @return devuelve el dialog a mostrar
	*/
    @Override
		protected Dialog onCreateDialog(int id) 
		{
			Dialog dialog=null;
			// Only DELETE_CACHE builds a dialog; any other id returns null.
			switch (id) {
				case DELETE_CACHE:
					dialog =
						new AlertDialog.Builder(this)
								.setIcon(R.drawable.ic_menu_delete)
								.setTitle(R.string.s_alert_dialog_two_buttons_title)
								.setMessage(R.string.s_alert_dialog_delCache)
								.setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if(mImageCache!=null)
									{
										mImageCache.clearCaches();
										Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
									}
									}
									})
								.setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
		
									/* User clicked Cancel */
									}
									})
								.create();
					break;
			}
			return dialog;
		}
	    
    //****** Métodos para controlar los favoritos ***********
    private void addFavoritos() // Para añadir a favoritos
    {
    	// Each favourites method opens and closes its own database handle, so none stays open
    	// between calls.
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
    	SQLiteDatabase db = favdbhelper.getWritableDatabase();
    	
    	if(db!=null)
    	{
    		// Values are bound as arguments; the button only inserts after checkFavoritos found no
    		// row, so normal use adds one row per pagina.
    		db.execSQL("INSERT INTO Favoritos (pagina, activity) "+
    				"VALUES (?, ?)", new Object[]{pagina, activity});
    		db.close();
    	}
    }
    
    private boolean checkFavoritos() // Para comprobar si esta en favoritos
    {
    	boolean contiene = false;
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
    	SQLiteDatabase db = favdbhelper.getReadableDatabase();
    	String[] args = {pagina};
    	
    	// Only pagina is matched; the presence of any row is enough.
    	Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);
    	if(c.moveToFirst())
    	{
    		contiene = true;
    	}
    	
    	c.close();
    	db.close();
    	
    	return contiene;
    }
    
    private void delFavorito() // para borrar de favoritos
    {
    	FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
    	SQLiteDatabase db = favdbhelper.getWritableDatabase();
    	
    	if(db!=null)
    	{
    		String[] whereArgs = {pagina};
    		// Deletes every row with this pagina, duplicates included.
    		db.delete("Favoritos", "pagina=?", whereArgs);
    		db.close();
    	}
    }
    
    //***************************************
    
    // Método que configura el adview del add
    private void setUpAds(){
    	// The banner is built in code and added to the layout's RelativeLayout; SMART_BANNER sizes
    	// it to the screen width.
    	adView = new AdView(this);
      adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
      adView.setAdSize(AdSize.SMART_BANNER);
    	RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
      layout.addView(adView);
    	AdRequest adRequest = new AdRequest.Builder()
        .build();
    	adView.loadAd(adRequest);
    }
}
