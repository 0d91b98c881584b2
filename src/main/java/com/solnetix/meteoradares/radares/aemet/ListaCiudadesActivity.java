package com.solnetix.meteoradares.radares.aemet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnetix.meteoradares.R;

/**
 * Actividad que muestra una lista con el nombre de las ciudades más importantes donde
 * se ubican los radares de la AEMET en sus diferentes comunidades autónomas.
 */

public class ListaCiudadesActivity extends Activity {
	
	/**
	 * Método que se inicia al crearse la actividad
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// para pantalla completa
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.radares_comunid); // utilizo el mismo layout para ambas listas
		// The order of this array must match the switch in onItemClick: position 0 is the
		// peninsula, 15 is Baleares. Adding or moving a name means updating both.
		String[] comunidades = new String[] { getString(R.string.Peninsula), "Barcelona", "A Coruña",
			"Asturias", "Bizkaia", "Zaragoza", "Palencia", "Madrid", "Cáceres", "Valencia",
			"Murcia", "Sevilla", "Málaga", "Almería", "Las Palmas", "Baleares"};
		ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, android.R.layout.
				simple_list_item_1, comunidades);
		ListView listaCiudades = (ListView) findViewById(R.id.listaComun);
		listaCiudades.setAdapter(adaptador);
		// clic sobre la ciudad seleccionada para pasar a la siguiente actividad
		listaCiudades.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stays null if position falls outside 0..15, and the null is still sent as the
				// extra.
				String radarElegido = null; // para cada ciudad su url correspondiente
				switch (position) {
				case 0:
					radarElegido = Comunidades.RADAR_PENINSULA;
					break;
				case 1:
					radarElegido = Comunidades.RADAR_BARCELONA;
					break;
				case 2:
					radarElegido = Comunidades.RADAR_A_CORUNA;
					break;
				case 3:
					radarElegido = Comunidades.RADAR_ASTURIAS;
					break;
				case 4:
					radarElegido = Comunidades.RADAR_BIZKAIA;
					break;
				case 5:
					radarElegido = Comunidades.RADAR_ZARAGOZA;
					break;
				case 6:
					radarElegido = Comunidades.RADAR_PALENCIA;
					break;
				case 7:
					radarElegido = Comunidades.RADAR_MADRID;
					break;
				case 8:
					radarElegido = Comunidades.RADAR_CACERES;
					break;
				case 9:
					radarElegido = Comunidades.RADAR_VALENCIA;
					break;
				case 10:
					radarElegido = Comunidades.RADAR_MURCIA;
					break;
				case 11:
					radarElegido = Comunidades.RADAR_SEVILLA;
					break;
				case 12:
					radarElegido = Comunidades.RADAR_MALAGA;
					break;
				case 13:
					radarElegido = Comunidades.RADAR_ALMERIA;
					break;
				case 14:
					radarElegido = Comunidades.RADAR_CANARIAS;
					break;
				case 15:
					radarElegido = Comunidades.RADAR_MALLORCA;
					break;
				}
				// se pasará el url del radar elegido a la clase RadarLluviaActivity
				Intent intent = new Intent(getApplicationContext(), RadarLluviaActivity.class);
				// The receiving activity reads the radar code under this key; it must match the
				// key used there.
				intent.putExtra("radarElegido", radarElegido);
				startActivity(intent);
			}
		});
	}
}
