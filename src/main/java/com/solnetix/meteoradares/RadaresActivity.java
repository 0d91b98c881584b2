/*
 * Serves as the app's main menu screen. onCreate loads the private "perfil" preferences, reads the
 * package version, may wipe the favourites table once, starts a rating prompt, creates two
 * process-wide image caches and wires eight buttons. Five buttons show managed dialogs from
 * onCreateDialog, whose items either launch a viewer activity or call abrirDialog to show a
 * second-level list. The favourites button first reloads six parallel static arrays from SQLite
 * through leerFavoritos, then abrirDialog(DIALOG_FAVORITOS) builds an intent from the chosen row.
 * onResume clears both caches once the stored timestamp is over six hours old, and onBackPressed
 * shows an interstitial and saves a counter before finishing.
 */
package com.solnetix.meteoradares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.appbrain.AppBrain;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.solnetix.meteoradares.eumetsat.EumetSatInfActivity;
import com.solnetix.meteoradares.eumetsat.EumetSatNatActivity;
import com.solnetix.meteoradares.eumetsat.EumetSatPrecActivity;
import com.solnetix.meteoradares.eumetsat.EumetSatVisActivity;
import com.solnetix.meteoradares.radares.aemet.ListaCiudadesActivity;
import com.solnetix.meteoradares.radares.aemet.ListaComunidadesActivity;
import com.solnetix.meteoradares.radares.aemet.PrediccionAEActivity;
import com.solnetix.meteoradares.radares.aemet.RadarInfrarrojosActivity;
import com.solnetix.meteoradares.radares.aemet.RadarVisibleActivity;
import com.solnetix.meteoradares.radares.aemet.municipios.PredMunicipiosActivity;
import com.solnetix.meteoradares.radares.euskalmet.PrediccioEKActivity;
import com.solnetix.meteoradares.radares.euskalmet.RadarEKCAPPIActivity;
import com.solnetix.meteoradares.radares.euskalmet.RadarEKMAXActivity;
import com.solnetix.meteoradares.radares.euskalmet.RadarEKPPIActivity;
import com.solnetix.meteoradares.radares.meteocat.PrediccioActivity;
import com.solnetix.meteoradares.radares.meteocat.RadarCatInfActivity;
import com.solnetix.meteoradares.radares.meteocat.RadarCatVisibleActivity;
import com.solnetix.meteoradares.radares.meteocat.RadarMeteoCatActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarGInfrarrojosActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarGVaporAguaActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarGVisibleActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaEcoActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaIntensActivity;
import com.solnetix.meteoradares.radares.meteogalicia.RadarMeteoGaliciaPrecActivity;
import com.solnetix.meteoradares.util.ImageCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RadaresActivity extends TrackedActivity{

	/**
	 * Static, so every instance in the process shares it; reassigned in each onCreate. It holds
	 * the keys np, contadorAppBrain, reset and olddate.
	 */
	static SharedPreferences settings;
	/**
	 * Every write through this editor is followed by commit, so each value reaches storage before
	 * the next step runs.
	 */
	SharedPreferences.Editor editor;
	protected String LOG_TAG = getClass().getName();
	/**
	 * String form of the stored int "np" (default "0"), used as the label or part of the action in
	 * analytics events.
	 */
	static String np;
	/**
	 * Filled from PackageManager in onCreate; if the lookup throws, the value from an earlier
	 * instance stays, or 0 and "" on the first run.
	 */
	private static int versionCode = 0;
	private static String versionName = "";
	/**
	 * Both caches are static and created only while null, so they are built once per process and
	 * survive activity restarts; LimpiarCache clears them together.
	 */
	private static ImageCache mImageCache;
	private static ImageCache mCombinedCache;
	private static final String IMAGE_CACHE_DIR = "images";
	private static final int LIMITE_LIMPIAR_CACHE = 6;
	
	// Dialogs
	private static final int DIALOG_AEMET = 1;
	private static final int DIALOG_METEOCAT = 2;
	private static final int DIALOG_METEOGALICIA = 3;
	private static final int DIALOG_EUSKALMET = 4;
	private static final int DIALOG_EUMETSAT = 5;
	/**
	 * Ids 1 to 5 go to showDialog and are built in onCreateDialog. DIALOG_FAVORITOS is only passed
	 * to abrirDialog, where 6 sits after its submenu options 0 to 5.
	 */
	private static final int DIALOG_FAVORITOS = 6;
	
	/**
	 * Copy of the stored "reset" flag, read in onCreate to decide the one-shot favourites wipe.
	 */
	private static int reset = 0;
	/**
	 * Passed through onRetainNonConfigurationInstance, so a rotated instance reuses it instead of
	 * building and running a new one.
	 */
	private Rater rater;
	/**
	 * Six parallel arrays in which index i describes the same favourite row. leerFavoritos gives
	 * them all the same length. They start empty, so the favourites dialog lists nothing before
	 * the first read.
	 */
	public static String[] favpagina = new String[0];
	public static String[] favactivity = new String[0];
	public static int[] favextras = new int[0];
	public static String[] favextras_radar = new String[0];
	public static String[] favextras_region = new String[0];
	public static String[] favextras_prediccion = new String[0];
	/**
	 * Loaded in onCreate and only read in onBackPressed. The incremented value is written to
	 * preferences, not back to this field.
	 */
	static int contadorAppBrain;
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return rater;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen is set before setContentView so the layout is inflated into a window that
		// already has no status bar.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, 
							LayoutParams.FLAG_FULLSCREEN);
		Log.d(LOG_TAG, "onCreate");
		setContentView(R.layout.radares);
		AppBrain.init(this);

		settings = getSharedPreferences("perfil", MODE_PRIVATE);
		editor = settings.edit();
		np = String.valueOf(settings.getInt("np", 0));
		contadorAppBrain = settings.getInt("contadorAppBrain", 0);
		
		// The same package info is fetched twice, once for versionCode and once for versionName.
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// Iniciamos la comprobación
		reset = settings.getInt("reset", 0);
		// Favourites are wiped only when the stored flag is 1 and versionCode is 30. Writing 0 and
		// committing makes the wipe run once; later starts find 0 and skip it.
		if (reset == 1 && versionCode == 30) { //borramos todo
			borrarFavoritos();
			editor.putInt("reset", 0);
			editor.commit();
		}
		
		// After a configuration change, the retained Rater is reused and run() is not called
		// again. On a fresh start, a new one is created and run.
		final Object data = getLastNonConfigurationInstance();
	    if (data != null) {
	        rater = (Rater)data;
	    } else {
	    	if (rater == null) {
	    		rater = new Rater(this, settings, "Meteo Radares", "com.solnetix.meteoradares");
	    	}
	        rater.run();
	    }
	    
	    // Iniciar caché imágenes
		try{
			// If a constructor throws, the exception is printed and the field stays null. onResume
			// skips cache cleanup while mImageCache is null.
			if (mImageCache == null) {
				mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);
			}
			if (mCombinedCache == null) {
				mCombinedCache = new ImageCache(this, "Cat");
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Button btnRadarAEMET = (Button) findViewById(R.id.btnRadarAEMET);
		Button btnRadarMGalicia = (Button) findViewById(R.id.btnRadarMGalicia);
		Button btnRadarMeteoCat = (Button) findViewById(R.id.btnRadarMeteoCat);
		Button btnRadarEuskalmet = (Button) findViewById(R.id.btnRadarEuskalmet);
		Button btnRadarEumetSat = (Button) findViewById(R.id.btnRadarEumetSat);
		Button btnFavoritos = (Button) findViewById(R.id.btnFavoritos);
		Button btnmuro = (Button) findViewById(R.id.btnmuro);
		Button btnMunicipios = (Button) findViewById(R.id.btnMunicipios);
		
		// Logs a "Muro" event labelled with np before opening MuroActivity.
		btnmuro.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Muro", "Muro", np, 1);
				
				Intent nuevaActividad = new Intent(getApplicationContext(), MuroActivity.class);
		    	startActivity(nuevaActividad);		
			}
		});
		
		
		// These four buttons only pass an id to showDialog. Android builds each dialog once
		// through onCreateDialog and reuses that instance on later clicks.
		btnRadarMeteoCat.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_METEOCAT);				
			}
		});
		
		btnRadarMGalicia.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_METEOGALICIA);			
			}
		});
		
		btnRadarEuskalmet.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_EUSKALMET);				
			}
		});
		
		btnRadarAEMET.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_AEMET);				
			}
		});
		
		btnRadarEumetSat.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_EUMETSAT);
			}
		});
		
		// The table is reread on every click so the list reflects rows added since the last read,
		// and the arrays are ready before the dialog indexes them.
		btnFavoritos.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				leerFavoritos();
				abrirDialog(DIALOG_FAVORITOS);
			}
		});
		
		// Opens the municipalities screen with empty "region" and "pagina" extras, unlike a
		// favourite, which fills them from its row.
		btnMunicipios.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent nuevaActividad = new Intent(getApplicationContext(), PredMunicipiosActivity.class);
				nuevaActividad.putExtra("region", "");
				nuevaActividad.putExtra("pagina", "");
		    	startActivity(nuevaActividad);
			}
		});
	}

	/**
	 * With no "olddate" stored (first run), it only records the current time. Otherwise it clears
	 * both caches and restamps when the stamp is over six hours old. A younger stamp is left
	 * alone, so age is counted from the last clearing, not from the last resume.
	 */
	private void LimpiarCache(){
		
		if (settings.contains("olddate")) {
			String olddate = settings.getString("olddate",  null);
			if (comparaFechasImageCache(olddate)) {
				mImageCache.clearCaches();
				mCombinedCache.clearCaches();
				guardarHora();
			}
		} else {
			guardarHora();
		}
	}
	/**
	 * The stamp has minute precision: two-digit day, two-digit month, four-digit year, 24-hour
	 * hour and minute, 12 characters in all. comparaFechasImageCache parses it with the same
	 * pattern and default time zone.
	 */
	private void guardarHora(){
		Calendar calcurrent = Calendar.getInstance();
		Date current = calcurrent.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
		final String currentdate = sdf.format(current.getTime());
		
		editor.putString("olddate", currentdate);
		editor.commit();
	}
	
	/**
	 * 21600000 ms = 6 × 60 × 60 × 1000. For a stamp seven hours old, diff is about 25,200,000,
	 * which is greater, so it returns true. At exactly six hours it returns false because the test
	 * is strict. If parsing fails, old keeps the current time, diff is near zero and it returns
	 * false, so the caches are not cleared and the stamp is not rewritten.
	 */
	private boolean comparaFechasImageCache(String olddate) {
		long limite = 21600000; // 6 horas limite para limpiar la cache
		// data: año en formato de 4 digitos, ddMMyyyy
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm"); 
		
		// Fecha actual
		Calendar current = Calendar.getInstance();
		// Fecha antigua
		Calendar old = Calendar.getInstance();
		try {
			old.setTime(sdf.parse(olddate));
		} catch (ParseException e) {	
			e.printStackTrace();
		}
	
		long diff = current.getTimeInMillis() - old.getTimeInMillis();
		
		// Si han pasado mas de 6 horas refrescamos
		return diff > limite ? true : false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id by the managed-dialog mechanism. Each list's item positions must
		// follow the order of its string array. An id with no case returns null.
		Dialog dialog = null;
		
		switch(id) {
		
			case DIALOG_AEMET:
				 AlertDialog builderAEMET = new AlertDialog.Builder(this)
				 .setTitle(R.string.s_title_dialog_aemet)
					.setItems(R.array.aemet, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							Intent nuevaActividad = null;
							// Items 0 and 2 launch list screens. Item 1 opens abrirDialog option 0
							// (forecast list), and items 3 and 4 both open option 1.
							switch (which) {
								case 0:
									nuevaActividad = new Intent(getApplicationContext(),ListaCiudadesActivity.class);
									startActivity(nuevaActividad);
									break;
								case 1:
									abrirDialog(0);
									break;
								case 2:
									nuevaActividad = new Intent(getApplicationContext(),ListaComunidadesActivity.class);
									startActivity(nuevaActividad);
									break;
								case 3:
									abrirDialog(1);
									break;
								case 4:
									abrirDialog(1);
									break;
							}					
						}
					})
					.create();
				 dialog = builderAEMET;
				 break;
				 
			case DIALOG_METEOCAT:
				AlertDialog builderMeteoCat = new AlertDialog.Builder(this)
				.setTitle(R.string.s_title_dialog_meteocat)
				.setItems(R.array.meteocat, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent nuevaActividad = null;
						// Positions follow R.array.meteocat. Item 1 opens the MeteoCat forecast
						// submenu (case 3) and item 2 the satellite submenu (case 2).
						switch (which) {
							case 0:
								nuevaActividad = new Intent(getApplicationContext(),RadarMeteoCatActivity.class);
								startActivity(nuevaActividad);
								break;
							case 1:
								abrirDialog(3);
								break;
							case 2:
								abrirDialog(2);
								break;
						}					
					}
				})
				.create();
				
				dialog = builderMeteoCat;
				break;
				
			case DIALOG_METEOGALICIA:
				 AlertDialog builderMeteoGalicia = new AlertDialog.Builder(this)
				 .setTitle(R.string.s_title_dialog_galicia)
					.setItems(R.array.meteogalicia, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Item 0 opens abrirDialog option 4 and item 1 option 5. Case 1 is the
							// last label, so the switch ends without a break.
							switch (which) {
								case 0:
									abrirDialog(4);
									break;
									
								case 1:
									abrirDialog(5);
								
							}					
						}
					})
					.create();
				 dialog = builderMeteoGalicia;
				 break;
			
			case DIALOG_EUSKALMET:
				 AlertDialog builderEuskalMet = new AlertDialog.Builder(this)
				 .setTitle(R.string.s_title_dialog_euskalmet)
					.setItems(R.array.euskalmet, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							Intent nuevaActividad = null;
							// Each of the four positions launches its activity directly, with no
							// extras.
							switch (which) {
								case 0:
									nuevaActividad = new Intent(getApplicationContext(),RadarEKCAPPIActivity.class);
									startActivity(nuevaActividad);
									break;
								case 1:
									nuevaActividad = new Intent(getApplicationContext(),RadarEKPPIActivity.class);
									startActivity(nuevaActividad);
									break;
								case 2:
									nuevaActividad = new Intent(getApplicationContext(),RadarEKMAXActivity.class);
									startActivity(nuevaActividad);
									break;  
								case 3:
									nuevaActividad = new Intent(getApplicationContext(),PrediccioEKActivity.class);
									startActivity(nuevaActividad);
									break;
							}					
						}
					})
					.create();
				 dialog = builderEuskalMet;
				 break;
			
			case DIALOG_EUMETSAT:
				 AlertDialog builderEuMet = new AlertDialog.Builder(this)
				 .setTitle(R.string.s_title_dialog_eumetsat)
					.setItems(R.array.eumetsat, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							Intent nuevaActividad = null;
							// Same pattern as the list above: four positions, each starting one
							// activity without extras.
							switch (which) {
								case 0:
									nuevaActividad = new Intent(getApplicationContext(),EumetSatPrecActivity.class);
									startActivity(nuevaActividad);
									break;
								case 1:
									nuevaActividad = new Intent(getApplicationContext(),EumetSatVisActivity.class);
									startActivity(nuevaActividad);
									break;
								case 2:
									nuevaActividad = new Intent(getApplicationContext(),EumetSatNatActivity.class);
									startActivity(nuevaActividad);
									break;  
								case 3:
									nuevaActividad = new Intent(getApplicationContext(),EumetSatInfActivity.class);
									startActivity(nuevaActividad);
									break;  
							}					
						}
					})
					.create();
				 dialog = builderEuMet;
				 break;
		}
		return dialog;
	}

	// Abre los submenús de predicción, radar, satélite y favoritos
	private void abrirDialog(int opcion) {

	    switch (opcion) {
	    
	      // Prediccion AEMET  
		  case 0:
			  AlertDialog.Builder dialogPrediccion = new AlertDialog.Builder(
						this);
				dialogPrediccion
						.setTitle(getString(R.string.s_array_ae_prediccion_general));
				dialogPrediccion.setItems(R.array.arr_predicciones,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// One intent target for all three items; only the "dia" extra
								// differs, set to the chosen position 0, 1 or 2.
								Intent intent = new Intent(
										getApplicationContext(),
										PrediccionAEActivity.class);
								switch (which) {
								case 0:

									intent.putExtra("dia", 0);
									break;

								case 1:

									intent.putExtra("dia", 1);
									break;

								case 2:

									intent.putExtra("dia", 2);
									break;

								}
								startActivity(intent);
							}
						}).create();
				dialogPrediccion.show();
				break;
		
	        // Satelites AEMET
		    case 1:
			final AlertDialog.Builder dialogSatelite = new AlertDialog.Builder(
					this);
			dialogSatelite.setTitle(getString(R.string.s_satelite));
			dialogSatelite.setItems(R.array.satelite_aemet,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = null;
							// The intent is set only for positions 0 and 1, matching the two
							// entries this switch expects in R.array.satelite_aemet.
							switch (which) {
							case 0:
								intent = new Intent(getApplicationContext(),
										RadarVisibleActivity.class);
								
								break;

							case 1:
								intent = new Intent(getApplicationContext(),
										RadarInfrarrojosActivity.class);
								
								break;

							}
							startActivity(intent);
						}
					}).create();
			dialogSatelite.show();
			break;
			
		    // Satelites MeteoCat
		    case 2:
			final AlertDialog.Builder dialogSateliteCat = new AlertDialog.Builder(
					this);
			dialogSateliteCat.setTitle(getString(R.string.s_satelite));
			dialogSateliteCat.setItems(R.array.satelite_meteocat,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = null;
							switch (which) {
							case 0:
								intent = new Intent(getApplicationContext(),
										RadarCatVisibleActivity.class);
								break;

							case 1:
								intent = new Intent(getApplicationContext(),
										RadarCatInfActivity.class);
								break;

							}
							startActivity(intent);
						}
					}).create();
			dialogSateliteCat.show();
			break;
			
			// Prediccion MeteoCat
		  case 3:
			AlertDialog.Builder dialogPrediccionCat = new AlertDialog.Builder(
						this);
				dialogPrediccionCat
						.setTitle(getString(R.string.s_array_mc_prediccio));
				dialogPrediccionCat.setItems(R.array.prediccio_meteocat,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Same scheme as option 0: a fixed target with "dia" set to the
								// chosen position.
								Intent intent = new Intent(
										getApplicationContext(),
										PrediccioActivity.class);
								switch (which) {
								case 0:
									intent.putExtra("dia", 0);
									break;

								case 1:
									intent.putExtra("dia", 1);									
									break;

								case 2:
									intent.putExtra("dia", 2);								
									break;

								}
								startActivity(intent);
							}
						}).create();
				dialogPrediccionCat.show();
				break;
			
			// Radar MeteoGalicia
		    case 4:
			AlertDialog.Builder dialogRadarGalicia = new AlertDialog.Builder(
					this);
			dialogRadarGalicia.setTitle(getString(R.string.s_array_mg_radar));

			dialogRadarGalicia.setItems(R.array.meteogalicia_radar,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = null;
							// Four positions map to four activities in the order of
							// R.array.meteogalicia_radar.
							switch (which) {
							case 0:
								intent = new Intent(getApplicationContext(),
										RadarMeteoGaliciaActivity.class);
								break;

							case 1:
								intent = new Intent(getApplicationContext(),
										RadarMeteoGaliciaEcoActivity.class);
								break;

							case 2:
								intent = new Intent(getApplicationContext(),
										RadarMeteoGaliciaPrecActivity.class);
								break;
							case 3:
								intent = new Intent(getApplicationContext(),
										RadarMeteoGaliciaIntensActivity.class);
								break;
							}
							startActivity(intent);
						}
					}).create();
			dialogRadarGalicia.show();
			break;
			
		    // Satelites MeteoGalicia
		    case 5:
			final AlertDialog.Builder dialogSateliteGalicia = new AlertDialog.Builder(
					this);
			dialogSateliteGalicia.setTitle(getString(R.string.s_satelite));
			dialogSateliteGalicia.setItems(R.array.meteogalicia_satelite,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = null;
							// Three positions map to three activities in the order of
							// R.array.meteogalicia_satelite.
							switch (which) {
							case 0:
								intent = new Intent(getApplicationContext(),
										RadarGVisibleActivity.class);
								break;

							case 1:
								intent = new Intent(getApplicationContext(),
										RadarGInfrarrojosActivity.class);
								break;

							case 2:
								intent = new Intent(getApplicationContext(),
										RadarGVaporAguaActivity.class);
								break;
							}
							startActivity(intent);
						}
					}).create();
			dialogSateliteGalicia.show();
			break;
			
		  case DIALOG_FAVORITOS:
			  AlertDialog.Builder dialogFavoritos = new AlertDialog.Builder(this);
				dialogFavoritos.setTitle("Favoritos");
				// The item labels are the stored page names, so position "which" indexes all six
				// arrays filled by leerFavoritos.
				dialogFavoritos.setItems(favpagina,
					new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = null;
									
								try {
									// The stored activity column must hold a fully qualified class
									// name for Class.forName to resolve; a name that no longer resolves
									// opens nothing.
									intent = new Intent(getApplicationContext(),Class.forName(favactivity[which].toString()));
									// "dia" is attached only for stored values 0, 1 or 2. For
									// example, a row with extras 5 gets no "dia" extra, and
									// neither does any other value outside that range.
									if (favextras[which] == 0 || favextras[which] == 1 || favextras[which] == 2){
										intent.putExtra("dia", favextras[which]);	
									}
									// Each string extra is attached only when its column was
									// non-null, so the target sees a missing extra rather than
									// null.
									if (favextras_radar[which] != null) {
										intent.putExtra("radarElegido", favextras_radar[which]);
									}	
									if (favextras_region[which] != null) {
										intent.putExtra("region", favextras_region[which]);
									}
									if (favextras_prediccion[which] != null) {
										intent.putExtra("prediccionElegida", favextras_prediccion[which]);
									}
									if (favpagina[which] != null) {
										intent.putExtra("pagina", favpagina[which]);
									}	 
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
								
								// intent remains null only when Class.forName threw, and then the
								// click does nothing.
								if (intent != null)
									startActivity(intent);
								}
							}).create();
						dialogFavoritos.show();		
			  break;
	    }
	}

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		// Cleanup runs only if the caches were created in onCreate, and it is checked on every
		// resume, not just at startup.
		if (mImageCache != null)
			LimpiarCache();
		// Each resume sends one event whose action joins np and versionName and whose label is
		// versionCode.
		EasyTracker.getTracker().trackEvent("RadaresActivity", np + " " + versionName, String.valueOf(versionCode), 1);
		System.gc();
		// super.onResume is called last, after the cache check, the analytics event and the
		// garbage-collection request.
		super.onResume();		
	}
	
	private void borrarFavoritos(){
		// Uses the same database name and version as leerFavoritos, so both open the same file.
		// The delete with null clauses removes every row of Favoritos.
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(RadaresActivity.this, "DBFavoritos", null,1);
		SQLiteDatabase db = favdbhelper.getWritableDatabase();
		
		if (db!=null) {
			db.delete("Favoritos",null,null);			
			db.close();
		}
	}
	
	private void leerFavoritos(){
		FavoritosSQLiteHelper favdbhelper = new FavoritosSQLiteHelper(RadaresActivity.this, "DBFavoritos", null,1);
		SQLiteDatabase db = favdbhelper.getReadableDatabase();
		
		// Column order fixes the getString and getInt indices below: 0 pagina, 1 activity, 2
		// extras, 3 to 5 the optional string extras.
		Cursor cursor = db.rawQuery("SELECT pagina,activity,extras, extras_radar, extras_region, extras_prediccion FROM Favoritos", null);
		
		// All six arrays are replaced with length equal to the row count. Zero rows gives empty
		// arrays and an empty favourites dialog.
		favpagina = new String[cursor.getCount()];
		favactivity = new String[cursor.getCount()];
		favextras = new int[cursor.getCount()];
		favextras_radar = new String[cursor.getCount()];
		favextras_region = new String[cursor.getCount()];
		favextras_prediccion = new String[cursor.getCount()];
		
		int i = 0;
		if (cursor.moveToFirst()) {
			do {
				// pagina and activity are dereferenced with toString, so these two columns must be
				// non-null in every row.
				favpagina[i] = cursor.getString(0).toString();
				favactivity[i] = cursor.getString(1).toString();
				favextras[i]   = cursor.getInt(2);
				
				// A null column leaves the array slot null, which the favourites click handler
				// then skips.
				if (cursor.getString(3) != null){
					favextras_radar[i]   = cursor.getString(3).toString();
				}
				if (cursor.getString(4) != null){
					favextras_region[i]   = cursor.getString(4).toString();
				}
				if (cursor.getString(5) != null){
					favextras_prediccion[i]   = cursor.getString(5).toString();
				}
				// i advances once per row, so after the loop it equals getCount and every slot
				// from 0 to count−1 has been filled.
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}
	
	@Override
	public void onBackPressed(){
    	// The counter wraps when above 10. Below 5 the interstitial is always requested; from 5 to
    	// 10 maybeShowInterstitial decides. For example, stored 4 shows it and saves 5; stored 11
    	// resets to 0, shows it and saves 1.
    	if (contadorAppBrain > 10) contadorAppBrain = 0;
		if (contadorAppBrain < 5)
			AppBrain.getAds().showInterstitial(this);
		else
			AppBrain.getAds().maybeShowInterstitial(this);
		// Only the preference is incremented; the in-memory field keeps its value until the next
		// onCreate reloads it.
		editor.putInt("contadorAppBrain", contadorAppBrain + 1);
		editor.commit();
	    // finish is called directly instead of super.onBackPressed, after the counter has been
	    // committed.
	    finish();
	}
	
}
