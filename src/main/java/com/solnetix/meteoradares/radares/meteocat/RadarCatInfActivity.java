/*
 * Downloads one satellite image from a fixed address, scales it to the height of the map view and
 * shows it in an ImageView the user can drag and pinch-zoom. Pressing refresh while a network is
 * active starts a Refresh task: its background step decodes the image into the static ultimagen
 * holder, and its completion step posts to handler_actualiza_mapa, which crops, scales and sets
 * the bitmap on the UI thread. onCreate must run first, since it creates ultimagen and reads
 * density, and onCreate itself starts no download. onDestroy cancels a running task and clears
 * ultimagen, and the shared matrix is written both by the touch listener and by the handler's
 * one-time centering step.
 */
package com.solnetix.meteoradares.radares.meteocat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.util.AlertDialogs;
import com.solnetix.meteoradares.util.Imagen;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RadarCatInfActivity extends TrackedActivity {

	private String LOG_TAG = getClass().getName();
	private static final String URL = "http://www.meteo.cat/servmet/satelit/graf/TIRC.jpg";
	private static String hora = null;
	private static Imagen ultimagen = null;
	private static float density;
	/**
	 * Set true in onCreate so the first image shown afterwards is shifted left by half the view
	 * width; the handler clears it so later refreshes keep the user's pan and zoom.
	 */
	private static boolean centrado = false;
	static SharedPreferences settings;
	static Rect bordes;
	private static String np;
	private ImageButton ibtnRefresh;
	private ImageView mapa;
	private int width, height;
	private Refresh refreshThread;
	
	//	Para zoom
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Chosen on ACTION_DOWN or ACTION_POINTER_DOWN, and decides whether ACTION_MOVE translates or
	 * scales the matrix.
	 */
	int mode = NONE;

	// Remember some things for zooming
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken when a gesture starts; each move resets matrix to it and applies the total
	 * change since the start, so changes do not compound event by event.
	 */
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the zoom began; for example, spreading from 100 px to 150 px gives a
	 * scale of 1.5.
	 */
	float oldDist = 1f;
	
	//AdsGoogle
	private AdView adView;
	
	/**
	 * Recorta la imagen y la escala a la altura indicada.
	 */

	public Bitmap resize(float density, float newWidth, float newHeight,
			Bitmap imagenmapa) {

		Matrix matrixmapa;
		float scaleHeight, scaleWidth;

		try {
			// Keeps the top-left region, dropping 400 px from the right and 300 px from the
			// bottom; an image at most 400 px wide or 300 px high gives a non-positive size,
			// createBitmap throws, and the catch below returns the bitmap unchanged.
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth() - 400,
					imagenmapa.getHeight() - 300);

			// One factor taken from the height is used on both axes, so the aspect ratio is kept
			// and newWidth plays no part; a 600 px-high crop in a 900 px-high view gives 1.5, so
			// an 800 px-wide crop becomes 1200 px wide.
			scaleWidth = newHeight / imagenmapa.getHeight();
			scaleHeight = scaleWidth;

			// create a matrix for the manipulation
			matrixmapa = new Matrix();
			// resize the bitmap

			matrixmapa.preScale(scaleWidth, scaleHeight); 

			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa, true);

		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After a caught error this is the bitmap as it stood at that moment, either the original
		// or the cropped one.
		return imagenmapa;

	}

	/**
	 * Formats the time as 24-hour hours and minutes, for example 14:05.
	 */
	private String getHoraImagen(Date data) {

		String horaimagen;
		java.text.DateFormat df = new SimpleDateFormat("HH:mm");
		horaimagen = df.format(data);
		return horaimagen;
	}

	public boolean isOnline() {
		boolean online;
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network counts as offline; otherwise a connection still being set up also
		// counts as online.
		if (netInfo == null) {
			online = false;
		} else {
			online = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		return online;

	}

	public class Refresh extends AsyncTask<String, Void, Void> {

		/**
		 * Created with the task so onDestroy can reach this field and dismiss it.
		 */
		private ProgressDialog dialog = new ProgressDialog(
				RadarCatInfActivity.this);

		protected void onPreExecute() {
			try {
				this.dialog
						.setMessage(getString(R.string.s_pdMCBajandoImagenes));
				this.dialog.setCancelable(true);
				this.dialog.setCanceledOnTouchOutside(false);
				this.dialog.show();
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			}
		}

		protected Void doInBackground(String... args) {
			Log.i(LOG_TAG, "doInBackground");
			try {
				solicitarImagen();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			dialog.dismiss();
			mostrarImagen();
		}

		/**
		 * Runs on the background thread; a failure is printed and shown as a toast, leaving the
		 * previous bitmap in ultimagen, so onPostExecute still redraws whatever it holds.
		 */
		private void solicitarImagen() throws IOException {
			InputStream is = null;
			try {
				URL url = new URL(URL);
				URLConnection ucon = url.openConnection();
				is = ucon.getInputStream();
				if (is != null) {				
					ultimagen.setBitmap(BitmapFactory.decodeStream(is));
					is.close();
				}
			} catch (MalformedURLException e){
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// The toast must be posted to the UI thread because this runs on the background
				// thread; it is skipped once the task is cancelled, as onDestroy does.
				if (!isCancelled()) runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.s_imag_no_disponible), Toast.LENGTH_LONG).show();
					}
				});
			} finally{
				if (is != null)
					is.close();
				
			}
		}


		private void mostrarImagen() {
			handler_actualiza_mapa.sendEmptyMessage(0);
		}

	}

	/**
	 * A Handler built without a Looper is bound to the thread creating the activity, so
	 * handleMessage runs on the main thread and may touch views.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				RelativeLayout Rlayout = (RelativeLayout) findViewById(R.id.RlayoutImagenMC);				
				ImageView mapa = (ImageView) findViewById(R.id.mapa);

				if (ultimagen != null) {
					Bitmap imagen = ultimagen.getBitmap();

					width = mapa.getWidth();
					height = mapa.getHeight();
					Bitmap resized = null;
					try{
						resized = resize(density,width,height, imagen);
					}catch(OutOfMemoryError r){
						Log.i(LOG_TAG,"outofMemory - handler_actualiza_mapa");
						r.getStackTrace();
					}
					if (resized != null) {
						setTitle(getString(R.string.s_tituloRadarInfMCatalunya));						
						if (centrado){
							// Shifts the image left by half the view width once, before the first
							// bitmap is set.
							matrix.postTranslate(-mapa.getWidth()/2, 0);
							mapa.setImageMatrix(matrix);
							centrado = false;
						}							
						mapa.setImageBitmap(resized);
					}

				}

			} catch (IndexOutOfBoundsException e1){
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e1.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG,"error al cargar imagen en UI");
				e.printStackTrace();

			} finally {
				System.gc();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);				

		setContentView(R.layout.radarmeteocatsats);
		// A new holder replaces the static one on each creation.
		ultimagen = new Imagen(URL);

		density = this.getResources().getDisplayMetrics().density;

		setTitle(getString(R.string.s_tituloRadarInfMCatalunya));
		centrado = true;;
		setUpAds();

		mapa = (ImageView) findViewById(R.id.mapa);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		ibtnRefresh.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent(
						"Button Click",                      
						"MeteoCatInfRefresh",                // Action
						"MCInfrarrojos " + np,                      
						1);
				if (isOnline()) {
					try {
						refreshThread = new Refresh();
						refreshThread.execute();
					} catch (Exception e) {
						Log.i(LOG_TAG,"Fallo al cargar imagen");
						e.printStackTrace();
					}
				} else {
					AlertDialogs.alertDialogs(v.getContext(),
							getString(R.string.s_alerta_informacion),
							getString(R.string.s_alerta_conexion));

				}
			}

		});

		mapa.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				// Masking removes the pointer index so a second finger's events match
				// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Spacings of 12 px or less are ignored, which keeps a tiny starting distance
					// from producing a huge scale ratio.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture; the remaining finger does not drag until a
				// new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);

						if (newDist > 12f) {
							matrix.set(savedMatrix);
							float scale = (newDist / oldDist);
							// Scales about the midpoint fixed at gesture start, so the spot
							// between the fingers stays put.
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				view.setImageMatrix(matrix);

				return true; // indicate event was handled
			}

			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				// Euclidean distance between the first two pointers; offsets of 30 and 40 give 50.
				return FloatMath.sqrt(x * x + y * y);
			}

			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				// Averages the first two pointers, e.g. x of 100 and 300 gives 200.
				point.set(x / 2, y / 2);
			}
		});

	}	

	@Override
	protected void onPause() {
		// Sends queued analytics events before the activity leaves the foreground.
		EasyTracker.getTracker().dispatch();
		super.onPause();
		adView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
	}

	protected void onDestroy() {
		Log.i(LOG_TAG,"onDestroy");
		// A refresh still running is cancelled and its dialog closed with the window.
		if (refreshThread != null) {
			// cancel(true) may interrupt the download, and the progress dialog is closed with the
			// window.
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		adView.destroy();
		// Clearing the static holder lets the handler's null check skip drawing if a message still
		// arrives.
		ultimagen = null;		

		super.onDestroy();
	}

	private void setUpAds() {
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);

		// Lookup the layout that holds the banner
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

}
