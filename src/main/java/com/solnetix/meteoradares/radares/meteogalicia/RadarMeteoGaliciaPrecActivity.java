/*
 * Shows an animated precipitation radar map. On start, and on each tap of the refresh button, an
 * AsyncTask builds the URLs of the last two hours of frames, ten minutes apart and named by UTC
 * time, downloads each into a disk cache and then shows the newest. Frames are addressed by their
 * index into the shared static listaImagenes; handler_actualiza_mapa, on the UI thread, turns an
 * index into a bitmap from memory, from disk or from a fresh download, scales it to the view and
 * puts the frame's time in the title. The play button posts the indexes one second apart from a
 * worker thread, and a touch listener drags and pinch-zooms the map through a shared Matrix. A
 * star button adds this screen to a local SQLite favourites table or removes it, and a dialog can
 * clear the image caches.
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
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Most state is static, so it outlives a single instance of the screen and is shared by the worker
 * threads, the AsyncTask and the handlers. onCreate resets centrado, hora and isShowingAnimation,
 * and each refresh rebuilds listaImagenes.
 */
public class RadarMeteoGaliciaPrecActivity extends TrackedActivity {

	private String LOG_TAG = this.getClass().getName();
	private static final String TAG = "ImageFetcher";

	/**
	 * Guards the play button so that only one animation thread runs at a time; that thread sets it
	 * back to false when it finishes or fails.
	 */
	public static boolean isShowingAnimation = false;

	public static final String URI_ABSOLUTE = "http://www.meteogalicia.es/";
	/**
	 * Frame URLs are this prefix followed by yyyy/MM/dd/TYPE/yyyyMMdd_HHmm_TYPE.png. getDateImagen
	 * cuts the timestamp at fixed offsets from the length of this prefix.
	 */
	public static final String URI_IMAGEN = URI_ABSOLUTE + "datosred/radar/";
	public static final String URI_QUERY = URI_ABSOLUTE
			+ "observacion/radar/radar.action?request_locale=es";

	private static final int DELETE_CACHE = 0;
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * 10 MiB, or 10,485,760 bytes, is the size limit passed when downloadBitmap opens the disk
	 * cache.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10;
	private static ImageCache mImageCache;

	private ImageButton btnPlay;
	private ImageButton ibtnRefresh;
	private ImageView mapa;
	private ImageButton btnFavorito;

	private static Refresh refreshThread;

