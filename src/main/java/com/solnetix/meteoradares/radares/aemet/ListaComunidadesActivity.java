package com.solnetix.meteoradares.radares.aemet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnetix.meteoradares.R;

/**
 * Clase que muestra una lista con las comunidades autónomas responsables de cada radar de la
 * AEMET para la predicción.
 */ 

public class ListaComunidadesActivity extends Activity {
	
	/**
	 * Field rather than local: it keeps the last chosen name, so a position outside 0..18 reuses
	 * the previous title, or null on the first click.
	 */
	String region = null; // nombre de la comunidad elegida, usado como título del diálogo
	
	/**
	 * Método que se inicia al crearse la actividad
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// se utiliza el mismo layout que en ListaCiudadesActivity
		setContentView(R.layout.radares_comunid);
		// The switch in onItemClick depends on this order: index 0 is Andalucía, 18 is Región de
		// Murcia. The list is alphabetical, so adding a region moves the later indices.
		String[] comunidades = new String[] { "Andalucía", "Aragón", "Canarias", "Cantabria",
			"Castilla-La Mancha", "Castilla y León", "Catalunya", "Ciudad de Ceuta",
			"Ciudad de Melilla", "Comunidad de Madrid", "Comunidad Foral de Navarra",
			"Comunitat Valenciana", "Extremadura", "Galicia", "Illes Balears", "La Rioja",
			"País Vasco", "Principado de Asturias", "Región de Murcia"};		
		ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, android.R.layout.
				simple_list_item_1, comunidades);
		ListView listaComunidades = (ListView) findViewById(R.id.listaComun);
		listaComunidades.setAdapter(adaptador);
		listaComunidades.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// al clicar sobre la comunidad seleccionada
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Three-letter code for the chosen community, passed on as "prediccionElegida";
				// null if the position has no case.
				String prediccionElegida = null;
				switch (position) {
				case 0:
					prediccionElegida = "and";
					// The title shown in the dialog can differ from the list text, e.g. position 2
					// is listed as "Canarias" but titled "Islas Canarias".
					region = "Andalucía";
					break;
				case 1:
					prediccionElegida = "arn";
					region = "Aragón";
					break;
				case 2:
					prediccionElegida = "coo";
					region = "Islas Canarias";
					break;
				case 3:
					prediccionElegida = "can";
					region = "Cantabria";
					break;
				case 4:
					prediccionElegida = "clm";
					region = "Castilla la Mancha";
					break;
				case 5:
					prediccionElegida = "cle";
					region = "Castilla y León";
					break;
				case 6:
					prediccionElegida = "cat";
					region = "Catalunya";
					break;
				case 7:
					prediccionElegida = "ceu";
					region = "Ceuta";
					break;
				case 8:
					prediccionElegida = "mel";
					region = "Melilla";
					break;
				case 9:
					prediccionElegida = "mad";
					region = "Comunidad de Madrid";
					break;
				case 10:
					prediccionElegida = "nav";
					region = "Navarra";
					break;
				case 11:
					prediccionElegida = "val";
					region = "Comunidad Valenciada";
					break;
				case 12:
					prediccionElegida = "ext";
					region = "Extremadura";
					break;
				case 13:
					prediccionElegida = "gal";
					region = "Galicia";
					break;
				case 14:
					prediccionElegida = "bal";
					region = "Islas Baleares";
					break;
				case 15:
					prediccionElegida = "rio";
					region = "La Rioja";
					break;
				case 16:
					prediccionElegida = "pva";
					region = "Euskadi";
					break;
				case 17:
					prediccionElegida = "ast";
					region = "Asturias";
					break;
				case 18:
					prediccionElegida = "mur";
					region = "Murcia";
					break;
				}
				// The code and the name are passed as parameters, so the dialog uses the values of
				// this click.
				abrirDialog(region, prediccionElegida);
			}
		});
	}
	/** 
	 * Método que abre una ventana flotante para elegir el día tras clicar
	 * sobre la comunidad elegida
	 * 
	 * @param region <code>String</code> con el nombre de la comunidad en texto
	 * @param prediccionElegida <code>String</code> con el código de la predicción de la comunidad
	 */
	private void abrirDialog(final String region, final String prediccionElegida) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(region);
		// The day choices come from R.array.arr_predicciones; the switch below handles indices
		// 0..2, so that array needs its first three entries in the order today, tomorrow, day
		// after.
		dialog.setItems(R.array.arr_predicciones, new DialogInterface.OnClickListener() {
			// al apretar intro sobre el día elegido
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getApplicationContext(), PrediccionAECCAActivity.class);
				intent.putExtra("prediccionElegida", prediccionElegida);
				intent.putExtra("region", region); 
				// Each case stores which itself as "dia"; an index above 2 leaves "dia" out of the
				// Intent, and the receiver gets its default value.
				switch (which) { // con which conozco el día elegido
				case 0: // hoy
					intent.putExtra("dia", 0);
					break;
				case 1: // mañana
					intent.putExtra("dia", 1);
					break;
				case 2: // pasado mañana
					intent.putExtra("dia", 2);
					break;
				}
				startActivity(intent);
			}
		}).create();
		dialog.show();
	}
}
