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
import android.view.WindowManager.LayoutParams;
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

public class RadarCatVisibleActivity extends TrackedActivity {

	private String LOG_TAG = getClass().getName();

	private static final String URL = "http://www.meteo.cat/servmet/satelit/graf/RGB.jpg";

	private AdView adView;
	static SharedPreferences settings;

	static Rect bordes;
	private static Imagen ultimagen = null;

	private static boolean centrado;

	private int width;
	private int height;
	private ImageView mapa;
	private ImageButton ibtnRefresh;
	private Refresh refreshThread;

	private static String np;
	private static String hora = null;

	private static float density;

	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	@Override
	protected void onCreate(Bundle arg0) {

		super.onCreate(arg0);

		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.radarmeteocatsats);

		// These settings are kept in a static field, so every instance of this activity shares the
		// last value loaded.
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);

		// The "np" int is read once per onCreate and sent as part of the refresh tracking label.
		np = String.valueOf(settings.getInt("np", 0));

		centrado = true;

		setUpAds();

		// A fresh holder is created on every onCreate, so a recreated activity shows nothing until
		// the user refreshes.
		ultimagen = new Imagen(URL);

		density = getResources().getDisplayMetrics().density;

		this.setTitle(getString(R.string.s_tituloRadarVisibleMCatalunya));

		mapa = (ImageView) findViewById(R.id.mapa);

		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);

		ibtnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click",
						"MeteoCatVisibleRefresh", np + " MCVisible", 1);
				if (isOnline()) {
					try {
						refreshThread = new Refresh();
						refreshThread.execute();
					} catch (Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagen");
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
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Handle touch events here...
				ImageView view = (ImageView) v;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Each gesture starts from a snapshot of the current matrix, and every move
					// rebuilds the matrix from it. Translations are measured from the first touch,
					// so they do not build up across events.
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Two fingers closer than 12px are ignored. This keeps oldDist from being near
					// zero, which would give a huge scale factor when divided into newDist.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture. A pinch does not turn back into a drag
				// until a new ACTION_DOWN arrives.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// The scale is relative to the finger spacing when the pinch began,
							// and it is centred on the midpoint saved at that moment.
							float scale = (newDist / oldDist);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}
				view.setImageMatrix(matrix);
				return true;
			}

			// Uses pointer indices 0 and 1, so it is valid only while at least two pointers are
			// down.
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});

	}

	public class Refresh extends AsyncTask<String, Void, Void> {

		ProgressDialog dialog = new ProgressDialog(RadarCatVisibleActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdMCBajandoImagenes));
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
				solicitarImagen();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			dialog.dismiss();
			mostrarImagen();
		}

		/**
		 * A failed download is logged and shown as a toast; a failed decode is only logged.
		 * ultimagen keeps what it holds, nothing once an image has been drawn, so the view keeps
		 * the image it shows.
		 */
		private void solicitarImagen() throws IOException {
			InputStream is = null;
			Bitmap bitmap = null;
			try {
				URL url = new URL(URL);
				URLConnection ucon = url.openConnection();
				is = ucon.getInputStream();
				// if the input stream is not null then process further.
				if (is != null) {
					// decodeStream returns null for data it cannot decode. That null is stored,
					// and the handler then shows nothing new.
					bitmap = BitmapFactory.decodeStream(is);
					// ultimagen is static and is set to null in onDestroy. A cancelled refresh whose
					// download still ends would throw here, and the catch below swallows that
					// without the toast.
					ultimagen.setBitmap(bitmap);
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				if (!isCancelled()) handler_error_captura.sendEmptyMessage(1);
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}

		// Manda un empty Message al handler que actualiza el UI
		private void mostrarImagen() {
			// This is posted to a Handler created on the UI thread, so the ImageView is touched
			// from the main thread.
			handler_actualiza_mapa.sendEmptyMessage(0);
		}
	}

	// Actualiza el UI de la imagen
	private final Handler handler_actualiza_mapa = new Handler() {
		// Runs on the thread that created the handler, which here is the main thread.
		public void handleMessage(Message msg) {
			try {
				Bitmap imagenmapa;
				ImageView mapa = (ImageView) findViewById(R.id.mapa);
				// Reads the view's current size, so it must run after layout. Before layout the
				// height is 0, which would give a zero scale.
				if (ultimagen != null) {
					imagenmapa = ultimagen.getBitmap();
					width = mapa.getWidth();
					height = mapa.getHeight();
					Bitmap imagencapa = null;
					try {
						// resize returns its input when it fails, so imagenmapa is recycled only
						// when resize made a new bitmap from it. Once recycled it is dropped from
						// ultimagen, so a later failed refresh has nothing to redraw.
						imagencapa = resize(density, width, height, imagenmapa);
						if (imagenmapa != null && imagencapa != imagenmapa) {
							imagenmapa.recycle();
							ultimagen.setBitmap(null);
						}
					} catch (OutOfMemoryError oom) {
						Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
						oom.getStackTrace();
					}

					if (imagencapa != null) {
						setTitle(getString(R.string.s_tituloRadarVisibleMCatalunya));
						if (centrado) {
							// This runs once per onCreate, since centrado is reset there. It
							// shifts the image left by half the view width so that the right part
							// of the wide image is in view. It is applied before the new bitmap is
							// set, and it adds to any pan or zoom the user has already made.
							matrix.postTranslate(-(mapa.getWidth() / 2), 0);
							mapa.setImageMatrix(matrix);
							centrado = false;
						}
						mapa.setImageBitmap(imagencapa);
					}
				}
				// Runs after each refresh to help reclaim the large bitmaps that were just
				// replaced.
				System.gc();
			} catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};

	// Muestra un mensaje de error cuando la imagen no está disponible
	private final Handler handler_error_captura = new Handler() {
		public void handleMessage(Message msg) {
			int idMensaje = msg.what;

			switch (idMensaje) {
			case 1:
				// Mensaje genérico para informar al usuario de un
				// problema
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_disponible),
						Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	public Bitmap resize(float density, float newWidth, float newHeight,
			Bitmap imagenmapa) {
		// redimensionamos la foto
		try {
			// cortamos los 60px de abajo
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth(), imagenmapa.getHeight() - 60);

			float scaleHeight = newHeight
					/ imagenmapa.getHeight();
			float scaleWidth = scaleHeight;

			Matrix matrixmapa;
			matrixmapa = new Matrix();
			// redimensionamos manteniendo la misma ampliación en X que en Y
			matrixmapa.preScale(scaleWidth, scaleHeight);

			// Scales both axes by the height factor alone, so the image fills the view's height
			// and keeps its aspect ratio; the width may run past the view. Example: a 600px-high
			// crop shown in a 900px-high view gives a scale of 1.5 on both axes.
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth(), imagenmapa.getHeight(),
					matrixmapa, true);
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imagenmapa;
	}

	private String getHoraImagen(Date hora) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(hora);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null value means there is no active network at all.
		if (netInfo != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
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

	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled and its dialog closed with the window.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		adView.destroy();
		ultimagen = null;
		super.onDestroy();
	}

	/**
	 * Sets up the banner ad.
	 */
	private void setUpAds() {
		// Create an ad.
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);

		RelativeLayout r = (RelativeLayout) findViewById(R.id.rlayout);
		r.addView(adView);

		// Initiate a generic request to load it with an ad.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

}
