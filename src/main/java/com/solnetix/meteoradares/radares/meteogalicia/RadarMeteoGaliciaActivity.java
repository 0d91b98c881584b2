/*
 * Fetches a series of recent radar images from MeteoGalicia, keeps them in memory and disk caches,
 * and shows them full screen with pan, pinch zoom and a one-frame-per-second animation. onCreate
 * wires the buttons and ends by clicking refresh, which runs the Refresh task: it builds image
 * URLs at 10-minute UTC steps, downloads each one into the disk cache, then shows the newest
 * through handler_actualiza_mapa. That handler is the only code that touches the ImageView's
 * bitmap, and it is driven by list indices sent from the task, the animation thread and its own
 * download threads. The static listaImagenes is shared by all of them. The star button toggles
 * this screen's row in a SQLite favourites table.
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

public class RadarMeteoGaliciaActivity extends TrackedActivity {

	/**
	 * Touch gesture states held in mode: set on finger down, read on every move, reset when a
	 * finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	/**
	 * Static guard so that a second press of play does not start a second animation thread while
	 * one is still sending frames.
	 */
	public static boolean isShowingAnimation = false;
	private static Refresh refreshThread;
	/**
	 * How many hours back the image series reaches. At 10-minute steps, 2 hours gives 12 past
	 * images plus the newest, 13 in all.
	 */
	private static int numhores = 2;
	private static String hora;
	static Rect bordes;
	/**
	 * Set in onCreate so that only the first image shown gets centred; after that the user's pan
	 * and zoom matrix is kept across frames.
	 */
	private static boolean centrado;
	private AdView adView;
	/**
	 * Copy-on-write, so the animation thread's for-each works on a snapshot and never throws
	 * ConcurrentModificationException while a refresh clears or adds images. It is static, and
	 * onDestroy may set it to null; doInBackground recreates it.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	/**
	 * Rebuilt by listaURL() in the same order as listaImagenes, so index i in one matches index i
	 * in the other.
	 */
	public static ArrayList<String> listaURL = null;
	private static String np;
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Ten megabytes, the size limit passed when downloadBitmap opens the disk cache.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10;
	private static float density = 0;
	private int width;
	private int height;
	private String LOG_TAG = getClass().getName();
	/**
	 * matrix is the transform applied to the map; savedMatrix holds it at the start of a gesture,
	 * so each move is applied to that fixed base rather than added up.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing at the moment zoom starts. The zoom scale is the current spacing divided by
	 * this value.
	 */
	float oldDist = 1f;
	private ImageView mapa;
	private ImageButton btnPlay;
	static SharedPreferences settings;
	private static ImageCache mImageCache;
	private ImageButton ibtnRefresh;
	private ImageButton btnFavorito;



	public static final String URI_ABSOLUTE = "http://www.meteogalicia.es/";
	public static final String URI_QUERY = URI_ABSOLUTE
			+ "observacion/radar/radar.action?request_locale=es";
	public static final String URI_IMAGEN = URI_ABSOLUTE + "datosred/radar/";
	private static final String TAG = "ImageFetcher";
	private static String ultdireccion = null;

	private static String activity;
	private static String pagina;
	private static final int DELETE_CACHE = 0;

	/**
	 * Runs on the UI thread. msg.what is the index of the image to show, and msg.obj is null on a
	 * first request, or the File or URL String returned by its own download thread.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try {
				if (!listaImagenes.isEmpty()) {
					// A refresh may shrink the list before this message arrives; the
					// IndexOutOfBoundsException is caught at the end.
					Imagen imagen = listaImagenes.get(msg.what);
					Bitmap imagenmapa = null;
					String url = imagen.getUrl();
					// The bitmap is looked up in memory first, then on disk, and is downloaded
					// only as a last resort, off the UI thread: the same index then comes back
					// with the file (or the URL, if the download failed) in obj. After a download,
					// the file is decoded from the disk cache and promoted to memory.
					imagenmapa = mImageCache.getBitmapFromMemCache(url);
					if (imagenmapa == null) {
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}
					if (imagenmapa == null && msg.obj == null) {
						// Copied into finals so the anonymous thread can capture them; the same
						// index is posted back after the download finishes.
						final int posicion = msg.what;
						final String direccion = url;
						new Thread() {
							@Override
							public void run() {
								File f = downloadBitmap(getApplicationContext(), direccion);
								// Always sends a non-null obj, so the second pass cannot start
								// another download and falls through to decoding or the
								// placeholder.
								handler_actualiza_mapa.obtainMessage(posicion, f != null ? f : direccion).sendToTarget();
							}
						}.start();
						return;
					}
					if (imagenmapa == null) {
						File f = msg.obj instanceof File ? (File) msg.obj : null;
						if (f != null) {
							imagenmapa = mImageCache.getBitmapFromDiskCache(url);
							if (imagenmapa != null) {
								mImageCache.addBitmapToCache(url, imagenmapa);
							}
						} else {
							imagenmapa = BitmapFactory.decodeResource(getResources(),
									R.drawable.imagen_no_disponible);
						}
					}
					// The view's current size picks the fit: a view taller than wide is fitted to
					// width, otherwise to height.
					if (imagenmapa != null) {
						width = mapa.getWidth();
						height = mapa.getHeight();
						String position = "";
						if (width < height)
							position = "portrait";
						else
							position = "landscape";
						try {
							// Example: a 1080x1920 view with a 480-pixel-wide image is portrait,
							// so the scale is 1080/480 = 2.25. If the resize runs out of memory,
							// the unscaled bitmap is shown.
							imagenmapa = resize(density, width, height, imagenmapa, position);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}

						if (imagenmapa != null) {

							// The title shows the image's time, formatted by getHoraImagen.
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							RadarMeteoGaliciaActivity.this.setTitle(hora + "  "
									+ getString(R.string.s_tituloRadarMGalicia));
							mapa.setImageBitmap(imagenmapa);
							// Integer halves of the size gap. For a 480x480 image scaled to
							// 1080x1080 in a 1080x1920 view, the shift is (0, 420), which centres
							// it vertically; it is posted on top of the current matrix.
							if (centrado) {
								float centeredY = 0;
								float centeredX = 0;

								if (position.equals("portrait")) {
									centeredX = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
									centeredY = (mapa.getHeight() - imagenmapa.getHeight()) / 2;
								} else if (position.equals("landscape")) {
									centeredX = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
									centeredY = (mapa.getHeight() - imagenmapa.getHeight()) / 2;
								}

								matrix.postTranslate(centeredX, centeredY);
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
	 * Maps msg.what 0 to a no-connection toast and 1 to an images-unavailable toast; other values
	 * show nothing.
	 */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_conexion), Toast.LENGTH_LONG).show();
				break;
			}
			case 1:
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarmeteog);
		settings = getSharedPreferences("perfil",
				Context.MODE_PRIVATE);
		// Read from the "perfil" preferences with a default of 0 and only used as a label in
		// tracked click events.
		np = String.valueOf(settings
				.getInt("np", 0));

		density = getResources().getDisplayMetrics().density;
		centrado = true;
		pagina = "MG - Radar";
		activity = "com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaActivity";

		// Memory and disk lookups for decoded bitmaps. It must exist before the first refresh,
		// because the handler and cogerFoto both read it.
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);


		setUpAds();

		this.setTitle(getString(R.string.s_tituloRadarMGalicia));
		isShowingAnimation = false;

		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);

		hora = "";

		// Checks connectivity first. Without a connection it shows an alert and nothing is
		// fetched. Otherwise a new Refresh task is stored in the static field that onDestroy
		// cancels.
		ibtnRefresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Button Click",
						"MeteoGalicia Reflectividad ",
						np + " MeteoGalicia Reflectividad",
						1);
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
					AlertDialogs.alertDialogs(v.getContext(),
							getString(R.string.s_alerta_informacion),
							getString(R.string.s_alerta_conexion));
				}

			}

		});

		// The star reflects whether a row for this page already exists in the favourites table.
		if (checkFavoritos()) {
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		} else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}

		// Each click reads the table again, so the icon follows the stored state and not a cached
		// flag.
		btnFavorito.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkFavoritos()) {
					delFavorito();
					btnFavorito.setImageResource(R.drawable.ic_menu_star);
				}
				else {
					addFavoritos();
					btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
				}
			}
		});

		// Starts the animation only when one is not already running; the flag is cleared by the
		// animation thread when it ends.
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (listaImagenes != null) {
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}

			}
		});

		// Every event updates matrix from savedMatrix and applies it to the view; returning true
		// keeps the view receiving the rest of the gesture.
		mapa.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// One finger down starts a drag measured from this point.
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				// A second finger starts zoom only if the fingers are more than 12 pixels apart,
				// which keeps the spacing used as divisor away from near zero.
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				// Lifting either the last finger or an extra one ends the gesture; a later move
				// does nothing until a new down.
				case MotionEvent.ACTION_UP:
					mode = NONE;
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				// Example: fingers 100 px apart at the start and 150 px now give scale 1.5 around
				// their first midpoint; a drag moves the image by the finger's offset from start.
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y);
					} else if (mode == ZOOM) {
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

			// Euclidean distance between the first two pointers; only called when a second pointer
			// is down.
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

		// Runs after all listeners are set, so the first load goes through the same online check
		// and Refresh path as a user click.
		ibtnRefresh.performClick();
	}

	protected void onPause() {
		// Sends queued analytics events while the screen is leaving the foreground.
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
		// Clearing and nulling the shared static list makes running threads stop reading old
		// images; the next Refresh recreates it.
		if ((listaImagenes != null) && (!listaImagenes.isEmpty())) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}

	/**
	 * Sends indices 0 to n-1 to the map handler one per second, so 13 images play in about 13
	 * seconds. If the list is null, the for-each throws and the catch clears the flag.
	 */
	private void mostrarAnimacion() {

		new Thread() {
			@Override
			public void run() {
				int i = 0;
				try {
					for (@SuppressWarnings("unused")
					Imagen imagen : listaImagenes) {

						handler_actualiza_mapa.sendEmptyMessage(i);
						i++;
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					Log.i(LOG_TAG, "Cancelar mostrarAnimacion()");
					e.printStackTrace();
					isShowingAnimation = false;
				}
				isShowingAnimation = false;
			}

		}.start();
	}

	/**
	 * Runs one full reload: progress dialog on the UI thread, URL list and downloads in the
	 * background, then display of the newest image.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {

		/**
		 * Built when the task is constructed, which happens on the UI thread in the click
		 * listener.
		 */
		ProgressDialog dialog = new ProgressDialog(RadarMeteoGaliciaActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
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
				if (listaImagenes == null)
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				if (!listaImagenes.isEmpty())
					listaImagenes.clear();
				solicitarDirecciones(numhores);
				solicitarImagenes();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			mostrarUltimaImagen();
		}

		// Builds the image list in 10-minute steps from numhoras back up to the latest image
		private void solicitarDirecciones(int numhoras) {
			// This skips past "PPI/" in the latest URL and takes the 13 characters that follow.
			// They match the "yyyyMMdd_HHmm" pattern, for example "20240101_1225". Both formats
			// here use UTC, as the image names do.
			String ultDireccion = solicitarUltDireccion();
			String nxtDireccion = null;
			// If the URL has no "PPI", indexOf returns -1 and the substring starts at index 3; the
			// parse then fails, and the list stays empty.
			int i = ultDireccion.indexOf("PPI");
			String str = ultDireccion.substring(i + 4, i + 17);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			try {
				Date date = sdf.parse(str);
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(date);
				Calendar caltemp = GregorianCalendar.getInstance();
				caltemp.setTime(date);
				// Example: a latest image at 14:25 starts the loop at 12:25 and adds 12:25, 12:35
				// and so on up to 14:15.
				caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
				Date dtemp = caltemp.getTime();

				// Ends when the 10-minute steps land exactly on the latest time, which holds
				// because the start is a whole number of hours earlier.
				while (caltemp.compareTo(cal) != 0) {
					dtemp = caltemp.getTime();
					nxtDireccion = URI_IMAGEN + sdf1.format(dtemp) + "/PPI/"
							+ sdf.format(dtemp) + "_PPI.png";

					listaImagenes.add(new Imagen(nxtDireccion));

					caltemp.add(Calendar.MINUTE, 10);
				}

				// The latest URL is added last, so the newest image is always the final index.
				listaImagenes.add(new Imagen(ultDireccion));

				if (listaImagenes != null)
					listaURL = listaURL();
			} catch (ParseException e) {
				e.printStackTrace();

			} catch (Exception e) {
				Log.i(LOG_TAG, "Fallo al crear la lista de direcciones");
				listaImagenes = null;
			}

		}

		/**
		 * Downloads or finds every image in list order.
		 */
		private void solicitarImagenes() {
			try {
				for (Imagen imagen : listaImagenes) {
					cogerFoto(imagen);
				}

			} catch (Exception e) {
				// A failure on any single image empties the whole list, so the screen shows
				// nothing rather than a partial series.
				listaImagenes.clear();
				Log.i(LOG_TAG, "Fallo al coger imagen");
				e.getStackTrace();
			}
		}

		// Rounds the current UTC minute to a scan time ending in 5
		private String solicitarUltDireccion() {
			// Example: minute 48 gives 45 and minute 40 gives 35. A minute ending in 8 or 9 keeps
			// the 5 of its own ten, and any other minute drops to the 5 of the ten before it.
			Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
			int x = cal.get(Calendar.MINUTE);
			if (x % 10 >= 8) {
				int suma = x - (x % 10) + 5 - x;
				cal.add(Calendar.MINUTE, suma);
			} else {
				int resta = x - (x % 10) - 5 - x;
				cal.add(Calendar.MINUTE, resta);
			}

			Date date = null;
			String direccion = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/");
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmm");
			// The images are named in UTC, whatever the device's zone: 14:37 UTC gives 14:25.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = cal.getTime();
			direccion = URI_IMAGEN + sdf.format(date) + "PPI/"
					+ sdf1.format(date) + "_PPI.png";

			return direccion;
		} 
		
		/**
		 * Returns true when the image is in the disk cache, was downloaded, or fell back to the
		 * placeholder. On true it also stamps the image with the time taken from its URL.
		 */
		private Boolean cogerFoto(Imagen img) {
			Bitmap bitmap = null;
			String url = img.getUrl();
			File f = null;
			Boolean capturada = false;

			// The disk lookup only tests presence; the decoded bitmap is recycled below, and the
			// handler decodes again when it shows the image.
			if (mImageCache != null)
				bitmap = mImageCache.getBitmapFromDiskCache(url);

			// When the download fails the placeholder is decoded, so the image still counts as
			// captured and keeps its place in the series.
			if (bitmap == null) {
				f = downloadBitmap(getApplicationContext(), url);
				if (f == null)
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.imagen_no_disponible);
			}

			// Writes the dated image back at its own index in the shared list.
			if (bitmap != null || f != null) {
				Date date = getDateImagen(img.getUrl());
				img.setDate(date);
				listaImagenes.set(listaImagenes.indexOf(img), img);
				capturada = true;
			}

			if (bitmap != null)
				bitmap.recycle();
			return capturada;
		}

		/**
		 * Works out the latest scan time again after the downloads. If time has crossed into a new
		 * 10-minute slot, that newer image is added to the end and fetched.
		 */
		private void mostrarUltimaImagen() {
			try {
				
				if (!listaImagenes.isEmpty()) {
					// Example: a refresh started at 14:47 builds up to 14:35; if it ends at 14:48,
					// this gives 14:45, so one more image is added.
					ultdireccion = solicitarUltDireccion();

					// When the list already ends with the current latest URL, that last index is
					// shown at once.
					if (ultdireccion.equals(listaImagenes.get(
							listaImagenes.size() - 1).getUrl())) {
						handler_actualiza_mapa.sendEmptyMessage(listaImagenes
								.size() - 1);
						System.out.println("Es igual");
					} else {
						try {
							final Imagen nueva = new Imagen(ultdireccion);
							listaImagenes.add(nueva);

							// The fetch runs off the UI thread, because cogerFoto downloads over
							// the network.
							new Thread() {
								@Override
								public void run() {
									// A refresh can clear the list meanwhile: the new image is
									// held here, and a failure ends only this thread.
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

	// The image timestamp sits at a fixed position in the URL
	@SuppressLint("SimpleDateFormat")
	private Date getDateImagen(String direccion) {

		// Parses the 13 characters from index 57, which is where the timestamp starts in URLs
		// built by this class: the 42-character base, 11 for the date folder and 4 for the PPI
		// folder. A null URL, or one of 52 characters or fewer, gives null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		String str;

		if (direccion != null) {
			if (direccion.length() > 52) {
				str = direccion.substring(57, 70);
				try {
					date = sdf.parse(str);
				} catch (ParseException e) {

					e.printStackTrace();
					Log.i(LOG_TAG, "Fallo al parsear la hora");
					date = null;
				}
			}
		} else
			date = null;

		return date;
	}

	@SuppressLint("SimpleDateFormat")
	private String getHoraImagen(Date date) {

		// No time zone is set, so the UTC image time is shown in the device's zone; at UTC+2,
		// 14:25 shows as 16:25.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}

	/**
	 * Scales the bitmap uniformly, fitting its width to newWidth in portrait or its height to
	 * newHeight in landscape. It returns the input bitmap when scaling throws.
	 */
	public Bitmap resize(float density, float newWidth, float newHeight,
			Bitmap imagenmapa, String position) {

		Bitmap bitmapOrig = imagenmapa;

		float scaleWidth = 0;
		float scaleHeight = 0;
		// Any other position string leaves both scales at 0.
		if (position.equals("portrait")) {
			scaleWidth = (newWidth) / imagenmapa.getWidth();
			scaleHeight = scaleWidth;
		} else if (position.equals("landscape")) {
			scaleHeight = (newHeight) / imagenmapa.getHeight();
			scaleWidth = scaleHeight;
		}

		Matrix matrixmapa = new Matrix();

		matrixmapa.postScale(scaleWidth, scaleHeight);

		// The filter flag smooths the scaled image; the original bitmap is left as it was.
		try {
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
	 * Opens the disk cache on each call and maps the URL to a file path in it. It returns that
	 * file at once when the key is already present, otherwise it downloads into it.
	 */
	public File downloadBitmap(Context context, String urlString) {
		File cacheFile = null;
		final int IO_BUFFER_SIZE = 8 * 1024;
		final File cacheDir = DiskLruCache.getDiskCacheDir(context,
				IMAGE_CACHE_DIR);
		final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir,
				IMAGE_CACHE_SIZE);
		cacheFile = new File(cache.createFilePath(urlString));

		// A cache hit returns the file path without any network access.
		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
		} else {
			Log.d(TAG, "downloadBitmap - downloading - " + urlString);

			// Called before opening any connection, so it applies to this download.
			Utils.disableConnectionReuseIfNecessary();
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;

			try {
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				final InputStream in = new BufferedInputStream(
						urlConnection.getInputStream(), IO_BUFFER_SIZE);
				out = new BufferedOutputStream(new FileOutputStream(cacheFile),
						IO_BUFFER_SIZE);

				int b;
				// Copies one byte at a time, with 8 KB buffers on both sides keeping the reads and
				// writes to the stream and file few.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				return cacheFile;
			} catch (final FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
			} catch (final NetworkOnMainThreadException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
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
			// Any failure returns null, and callers then show the placeholder image. A partly
			// written cache file is deleted, so the URL is downloaded again later.
			return null;
		}
		return cacheFile;
	}

	/**
	 * True when there is an active network that is connected or still connecting; no active
	 * network gives false.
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
	 * Replaces the static list with the URLs of the current images, in the same order.
	 */
	public static ArrayList<String> listaURL() {
		listaURL = new ArrayList<String>();
		for (Imagen im : listaImagenes)
			listaURL.add(im.getUrl());
		return listaURL;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(
					RadarMeteoGaliciaActivity.this)
					.setIcon(R.drawable.ic_menu_delete)
					.setTitle(R.string.s_alert_dialog_two_buttons_title)
					.setMessage(R.string.s_alert_dialog_delCache)
					.setPositiveButton(R.string.s_alert_dialog_ok,
							new DialogInterface.OnClickListener() {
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
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

			break;
		}
		return dialog;
	}


	/**
	 * Inserts this page's name and activity class into Favoritos; both values are constants set in
	 * onCreate.
	 */
	private void addFavoritos() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if (db != null) {
			db.execSQL("INSERT INTO Favoritos (pagina, activity) "
					+ "VALUES ('" + pagina + "', '" + activity + "')");

			db.close();
		}
	}


	/**
	 * Uses a bound argument for the page name; any row for it counts as a favourite. Both the
	 * cursor and the database are closed before returning.
	 */
	private boolean checkFavoritos() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		String[] args = new String[] { pagina };
		boolean contiene = false;
		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos WHERE pagina=?", args);


		if (c.moveToFirst()) {
			contiene = true;
		}
		c.close();
		db.close();

		return contiene;

	}


	/**
	 * Deletes every row with this page name, so duplicate rows are removed as well.
	 */
	private void delFavorito() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		String[] args = new String[] { pagina };
		if (db != null) {
			db.delete("Favoritos", "pagina='" + pagina + "'", null);
			db.close();
		}
	}

	/**
	 * Builds a smart banner in code, adds it to the root layout and requests an ad; the layout
	 * must already be set, so this follows setContentView.
	 */
	private void setUpAds() {
		this.adView = new AdView(this);
		this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		this.adView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.rlayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

}
