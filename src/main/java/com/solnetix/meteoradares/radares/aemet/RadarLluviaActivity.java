package com.solnetix.meteoradares.radares.aemet;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RadarLluviaActivity extends TrackedActivity {

	private String LOG_TAG = getClass().getName();
	public static final String URI_ABSOLUTE = "http://www.aemet.es/imagenes_d/eltiempo/observacion/radar/";
	public static final String URI_RADAR_PENINSULA = "http://www.aemet.es/es/eltiempo/observacion/radar?w=0&img=";
	public static final String URI_RADAR_COMUNIDADES = "http://www.aemet.es/es/eltiempo/observacion/radar?w=1&img=";

	private static final String URI_RELATIVE = "<!-- <img src=\"/imagenes_d/eltiempo/observacion/radar/";
	private static final String URI_Ultima_Imagen = "<img src=\"/imagenes_d/eltiempo/observacion/radar/";
	private static final String IMAGE_CACHE_DIR = "images";
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 10;
	private static final int DELETE_CACHE = 0;
	private static final String TAG = "ImageFetcher";
	private static final int TIEMPOANIM = 1000;
	public static boolean isShowingAnimation = false;

	// Copy-on-write: the animation thread reads it while a refresh clears and replaces it.
	private static List<Imagen> listaImagenes = new CopyOnWriteArrayList<Imagen>();
	public static ArrayList<String> listaURL;

	private ImageView mapa;
	private static ImageCache mImageCache;
	private Refresh refreshThread;
	private static String radarElegido;

	private ImageButton btnPlay, btnFavorito, btnRefresh;
	private static String hora;
	private int width, height;
	private static float density;
	private static boolean centrado;
	private AdView adView;
	private static String pagina, activity, extras_radar;

	// FAVORITOS
	static SharedPreferences settings;
	private static String np;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// profile
		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));

		Context ctx = getApplicationContext();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;

		centrado = true;
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		setUpAds();

		radarElegido = getIntent().getStringExtra("radarElegido");
		setTitle(" Radar -  " + Comunidades.conversion(ctx, radarElegido));
		isShowingAnimation = false;
		mapa = (ImageView) findViewById(R.id.mapa);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnFavorito = (ImageButton) findViewById(R.id.btnFavorito);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		hora = "";

		// Favoritos - guardando pagina, activity y extras para saber
		// cargar la activity
		pagina = "AE - Radar " + Comunidades.conversion(ctx, radarElegido);
		activity = "com.solnetix.meteoradares.radares.aemet.RadarLluviaActivity";
		extras_radar = radarElegido;

		if (checkFavoritos()) {
			btnFavorito.setImageResource(R.drawable.ic_menu_star_on);
		} else {
			btnFavorito.setImageResource(R.drawable.ic_menu_star);
		}

		btnFavorito.setOnClickListener(new OnClickListener() {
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

		btnPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The log line also runs after an animation starts, not only when there are no
				// images.
				if (listaImagenes != null) {
					if (!isShowingAnimation) {
						isShowingAnimation = true;
						mostrarAnimacion();
					}
					Log.i(LOG_TAG, "No hay imagenes que mostrar");
				}
			}
		});

		btnRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Analytics
				EasyTracker.getTracker().trackEvent("Button Click", "AEMET",
						np + " " + radarElegido, 1);

				if (isOnline()) {
					try {
						// Drops the reference to any earlier task without cancelling it, so two
						// refreshes can run at the same time.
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
					AlertDialogs.alertDialogs(
							v.getContext(),
							getString(R.string.s_alerta_informacion),
							getString(R.string.s_alerta_conexion));
				}

			}
		});

		// Manejando el Zoom y Scroll de la imagen
		// handle touch events to zoom image
		mapa.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				// handle touch events here
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Pinch zoom only starts once the two fingers are more than 12 pixels apart,
					// which avoids dividing by a near-zero distance.
					if (oldDist > 12f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}

					break;
				case MotionEvent.ACTION_MOVE:

					if (mode == DRAG) {

						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y); // create the transformation in the matrix
												// of points
					} else if (mode == ZOOM) {
						// pinch zooming
						float newDist = spacing(event);
						if (newDist > 12f) {
							matrix.set(savedMatrix);
							// The scale is relative to the finger distance when the pinch began
							// and is applied to the saved matrix, so the zoom does not compound on
							// every move.
							float scale = (newDist / oldDist); // setting the scaling
																// of the
																// matrix...if scale >
																// 1 means zoom
																// in...if scale < 1
																// means zoom out
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}
				view.setImageMatrix(matrix); // display the transformation on screen
				return true; // indicate event was handled
			}

			/**
			 * Obtenemos la distancia entre los dos primeros punteros del evento.
			 * 
			 * @param event
			 * @return distance spacing
			 */
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			/**
			 * Obtenemos el punto medio entre los dos primeros punteros.
			 * 
			 * @param point
			 * @param event
			 */
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		}); // Fin Zoom y Scroll de la imagen

		// Loads the images when the activity opens, using the same path as a manual refresh.
		btnRefresh.performClick();

	}

	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A running refresh is cancelled and its dialog closed, so it never dismisses a dialog of
		// this destroyed activity.
		if (refreshThread != null) {
			refreshThread.cancel(true);
			refreshThread.dialog.dismiss();
		}
		// Setting the static list to null here is why later code checks it for null before use.
		if (listaImagenes != null && !listaImagenes.isEmpty()) {
			listaImagenes.clear();
			listaImagenes = null;
		}
		super.onDestroy();
	}

	/**
	 * Carga la lista direcciones de imagenes en listaImagenes
	 * 
	 * @throws IOException
	 * @throws MalformedURLException
	 * 
	 */
	private void solicitarDirecciones() throws MalformedURLException,
			IOException {
		String address;

		// Radar "0" uses the peninsula page (w=0) and the "animacion_left50" class; any other code
		// uses the regional page (w=1), with the radar code appended after "23", and
		// "animacion_left60".
		if (radarElegido.equals("0")) {
			address = URI_RADAR_PENINSULA + "23";
		} else {
			address = URI_RADAR_COMUNIDADES + "23" + radarElegido;
		}

		// Timeout of 60000 ms, that is 60 seconds, for fetching and parsing the page.
		Document doc = Jsoup.parse(new URL(address), 60000);
		Elements content = null;

		if (radarElegido.equals("0")) {
			content = doc.getElementsByClass("animacion_left50");
		} else {
			content = doc.getElementsByClass("animacion_left60");
		}

		List<Imagen> lista = new ArrayList<Imagen>();

		for (Element e : content) {

			// Takes child node 1 of each animation element as the comment that holds the hidden
			// <img> tag; a different child there makes the cast throw and aborts the whole load.
			Comment comment = (Comment) e.childNode(1);
			String direccion = comment.getData();

			// Re-parses the comment text as the element's HTML so the src attribute can be read
			// with a normal "img" selector.
			e.html(direccion);
			Elements elementos = e.select("img");

			direccion = "http://www.aemet.es" + elementos.attr("src");

			Imagen imagen = new Imagen(direccion);

			lista.add(imagen);
		}

		// La ultima imagen con una url diferente
		Element imagen23 = doc.getElementById("imagen23");
		// The newest frame is a live <img> under "imagen23", not a comment, so it is read
		// separately and appended last, keeping the list ordered oldest to newest.
		String direccion = "http://www.aemet.es"
				+ imagen23.childNode(1).attr("src");
		lista.add(new Imagen(direccion));

		// Keeps only the last 12 frames: the commented-out entries plus the "imagen23" frame, or
		// all of them when fewer were collected. The result is a copy of that part of the list.
		listaImagenes = new CopyOnWriteArrayList<Imagen>(lista.subList(
				Math.max(0, lista.size() - 12), lista.size()));
	}

	private void mostrarAnimacion() {
		// Posts one frame index per second, 1000 ms apart, in list order. isShowingAnimation is
		// cleared when the loop ends so Play can start another run.
		new Thread() {

			public void run() {
				try {
					int i = 0;
					for (Imagen imagen : listaImagenes) {
						handler_actualiza_mapa.sendEmptyMessage(i);
						i++;
						try {
							sleep(TIEMPOANIM);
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
	 * AsyncTask que obtiene las direcciones de las imagenes del radar y las
	 * descarga a la cache
	 */
	public class Refresh extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog = new ProgressDialog(RadarLluviaActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.s_pdBajandoImagenes));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			}

		}

		@Override
		protected Void doInBackground(String... urls) {
			Log.i(LOG_TAG, "doInBackground");

			try {
				// listaImagenes is static and set to null in onDestroy, so it is recreated here
				// before each reload.
				if (listaImagenes == null)
					listaImagenes = new CopyOnWriteArrayList<Imagen>();
				if (!listaImagenes.isEmpty())
					listaImagenes.clear();

				// The addresses must be loaded before solicitarImagenes, which walks the list they
				// produce. Any exception in either step is only printed, and onPostExecute still
				// runs.
				solicitarDirecciones();
				solicitarImagenes();

			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}

		protected void onPostExecute(Void result) {
			dialog.setProgress(100);
			dialog.dismiss();
			mostrarUltimaImagen();
		}
	}

	private void solicitarImagenes() {

		try {
			for (Imagen imagen : listaImagenes) {
				cogerFoto(imagen);
			}

		} catch (Exception e) {
			// One failed frame clears the whole list, so the play button and the last-frame
			// display then have nothing to show.
			listaImagenes.clear();
			Log.i(LOG_TAG, "Fallo al coger imagen");
			e.getStackTrace();
		}
	}

	private Boolean cogerFoto(Imagen img) {
		Bitmap bitmap = null;
		String url = img.getUrl();
		File f = null;
		Boolean capturada = false;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		}
		if (bitmap == null) {
			// Runs on the background thread, so downloads happen before onPostExecute shows the
			// last frame.
			f = downloadBitmap(getApplicationContext(), url);
		}

		if (bitmap != null || f != null) {
			// Sets the element at its own index to itself, so the list does not change. indexOf
			// relies on Imagen equality, and -1 would throw.
			listaImagenes.set(listaImagenes.indexOf(img), img);

			capturada = true;
		}
		// The bitmap was only needed to show the frame is cached; recycling it here assumes the
		// disk cache returns a fresh decode and not a shared instance.
		if (bitmap != null)
			bitmap.recycle();

		return capturada;
	}

	public void mostrarUltimaImagen() {
		try {
			if (listaImagenes != null && !listaImagenes.isEmpty())
				handler_actualiza_mapa.sendEmptyMessage(listaImagenes.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "Fallo al recargar la imagen");
		}
	}

	/**
	 * Handler para actualizar la imagen desde las descargadas
	 */
	private final Handler handler_actualiza_mapa = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			try {
				// msg.what is the frame index; an index past the end is caught as
				// IndexOutOfBoundsException below.
				if (!listaImagenes.isEmpty()) {
					Imagen imagen = listaImagenes.get(msg.what);
					String url = imagen.getUrl();
					Bitmap imagenmapa = null;
					String position = null;

					imagenmapa = mImageCache.getBitmapFromMemCache(url);
					if (imagenmapa == null) {
						imagenmapa = mImageCache.getBitmapFromDiskCache(url);
					}

					if (imagenmapa == null) {
						// A frame missing from both caches is downloaded on a background thread,
						// which then sends the same index again to show it from the memory cache.
						final int what = msg.what;
						new Thread() {
							public void run() {
								File f = downloadBitmap(getApplicationContext(), url);
								if (f != null) {
									Bitmap descargada = mImageCache.getBitmapFromDiskCache(url);

									if (descargada != null) {
										mImageCache.addBitmapToCache(url, descargada);
										handler_actualiza_mapa.sendEmptyMessage(what);
									}
								}
							}
						}.start();
					}

					if (imagenmapa != null) {
						width = mapa.getWidth();
						height = mapa.getHeight();

						/* cambiamos los argumentos a portrait o landscape */

						if (mapa.getWidth() < mapa.getHeight()) {
							position = "portrait";
						} else {
							position = "landscape";
						}

						// dimensionamos a la densidad, el ancho y el largo.
						// si ocurriera una excepcion de falta de memoria,
						// no variamos el mapa.

						try {
							// If resizing runs out of memory, the unscaled bitmap is shown
							// instead.
							imagenmapa = resize(density, width, height, imagenmapa,
									position);
						} catch (OutOfMemoryError oom) {
							Log.i(LOG_TAG, "outofMemory - handler_actualiza_mapa");
							oom.getStackTrace();
						}

						/* Fin del manejo de memoria */
						if (imagenmapa != null) {
							hora = getHoraImagen(listaImagenes.get(msg.what).getUrl());

							setTitle(hora
									+ " - "
									+ "Radar"
									+ " "
									+ Comunidades.conversion(
											getApplicationContext(), radarElegido));

							mapa.setImageBitmap(imagenmapa);
							// Centring happens once per activity: the translation is added to the
							// shared zoom matrix, and later frames keep any pan or zoom the user
							// made.
							if (centrado) {
								/** datos para realizar el centrado **/
								float dx = 0;
								float dy = 0;

								if (position.equals("portrait")) {
									dx = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
									dy = (mapa.getHeight() - imagenmapa.getHeight()) / 2;
								} else if (position.equals("landscape")) {
									dx = (mapa.getWidth() - imagenmapa.getWidth()) / 2;
									// In landscape, 35% of the vertical slack goes above the image
									// instead of half, because the image was scaled 1.8x taller
									// than the view.
									dy = (float) ((mapa.getHeight() - imagenmapa
											.getHeight()) * 0.35);
								}

								matrix.postTranslate(dx, dy);
								mapa.setImageMatrix(matrix);
								centrado = false;
								/** fin datos del centrado **/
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
	 * Obtiene la hora de la imagen desde la url
	 * 
	 * @param direccion
	 * @return String hora
	 */
	private String getHoraImagen(String direccion) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// No time zone is set here, so the hour is shown in the device's default zone, not in UTC.
		SimpleDateFormat postHora = new SimpleDateFormat("HH:mm");
		String strhora = "        ";
		// Only URLs longer than 58 characters that contain "20" are parsed; otherwise the title
		// gets eight spaces. The text from the first "20" onward is read as yyyyMMddHHmm in UTC,
		// and parse ignores trailing characters. A parse failure returns null, which then shows as
		// "null" in the title.
		if (direccion != null && direccion.length() > 58
				&& direccion.contains("20")) {
			int i = direccion.indexOf("20");
			String cadena = direccion.substring(i);
			Date date;

			try {
				date = sdf.parse(cadena);

				strhora = postHora.format(date);

			} catch (ParseException e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "Fallo al parsear la hora");
				strhora = null;
			}
		}
		return strhora;
	}

	/** Extrae del flujo las direcciones de las imagenes y carga las 12 ultimas **/
	private static void inputStreamToString(InputStream stream,
			String descarga_direcciones, String descarga_ultimaImagen) {

		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		String line;
		int j = 0;
		List<Imagen> lista = new ArrayList<Imagen>();
		try {
			while ((line = br.readLine()) != null) {

				if (line.contains(descarga_direcciones)
						|| line.contains(descarga_ultimaImagen)) {
					// Splits the line on "/" and takes each path segment that starts with "20".
					// Its first 21 characters become the file name under URI_ABSOLUTE, so a
					// shorter segment throws StringIndexOutOfBoundsException.
					String[] fields = line.split("/");
					// Extraemos la fecha del fields
					for (int i = 0; i < fields.length; ++i) {
						if (fields[i].startsWith("20")) {

							String str = new String(URI_ABSOLUTE
									+ fields[i].toString().substring(0, 21));
							Imagen imagen = new Imagen(str);
							lista.add(j, imagen);
							++j;
						}
					}
				}
			}

			br.close();
			// Same 12-frame rule as in solicitarDirecciones.
			listaImagenes = new CopyOnWriteArrayList<Imagen>(lista.subList(
					Math.max(0, lista.size() - 12), lista.size()));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Metodo de redimension de la imagen desde la imagenmapa - Diferente segun
	 * sea una imagen en landscape o en portrait
	 * 
	 * @param imagenmapa
	 * @param position
	 * @return Bitmap newBitmap
	 */

	public Bitmap resize(float density, float width, float height,
			Bitmap imagenmapa, String position) {
		float scaleWidth = 0;
		float scaleHeight = 0;

		if (position.equals("portrait")) {
			scaleHeight = height / imagenmapa.getHeight();
			scaleWidth = scaleHeight;

		} else if (position.equals("landscape")) {
			// Landscape scales to 1.8 times the view height, so the image overflows the view and
			// is meant to be panned. Any position other than portrait or landscape leaves the
			// scale at 0.
			scaleHeight = height / imagenmapa.getHeight() * 1.8f;
			scaleWidth = scaleHeight;
		}

		// Creamos un objeto Matriz para manipular la imagen
		Matrix matrixmapa = new Matrix();
		// Redimensionamos la imagen cargada con los argumentos pasados
		matrixmapa.postScale(scaleWidth, scaleHeight);
		// Creamos la nueva imagen con las nuevas dimensiones
		Bitmap newBitmap = imagenmapa;

		try {
			// createBitmap can fail on memory; the original bitmap is returned then.
			newBitmap = Bitmap.createBitmap(imagenmapa, 0, 0,
					imagenmapa.getWidth(), imagenmapa.getHeight(), matrixmapa,
					true);
		} catch (OutOfMemoryError out) {
			System.out.println("Error de memoria");
			out.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newBitmap;
	}

	/**
	 * Descarga la imagen a la cache de disco si no esta ya en ella.
	 * 
	 * @return el fichero de la cache, o null si la descarga falla
	 */
	public File downloadBitmap(Context context, String urlString) {
		long cacheSize = IMAGE_CACHE_SIZE;
		HttpURLConnection urlConnection = null;

		BufferedOutputStream out = null;

		File cacheDir = DiskLruCache.getDiskCacheDir(context, IMAGE_CACHE_DIR);
		DiskLruCache cache = DiskLruCache.openCache(context, cacheDir,
				cacheSize);
		// The target file path is derived from the URL, so the same URL always maps to the same
		// cache file.
		File cacheFile = new File(cache.createFilePath(urlString));

		// A cache hit skips the network and returns the existing file.
		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
		} else {
			// Download the image to cache
			Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			try {

				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				final InputStream in = new BufferedInputStream(
						urlConnection.getInputStream(), 8192);
				out = new BufferedOutputStream(new FileOutputStream(cacheFile),
						8192);

				int b;
				// Copies byte by byte through the 8192-byte buffers until end of stream.
				while ((b = in.read()) != -1) {
					out.write(b);
				}

			} catch (final FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				e.printStackTrace();
				// A FileNotFoundException, which is what an HTTP error status gives here, shows a
				// toast; other IO errors only log. Both return null.
				handler_error_captura.sendEmptyMessage(1);
				cacheFile = null;
			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap s- " + e);
				cacheFile = null;

			} finally {
				// Closes the connection and the output stream in every case. The input stream is
				// not closed directly.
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

			}

		}

		return cacheFile;

	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DELETE_CACHE:
			dialog = new AlertDialog.Builder(RadarLluviaActivity.this)
					.setIcon(R.drawable.ic_menu_delete)
					.setTitle(R.string.s_alert_dialog_two_buttons_title)
					.setMessage(R.string.s_alert_dialog_delCache)
					.setPositiveButton(R.string.s_alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mImageCache != null) {
										mImageCache.clearCaches();
										Toast.makeText(getApplicationContext(),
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
		default:
			dialog = null;
		}
		return dialog;
	}

	private void addFavoritos() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);

		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if (db != null) {
			db.execSQL("INSERT INTO Favoritos (pagina, activity,extras_radar) VALUES (?, ?, ?)",
					new Object[] { pagina, activity, extras_radar });
			db.close();
		}
	}

	private boolean checkFavoritos() {
		boolean contiene = false;
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);

		SQLiteDatabase db = favdbhelper.getReadableDatabase();

		String[] args = { pagina };
		// Matches on pagina alone; any row found counts as a favourite.
		Cursor c = db.rawQuery("SELECT pagina, activity, extras, extras_radar FROM Favoritos WHERE pagina=?", args);

		if (c.moveToFirst()) {
			contiene = true;
		}
		c.close();
		db.close();

		return contiene;

	}

	private void delFavorito() {
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(this,
				"DBFavoritos", null, 1);

		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		if (db != null) {
			String[] args = { pagina };
			db.delete("Favoritos", "pagina=?", args);
			db.close();
		}
	}

	private void setUpAds() {
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	static Rect bordes;

	// pinch to zoom
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int mode = NONE;

	/** Avisos de error al descargar imagenes */
	private final Handler handler_error_captura = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			switch (msg.what) {

			case 1: // Error al capturar imagen
				Toast.makeText(getApplicationContext(),
						getString(R.string.s_imag_no_disponibles), Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

}