	public static ArrayList<String> listaURL;
	/**
	 * Number of hours of history to load. With 2, solicitarDirecciones builds 12 frames from 120
	 * to 10 minutes before the latest one, then adds the latest, for 13 in total.
	 */
	private static int numhores = 2;
	static Rect bordes;
	/**
	 * A copy-on-write list lets the animation thread iterate while a refresh clears or adds
	 * entries. Its iterator walks a snapshot and never throws ConcurrentModificationException.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	private static String np;
	private static float density;
	private static String hora;

	static SharedPreferences settings;

	private static String pagina;
	private static String activity;

	private AdView adView;

	/**
	 * Touch modes: DRAG follows one finger and ZOOM follows the distance between two; the pinch
	 * code reads matrix and savedMatrix, which hold the map's current transform and its transform
	 * at the start of the gesture.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int mode = NONE;
	private static boolean centrado;

	private int height;
	private int width;
	/**
	 * Latest frame URL, written by mostrarUltimaImagen and read by the thread it starts to fetch
	 * that frame.
	 */
	private static String ultdireccion = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarmeteogprec);

		// The stored "np" value becomes part of the label of the analytics event sent on each
		// refresh tap.
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));
		density = this.getResources().getDisplayMetrics().density;
		// The first frame shown is centred once; after that, only the user's drags and zooms move
		// it.
		centrado = true;
		pagina = getString(R.string.s_bd_mg_precipitacion);
		activity = "com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaPrecActivity";

		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		setUpAds();

		this.setTitle(getString(R.string.s_tituloRadarPrecMGalicia));
		isShowingAnimation = false;

		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);

		hora = "";

		ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EasyTracker.getTracker().trackEvent("Button Click",
						"MeteoGalicia Prec", np + " MeteoGalicia Prec", 1);

				// A refresh starts only when a network is active, or is connecting; otherwise an
				// information dialog is shown and nothing is loaded.
				if (isOnline()) {
					try {
						if (refreshThread != null) {
							refreshThread = null;
							refreshThread = new Refresh();
							refreshThread.execute();
						} else {
							refreshThread = new Refresh();
							refreshThread.execute();
						}

					} catch (Exception e) {
						Log.i(LOG_TAG, "Fallo al cargar imagenes");
						e.printStackTrace();
					}

				} else {
					AlertDialogs
							.alertDialogs(
									v.getContext(),
									getString(R.string.s_alerta_informacion),
									getString(R.string.s_alerta_conexion));
				}
			}
		});

		// The star reflects whether a favourites row already exists for this page's name, and each
		// tap flips both the row and the icon.
		if (checkFavoritos()) {
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		} else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}

		btnFavorito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkFavoritos()) {
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				} else {
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}

			}

		});

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listaImagenes != null) {
					// A second tap while the animation runs is ignored, so two threads never post
					// frames at once.
					if (isShowingAnimation == false) {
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
				ImageView view = (ImageView) v;
				// Masking out the pointer index bits lets a second finger arrive as
				// ACTION_POINTER_DOWN, whichever finger it is.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Fingers closer than 12 pixels do not start a zoom, which keeps newDist /
					// oldDist from dividing by a distance near zero.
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
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// The scale is relative to the start of the gesture, because the
							// matrix is first reset to savedMatrix: fingers that start 100 px
							// apart and are now 150 px apart give 1.5, applied around their
							// midpoint.
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				view.setImageMatrix(matrix);
				return true;
			}

			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				// Euclidean distance between the first two pointers.
				return FloatMath.sqrt(x * x + y * y);
			}

			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}

		});

		// Runs the refresh listener once, to load the frames when the screen opens; it must come
		// after the listeners are set.
		ibtnRefresh.performClick();
	}

	@Override
	protected void onPause() {
		EasyTracker.getTracker().dispatch();

		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled and its dialog dismissed, so it neither dismisses
		// a dialog of a window that is gone nor shows an image on this screen.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}

		if (listaImagenes != null && !listaImagenes.isEmpty()) {
			listaImagenes.clear();
			listaImagenes = null;
		}

		super.onDestroy();
	}

	/**
	 * msg.what is an index into listaImagenes. The bitmap is looked up in the memory cache first,
	 * then the disk cache, then downloaded off the UI thread: the same index then comes back with
	 * the file (or the URL, if the download failed) in obj. If the download fails, the placeholder
	 * resource is used.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// A refresh may have cleared the list while this message was queued; an index past
				// the end then lands in the IndexOutOfBoundsException catch below.
				if (!listaImagenes.isEmpty()) {

					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();

					Bitmap imagenmapa = mImageCache
							.getBitmapFromMemCache(url);
					if (imagenmapa == null) {
						imagenmapa = mImageCache
								.getBitmapFromDiskCache(url);
					}

					// obj is null for a first request, so only that case starts a download; the
					// reply carries a non-null obj, so a frame that still cannot be read cannot
					// trigger a second download for the same message.
					if (imagenmapa == null && msg.obj == null) {
						final int posicion = msg.what;
						final String direccion = url;
						new Thread() {
							@Override
							public void run() {
								File f = downloadBitmap(getApplicationContext(), direccion);
								handler_actualiza_mapa.obtainMessage(posicion,
										f != null ? f : direccion).sendToTarget();
							}
						}.start();
						return;
					}
					if (imagenmapa == null) {
						// A File in obj means the download succeeded and the frame is read back
						// through the disk cache; a String means it failed, and the placeholder
						// image is shown.
						File f = msg.obj instanceof File ? (File) msg.obj : null;
						if (f != null) {
							imagenmapa = mImageCache
									.getBitmapFromDiskCache(url);
							if (imagenmapa != null) {
								mImageCache.addBitmapToCache(url,
										imagenmapa);
							}
						} else {
							imagenmapa = BitmapFactory.decodeResource(
									getResources(),
									R.drawable.imagen_no_disponible);
						}
					}

					if (imagenmapa != null) {

						width = mapa.getWidth();
						height = mapa.getHeight();

						// The view's aspect picks the fit: a view taller than it is wide is
						// "portrait" and scales the image to its width, any other is "landscape"
						// and scales to its height.
						String position = "portrait";
						if (width < height)
							position = "portrait";
						else
							position = "landscape";

						try {
							// If scaling runs out of memory, the unscaled bitmap is kept and
							// shown.
							imagenmapa = resize(density, width, height,
									imagenmapa, position);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}

						if (imagenmapa != null) {

							// The title shows the frame's time, for example "14:35  " followed by
							// the screen title.
							hora = getHoraImagen(listaImagenes.get(msg.what)
									.getDate());

							setTitle(hora + "  "
									+ getString(R.string.s_tituloRadarPrecMGalicia));

							mapa.setImageBitmap(imagenmapa);

							if (centrado) {
								float dx = 0, dy = 0;
								if (position.equals("portrait")) {
									// The offset centres the scaled image. In a 720x1200 view, a
									// bitmap scaled to 720x720 gives dx = 0 and dy = 240; both
									// branches use the same formula.
									dx = (mapa.getWidth() - imagenmapa
											.getWidth()) / 2;
									dy = (mapa.getHeight() - imagenmapa
											.getHeight()) / 2;
								} else if (position.equals("landscape")) {
									dx = (mapa.getWidth() - imagenmapa
											.getWidth()) / 2;
									dy = (mapa.getHeight() - imagenmapa
											.getHeight()) / 2;
								}
								// postTranslate adds to any drag or zoom already in the matrix,
								// and centrado ensures it happens only once per screen.
								matrix.postTranslate(dx, dy);
								mapa.setImageMatrix(matrix);
								centrado = false;
							}
						}
					}
				}
			} catch (IndexOutOfBoundsException e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG, "error al cargar imagen en UI");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows a long toast for what = 0 (no connection) or what = 1 (images not available); other
	 * values show nothing.
	 */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_conexion),
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_disponibles),
						Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Posts the index of each frame, from 0 upward, one second apart, so the handler shows the
	 * frames from oldest to newest. The iterator walks a snapshot, so frames added during the run
	 * are not shown until the next play.
	 */
	private void mostrarAnimacion() {
		new Thread() {

			@Override
			public void run() {
				try {
					int i = 0;

					Iterator<Imagen> iterator = listaImagenes.iterator();
					while (iterator.hasNext()) {
						iterator.next();
						handler_actualiza_mapa.sendEmptyMessage(i++);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					isShowingAnimation = false;
				} catch (Exception e) {
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}
			}
		}.start();
	}

	private Date getDateImagen(String direccion) {
		// Frame names are in UTC, so parsing in UTC gives the correct instant.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;

		// The timestamp follows the yyyy/MM/dd/TYPE/ folders of the image URL
		if (direccion != null && direccion.length() > URI_IMAGEN.length() + 10) {
			// After the prefix come "yyyy/MM/dd/" (11 characters) and "TYPE/" (5), so characters
			// 16 to 28 after it are the 13-character stamp, such as "20240101_1435". A URL of
			// another shape throws from substring or returns null.
			String str = direccion.substring(URI_IMAGEN.length() + 16,
					URI_IMAGEN.length() + 29);
			try {
				date = sdf.parse(str);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al parsear la hora");
				date = null;
			}
		}
		return date;
	}

	private String getHoraImagen(Date date) {
		// No time zone is set, so the UTC instant is shown in the device's own zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}

	/**
	 * Rebuilds the whole frame list in the background, then shows the newest frame. Its progress
	 * dialog is dismissed by onPostExecute, or by onDestroy if the screen closes first.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {

		/**
		 * The dialog is built when the task is constructed, which happens in the refresh click
		 * listener, on the UI thread.
		 */
		ProgressDialog dialog = new ProgressDialog(
				RadarMeteoGaliciaPrecActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				this.dialog
						.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				this.dialog.setCancelable(true);
				this.dialog.setCanceledOnTouchOutside(false);
				this.dialog.show();
			} catch (Resources.NotFoundException e) {

				e.printStackTrace();
			}

		}

		@Override
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG, "doInBackground");
			try {

				// The list can be null after onDestroy or after a failed solicitarDirecciones, so
				// it is recreated before use.
				if (listaImagenes == null) {
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				}

				if (!listaImagenes.isEmpty()) {
					listaImagenes.clear();
				}

				// The URLs must all be in the list before solicitarImagenes walks it.
				solicitarDirecciones(numhores);
				solicitarImagenes();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			this.dialog.dismiss();

			mostrarUltimaImagen();

		}

		/**
		 * Takes the latest expected URL and steps back numhoras hours from its timestamp. The loop
		 * ends because the start is a whole number of hours, that is, a multiple of ten minutes,
		 * before the end.
		 */
		private void solicitarDirecciones(int numhoras) {
			String nxtDireccion;
			String ultDireccion = solicitarUltDireccion();

			// indexOf finds the first "TYPE", the folder name; the 13 characters that follow
			// "TYPE/" are the yyyyMMdd_HHmm stamp of the file name.
			int i = ultDireccion.indexOf("TYPE");
			String str = ultDireccion.substring(i + 5, i + 18);

			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date;
			try {
				date = sdf.parse(str);
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(date);
				Calendar caltemp = GregorianCalendar.getInstance();
				caltemp.setTime(date);
				caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
				// One frame every 10 minutes up to the latest one
				while (caltemp.compareTo(cal) != 0) {
					Date dtemp = caltemp.getTime();
					// These URLs must be built exactly as solicitarUltDireccion builds them,
					// because URLs are compared with equals in mostrarUltimaImagen and serve as
					// cache keys.
					nxtDireccion = URI_IMAGEN
							+ sdf1.format(dtemp) + "/TYPE/"
							+ sdf.format(dtemp) + "_TYPE.png";
					listaImagenes.add(new Imagen(nxtDireccion));
					caltemp.add(Calendar.MINUTE, 10);
				}

				// The latest frame is added last, so the final index is always the newest frame.
				listaImagenes.add(new Imagen(ultDireccion));

				if (listaImagenes != null) {
					// Keeps the static listaURL in the same order as listaImagenes.
					listaURL = listaURL();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG, "Fallo al crear la lista de direcciones");
				listaImagenes = null;
			}

		}

		/**
		 * Fetches the frames one at a time in list order. An exception empties the list, and the
		 * handler then shows nothing.
		 */
		private void solicitarImagenes() {
			try {
				Iterator<Imagen> iterator = listaImagenes.iterator();
				while (iterator.hasNext()) {
					Imagen img = iterator.next();
					cogerFoto(img);
				}
			} catch (Exception e) {
				listaImagenes.clear();
				Log.i(LOG_TAG, "Fallo al coger imagen");
				e.getStackTrace();
			}

		}

		/**
		 * Builds the URL of the newest frame expected to exist. The UTC minute snaps to one ending
		 * in 5.
		 */
		private String solicitarUltDireccion() {

			// Snaps the UTC minute to the last frame ending in 5
			Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
			int x = cal.get(Calendar.MINUTE);
			// A minute ending in 8 or 9 snaps back within its ten minutes, so 14:38 gives 14:35;
			// any other minute goes to the 5 before it, so 14:37 gives 14:25 and 14:03 gives
			// 13:55.
			if (x % 10 >= 8) {
				int suma = (x - (x % 10)) + 5 - x;
				cal.add(Calendar.MINUTE, suma);
			} else {
				int resta = (x - (x % 10)) - 5 - x;
				cal.add(Calendar.MINUTE, resta);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/");
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmm");
			// Seconds are left as they are, but the formats below print only down to the minute,
			// so they do not reach the URL. The images are named in UTC, whatever the device's zone.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = cal.getTime();
			return URI_IMAGEN + sdf.format(date) + "TYPE/" + sdf1.format(date)
					+ "_TYPE.png";
		}

		/**
		 * Returns true when the frame is found in the disk cache, was downloaded, or the
		 * placeholder decodes; it then stamps the Imagen with the time parsed from its URL.
		 */
		private Boolean cogerFoto(Imagen img) {
			Bitmap bitmap = null;
			File f = null;
			Date date;
			String url = img.getUrl();
			Boolean capturada = false;

			if (mImageCache != null) {
				bitmap = mImageCache.getBitmapFromDiskCache(url);
			}

			if (bitmap == null) {
				f = downloadBitmap(getApplicationContext(), url);
				if (f == null) {
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.imagen_no_disponible);
				}
			}

			// The placeholder counts as captured, so a frame that could not be downloaded still
			// gets a date and can be shown.
			if (bitmap != null || f != null) {
				date = getDateImagen(img.getUrl());
				img.setDate(date);
				listaImagenes.set(listaImagenes.indexOf(img), img);
				capturada = true;
			}

			if (bitmap != null) {
				// The decoded bitmap only proves that the frame is present; it is recycled to free
				// its pixels at once, and the handler decodes the frame again when it is
				// displayed.
				bitmap.recycle();
			}

			return capturada;
		}

		/**
		 * Time may pass a frame boundary during the refresh. If the latest URL has changed, that
		 * frame is appended and fetched on its own thread; otherwise the last entry is shown
		 * straight away.
		 */
		private void mostrarUltimaImagen() {
			try {
				if (!listaImagenes.isEmpty()) {
					ultdireccion = solicitarUltDireccion();
					// Matching URLs mean the list already ends with the newest frame.
					if (ultdireccion.equals(listaImagenes.get(listaImagenes
							.size() - 1).getUrl())) {
						handler_actualiza_mapa.sendEmptyMessage(listaImagenes
								.size() - 1);
						System.out.println("Es igual");
					} else {
						try {
							final Imagen nueva = new Imagen(ultdireccion);
							listaImagenes.add(nueva);
							new Thread() {
								@Override
								public void run() {
									// A refresh can clear the list meanwhile: the new image is held
									// here, and a failure ends only this thread.
									try {
										Boolean capturar = cogerFoto(nueva);
										if (capturar) {
											handler_actualiza_mapa
													.sendEmptyMessage(listaImagenes
															.size() - 1);
											listaURL.add(ultdireccion);
										}
									} catch (Exception e) {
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
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al recargar la imagen");
			}
		}
	}

	/**
	 * Scales uniformly by one factor, fitting width in "portrait" and height in "landscape": a 600
	 * px wide bitmap in a 1080 px wide portrait view scales by 1.8.
	 */
	public Bitmap resize(float density, float width, float height,
			Bitmap imagenmapa, String position) {

		Bitmap bitmapOrig = imagenmapa;
		float scaleWidth = 0;
		float scaleHeight = 0;

		if (position.equals("portrait")) {

			scaleWidth = width / imagenmapa.getWidth();
			scaleHeight = scaleWidth;
		} else if (position.equals("landscape")) {
			scaleHeight = height / imagenmapa.getHeight();
			scaleWidth = scaleHeight;
		}
		Matrix matrixmapa = new Matrix();
		matrixmapa.postScale(scaleWidth, scaleHeight);

		try {
			// If createBitmap fails, the original bitmap is returned unchanged.
			bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0,
					bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrixmapa,
					true);
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmapOrig;

	}


	/**
	 * Returns the cache file for the URL, downloading it only if the cache does not have the key.
	 * It returns null on any failure, and it must run off the main thread.
	 */
	public File downloadBitmap(Context context, String urlString) {

		File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir,
				IMAGE_CACHE_SIZE);
		// The file path comes from the URL, so the same URL always maps to the same file, whether
		// it is cached or not.
		File file = new File(cache.createFilePath(urlString));

		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
		} else {
			Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;

			Utils.disableConnectionReuseIfNecessary();

			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream(), 8192);
				out = new BufferedOutputStream(new FileOutputStream(file),
						8192);

				// Copies the stream byte by byte; both sides are buffered in 8 KB blocks, so this
				// does not mean one system call per byte.
				for (int b; (b = in.read()) != -1;) {
					out.write(b);
				}

			} catch (final FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				return null;
			} catch (final NetworkOnMainThreadException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				return null;
			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				// A partly written file would pass for a cached image, so it is deleted.
				file.delete();
				return null;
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
		}
		return file;

	}

	/**
	 * True only when an active network exists and is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the static list with a new one holding the URLs of listaImagenes in order, and
	 * returns it.
	 */
	public static ArrayList<String> listaURL() {
		listaURL = new ArrayList<String>();
		Iterator<Imagen> iterator = listaImagenes.iterator();
		while (iterator.hasNext()) {
			listaURL.add(iterator.next().getUrl());
		}
		return listaURL;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// OK clears both the memory and disk image caches; Cancel only closes the dialog.
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_menu_delete)
					.setTitle(R.string.s_alert_dialog_two_buttons_title)
					.setMessage(R.string.s_alert_dialog_delCache)
					.setPositiveButton(R.string.s_alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mImageCache != null) {
										mImageCache.clearCaches();
										Toast.makeText(
												getApplicationContext(),
												R.string.s_alert_dialog_deletedCache,
												Toast.LENGTH_SHORT).show();
									}
								}
							})
					.setNegativeButton(R.string.s_alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			return dialog;

		}
		return null;
	}


	/**
	 * Stores this page's display name and the fully qualified name of this screen as a favourite.
	 * The star listener calls it only when checkFavoritos is false, so that path adds one row per
	 * page.
	 */
	private void addFavoritos() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if (db != null) {

			db.execSQL("INSERT INTO Favoritos (pagina, activity) " + "VALUES (?, ?)",
					new Object[] { pagina, activity });

			db.close();
		}
	}

	/**
	 * True if any favourites row has this page's name; both the cursor and the database are closed
	 * before returning.
	 */
	private boolean checkFavoritos() {

		boolean contiene = false;

		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		String[] args = new String[] { pagina };

		Cursor c = db.rawQuery(
				"SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);


		if (c.moveToFirst()) {
			contiene = true;
		}

		c.close();
		db.close();
		return contiene;
	}

	/**
	 * Removes every favourites row with this page's name.
	 */
	private void delFavorito() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();

		if (db != null) {
			String[] args = new String[] { pagina };

			db.delete("Favoritos", "pagina=?", args);

			db.close();

		}
	}

	/**
	 * Adds a smart banner ad to the root layout in code and requests the first ad.
	 */
	private void setUpAds() {
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);

	}
}
