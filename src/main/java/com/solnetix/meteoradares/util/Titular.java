package com.solnetix.meteoradares.util;

/**
 * A title and its text, one row of the forecast lists. Either may be null.
 */
public class Titular {

	private String titulo;
	private String texto;

	public Titular(String titulo, String texto) {
		this.titulo = titulo;
		this.texto = texto;
	}

	/**
	 * May be null. TextView.setText shows null as empty.
	 */
	public String getTitulo() {
		return titulo;
	}

	public String getTexto() {
		return texto;
	}
}
