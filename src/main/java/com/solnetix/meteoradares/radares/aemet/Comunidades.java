/*
 * Turns the radar code that ListaCiudadesActivity passes as the "radarElegido" extra back into a
 * display name read from string resources. Each RADAR_ code is paired with the image-suffix
 * constant after it, and both share the same two-letter code. conversion tests the given code
 * against each of the sixteen RADAR_ constants in turn and returns the matching resource string.
 */
package com.solnetix.meteoradares.radares.aemet;

import android.content.Context;

import com.solnetix.meteoradares.R;

/**
 * Clase para convertir el nombre de cada comunidad autónoma responsable a su imagen en la
 * dirección de internet, para cada radar.
 */

public final class Comunidades {
	
	/**
	 * Unlike the other fifteen codes, this one has no "&p=" part, so a new radar code must be
	 * exactly equal to the value sent in the intent to be recognised.
	 */
	static final String RADAR_PENINSULA="0";
	/**
	 * The suffix repeats the radar's two-letter code, for example "ba" in both "1&p=ba" and
	 * "_r8ba.gif".
	 */
	static final String PENINSULA="_r8pb.gif";
	
	static final String RADAR_BARCELONA="1&p=ba";
	static final String CATALUNYA="_r8ba.gif";
	
	static final String RADAR_A_CORUNA="1&p=co";
	static final String GALICIA="_r8co.gif";
	
	static final String RADAR_ASTURIAS="1&p=sa";
	static final String ASTURIAS="_r8sa.gif";
	
	static final String RADAR_BIZKAIA="1&p=ss";
	static final String EUSKADI="_r8ss.gif";
	
	static final String RADAR_ZARAGOZA="1&p=za";
	static final String ZARAGOZA="_r8za.gif";
	
	static final String RADAR_PALENCIA="1&p=vd";
	static final String CASTILLALEON="_r8vd.gif";
	
	static final String RADAR_MADRID="1&p=ma";
	static final String MADRID="_r8ma.gif";
	
	static final String RADAR_CACERES="1&p=cc";
	static final String EXTREMADURA="_r8cc.gif";
	
	static final String RADAR_VALENCIA="1&p=va";
	static final String COMVALENCIANA="_r8va.gif";
	
	static final String RADAR_MURCIA="1&p=mu";
	static final String MURCIA="_r8mu.gif";
	
	static final String RADAR_SEVILLA="1&p=se";
	static final String SEVILLA="_r8se.gif";
	
	static final String RADAR_MALAGA="1&p=ml";
	static final String MALAGA="_r8ml.gif";
	
	static final String RADAR_ALMERIA="1&p=am";
	static final String ALMERIA="_r8am.gif";
	
	static final String RADAR_CANARIAS="1&p=ca";
	static final String CANARIAS="_r8ca.gif";
	
	static final String RADAR_MALLORCA="1&p=pm";
	static final String MALLORCA="_r8pm.gif";
	
	Context context;
	
	/**
	 * Conversión del link de cada radar a su nombre
	 * 
	 * @param context <code>Context</code> necesario para recuperar los strings de res correspondientes
	 * @param abrev <code>String</code> con el link de cada radar
	 * @return <code>String</code> con el nombre de la ciudad (en español)
	 */
	public static String conversion(Context context, String abrev) {
		
		// Stays null when abrev matches no constant, so the method returns null for unknown codes
		// and callers must handle that.
		String ciudad = null;
		
		// abrev is the receiver of equals, so a null code throws NullPointerException; the match
		// is exact and case-sensitive, so "1&p=BA" matches nothing.
		if (abrev.equals(RADAR_PENINSULA)) {
			ciudad = context.getString(R.string.Peninsula);
		}else if (abrev.equals(RADAR_BARCELONA)){
			ciudad = context.getString(R.string.Barcelona);
		}else if (abrev.equals(RADAR_A_CORUNA)){
			ciudad = context.getString(R.string.ACoruna);
		}else if (abrev.equals(RADAR_ASTURIAS)){
			ciudad = context.getString(R.string.Asturias);
		}else if (abrev.equals(RADAR_BIZKAIA)){
			ciudad = context.getString(R.string.Bizkaia);   // apunta hacia Euskadi
		}else if (abrev.equals(RADAR_ZARAGOZA)){
			ciudad = context.getString(R.string.Zaragoza);
		}else if (abrev.equals(RADAR_PALENCIA)){
			ciudad = context.getString(R.string.Palencia);
		}else if (abrev.equals(RADAR_MADRID)){
			ciudad = context.getString(R.string.Madrid);
		}else if (abrev.equals(RADAR_CACERES)){
			ciudad = context.getString(R.string.Caceres);
		}else if (abrev.equals(RADAR_VALENCIA)){
			ciudad = context.getString(R.string.Valencia);
		}else if (abrev.equals(RADAR_MURCIA)){
			ciudad = context.getString(R.string.Murcia);
		}else if (abrev.equals(RADAR_SEVILLA)){
			ciudad = context.getString(R.string.Sevilla);
		}else if (abrev.equals(RADAR_MALAGA)){
			ciudad = context.getString(R.string.Malaga);
		}else if (abrev.equals(RADAR_ALMERIA)){
			ciudad = context.getString(R.string.Almeria);
		}else if (abrev.equals(RADAR_CANARIAS)){
			// The label comes from the LasPalmas resource rather than one named after the
			// constant, as with Baleares for RADAR_MALLORCA below.
			ciudad = context.getString(R.string.LasPalmas);
		}else if (abrev.equals(RADAR_MALLORCA)){
			ciudad = context.getString(R.string.Baleares);
		}
		// Each branch sets ciudad once, so the result is the first and only matching resource
		// string.
		return ciudad;
	}
}
