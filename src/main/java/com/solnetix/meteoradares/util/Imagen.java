package com.solnetix.meteoradares.util;

import java.util.Date;

import android.graphics.Bitmap;

/**
 * One frame or forecast image: its address, date, cached file and decoded bitmaps. The forecast
 * screens also keep an afternoon image (urlTarde, bitmapTarde).
 */
public class Imagen {

	/**
	 * Unlike date and filePath, these fields carry no cross-thread visibility guarantee.
	 */
	private String url;
	private String urlTarde;
	// Set from the download threads and read from another thread.
	private volatile Date date;
	private volatile String filePath;
	private Bitmap bitmap;
	private Bitmap bitmapTarde;

	/**
	 * date stays null until setDate.
	 */
	public Imagen(String url) {
		this.url = url;
	}

	public Imagen(String url, Date date) {
		this.url = url;
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUrlTarde(String urlTarde) {
		this.urlTarde = urlTarde;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmapTarde() {
		return bitmapTarde;
	}

	public void setBitmapTarde(Bitmap bitmapTarde) {
		this.bitmapTarde = bitmapTarde;
	}
}
