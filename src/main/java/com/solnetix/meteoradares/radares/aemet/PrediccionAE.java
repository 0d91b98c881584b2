package com.solnetix.meteoradares.radares.aemet;

/**
 * Clase que contiene las direcciones URL de AEMET donde se encuentran los mapas del tiempo
 */

public class PrediccionAE {
	/**
	 * Text fields filled later through setters; they start as null.
	 */
	private String fenomenos;
	private String title_fenomenos;
	private String prediccion;
	private String title_prediccion;
	
	/**
	 * The w parameter picks the page: first digit is the day (1 today, 2 tomorrow, 3 and 4 later),
	 * second is the part (1 for 0-12 h, 2 for 12-24 h, 0 for the general forecast).
	 */
	final String URL_AVUI_0_12 = "http://www.aemet.es/es/eltiempo/prediccion/espana?w=11";
	final String URL_AVUI_12_24 = "http://www.aemet.es/es/eltiempo/prediccion/espana?w=12";
	final String URL_PREDICCIO_AVUI = "http://www.aemet.es/es/eltiempo/prediccion/espana?w=10";
	
	final String URL_DEMA_0_12 = "http://www.aemet.es/es/eltiempo/prediccion/espana?w=21";
	final String URL_DEMA_12_24 = "http://www.aemet.es/es/eltiempo/prediccion/espana?w=22";
	final String URL_PREDICCIO_DEMA = "http://www.aemet.es/es/eltiempo/prediccion/espana?w=20";

	/**
	 * For days 2 and 3 the map URL and the forecast URL are the same page.
	 */
	final String URL_DEMAP = "http://www.aemet.es/es/eltiempo/prediccion/espana?w=30";
	final String URL_PREDICCIO_DEMAP = 
			"http://www.aemet.es/es/eltiempo/prediccion/espana?w=30";

	final String URL_DEMAPP = "http://www.aemet.es/es/eltiempo/prediccion/espana?w=40";
	final String URL_PREDICCIO_DEMAPP = 
			"http://www.aemet.es/es/eltiempo/prediccion/espana?w=40";
	
	/**
	 * Set only for dia 0 and 1; for dia 2 and 3 both bitmap URLs stay null.
	 */
	private String URLbitmap012;
	private String URLbitmap1224;
	private String URLprediccion;
	
	/**
	 * dia must be 0..3; any other value leaves all three URLs null.
	 */
	public PrediccionAE(int dia) {
		switch (dia) {
		case 0: // hoy
			URLbitmap012 = URL_AVUI_0_12;
			URLbitmap1224 = URL_AVUI_12_24;
			URLprediccion = URL_PREDICCIO_AVUI;
			break;
		case 1: // mañana
			URLbitmap012 = URL_DEMA_0_12;
			URLbitmap1224 = URL_DEMA_12_24;
			URLprediccion = URL_PREDICCIO_DEMA;
			break;
		case 2: // pasado mañana
			// Only the forecast URL is set here, and URL_DEMAP is not used.
			URLprediccion = URL_PREDICCIO_DEMAP;
			break;
		case 3: // dentro de 3 días
			URLprediccion = URL_PREDICCIO_DEMAPP;
			break;
		}
	}

	/**
	 * @return the title_fenomenos
	 */
	public String getTitle_fenomenos() {
		return title_fenomenos;
	}

	/**
	 * @param title_fenomenos the title_fenomenos to set
	 */
	public void setTitle_fenomenos(String title_fenomenos) {
		this.title_fenomenos = title_fenomenos;
	}
	
	/**
	 * @return the fenomenos
	 */
	public String getFenomenos() {
		return fenomenos;
	}

	/**
	 * @param fenomenos the fenomenos to set
	 */
	public void setFenomenos(String fenomenos) {
		this.fenomenos = fenomenos;
	}

	/**
	 * @return the title_prediccion
	 */
	public String getTitle_prediccion() {
		return title_prediccion;
	}

	/**
	 * @param title_prediccion the title_prediccion to set
	 */
	public void setTitle_prediccion(String title_prediccion) {
		this.title_prediccion = title_prediccion;
	}

	/**
	 * @return the prediccion
	 */
	public String getPrediccion() {
		return prediccion;
	}

	/**
	 * @param prediccion the prediccion to set
	 */
	public void setPrediccion(String prediccion) {
		this.prediccion = prediccion;
	}

	/**
	 * @return the URLbitmap012
	 */
	public String getURLbitmap012() {
		return URLbitmap012;
	}

	/**
	 * @return the URLbitmap1224
	 */
	public String getURLbitmap1224() {
		return URLbitmap1224;
	}

	/**
	 * @return the URLprediccion
	 */
	public String getURLprediccion() {
		return URLprediccion;
	}
}
