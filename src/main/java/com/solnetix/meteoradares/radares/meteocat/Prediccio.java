package com.solnetix.meteoradares.radares.meteocat;

/**
 * Holds one day's forecast texts and their titles, plus the image and page addresses for the day
 * chosen at construction.
 */
public class Prediccio {
	
	private String estat;
	private String precipitacions;
	private String temperatures;
	private String visibilitat;
	private String vent;
	private String title_estat;
	private String title_precipitacions;
	private String title_temperatures;
	private String title_visibilitat;
	private String title_vent;
	
	/**
	 * Fixed for every instance, unlike URLbitmap and uri, which depend on the day passed to the
	 * constructor.
	 */
	private final String URL_ARA = "http://www.meteo.cat/servmet/prediccio/ctermini/cat/mapes_home.html";
	/**
	 * The trailing "?" lets a caller append a query string to the image address; the today,
	 * tomorrow and day-after image addresses all end this way.
	 */
	private final String URL_BITMAP_AVUI = "http://www.meteo.cat/servmet/prediccio/ctermini/cat/img/avui.jpg?";
	private final String URI_AVUI = "http://www.meteo.cat/servmet/prediccio/ctermini/cat/index.html";
	private final String URL_BITMAP_DEMA = "http://www.meteo.cat/servmet/prediccio/ctermini/cat/img/dema.jpg?";
	private final String URI_DEMA = "http://www.meteo.cat/servmet/prediccio/ctermini/cat/d1.html";
	private final String URL_BITMAP_DEMAP = "http://www.meteo.cat/servmet/prediccio/ctermini/cat/img/demap.jpg?";
	private final String URI_DEMAP = "http://www.meteo.cat/servmet/prediccio/ctermini/cat/d2.html";

	private String URLbitmap;
	private String uri;

	
	/**
	 * dia 0, 1 and 2 pick the image and page for today, tomorrow and the day after; any other
	 * value leaves URLbitmap and uri null, so getUrlbitmap and getUri return null.
	 */
	public Prediccio(int dia) {
		switch (dia) {
		case 0:
			this.URLbitmap=URL_BITMAP_AVUI;
			this.uri=URI_AVUI;
			break;
		case 1:
			this.URLbitmap = URL_BITMAP_DEMA;
			this.uri=URI_DEMA;
			break;
		case 2:
			this.URLbitmap = URL_BITMAP_DEMAP;

			this.uri=URI_DEMAP;
			break;
		}
	}
	/**
	 * @return the title_estat
	 */
	public String getTitle_estat() {
		return title_estat;
	}
	/**
	 * @param title_estat the title_estat to set
	 */
	public void setTitle_estat(String title_estat) {
		this.title_estat = title_estat;
	}
	/**
		 * @return the title_precipitacions
		 */
		public String getTitle_precipitacions() {
			return title_precipitacions;
		}
		/**
		 * @param title_precipitacions the title_precipitacions to set
		 */
		public void setTitle_precipitacions(String title_precipitacions) {
			this.title_precipitacions = title_precipitacions;
		}
		/**
		 * @return the title_temperatures
		 */
		public String getTitle_temperatures() {
			return title_temperatures;
		}
		/**
		 * @param title_temperatures the title_temperatures to set
		 */
		public void setTitle_temperatures(String title_temperatures) {
			this.title_temperatures = title_temperatures;
		}
		/**
		 * @return the title_visibilitat
		 */
		public String getTitle_visibilitat() {
			return title_visibilitat;
		}
		/**
		 * @param title_visibilitat the title_visibilitat to set
		 */
		public void setTitle_visibilitat(String title_visibilitat) {
			this.title_visibilitat = title_visibilitat;
		}
		/**
		 * @return the title_vent
		 */
		public String getTitle_vent() {
			return title_vent;
		}
		/**
		 * @param title_vent the title_vent to set
		 */
		public void setTitle_vent(String title_vent) {
			this.title_vent = title_vent;
		}
	/**
	 * @return the estat
	 */
	public String getEstat() {
		return estat;
	}
	/**
	 * @param estat the estat to set
	 */
	public void setEstat(String estat) {
		this.estat = estat;
	}
	/**
	 * @return the precipitacions
	 */
	public String getPrecipitacions() {
		return precipitacions;
	}
	/**
	 * @param precipitacions the precipitacions to set
	 */
	public void setPrecipitacions(String precipitacions) {
		this.precipitacions = precipitacions;
	}
	/**
	 * @return the temperatures
	 */
	public String getTemperatures() {
		return temperatures;
	}
	/**
	 * @param temperatures the temperatures to set
	 */
	public void setTemperatures(String temperatures) {
		this.temperatures = temperatures;
	}
	/**
	 * @return the visibilitat
	 */
	public String getVisibilitat() {
		return visibilitat;
	}
	/**
	 * @param visibilitat the visibilitat to set
	 */
	public void setVisibilitat(String visibilitat) {
		this.visibilitat = visibilitat;
	}
	/**
	 * @return the vent
	 */
	public String getVent() {
		return vent;
	}
	/**
	 * @param vent the vent to set
	 */
	public void setVent(String vent) {
		this.vent = vent;
	}
	/**
	 * @return the URL_ARA
	 */
	public String getURL_ARA() {
		return URL_ARA;
	}
	
	/**
	 * Returns null when the constructor got a day other than 0, 1 or 2.
	 */
	public String getUrlbitmap() {
		return URLbitmap;
	}
	
	public String getUri(){
		return uri;
	}
	
	
}
