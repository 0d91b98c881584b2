/*
 * Shows a timed series of radar echo-top images as a map that can be dragged and pinch-zoomed,
 * with refresh, play and favourite buttons. A Refresh task is started by the refresh button, and
 * once through a simulated click at the end of onCreate. It builds image addresses at 10-minute
 * steps back from the newest expected image, downloads each into the disk cache, then shows the
 * last one. handler_actualiza_mapa takes a list index, gets the bitmap from memory, disk or
 * network, scales it to the view and puts its time in the title. Static fields hold the list,
 * cache and task across threads and instances.
 */
package com.solnetix.meteoradares.radares.meteogalicia;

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
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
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
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadarMeteoGaliciaEcoActivity extends TrackedActivity {

    private String LOG_TAG = this.getClass().getName();
    private ImageView mapa;
    private ImageButton ibtnRefresh;
    private ImageButton btnPlay;
    private ImageButton btnFavorito;

    /**
     * Shared by the UI thread, the Refresh task and the animation and download threads. A
     * CopyOnWriteArrayList's iterators walk a snapshot, so clearing or adding during a loop does
     * not throw. It is set to null in onDestroy and when building addresses fails, and
     * doInBackground recreates it when null.
     */
    private static List<Imagen> listaImagenes=new CopyOnWriteArrayList<Imagen>();
    private static String ultdireccion = null;
    public static final String URI_QUERY	= "http://www.meteogalicia.es/observacion/radar/radar.action?request_locale=es";
    public static final String URI_ABSOLUTE	= "http://www.meteogalicia.es/";
    public static final String URI_IMAGEN	= "http://www.meteogalicia.es/datosred/radar/";
    /**
     * Guards the play button so that a single animation thread runs at a time. The thread resets
     * it when its loop ends. Being static, it is reset in onCreate.
     */
    public static boolean isShowingAnimation=false;
    /**
     * Holds the latest Refresh task, so onDestroy can cancel it and dismiss its progress dialog.
     */
    private static Refresh refreshThread;
    /**
     * View size, read just before each bitmap is scaled, because it is known only after layout.
     */
    private int width, height;
    static SharedPreferences settings;
    private static String np;
    private static float density;
    /**
     * True until this screen shows its first image. Then the matrix is translated once to centre
     * that image, and later frames reuse the matrix as panned and zoomed.
     */
    private static boolean centrado;
    /**
     * Hours of history requested. With 10-minute steps, 2 hours gives 12 past addresses plus the
     * newest, 13 images.
     */
    private static int numhores=2;
    private AdView adView;
    /**
     * pagina is the key of this screen's row in the favourites table, and activity is stored
     * beside it.
     */
    private static String pagina,activity;
    public static ArrayList<String> listaURL;


    /**
     * Controla el escalado y movimiento de la imagen
     */
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a gesture starts. Each move rebuilds matrix from it, so
     * offsets and scales are measured from the gesture's start rather than summed per event.
     */
    Matrix savedMatrix = new Matrix();
    static Rect bordes;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Gesture states: one finger pans (DRAG), two fingers far enough apart scale (ZOOM).
     */
    static final int NONE = 0, DRAG = 1, ZOOM = 2;
    int mode = NONE;

    /**
     * Configuración de la cache de imagenes en disco
     */
    private static final String TAG = "ImageFetcher";
    private static final String IMAGE_CACHE_DIR = "images";
    /**
     * Disk cache limit passed to DiskLruCache.openCache: 1024 * 1024 * 10 = 10,485,760 bytes.
     */
    private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

    /**
     * Cache de imagenes LruCache
     */
    private static ImageCache mImageCache;
    /**
     * Dialog id handled by onCreateDialog.
     */
    private static final int DELETE_CACHE = 0;

    /**
     * Hora de la imagen mostrada en el titulo de la actividad.
     */
    private static String hora;

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.radarmeteogeco);
        // The "perfil" preferences give np, a number sent as a label in analytics events (0 if
        // never stored).
        settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
        np = String.valueOf(settings.getInt("np", 0));

        density = getResources().getDisplayMetrics().density;

        // Static, so it is set again here so that the first image of a new screen is centred.
        centrado = true;
        pagina = "MG - Radar Ecotop";
        activity = "com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaEcoActivity";
        // A new cache object replaces the static one on each onCreate; the handler and Refresh
        // task use it.
        mImageCache = new ImageCache(this,IMAGE_CACHE_DIR);

        setUpAds();

        /**Titulo de la actividad */
        this.setTitle(getString(R.string.s_tituloRadarEcoMGalicia));

        // Static and may still be true from an earlier instance, which would block the play
        // button.
        isShowingAnimation = false;
        mapa = (ImageView) findViewById(R.id.mapa);
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnFavorito = (ImageButton) this.findViewById(R.id.btnFavorito);
        ibtnRefresh = (ImageButton) this.findViewById(R.id.btnRefresh);
        hora="";

        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().trackEvent("Button Click", "MeteoGalicia Eco", np+" MeteoGalicia Eco", 1);
                if(isOnline()){
                    try{
                        // A task instance can execute only once, so each click builds a new
                        // Refresh. The earlier reference is dropped without being cancelled.
                        if (refreshThread !=null){
                            refreshThread = null;
                            refreshThread = new Refresh();
                            refreshThread.execute();
                        }else {
                            refreshThread = new Refresh();
                            refreshThread.execute();}
                    }
                    catch(Exception e){
                        Log.i(LOG_TAG, "Fallo al cargar imagenes");
                        e.printStackTrace();
                    }
                }else AlertDialogs.alertDialogs(v.getContext(), getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
            }
        });
        // The star shows whether a favourites row with this page's name exists; each click reads
        // the table again before toggling.
        if(checkFavoritos()) btnFavorito.setImageResource(R.drawable.ic_menu_star_on); 
        else btnFavorito.setImageResource(R.drawable.ic_menu_star);
        btnFavorito.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(checkFavoritos()){
                    delFavorito();
                    btnFavorito.setImageResource(R.drawable.ic_menu_star);
                }else{
                    addFavoritos();
                    btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
                }}});

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si la animacion no se esta ejecutando la inicia
                if(listaImagenes!=null){
                    if (!isShowingAnimation) {
                        isShowingAnimation=true;
                        mostrarAnimacion();
                    }
                    Log.i(LOG_TAG, "No hay imagenes que mostrar");
                }
            }
        });

        mapa.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                // ACTION_MASK strips the pointer-index bits, so ACTION_POINTER_DOWN matches
                // whichever finger goes down second.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Pinch scale is newDist / oldDist, so a start spacing of 12 px or less is
                        // ignored to avoid huge jumps. Example: fingers 100 px apart moving to 150
                        // px scale by 1.5 about their midpoint.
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
                            // Rebuilding from savedMatrix makes the shift relative to the down
                            // point: a finger 30 px right and 10 px up of where it landed gives
                            // postTranslate(30, -10).
                            matrix.set(savedMatrix);
                            matrix.postTranslate(event.getX() - start.x, event.getY()
                                    - start.y);

                        } else if (mode == ZOOM) {
                            float newDist = spacing(event);
                            if (newDist > 12f) {
                                matrix.set(savedMatrix);
                                float scale = (newDist / oldDist);
                                matrix.postScale(scale, scale, mid.x, mid.y);

                            }
                        }
                        break;
                }
                // The matrix is applied after every event. Returning true keeps the remaining
                // events of the gesture coming to this listener.
                view.setImageMatrix(matrix);
                return true; // indica que el evento ha sido gestionado
            }

            /** Determina la distancia entre dos dedos */
            private float spacing(MotionEvent event) {
                // Uses pointers 0 and 1 only. Fingers at (0,0) and (30,40) give sqrt(900 + 1600) =
                // 50.
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return FloatMath.sqrt(x * x + y * y);
            }

            /** Calcula el punto medio entre dos pulsaciones con dos dedos */
            private void midPoint(PointF point, MotionEvent event) {
                // Fingers at (100,200) and (300,400) give the midpoint (200,300), which is the
                // pivot for scaling.
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            }

        });
        // The first load goes through the same path as a tap: analytics event, connectivity check,
        // then a new Refresh.
        ibtnRefresh.performClick();
    }

    @Override
    protected void onPause() {
        // Sends analytics events queued by the tracker before the screen leaves the foreground.
        EasyTracker.getTracker().dispatch();
        super.onPause();
    }


    @Override
    public void onDestroy(){
        Log.i(LOG_TAG, "onDestroy");
        // A refresh still running is cancelled and its dialog dismissed, so it neither dismisses a
        // dialog of a window that is gone nor shows an image on this screen.
        if (refreshThread!=null){
            refreshThread.cancel(true);
            refreshThread.dialog.dismiss();
        }
        // The static list outlives this activity. It is emptied and nulled here, and the next
        // doInBackground creates a new one.
        if (listaImagenes!=null && !listaImagenes.isEmpty()){
            listaImagenes.clear();
            listaImagenes=null;
        }
        super.onDestroy();
    }

    /**
     * msg.what is an index into listaImagenes. msg.obj is null on a first request, or the File or
     * URL string returned by a download attempt.
     */
    private final Handler handler_actualiza_mapa=new Handler(){
        @Override
        public void handleMessage(Message msg) {				
            try{
                if(!listaImagenes.isEmpty()){
                    Imagen imagen = listaImagenes.get(msg.what);
                    String url = imagen.getUrl();
                    // Looks in memory, then on disk, then downloads off the UI thread: the same index
                    // then comes back with the file (or the URL, if the download failed) in obj. After
                    // a download it decodes from the disk cache and puts the bitmap in memory.
                    Bitmap imagenmapa = mImageCache.getBitmapFromMemCache(url);
                    if (imagenmapa==null){
                        imagenmapa = mImageCache.getBitmapFromDiskCache(url);
                    }
                    // A download starts only when obj is null. A reply therefore never triggers a
                    // second download, even when it carries the failure string.
                    if (imagenmapa==null && msg.obj==null){
                        final int posicion = msg.what;
                        final String direccion = url;
                        new Thread() {
                            public void run() {
                                File f = downloadBitmap(getApplicationContext(),direccion);
                                // Either value makes obj non-null: a File when the download
                                // worked, or the URL string when downloadBitmap returned null.
                                handler_actualiza_mapa.obtainMessage(posicion, f!=null ? f : direccion).sendToTarget();
                            }
                        }.start();
                        return;
                    }
                    if (imagenmapa==null){
                        // A String obj means the download failed, so the placeholder image is
                        // used.
                        File f = msg.obj instanceof File ? (File) msg.obj : null;
                        if (f!=null){
                            imagenmapa = mImageCache.getBitmapFromDiskCache(url);
                            if (imagenmapa!=null){
                                mImageCache.addBitmapToCache(url, imagenmapa);
                            }
                        }else	imagenmapa = BitmapFactory.decodeResource(getResources(), R.drawable.imagen_no_disponible);
                    }
                    if (imagenmapa!=null) {
                        width = mapa.getWidth();
                        height = mapa.getHeight();

                        String position;
                        // The view's shape picks the fit: portrait scales the image to the view's
                        // width, landscape to its height.
                        if (width < height){	/*orientación vertical*/
                            position="portrait";
                        }
                        else{					/*orientación horizontal*/
                            position="landscape";
                        }
                        try{
                            // resize returns the unscaled bitmap when it runs out of memory, so
                            // the frame is still shown at its original size.
                            imagenmapa = resize(density, width, height, imagenmapa, position);
                        }
                        catch(OutOfMemoryError oom){
                            Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
                            oom.getStackTrace();
                        }

                        if(imagenmapa!=null){
                            // getDate may be null when the address could not be parsed. Formatting
                            // then throws, and the generic catch below logs it before this frame's
                            // bitmap is set.
                            hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
                            RadarMeteoGaliciaEcoActivity.this.setTitle(hora+"  "+getString(R.string.s_tituloRadarEcoMGalicia));
                            mapa.setImageBitmap(imagenmapa);
                            // Done once per screen. Example: a 1080x1920 view and a 1080x1000
                            // scaled image give transX 0 and transY (1920-1000)/2 = 460. Integer
                            // division drops the half pixel of an odd difference.
                            if(centrado){
                                float transX = 0;
                                float transY = 0;

                                if(position.equals("portrait")){
                                    transX = (mapa.getWidth()-imagenmapa.getWidth())/2;
                                    transY = (mapa.getHeight()-imagenmapa.getHeight())/2;
                                }
                                else if (position.equals("landscape")){
                                    transX = (mapa.getWidth()-imagenmapa.getWidth())/2;
                                    transY = (mapa.getHeight()-imagenmapa.getHeight())/2;
                                }
                                matrix.postTranslate(transX, transY);
                                mapa.setImageMatrix(matrix);
                                centrado = false;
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

    private final Handler handler_error_captura = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 shows the no-connection toast and code 1 the image-not-available toast; other
            // codes show nothing.
            switch (msg.what) {
                case 0: // Error de conexion
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.s_imag_no_conexion),
                            Toast.LENGTH_LONG).show();
                    break;
                case 1: // Imagen no disponible
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.s_imag_no_disponibles),
                            Toast.LENGTH_LONG).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts indices 0 to n-1 to handler_actualiza_mapa one second apart from a background thread,
     * so 13 images play over about 13 seconds. The loop walks a snapshot, so a refresh during
     * playback may send indices the handler no longer has; the handler catches those.
     */
    private void mostrarAnimacion(){
        new Thread() {
            public void run() {	
                try{
                    int i = 0;
                    for (Imagen imagen : listaImagenes) {
                        handler_actualiza_mapa.sendEmptyMessage(i);
                        i++;
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e) {
                    // A null list makes the loop throw; it is caught here and the flag is cleared
                    // so play can start again.
                    Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
                    e.printStackTrace();
                    isShowingAnimation = false;
                }
                isShowingAnimation=false;
            }
        }.start();
    }

    /**
     * The base address is 42 characters, the yyyy/MM/dd/ folder 11 and TOPS/ 5. The file-name
     * stamp therefore starts at 58, and its 13 characters end at 71. An address of 52 characters
     * or fewer gives null.
     */
    private Date getDateImagen(String direccion){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm"); 	// Parser para pasar de String a Date
        // The stamp in the file name is read as UTC, the zone the addresses are built in.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));                   // Ajustamos el parser a UTC
        Date date = null;
        if(direccion!=null&&direccion.length()>52){
            String str = direccion.substring(58,71);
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

    private String getHoraImagen(Date date){
        // Formats in the device's default zone, so an image named 12:05 UTC is titled 13:05 in a
        // zone one hour ahead.
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
        return hora.format(date);
    }

    /**
     * Scales both axes by one factor to keep the aspect ratio. Example, portrait: a 1080-px-wide
     * view and a 480x480 image give 1080/480 = 2.25, so the image becomes 1080x1080. Landscape
     * divides the view height by the image height instead. On OutOfMemoryError or another
     * exception, the input bitmap is returned unchanged.
     */
    public Bitmap resize(float density, float newWidth, float newHeight,
                         Bitmap imagenmapa, String position) {

        Bitmap bitmapOrig = imagenmapa;

        float scaleWidth = 0;
        float scaleHeight=0;

        if(position.equals("portrait")){
            scaleWidth = newWidth/imagenmapa.getWidth();
            scaleHeight = scaleWidth;
        }
        else if (position.equals("landscape")) {


            scaleHeight = newHeight/imagenmapa.getHeight(); 

            scaleWidth = scaleHeight;
        }

        // Matrix para escalar el bitmap
        Matrix matrixmapa = new Matrix();
        matrixmapa.postScale(scaleWidth, scaleHeight);

        try{
            // recreamos el bitmap con las nuevas dimensiones
            bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0,
                    bitmapOrig.getWidth(), bitmapOrig.getHeight(),
                    matrixmapa, true);
        }
        catch (OutOfMemoryError out) {
            System.out.println("Error de memoria");
            out.getStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapOrig;
    }


    /**
     * Permite determinar si el dispositivo está conectado a Internet
     * @return - true si está conectado - false si no está conectado
     */
    public boolean isOnline(){
        // No active network gives null and so false. Otherwise true while that network is
        // connected or still connecting.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null 
                && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    /**
     * Descarga la imagen de la url indicada a la cache de disco. Si ya está
     * en la cache no la descarga.
     * @param context
     * @param urlString
     * @return el fichero de la cache correspondiente a la url, puede ser null
     */
    public File downloadBitmap(Context context, String urlString) {

        // Each call opens the disk cache, and createFilePath maps the URL to its file. A key
        // already present returns that file with no network use.
        final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
        final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, IMAGE_CACHE_SIZE);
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
            // The body is copied byte by byte through 8 KB buffers straight into the cache file.
            final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
        } catch (final FileNotFoundException e) {
            Log.e(TAG, "Error in downloadBitmap - " + e);
            return null;
        }catch (final NetworkOnMainThreadException e){
            Log.e(TAG, "Error in downloadBitmap - " + e);
            return null;
        }
        catch (final IOException e) {
            Log.e(TAG, "Error in downloadBitmap - " + e);
            // A partly written file would pass for a cached image, so it is deleted.
            cacheFile.delete();
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is released and
            // the output flushed and closed.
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
        return cacheFile;
    }

    /**
     * Runs on a pool thread: clears the list, builds the addresses, then downloads each image.
     * onPreExecute and onPostExecute run on the UI thread to show and dismiss the progress dialog
     * and then display the newest image.
     */
    public class Refresh extends AsyncTask<String, Void, Void> {
        /**
         * Created with the task so that onDestroy can dismiss it through refreshThread.dialog.
         */
        ProgressDialog dialog = new ProgressDialog(RadarMeteoGaliciaEcoActivity.this);
        @Override
        protected void onPreExecute() {
            try {
                dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
                // Back can close the dialog, but a touch outside it does not.
                dialog.setCancelable(true); 
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... url) {
            Log.i(LOG_TAG, "doInBackground");
            try{					
                if(listaImagenes==null) {listaImagenes = new CopyOnWriteArrayList<Imagen>();} 
                if(!listaImagenes.isEmpty()) listaImagenes.clear();
                // Addresses must exist before solicitarImagenes iterates them. Both steps run on
                // this background thread, so downloading here does not block the UI.
                solicitarDirecciones(numhores);	 						
                solicitarImagenes();
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            mostrarUltimaImagen();
        }

        /**
         * Builds numhoras hours of addresses, 10 minutes apart, ending just before the newest
         * address, which is appended last. The loop stops only when a step lands exactly on the
         * newest time, so the span must be a whole number of 10-minute steps; 2 hours is 12 steps.
         */
        private void solicitarDirecciones(int numhoras){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"); 	// Parser para el directorio
            SimpleDateFormat hora = new SimpleDateFormat("yyyyMMdd_HHmm"); 	// Parser para el fichero	
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            hora.setTimeZone(TimeZone.getTimeZone("UTC"));

            String ultDireccion = solicitarUltDireccion();		// Obtiene la ultima direccion

            // The newest address has the form .../TOPS/stamp_TOP.png, so +5 skips "TOPS/" and the
            // next 13 characters are the yyyyMMdd_HHmm stamp.
            int index = ultDireccion.indexOf("TOPS"); 			// Localiza la posicion del patron buscado

            String cadena = ultDireccion.substring(index+5, index+18);	
            try {
				/* Genera un date con la ultima fecha */
                Date date = hora.parse(cadena);
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(date);		
                /*Localiza la ultima fecha menos numhoras */	
                Calendar caltemp = GregorianCalendar.getInstance();
                caltemp.setTime(date);
                caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
                Date d = caltemp.getTime();


                while (caltemp.compareTo(cal)!=0){

                    Date dtemp = caltemp.getTime();

                    // Same layout as solicitarUltDireccion builds, so every entry ends in a :x5
                    // minute and getDateImagen can read its stamp at the same offset.
                    String nxtDireccion = URI_IMAGEN + sdf.format(dtemp) + "/TOPS/" + hora.format(dtemp) + "_TOP" + ".png";
                    listaImagenes.add(new Imagen(nxtDireccion));

                    caltemp.add(Calendar.MINUTE, 10);				
                }
                //Cargamos la ultima imagen siempre
                listaImagenes.add(new Imagen(ultDireccion));
                
                // Keeps the public address list in the same order as the images.
                if(listaImagenes!=null) listaURL = listaURL();
            } catch (ParseException e) {
                e.printStackTrace();
            }catch (Exception e) {
                // The list is nulled. The later steps of this refresh then throw and are caught,
                // and the next refresh creates a new list.
                Log.i(LOG_TAG, "Fallo al crear la lista de direcciones");
                listaImagenes = null;
            }
        }

        /**
         * Fetches images in list order. An exception from any one empties the whole list, so
         * mostrarUltimaImagen then shows nothing.
         */
        private void solicitarImagenes() {
            try{
                for (Imagen imagen : listaImagenes) {
                    cogerFoto(imagen);
                }						
            }catch (Exception e) {
                listaImagenes.clear();
                Log.i(LOG_TAG, "Fallo al coger imagen");
                e.getStackTrace();
            }
        }

        /**
         * Picks a recent minute ending in 5. If minute%10 is 8 or 9 it goes back to :x5 of this
         * ten, otherwise to :x5 of the ten before. Examples: 48 gives -3, so :45. 47 gives -12, so
         * :35. 03 gives -8, so :55 of the previous hour.
         */
        private String solicitarUltDireccion(){
            Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));  //Nos da la hora con su precisión
            int minutos = cal.get(Calendar.MINUTE);

            if ((minutos%10)>=8){
            	/* Retrocedemos hasta el minuto terminado en 5 de la decena actual*/
                int suma = minutos - minutos%10 + 5 - minutos;
                cal.add(Calendar.MINUTE, suma);
            }else {
                int resta = minutos - minutos%10 - 5 -  minutos;
                cal.add(Calendar.MINUTE, resta);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/");
            SimpleDateFormat hora = new SimpleDateFormat("yyyyMMdd_HHmm");
            // The returned address is the chosen :x5 minute in UTC, the zone the images are named in.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            hora.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = cal.getTime();
            return URI_IMAGEN + sdf.format(date) + "TOPS/" + hora.format(date) + "_TOP" + ".png";
        }

        /**
         * Checks the disk cache and downloads only on a miss. When the download fails it decodes
         * the placeholder, so the image still counts as captured and gets its date. As long as the
         * placeholder decodes, the result is true.
         */
        private Boolean cogerFoto(Imagen img) {

            Bitmap bitmap = null;
            String url = img.getUrl();
            File file = null;
            Boolean capturada=false;

            if (mImageCache!=null){
                bitmap = mImageCache.getBitmapFromDiskCache(url);
            }
            if (bitmap==null){
                file = downloadBitmap(getApplicationContext(), url);
                if (file==null){
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.imagen_no_disponible);
                }
            }

            if (bitmap != null || file!=null){
                Date date = getDateImagen(img.getUrl());
                img.setDate(date);
                // Writes the updated image back at its own position. The list is a
                // CopyOnWriteArrayList, so set replaces the element in a fresh copy.
                listaImagenes.set(listaImagenes.indexOf(img), img);
                capturada=true;
            }

            // The bitmap only proved the image exists; its pixels are freed now, and the handler
            // decodes again when it displays the image.
            if(bitmap!=null) bitmap.recycle();

            return capturada;
        }

        /**
         * Runs on the UI thread after the downloads. The newest address is computed again because
         * the :x5 boundary may have moved while downloading. If it still matches the last entry,
         * that entry is shown; otherwise the new address is appended and fetched first.
         */
        private void mostrarUltimaImagen(){
            try{
                if(!listaImagenes.isEmpty()){

                    ultdireccion =	solicitarUltDireccion();

                    if(ultdireccion.equals(listaImagenes.get(listaImagenes.size()-1).getUrl())){
                        handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
                        System.out.println("Es igual");
                    }
                    else {
                        try {
                            final Imagen nueva = new Imagen(ultdireccion);
                            listaImagenes.add(nueva);
                            new Thread() {
                                public void run() {
                                    // Runs off the UI thread because cogerFoto may download over
                                    // the network. A refresh can clear the list meanwhile: the new
                                    // image is held here, and a failure ends only this thread.
                                    try{
                                        Boolean capturar = cogerFoto(nueva);
                                        if(capturar){
                                            // Shows whatever is last in the list at that moment.
                                            // listaURL is extended too, so the address list stays
                                            // in step with the images.
                                            handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
                                            listaURL.add(ultdireccion);
                                        }
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    super.run();
                                }
                            }.start();						
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                Log.i(LOG_TAG, "Fallo al recargar la imagen");
            }
        }
    }

    /**
     * Replaces the static field with a new list built from the current images in order. Code
     * holding the earlier list keeps the old contents.
     */
    public static ArrayList<String> listaURL(){

        listaURL = new ArrayList<String>();
        for (Imagen imagen : listaImagenes) {
            listaURL.add(imagen.getUrl());
        }

        return listaURL;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DELETE_CACHE:
                dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_menu_delete)
                .setTitle(R.string.s_alert_dialog_two_buttons_title)
                .setMessage(R.string.s_alert_dialog_delCache)
                .setPositiveButton(R.string.s_alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        if(mImageCache!=null){
                            mImageCache.clearCaches();
                            Toast.makeText(getApplicationContext(),R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.s_alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                }).create();
                break;
        }
        return dialog;
    }

    /**
     * Stores this screen under pagina with its activity name, using bound arguments. Each call
     * opens its own helper for database version 1 and closes the database afterwards.
     */
    private void addFavoritos(){
        FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this, "DBFavoritos", null, 1);
        SQLiteDatabase db = favdbhelper.getWritableDatabase();
        if(db!=null) {
            db.execSQL("INSERT INTO Favoritos (pagina, activity) " + 
                    "VALUES (?, ?)", new Object[] {pagina, activity});
            db.close();
        }
    }

    /** Comprobar si está en favoritos.
     * @return --> true si coincide con alguna entrada en favoritos
     */
    private boolean checkFavoritos(){
        // Matches on pagina only, so any row with this page's name counts as a favourite.
        boolean contiene = false;
        FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,"DBFavoritos", null, 1);
        SQLiteDatabase db = favdbhelper.getReadableDatabase();

        String[] args = new String[] {pagina};
        Cursor c = db.rawQuery("SELECT pagina, activity " +
                "FROM Favoritos " + 
                "WHERE pagina=?", args);
        if (c.moveToFirst()) contiene = true;
        c.close();
        db.close();
        return contiene;
    }

    /**
     * Removes every row whose pagina matches this screen, so duplicates go too.
     */
    private void delFavorito(){
        FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,"DBFavoritos", null, 1);
        SQLiteDatabase db = favdbhelper.getWritableDatabase();
        if (db!=null) {
            String[] args = new String[] {pagina};
            db.delete("Favoritos", 
                    "pagina=?", 
                    args);
            db.close();
        }
    }

    /** Configuración de la publicidad. */
    @SuppressLint("NewApi")
    private void setUpAds(){
        // The banner is created in code, added to the rlayout container and loaded with a default
        // request.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.SMART_BANNER);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlayout);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
