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
import android.util.DisplayMetrics;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadarEKCAPPIActivity extends TrackedActivity {	
	
	//Variables para zoomear con los dedos
	Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    // Fingers
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
	
	private static final int DELETE_CACHE=0;
	private static String hora;
	//ID de la pagina y ubicacion para guardar un Favorito
	private static String pagina;
	private static String activity;
	private static boolean centrado;//Variable para controlar el centrado de la imagen
	
	//Informacion relativa a la imagen
	public static final String URI_ABSOLUTE = "http://www.euskalmet.euskadi.net/meteorologia/meteorologia_dat/meteodat/datos/kapildui/";
	public static String URI_IMAGEN = "http://www.euskalmet.euskadi.net/meteorologia/meteorologia_dat/meteodat/datos/kapildui/K02";//cadena comun de todas las urls de imagenes
	public static List<String> listaURL;//Lista con todas las Uri de las imagenes
	
	private static Refresh refreshThread;
	
	public static boolean isShowingAnimation = false;
	private static int numhoras = 1;
	private static int numminutos = 30;
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	private static String ultdireccion = null;
		
	private static float density;
	
	//Imagen
	private ImageView mapa;
	private int width;
	private int height;
	//Botones
	private AdView adView; //Anuncios
	private ImageButton btnPlay, btnFavorito;
	private ImageButton ibtnRefresh;
	
	private static final String TAG = "ImageFetcher";
	private static final String IMAGE_CACHE_DIR = "images";
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10;
	private static ImageCache mImageCache;
	
	//Favoritos
	static SharedPreferences settings;
	private static String np;//numero de perfil
	
	static Rect bordes;
	
	protected String LOG_TAG = this.getClass().getName();	
	private boolean error_unavez;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radareuskalmet);
		//Informacion del proveedor de perfiles guardada para añadir a favoritos
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE); //Carga el perfil de la app
		//obtiene el numero de perfil para establecer los favoritos para ese perfil
		np = String.valueOf(settings.getInt("np", 0));//obtiene el numero de perfil guardado en el proveedor de perfiles
        
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		
		centrado = true;
		pagina = getString(R.string.s_bd_ek_cappi);
		activity = "com.solnetix.meteoradares.radares.euskalmet.RadarEKCAPPIActivity";
		if (mImageCache == null) {
			mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);			
		}
		
		//Preparar los anuncios
				setUpAds();
		
		setTitle(getString(R.string.s_tituloRadarEKCAPPI));
		isShowingAnimation = false;	
		
		mapa = (ImageView) findViewById(R.id.mapa);		
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);	
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		hora = "";
    	        
    	//Botones y listeners de los botones
    	ibtnRefresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {		
				EasyTracker.getTracker().trackEvent("Button Click","EKCAPPI",np+" EKCAPPI",1);
				if (isOnline())
        		{
        			try 
        			{        			
        				// Any running task is not cancelled. Setting the field to null only drops
        				// the reference, so two refreshes can overlap and share listaImagenes.
        				if(refreshThread!=null)
        				{
        					refreshThread=null;
        					refreshThread = new Refresh();
        					refreshThread.execute();
        				}
        				else
        				{
        					refreshThread = new Refresh();
        					refreshThread.execute();
        				}
        			} 
        			catch (Exception e) 
        			{
        				Log.i(LOG_TAG,"Fallo al cargar imagenes");
        				e.printStackTrace();
        			}
        		}			
        		else //Si no hay conexion a internet
        		{	    	   
        			AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));     		    			    		
        		}		
            }
		});			
        		
        if (checkFavoritos()) 
        { //Esta en Favoritos
        	btnFavorito.setImageResource(R.drawable.ic_menu_star_on);        	
        } 
        else 
        { //No esta en favoritos
        	btnFavorito.setImageResource(R.drawable.ic_menu_star);
        }        
        //El listener se encarga de todo
        btnFavorito.setOnClickListener(new OnClickListener() 
        {			
			public void onClick(View v) {
				//Si ya esta en favoritos lo elimina
				if (checkFavoritos()) {
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}
				//Si no esta lo añade
				else{
					addFavoritos();					
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}				
			}
		});		
        btnPlay.setOnClickListener(new OnClickListener() 
        {			
    		public void onClick(View v) {
    			if(listaImagenes!=null)
    			{          					
    				if(!isShowingAnimation)
    				{
    					isShowingAnimation=true;            				
    					mostrarAnimacion();    				
    				}				
    				// This line logs on every tap, including when the animation does start.
    				Log.i(LOG_TAG,"No hay imagenes que mostrar");
    		     }		    				
  			}
		});        
        //Metodos que manejan el zoom
        mapa.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	ImageView view = (ImageView) v;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Pinches with fingers closer than 12 px are ignored, because dividing by a
                    // tiny starting distance would make the scale jump.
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
                        // Each move starts again from the matrix saved on touch-down, so the
                        // offsets are relative to where the gesture began and do not pile up from
                        // one event to the next.
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
                    }
                    else if (mode == ZOOM) { 
                        // pinch zooming
                        float newDist = spacing(event);
                        if (newDist > 12f) {
                            matrix.set(savedMatrix);
                            float scale = newDist / oldDist; 
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    }
                    break;
                }                
                view.setImageMatrix(matrix);
                return true;
            }
            
         // Determine the space between the first two fingers
            private float spacing(MotionEvent event) {
               float x = event.getX(0) - event.getX(1);
               float y = event.getY(0) - event.getY(1);
               return FloatMath.sqrt(x * x + y * y);
            }

            // Calculate the mid point of the first two fingers
            private void midPoint(PointF point, MotionEvent event) {
               float x = event.getX(0) + event.getX(1);
               float y = event.getY(0) + event.getY(1);
               point.set(x / 2, y / 2);
            }
        });
        
        // Starts the first download as soon as the activity opens, by going through the same path
        // as the refresh button.
        ibtnRefresh.performClick();
	}
	//GA
	@Override
	protected void onPause() {
		EasyTracker.getTracker().dispatch();
		super.onPause();
	}
	
	public void onDestroy()
	{
		Log.i(LOG_TAG,"onDestroy");		
		// A refresh still running is cancelled and its dialog closed with this screen, so its
		// onPostExecute never runs on a destroyed window. Its downloads are not interrupted, so
		// none leaves a half-written cache file.
		if(refreshThread!=null)
		{
			refreshThread.cancel(false);
			refreshThread.dialog.dismiss();
		}
				
		if( listaImagenes != null )
		{
			if (!listaImagenes.isEmpty())
			{
				// The list is set to null only when it is non-empty. An empty list is kept, and
				// the other methods recreate the list when it is null.
				listaImagenes.clear();
				listaImagenes=null;
			}
		}		
		
		super.onDestroy();
	}
	protected void solicitarDirecciones(int numhoras)
	{		
		String NxtDireccion= null;
				
		String ultDireccion = solicitarUltDireccion();
		
		//Obtenemos un string de esta forma 1002060450 para darle formato de fecha
		String fecha = ultDireccion.substring(90, 100);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		Date date;
		try 
		{
			//Parseamos un string con formato yyMMddHHmm en 100806 0400 a un date valido
			date = sdf.parse(fecha);
			
			//Obtenemos en dos variables diferentes la fecha y hora de la ultima imagen
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(date);			
			Date datetemp;
			Calendar caltemp = GregorianCalendar.getInstance();
			caltemp.setTime(date);
			
			//Restamos las horas y minutos indicados
			caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
			caltemp.add(Calendar.MINUTE, -numminutos);
			
			//Obtenemos en datetemp el dia y hora al que queremos consultar el tiempo
			datetemp = caltemp.getTime();		
			
			//Recorreremos todas las imagenes de la hora pedida a la hora de la ultima imagen
			while(caltemp.compareTo(cal)!=0)
			{					
				//Obtenemos en datetemp el dia y hora de la imagen
				datetemp = caltemp.getTime();
				
				NxtDireccion = URI_IMAGEN + sdf.format(datetemp)+".png";
				listaImagenes.add(new Imagen(NxtDireccion));//url nueva en la lista
				
				caltemp.add(Calendar.MINUTE, 10); //Aumentamos los minutos para obtener la siguiente imagen
			}			
				
			listaImagenes.add(new Imagen(ultDireccion));//añadimos la imagen mas actual
			
			//Convertimos la lista de nombres de los archivos en una lista de URls
			if (listaImagenes != null)
			{
				listaURL = listaURL();
			}		
			
		} catch (ParseException e) {			
			e.printStackTrace();
		}
		catch(Exception exceso)
		{			
			Log.i(LOG_TAG,"Fallo al crear la lista de direcciones");
			listaImagenes = null;	
		}	
	}	
	private void solicitarImagenes() 
	{	
		try 
		{			
			for(Imagen img: listaImagenes)				
				cogerFoto(img);			
		}		
		catch(Exception excepcion)
		{
			listaImagenes.clear();
			Log.i(LOG_TAG,"Fallo al coger imagen");
			excepcion.getStackTrace();
		}
	}	
	private String solicitarUltDireccion()
	{
		//Obtenemos la fecha de hoy a la hora y minuto actual
		Calendar cal = GregorianCalendar.getInstance();
		/*Calculamos los minutos que tenemos que retroceder para
		 * obtener los ultimos diez minutos.*/
		int i;
		int minutos = cal.get(Calendar.MINUTE);
		// Worked example: at 14:37, minutos%10 is 7, so i is -27. After adding 10 the time is
		// 14:20, and after the hour below it is 13:20. The newest image requested is 1 h 20 min
		// behind the current aligned ten minutes.
		i = -((minutos%10)+20);
		/*Redondeamos el minuto a la decena y retrocedemos 20 minutos,
		 * las imagenes van de 10 en 10 minutos.*/
		cal.add(Calendar.MINUTE, i);
		cal.add(Calendar.MINUTE, 10);
						
		//Sacamo el anio la fecha y la hora en String y formato valido		
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		
		//Retrocedemos una hora
		cal.add(Calendar.HOUR_OF_DAY, -1);
		
		Date date = cal.getTime();		
		String url = URI_IMAGEN + sdf.format(date) + ".png";		
		return url;			
	}	
	private void mostrarAnimacion() 
	{	
		new Thread() 
		{	
			@Override
			public void run() 
			{
				try
				{
					int i = 0;
					// The loop steps through the list at one-second intervals, sending one index
					// per image. It walks the list as it was when the loop began, so a refresh
					// changing it meanwhile does not end the animation.
					for(Imagen img: listaImagenes)
					{
						handler_actualiza_mapa.sendEmptyMessage(i);	
						i = i+1;
						try 
						{											
							//Duerme el thread un tiempo
							sleep(1000);//1 seg				
						} 
						catch (InterruptedException e) 
						{				
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}				
					}									
				}			
				catch (Exception excepcion)
				{
					Log.i(LOG_TAG,"Cancelar mostrarAnimacion()");
					excepcion.printStackTrace();
					isShowingAnimation=false;
				}
				isShowingAnimation = false;
			}
		}.start();
	}

	/**
	 * Returns true when the image is in the disk cache or was just downloaded. It also stamps the
	 * image with its date. Any bitmap decoded here is recycled at once, because only the side
	 * effects are needed.
	 */
	private Boolean cogerFoto(Imagen img)	{
		
		Bitmap imagenmapa = null;
		//Obtenemos la direccion de la imagen
		String direccion = img.getUrl();		
		Boolean capturada = false;
		File imagenfile = null;
		
		//Obtenemos la imagen en un File
		if(mImageCache!=null){
			imagenmapa = mImageCache.getBitmapFromDiskCache(direccion);//obtenemos la imagen de la cache del disco duro
		}		
		if(imagenmapa==null){//Si no hay imagen en el disco duro la buscamos en la web
			imagenfile = downloadBitmap(getApplicationContext(), direccion);//obtenemos la imagen
		}
		//Si hemos sido capaces de conseguir la imagen
		if(imagenmapa!=null || imagenfile!=null)
		{			
			Date date = getDateImagen(img.getUrl());
			img.setDate(date);
			// The Imagen object is updated in place, so writing it back at its own index changes
			// nothing. indexOf returns -1 if the image is no longer in the list, and it is then
			// not written back.
			int indice = listaImagenes.indexOf(img);
			if(indice >= 0) listaImagenes.set(indice, img);
			capturada = true;
		}	
		
		if(imagenmapa!=null)//Limpiamos la memoria
		{
			imagenmapa.recycle();
		}
		
		return capturada;
	}	
	
	private void mostrarUltimaImagen() 
	{		
		try 
		{	
			if(listaImagenes==null)
				listaImagenes = new CopyOnWriteArrayList<Imagen>();
			
			if(!listaImagenes.isEmpty()){//Si la lista no esta vacia
				ultdireccion = solicitarUltDireccion();
				
				// This compares the newly computed latest URL with the last URL already in the
				// list. If they match, the latest image is shown again. Otherwise, a background
				// thread fetches the new one and appends it.
				if(!listaImagenes.isEmpty() && !listaURL.isEmpty() && ultdireccion.equals(listaURL.get(listaURL.size()-1)))//Si no hay mas imagenes
				{
					handler_actualiza_mapa.sendEmptyMessage((listaURL.size()-1));//muestra la ultima imagen
					Log.i(LOG_TAG,"No hay nuevas imagenes");
				}
				else//Si hay nuevas imagenes
				{
					try 
					{					
						// This thread changes listaImagenes and listaURL outside the UI thread
						// while the handler reads them; both are copy-on-write lists. The index
						// sent to the handler is the new image's own.
						Thread hilo = new Thread()
						{
							Imagen im = null;
							@Override
							public void run() 
							{								
								im = new Imagen(ultdireccion);									
								
								listaImagenes.add(im);
								Boolean capturar = cogerFoto(im);
								if(capturar)
								{
									handler_actualiza_mapa.sendEmptyMessage(listaImagenes.indexOf(im));//muestra la nueva imagen
									listaURL.add(ultdireccion);//añadimos la ultima imagen a la lista de direcciones
								}
								else
								{
									// If the fetch fails, the entry just added is removed so the
									// list again ends with the last image that was actually
									// captured. Message 2 is not handled by handler_error_captura,
									// so nothing is shown to the user.
									listaImagenes.remove(im);//elimina el ultimo objeto imagen
									handler_error_captura.sendEmptyMessage(2);
								}								
								
								super.run();
							}			
						};
						hilo.start();
					} 
					catch(Exception e) 
					{								
						Log.i(LOG_TAG,"Exception e - mostrarUltimaImagen()");
						e.printStackTrace();
					}	
				}	
			}			
		}
		catch (Exception e) 			
		{ 
			e.printStackTrace();
			Log.i(LOG_TAG,"Fallo al recargar la imagen");
		}
	}
	
	/**
	 * Streams the URL byte by byte into the file path the disk cache assigns to it. It returns
	 * that file on success or when the key is already cached, and null after an I/O error. A 404
	 * shows up as FileNotFoundException and also raises error message 1.
	 */
	public File downloadBitmap(Context context, String urlString) 
	{
	    final int IO_BUFFER_SIZE = 8 * 1024;
	    File cacheFile = null;

	    HttpURLConnection urlConnection = null;
	    BufferedOutputStream out = null;
	    DiskLruCache cache = null;
	    cache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR), IMAGE_CACHE_SIZE);
	    cacheFile = new File(cache.createFilePath(urlString));

	    if (cache.containsKey(urlString))
	    {
	    	Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
	    }
	    else
	    {
	    	 Log.d(TAG, "downloadBitmap - downloading - " + urlString);

	    	 Utils.disableConnectionReuseIfNecessary();
	    	 try 
	    	{
	    		URL url = new URL(urlString);
	    	 	urlConnection = (HttpURLConnection) url.openConnection();
	    	 	final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
	    	 	out = new BufferedOutputStream(new FileOutputStream(cacheFile), IO_BUFFER_SIZE);

	    	 	int b;
	    	 	while ((b = in.read()) != -1) 
	    	 	{
	    	 		out.write(b);
	    	 	}
	    	 	}
	    	 catch (FileNotFoundException fileError)
	    	 {
	    		 Log.e(TAG, "Error in downloadBitmap - " + fileError);
	    		 fileError.printStackTrace();
	    		 // Message 1 shows the "images unavailable" toast only once per refresh, because
	    		 // error_unavez is reset to true in doInBackground.
	    		 handler_error_captura.sendEmptyMessage(1);
	    		 cacheFile = null;
	    	 }
	    	 catch (IOException ioError)
	    	 {
	    		 Log.e(TAG, "Error in downloadBitmap - " + ioError);
	    		 cacheFile = null;
		    } 
	    	 finally 
	    	 {
	    		 if (urlConnection != null) 
	    		 {
	    			 urlConnection.disconnect();
	    		 }
	    		 if (out != null) 
	    		 {
	    			 try
	    			 {
	    				 out.close();
	    	         } 
	    			 catch (final IOException e) 
	    			 {
	    				 Log.e(TAG, "Error in downloadBitmap - " + e);
	    			 }
	    		 }
	    	 }
	    }
	    return cacheFile;	    
	}	
	protected Bitmap resize(float density, int newWidth, int newHeight, Bitmap imagenmapa, String position) {
				
		float scaleWidth = 0;
        float scaleHeight = 0;
       	
       	//Redimensionamos la imagen al tamaño de la vista
       	if(position.equals("portrait"))
       	{
       		scaleWidth = (float) (newHeight)/(float)(imagenmapa.getHeight());            		
       		scaleHeight = (float) (newHeight)/(float)(imagenmapa.getHeight());           		
       	}
       	else if(position.equals("landscape"))
       	{
       		scaleWidth = (float)(newWidth)/(float)(imagenmapa.getWidth());            		
       		scaleHeight = (float)(newWidth)/(float)(imagenmapa.getWidth());            		        			
       	}
       	
       	// CREATE A MATRIX FOR THE MANIPULATION
       	Matrix matrixmapa = new Matrix();
       	// RESIZE THE BIT MAP
       	matrixmapa.postScale(scaleWidth, scaleHeight);
       	
       	// "RECREATE" THE NEW BITMAP
       	Bitmap resizedBitmap;
       	try
       	{    
       		// Only the top-left 60% of the width and 90% of the height are kept and then scaled.
       		// The scale comes from the view height in portrait mode and from the view width in
       		// landscape mode, and is the same on both axes, so the aspect ratio is kept.
       		resizedBitmap = Bitmap.createBitmap(imagenmapa, 0, 0,(int)(imagenmapa.getWidth()*0.6),(int)(imagenmapa.getHeight()*0.9),matrixmapa, true);
       		return resizedBitmap;
       	}
       	catch(OutOfMemoryError out)
       	{
       		Log.e(LOG_TAG,"Error de memoria");
       		out.getStackTrace();
       	}
       	catch (Exception e) 
       	{
			e.printStackTrace();
		}            	
       	// On failure the unscaled original is returned, so callers always get a bitmap back.
       	return imagenmapa;//Si no se ha sido capaz de redimensionar, devuelve la original
	}	
	protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        switch(id) 
        {
        	case DELETE_CACHE:
        		dialog = new AlertDialog.Builder(this)
        			.setIcon(R.drawable.ic_menu_delete)
				.setTitle(R.string.s_alert_dialog_two_buttons_title)
				.setMessage(R.string.s_alert_dialog_delCache)
				.setPositiveButton(R.string.s_alert_dialog_ok, new DialogInterface.OnClickListener() 
				{
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {		            	
		            	if(mImageCache!=null)
		            	{
		            		mImageCache.clearCaches();		            	
		            		Toast.makeText(getApplicationContext(),R.string.s_alert_dialog_deletedCache,Toast.LENGTH_SHORT).show();
		            	}		            
		            }
		         })
                .setNegativeButton(R.string.s_alert_dialog_cancel, new DialogInterface.OnClickListener() 
                {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	//No hacemos nada cuando se retorno al layout
		            }
                }).create();		    	
            break;
            default:
            	dialog = null;
            break;
		}
	    return dialog;
    }
	public boolean isOnline() 
	{
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()){
            return true;
        }
        return false;
	}
	
	/**
	 * This rebuilds the static listaURL from listaImagenes, in the same order, and replaces the
	 * previous list.
	 */
	public static List<String> listaURL()
	{
		listaURL = new CopyOnWriteArrayList<String>();
		for(Imagen img: listaImagenes)		
			listaURL.add(img.getUrl());
		return listaURL;
	}
	
	private Date getDateImagen(String direccion)
	{
		Date date = null;
		if(direccion != null && direccion.length()>90)
		{
    	SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
    	// The date is read as UTC here, but getHoraImagen later formats it in the device's time
    	// zone, which shifts the displayed hour.
    	TimeZone tz = TimeZone.getTimeZone("UTC");//cargamos el huso horario 
    	sdf.setTimeZone(tz);
    	
    	//Obtenemos un string de esta forma 1002060450 para darle formato de fecha
    	String fecha = direccion.substring(90, 100);
    		
    	        
	        try 
	        {
	        	//Parseamos un string con formato yyMMddHHmm y lo convertimos en date
	        	date = sdf.parse(fecha);
			} 
	        catch (ParseException e) 
			{
	        		e.printStackTrace();
	        		Log.i(LOG_TAG,"Fallo al parsear la hora");
			}
		}
		
		return date;
	}
	
	private String getHoraImagen(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");    	        
    	
		String auxHora = sdf.format(date);
		return auxHora;
	}
	
	/**
	 * msg.what is the index of the image in listaImagenes to display. The bitmap is looked up in
	 * the memory cache, then the disk cache; otherwise a worker thread downloads it, adds it to
	 * the caches and sends the same index again. An index out of range is caught and logged.
	 */
	private final Handler handler_actualiza_mapa = new Handler()
	{	
		@Override
		public void handleMessage(Message msg) 
		{		
			try
			{
				if(!listaImagenes.isEmpty())
				{
					Bitmap imagenmapa=null;
					Imagen img = listaImagenes.get(msg.what);						
					String direccion = img.getUrl();	
					
					imagenmapa = mImageCache.getBitmapFromMemCache(direccion);
					if(imagenmapa==null)
					{
						imagenmapa = mImageCache.getBitmapFromDiskCache(direccion);
					}
					if(imagenmapa==null){//Si no hay imagen en el disco duro la buscamos en la web, fuera del hilo de la UI
						final int indice = msg.what;
						new Thread()
						{
							@Override
							public void run()
							{
								File imagenfile = downloadBitmap(getApplicationContext(), direccion);//obtenemos la imagen
								if(imagenfile != null){	//Si hemos sido capaces de conseguir la imagen
									Bitmap descargada = mImageCache.getBitmapFromDiskCache(direccion);
									if(descargada != null)
									{
										mImageCache.addBitmapToCache(direccion, descargada);
										handler_actualiza_mapa.sendEmptyMessage(indice);//vuelve a mostrarla ya en cache
									}
								}
							}
						}.start();
					}			
					if(imagenmapa != null){//Si hemos sido capaces de conseguir la imagen
						//Obtenemos tamaño de la zona destinada a insertar la imagen
						width = mapa.getWidth();	            	
						height = mapa.getHeight();					
						String position;
						if(mapa.getWidth()<mapa.getHeight())//VERTICAL
							position = "portrait";
						else//HORIZONTAL
							position = "landscape";	 
						try
						{
							imagenmapa = resize(density, width, height, imagenmapa, position);
							
						}catch(OutOfMemoryError out)
						{
							Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
							out.getStackTrace();
						}
						if(imagenmapa!=null)
						{
							//set image in imageView
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							setTitle(hora + "  " + getString(R.string.s_tituloRadarEKCAPPI));
				    		mapa.setImageBitmap(imagenmapa);
				    		
				    		// Centering is applied only once per onCreate, because the zoom matrix
				    		// keeps adding translations and repeating it would shift the image
				    		// further.
				    		if(centrado)//Centrado que se ejecuta por primera vez
			    	    	{
			    		        float xImg, yImg;
			    		        xImg = 0;
			    		        yImg = 0;
			    	        	//Centramos la imagen en la pantalla
			    	        	if(position.equals("portrait"))
			    	        	{
			    	        		xImg = (mapa.getWidth() - imagenmapa.getWidth())/2;
			    	        		yImg = (mapa.getHeight() - imagenmapa.getHeight())/2;
			    	        	}
			    	        	else if(position.equals("landscape"))
			    	        	{
			    	        		xImg = (mapa.getWidth() - imagenmapa.getWidth())/2;
			    	        		yImg = (mapa.getHeight() - imagenmapa.getHeight())/2;
			    	        	}
			    	        	// Worked example: a 1080 px wide view with a 900 px wide bitmap
			    	        	// gives an offset of 90 px. The offset is negative when the bitmap
			    	        	// is larger than the view.
			    	        	matrix.postTranslate((xImg),(yImg));			    	        	
			    	        	mapa.setImageMatrix(matrix);	
			    	        	
			    		        centrado = false;
			    	    	}
						}
					}
				}
			}
			catch(IndexOutOfBoundsException index)
			{
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				index.printStackTrace();
			}
			catch(Exception ex)
			{
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				ex.printStackTrace();
			}
		}
	};	

	private final Handler handler_error_captura = new Handler()
	{	
		@Override
		public void handleMessage(Message msg) 
		{		
			switch (msg.what) {
			case 1:
				if(error_unavez)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG).show();
					error_unavez = false;
				}
				break;
			}
			super.handleMessage(msg);
		}	
	};
	
	//Descarga en segundo plano las imagenes y muestra la ultima
	public class Refresh extends AsyncTask < String, Void, Void > {

        ProgressDialog dialog = new ProgressDialog( RadarEKCAPPIActivity.this);
        
        @Override
        protected void onPreExecute() {
        	try
        	{
        		dialog.setMessage(getString(R.string.s_pdEKBajandoImagenes));
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
        	}
        	catch(Resources.NotFoundException excepcion)
        	{
        		excepcion.printStackTrace();
        	}
        }
                
        @Override
        protected Void doInBackground(String... args) 
        {
        	Log.i(LOG_TAG,"doInBackground");        	
        	try
            {              	
        		error_unavez = true;
        		if (listaImagenes == null)//String que tendra la variable con las urls de las imagenes
        			listaImagenes = new CopyOnWriteArrayList<Imagen>();
				// The list is cleared before the URLs are rebuilt, so a refresh never adds
				// duplicate entries to the previous sequence.
				if (!listaImagenes.isEmpty()){						
					listaImagenes.clear();
				}				
				solicitarDirecciones(numhoras);//Obtenemos las urls de las imagenes anteriores            	

				solicitarImagenes();//Descarga las imagenes que puede coger
				
        	}
            catch(Exception e)
            {            
            	e.printStackTrace();
            }            
            return null;
		}

        @Override
        protected void onPostExecute( final Void unused ) {            	
        	dialog.dismiss();
        	// This runs on the UI thread after the download. It shows the newest image, or fetches
        	// a newer one if the time has moved on to the next ten minutes.
        	mostrarUltimaImagen();
        }
	}	
	
	private void addFavoritos()
	{
		// Creamos un nuevo registro
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
	            
	    //Si hemos abierto correctamente la base de datos
	    if(db != null) 
	    {
		    // A favourite is identified by the pagina string alone. checkFavoritos and delFavorito
		    // also match on pagina only.
		    db.execSQL("INSERT INTO Favoritos (pagina, activity) VALUES (?, ?)", new Object[]{pagina, activity});
		    //Cerramos la base de datos
		    db.close();
	    }	
	}
	private boolean checkFavoritos()
	{
		boolean contiene = false;
		// Abrimos la base de datos en modo lectura
	    FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
	    SQLiteDatabase db = favdbhelper.getReadableDatabase();

	    //Comprobamos si es favorita
	    String[] args = {pagina};
	    Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);
	    
	    //Nos aseguramos de que existe al menos un registro
	    if (c.moveToFirst()) {
	    	contiene = true;
	        }
	    //Cerramos el cursor y la base de datos
	    c.close();
	    db.close();
	    
	    return contiene;
	}
	private void delFavorito()
	{
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
	            
	    //Si hemos abierto correctamente la base de datos
	    if(db != null) 
	    {
	    	String condicion = "pagina=?";
	    	String[] argumentos = {pagina};
	    	db.delete("Favoritos", condicion, argumentos);

		    //Cerramos la base de datos
		    db.close();
	    }		
	}	
	
	//Añade la vista que visualiza los anuncios al Layout
	private void setUpAds()
	{
		// Create an ad.
	    adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdSize(AdSize.SMART_BANNER);
	    // Find the Ad Container
	    RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlayoutImagen1);
	    // Add the adView to it
	    rl.addView(adView);
	        
	    // Initiate a generic request to load it with an ad
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}	
}
