/*
 * Holds the addresses for one forecast day: the web page to scrape and a map image, chosen by a
 * day index in the constructor. It also carries a forecast text and its title, which start as null
 * and are set by whoever parses that page. Callers read getUri to fetch the page and then fill the
 * text fields.
 */
package com.solnetix.meteoradares.radares.euskalmet;

public class PrediccioEK {

	/**
	 * The three image addresses hold the same string, and the three page addresses differ only in
	 * their dd query value, 0, 1 or 2, which matches the constructor's day index.
	 */
	private final String URL_BITMAP_AVUI = "http://www.euskalmet.euskadi.net/appcont/meteorologia/images/oceano/mapaweb.jpg";
	private final String URI_AVUI = "http://www.euskalmet.euskadi.net/s07-5853x/es/meteorologia/pronos.apl?e=5&dd=0";
	private final String URL_BITMAP_DEMA = "http://www.euskalmet.euskadi.net/appcont/meteorologia/images/oceano/mapaweb.jpg";
	private final String URI_DEMA = "http://www.euskalmet.euskadi.net/s07-5853x/es/meteorologia/pronos.apl?e=5&dd=1";
	private final String URL_BITMAP_DEMAP = "http://www.euskalmet.euskadi.net/appcont/meteorologia/images/oceano/mapaweb.jpg";
	private final String URI_DEMAP = "http://www.euskalmet.euskadi.net/s07-5853x/es/meteorologia/pronos.apl?e=5&dd=2";
	private String URLbitmap;
	private String uri;
	/**
	 * Both text fields stay null until a caller sets them after parsing the page.
	 */
	private String title_eguraldia;
	private String eguraldia;
	
	public String getTitle_eguraldia() {
		return title_eguraldia;
	}

	public void setTitle_eguraldia(String title_eguraldia) {
		this.title_eguraldia = title_eguraldia;
	}

	public String getEguraldia() {
		return eguraldia;
	}

	public void setEguraldia(String eguraldia) {
		this.eguraldia = eguraldia;
	}

	/**
	 * Only 0, 1 and 2 match a case, so any other value leaves uri and URLbitmap null and both
	 * getters return null. For example, new PrediccioEK(1) selects the page whose dd value is 1.
	 */
	public PrediccioEK(int dia){
		
		switch(dia){
		case 0:
			this.URLbitmap = this.URL_BITMAP_AVUI;
			this.uri = this.URI_AVUI;
			break;
		case 1:
			this.URLbitmap = this.URL_BITMAP_DEMA;
			this.uri = this.URI_DEMA;
			break;
		case 2:
			this.URLbitmap = this.URL_BITMAP_DEMAP;
			this.uri = this.URI_DEMAP;
			break;
		}
	}
	public String getUrlbitmap() {
		return URLbitmap;
	}
	
	public String getUri() {
		return uri;
	}

}
