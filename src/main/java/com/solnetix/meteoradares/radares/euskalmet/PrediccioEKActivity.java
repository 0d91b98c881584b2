/*
 * Shows one day's forecast, scraped from a web page, on a full-screen layout with an ad banner.
 * onCreate builds a PrediccioEK for day 0 and, when a network is up, starts the Refresh task.
 * Refresh shows a progress dialog, then fetches and parses the page off the UI thread, and back on
 * the UI thread loads the result into the WebView and the ListView. The background step and
 * onPostExecute share html2 and datos: datos is written last and marks success. onDestroy cancels
 * a running task.
 */
package com.solnetix.meteoradares.radares.euskalmet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.util.AdaptadorTitulares;
import com.solnetix.meteoradares.util.AlertDialogs;
import com.solnetix.meteoradares.util.Titular;

import java.io.IOException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PrediccioEKActivity extends Activity {

	private static String np;
	private static int dia;
	private PrediccioEK prediccio;
	private static float density;
	private String LOG_TAG = this.getClass().getName();		//encontrar nombre activity
	static SharedPreferences settings;
	private String html;
	private String html2;
	public Titular[] datos;
    private AdView adView;
	private Refresh refresh;

	
	private void mostrarImagen() {
		WebView wv = (WebView) findViewById(R.id.webview);
		wv.loadData(html2,"text/html", "UTF-8");
	}

	/**
	 * Returns true only when there is an active network that is connected or connecting; with no
	 * active network it returns false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.prueba);
		// A missing "np" key reads as "0".
		settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		np = String.valueOf(settings.getInt("np", 0));			//recoger settings

		// This call must come after setContentView, because setUpAds looks up the rlayout view in
		// the inflated layout.
		setUpAds();

		// dia is set to 0 right here, so only the first title branch runs and the page whose dd
		// value is 0 is fetched.
		dia = 0;																	//control de la pagina de prediccion
		prediccio = new PrediccioEK(dia);											//objetos prediccio y densidad
		density = getResources().getDisplayMetrics().density;
		if (dia == 0){
			setTitle(getString(R.string.s_tituloPrediccioEKAvui));
		}
		if (dia == 1){
			setTitle(getString(R.string.s_tituloPrediccioEKDema));
		}
		if (dia == 2){
			setTitle(getString(R.string.s_tituloPrediccioEKDemaPassat));
		}
		// When offline, only an alert is shown and no task starts, so refresh stays null, and
		// onDestroy checks for that.
		if (isOnline()) {
			try {
				refresh = new Refresh();
				refresh.execute();
			} catch (Exception e) {
				Log.i(LOG_TAG, "Fallo al cargar imagen");
				e.printStackTrace();
			}
		}else{
	        AlertDialogs.alertDialogs(this, getString(R.string.s_alerta_informacion), getString(R.string.s_alerta_conexion));
		}
	}
	public class Refresh extends AsyncTask<String, Void, Void> {

		/**
		 * The dialog is built when the task object is created, with the activity as its context,
		 * so onDestroy can reach it through refresh.dialog.
		 */
		ProgressDialog dialog = new ProgressDialog(PrediccioEKActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				this.dialog.setMessage(getString(R.string.s_prediccionEKBajandoImagen));
				// The back key can close the dialog, but a touch outside it cannot.
				this.dialog.setCancelable(true);
				this.dialog.setCanceledOnTouchOutside(false);
				this.dialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String... url) {
			Log.i(LOG_TAG, "doInBackground");
			try {
				solicitarImagen();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			this.dialog.dismiss();
			// datos is set last, so it stays null when the fetch or the parsing failed: the user
			// is told and the views stay empty.
			if (datos == null) {
				AlertDialogs.alertDialogs(PrediccioEKActivity.this, getString(R.string.s_alerta_informacion), getString(R.string.s_imag_no_disponible));
				return;
			}
			mostrarImagen();
			mostrarTexto();
		}
		private void mostrarTexto() {
			AdaptadorTitulares adaptador = new AdaptadorTitulares(PrediccioEKActivity.this, datos);
			final ListView lvprediccio =  (ListView) findViewById(R.id.lvprediccio);
			lvprediccio.setAdapter(adaptador);
		}

		
		private void solicitarImagen() throws IOException {
			
			// Jsoup fetches and parses the page in one call, with a 30000 ms (30 s) timeout.
			Document doc = Jsoup.parse(new URL(prediccio.getUri()), 30000);

			// Jsoup returns null when no element has the id mapa, and the next call then throws.
			// The tag search covers the element itself as well as its descendants.
			Elements elements = doc.getElementById("mapa").getElementsByTag("div");
					
			StringBuffer sb = new StringBuffer();
			
			sb.append("<html><body>");
			
			int i;					
			
			int n = elements.size();
			
			// Each element is appended as its full outer HTML, in document order.
			for (i = 0; i < n; i++){
				sb.append(elements.get(i));
			}
				
			sb.append("</body></html>");
			
			// The first 27 characters, the 12-character prefix plus the first 15 characters of the
			// first appended element, are replaced by the prefix alone, so those 15 characters are
			// dropped.
			sb.replace(0, 27, "<html><body>");

			html = sb.toString();
			
			// Html.fromHtml renders the markup to styled text, and toString keeps only its
			// characters, so html2 holds text with the tags and attributes removed.
			Spanned s = Html.fromHtml(html);
			html2 = s.toString();
			
			// The text comes from the first p inside the element with id phome; if there is none,
			// get(0) throws.
			Elements elements1 = doc.getElementById("phome").getElementsByTag("p");
			
			prediccio.setEguraldia(elements1.get(0).text());
			prediccio.setTitle_eguraldia("Eguraldia");

			datos = new Titular[]{new Titular(prediccio.getTitle_eguraldia(), prediccio.getEguraldia())};		}
	}

	@Override
	protected void onPause() {
		// Sends the queued analytics hits each time the screen pauses.
		EasyTracker.getTracker().dispatch();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		// A download still running is cancelled and its dialog closed with this screen, so its
		// onPostExecute never runs on a destroyed window.
		if (refresh != null) {
			// Passing false does not interrupt a download already running; it only stops the
			// result from being delivered.
			refresh.cancel(false);
			refresh.dialog.dismiss();
		}
		super.onDestroy();
	}

    private void setUpAds() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.SMART_BANNER);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
        .build();
        adView.loadAd(adRequest);
    }
}
