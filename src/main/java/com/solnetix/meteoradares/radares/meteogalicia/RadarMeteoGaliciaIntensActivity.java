/*
 * Shows MeteoGalicia radar intensity images as a full-screen map that can be panned, pinch-zoomed
 * and played as a loop of recent frames. A Refresh task, started from onCreate and from the
 * refresh button, works out the newest frame URL and builds the URLs for the preceding hours. It
 * then downloads each one into the disk cache directory off the UI thread and stamps every Imagen
 * with its UTC time. Frames are shown by sending a list index to handler_actualiza_mapa, which
 * finds or downloads the bitmap, scales it to the view and writes its time in the title. The image
 * list, cache and flags are static fields shared by the task, the animation thread, download
 * threads and the handler, and a star button adds or removes this screen in a SQLite favourites
 * table.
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
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadarMeteoGaliciaIntensActivity extends TrackedActivity {
	private String LOG_TAG = this.getClass().getName();
	public static final String URI_IMAGEN = "http://www.meteogalicia.es/datosred/radar/";
	public static final String URI_QUERY = "http://www.meteogalicia.es/observacion/radar/radar.action?request_locale=es";
	public static final String URI_ABSOLUTE = "http://www.meteogalicia.es/";
	/**
	 * Keeps Play from starting a second animation thread while one runs; the thread clears it when
	 * its loop ends, and onCreate resets it.
	 */
	public static boolean isShowingAnimation = false;
	/**
	 * Hours of history loaded; frames are 10 minutes apart, so 2 gives 12 earlier frames plus the
	 * newest, 13 in all.
	 */
	private static int numhores = 2;
	/**
	 * Static, so it outlives an instance, and shared by several threads; as a copy-on-write list,
	 * a for-each loop walks a snapshot even while another thread adds or clears. onDestroy may set
	 * it to null, and doInBackground recreates it.
	 */
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	/**
	 * Newest frame URL as computed after a refresh, compared with the last list entry to see
	 * whether a newer frame has appeared meanwhile.
	 */
	private static String ultdireccion = null;
	private ImageView mapa;
	private ImageButton btnPlay, ibtnRefresh, btnFavorito;
	private static float density;
	private static ImageCache mImageCache;
	private static final String IMAGE_CACHE_DIR = "images";
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
	private static final String TAG = "ImageFetcher";
	private static Refresh refreshThread = null;
	private static String activity;
	private static String hora, np;
	private AdView adView;
	/**
	 * URLs of listaImagenes in the same order; rebuilt after each list build and extended when
	 * mostrarUltimaImagen adds a newer frame.
	 */
	public static ArrayList<String> listaURL;

	/**
	 * True until the first shown image has been centred; after that the matrix is left to the
	 * user's gestures.
	 */
	private static boolean centrado = true;
	/**
	 * Dialog id handled by onCreateDialog to confirm clearing the image caches.
	 */
	private static final int DELETE_CACHE = 0;
	
	static SharedPreferences settings;

	// Variables de dibujo de la imagen
	// These matrices will be used to scale points of the image
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken when a gesture starts; each move rebuilds matrix from it, so the translation
	 * or scale is measured from the gesture's start instead of piling up per event.
	 */
	Matrix savedMatrix = new Matrix();
	// The 3 states (events) which the user is trying to perform
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * One of NONE, DRAG or ZOOM, set by down and up events and read on each move.
	 */
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger distance when the second finger went down, the divisor of the pinch scale.
	 */
	float oldDist = 1f;
	static Rect bordes;
	/**
	 * View size read again on each display to choose portrait or landscape scaling.
	 */
	private int width, height;
	/**
	 * Key of this screen in the favourites table, taken from a string resource.
	 */
	private String pagina;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radarmeteogintens);
		
		// np comes from the "perfil" preferences, defaulting to 0, and prefixes the analytics
		// event label.
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));
		density = this.getResources().getDisplayMetrics().density;
		// Reset here because the static flag would otherwise keep the value left by an earlier
		// instance.
		centrado = true;
		pagina = getString(R.string.s_bd_mg_intensidad);
		// Stored with the favourite row in its activity column.
		activity = "com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaIntensActivity";
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		setUpAds();
		setTitle(getString(R.string.s_tituloRadarIntensMGalicia));

		isShowingAnimation = false;
		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		ibtnRefresh = (ImageButton) findViewById(R.id.btnRefresh);

		hora = "";
		
		// Each click builds a new Refresh because an AsyncTask instance can be executed only once;
		// when offline, an alert is shown instead.
		ibtnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent(
						"Button Click",
						"MeteoGalicia Intens",
						np + " MeteoGalicia Intens",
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
		
		// The star shows whether the favourites table already holds a row for pagina.
		if (checkFavoritos())
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		else
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
				
		btnFavorito.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles the favourite, checking the table again rather than trusting the current
				// icon.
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
		
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before the thread starts, so a second tap during playback does
				// nothing.
				if (listaImagenes != null) {
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});

		mapa.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				float scale;

				// Handle touch events here...
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// The mask strips the pointer index bits, so a second finger's events match
				// POINTER_DOWN and POINTER_UP.
				case MotionEvent.ACTION_DOWN: // first finger down only
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_UP: // first finger lifted
				case MotionEvent.ACTION_POINTER_UP: // second finger lifted
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN: // first and second finger
														// down
					oldDist = spacing(event);
					// Zoom starts only when the fingers are over 12 px apart, as a near-zero
					// distance would be the divisor of the scale.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;

				case MotionEvent.ACTION_MOVE:

					if (mode == DRAG) { // movement of first finger
						// Translates by the total movement since the finger went down: from
						// (100,200) to (160,180) gives (60,-20).
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y); // create the transformation in the
											// matrix
					} else if (mode == ZOOM) { // pinch zooming
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// Fingers that were 100 px apart and are now 150 px apart give a scale
							// of 1.5 about their starting midpoint.
							scale = (newDist / oldDist); // setting the scaling
															// of the
															// matrix...if
															// scale > 1 means
															// zoom in...if
															// scale < 1 means
															// zoom out
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				// Applied after every event, so a down or up also reasserts the current matrix.
				view.setImageMatrix(matrix); // display the transformation on
												// screen

				return true;
			}

			/**
			 * Determine the space between the first two fingers
			 */
			private float spacing(MotionEvent event) {
				// Euclidean distance between pointers 0 and 1: dx 30 and dy 40 give 50.
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			/**
			 * Calculate the mid point of the first two fingers
			 */
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});
		// Runs the refresh click on open, so the first load goes through the same online check and
		// analytics event.
		ibtnRefresh.performClick();
	}


	@Override
	protected void onPause() {
		// Sends queued analytics events before the screen leaves the foreground.
		EasyTracker.getTracker().dispatch();
		super.onPause();
	}

	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A refresh still running is cancelled and its dialog dismissed, so it neither dismisses
		// a dialog of a window that is gone nor updates the views of this screen.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		// The list is static, so it is emptied here instead of carrying frames into a later
		// instance.
		if (listaImagenes != null && !listaImagenes.isEmpty()) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}

	private void mostrarAnimacion() {
		// The thread only posts indexes one second apart, and the handler draws each on the UI
		// thread; 13 frames take about 13 seconds. The loop variable just counts entries.
		Thread hiloAnimacion = new Thread() {
			public void run() {
				try {
					int i = 0;
					for (Imagen imagen : listaImagenes) {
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
		};
		hiloAnimacion.start();
	}

	private Date getDateImagen(String direccion) {
		// URI_IMAGEN is 42 characters, the yyyy/MM/dd/ part 11 and INTENSITY/ 10, so the
		// 13-character yyyyMMdd_HHmm stamp sits at 63 to 76. The result is null for a null or
		// short address, or a stamp that fails to parse.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		Date date = null;
		String strImagen = "";
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (direccion != null && direccion.length() > 52) {
			strImagen = direccion.substring(63, 76);
			try {
				date = sdf.parse(strImagen);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al parsear la hora");
				date = null;
			}
		}
		return date;
	}

	private String getHoraImagen(Date date) {
		// No zone is set on this formatter, so the UTC time of the frame is shown in the device's
		// default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}

	/**
	 * Background refresh: it rebuilds the frame list, downloads every frame and then shows the
	 * newest one, with a progress dialog up meanwhile.
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
		/**
		 * Created with the task, dismissed in onPostExecute or in onDestroy.
		 */
		ProgressDialog dialog = new ProgressDialog(
				RadarMeteoGaliciaIntensActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdMGBajandoImagenes));
				// Back can close the dialog, while a touch outside it cannot.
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
				// onDestroy may have set the static list to null.
				if (listaImagenes == null) {
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				}
				// Cleared so a refresh replaces the frames instead of appending to them.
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
		protected void onPostExecute(Void unused) {
			dialog.dismiss();
			mostrarUltimaImagen();
		}

		/**
		 * Starts from the newest URL, not from the server's listing, and derives the earlier ones
		 * by subtracting time.
		 */
		private void solicitarDirecciones(int numhoras) {
			String direccion = solicitarUltDireccion();
			// The stamp follows "INTENSITY/", which is 10 characters, so it runs from i+10 to
			// i+23.
			int i = direccion.indexOf("INTENSITY");
			String str = direccion.substring(i + 10, i + 23);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date;
			String nxtDireccion;
			try {
				date = sdf.parse(str);
				// caltemp starts numhoras before the newest frame and moves in 10-minute steps
				// until it equals it. With 2 hours and a newest frame at 14:45, this adds 12:45
				// through 14:35, which is 12 URLs.
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(date);
				Calendar caltemp = GregorianCalendar.getInstance();
				caltemp.setTime(date);
				caltemp.add(Calendar.HOUR_OF_DAY, -numhoras);
				Date dtemp = caltemp.getTime();
				while (caltemp.compareTo(cal) != 0) {
					dtemp = caltemp.getTime();
					// Same layout as solicitarUltDireccion, so getDateImagen finds the stamp at
					// the same positions.
					nxtDireccion = URI_IMAGEN+sdf1.format(dtemp)+"/INTENSITY/"+sdf.format(dtemp)+"_INTENSITY.png";
					listaImagenes.add(new Imagen(nxtDireccion));
					caltemp.add(Calendar.MINUTE, 10);
				}
				// The newest frame goes last, so the last index is always the newest.
				listaImagenes.add(new Imagen(direccion));
				if (listaImagenes != null) {
					listaURL = listaURL();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(LOG_TAG, "Fallo al crear la lista de direcciones");
				listaImagenes = null;
			}
		}

		private void solicitarImagenes() {
			try {
				// Frames are fetched one after another; an exception empties the whole list.
				for (Imagen imagen : listaImagenes) {
					cogerFoto(imagen);
				}
			} catch (Exception e) {
				listaImagenes.clear();
				Log.i(LOG_TAG, "Fallo al coger imagen");
				e.getStackTrace();
			}
		}

		@SuppressWarnings("deprecation")
		private String solicitarUltDireccion() {
			String direccion;
			Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Rounds to a minute ending in 5. When the last digit is 8 or 9, it goes to the 5 of
			// the same ten (14:58 gives 14:55); otherwise it goes to the 5 of the ten before
			// (14:03 gives 13:55). The chosen frame is 3 to 12 minutes old.
			int x = cal.get(Calendar.MINUTE);
			if (x % 10 >= 8) {
				int suma = x - x % 10 + 5 - x;
				cal.add(Calendar.MINUTE, suma);
			} else {
				int resta = x - x % 10 - 5 - x;
				cal.add(Calendar.MINUTE, resta);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/");
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmm");

			// The calendar and the formats are in UTC, as getDateImagen reads these stamps,
			// whatever the device's zone: 14:52 UTC gives 14:45.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = cal.getTime();

			StringBuilder sb = new StringBuilder();
			sb.append(URI_IMAGEN)
					.append(sdf.format(date))
					.append("INTENSITY/")
					.append(sdf1.format(date))
					.append("_INTENSITY.png");
			direccion = sb.toString();
			return direccion;
		}

		/**
		 * Only makes sure the frame exists in the disk cache and stamps its date. The result is
		 * true whenever a cached bitmap, a downloaded file or the decoded placeholder exists.
		 */
		private Boolean cogerFoto(Imagen img) {
			Bitmap bitmap = null;
			String url = img.getUrl();
			File f = null;
			Boolean capturada = false;
			if (mImageCache != null) {
				bitmap = mImageCache.getBitmapFromDiskCache(url);
			}
			if (bitmap == null) {
				// When the download fails, the placeholder is decoded, so the frame still gets its
				// date and keeps its place in the sequence.
				f = downloadBitmap(getApplicationContext(), url);
				if (f == null) {
					bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.imagen_no_disponible);
				}
			}
			if (bitmap != null || f != null) {
				Date date = getDateImagen(img.getUrl());
				img.setDate(date);
				// Writes the dated Imagen back at its own index.
				listaImagenes.set(listaImagenes.indexOf(img), img);
				capturada = true;
			}
			if (bitmap != null) {
				// The bitmap here only served as a presence check; the handler loads it again for
				// display.
				bitmap.recycle();
			}
			return capturada;
		}

		/**
		 * Runs on the UI thread after the fetch. If the clock has reached a newer frame since the
		 * list was built, that frame is appended and fetched on its own thread before it is shown.
		 */
		private void mostrarUltimaImagen() {
			try {
				if (!listaImagenes.isEmpty()) {
					ultdireccion = solicitarUltDireccion();
					if (ultdireccion.equals(listaImagenes.get(listaImagenes.size()-1).getUrl())) {
						// The newest frame is already in the list, so it is shown at once.
						handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
						System.out.println("Es igual");
					} else {
						try {
							final Imagen nueva = new Imagen(ultdireccion);
							listaImagenes.add(nueva);
							Thread recarga = new Thread() {

								@Override
								public void run() {
									// A refresh can clear the list meanwhile: the new image is held
									// here, and a failure ends only this thread.
									try {
										Boolean capturar = cogerFoto(nueva);
										if (capturar) {
											handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size()-1);
											listaURL.add(ultdireccion);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									super.run();
								}
							};
							recarga.start();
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
	 * Runs on the UI thread, where msg.what is an index into listaImagenes. msg.obj is null on a
	 * first request, and is set when the message is reposted after a download.
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		/*
		 * Handler de la ventana principal que recibe la posición de la imagen
		 * en la lista y la carga en pantalla
		 */
		public void handleMessage(Message msg) {
			Imagen imagen = null;
			Bitmap imagenmapa = null;
			String position = "";
			int posicion = 0;
			try {
				if (!listaImagenes.isEmpty()) {
					posicion = msg.what;
					imagen = listaImagenes.get(posicion);
					String url = imagen.getUrl();
					// Memory cache first, then disk cache; the disk copy may be the file
					// downloaded by the refresh.
					if (imagenmapa == null) {
						imagenmapa = mImageCache.getBitmapFromMemCache(url);
					}
					if (imagenmapa == null) {
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}
					if (imagenmapa == null && msg.obj == null) {
						// This handler runs on the UI thread, so the download runs on its own
						// thread, which sends the same index again with the file (or the URL, if
						// the download failed) in obj.
						final int indice = posicion;
						final String direccion = url;
						Thread descarga = new Thread() {
							@Override
							public void run() {
								File f = downloadBitmap(getApplicationContext(), direccion);
								handler_actualiza_mapa.obtainMessage(indice, f != null ? f : direccion).sendToTarget();
							}
						};
						descarga.start();
						return;
					}
					if (imagenmapa == null) {
						// A File in obj means the download worked, so the bitmap is read from disk
						// and kept in memory for later animation passes. A URL string means it
						// failed, so the placeholder is shown.
						File f = msg.obj instanceof File ? (File) msg.obj : null;
						if (f != null) {
							imagenmapa = mImageCache.getBitmapFromDiskCache(url);
							if (imagenmapa != null) {
								mImageCache.addBitmapToCache(url, imagenmapa);
							}
						} else {
							imagenmapa = BitmapFactory.decodeResource(getResources(),R.drawable.imagen_no_disponible);
						}
					}
					if (imagenmapa != null) {
						// A square view counts as landscape.
						width = mapa.getWidth();
						height = mapa.getHeight();
						if (width < height) {
							position = "portrait";
						} else {
							position = "landscape";
						}

						try {
							imagenmapa = resize(density, width, height,	imagenmapa, position);
						} catch (OutOfMemoryError e) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							e.getStackTrace();
						}
						if (imagenmapa != null) {
							// The title shows the hour of the entry at this index, as
							// getHoraImagen formats it.
							hora = getHoraImagen(listaImagenes.get(msg.what).getDate());
							setTitle(hora + "  "
								+ getString(R.string.s_tituloRadarIntensMGalicia));
							mapa.setImageBitmap(imagenmapa);
							// Centres the image once: a 720x720 bitmap in a 1280x720 view gives dx
							// 280 and dy 0.
							if (centrado) {
								float dx = 0, dy = 0;
								if(position.equals("portrait")){
									dx = (mapa.getWidth()-imagenmapa.getWidth())/2;
									dy = (mapa.getHeight()-imagenmapa.getHeight())/2;
								}
								else if(position.equals("landscape")){
									dx = (mapa.getWidth()-imagenmapa.getWidth())/2;
									dy = (mapa.getHeight()-imagenmapa.getHeight())/2;
								}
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
		};
	};

	/**
	 * Portrait fits the bitmap to the view's width and landscape to its height, with one factor
	 * for both axes so the aspect ratio is kept. For example, 600x600 in a 1080-wide portrait view
	 * gives 1.8 and 1080x1080. If memory runs out, the unscaled bitmap is returned.
	 */
	public Bitmap resize(float density, float newWidth,
			float newHeight, Bitmap imagenmapa, String valor) {
		int width = imagenmapa.getWidth();
		int height = imagenmapa.getHeight();
		float scaleWidth = 0, scaleHeight = 0;

		if (valor.equals("portrait")) {
			scaleWidth = newWidth / width;
			scaleHeight = scaleWidth;
		} else if (valor.equals("landscape")) {
			scaleHeight = newHeight / height;
			scaleWidth = scaleHeight;
		}
		// CREAR UNA MATRIZ PARA MANIPULACION
		Matrix matrixmapa = new Matrix();
		// REDIMENSIONAR EL MAPA
		matrixmapa.postScale(scaleWidth, scaleHeight);
		// RECREAR EL NUEVO MAPA DE BIT
		try {
			imagenmapa = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa,
					true);
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imagenmapa;
	}

	/**
	 * what 0 shows a no-connection toast, and what 1 shows an images-unavailable toast.
	 */
	private final Handler handler_error_captura = new Handler() {
		/*
		 * Handler de la ventana principal que recibe el error en la descarga de
		 * la imagen desde el servidor
		 */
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
		};
	};

	/**
	 * Opens the disk cache, maps the URL to a file path, and returns that file without any network
	 * access if the cache holds the key. Otherwise it copies the response byte by byte through 8
	 * KB buffers into the file. Network access throws on the main thread, so callers run it on
	 * worker threads. The result is null on any error.
	 */
	public File downloadBitmap(Context context, String urlString) {
		final int IO_BUFFER_SIZE = 8192;
		File cacheFile = null;
		final File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir,
				IMAGE_CACHE_SIZE);
		cacheFile = new File(cache.createFilePath(urlString));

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
			final InputStream in = new BufferedInputStream(
					urlConnection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(new FileOutputStream(cacheFile),
					IO_BUFFER_SIZE);

			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			// The finally block closes and flushes the output before the caller receives the file.
			return cacheFile;
		} catch (final FileNotFoundException e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
		} catch (final NetworkOnMainThreadException e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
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
		return null;
	}
	
	public boolean isOnline(){
		ConnectivityManager cm = ((ConnectivityManager) 
				getSystemService(CONNECTIVITY_SERVICE));
		// No active network counts as offline; otherwise the result depends on whether it is
		// connected or connecting.
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if(nInfo!=null)
			if (cm.getActiveNetworkInfo().isConnectedOrConnecting())
				return true;
			else
				return false;
		else
			return false;
	}
	
	/**
	 * Rebuilds the static URL list from listaImagenes in order, and both stores and returns it.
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
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnClickListener negativListener;

		switch (id) {
		// Confirming clears the memory and disk caches through ImageCache and reports it with a
		// toast; cancelling does nothing.
		case DELETE_CACHE:
			positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (mImageCache != null){
						mImageCache.clearCaches();
						Toast.makeText(getApplicationContext(), R.string.s_alert_dialog_deletedCache, Toast.LENGTH_SHORT).show();
					}
				}
			};
			negativListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
				}
			};
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_menu_delete)
					.setTitle(R.string.s_alert_dialog_two_buttons_title)
					.setMessage(R.string.s_alert_dialog_delCache)
					.setPositiveButton(R.string.s_alert_dialog_ok,
							positiveListener)
					.setNegativeButton(R.string.s_alert_dialog_cancel,
							negativListener).create();
			break;
		}
		return dialog;
	}
	
	// --------- METODOS ADTO DE FAVORITOS ---------
	private void addFavoritos() {
		// Inserts one row without checking for duplicates; the star handler calls checkFavoritos
		// first.
		Context ctx = RadarMeteoGaliciaIntensActivity.this;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(ctx, 
				"DBFavoritos", null, 1);
		
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		
		if (db != null) {
			// Values are bound through placeholders, not concatenated into the SQL.
			db.execSQL("INSERT INTO Favoritos (pagina, activity) VALUES (?, ?)",
					new Object[] { pagina, activity });
			db.close();
		}
	}
	
	/**
	 * True when at least one favourites row has this pagina; the cursor and database are closed
	 * before returning.
	 */
	private boolean checkFavoritos(){
		final boolean contiene;
		
		Context ctx = RadarMeteoGaliciaIntensActivity.this;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(ctx, 
				"DBFavoritos", null, 1);
		
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		String []args = {pagina};
		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos " +
				"WHERE pagina=?", args);
		
		if(c.moveToFirst()){
			contiene=true;
		}
		else
			contiene=false;
		
		c.close();
		db.close();
		return contiene;
	}
	
	private void delFavorito(){
		Context ctx = RadarMeteoGaliciaIntensActivity.this;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(ctx, 
				"DBFavoritos", null, 1);

		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		String []args = new String[1];
		args[0] = pagina;
		
		if(db != null) {
			// Removes every row with this pagina, so duplicates are removed too.
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}
	}
	
	/**
	 * Builds a smart-size banner in code, adds it to the rlayout view and loads a default request.
	 */
	private void setUpAds(){
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    adView.setAdSize(AdSize.SMART_BANNER);
	    
	    RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
	    layout.addView(adView);
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
}
